package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.DataTypes.GuidedTour;

/**
 * Reads the show's guided tours (the guidedTours table).
 */
public class GuidedToursHelper {

	/** The tour with this serverId, or null when the show has none. */
	public static GuidedTour getGuidedTour(Context ctx, String tourId) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM guidedTours WHERE serverId = ?", new String[] { tourId });
		try {
			return c.moveToFirst() ? new GuidedTour(c.getString(0)) : null;
		} finally {
			c.close();
		}
	}
}
