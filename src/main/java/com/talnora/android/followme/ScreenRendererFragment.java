/*
 * Renders one named screen of the show as HTML in a web view. render fetches the screen's JSON
 * through getScreen and walks its content sections. For each section it emits a heading and one
 * button per entry with a target, then closes the section. A section of type "alerts" builds its
 * buttons from current alerts through alertButtons. A local broadcast receiver, registered in
 * onCreate and removed in onDestroy, runs render again while this fragment shows the dashboard.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.orshow.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one of the show's screens (argument "name", e.g. "dashboard") as the theme's "screen"
 * template: the screen's title in the action bar, and each entry of its content (a "buttonGrid"
 * and the like) as a section of buttons. A button's "target" is a show link: a bare target such
 * as "events" becomes SyncEngine.urlscheme + "://events"; one with "://" or "mailto:" stays as it
 * is. Taps go to PanesURILauncher (FMTemplateFragment). Argument "root": the host's first screen,
 * without a back button.
 */
public class ScreenRendererFragment extends FMTemplateFragment {
	public static final String TAG = "ScreenRendererFragment";
	private static final String DASHBOARD = "dashboard";
	private static final String ALERTS = "alerts";

	/**
	 * Set in onCreate from the "name" argument; the receiver and render both read it.
	 */
	private String screenName;

	/** ScreenRendererActivity.reloadDashboard: a shown dashboard renders again. */
	private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a dashboard with a web view renders again; other screens ignore the broadcast.
			if (DASHBOARD.equals(screenName) && webView != null) {
				render();
			}
		}
	};

	public ScreenRendererFragment() {
		super();
		fragmentTag = TAG;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		screenName = args != null && args.getString("name") != null ? args.getString("name") : DASHBOARD;
		// The back button is hidden only when "root" is explicitly true. Missing arguments keep it
		// shown.
		enableBackButton = args == null || !args.getBoolean("root");
		LocalBroadcastManager.getInstance(activity).registerReceiver(reloadReceiver,
				new IntentFilter(ScreenRendererActivity.RELOAD_DASHBOARD));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Screen");
		setTimedId(screenName);
		// Page scripts reach GenericJavascriptInterface under the name "Android".
		webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
		render();
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(reloadReceiver);
		super.onDestroy();
	}

	private void render() {
		JSONObject screen = getScreen(activity, screenName);
		Template tpl = FMTemplateTheme.getTemplate(activity, null, "screen", null);
		// With no screen JSON or no template, only a warning is logged and the web view keeps its
		// content.
		if (screen == null || tpl == null) {
			Log.w(TAG, "Cannot show screen " + screenName);
			return;
		}
		setActionBarTitle(screen.optString("title"));

		JSONArray content = screen.optJSONArray("content");
		for (int i = 0; content != null && i < content.length(); i++) {
			JSONObject section = content.optJSONObject(i);
			// An "alerts" section takes its buttons from alertButtons; any other section uses its
			// own "content" array. A null entry, or a section without buttons, is skipped, so no
			// empty heading appears.
			JSONArray buttons = section != null && ALERTS.equals(section.optString("type")) ? alertButtons() : section != null ? section.optJSONArray("content") : null;
			if (buttons == null || buttons.length() == 0) {
				continue;
			}
			if (section.optString("title").length() > 0) {
				tpl.assign("HEADING", TextUtils.htmlEncode(section.optString("title")));
				tpl.parse("main.section.heading");
			}
			for (int j = 0; j < buttons.length(); j++) {
				JSONObject button = buttons.optJSONObject(j);
				String target = button != null ? button.optString("target") : "";
				// Entries without a target add no button.
				if (target.length() == 0) {
					continue;
				}
				String icon = SyncEngine.getThemeResourceUrl(activity, button.optString("icon"));
				// When the resolved icon URL is empty, the button has no icon block.
				if (icon.length() > 0) {
					tpl.assign("ICONURL", TextUtils.htmlEncode(icon));
					tpl.parse("main.section.button.icon");
				}
				tpl.assign("BTNURL", TextUtils.htmlEncode(linkFor(target)));
				tpl.assign("BTNTEXT", TextUtils.htmlEncode(button.optString("title")));
				tpl.parse("main.section.button");
			}
			// Buttons are parsed before "main.section", so they land inside this section.
			tpl.assign("SECTIONTYPE", TextUtils.htmlEncode(section.optString("type")));
			tpl.parse("main.section");
		}
		tpl.assign("SCREENNAME", screenName);
		// With the asset base URL, relative paths in the template resolve to the app's bundled
		// assets.
		webView.loadDataWithBaseURL("file:///android_asset/", finishParsingTemplate(tpl), "text/html", "UTF-8", null);
	}

	/** A section of type "alerts": a button for each unread alert, opening its detail page. */
	private JSONArray alertButtons() {
		JSONArray buttons = new JSONArray();
		for (Alert alert : AlertConveniences.getAllAlerts(activity, false)) {
			try {
				// Example: the target "alert?type=T&serverid=abc" gets the scheme from linkFor,
				// and PanesURILauncher's "alert" branch then opens AlertDetailFragment. The server
				// id is URI-encoded so its characters cannot break the query.
				buttons.put(new JSONObject().put("title", alert.title).put("target", "alert?type="
						+ AlertConveniences.getAlertType(alert) + "&serverid=" + Uri.encode(alert.serverId)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return buttons;
	}

	private String linkFor(String target) {
		// Example: "events" becomes "<scheme>://events". A target that already has "://" or starts
		// with "mailto:" is kept unchanged.
		if (target.contains("://") || target.startsWith("mailto:")) {
			return target;
		}
		return SyncEngine.urlscheme(activity) + "://" + target;
	}

	/**
	 * The screen's JSON in the user's language: from the show database's screens table, else from
	 * the show record's "screens", else (the dashboard only) the app's bundled R.raw.dashboard.
	 */
	private static JSONObject getScreen(Context ctx, String name) {
		String language = SyncEngine.getLanguage(ctx);
		try {
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT json FROM screens WHERE name = ?", new String[] {name});
			// The translation lookup gets the row's JSON. When the table has no row, json stays
			// null and the show record is tried next.
			String json = c.moveToFirst() ? Utils.getScreenTranslation(ctx, name, c.getString(0), language) : null;
			c.close();
			if (json != null) {
				return new JSONObject(json);
			}
			JSONObject show = SyncEngine.getShowRecord(ctx);
			JSONArray screens = show != null ? show.optJSONArray("screens") : null;
			for (int i = 0; screens != null && i < screens.length(); i++) {
				JSONObject screen = screens.optJSONObject(i);
				if (screen != null && name.equals(screen.optString("name"))) {
					String translation = Utils.getScreenTranslation(ctx, name, null, language);
					// A matching record entry is replaced by its translation when one exists.
					return translation != null ? new JSONObject(translation) : screen;
				}
			}
			if (DASHBOARD.equals(name)) {
				return new JSONObject(Utils.readRawTextFile(ctx, R.raw.dashboard));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
