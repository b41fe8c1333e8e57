/*
 * Shell settings page with two localized entries: the user profile and emailing all notes. The
 * click handler matches the tapped item's title against the same localized strings used to build
 * the list, so the keys in both methods must agree. The profile entry opens a shared-profile
 * fragment that is not a left pane, and the email entry launches an in-app URI with host
 * "emailMsaNotes".
 */
package com.talnora.android.followme;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import java.util.ArrayList;

public class ShellSettingsFragment extends SettingsFragment {
    public static final String TAG = "ShellSettingsFragment";

    public static final String CAPTION_CONTEXT = "Msa";

    ListView settingsList;

    public ShellSettingsFragment() {
        fragmentTag = TAG;
        leftPaneFragment = false;
    }

    @Override
    protected void populateSettings(ArrayList<SettingsListItem> items) {
        items.add(new SettingsListItem(SyncEngine.localizeString(activity, "MyProfile")));
        items.add(new SettingsListItem(SyncEngine.localizeString(activity, "Email All Notes")));
    }

    @Override
    protected void handleItemClick(SettingsListItem item) {
        String caption = item.title;
        if (caption.equals(SyncEngine.localizeString(activity, "MyProfile"))) {
            Bundle args = new Bundle();
            args.putBoolean("sharedProfile", true);
            Fragment f = new MyProfileFragment();
            ((FMTemplateFragment) f).leftPaneFragment = false;
            f.setArguments(args);
            addFragment(this, f);
        } else if (caption.equals(SyncEngine.localizeString(activity, "Email All Notes"))) {
            PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://emailMsaNotes"), this);
        }
    }
}
