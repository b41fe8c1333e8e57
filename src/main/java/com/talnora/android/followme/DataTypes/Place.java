/*
 * Loads a place from the places table together with its watermark rows, for the map screens.
 * getPlaceMatching runs one query on places, fills the fields it selects and then calls
 * readWatermarks, which needs the place's rowid to find that place's placeWatermarks rows. Fields
 * the query does not select keep their Java defaults (0 or null).
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.FMDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * A map of the show (the places table): its background image and the coordinate space that its
 * booths, route points and notes use.
 */
public class Place {
	public long id;
	public String serverId;
	public String name;
	public String type;
	public String contentType;
	public String locationTechnology;
	public String backgroundImageURL;
	public float backgroundImageScale;
	public float offsetX;
	public float offsetY;
	public float width;
	public float height;
	public float equatorialCorrection;
	public float scale;
	public float minZoom;
	public float maxZoom;
	/** The place's sponsor watermarks (its placeWatermarks rows). */
	public List<PlaceWatermark> watermarks = new ArrayList<PlaceWatermark>();

	/**
	 * The first place that whereClause (e.g. " WHERE serverId = ?", on the places table alone)
	 * selects, or null. The columns that the maps draw with are read as AcceleratedMapWrapperFragment.loadPlace reads them;
	 * the place's watermarks are read with it.
	 */
	public static Place getPlaceMatching(Context ctx, String whereClause, String[] args) {
		// The column order here fixes the indices that the getters below read, so a column added
		// or moved must change those indices too.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, backgroundImage, width, height, serverId, name, minZoomLevel, maxZoomLevel, type FROM places " + whereClause, args);
		try {
			if (!c.moveToFirst())
				return null;
			Place place = new Place();
			place.id = c.getLong(0);
			place.backgroundImageURL = c.getString(1);
			place.width = c.getFloat(2);
			place.height = c.getFloat(3);
			place.serverId = c.getString(4);
			place.name = c.getString(5);
			// A NULL zoom level is read as 0 instead of whatever the cursor would return for NULL.
			place.minZoom = c.isNull(6) ? 0 : c.getFloat(6);
			place.maxZoom = c.isNull(7) ? 0 : c.getFloat(7);
			place.type = c.getString(8);
			// Runs only after id is set, because readWatermarks filters placeWatermarks by this
			// place's rowid.
			place.readWatermarks(ctx);
			return place;
		} finally {
			c.close();
		}
	}

	/**
	 * Appends one PlaceWatermark per placeWatermarks row of this place to watermarks, in cursor
	 * order; calling it a second time would add the rows again.
	 */
	private void readWatermarks(Context ctx) {
		// placeId is set from this place's id instead of being read back, since the WHERE clause
		// already fixes it.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, x, y, width, height, opacity FROM placeWatermarks WHERE placeId = ?", new String[] { Long.toString(id) });
		try {
			while (c.moveToNext()) {
				PlaceWatermark watermark = new PlaceWatermark();
				watermark.rowId = c.getLong(0);
				watermark.placeId = id;
				watermark.x = c.getFloat(1);
				watermark.y = c.getFloat(2);
				watermark.width = c.getFloat(3);
				watermark.height = c.getFloat(4);
				watermark.opacity = c.getFloat(5);
				watermarks.add(watermark);
			}
		} finally {
			c.close();
		}
	}
}
