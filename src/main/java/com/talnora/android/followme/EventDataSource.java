/*
 * Reads show data from FMDatabase to build schedule views: the list of days that have listed
 * top-level sessions, the track or room groups for one day, and the full set of descendant tracks
 * under a track. Days and groups can be narrowed by the track filter map, whose non-null values
 * are track serverIds. Only schedules with no parentServerId and unlisted = 0 are ever counted.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnora.android.followme.EventGrid.EventGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class EventDataSource {
	
	public static ArrayList<Calendar> getEventDays(Activity activity, String boothId, String type, HashMap<String, String> filteredTracks) {
		ArrayList<Calendar> days = new ArrayList<Calendar>();
		Cursor result;
		
		SQLiteDatabase db = FMDatabase.getDatabase(activity);
		
		if (filteredTracks == null) {
			filteredTracks = new HashMap<String, String>();
		}
		
		// With a booth, the track filter and type are ignored and only that booth's schedules
		// count.
		if (boothId != null) {
			result = db.rawQuery("SELECT DISTINCT date * 1000 FROM schedules " +
					"INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
					"INNER JOIN boothSchedules ON boothSchedules.scheduleId = schedules.rowid " +
					"WHERE boothSchedules.boothId = ? AND schedules.parentServerId IS NULL AND schedules.unlisted = 0 " +
					"ORDER BY schedules.date", 
					new String[] {boothId});
		} else {
			Set<String> matchingSchedules;
			
			ArrayList<String> trackIds = new ArrayList<String>();
			for (String s : filteredTracks.values()) {
				if (s != null) {
					trackIds.add(s);
				}
			}
			
			matchingSchedules = FMDatabaseConveniences.schedulesMatchingTracks(activity, trackIds, type);
			
			if (matchingSchedules == null) {
				matchingSchedules = new HashSet<String>();
			}
			// A type with no tracks chosen also brings in the cached schedules for that session
			// type.
			if (trackIds.size() == 0 && type != null) {
				Set<String> specialSchedules = FMDatabaseConveniences.cachedSchedulesForSessionType(activity, type);
				matchingSchedules.addAll(specialSchedules);
			}
			
			// A filter that matches nothing falls back to every listed schedule rather than giving
			// no days.
			if (matchingSchedules.isEmpty()) {
				// No matching schedules, so use all listed schedules.
				result = db.rawQuery("SELECT date * 1000 FROM schedules " +
						"INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
						"WHERE schedules.parentServerId IS NULL AND schedules.unlisted = 0 " +
						"ORDER BY date", null);
			} else {
				// Turns the set's text form into an SQL list. Example: "[4, 9]" becomes "4, 9".
				String ids = matchingSchedules.toString().replace("[", "").replace("]", "");
				result = db.rawQuery("SELECT date * 1000 FROM schedules " +
						"INNER JOIN sessions ON sessions.rowid = schedules.sessionId " + 
						"WHERE schedules.rowid IN (" + ids + ") AND schedules.parentServerId IS NULL AND schedules.unlisted = 0 " +
						"ORDER BY date", null);
			}
			
		}
		Calendar currCal;
		Calendar today = new GregorianCalendar(FMDatabase.getTimeZone(activity));
		today.setTime(FMDatabase.floorDateToDay(activity, new Date()));
		Calendar showEnd = new GregorianCalendar(FMDatabase.getTimeZone(activity));
		showEnd.setTime(SyncEngine.getShowEndDate(activity));
		
		while (result.moveToNext()) {
			currCal = new GregorianCalendar(FMDatabase.getTimeZone(activity));
			// Schedule dates are stored in seconds and multiplied by 1000 in the query.
			currCal.setTimeInMillis(result.getLong(0));
			// Truncates to midnight in the show's time zone with a fixed millisecond, so sessions
			// at 9:00 and 14:00 on the same day give equal calendars. contains then keeps one
			// entry per day, in the ascending order of the query.
			currCal.set(Calendar.HOUR_OF_DAY, 0);
			currCal.set(Calendar.MINUTE, 0);
			currCal.set(Calendar.SECOND, 0);
			currCal.set(Calendar.MILLISECOND, 1);
			
			if (!days.contains(currCal)) {
				days.add(currCal);
			}
		}
		
		result.close();
		
		return days;
	}
	
	public static ArrayList<EventGroup> getGroupsForDay(Activity activity, Calendar day, String grouping, HashMap<String, String> filteredTracks) {
    	ArrayList<EventGroup> groups = new ArrayList<EventGroup>();
    	
    	Calendar start = new GregorianCalendar(FMDatabase.getTimeZone(activity));
    	Calendar end = new GregorianCalendar(FMDatabase.getTimeZone(activity));
    	// The day runs from floorDateToDay to endOfDay; both bounds are passed in seconds to match
    	// the stored dates.
    	start.setTime(FMDatabase.floorDateToDay(activity, day.getTime()));
    	end.setTime(FMDatabase.endOfDay(activity, start.getTime()));
    	
    	Cursor groupCursor;
    	String trackFilter = "";
    	ArrayList <String> trackIds = new ArrayList<String>();
    	// Three tracks build " AND tracks.serverId IN (?, ?, ?) ". The substring removes the
    	// trailing ", ". Null values (a type with no track chosen) are skipped, as in getEventDays.
    	if (filteredTracks != null && filteredTracks.size() > 0) {
			trackFilter = " AND tracks.serverId IN (";
			for(String s:filteredTracks.values()) {
				if (s != null) {
					trackFilter += "?, ";
					trackIds.add(s);
				}
			}
			trackFilter = trackIds.isEmpty() ? "" : trackFilter.substring(0, trackFilter.length() - 2) + ") ";
		}
    	
    	// Date bounds come first, followed by the track ids of the filter
    	ArrayList<String> queryArgs = new ArrayList<String>();
    	queryArgs.add(Long.toString(start.getTimeInMillis()/1000));
    	queryArgs.add(Long.toString(end.getTimeInMillis()/1000));
    	queryArgs.addAll(trackIds);
    	String[] args = queryArgs.toArray(new String[0]);
    	
    	if (grouping.equalsIgnoreCase("track")) {
	    	groupCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT DISTINCT tracks.title, tracks.serverId FROM tracks " +
	    			"INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid " +
	    			"INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId " +
	    			"INNER JOIN schedules ON schedules.sessionId = sessions.rowid " +
	    			"WHERE date >= ? AND date < ? AND schedules.parentServerId IS NULL AND schedules.unlisted = 0 " + trackFilter + "ORDER BY tracks.title ASC", 
	    			args);
    	} else if (grouping.equalsIgnoreCase("room")) {
    		// The left joins keep rooms whose sessions have no track. Once a track filter is
    		// added, its IN test drops those rows.
    		groupCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT DISTINCT booths.number, booths.serverId, booths.rowid FROM booths " +
	    			"INNER JOIN boothSchedules ON boothSchedules.boothId = booths.rowid " +
	    			"INNER JOIN schedules ON schedules.rowid = boothSchedules.scheduleId " +
	    			"INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
	    			"LEFT JOIN trackSessions ON trackSessions.sessionId = sessions.rowid " +
	    			"LEFT JOIN tracks ON trackSessions.trackId = tracks.rowid " +
	    			"WHERE date >= ? AND date < ? AND schedules.parentServerId IS NULL AND schedules.unlisted = 0 " + trackFilter + "ORDER BY booths.number ASC", 
	    			args);
    	} else {
    		// Any grouping other than track or room yields an empty list.
    		return groups;
    	}
    	
    	while (groupCursor.moveToNext()) {
    		EventGrid.EventGroup newGroup = new EventGroup();
    		newGroup.title = groupCursor.getString(0);
    		newGroup.serverId = groupCursor.getString(1);
    		newGroup.groupType = grouping;
    		if (grouping.equalsIgnoreCase("room")) {
    			// Only room groups carry a boothId, taken from the third column that only the room
    			// query selects.
    			newGroup.boothId = groupCursor.getString(2);
    		}
    		groups.add(newGroup);
    	}
    	
    	groupCursor.close();
    	return groups;
    }
	
	/**
	 * Collects the direct children first, then adds each child's descendants depth first, skipping
	 * duplicates. The given serverId itself is not included, and a track with no children gives an
	 * empty list.
	 */
	public static ArrayList<String> getChildTracks(Activity activity, String serverId) {
		ArrayList<String> tracks = new ArrayList<String>();
		Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM tracks WHERE parentServerId = ?", 
				new String[] {serverId});
		while (c.moveToNext()) {
			tracks.add(c.getString(0));
		}
		c.close();
		
		ArrayList<String> newResults = new ArrayList<String>(tracks);
		for (String s : tracks) {
			ArrayList<String> familyList = getChildTracks(activity, s);
			for (String s2 : familyList) {
				if (!newResults.contains(s2)) {
					newResults.add(s2);
				}
			}
		}
		return newResults;
	}

}
