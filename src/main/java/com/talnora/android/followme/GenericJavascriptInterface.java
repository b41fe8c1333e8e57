package com.talnora.android.followme;

import android.app.Activity;
import android.webkit.WebView;

/**
 * The "Android" object that screens add to their template pages. The demo theme's pages call none of
 * its methods, so it holds only what the screens construct it with.
 */
public class GenericJavascriptInterface {

	private final Activity activity;
	private final WebView webView;

	public GenericJavascriptInterface(Activity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
	}
}
