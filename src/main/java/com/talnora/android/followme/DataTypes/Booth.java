/*
 * Booth data plus a lookup. getBoothMatching appends the caller's clause to a fixed query on
 * booths and fills a Booth from the first row. A second query then reads the booth's place
 * serverId and name, which are used to build the caption.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.FMDatabase;

import java.io.Serializable;

/**
 * A booth or room drawn on a place (the booths table): a rectangle with its top-left corner at
 * (x, y) in the place's coordinates.
 */
public class Booth implements Serializable {
	public long rowid;
	public String serverId;
	public long placeId;
	public String placeServerId;
	public String number;
	/** The booth's number with its place's name ("101 - Exhibit Hall A"); null without a number. */
	public String fullCaption;
	public float x;
	public float y;
	public float width;
	public float height;

	/**
	 * Example: x 10 with width 20 gives a center of 20; getCenterY works the same way with y and
	 * height.
	 */
	public float getCenterX() {
		return x + width / 2;
	}

	public float getCenterY() {
		return y + height / 2;
	}

	/**
	 * The first booth that whereClause (e.g. "WHERE rowid = ?", on the booths table alone)
	 * selects, or null.
	 */
	public static Booth getBoothMatching(Context ctx, String whereClause, String[] args) {
		Booth booth = null;
		// whereClause is concatenated into the SQL, so values belong in args rather than in the
		// clause text.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, serverId, placeId, number, x, y, width, height FROM booths " + whereClause, args);
		try {
			if (c.moveToFirst()) {
				booth = new Booth();
				booth.rowid = c.getLong(0);
				booth.serverId = c.getString(1);
				booth.placeId = c.getLong(2);
				booth.number = c.getString(3);
				booth.x = c.getFloat(4);
				booth.y = c.getFloat(5);
				booth.width = c.getFloat(6);
				booth.height = c.getFloat(7);
			}
		} finally {
			c.close();
		}
		if (booth == null)
			return null;

		String placeName = null;
		// When no place row exists, placeServerId stays null and the caption is the bare number.
		c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, name FROM places WHERE rowid = ?", new String[] { Long.toString(booth.placeId) });
		try {
			if (c.moveToFirst()) {
				booth.placeServerId = c.getString(0);
				placeName = c.getString(1);
			}
		} finally {
			c.close();
		}
		// Example: number "101" with place "Hall A" gives "101 - Hall A"; with an empty or null
		// place name it is just "101".
		if (booth.number != null && booth.number.length() > 0)
			booth.fullCaption = (placeName != null && placeName.length() > 0) ? booth.number + " - " + placeName : booth.number;
		return booth;
	}
}
