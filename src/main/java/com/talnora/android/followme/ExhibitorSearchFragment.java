/*
 * Each call to filterList runs a SearchTask, which queries booth rows joined to exhibitors and
 * places with the search text and installs a new adapter. onItemClick loads the picked booth and,
 * when asked, the start booth as Booth objects, and opens AcceleratedMapWrapperFragment on the end
 * booth's place with both packed in "booths". The list rows hold only booth rowids and display
 * text; Booth rows are read only on a tap.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.orshow.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Picks the destination of a map route: every exhibitor booth (one row per exhibitor and booth,
 * "name" over "booth - place"), narrowed by the search box. A tap opens the map of the picked
 * booth's place with "booths" {startBooth, endBooth}: the start is the "selectedBooth" preference
 * when the "routing" argument is set, or the point picked on the map ("startRoutePointX"/"Y") when
 * the caller gives one. The caller's other arguments are passed on to the map.
 */
public class ExhibitorSearchFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "ExhibitorSearchFragment";
	private static final String CAPTION_CONTEXT = "Exhibitors";

	public ExhibitorSearchFragment() {
		fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Exhibitor Search");
		String title = SyncEngine.localizeString(activity, "Route to", "Route to", CAPTION_CONTEXT);
		setActionBarTitle(title);
		initSearchUI(SyncEngine.getListMetrics(activity, "default"));
		setSearchBoxHint(SyncEngine.localizeString(activity, "Search", "Search", CAPTION_CONTEXT) + " "
				+ SyncEngine.localizeString(activity, "Exhibitors", "Exhibitors", CAPTION_CONTEXT));
		setEmptyText(SyncEngine.localizeString(activity, "emptyExhibitors", "There are no Exhibitors", CAPTION_CONTEXT));
		getListView().setOnItemClickListener(this);
		// Runs once at start with the current filter text so the full list shows before anything
		// is typed.
		filterList();
	}

	@Override
	public void filterList() {
		// Each call starts its own background query, and the adapter of whichever task finishes
		// replaces the list.
		new SearchTask(getFilterText()).execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Result picked = (Result) parent.getAdapter().getItem(position);
		// A copy, so the extra keys below don't change this fragment's own arguments.
		Bundle args = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
		HashMap<String, Booth> booths = new HashMap<String, Booth>();
		// A start booth is added only when routing from the saved booth; a caller that gives a map
		// point keeps that point as the start.
		if (args.getBoolean("routing") && !args.containsKey("startRoutePointX")) {
			// The "selectedBooth" preference holds a booth rowid, read with 0 as its default.
			long start = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).getLong("selectedBooth", 0);
			booths.put("startBooth", Booth.getBoothMatching(activity, "WHERE rowid = ?", new String[] { Long.toString(start) }));
		}
		Booth end = Booth.getBoothMatching(activity, "WHERE rowid = ?", new String[] { Long.toString(picked.boothId) });
		booths.put("endBooth", end);
		// The map opens on the end booth's place.
		args.putLong("id", end.placeId);
		args.putSerializable("booths", booths);
		args.putBoolean("skipPopup", true);
		AcceleratedMapWrapperFragment f = new AcceleratedMapWrapperFragment();
		f.setArguments(args);
		addFragment(f);
	}

	/**
	 * One list row: the booth to route to, the exhibitor name as title and "booth - place" as
	 * caption.
	 */
	private static class Result {
		long boothId;
		String title;
		String caption;
	}

	private class SearchTask extends AsyncTask<Void, Void, ListAdapter> {
		private final String constraint;

		SearchTask(String constraint) {
			this.constraint = constraint;
		}

		@Override
		protected ListAdapter doInBackground(Void... params) {
			// One row per exhibitor and booth pair through boothExhibitors, so an exhibitor with
			// two booths is listed twice.
			StringBuilder query = new StringBuilder("SELECT booths.rowid, exhibitors.name, booths.number, places.name FROM exhibitors "
					+ "INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid INNER JOIN booths ON booths.rowid = boothExhibitors.boothId "
					+ "INNER JOIN places ON places.rowid = booths.placeId WHERE 1 ");
			List<String> args = new ArrayList<String>();
			appendKeywordFilter(query, args, constraint, "exhibitors.name", "booths.number");
			// Sorted case-insensitively by sort text, then name, then booth number.
			query.append("ORDER BY upper(exhibitors.sort_text), upper(exhibitors.name), booths.number");
			Cursor c = FMDatabase.getDatabase(activity).rawQuery(query.toString(), args.toArray(new String[args.size()]));
			List<Result> results = new ArrayList<Result>();
			while (c.moveToNext()) {
				Result r = new Result();
				r.boothId = c.getLong(0);
				r.title = c.getString(1);
				// Booth number and place name, e.g. "12 - Hall A".
				r.caption = c.getString(2) + " - " + c.getString(3);
				results.add(r);
			}
			c.close();
			return new ArrayAdapter<Result>(activity, 0, results) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Recycled rows are reused; new ones come from ListUtils.getListLayout.
					View v = convertView != null ? convertView : ListUtils.getListLayout(activity);
					TextView caption = (TextView) v.findViewById(R.id.list_complex_caption);
					((TextView) v.findViewById(R.id.list_complex_title)).setText(getItem(position).title);
					caption.setText(getItem(position).caption);
					// Set visible on every bind, so a reused row always shows its caption.
					caption.setVisibility(View.VISIBLE);
					return v;
				}
			};
		}

		@Override
		protected void onPostExecute(ListAdapter adapter) {
			// A task that finishes after the fragment's view is gone drops its result.
			if (parentView != null) {
				setListAdapter(adapter);
				initializationComplete();
			}
		}
	}
}
