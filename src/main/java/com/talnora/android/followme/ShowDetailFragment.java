/*
 * Shows one show from the stored shell data as an HTML page built from an inline template, and
 * turns a tap on its button into choosing that show. The button's link uses a private scheme whose
 * host carries the abbreviation. shouldOverrideUrlLoading catches that link and selectShow stores
 * the choice before handing over to LaunchScreen.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.talnora.android.followme.Template.Template;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * One show of the group (argument "abbreviation"): its logo, name, dates and description, and a
 * button that chooses the show. Choosing stores it as the app's show (fm_abbreviation) and starts
 * LaunchScreen, which syncs it and opens it (asking for an unlock code if the show is locked).
 */
public class ShowDetailFragment extends FMTemplateFragment {
	public static final String TAG = "ShowDetailFragment";
	/**
	 * A link with this scheme never loads a page. It is caught in shouldOverrideUrlLoading.
	 */
	private static final String SELECT_SCHEME = "selectshow";
	/**
	 * The locked block is output only when it is parsed. The {NAME} fields are filled through
	 * assign.
	 */
	private static final String TEMPLATE = "<!-- BEGIN: main --><!DOCTYPE html><html><head><meta charset=\"utf-8\">"
			+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><style>{CSS}</style></head><body>"
			+ "<img class=\"thumb\" src=\"{LOGOURL}\" alt=\"\"><h1>{TITLE}</h1><p>{DATES}</p>"
			+ "<!-- BEGIN: locked --><p>%%Locked%%</p><!-- END: locked -->"
			+ "<p>{DESCRIPTION}</p><a class=\"button\" href=\"" + SELECT_SCHEME + "://{ABBREVIATION}\">%%Open Show%%</a>"
			+ "</body></html><!-- END: main -->";

	public ShowDetailFragment() {
		fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String abbreviation = getArguments().getString("abbreviation");
		JSONObject show = ShellUtils.getShowData(activity, abbreviation);
		Template tpl = FMTemplateTheme.getTemplateFromString(activity, ShellFragment.CAPTION_CONTEXT, TEMPLATE, null);
		// A show missing from the stored shell data leaves the page empty.
		if (show == null || tpl == null) {
			return;
		}
		setActionBarTitle(show.optString("name"));

		String icon = show.optString("icon");
		Uri logo = ImageCaching.localURLForURL(activity, icon, false);
		String logoUrl = logo != null ? logo.toString() : icon;
		if (!logoUrl.contains("://")) {
			logoUrl = "file://" + logoUrl;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
		tpl.assign("LOGOURL", logoUrl);
		tpl.assign("TITLE", TextUtils.htmlEncode(show.optString("name")));
		// Both dates are in seconds, for example "Mar 04, 2024 - Mar 07, 2024".
		tpl.assign("DATES", sdf.format(new Date(show.optLong("startDate") * 1000L)) + " - " + sdf.format(new Date(show.optLong("endDate") * 1000L)));
		if (show.optBoolean("locked", false)) {
			// The locked block must be parsed before main so that main includes it.
			tpl.parse("main.locked");
		}
		tpl.assign("DESCRIPTION", TextUtils.htmlEncode(show.optString("description")));
		tpl.assign("ABBREVIATION", Uri.encode(abbreviation));
		// The asset base URL lets the page refer to files bundled with the app.
		webView.loadDataWithBaseURL("file:///android_asset/", finishParsingTemplate(tpl), "text/html", "UTF-8", null);
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if (SELECT_SCHEME.equals(uri.getScheme())) {
			selectShow(uri.getHost());
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	/** Makes abbreviation the app's show and lets LaunchScreen sync and open it; the shell closes. */
	private void selectShow(String abbreviation) {
		// commit writes the value before LaunchScreen starts and reads it.
		ShellUtils.getShellSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", abbreviation).commit();
		Intent i = new Intent(activity, LaunchScreen.class);
		startActivity(i);
		activity.finish();
	}
}
