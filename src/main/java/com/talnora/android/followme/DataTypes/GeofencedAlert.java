package com.talnora.android.followme.DataTypes;

/**
 * An alert raised on entering a place's geofence, from the geofencedAlerts table.
 */
public class GeofencedAlert extends Alert {
	public String placeServerId;
	public boolean recurring;
}
