/*
 * Holds a routing point on one place with its coordinates; distanceTo gives the straight-line
 * length between two points, for weighing a route's steps.
 */
package com.talnora.android.followme.DataTypes;

/**
 * A point that routes pass through, on one place. Points of the show's routing graph (the
 * routePoints table) have a serverId; a point picked on the map has none.
 */
public class RoutePoint {
	public String serverId;
	public String placeServerId;
	public float x;
	public float y;

	public RoutePoint(String serverId, String placeServerId, float x, float y) {
		this.serverId = serverId;
		this.placeServerId = placeServerId;
		this.x = x;
		this.y = y;
	}

	/**
	 * Plain Euclidean distance in place coordinates, e.g. (0,0) to (3,4) gives 5. placeServerId is
	 * not compared, so points on different places still get a number.
	 */
	public float distanceTo(RoutePoint other) {
		return (float) Math.hypot(x - other.x, y - other.y);
	}
}
