/*
 * Builds the track filter list from its arguments and a TrackCacher. Row 0 opens
 * EventsListFragment with only the tracks actually chosen. Row i opens TracksListFragment for the
 * track type at index i-1 of cacher.unselectedTrackTypes. Row order and that list's order must
 * stay in step, or a tap opens the wrong type.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.talnora.android.followme.FMDatabaseConveniences.TrackCacher;
import com.talnora.android.followme.orshow.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The track filter of the schedule of session type "type": the first row shows the schedule of
 * the tracks chosen so far ("selectedTracks": track type to track serverId; all events when none),
 * each further row a track type that can still narrow it, which opens that type's track list.
 */
public class TracksFilterFragment extends TimedFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "TracksFilterFragment";

	private String sessionType;
	private HashMap<String, String> selectedTracks;
	private TrackCacher cacher;

	public TracksFilterFragment() {
		// The tag is set in the constructor, so it is in place before attach.
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.simple_list);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Tracks Filter");
		sessionType = getArguments().getString("type");
		selectedTracks = (HashMap<String, String>) getArguments().getSerializable("selectedTracks");
		cacher = new TrackCacher(activity, selectedTracks, null, sessionType, null);
		// From here on, the cacher's map replaces the argument map for row building and for the
		// arguments passed on.
		selectedTracks = cacher.selectedTracks;
		setActionBarTitle(SyncEngine.localizeString(activity, "Filter", "Filter", EventsListFragment.CAPTION_CONTEXT));

		ArrayList<String> rows = new ArrayList<String>();
		boolean chosen = false;
		// Only a non-null value counts as chosen; {"Topic": null} still shows "All Events".
		for (String track : selectedTracks.values()) {
			chosen |= track != null;
		}
		rows.add(chosen ? SyncEngine.localizeString(activity, "Show Events", "Show Events", EventsListFragment.CAPTION_CONTEXT)
				: SyncEngine.localizeString(activity, "All Events", "All Events", EventsListFragment.CAPTION_CONTEXT));
		for (String trackType : cacher.unselectedTrackTypes) {
			// The NULL_TRACK_TYPE entry is labelled with the "Track" translation.
			String name = Utils.getTrackTypeTranslation(activity, TrackCacher.NULL_TRACK_TYPE.equals(trackType) ? "Track" : trackType);
			rows.add(SyncEngine.localizeString(activity, "By " + name, "By " + name, EventsListFragment.CAPTION_CONTEXT));
		}
		setListRows(rows, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TimedFragment f;
		Bundle args = new Bundle();
		args.putString("type", sessionType);
		args.putSerializable("selectedTracks", selectedTracks);
		if (position == 0) {
			f = new EventsListFragment();
			// Works on a copy, so dropping null entries leaves the map this screen keeps, and
			// passes to track lists, unchanged.
			HashMap<String, String> chosen = new HashMap<String, String>(selectedTracks);
			chosen.values().removeAll(Collections.singleton(null));
			args.putSerializable("selectedTracks", chosen);
		} else {
			f = new TracksListFragment();
			// position - 1 because row 0 is the show-events row.
			args.putString("trackType", cacher.unselectedTrackTypes.get(position - 1));
		}
		f.setArguments(args);
		addFragment(this, f);
	}
}
