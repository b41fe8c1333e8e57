package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The user's own data for the current show, kept in its own SQLite file (<abbr>_user.sqlite3 in
 * the show's database folder) next to the downloaded show database: bookmarks, notes, downloads,
 * triggered alerts, logged and timed actions and feed posts. Bookmark rows are soft-deleted
 * (isDeleted = 1, or deleted = 1 for abstracts) so that a sync can report removals; live rows hold 0.
 * Dates are epoch seconds, except userNotes/userMapNotes (yyMMddHHmm as a number) and
 * triggeredBeaconAlerts.triggerDate and userDownloads.lastAttempt (milliseconds).
 * userMapNotes.placeId is the place's rowid; x, y the note's point on the map (null until placed).
 */
public class UserDatabase extends SQLiteOpenHelper {
	private static final int VERSION = 1;
	private static UserDatabase sHelper;
	private static SQLiteDatabase sDB;
	private static String sAbbr;

	private static final String[] SCHEMA = {
		"CREATE TABLE userScheduleItems (scheduleServerId TEXT, date INTEGER, duration INTEGER, name TEXT, isDeleted INTEGER DEFAULT 0, isFromServer INTEGER DEFAULT 0, lastUpdated INTEGER)",
		"CREATE TABLE userExhibitorTags (exhibitorServerId TEXT, isDeleted INTEGER DEFAULT 0, isFromServer INTEGER DEFAULT 0, lastUpdated INTEGER)",
		"CREATE TABLE userExhibitorVisits (exhibitorServerId TEXT, isDeleted INTEGER DEFAULT 0, isFromServer INTEGER DEFAULT 0, date INTEGER)",
		"CREATE TABLE userProductBookmarks (serverId TEXT, isDeleted INTEGER DEFAULT 0, lastUpdated INTEGER)",
		"CREATE TABLE userPersonTags (personServerId TEXT, isDeleted INTEGER DEFAULT 0, lastUpdated INTEGER)",
		"CREATE TABLE userAbstractTags (serverId TEXT, deleted INTEGER DEFAULT 0, lastUpdated INTEGER)",
		"CREATE TABLE userAbstractVisits (serverId TEXT, date INTEGER)",
		"CREATE TABLE userNotes (linkedId TEXT, linkedName TEXT, noteType TEXT, notes TEXT, evernoteRef TEXT, date INTEGER)",
		"CREATE TABLE userMapNotes (placeId TEXT, linkedId TEXT, linkedName TEXT, notes TEXT, evernoteRef TEXT, date INTEGER, x REAL, y REAL)",
		"CREATE TABLE userHandoutNotes (handoutId INTEGER, type TEXT, owningId TEXT, notes TEXT, date INTEGER)",
		"CREATE TABLE userDownloads (type TEXT, owningServerId TEXT, owningName TEXT, id TEXT, name TEXT, url TEXT, localPath TEXT, status INTEGER, completed INTEGER, amountCompleted INTEGER, totalSize INTEGER, lastAttempt INTEGER, preloaded INTEGER)",
		"CREATE TABLE userReadAlerts (alertServerId TEXT, read INTEGER)",
		"CREATE TABLE triggeredGeofencedAlerts (serverId TEXT, date INTEGER, read INTEGER DEFAULT 0)",
		"CREATE TABLE triggeredBeaconAlerts (serverId TEXT, triggerDate INTEGER, read INTEGER DEFAULT 0)",
		"CREATE TABLE userMessages (serverId TEXT, subject TEXT, message TEXT, date INTEGER, fromAttendeeId TEXT, fromExhibitorId TEXT, read INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)",
		"CREATE TABLE friends (serverId TEXT, name TEXT)",
		"CREATE TABLE personalActivities (serverId TEXT, action TEXT, message TEXT, imageUrl TEXT, date INTEGER, lastUpdated INTEGER, objectId TEXT, objectType TEXT, fromId TEXT, fromName TEXT, fromImageUrl TEXT, fromLink TEXT)",
		"CREATE TABLE userGlobalActivityPosts (message TEXT, imageUri TEXT, date INTEGER, posted INTEGER DEFAULT 0)",
		"CREATE TABLE userActions (action TEXT, param1 TEXT, param2 TEXT, date INTEGER, sent INTEGER DEFAULT 0)",
		"CREATE TABLE userTimedActions (action TEXT, param1 TEXT, param2 TEXT, startDate INTEGER, endDate INTEGER)"
	};

	private UserDatabase(Context ctx, String path) {
		super(ctx, path, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String sql : SCHEMA) {
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Opens (creating on first use) the user database of the current show, reopening it when the
	 * show's abbreviation changed since the last call.
	 */
	public static synchronized SQLiteDatabase getDatabase(Context ctx) {
		String abbr = SyncEngine.abbreviation(ctx) != null ? SyncEngine.abbreviation(ctx) : SyncEngine.slug(ctx);
		if (sDB == null || !sDB.isOpen() || sAbbr == null || !sAbbr.equals(abbr)) {
			if (sHelper != null) {
				sHelper.close();
			}
			sHelper = new UserDatabase(ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx,
					ShellUtils.getDatabasePath(ctx, abbr + "_user.sqlite3").getAbsolutePath());
			sDB = sHelper.getWritableDatabase();
			sAbbr = abbr;
		}
		return sDB;
	}

	public static boolean queryHasResults(Context ctx, String sql, String[] args) {
		Cursor c = getDatabase(ctx).rawQuery(sql, args);
		boolean gotResults = c.moveToFirst();
		c.close();
		return gotResults;
	}

	private static long now() {
		return new Date().getTime() / 1000;
	}

	private static List<String> stringList(Context ctx, String sql, String[] args) {
		return Utils.columnValues(getDatabase(ctx).rawQuery(sql, args));
	}

	/** Whether table has a row for key that is not marked deleted in deletedColumn. */
	private static boolean isTagged(Context ctx, String table, String keyColumn, String deletedColumn, String key) {
		return queryHasResults(ctx, "SELECT rowid FROM " + table + " WHERE " + keyColumn + " = ? AND " + deletedColumn + " = 0", new String[] { key });
	}

	/**
	 * Flips a soft-deletable bookmark row keyed by keyColumn: a live row is marked deleted, a
	 * deleted one revived, and a missing one inserted from values. Returns the new state.
	 */
	private static boolean toggle(Context ctx, String table, String keyColumn, String deletedColumn,
			String key, ContentValues values) {
		SQLiteDatabase db = getDatabase(ctx);
		boolean bookmarked = isTagged(ctx, table, keyColumn, deletedColumn, key);
		ContentValues cv = values != null ? values : new ContentValues();
		cv.put(deletedColumn, bookmarked ? 1 : 0);
		cv.put("lastUpdated", now());
		if (db.update(table, cv, keyColumn + " = ?", new String[] { key }) == 0) {
			cv.put(keyColumn, key);
			db.insert(table, null, cv);
		}
		return !bookmarked;
	}

	private static String scheduleServerId(Context ctx, long scheduleId) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM schedules WHERE rowid = ?",
				new String[] { Long.toString(scheduleId) });
		String serverId = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return serverId;
	}

	private static boolean isScheduleServerIdBookmarked(Context ctx, String serverId) {
		return serverId != null && isTagged(ctx, "userScheduleItems", "scheduleServerId", "isDeleted", serverId);
	}

	/** Whether the schedule with this show-database rowid is on the user's schedule. */
	public static boolean isScheduleBookmarked(Context ctx, long scheduleId) {
		return isScheduleServerIdBookmarked(ctx, scheduleServerId(ctx, scheduleId));
	}

	/** True when the schedule is already on the user's schedule or the show allows adding it. */
	public static boolean canBookmarkSchedule(Context ctx, long scheduleId) {
		if (isScheduleBookmarked(ctx, scheduleId)) {
			return true;
		}
		return FMDatabase.queryHasResults(ctx, "SELECT rowid FROM schedules WHERE rowid = ? AND allowAddToSchedule <> 0",
				new String[] { Long.toString(scheduleId) });
	}

	/** False only for a bookmarked schedule that came from the user's registration (isFromServer). */
	public static boolean canUnbookmarkSchedule(Context ctx, long scheduleId) {
		String serverId = scheduleServerId(ctx, scheduleId);
		return serverId == null || !queryHasResults(ctx,
				"SELECT rowid FROM userScheduleItems WHERE scheduleServerId = ? AND isDeleted = 0 AND isFromServer <> 0",
				new String[] { serverId });
	}

	/**
	 * Adds the schedule (with its date, duration and title copied from the show database) to the
	 * user's schedule, or removes it. Returns true when it is now bookmarked.
	 */
	public static boolean toggleScheduleBookmark(Context ctx, long scheduleId) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery(
				"SELECT schedules.serverId, schedules.date, schedules.duration, sessions.title FROM schedules "
						+ "INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.rowid = ?",
				new String[] { Long.toString(scheduleId) });
		if (!c.moveToFirst()) {
			c.close();
			return false;
		}
		ContentValues cv = new ContentValues();
		cv.put("date", c.getLong(1));
		cv.put("duration", c.getLong(2));
		cv.put("name", c.getString(3));
		String serverId = c.getString(0);
		c.close();
		return toggle(ctx, "userScheduleItems", "scheduleServerId", "isDeleted", serverId, cv);
	}

	/** Server ids of the schedules on the user's schedule. */
	public static List<String> getBookmarkedScheduleIds(Context ctx) {
		return stringList(ctx, "SELECT scheduleServerId FROM userScheduleItems WHERE isDeleted = 0 AND scheduleServerId IS NOT NULL", null);
	}

	/** Whether the exhibitor with this show-database rowid is bookmarked. */
	public static boolean isExhibitorBookmarked(Context ctx, long exhibitorId) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM exhibitors WHERE rowid = ?",
				new String[] { Long.toString(exhibitorId) });
		String serverId = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return serverId != null && isTagged(ctx, "userExhibitorTags", "exhibitorServerId", "isDeleted", serverId);
	}

	public static boolean toggleExhibitorBookmark(Context ctx, String serverId) {
		return toggle(ctx, "userExhibitorTags", "exhibitorServerId", "isDeleted", serverId, null);
	}

	/** Server ids of the bookmarked exhibitors. */
	public static ArrayList<String> getBookmarkedExhibitors(Context ctx) {
		return (ArrayList<String>) stringList(ctx, "SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted = 0", null);
	}

	public static List<String> getBookmarkedExhibitorIds(Context ctx) {
		return getBookmarkedExhibitors(ctx);
	}

	/** Server ids of exhibitors with a text note, or with an Evernote link when evernote is set. */
	public static ArrayList<String> getExhibitorsWithNotes(Context ctx, boolean evernote) {
		return (ArrayList<String>) stringList(ctx, "SELECT DISTINCT linkedId FROM userNotes WHERE noteType = 'exhibitor' AND "
				+ (evernote ? "evernoteRef" : "notes") + " IS NOT NULL AND " + (evernote ? "evernoteRef" : "notes") + " <> ''", null);
	}

	public static boolean toggleProductBookmark(Context ctx, String serverId) {
		return toggle(ctx, "userProductBookmarks", "serverId", "isDeleted", serverId, null);
	}

	/** Server ids of the bookmarked products. */
	public static ArrayList<String> getBookmarkedProducts(Context ctx) {
		return (ArrayList<String>) stringList(ctx, "SELECT serverId FROM userProductBookmarks WHERE isDeleted = 0", null);
	}

	public static List<String> getBookmarkedProductIds(Context ctx) {
		return getBookmarkedProducts(ctx);
	}

	public static boolean isPersonBookmarked(Context ctx, String serverId) {
		return isTagged(ctx, "userPersonTags", "personServerId", "isDeleted", serverId);
	}

	public static boolean togglePersonBookmark(Context ctx, String serverId) {
		return toggle(ctx, "userPersonTags", "personServerId", "isDeleted", serverId, null);
	}

	public static boolean isAbstractBookmarked(Context ctx, String serverId) {
		return isTagged(ctx, "userAbstractTags", "serverId", "deleted", serverId);
	}

	public static boolean toggleAbstractBookmark(Context ctx, String serverId) {
		return toggle(ctx, "userAbstractTags", "serverId", "deleted", serverId, null);
	}

	/** Server ids of the bookmarked papers. */
	public static List<String> getBookmarkedAbstractIds(Context ctx) {
		return stringList(ctx, "SELECT serverId FROM userAbstractTags WHERE deleted = 0", null);
	}

	/** linkedIds of every note with text, or with an Evernote link when evernote is set. */
	public static ArrayList<String> fetchAllNoteLinkedIds(Context ctx, boolean evernote) {
		String column = evernote ? "evernoteRef" : "notes";
		return (ArrayList<String>) stringList(ctx, "SELECT DISTINCT linkedId FROM userNotes WHERE " + column
				+ " IS NOT NULL AND " + column + " <> ''", null);
	}

	/** linkedIds of every note, text or Evernote. */
	public static ArrayList<String> fetchAllNoteLinkedIds(Context ctx) {
		return (ArrayList<String>) stringList(ctx, "SELECT DISTINCT linkedId FROM userNotes", null);
	}

	/** Show-database rowids of the handouts of this type (session, exhibitor, product, document) that have notes. */
	public static List<Long> getHandoutIdsWithNotes(Context ctx, String type) {
		ArrayList<Long> ids = new ArrayList<Long>();
		Cursor c = getDatabase(ctx).rawQuery("SELECT handoutId FROM userHandoutNotes WHERE type = ? AND notes IS NOT NULL",
				new String[] { type });
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
		}
		c.close();
		return ids;
	}

	/** The name of a handout by its rowid in the show database, or null if there is none. */
	public static String getHandoutName(Context ctx, long handoutId, String type, SQLiteDatabase showDB) {
		String sql;
		if ("session".equals(type)) {
			sql = "SELECT name FROM sessionHandouts WHERE rowid = ?";
		} else if ("exhibitor".equals(type)) {
			sql = "SELECT name FROM exhibitorHandouts WHERE rowid = ?";
		} else if ("product".equals(type)) {
			sql = "SELECT title FROM productHandouts WHERE rowid = ?";
		} else if ("document".equals(type)) {
			sql = "SELECT name FROM documents WHERE rowid = ?";
		} else {
			return null;
		}
		Cursor c = showDB.rawQuery(sql, new String[] { Long.toString(handoutId) });
		String name = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return name;
	}

	/** Queues a post for the global activity feed; SyncEngine uploads rows with posted = 0. */
	public static void addUserGlobalActivityPost(Context ctx, String message, Uri imageUri) {
		ContentValues cv = new ContentValues();
		cv.put("message", message);
		cv.put("imageUri", imageUri != null ? imageUri.toString() : null);
		cv.put("date", now());
		cv.put("posted", 0);
		getDatabase(ctx).insert("userGlobalActivityPosts", null, cv);
	}

	/** Records a user action with up to two parameters for the show's analytics; SyncEngine sends rows with sent = 0. */
	public static void logAction(Context ctx, String action, Object... params) {
		ContentValues cv = new ContentValues();
		cv.put("action", action);
		cv.put("param1", params.length > 0 && params[0] != null ? params[0].toString() : null);
		cv.put("param2", params.length > 1 && params[1] != null ? params[1].toString() : null);
		cv.put("date", now());
		getDatabase(ctx).insert("userActions", null, cv);
	}

	/** Starts timing an action; stopTimingAction with the same action and parameters ends it. */
	public static void timeAction(Context ctx, String action, String param1, String param2) {
		ContentValues cv = new ContentValues();
		cv.put("action", action);
		cv.put("param1", param1);
		cv.put("param2", param2);
		cv.put("startDate", now());
		getDatabase(ctx).insert("userTimedActions", null, cv);
	}

	public static void stopTimingAction(Context ctx, String action, String param1, String param2) {
		getDatabase(ctx).execSQL("UPDATE userTimedActions SET endDate = ? WHERE endDate IS NULL AND action = ? "
				+ "AND coalesce(param1, '') = ? AND coalesce(param2, '') = ?",
				new Object[] { now(), action, param1 != null ? param1 : "", param2 != null ? param2 : "" });
	}
}
