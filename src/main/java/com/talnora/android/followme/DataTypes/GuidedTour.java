/*
 * Loads a tour's stops lazily and caches them on the instance. The first getTourStops call reads
 * the rows in stop order, then resolves each stop's booth by serverId. Later calls return the same
 * list without querying again.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.FMDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * A guided tour (the guidedTours table) and its stops in order (guidedTourStops rows whose
 * tourServerId is the tour's serverId, by stopNumber). The stops are read once, on the first
 * getTourStops call.
 */
public class GuidedTour {
	public String serverId;

	private List<GuidedTourStop> stops;

	public GuidedTour(String serverId) {
		this.serverId = serverId;
	}

	public List<GuidedTourStop> getTourStops(Context ctx) {
		if (stops == null) {
			List<GuidedTourStop> list = new ArrayList<GuidedTourStop>();
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, name, description, boothServerId, exhibitorServerId FROM guidedTourStops WHERE tourServerId = ? ORDER BY stopNumber", new String[] { serverId });
			try {
				while (c.moveToNext()) {
					GuidedTourStop stop = new GuidedTourStop();
					stop.serverId = c.getString(0);
					stop.name = c.getString(1);
					stop.description = c.getString(2);
					stop.boothId = c.getString(3);
					stop.exhibitorId = c.getString(4);
					list.add(stop);
				}
			} finally {
				c.close();
			}
			// Booths are looked up after the stop cursor is closed, so that cursor is not open
			// during the booth queries. A booth serverId with no matching row leaves booth null.
			for (GuidedTourStop stop : list) {
				if (stop.boothId != null)
					stop.booth = Booth.getBoothMatching(ctx, "WHERE serverId = ?", new String[] { stop.boothId });
			}
			// The cache is assigned only after every booth is resolved, so if an exception is
			// thrown, stops stays null and the next call tries again.
			stops = list;
		}
		return stops;
	}

	/** The number of stops; 0 until getTourStops has read them. */
	public int getTourStopCount() {
		return stops == null ? 0 : stops.size();
	}
}
