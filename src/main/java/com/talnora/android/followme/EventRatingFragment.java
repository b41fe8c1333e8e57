/*
 * onActivityCreated builds five text rows, one per rating, and hands them to setListRows with this
 * fragment as the click listener. onItemClick turns the tapped row's position into a star count,
 * logs it, shows a toast and pops the fragment. LABELS sets the row order, and the star count is
 * derived from it.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.talnora.android.followme.orshow.R;

import java.util.ArrayList;

/**
 * Rates the schedule whose serverId is the "id" argument from five stars down to one: a tap on a
 * row records the rating as the user action "Rate Session" (schedule serverId, stars), which the
 * app's analytics report, thanks the user and closes the screen.
 */
public class EventRatingFragment extends TimedFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "EventRatingFragment";
	/**
	 * Best first: row position 0 is the five-star row, and position 4 the one-star row.
	 */
	private static final String[] LABELS = {"Excellent", "Good", "Average", "Fair", "Poor"};

	public EventRatingFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.simple_list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Rate Session");
		setActionBarTitle(SyncEngine.localizeString(activity, "Rate Session", "Rate Session", EventDetailFragment.CAPTION_CONTEXT));
		ArrayList<String> rows = new ArrayList<String>();
		// Five copies of the star character; the loop cuts leading stars off this string.
		String stars = "\u2605\u2605\u2605\u2605\u2605";
		for (int i = 0; i < LABELS.length; i++) {
			// substring(i) drops i stars, so row 0 shows five stars and row 4 shows one. Each
			// label is localized with the event-detail captions.
			rows.add(stars.substring(i) + "  " + SyncEngine.localizeString(activity, LABELS[i], LABELS[i], EventDetailFragment.CAPTION_CONTEXT));
		}
		setListRows(rows, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The star count is LABELS.length minus the position: row 0 logs 5 and row 4 logs 1. The
		// schedule serverId comes from the "id" argument.
		UserDatabase.logAction(activity, "Rate Session", getArguments().getString("id"), LABELS.length - position);
		Toast.makeText(activity, SyncEngine.localizeString(activity, "Thank you for your rating", "Thank you for your rating",
				EventDetailFragment.CAPTION_CONTEXT), Toast.LENGTH_SHORT).show();
		popLastFragment();
	}
}
