/*
 * Sends detail-page calls to the page's JavaScript Template object, each run on the given
 * activity's UI thread and queued until the page is marked loaded.
 */
package com.talnora.android.followme.Template;

import android.app.Activity;
import android.webkit.WebView;

/**
 * JavaScript calls of a detail page (the theme's "primary" template).
 */
public class DetailInterface extends TemplateInterface {

	private final Activity activity;

	public DetailInterface(Activity activity, WebView webview) {
		super(webview);
		this.activity = activity;
	}

	/** Marks the handout button whose ITEMID is itemId as having notes. */
	public void addHandoutNotesAdornment(String itemId) {
		executeUiJavascript(activity, "Template.addHandoutNotesAdornment(" + escapeParameter(itemId) + ");");
	}
}
