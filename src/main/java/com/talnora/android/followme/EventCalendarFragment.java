/*
 * onActivityCreated reads the arguments, loads the days that have events and adds a day-picker
 * header once. showDay then rebuilds the whole grid for dayIndex, which the picker arrows and
 * dayReceiver move. The grid is a ListView of prebuilt row views: EventDataSource.getGroupsForDay
 * supplies the columns and FMDatabaseConveniences.eventsOnDay each column's events, which are
 * bucketed by starting hour. All dates and times are shown in the show's time zone from
 * FMDatabase.getTimeZone.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.EventGrid.EventGroup;
import com.talnora.android.followme.orshow.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * The schedule of one day as a grid: a column per track (per room for the events of a booth,
 * "boothId"), a row per hour, each event in the cell of its column and starting hour; tapping an
 * event opens its detail. Arguments: "eventType", "selectedTracks" and "title" as the events list
 * has them, "day" (index into the schedule's days), "hideDayPicker" (the day then follows the
 * eventsDateSelectionChanged broadcast of the list beside it) and "allowCalendarFlip" (an action
 * bar button returns to the list).
 */
public class EventCalendarFragment extends TimedFragment {
	public static final String TAG = "EventCalendarFragment";

	private ArrayList<Calendar> days;
	private int dayIndex;
	private String boothId;
	private String eventType;
	private ArrayList<String> tracks = new ArrayList<String>();
	private TextView dateText;
	private SimpleDateFormat timeFormatter;

	public EventCalendarFragment() {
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
		setTimedAction("Event Calendar");
		Bundle args = getArguments();
		// With a boothId the grid is grouped by room and keeps only that booth's column; without
		// one it is grouped by track.
		boothId = args.getString("boothId");
		eventType = args.getString("eventType");
		// Only the map's values are kept as the track filter; null values are skipped.
		HashMap<String, String> selectedTracks = (HashMap<String, String>) args.getSerializable("selectedTracks");
		if (selectedTracks != null) {
			for (String track : selectedTracks.values()) {
				if (track != null) {
					tracks.add(track);
				}
			}
		}
		setActionBarTitle(args.getString("title", SyncEngine.localizeString(activity, "Calendar", "Calendar", EventsListFragment.CAPTION_CONTEXT)));
		timeFormatter = Utils.getTimeFormat(activity);
		// The formatter shows times in the show's zone, so the hour labels match the hours events
		// were bucketed by.
		timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));

		days = EventDataSource.getEventDays(activity, boothId, eventType, selectedTracks);
		// With no event days, today in the show's zone is used, so days.get(dayIndex) always has
		// an entry and the grid shows only its title row.
		if (days.isEmpty()) {
			days.add(new GregorianCalendar(FMDatabase.getTimeZone(activity)));
		}
		// The "day" argument is clamped into the list: with 3 days, "7" gives 2 and "-1" gives 0.
		dayIndex = Math.max(0, Math.min(days.size() - 1, Integer.parseInt(args.getString("day", "0"))));

		ListView lv = (ListView) findViewById(android.R.id.list);
		LinearLayout picker = new LinearLayout(activity);
		picker.setGravity(Gravity.CENTER);
		picker.addView(dayButton("<", -1));
		dateText = new TextView(activity);
		dateText.setGravity(Gravity.CENTER);
		picker.addView(dateText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		picker.addView(dayButton(">", 1));
		// The hidden picker still exists and holds dateText, so showDay can set it; the day then
		// comes from the broadcast instead.
		if (args.getBoolean("hideDayPicker", false)) {
			picker.setVisibility(View.GONE);
			LocalBroadcastManager.getInstance(activity).registerReceiver(dayReceiver, new IntentFilter("eventsDateSelectionChanged"));
		}
		// Added before showDay first calls setAdapter; older Android versions require
		// addHeaderView to come before setAdapter. The picker is not selectable.
		lv.addHeaderView(picker, null, false);
		showDay();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (activity != null) {
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(dayReceiver);
		}
	}

	private BroadcastReceiver dayReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra keeps the current day, and an index outside days is ignored.
			int index = intent.getIntExtra("dateSelectionIndex", dayIndex);
			if (index >= 0 && index < days.size()) {
				dayIndex = index;
				showDay();
			}
		}
	};

	private TextView dayButton(String label, final int step) {
		TextView b = new TextView(activity);
		b.setText(label);
		b.setPadding(30, 20, 30, 20);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At the first or last day the arrow does nothing, so dayIndex stays inside days.
				if (dayIndex + step >= 0 && dayIndex + step < days.size()) {
					dayIndex += step;
					showDay();
				}
			}
		});
		return b;
	}

	/** Builds the grid of the chosen day: a title row of the columns, then one row per hour. */
	private void showDay() {
		Calendar day = days.get(dayIndex);
		SimpleDateFormat dateFormatter = Utils.getDateFormat(activity);
		dateFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
		dateText.setText(dateFormatter.format(day.getTime()));

		// Rebuilt from tracks as a track-to-track map, the shape getGroupsForDay takes as its
		// filter.
		HashMap<String, String> filter = new HashMap<String, String>();
		for (String track : tracks) {
			filter.put(track, track);
		}
		List<EventGroup> groups = new ArrayList<EventGroup>();
		for (EventGroup g : EventDataSource.getGroupsForDay(activity, day, boothId != null ? "room" : "track", filter)) {
			if (boothId == null || boothId.equals(g.boothId)) {
				groups.add(g);
			}
		}

		// hour of day -> one cell (a column of event views) per group
		ArrayList<View> rows = new ArrayList<View>();
		LinearLayout titles = row(SyncEngine.localizeString(activity, "Time", "Time", EventsListFragment.CAPTION_CONTEXT));
		HashMap<Integer, LinearLayout[]> cells = new HashMap<Integer, LinearLayout[]>();
		ArrayList<Integer> hours = new ArrayList<Integer>();
		for (int i = 0; i < groups.size(); i++) {
			EventGroup g = groups.get(i);
			titles.addView(cellText(g.title, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			// A track column queries the selected tracks plus its own serverId; a room column
			// passes the selected tracks unchanged and narrows by its boothId instead.
			ArrayList<String> groupTracks = new ArrayList<String>(tracks);
			if (g.boothId == null) {
				groupTracks.add(g.serverId);
			}
			Cursor c = FMDatabaseConveniences.eventsOnDay(activity, day.getTime(), groupTracks, eventType, new ArrayList<String>(), g.boothId);
			while (c.moveToNext()) {
				Calendar start = new GregorianCalendar(FMDatabase.getTimeZone(activity));
				// The cursor's start column is in seconds, so it is scaled to milliseconds; an
				// event starting 14:30 lands in the 14 row.
				start.setTimeInMillis(c.getLong(2) * 1000);
				int hour = start.get(Calendar.HOUR_OF_DAY);
				if (!cells.containsKey(hour)) {
					// A new hour gets one slot per column, and slot i belongs to column i, so
					// every row has as many cells as the title row.
					cells.put(hour, new LinearLayout[groups.size()]);
					hours.add(hour);
				}
				LinearLayout cell = cells.get(hour)[i];
				if (cell == null) {
					cell = new LinearLayout(activity);
					cell.setOrientation(LinearLayout.VERTICAL);
					cells.get(hour)[i] = cell;
				}
				// Several events of one column starting in the same hour stack vertically in one
				// cell.
				cell.addView(eventView(c));
			}
			c.close();
		}
		rows.add(titles);
		// Hours were collected in the order columns and cursors reached them, so they are sorted
		// to run the rows from morning to night.
		Collections.sort(hours);
		for (int hour : hours) {
			// The day is cloned so that setting the hour and minute for a label leaves days
			// unchanged.
			Calendar h = (Calendar) day.clone();
			h.set(Calendar.HOUR_OF_DAY, hour);
			h.set(Calendar.MINUTE, 0);
			LinearLayout r = row(timeFormatter.format(h.getTime()).toLowerCase());
			for (LinearLayout cell : cells.get(hour)) {
				// Empty slots get a blank View with the same weight, keeping each event under its
				// own column title.
				View v = cell != null ? cell : new View(activity);
				r.addView(v, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			}
			rows.add(r);
		}

		ListView lv = (ListView) findViewById(android.R.id.list);
		// Each row is a ready-made view returned as-is; with IGNORE_ITEM_VIEW_TYPE the ListView
		// does not recycle them into other positions.
		lv.setAdapter(new ArrayAdapter<View>(activity, 0, rows) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return getItem(position);
			}

			@Override
			public int getItemViewType(int position) {
				return IGNORE_ITEM_VIEW_TYPE;
			}
		});
	}

	private LinearLayout row(String label) {
		LinearLayout r = new LinearLayout(activity);
		// The label column is a fixed 60dp, and every cell after it has weight 1, so the columns
		// share the remaining width equally.
		r.addView(cellText(label, true), new LinearLayout.LayoutParams(Utils.dpToPx(activity, 60), ViewGroup.LayoutParams.WRAP_CONTENT));
		return r;
	}

	private TextView cellText(String text, boolean bold) {
		TextView tv = new TextView(activity);
		tv.setText(text);
		tv.setPadding(6, 6, 6, 6);
		tv.setTextColor(Color.BLACK);
		if (bold) {
			tv.setTypeface(null, android.graphics.Typeface.BOLD);
		}
		return tv;
	}

	/** An event of an eventsOnDay cursor: title and times; a tap opens its detail. */
	private View eventView(Cursor c) {
		final long rowId = c.getLong(0);
		// Cursor columns: 0 rowid, 1 title, 2 start in seconds, 3 duration in minutes; 45 minutes
		// adds 2,700,000 ms to the start to give the end.
		long start = c.getLong(2) * 1000;
		TextView tv = cellText("", false);
		// The title is the session translation for the current language, keyed by the event's
		// rowid.
		tv.setText(Html.fromHtml(Utils.getSessionTranslation(activity, "title", c.getString(1), SyncEngine.getLanguage(activity), Long.toString(rowId))
				+ "<br/><small>" + timeFormatter.format(new Date(start)) + " - "
				+ timeFormatter.format(new Date(start + c.getLong(3) * 60000)) + "</small>"));
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventDetailFragment f = new EventDetailFragment();
				Bundle args = new Bundle();
				args.putLong("id", rowId);
				f.setArguments(args);
				addFragment(EventCalendarFragment.this, f);
			}
		});
		return tv;
	}

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		// The List button appears only when the caller allows flipping; it pops this fragment off
		// the stack.
		if (getArguments() != null && getArguments().getBoolean("allowCalendarFlip", false)) {
			TextView list = cellText(SyncEngine.localizeString(activity, "List", "List", EventsListFragment.CAPTION_CONTEXT), false);
			list.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popLastFragment();
				}
			});
			menuItems.add(list);
		}
	}
}
