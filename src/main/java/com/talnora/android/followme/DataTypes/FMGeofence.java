/*
 * Reads a fence's centre and radius from JSON at construction. The id is assigned afterwards
 * through setFenceId and is null until then.
 */
package com.talnora.android.followme.DataTypes;

import org.json.JSONObject;

/**
 * A circular geofence of the show, from the decrypted JSON of a geofences row:
 * "latitude", "longitude" and "radius" (metres). Its id is the row's serverId.
 */
public class FMGeofence {
	private String fenceId;
	private double latitude;
	private double longitude;
	private float radius;

	public FMGeofence(JSONObject json) {
		// Missing keys default to 0, which gives a zero-radius fence at latitude 0 and longitude
		// 0.
		latitude = json.optDouble("latitude", 0);
		longitude = json.optDouble("longitude", 0);
		radius = (float) json.optDouble("radius", 0);
	}

	public String getFenceId() {
		return fenceId;
	}

	public void setFenceId(String fenceId) {
		this.fenceId = fenceId;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}
}
