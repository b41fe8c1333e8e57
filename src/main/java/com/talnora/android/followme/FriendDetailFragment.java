/*
 * Reuses PersonDetailFragment's page and adds one section through its parseMoreSections hook,
 * built from the activity records read for the serverid argument. The same argument also serves as
 * the timed id, so timing is recorded per friend.
 */
package com.talnora.android.followme;

import android.os.Bundle;

import com.talnora.android.followme.DataTypes.PersonalActivity;
import com.talnora.android.followme.Template.Template;

import java.util.List;

/**
 * Detail page of a friend: the person whose attendee id is the "serverid" argument (a server id
 * of the user database's friends), shown as PersonDetailFragment shows a person, then the friend's
 * activities, each linked to its object (PersonalActivity.createActivityUrl).
 */
public class FriendDetailFragment extends PersonDetailFragment {
	public static final String TAG = "FriendDetailFragment";

	public FriendDetailFragment() {
		this.fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Friend Detail");
		// The arguments must hold serverid; both this method and parseMoreSections read it.
		setTimedId(getArguments().getString("serverid"));
	}

	@Override
	protected void parseMoreSections(Template tpl) {
		List<PersonalActivity> activities = PersonalActivity.getAllActivitiesFromId(activity, getArguments().getString("serverid"));
		// When there are no activities, no heading is added and no empty list is left behind.
		if (activities.isEmpty()) {
			return;
		}
		parseSectionHeading(tpl, "People", "Activity");
		String language = SyncEngine.getLanguage(activity);
		for (PersonalActivity a : activities) {
			// The message is used when present, and the action when it is null. The object's name
			// in the current language becomes the second line, which is left out when empty.
			parseLinkItem(tpl, a.message != null ? a.message : a.action, a.createActivityUrl(activity), a.getObjectName(activity, language));
		}
		parseListSection(tpl);
	}
}
