package mobile.shared.support;

import android.webkit.WebChromeClient;

import com.e1c.mobile.UIWeb;

/** The chrome client of a UIWeb; it keeps WebView's default handling of dialogs and progress. */
public class UIWebChromeClient extends WebChromeClient {
	public final UIWeb web;

	public UIWebChromeClient(UIWeb web) {
		this.web = web;
	}
}
