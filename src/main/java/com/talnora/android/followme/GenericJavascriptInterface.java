package com.talnora.android.followme;

import android.app.Activity;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The "Android" object that screens add to their template pages.
 */
public class GenericJavascriptInterface {

	private final Activity activity;
	private final WebView webView;

	public GenericJavascriptInterface(Activity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
	}

	/** Android.localizeString(key, defaultText): the show's text for key. */
	@JavascriptInterface
	public String localizeString(String key, String defaultText) {
		return SyncEngine.localizeString(activity, key, defaultText);
	}

	/** Android.launchUri(url): opens an app link (the show's urlscheme) from script. */
	@JavascriptInterface
	public void launchUri(final String url) {
		webView.post(new Runnable() {
			@Override
			public void run() {
				FMUriLauncher.launchUri(activity, Uri.parse(url));
			}
		});
	}
}
