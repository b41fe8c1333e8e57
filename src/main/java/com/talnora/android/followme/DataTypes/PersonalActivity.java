/*
 * Builds a feed of friends' activities from the user database and checks each activity's target
 * object against the content database. Both list loaders read rows newest first into instances
 * through the cursor constructor and collect the distinct object ids for each object type. They
 * then call filterObjectIdsForType once per type and drop any activity whose object id it did not
 * return; when it returns null for a type, that type's activities all stay. createActivityUrl and
 * getObjectName work on one loaded instance, turning its object type and id into a deep link or a
 * display name.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PersonalActivity {
	/**
	 * Bound into the LIMIT of getAllActivities; getAllActivitiesFromId applies no cap.
	 */
	public static final int MAX_PERSONAL_FEED_ITEMS = 100;
	
	// name, message and imageUrl are specific to the activity itself
	public String name;
	public String message;
	public String imageUrl;
	
	// serverId and fromId refer to database entries
	public String serverId;
	public Date date;
	public String action;
	
	// these indicate the actual object being acted upon
	public Date lastUpdated;
	public String objectId;
	public String objectType;

	// these describe the friend the activity came from
	public String fromId;
	public String fromName;
	public String fromImageUrl;
	public String fromLink;
	
	public PersonalActivity()
	{
		
	}
	
	/**
	 * Reads columns by position, so every query feeding it must select serverId, action, message,
	 * imageUrl, date, lastUpdated, objectId, objectType, fromId, fromName, fromImageUrl and
	 * fromLink in that order. For the nullable text columns, both SQL NULL and the literal text
	 * "null" become Java null. The name field is not set here.
	 */
	public PersonalActivity(Cursor rs)
	{
		serverId = rs.getString(0);
		action = rs.getString(1);
		message = rs.isNull(2) || "null".equals(rs.getString(2)) ? null : rs.getString(2);
		imageUrl = rs.isNull(3) || "null".equals(rs.getString(3)) ? null : rs.getString(3);
		// Times are stored as seconds, possibly fractional, and converted to milliseconds: 1.5
		// becomes 1500 ms, and any sub-millisecond part is truncated by the cast.
		date = new Date((long) (rs.getDouble(4) * 1000));
		lastUpdated = new Date((long) (rs.getDouble(5) * 1000));
		objectId = rs.isNull(6) || "null".equals(rs.getString(6)) ? null : rs.getString(6);
		objectType = rs.isNull(7) || "null".equals(rs.getString(7)) ? null : rs.getString(7);
		fromId = rs.isNull(8) || "null".equals(rs.getString(8)) ? null : rs.getString(8);
		fromName = rs.isNull(9) || "null".equals(rs.getString(9)) ? null : rs.getString(9);
		fromImageUrl = rs.isNull(10) || "null".equals(rs.getString(10)) ? null : rs.getString(10);
		fromLink = rs.isNull(11) || "null".equals(rs.getString(11)) ? null : rs.getString(11);
	}
	
	/**
	 * The join with friends keeps only activities whose fromId matches a friends row, and the
	 * column is qualified because both tables have a serverId.
	 */
	public static List<PersonalActivity> getAllActivities(Context ctx)
	{
		List<PersonalActivity> activityList = new ArrayList<PersonalActivity>();
		Map<String, List<String>> objectIdMapping = new HashMap<String, List<String>>();
		Cursor rs = null;
		
		try
		{
			// load up everything as well as object id and type
			// to filter them later
			rs = UserDatabase.getDatabase(ctx).rawQuery("SELECT personalActivities.serverId, action, message, imageUrl, date, lastUpdated, objectId, objectType, fromId, fromName, fromImageUrl, fromLink FROM personalActivities, friends WHERE fromId = friends.serverId ORDER BY date DESC LIMIT ?",
					new String[] { String.valueOf(MAX_PERSONAL_FEED_ITEMS) });
			while (rs.moveToNext()) {
				PersonalActivity personalActivity = new PersonalActivity(rs);

				activityList.add(personalActivity);
				
				// Activities with no object type or id stay in the result but never enter the
				// mapping, so the filter below can't remove them.
				if (personalActivity.objectType == null || personalActivity.objectType.length() < 1
						|| personalActivity.objectId == null || personalActivity.objectId.length() < 1)
					continue;
				
				// Each type maps to its ids without duplicates, so every id is sent to the filter
				// query only once.
				if (objectIdMapping.containsKey(personalActivity.objectType)) {
					if (!objectIdMapping.get(personalActivity.objectType).contains(personalActivity.objectId)) {
						objectIdMapping.get(personalActivity.objectType).add(personalActivity.objectId);
					}
				}
				else
				{
					List<String> newList = new ArrayList<String>();
					newList.add(personalActivity.objectId);
					objectIdMapping.put(personalActivity.objectType, newList);
				}
			}
		}
		finally	{
			if(rs != null)
				rs.close();
		}
			
		// if we have objects in the DB, then we might have information on objects that are no longer in the DB
		// go through and filter out any non-existant ids
		if (objectIdMapping.size() >= 1) {
			// Example: activities A (exhibitor e1), B (exhibitor e2) and C (speaker s1) give
			// {exhibitor: [e1, e2], speaker: [s1]}. If only e1 still exists, the exhibitor pass
			// removes B, and C is judged in the speaker pass.
			for (String key : objectIdMapping.keySet()) {
				List<String> filteredObjectIds = filterObjectIdsForType(ctx, key, objectIdMapping.get(key));
				
				// an unknown type can't be checked, so its activities stay
				if (filteredObjectIds == null)
					continue;
				
				// Removing through the iterator avoids a ConcurrentModificationException while
				// walking the list.
				Iterator<PersonalActivity> iter = activityList.iterator();
				while (iter.hasNext()) {
					PersonalActivity personalActivity = iter.next();
					
					// Only activities of the current type are judged here; activities of other
					// types wait for their own pass.
					if (key.equals(personalActivity.objectType)
							&& !filteredObjectIds.contains(personalActivity.objectId))
						iter.remove();
				}
			}
		}
		
		return activityList;
	}
	
	/**
	 * Same pipeline for one sender, but it reads personalActivities alone, without the friends
	 * join or the row cap, so every stored activity from that sender loads.
	 */
	public static List<PersonalActivity> getAllActivitiesFromId(Context ctx, String fromId)
	{
		List<PersonalActivity> activityList = new ArrayList<PersonalActivity>();
		Map<String, List<String>> objectIdMapping = new HashMap<String, List<String>>();
		Cursor rs = null;
		
		try
		{
			// load up everything as well as object id and type
			// to filter them later
			rs = UserDatabase.getDatabase(ctx).rawQuery("SELECT serverId, action, message, imageUrl, date, lastUpdated, objectId, objectType, fromId, fromName, fromImageUrl, fromLink FROM personalActivities WHERE fromId = ? ORDER BY date DESC",
					new String[] { fromId });
			while (rs.moveToNext()) {
				PersonalActivity personalActivity = new PersonalActivity(rs);

				activityList.add(personalActivity);
				
				if (personalActivity.objectType == null || personalActivity.objectType.length() < 1
						|| personalActivity.objectId == null || personalActivity.objectId.length() < 1)
					continue;
				
				if (objectIdMapping.containsKey(personalActivity.objectType)) {
					if (!objectIdMapping.get(personalActivity.objectType).contains(personalActivity.objectId)) {
						objectIdMapping.get(personalActivity.objectType).add(personalActivity.objectId);
					}
				}
				else
				{
					List<String> newList = new ArrayList<String>();
					newList.add(personalActivity.objectId);
					objectIdMapping.put(personalActivity.objectType, newList);
				}
			}
		}
		finally	{
			if(rs != null)
				rs.close();
		}
			
		// if we have objects in the DB, then we might have information on objects that are no longer in the DB
		// go through and filter out any non-existant ids
		if (objectIdMapping.size() >= 1) {
			for (String key : objectIdMapping.keySet()) {
				List<String> filteredObjectIds = filterObjectIdsForType(ctx, key, objectIdMapping.get(key));
				
				// an unknown type can't be checked, so its activities stay
				if (filteredObjectIds == null)
					continue;
				
				Iterator<PersonalActivity> iter = activityList.iterator();
				while (iter.hasNext()) {
					PersonalActivity personalActivity = iter.next();
					
					if (key.equals(personalActivity.objectType)
							&& !filteredObjectIds.contains(personalActivity.objectId))
						iter.remove();
				}
			}
		}
		
		return activityList;
	}
	
	// also create an activity url
	public String createActivityUrl(Context ctx)
	{
		// Stays empty when objectId is null or the type has no route below. Otherwise the app's
		// scheme, a per-type path and the raw objectId are joined: type "speaker" with id "42"
		// gives "<scheme>://speaker?speaker=42".
		String activityUrl = "";
		if (objectId != null)
		{
			activityUrl = SyncEngine.urlscheme(ctx) + "://";
			if ("exhibitor".equals(objectType)) {
				activityUrl += "exhibitor?exhibitor=";
			}
			else if ("speaker".equals(objectType))
				activityUrl += "speaker?speaker=";
			else if ("schedule".equals(objectType))
				activityUrl += "event?event=";
			else if ("product".equals(objectType))
				activityUrl += "product?product=";
			else if ("abstract".equals(objectType))
				activityUrl += "abstract?abstract=";
			else if ("attendee".equals(objectType))
				activityUrl += "person?person=";
			else if ("attendeePicture".equals(objectType))
				activityUrl += "photos?openPhotoId=";
			else
				return "";
			
			activityUrl += objectId;
		}
		
		return activityUrl;
	}
	
	// returns the name of the "object" this activity refers to, based on its serverId and type
	public String getObjectName(Context ctx, String language)
	{
		String objectName = "";
		if (objectId == null || objectType == null)
			return objectName;
		
		// Picture activities get a fixed localized label instead of a database lookup.
		if ("attendeePicture".equals(objectType))
			return SyncEngine.localizeString(ctx, "Activity Picture Name");
		
		Cursor titleCursor = null;
		
		String objectSql = null;
		
		// Each query matches on the activity's objectId; a schedule's name comes from the session
		// it joins to through schedules.sessionId.
		if ("exhibitor".equals(objectType)) {
			objectSql = "SELECT name, rowid FROM exhibitors WHERE serverId = ?";
		} else if ("speaker".equals(objectType)) {
			objectSql = "SELECT name FROM speakers WHERE serverId = ?";
		} else if ("schedule".equals(objectType)) {
			objectSql = "SELECT sessions.title, sessions.rowid FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.serverId = ?";
		} else if ("product".equals(objectType)) {
			objectSql = "SELECT name, rowid FROM products WHERE serverId = ?";
		} else if ("abstract".equals(objectType)){
			objectSql = "SELECT name FROM papers WHERE serverId = ?";
		} else if ("attendee".equals(objectType)) {
			objectSql = "SELECT name FROM people WHERE serverId = ?";
		} else
			return objectName;
		
		try {
			titleCursor = FMDatabase.getDatabase(ctx).rawQuery(objectSql, new String[] {this.objectId});
			// Only the first matching row is used, and no match leaves the empty string.
			if (titleCursor.moveToFirst()) {
				if ("exhibitor".equals(objectType))
				{
					// Exhibitor, schedule and product names go through the translation helpers
					// with the stored value and the requested language; speaker, abstract and
					// attendee names are returned as stored.
					objectName = Utils.getExhibitorTranslation(ctx, "name", titleCursor.getString(0), language, objectId);
				}
				else if ("schedule".equals(objectType))
				{
					objectName = Utils.getSessionTranslation(ctx, "title", titleCursor.getString(0), language, objectId);
				}
				else if ("product".equals(objectType))
				{
					objectName = Utils.getProductTranslation(ctx, "name", titleCursor.getString(0), language, objectId);
				}
				else if ("speaker".equals(objectType) || "abstract".equals(objectType) || "attendee".equals(objectType))
					objectName = titleCursor.getString(0);
			}
		} catch (Exception e) {
			// A failure is reported without being rethrown, and whatever objectName held at that
			// point, usually "", is returned.
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if (titleCursor != null)
				titleCursor.close();
		}
		
		return objectName;
	}
	
	/**
	 * Returns the subset of objectIds that still exist in the content database for the given type.
	 * Unknown types return null. Callers always pass at least one id.
	 */
	protected static List<String> filterObjectIdsForType(Context ctx, String objectType, List<String> objectIds)
	{
		List<String> existingObjectIds = new ArrayList<String>();
		Cursor rs = null;

		String sql = null;
		
		// One placeholder per id, bound in list order, so three ids put three parameters into the
		// IN clause.
		int placeHolderCount = objectIds.size();
		String placeHolders = Utils.createQueryPlaceholders(placeHolderCount);
		String[] params = objectIds.toArray(new String[placeHolderCount]);
		if ("exhibitor".equals(objectType)) {
			sql = "SELECT serverId, rowid FROM exhibitors WHERE serverId IN (" + placeHolders + ")"; 
		} else if ("speaker".equals(objectType)) {
			sql = "SELECT serverId FROM speakers WHERE serverId IN (" + placeHolders + ")";
		} else if ("schedule".equals(objectType)) {
			sql = "SELECT schedules.serverId FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.serverId IN (" + placeHolders + ")";
		} else if ("product".equals(objectType)) {
			sql = "SELECT serverId FROM products WHERE serverId IN (" + placeHolders + ")";
		} else if ("abstract".equals(objectType)){
			sql = "SELECT serverId FROM papers WHERE serverId IN (" + placeHolders + ")";
		} else if ("attendee".equals(objectType)) {
			sql = "SELECT serverId FROM people WHERE serverId IN (" + placeHolders + ")";
		} else
			return null;
		
		try {
			rs = FMDatabase.getDatabase(ctx).rawQuery(sql, params);
			while (rs.moveToNext())
			{
				// Only ids that matched a row are collected; ids missing from the table are left
				// out.
				existingObjectIds.add(rs.getString(0));
			}
		} catch (Exception e) {
			// On a query failure the partly filled list is still returned rather than null, so the
			// callers then remove every activity of this type whose id was not read.
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if (rs != null)
				rs.close();
		}
		
		return existingObjectIds;
	}
}
