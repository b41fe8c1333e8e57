/*
 * Holds a user position as the serverId of a place plus x and y in that place's coordinates, all
 * set once by the constructor.
 */
package com.talnora.android.followme.DataTypes;

/**
 * Where the user is: a point on one place, in that place's coordinates.
 */
public class MapLocation {
	public String placeServerId;
	public float x;
	public float y;

	public MapLocation(String placeServerId, float x, float y) {
		this.placeServerId = placeServerId;
		this.x = x;
		this.y = y;
	}
}
