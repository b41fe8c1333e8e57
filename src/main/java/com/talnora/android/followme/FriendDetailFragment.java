package com.talnora.android.followme;

import android.os.Bundle;

/**
 * Detail page of a friend: the person whose attendee id is the "serverid" argument (a server id
 * of the user database's friends), shown as PersonDetailFragment shows a person.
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
		setTimedId(getArguments().getString("serverid"));
	}
}
