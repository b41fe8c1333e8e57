package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.RoutePoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Finds the shortest walk between booths and points over the show's routing graph: the points of
 * routePoints (serverId, placeId = the place's serverId, x, y) joined by the undirected links of
 * routeConnections (startPointId, endPointId = routePoints.serverId, distance). A link costs its
 * distance, or the straight distance between its points where it has none. A booth or a picked
 * point joins the graph at the nearest route point of its own place. The graph is read once and
 * kept until reloadRoutes.
 */
public class MapRouter {

	public interface RoutingCancelledListener {
		boolean isRoutingCancelled();
	}

	private static Map<String, RoutePoint> points;
	private static Map<String, Map<String, Float>> links;

	/** Drops the cached graph, so the next route reads the (newly synced) show database again. */
	public static synchronized void reloadRoutes() {
		points = null;
		links = null;
	}

	private static synchronized void loadRoutes(Context ctx) {
		if (points != null)
			return;
		Map<String, RoutePoint> newPoints = new HashMap<String, RoutePoint>();
		Map<String, Map<String, Float>> newLinks = new HashMap<String, Map<String, Float>>();
		SQLiteDatabase db = FMDatabase.getDatabase(ctx);
		Cursor c = db.rawQuery("SELECT serverId, placeId, x, y FROM routePoints", null);
		try {
			while (c.moveToNext()) {
				newPoints.put(c.getString(0), new RoutePoint(c.getString(0), c.getString(1), c.getFloat(2), c.getFloat(3)));
				newLinks.put(c.getString(0), new HashMap<String, Float>());
			}
		} finally {
			c.close();
		}
		c = db.rawQuery("SELECT startPointId, endPointId, distance FROM routeConnections", null);
		try {
			while (c.moveToNext()) {
				String a = c.getString(0), b = c.getString(1);
				// A link to a point that does not exist is left out.
				if (newLinks.containsKey(a) && newLinks.containsKey(b)) {
					float cost = c.isNull(2) ? newPoints.get(a).distanceTo(newPoints.get(b)) : c.getFloat(2);
					newLinks.get(a).put(b, cost);
					newLinks.get(b).put(a, cost);
				}
			}
		} finally {
			c.close();
		}
		points = newPoints;
		links = newLinks;
	}

	public static MapRoute routeFromBooth(Context ctx, Booth start, Booth end) {
		return route(ctx, boothPoint(start), boothPoint(end));
	}

	public static MapRoute routeFromBooth(Context ctx, Booth start, RoutePoint end) {
		return route(ctx, boothPoint(start), end);
	}

	public static MapRoute routeFromPoint(Context ctx, RoutePoint start, Booth end) {
		return route(ctx, start, boothPoint(end));
	}

	public static MapRoute routeFromPoint(Context ctx, RoutePoint start, RoutePoint end) {
		return route(ctx, start, end);
	}

	private static RoutePoint boothPoint(Booth booth) {
		return booth == null ? null : new RoutePoint(null, booth.placeServerId, booth.getCenterX(), booth.getCenterY());
	}

	/**
	 * The route's points from start to end, or null when either end is missing or has no route
	 * point on its place, or no links join them.
	 */
	private static MapRoute route(Context ctx, RoutePoint start, RoutePoint end) {
		if (start == null || end == null)
			return null;
		Map<String, RoutePoint> graph;
		Map<String, Map<String, Float>> graphLinks;
		synchronized (MapRouter.class) {
			loadRoutes(ctx);
			graph = points;
			graphLinks = links;
		}

		RoutePoint from = entryPoint(graph, start);
		RoutePoint to = entryPoint(graph, end);
		if (from == null || to == null)
			return null;

		List<RoutePoint> path = shortestPath(graph, graphLinks, from.serverId, to.serverId);
		if (path == null)
			return null;

		MapRoute route = new MapRoute();
		if (start != from)
			route.points.add(start);
		route.points.addAll(path);
		if (end != to)
			route.points.add(end);
		return route;
	}

	/** The graph point itself, or the nearest route point on the same place. */
	private static RoutePoint entryPoint(Map<String, RoutePoint> graph, RoutePoint p) {
		if (p.serverId != null && graph.containsKey(p.serverId))
			return graph.get(p.serverId);
		RoutePoint nearest = null;
		for (RoutePoint candidate : graph.values()) {
			if (candidate.placeServerId != null && candidate.placeServerId.equals(p.placeServerId)
					&& (nearest == null || candidate.distanceTo(p) < nearest.distanceTo(p)))
				nearest = candidate;
		}
		return nearest;
	}

	private static class Step implements Comparable<Step> {
		final String id;
		final float dist;

		Step(String id, float dist) {
			this.id = id;
			this.dist = dist;
		}

		@Override
		public int compareTo(Step other) {
			return Float.compare(dist, other.dist);
		}
	}

	/** Dijkstra over the links; null when end cannot be reached from start. */
	static List<RoutePoint> shortestPath(Map<String, RoutePoint> graph, Map<String, Map<String, Float>> graphLinks, String start, String end) {
		Map<String, Float> dist = new HashMap<String, Float>();
		Map<String, String> previous = new HashMap<String, String>();
		Set<String> done = new HashSet<String>();
		PriorityQueue<Step> queue = new PriorityQueue<Step>();

		dist.put(start, 0f);
		queue.add(new Step(start, 0f));
		while (!queue.isEmpty()) {
			String id = queue.poll().id;
			if (!done.add(id))
				continue;
			if (id.equals(end))
				break;
			for (Map.Entry<String, Float> link : graphLinks.get(id).entrySet()) {
				String next = link.getKey();
				float d = dist.get(id) + link.getValue();
				if (!done.contains(next) && (!dist.containsKey(next) || d < dist.get(next))) {
					dist.put(next, d);
					previous.put(next, id);
					queue.add(new Step(next, d));
				}
			}
		}
		if (!dist.containsKey(end))
			return null;

		List<RoutePoint> path = new ArrayList<RoutePoint>();
		for (String id = end; id != null; id = previous.get(id))
			path.add(graph.get(id));
		Collections.reverse(path);
		return path;
	}
}
