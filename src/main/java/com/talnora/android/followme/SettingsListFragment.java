/*
 * The settings screen of the open show. It lists one item, which deactivates the show and restarts
 * LaunchScreen.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * The settings of the open show. It offers to deactivate the show, which returns to the show choice
 * (a group's shell, or LaunchScreen's show dialog in a single-show app).
 */
public class SettingsListFragment extends SettingsFragment {
	public static final String TAG = "SettingsListFragment";

	public SettingsListFragment() {
		fragmentTag = TAG;
	}

	/**
	 * Drops the chosen show, so the next start of LaunchScreen opens the group's shell; the show's
	 * downloaded data stays.
	 */
	public static void deactivateShow(Context ctx) {
		Utils.deactivateShow(ctx);
	}

	@Override
	protected void populateSettings(ArrayList<SettingsListItem> items) {
		items.add(new SettingsListItem(SyncEngine.localizeString(activity, "Deactivate Show")));
	}

	@Override
	protected void handleItemClick(SettingsListItem item) {
		// The item is matched by its localized title, so this key and the one in populateSettings
		// must stay the same.
		if (item.title.equals(SyncEngine.localizeString(activity, "Deactivate Show"))) {
			deactivateShow(activity);
			Intent intent = new Intent(activity, LaunchScreen.class);
			// CLEAR_TOP together with finish drops the show's screens, so LaunchScreen starts from
			// the changed preferences.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			activity.finish();
		}
	}
}
