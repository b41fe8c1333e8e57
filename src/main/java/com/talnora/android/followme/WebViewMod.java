/*
 * A plain WebView subclass that adds only the two-argument constructor that layout inflation
 * calls.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView class that layouts name for FMTemplateTheme's page (id "webview").
 */
public class WebViewMod extends WebView {

	public WebViewMod(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
