/*
 * Groups the schedule-grid types; EventGroup describes one column, and EventCalendarFragment picks
 * each column's query by whether boothId is set.
 */
package com.talnora.android.followme;

/**
 * The day's schedule grid, whose columns are groups of events (EventDataSource.getGroupsForDay).
 */
public class EventGrid {

	/**
	 * One column of the grid: a track, or a room (a booth) when grouped by room.
	 */
	public static class EventGroup {
		public String title;
		public String serverId;
		/** "track" or "room", as the grouping was asked for. */
		public String groupType;
		/** The booth's rowid, for a room. */
		public String boothId;
	}
}
