/*
 * Static read helpers over the show database's tour tables. Each opens a cursor and closes it in
 * finally, so a failed read or download does not leave it open.
 */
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
			// Only the first matching row is used, and the GuidedTour is built from its server id
			// alone.
			return c.moveToFirst() ? new GuidedTour(c.getString(0)) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Downloads the tour stops' images not cached yet (blocking, for the sync), so that a stop's
	 * page shows its image (GuidedTourStopAsset.isImageCached).
	 */
	public static void cacheTourStopImages(Context ctx) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT imageURL FROM guidedTourStopAssets WHERE imageURL IS NOT NULL", null);
		try {
			while (c.moveToNext()) {
				// The returned path is ignored; the call is made to fill the cache. URLs are
				// handled one after another, so a slow download delays the rest.
				ImageCaching.localPathForURL(ctx, c.getString(0), true);
			}
		} finally {
			c.close();
		}
	}
}
