/*
 * Shows one server-hosted survey in the template fragment's web view. The URL is built from the
 * first id of the "surveys" argument, the "otherId" argument and the stored FMID. The fragment
 * registers itself as the URL listener, so links pointing to the show server stay in the page and
 * all others go through the inherited handling.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;

/**
 * A survey of the show server in the page: the first id of the "surveys" argument, answered for
 * the object whose serverId is "otherId" (a schedule) by this device's user (FMID), at
 * {server}/{abbr}/surveys/{id}?otherId=..&fmid=... The server's own pages (the form and its answer)
 * stay in the page; other links open as usual.
 */
public class SurveyFragment extends FMTemplateFragment implements FMTemplateFragment.URLListener {
	public static final String TAG = "SurveyFragment";

	public SurveyFragment() {
		fragmentTag = TAG;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Survey");
		setActionBarTitle(SyncEngine.localizeString(activity, "Survey", "Survey", EventDetailFragment.CAPTION_CONTEXT));
		setURLListener(this);
		// The "surveys" argument must be a non-empty list, because only its first element is used
		// and get(0) throws on an empty one.
		ArrayList<String> surveys = (ArrayList<String>) getArguments().getSerializable("surveys");
		// An unknown FMID is sent as an empty fmid parameter.
		String fmid = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).getString("FMID", "");
		showLoadingDialog();
		// Every path and query value is URI-encoded, so ids holding "/", "&" or spaces cannot
		// break the URL.
		webView.loadUrl(SyncEngine.getServerUrl(activity) + "/" + SyncEngine.abbreviation(activity) + "/surveys/"
				+ Uri.encode(surveys.get(0)) + "?otherId=" + Uri.encode(getArguments().getString("otherId", ""))
				+ "&fmid=" + Uri.encode(fmid));
	}

	@Override
	public boolean overrideUrl(WebView view, String url) {
		// Matching on the server URL plus "/" stops another host that merely starts with the same
		// text from being kept in the page. Returning false lets the web view load the link
		// itself.
		if (url.startsWith(SyncEngine.getServerUrl(activity) + "/")) {
			return false;
		}
		return shouldOverrideUrlLoading(view, url);
	}
}
