/*
 * Runs as a sticky started service with two kinds of start. Alert intents, recognised by the
 * KEY_PROXIMITY_ENTERING extra, are handed on at once by fence id. Any other start reloads the
 * fence list on a background task and registers it on the main thread. The registered
 * PendingIntents are kept in a list so that the next registration or onDestroy can remove them.
 * The static serviceRunning flag follows the service from onCreate to onDestroy.
 */
package com.talnora.android.followme;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.talnora.android.followme.DataTypes.FMGeofence;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the show's geofences: each one is registered with the platform's LocationManager as a
 * proximity alert whose intent comes back to this service, which hands the entry or exit to
 * GeofenceManager (that triggers the fence's alerts). Any other start (LaunchScreen,
 * BootReceiver) registers the fences of the current show database again.
 */
public class GeofenceService extends Service {
	private static final String TAG = "GeofenceService";
	private static final String EXTRA_FENCE_ID = "fenceId";

	public static boolean serviceRunning = false;

	private final List<PendingIntent> registeredAlerts = new ArrayList<PendingIntent>();

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		serviceRunning = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent, which, like a plain start, reloads the fences.
		if (intent != null && intent.hasExtra(LocationManager.KEY_PROXIMITY_ENTERING)) {
			String fenceId = intent.getStringExtra(EXTRA_FENCE_ID);
			// hasExtra was checked above, so false here means the device left the fence.
			if (intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)) {
				GeofenceManager.onEnterGeofence(this, fenceId);
			} else {
				GeofenceManager.onExitGeofence(this, fenceId);
			}
		} else {
			new AsyncTask<Void, Void, ArrayList<FMGeofence>>() {
				@Override
				protected ArrayList<FMGeofence> doInBackground(Void... params) {
					// The fences are read off the main thread; registration happens in
					// onPostExecute on the main thread.
					return GeofenceManager.getAllGeofences(GeofenceService.this, false);
				}

				@Override
				protected void onPostExecute(ArrayList<FMGeofence> fences) {
					registerGeofences(fences);
				}
			}.execute();
		}
		// START_STICKY has the system restart the service after it is killed, with a null intent,
		// which registers the fences again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		removeGeofences();
		serviceRunning = false;
		super.onDestroy();
	}

	private void registerGeofences(List<FMGeofence> fences) {
		// Old alerts are removed first, so a reload leaves no duplicate or stale fences behind.
		removeGeofences();
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			for (int i = 0; i < fences.size(); i++) {
				FMGeofence fence = fences.get(i);
				// The intents differ only in their extras, which do not count in PendingIntent
				// matching. Request code i keeps them apart; with one shared code,
				// FLAG_UPDATE_CURRENT would give every fence the same PendingIntent carrying the
				// last fence id.
				Intent intent = new Intent(this, GeofenceService.class);
				intent.putExtra(EXTRA_FENCE_ID, fence.getFenceId());
				// Mutable: the platform adds KEY_PROXIMITY_ENTERING to the intent.
				PendingIntent pi = PendingIntent.getService(this, i, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
				// An expiration of -1 means the alert never expires.
				lm.addProximityAlert(fence.getLatitude(), fence.getLongitude(), fence.getRadius(), -1, pi);
				registeredAlerts.add(pi);
			}
		} catch (SecurityException e) {
			// The location permission was not granted: the fences are not watched.
			Log.w(TAG, "No location permission: " + e);
		}
	}

	private void removeGeofences() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Removal uses the same PendingIntent objects that were registered.
		for (PendingIntent pi : registeredAlerts) {
			lm.removeProximityAlert(pi);
		}
		registeredAlerts.clear();
	}
}
