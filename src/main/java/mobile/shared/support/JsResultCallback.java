package mobile.shared.support;

import android.webkit.ValueCallback;

import com.e1c.mobile.UIWeb;

/** Hands the result of a script run by UIWeb.runJSScript back to native code. */
public class JsResultCallback implements ValueCallback<String> {
	public final UIWeb web;

	public JsResultCallback(UIWeb web) {
		this.web = web;
	}

	@Override
	public void onReceiveValue(String value) {
		UIWeb.NativeOnJSResult(web.nativeHandle, value);
	}
}
