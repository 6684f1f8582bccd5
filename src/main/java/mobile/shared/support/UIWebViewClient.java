package mobile.shared.support;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.e1c.mobile.UIWeb;

/** Reports to native code when a page of a UIWeb starts loading and when it has loaded. */
public class UIWebViewClient extends WebViewClient {
	public final UIWeb web;

	public UIWebViewClient(UIWeb web) {
		this.web = web;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		web.loadStarted = true;
		web.loadComplete = false;
		if (web.nativeHandle != 0)
			UIWeb.NativeOnLoadStarting(web.nativeHandle, url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// A page may report its end more than once (frames, redirects); native hears it once.
		if (web.loadStarted && !web.loadComplete) {
			web.loadComplete = true;
			if (web.nativeHandle != 0)
				UIWeb.NativeOnLoadComplete(web.nativeHandle, url);
		}
	}
}
