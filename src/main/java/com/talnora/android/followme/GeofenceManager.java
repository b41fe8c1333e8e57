/*
 * Reads stored geofences and their beacon alerts from the local SQLite store, decrypting each
 * row's JSON, and reacts to geofence transitions. Entering a fence logs the action and starts a
 * background task that, once a show abbreviation is set, loads the fence by id and triggers each
 * non-deleted alert attached to it. Exiting only logs. Lookup failures are caught, leaving an
 * empty list or null.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.talnora.android.followme.DataTypes.FMGeofence;
import com.talnora.android.followme.DataTypes.IBeaconAlert;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GeofenceManager {
	
	public static ArrayList<FMGeofence> getAllGeofences(Context context, boolean includeDeleted) {
		ArrayList<FMGeofence> result = new ArrayList<FMGeofence>();
		
		// Without a valid database the caller gets an empty list, not null.
		if (!FMDatabase.isValidDatabase(context)) {		
			return result;
		}
		
		Cursor cursor = null;
		
		try {
			SQLiteDatabase database = FMDatabase.getDatabase(context);
			if(database != null) {
				cursor = database.rawQuery("SELECT serverId, decryptKey, encryptedAsJson FROM geofences", null);
				while(cursor.moveToNext()) {
					// Arguments are serverId, decrypt key, then the encrypted JSON.
					JSONObject fenceJson = Utils.decryptServerJson(context, cursor.getString(0), cursor.getString(1), cursor.getString(2));
					// A fence without a "deleted" flag counts as live, so it is kept even when
					// includeDeleted is false.
					if (includeDeleted || !fenceJson.optBoolean("deleted", false)) {
						FMGeofence geofence = new FMGeofence(fenceJson);
                        // The id comes from the serverId column, which is the key later used to
                        // find the fence's alerts in beaconAlerts.
                        geofence.setFenceId(cursor.getString(0));
                        result.add(geofence);
					}
				}
			}
		} catch (SQLiteException e) {
			// SQLite errors are only printed; other exceptions below are also reported through
			// handleSilentException.
			e.printStackTrace();
		} catch (Exception e) {
            e.printStackTrace();

            FMApplication.handleSilentException(e);
		} finally {
			// The cursor is closed on every path, including after a caught exception.
			if (cursor != null) {
	  			cursor.close();
	  		}
		}
		
		return result;
	}
	
	/**
	 * Returns null when no row has this serverId or when any step throws; only the first matching
	 * row is read.
	 */
	public static FMGeofence getGeofenceById(Context context, String geofenceId) {
		FMGeofence geofence = null;
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = FMDatabase.getDatabase(context);
			cursor = db.rawQuery("SELECT serverId, decryptKey, encryptedAsJson FROM geofences WHERE serverId = ?", new String[]{ geofenceId });

			if (cursor.moveToFirst()) {
				JSONObject geofenceJson = Utils.decryptServerJson(context, cursor.getString(0), cursor.getString(1), cursor.getString(2));

				geofence = new FMGeofence(geofenceJson);
                geofence.setFenceId(cursor.getString(0));
			}
		} catch (Exception e) {
            e.printStackTrace();

            FMApplication.handleSilentException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return geofence;
	}
	
	public static List<IBeaconAlert> getGeofenceAlertsById(Context context, String geofenceId) {
		List<IBeaconAlert> iBeaconAlerts = new ArrayList<>();
		Cursor cursor = null;

		try {
			SQLiteDatabase db = FMDatabase.getDatabase(context);
			cursor = db.rawQuery("SELECT encryptedAsJson, decryptKey, serverId FROM beaconAlerts WHERE geofenceServerId = ?", new String[]{ geofenceId });

			while (cursor.moveToNext()) {
				// The query selects the columns in the reverse order, so indices 2, 1, 0 pass
				// serverId, key and JSON in the same order as the geofence reads.
				JSONObject rawData = Utils.decryptServerJson(context, cursor.getString(2), cursor.getString(1), cursor.getString(0));
				IBeaconAlert alert = IBeaconManger.getBeaconAlert(cursor.getString(2), rawData);
				// If a later row throws, the alerts already added are still returned.
				if(!alert.deleted) {
					iBeaconAlerts.add(alert);
				}
			}
		} catch (Exception e) {
            e.printStackTrace();

            FMApplication.handleSilentException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return iBeaconAlerts;
	}
	
	public static void onEnterGeofence(Context context, String geofenceId) {
		UserDatabase.logAction(context, "Geofence Entered", geofenceId);
		Log.d("Geofence", "Geofence Entered: " + geofenceId);
		// The log entries above are written on the calling thread before the lookup and alert
		// triggering run in the background task.
		HandleGeofenceEntryTask task = new HandleGeofenceEntryTask(context, geofenceId);
		task.execute();
	}
	
	public static void onExitGeofence(Context context, String geofenceId) {
		UserDatabase.logAction(context, "Geofence Exited", geofenceId);
		Log.d("Geofence", "Geofence Exited: " + geofenceId);
	}
	
	/**
	 * Carries the context and fence id into doInBackground, where the database reads and alert
	 * triggering happen.
	 */
	private static class HandleGeofenceEntryTask extends AsyncTask<Void, Void, Void> {
		private Context ctx;
		private String geofenceId;
		
		public HandleGeofenceEntryTask(Context ctx, String geofenceId) {
			this.ctx = ctx;
			this.geofenceId = geofenceId;
		}
		
		@Override
		protected Void doInBackground(Void ... dummy) {
			// Alerts are only triggered once a show abbreviation is set
			if (SyncEngine.abbreviation(ctx) == null || SyncEngine.abbreviation(ctx).length() < 1) {
				return null;
			}
			
			FMGeofence fence = GeofenceManager.getGeofenceById(ctx, geofenceId);
			if (fence != null) {
				List<IBeaconAlert> alerts = GeofenceManager.getGeofenceAlertsById(ctx, fence.getFenceId());
				for(IBeaconAlert alert : alerts) {
					if(alert != null) {
						alert.triggerAlert(ctx, false);
					}
				}
			}
			return null;
		}
	}
}
