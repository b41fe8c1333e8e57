/*
 * A lazily created singleton that turns an EventInfo into a calendar provider row. saveEvent
 * copies the calendar id, title, start, end and location into ContentValues, adds the time zone id
 * from the show database and inserts the row.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;

/**
 * Writes events into the device calendar through the calendar provider (needs the
 * WRITE_CALENDAR permission). One shared instance.
 */
public class CalendarAbstractor {

	private static CalendarAbstractor sInstance;

	public static synchronized CalendarAbstractor getInstance() {
		if (sInstance == null) {
			sInstance = new CalendarAbstractor();
		}
		return sInstance;
	}

	/** Inserts the event (times in ms, in the show's time zone) into calendar info.calendarId. */
	public Uri saveEvent(Context ctx, EventInfo info) {
		ContentValues cv = new ContentValues();
		cv.put(CalendarContract.Events.CALENDAR_ID, info.calendarId);
		cv.put(CalendarContract.Events.TITLE, info.title);
		cv.put(CalendarContract.Events.DTSTART, info.dtstart);
		cv.put(CalendarContract.Events.DTEND, info.dtend);
		cv.put(CalendarContract.Events.EVENT_LOCATION, info.location);
		// The calendar provider rejects an event insert without EVENT_TIMEZONE, so the show's zone
		// is always supplied.
		cv.put(CalendarContract.Events.EVENT_TIMEZONE, FMDatabase.getTimeZone(ctx).getID());
		// Returns the new event's URI; without the calendar permission the provider throws a
		// SecurityException.
		return ctx.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, cv);
	}
}
