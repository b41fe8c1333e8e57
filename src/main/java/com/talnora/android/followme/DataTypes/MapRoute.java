/*
 * Carries a computed route as its two ends and its ordered points, which may cross places.
 * getPointsOnPlace splits that one list per place, so each place's map draws only its own stretch,
 * in walking order.
 */
package com.talnora.android.followme.DataTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * A route found by MapRouter: its points in walking order, from the start (a booth's centre or a
 * point) to the end, possibly over several places. Each end is a booth or a route point.
 */
public class MapRoute {
	public Booth startBooth;
	public Booth endBooth;
	public RoutePoint startRoutePoint;
	public RoutePoint endRoutePoint;
	public List<RoutePoint> points = new ArrayList<RoutePoint>();

	/**
	 * The route's points that lie on one place, in order, for drawing on that place's map.
	 */
	public List<RoutePoint> getPointsOnPlace(String placeServerId) {
		List<RoutePoint> result = new ArrayList<RoutePoint>();
		for (RoutePoint p : points) {
			// A null placeServerId matches nothing and gives an empty list; points with no
			// placeServerId are never returned.
			if (placeServerId != null && placeServerId.equals(p.placeServerId))
				result.add(p);
		}
		return result;
	}
}
