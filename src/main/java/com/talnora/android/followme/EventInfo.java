/*
 * Holds one schedule item's calendar entry: the target calendar id, title, location and start and
 * end times in milliseconds.
 */
package com.talnora.android.followme;

/**
 * An event to put in the device calendar (CalendarAbstractor.saveEvent). Times are in
 * milliseconds.
 */
public class EventInfo {
	/** rowid of the user's userScheduleItems row for the event. */
	public long rowid;
	public int calendarId;
	public String title;
	public long dtstart;
	public long dtend;
	public String location;
}
