/*
 * Keeps one app-wide listener that stores the newest fix from the platform's location updates. On
 * request, it converts that fix into map coordinates on the first GPS place in the show database
 * whose area contains it. startUpdatingLocation must run before getCurrentLocation can return
 * anything, and until onLocationChanged delivers the first fix the result is null.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.talnora.android.followme.DataTypes.MapLocation;

/**
 * The user's position for the maps, from the platform's location updates: GPS, plus the network
 * location provider when the show's positions come from a location server (show feature
 * "locationServer"). The latest fix is turned into a point on the show's GPS place that holds it.
 */
public class MapsLocationProvider implements LocationListener {
	private static final String TAG = "MapsLocationProvider";
	/**
	 * Created once by getInstance, which stores the application context rather than the caller's,
	 * so the singleton holds no activity.
	 */
	private static MapsLocationProvider instance;

	private final Context ctx;
	/**
	 * Written by onLocationChanged on the main looper and read by getCurrentLocation; null until
	 * the first fix arrives.
	 */
	private Location lastLocation;
	/**
	 * Set only after both requests succeed, so a start that threw is tried again on the next call
	 * even without restart.
	 */
	private boolean updating = false;

	private MapsLocationProvider(Context ctx) {
		this.ctx = ctx;
	}

	public static synchronized MapsLocationProvider getInstance(Context ctx) {
		if (instance == null) {
			instance = new MapsLocationProvider(ctx.getApplicationContext());
		}
		return instance;
	}

	public boolean isLocationServerProvided() {
		return SyncEngine.isFeatureEnabled(ctx, "locationServer", false);
	}

	/** Starts listening for location updates; when restart is set, updates already running are registered again. */
	public void startUpdatingLocation(boolean restart) {
		if (updating && !restart) {
			return;
		}
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		// Earlier registrations are dropped first, so after a restart only the providers requested
		// below remain, and the network provider goes away if the feature was turned off.
		lm.removeUpdates(this);
		try {
			// Updates come at most every 5000 ms and only after a move of at least 1 m, and they
			// are delivered on the main thread.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 1, this, Looper.getMainLooper());
			if (isLocationServerProvided()) {
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 1, this, Looper.getMainLooper());
			}
			updating = true;
		} catch (SecurityException | IllegalArgumentException e) {
			// No location permission, or the device lacks the provider.
			Log.w(TAG, "No location updates: " + e);
		}
	}

	/**
	 * The latest fix on the GPS place (locationTechnology 'gps') whose area holds it, or null.
	 * A GPS place maps longitude/latitude to its coordinates from its top-left corner (offsetX =
	 * longitude, offsetY = latitude): x = (longitude - offsetX) * scale * equatorialCorrection,
	 * y = (offsetY - latitude) * scale.
	 */
	public MapLocation getCurrentLocation() {
		Location fix = lastLocation;
		if (fix == null) {
			return null;
		}
		MapLocation result = null;
		// Column indices used below are 1 offsetX, 2 offsetY, 3 width, 4 height, 5
		// equatorialCorrection (1 when NULL) and 6 scale.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, offsetX, offsetY, width, height, "
				+ "coalesce(equatorialCorrection, 1), scale FROM places WHERE locationTechnology = 'gps'", null);
		// Places are tried in query order and the first that contains the point wins. For example,
		// with offsetX 10.0, offsetY 50.0, scale 100000 and correction 0.7, a fix at longitude
		// 10.001 and latitude 49.9995 gives x = 0.001 × 100000 × 0.7 = 70 and y = 0.0005 × 100000
		// = 50. That point lies inside any place at least 70 wide and 50 high.
		while (result == null && c.moveToNext()) {
			float x = (float) ((fix.getLongitude() - c.getDouble(1)) * c.getDouble(6) * c.getDouble(5));
			float y = (float) ((c.getDouble(2) - fix.getLatitude()) * c.getDouble(6));
			if (x >= 0 && y >= 0 && x <= c.getFloat(3) && y <= c.getFloat(4)) {
				result = new MapLocation(c.getString(0), x, y);
			}
		}
		c.close();
		return result;
	}

	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
