package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * The settings of the open show. In a group (slug) app it offers to deactivate the show, which
 * returns to the group's show choice.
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
		if (SyncEngine.slug(activity).length() > 0) {
			items.add(new SettingsListItem(SyncEngine.localizeString(activity, "Deactivate Show")));
		}
	}

	@Override
	protected void handleItemClick(SettingsListItem item) {
		if (item.title.equals(SyncEngine.localizeString(activity, "Deactivate Show"))) {
			deactivateShow(activity);
			Intent intent = new Intent(activity, LaunchScreen.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			activity.finish();
		}
	}
}
