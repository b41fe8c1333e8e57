/*
 * Holds one stop's text and resolved booth, and loads its assets lazily. The first
 * getTourStopAssets call queries by the stop's serverId and caches the list, which every later
 * call returns.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.FMDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * One stop of a guided tour: its text, the booth it stands at (boothId is the booth's serverId,
 * exhibitorId the exhibitor's) and its assets (guidedTourStopAssets rows whose stopServerId is the
 * stop's serverId, in row order: each with its image, audio and description, any of them null).
 */
public class GuidedTourStop {
	public String serverId;
	public String name;
	public String description;
	public String boothId;
	public String exhibitorId;
	public Booth booth;

	private List<GuidedTourStopAsset> assets;

	/**
	 * booth is filled in by GuidedTour.getTourStops, so this stays false for a stop built
	 * elsewhere or one whose booth row is missing.
	 */
	public boolean hasBooth() {
		return booth != null;
	}

	public List<GuidedTourStopAsset> getTourStopAssets(Context ctx) {
		if (assets == null) {
			List<GuidedTourStopAsset> list = new ArrayList<GuidedTourStopAsset>();
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT imageURL, audioURL, description FROM guidedTourStopAssets WHERE stopServerId = ? ORDER BY rowid", new String[] { serverId });
			try {
				while (c.moveToNext()) {
					GuidedTourStopAsset asset = new GuidedTourStopAsset();
					asset.imageURL = c.getString(0);
					asset.audioURL = c.getString(1);
					asset.description = c.getString(2);
					list.add(asset);
				}
			} finally {
				c.close();
			}
			// An empty result caches an empty list, so a stop without assets is not queried again.
			assets = list;
		}
		return assets;
	}
}
