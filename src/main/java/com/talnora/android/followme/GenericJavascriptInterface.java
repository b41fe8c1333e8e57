/*
 * Built on every page load by PageTask with the activity and the WebView. Both arguments are
 * ignored and no state is kept.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.webkit.WebView;

/**
 * The "Android" object that screens add to their template pages. The demo theme's pages call none of
 * its methods, so it has none.
 */
public class GenericJavascriptInterface {

	public GenericJavascriptInterface(Activity activity, WebView webView) {
	}
}
