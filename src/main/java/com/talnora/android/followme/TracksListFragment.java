package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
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
 * The tracks of one track type (the "trackType" argument; "track" stands for tracks without a
 * type) that still hold sessions of the "type" argument together with the tracks chosen so far
 * ("selectedTracks": track type to track serverId). The first row shows the schedule without a
 * track of this type. Tapping a track adds it to the choice: the track filter opens again while
 * another track type could still narrow the schedule, otherwise the schedule of the chosen tracks.
 */
public class TracksListFragment extends TimedFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "TracksListFragment";

	private String sessionType;
	private String trackType;
	private HashMap<String, String> selectedTracks;
	private ArrayList<String> trackIds;

	public TracksListFragment() {
		fragmentTag = TAG;
	}

	/** The track's title in the show's language; null for an unknown track. */
	public static String getTrackTitle(Context ctx, String serverId) {
		String title = null;
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT title, rowid FROM tracks WHERE serverId = ?", new String[]{serverId});
		if (c.moveToFirst()) {
			title = Utils.getTrackTranslation(ctx, "title", c.getString(0), SyncEngine.getLanguage(ctx), c.getString(1));
		}
		c.close();
		return title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.simple_list);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Tracks List");
		Bundle args = getArguments();
		sessionType = args.getString("type");
		trackType = args.getString("trackType", TrackCacher.NULL_TRACK_TYPE);
		selectedTracks = (HashMap<String, String>) args.getSerializable("selectedTracks");
		if (selectedTracks == null) {
			selectedTracks = new HashMap<String, String>();
		}
		String typeName = Utils.getTrackTypeTranslation(activity, TrackCacher.NULL_TRACK_TYPE.equals(trackType) ? "Track" : trackType);
		setActionBarTitle(SyncEngine.localizeString(activity, typeName + "s", typeName + "s", EventsListFragment.CAPTION_CONTEXT));

		trackIds = TrackCacher.getFilteredTracks(activity, trackType, sessionType, null, selectedTracks);
		ArrayList<String> rows = new ArrayList<String>();
		rows.add(SyncEngine.localizeString(activity, "All " + typeName + "s", "All " + typeName + "s", EventsListFragment.CAPTION_CONTEXT));
		for (String id : trackIds) {
			rows.add(getTrackTitle(activity, id));
		}
		setListRows(rows, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		HashMap<String, String> chosen = new HashMap<String, String>(selectedTracks);
		if (position > 0) {
			chosen.put(trackType, trackIds.get(position - 1));
		}
		Bundle args = new Bundle();
		args.putString("type", sessionType);
		args.putSerializable("selectedTracks", chosen);
		TimedFragment f;
		TrackCacher cacher = new TrackCacher(activity, chosen, null, sessionType, null);
		if (position > 0 && !getArguments().getBoolean("singleTrack", false)
				&& !cacher.unselectedTrackTypes.isEmpty() && !cacher.allRemainingTracksHaveSameEvents(activity)) {
			f = new TracksFilterFragment();
		} else {
			f = new EventsListFragment();
			chosen.values().removeAll(Collections.singleton(null));
			if (position > 0) {
				args.putString("title", getTrackTitle(activity, trackIds.get(position - 1)));
			}
		}
		f.setArguments(args);
		addFragment(this, f);
	}
}
