package com.talnora.android.followme;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient for template pages: links of the show's own urlscheme open the app screen they
 * name through FMUriLauncher; every other URL loads as usual.
 */
public class HTMLViewWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Context ctx = view.getContext();
		if (url.startsWith(SyncEngine.urlscheme(ctx) + ":")) {
			FMUriLauncher.launchUri(ctx, Uri.parse(url));
			return true;
		}
		// Falls back to the default WebViewClient answer, which lets the WebView load the URL
		// itself.
		return super.shouldOverrideUrlLoading(view, url);
	}
}
