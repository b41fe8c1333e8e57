/*
 * Displays the page or image at the "url" argument in a WebView, with the "title" argument set on
 * the bar.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talnora.android.followme.orshow.R;

public class ProductPictureFragment extends TimedFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		disableCustomBackground();
		return onCreateView(inflater, container, savedInstanceState, R.layout.webview);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		WebView webView = (WebView) findViewById(R.id.webview);
		String url = getArguments().getString("url");
		defaultBar.setTitle(getArguments().getString("title"));
		// Loads the locally cached copy of the URL first. If resolving it throws, it asks
		// ImageCaching to cache the URL and loads the remote address directly.
		try {
			webView.loadUrl(ImageCaching.localURLForURL(activity, url, false).toString());
		} catch (Exception e) {
			ImageCaching.cacheURL(activity, url, null);
			webView.loadUrl(url);
		}
	}
}
