/*
 * Only sets fragmentTag to its own TAG; loading and display come from SimpleWebView.
 */
package com.talnora.android.followme;

/**
 * A web page in the app: SimpleWebView with the "url" and "title" arguments (the session check-in
 * page, the login help page).
 */
public class HTMLViewFragment extends SimpleWebView {
	public static final String TAG = "HTMLViewFragment";

	public HTMLViewFragment() {
		fragmentTag = TAG;
	}
}
