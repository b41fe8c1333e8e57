/*
 * Keeps one shared writable handle on the per-show SQLite file, keyed by the context's show
 * abbreviation (or its slug when there is none), and reopens it when the show changes or a reload
 * is asked for. The date helpers read second-based timestamps from shows and schedules, and
 * through UserDatabase from userScheduleItems. They widen each range by the show's own bounds and
 * floor results to midnight in the show's time zone, which is cached after its first read. The
 * paper helpers compare embargoDate with a stored server time, decrypt each paper's Base64 payload
 * with its key through SecurityUtils, and write the decoded fields back into papers. A caller that
 * replaces the file for the same show has to call resetDatabase or pass reloadOnly; otherwise the
 * cached handle keeps being returned.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class FMDatabase {
	/**
	 * Built only when the target file exists; a null loader makes the next getDatabase call try to
	 * open the file again.
	 */
	private static DBLoader dbLoader;
	private static SQLiteDatabase mDB;
	/**
	 * The abbreviation or slug the cached loader was opened for; each getDatabase call compares it
	 * with the context's current values.
	 */
	private static String dbAbbr;
	/**
	 * Filled from shows.localTimezone on the first getTimeZone call and kept until
	 * clearTimeZoneCache, so every day boundary below uses the show's zone rather than the
	 * device's.
	 */
	private static TimeZone sCachedTimezone;
	
	/**
	 * The abbreviation is preferred and the slug is the fallback, the same choice getDatabase
	 * stores in dbAbbr.
	 */
	public static File getDatabasePath(Context ctx) {
		String abbrPrefix = (SyncEngine.abbreviation(ctx) != null ? 
                SyncEngine.abbreviation(ctx) : SyncEngine.slug(ctx));
		return ShellUtils.getDatabasePath(ctx, abbrPrefix + "_db.sqlite3");
	}
	
	public static SQLiteDatabase getDatabase(Context ctx) {
	    return getDatabase(ctx, null, false);
	}

	/**
	 * Reopens when nothing is cached, when the cached key matches neither the abbreviation nor the
	 * slug, or when reloadOnly is set; otherwise the existing handle comes back untouched.
	 */
	public static SQLiteDatabase getDatabase(Context ctx, File dbPath, boolean reloadOnly) {
		if (dbLoader == null || dbAbbr == null ||
		        (!dbAbbr.equals(SyncEngine.abbreviation(ctx)) && !dbAbbr.equals(SyncEngine.slug(ctx)))
		        || reloadOnly) {
            File dbFile;
            if (dbPath == null) {
                dbFile = getDatabasePath(ctx);                
            } else {
                dbFile = dbPath;
                // Dropping the loader means that an explicit path that does not exist leaves no
                // loader, so the previous handle is returned unchanged.
                dbLoader = null;
            }
			if (dbFile.exists()) {
				dbLoader = new DBLoader(ctx, dbFile.getAbsolutePath());
				// The key comes from the context even when an explicit path was given, so later
				// plain calls for the same show reuse that file.
				dbAbbr = SyncEngine.abbreviation(ctx) != null ? 
		                SyncEngine.abbreviation(ctx) : SyncEngine.slug(ctx);
			}
        	if (dbLoader != null) {
					// The old handle is closed before the new one is taken, so at most one shared
					// handle stays open.
					if (mDB != null && mDB.isOpen()) {
						mDB.close();
					}
        		mDB = dbLoader.getWritableDatabase();
        	}
		}
		return mDB;
	}
	
	/**
	 * Looks the name up in sqlite_master. It returns false when there is no database, when no row
	 * matches, or when the query throws SQLiteException.
	 */
	public static boolean hasTable(Context ctx, String tableName) {
	    Cursor cursor = null;
	    try {
	        SQLiteDatabase db = getDatabase(ctx);
	        if (db == null) { return false; }           
	        cursor = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = ?", 
	                new String[] { tableName });
	        if (cursor.getCount() > 0) { return true; }
	    } catch (SQLiteException ex) {
	        ex.printStackTrace();
	    } finally {
	        if (cursor != null) {
	            cursor.close();
	        }
	    }
	    return false;
	}
	
	/**
	 * Reads column 0 of the first row as an int, so the query must return at least one row, as a
	 * COUNT does.
	 */
	public static int scalarQuery(Context ctx, String sql, String[] args) {
		SQLiteDatabase db = getDatabase(ctx);
		Cursor c = db.rawQuery(sql, args);
		c.moveToFirst();
		int result = c.getInt(0);
		c.close();
		return result;
	}
	
	public static boolean queryHasResults(Context ctx, String sql, String[] args) {
		SQLiteDatabase db = getDatabase(ctx);
		Cursor c = db.rawQuery(sql, args);
		// moveToFirst is true only when at least one row came back; the rows themselves are never
		// read.
		boolean gotResults = c.moveToFirst();
		c.close();
		return gotResults;
	}

	/**
	 * Closes the loader first and then the shared handle, and clears the cached key so that the
	 * next getDatabase call opens the file afresh.
	 */
	public static void resetDatabase() {
		if (dbLoader != null) {
			dbLoader.close();
		}
		if (mDB != null) {
			if (mDB.isOpen()) {
				mDB.close();
			}
			mDB = null;
		}
		if (dbLoader != null) {
			dbLoader = null;
			dbAbbr = null;
		}
	}
	
	public static Date getShowStartDate(Context ctx) {
		SQLiteDatabase db = getDatabase(ctx);
		return getShowStartDate(ctx, db);
	}
	
    /**
     * Falls back to the current time when shows has no row. Only the first row is read.
     */
    public static Date getShowStartDate(Context ctx, SQLiteDatabase db) {
		Cursor c = null;		
		Date earliest = new Date();
		try {
			c = db.rawQuery("SELECT startDate FROM shows", null);
			if (c.moveToFirst()) {
				// The stored value is in seconds. The cast binds before the multiply, so a value
				// of 1.5 becomes 1 second, or 1000 ms.
				earliest = new Date((long) c.getDouble(0) * 1000);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}			
		return earliest;
	}
	
	/**
	 * Takes the later of the newest live user schedule item and the show end; the schedules table
	 * is not consulted here.
	 */
	public static Date getLatestScheduleDate(Context ctx) {
		Cursor c = null;
		Date dbLatest = null;
		Date showLatest = getShowEndDate(ctx);
		try {
			SQLiteDatabase userDB = UserDatabase.getDatabase(ctx);			
			c = userDB.rawQuery(
					"SELECT date FROM userScheduleItems WHERE isDeleted IS NOT 1 AND date > 0" +
						" ORDER BY date DESC LIMIT 0,1", null);
			if (c.moveToFirst()) {
				dbLatest = new Date((long) c.getDouble(0) * 1000);
			}
		} finally {
			if (c != null) { 
				c.close();
			}
		}
		// The show end wins when no user item exists or when it is later, so the result is never
		// earlier than the show's last day.
		dbLatest = (dbLatest == null || showLatest.after(dbLatest)) ? showLatest : dbLatest;
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(getTimeZone(ctx));
		cal.setTimeInMillis(dbLatest.getTime());
		// The day is added in the show's zone, so the calendar handles a day that is 23 or 25
		// hours long. For example, a latest time of 18:00 on the show's third day yields 00:00 on
		// its fourth day.
		cal.add(Calendar.DAY_OF_MONTH, 1);		
		return floorDateToDay(ctx, cal.getTime());
	}
	
	/**
	 * Like getLatestScheduleDate, but the newest session row in schedules also competes, and the
	 * latest of the three sources is padded by one day.
	 */
	public static Date getLatestDate(Context ctx) {
		Cursor c = null;
		Date dbLatest = null;
		Date showLatest = getShowEndDate(ctx);		
		try {
			SQLiteDatabase userDB = UserDatabase.getDatabase(ctx);			
			c = userDB.rawQuery(
					"SELECT date FROM userScheduleItems WHERE isDeleted IS NOT 1 AND date > 0" +
						" ORDER BY date DESC LIMIT 0,1", null);
			if (c.moveToFirst()) {
				dbLatest = new Date((long) c.getDouble(0) * 1000);
			}
		} finally {
			if (c != null) { 
				c.close();
			}
		}		
		// The cursor variable is reused; the first cursor was already closed in the block above.
		try {
			SQLiteDatabase db = FMDatabase.getDatabase(ctx);
			c = db.rawQuery(
					"SELECT date FROM schedules WHERE sessionId IS NOT NULL AND date > 0" +
							" ORDER BY date DESC LIMIT 0,1", null);
			if (c.moveToFirst()) {
				Date scheduleLatest = new Date((long) c.getDouble(0) * 1000);
				if (dbLatest == null || scheduleLatest.after(dbLatest))
					dbLatest = scheduleLatest;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		dbLatest = (dbLatest == null || showLatest.after(dbLatest)) ? showLatest : dbLatest;
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(getTimeZone(ctx));		
		cal.setTimeInMillis(dbLatest.getTime());
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return floorDateToDay(ctx, cal.getTime());
	}
	
	/**
	 * Takes the earliest of the user items, the session schedules and the show start, then steps
	 * back one day and floors. For example, a start at 09:00 on day 1 gives 00:00 on day 0.
	 */
	public static Date getEarliestDate(Context ctx) {
		Cursor c = null;
		Date dbEarliest = null;
		Date showEarliest = getShowStartDate(ctx);
		try {
			SQLiteDatabase userDB = UserDatabase.getDatabase(ctx);			
			c = userDB.rawQuery(
					"SELECT date FROM userScheduleItems WHERE isDeleted IS NOT 1 AND date > 0" +
							" ORDER BY date ASC LIMIT 0,1", null);
			if (c.moveToFirst()) {
				dbEarliest = new Date((long) c.getDouble(0) * 1000);
			}
		} finally {
			if (c != null) { 
				c.close();
			}
		}
		try {			
			SQLiteDatabase db = FMDatabase.getDatabase(ctx);
			c = db.rawQuery(
					"SELECT date FROM schedules WHERE sessionId IS NOT NULL AND date > 0" +
							" ORDER BY date ASC LIMIT 0,1", null);
			if (c.moveToFirst()) {
				Date scheduleEarliest = new Date((long) c.getDouble(0) * 1000);
				if (dbEarliest == null || scheduleEarliest.before(dbEarliest))
					dbEarliest = scheduleEarliest;
			}
		} finally {
			if (c != null) { 
				c.close();
			}
		}
		// The show start wins when nothing else was found or when it comes first.
		dbEarliest = (dbEarliest == null || showEarliest.before(dbEarliest)) ? showEarliest : dbEarliest;
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(getTimeZone(ctx));
		cal.setTimeInMillis(dbEarliest.getTime());
		cal.add(Calendar.DAY_OF_MONTH, -1);
		
		return floorDateToDay(ctx, cal.getTime());
	}
	
	/**
	 * Takes the earlier of the user items and the show start only, then moves one day forward
	 * before flooring.
	 */
	public static Date getEarliestScheduleDate(Context ctx) {
		Cursor c = null;
		Date dbEarliest = null;
		Date showEarliest = getShowStartDate(ctx);
		try {
			SQLiteDatabase userDB = UserDatabase.getDatabase(ctx);			
			c = userDB.rawQuery(
					"SELECT date FROM userScheduleItems WHERE isDeleted IS NOT 1 AND date > 0" +
							" ORDER BY date ASC LIMIT 0,1", null);
			if (c.moveToFirst()) {
				dbEarliest = new Date((long) c.getDouble(0) * 1000);
			}
		} finally {
			if (c != null) { 
				c.close();
			}
		}
		
		dbEarliest = (dbEarliest == null || showEarliest.before(dbEarliest)) ? showEarliest : dbEarliest;
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(getTimeZone(ctx));
		cal.setTimeInMillis(dbEarliest.getTime());
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return floorDateToDay(ctx, cal.getTime());
	}
	
	/**
	 * Takes the earlier of the session schedule rows and the show start. Since dbEarliest starts
	 * as null, the first schedule row found is always taken.
	 */
	public static Date getEarliestEventDate(Context ctx) {
		Cursor c = null;
		Date dbEarliest = null;
		Date showEarliest = getShowStartDate(ctx);
		try {
			SQLiteDatabase db = FMDatabase.getDatabase(ctx);
			c = db.rawQuery(
					"SELECT date FROM schedules WHERE sessionId IS NOT NULL AND date > 0" +
							" ORDER BY date ASC LIMIT 0,1", null);
			if (c.moveToFirst()) {
				Date scheduleEarliest = new Date((long) c.getDouble(0) * 1000);
				if (dbEarliest == null || scheduleEarliest.before(dbEarliest))
					dbEarliest = scheduleEarliest;
			}
		} finally {
			if (c != null) { 
				c.close();
			}
		}
		dbEarliest = (dbEarliest == null || showEarliest.before(dbEarliest)) ? showEarliest : dbEarliest;
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(getTimeZone(ctx));
		cal.setTimeInMillis(dbEarliest.getTime());
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return floorDateToDay(ctx, cal.getTime());
	}
	
	/**
	 * Midnight of the same calendar day in the show's zone. For example, 14:37 becomes 00:00, and
	 * an input already at midnight is returned unchanged.
	 */
	public static Date floorDateToDay(Context ctx, Date dt) {

		GregorianCalendar gc = new GregorianCalendar(getTimeZone(ctx));

		gc.setTime(dt);   

		gc.set(Calendar.HOUR_OF_DAY, 0);  
	    gc.set(Calendar.MINUTE, 0);
	    gc.set(Calendar.SECOND, 0);
	    gc.set(Calendar.MILLISECOND, 0);

		return gc.getTime();
	}
	
	/**
	 * The last millisecond of the day in the show's zone, used as an inclusive upper bound.
	 */
	public static Date endOfDay(Context ctx, Date dt) {
		
		GregorianCalendar gc = new GregorianCalendar(getTimeZone(ctx));
		gc.setTime(dt);
		gc.set(Calendar.HOUR_OF_DAY, 23);
	    gc.set(Calendar.MINUTE, 59);
	    gc.set(Calendar.SECOND, 59);
	    gc.set(Calendar.MILLISECOND, 999);
		return gc.getTime();
	}
	
	public static Date getEffectiveDate(Context ctx) {
		// A new calendar holds the current instant, so eff is the time now.
		Date eff = new GregorianCalendar(getTimeZone(ctx)).getTime();
		// Both bounds are strict, but getEarliestDate already lies a day before the first event
		// and the upper bound is the end of the padded latest day, so every show day passes this
		// check.
		if (eff.getTime() > getEarliestDate(ctx).getTime() && eff.getTime() < endOfDay(ctx, getLatestDate(ctx)).getTime()) {
			return floorDateToDay(ctx, eff);
		} else {
			return floorDateToDay(ctx, getShowStartDate(ctx));
		}		
	}

	/**
	 * Counts the span between the two padded bounds through Utils.daysBetweenInclusive, so it
	 * includes the extra day at each end that those helpers add.
	 */
	public static int getNumberOfDays(Context ctx) {
	    Calendar cal = Calendar.getInstance();
        cal.setTime(getEarliestDate(ctx));
        Calendar endCal = Calendar.getInstance(); 
        endCal.setTime(getLatestDate(ctx)); 
        return (int)Utils.daysBetweenInclusive(cal, endCal);
	}
	
	/**
	 * Same read as the one-argument overload, but on a handle the caller supplies. When shows is
	 * empty the result is the current time.
	 */
	public static Date getShowEndDate(Context ctx, SQLiteDatabase db) {
        Cursor c = null;        
        Date latest = new Date();
        try {
            c = db.rawQuery("SELECT endDate FROM shows", null);
            if (c.moveToFirst()) {
                latest = new Date((long) c.getDouble(0) * 1000);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }           
        return latest;
    }   
	
	public static Date getShowEndDate(Context ctx) {
		Cursor c = null;		
		Date latest = new Date();
		try {
			SQLiteDatabase db = FMDatabase.getDatabase(ctx);
			c = db.rawQuery("SELECT endDate FROM shows", null);
			if (c.moveToFirst()) {
				latest = new Date((long) c.getDouble(0) * 1000);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}			
		return latest;
	}

	public static void clearTimeZoneCache() {
		sCachedTimezone = null;
	}
	
	/**
	 * Reads the first row of shows only on a cache miss. Changing shows needs clearTimeZoneCache,
	 * or dates keep using the old zone.
	 */
	public static TimeZone getTimeZone(Context ctx) {
		if (sCachedTimezone == null) {
			Cursor c = getDatabase(ctx).rawQuery(
				"SELECT localTimezone FROM shows", null);
			c.moveToFirst();
			sCachedTimezone = TimeZone.getTimeZone(c.getString(0));
			c.close();
		}
		return sCachedTimezone;
	}
	
	public static boolean isValidDatabase(Context ctx) {
		Cursor c = null;
		try {
			SQLiteDatabase db = FMDatabase.getDatabase(ctx);
			if (db == null) {
				return false;
			}
			
			// The query is only compiled and never stepped; a missing ConferenceAlerts table
			// throws, and that is reported as an invalid database.
			c = db.rawQuery("SELECT * FROM ConferenceAlerts", null);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return false;
	}
    
	/**
	 * Unlocks every encrypted paper whose embargoDate is not after the stored server time. A
	 * missing pref counts as 0, so no rows match.
	 */
	public static void unlockAbstracts(Context ctx) {
		SharedPreferences appPrefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
        // The stored time is compared with embargoDate in the same unit, passed as a decimal
        // string argument.
        long serverTime = appPrefs.getLong("serverTime", 0); 
      	SQLiteDatabase db = FMDatabase.getDatabase(ctx);
      	Cursor c = db.rawQuery("SELECT serverId, encryptedAsJson FROM " +
				"papers WHERE encryptedAsJson IS NOT NULL AND embargoDate <= ?", new String[] {
      	        	Long.toString(serverTime)
		});
		// Each row's serverId goes to unlockAbstract, which runs its own query and update on the
		// shared handle while this cursor is still open.
		while (c.moveToNext()) {
		    unlockAbstract(ctx, c.getString(0));
		}
		c.close();
	}
	
	/**
	 * Uses a strict greater-than: a paper whose embargoDate equals the server time is no longer
	 * embargoed, and unlockAbstracts unlocks it.
	 */
	public static boolean isAbstractEmbargoed(Context ctx, String serverId) {
	    SharedPreferences appPrefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
        // When the pref is missing the time is 0, so any paper with a positive embargoDate counts
        // as embargoed.
        long serverTime = appPrefs.getLong("serverTime", 0);
        return queryHasResults(ctx, "SELECT rowid FROM papers WHERE serverId = ? AND embargoDate > ?", 
                new String[] { serverId, Long.toString(serverTime) });  	
	}
	
	/**
	 * Returns null when no row matches, when the key column is null, or when decoding, decryption
	 * or JSON parsing throws; the cursor is closed on each of these paths.
	 */
	public static JSONObject getAbstractData(Context ctx, String serverId) {
	    SQLiteDatabase db = FMDatabase.getDatabase(ctx);
	    Cursor c = db.rawQuery("SELECT encryptedAsJson, decryptKey FROM papers WHERE serverId = ?", 
	            new String[] { serverId });
	    String decrypted = null;
	    if (c.moveToFirst()) {
	        try {
	            if (c.isNull(1)) { c.close(); return null; }
	            String key = c.getString(1);
	            // The key text is Base64 itself: it is turned into ASCII bytes and decoded before
	            // use as the raw key.
	            byte[] keyBytes = key.getBytes("ASCII");
	            keyBytes = Base64.decode(keyBytes);
	            byte[] encrypted = Base64.decode(c.getString(0));
                byte[] dec = SecurityUtils.decrypt(keyBytes, encrypted);
                // The decrypted bytes are read with the platform default charset before being
                // parsed as JSON.
                decrypted = new String(dec);
                JSONObject obj = new JSONObject(decrypted);
                c.close();
                return obj;
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    c.close();
	    return null;
	}
	
    /**
     * Copies only the JSON keys that are present and not null, so any column whose key is absent
     * keeps its stored value.
     */
    public static void unlockAbstract(Context ctx, String serverId) {
        try {
            JSONObject raw = getAbstractData(ctx, serverId);
            if (raw != null) {
                ContentValues cv = new ContentValues();
                // JSON names are mapped to column names here; for example, full_paper_url is
                // written to fullPaper and abstract_type to paperType.
                if (!raw.isNull("body")) {
                    cv.put("body", raw.getString("body"));
                }
                if (!raw.isNull("name")) {
                    cv.put("name", raw.getString("name"));
                }
                if (!raw.isNull("full_paper_url")) {
                    cv.put("fullPaper", raw.getString("full_paper_url"));
                }
                if (!raw.isNull("body_crc32")) {
                    cv.put("bodyCRC32", raw.getString("body_crc32"));
                }
                if (!raw.isNull("number")) { 
                    cv.put("number", raw.getString("number"));
                }
                if (!raw.isNull("truncated")) {
                    cv.put("truncated", raw.getString("truncated"));
                }
                if (!raw.isNull("category")) {
                    cv.put("category", raw.getString("category"));
                }
                if (!raw.isNull("full_paper_is_download")) {
                    cv.put("fullPaperIsDownload", raw.getString("full_paper_is_download"));
                }
                if (!raw.isNull("abstract_type")) {
                    cv.put("paperType", raw.getString("abstract_type"));
                }
                if (!raw.isNull("subcategory")) {
                    cv.put("subCategory", raw.getString("subcategory"));
                }
                // The update is keyed on serverId, so every row sharing that id gets the same
                // values.
                FMDatabase.getDatabase(ctx).update("papers", cv, "serverId = ?", 
                        new String[] { serverId });
            }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
    	
	/**
	 * Chooses the path style: the platform's own database directory only when both the app and
	 * this abbreviation pass the ShellUtils upgrade checks.
	 */
	public static SQLiteDatabase getShowDatabase(Context ctx, String abbr) {
	    if (ShellUtils.isMSAUpgrade(ctx) && ShellUtils.isAbbrMSAUpgrade(ctx, abbr)) {
	        return getShowDatabase(ctx, abbr, true);
	    } else {
	        return getShowDatabase(ctx, abbr, false);
	    }
	}

	public static SQLiteDatabase getShowDatabase(Context ctx, String abbr, boolean msaUpgrade) {
	    File dbPath = null;
	    if (msaUpgrade) {
	        dbPath = ctx.getDatabasePath(abbr + "_db.sqlite3");
	    } else {
	        dbPath = ShellUtils.getDatabasePath(ctx, abbr + "_db.sqlite3", abbr);
	    }
	    // A handle of its own for the caller: the reset below closes only the shared one.
	    SQLiteDatabase db = dbPath.exists() ? new DBLoader(ctx, dbPath.getAbsolutePath()).getWritableDatabase() : null;
	    // This runs whether or not the file existed, so the next getDatabase call rebuilds the
	    // cached loader from the context's current show.
	    resetDatabase();
	    return db;
	}
	
}
