/*
 * Holds a watermark's position, size and opacity for a place and picks which sponsor appears in
 * it. prepareSponsors loads the sponsor rows linked to this place and watermark from the content
 * database. getSponsor then picks one, rotating through them across calls with a position kept in
 * shared preferences, and copies its fields to the fields the getters and log methods read. Those
 * fields stay null until a prepareSponsors call has found a sponsor. cacheSponsorLogos works apart
 * from any instance and downloads sponsor images that are not yet cached.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.RectF;
import android.net.Uri;

import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;

import java.util.ArrayList;
import java.util.List;

public class PlaceWatermark {
	private static final String PREFS_PART = "PlaceWatermark:";
	
    public float x;
    public float y;
    public float width;
    public float height;
    public float opacity;

    /**
     * Turns the top-left corner and size into edges: x=10, y=20, width=100, height=50 gives left
     * 10, top 20, right 110, bottom 70.
     */
    public RectF getDefaultRect() {
        return new RectF(x, y, x + width, y + height);
    }

    /**
     * Both ids choose the sponsor rows in prepareSponsors and name the preferences file that keeps
     * the rotation position.
     */
    long rowId;
    long placeId;

    private class PlaceSponsor {
        public String name;
        public String imageUrl;
        public String exhibitorServerId;
        public Uri actionUrl;
    }

    String sponsorImageUrl;
    String sponsorName;
    String sponsorExhibitorServerId;
    Uri sponsorActionUrl;

    private List<PlaceSponsor> placeSponsorsList;

    /**
     * Each call replaces the list, so sponsors are reloaded every time. The nullable columns stay
     * null when the row has NULL, while name is read unconditionally. The cursor is closed before
     * the pick.
     */
    public void prepareSponsors(Context ctx) {
        this.placeSponsorsList = new ArrayList<PlaceWatermark.PlaceSponsor>();
        Cursor placeSponsorsCursor =
            FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, name, imageURL, exhibitorId, actionURL from placeSponsors WHERE placeId = ? AND watermarkId = ?",
                                             new String[] { Long.toString(this.placeId), Long.toString(this.rowId)});

        while (placeSponsorsCursor.moveToNext()) {
            PlaceSponsor ps = new PlaceSponsor();
            ps.name = placeSponsorsCursor.getString(placeSponsorsCursor.getColumnIndex("name"));
            if(!placeSponsorsCursor.isNull(placeSponsorsCursor.getColumnIndex("imageURL")))
                ps.imageUrl = placeSponsorsCursor.getString(placeSponsorsCursor.getColumnIndex("imageURL"));
            if(!placeSponsorsCursor.isNull(placeSponsorsCursor.getColumnIndex("exhibitorId")))
                ps.exhibitorServerId = placeSponsorsCursor.getString(placeSponsorsCursor.getColumnIndex("exhibitorId"));
            if(!placeSponsorsCursor.isNull(placeSponsorsCursor.getColumnIndex("actionURL")))
                ps.actionUrl = Uri.parse(placeSponsorsCursor.getString(placeSponsorsCursor.getColumnIndex("actionURL")));

            this.placeSponsorsList.add(ps);
        }
        placeSponsorsCursor.close();

        getSponsor(ctx);
    }

    private void getSponsor(Context ctx) {
    	// Each place and watermark pair gets its own preferences file: placeId 7 and rowId 3 give
    	// "PlaceWatermark:_7_3".
    	String prefsString = PREFS_PART + "_" + this.placeId + "_" + this.rowId;

    	// With no sponsors, the previously selected sponsor fields are left unchanged.
    	if (placeSponsorsList == null || placeSponsorsList.isEmpty()) return;

    	PlaceSponsor s = null;
        // A single sponsor is shown every time without touching preferences.
        if(placeSponsorsList.size() == 1) {
        	s = placeSponsorsList.get(0);
        } else {
        	// rotate through the sponsors, remembering the position between calls
        	SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, prefsString, Context.MODE_PRIVATE);
        	SharedPreferences.Editor editor = prefs.edit();
        	// Example with three sponsors: a stored 3, or any value past the end after the list
        	// shrinks, resets to 0. It stores 1 and shows the first sponsor, so the next call
        	// shows the second.
        	int pos = prefs.getInt("pos", 0);
        	if(pos >= placeSponsorsList.size()) pos = 0;

        	editor.putInt("pos", pos+1);
        	editor.commit();

        	s = placeSponsorsList.get(pos);
        }

        if (s == null) return;

        sponsorImageUrl = s.imageUrl;
        sponsorName = s.name;
        sponsorActionUrl = s.actionUrl;
        sponsorExhibitorServerId = s.exhibitorServerId;
    }

    public String getImageURL() {
        return sponsorImageUrl;
    }
    public String getExhibitorServerId() {
        return sponsorExhibitorServerId;
    }
    public Uri getActionUrl() {
        return sponsorActionUrl;
    }

    public String getSponsorName() {
        return sponsorName;
    }

    public void logSponsorLogoDisplayedStat(Context ctx) {
        UserDatabase.logAction(ctx, "Place Sponsor Displayed", sponsorName);
    }

    public void logExhibitorClickStat(Context ctx) {
        UserDatabase.logAction(ctx, "Clicked On Place Sponsor", sponsorName, sponsorExhibitorServerId);
    }

    public void logActionUrlClickStat(Context ctx) {
        UserDatabase.logAction(ctx, "Clicked On Place Sponsor", sponsorName, sponsorActionUrl.toString());
    }

    /**
     * Scans every sponsor image URL, not only this watermark's. A failure is reported, written to
     * the sync log, and skips the remaining logos.
     */
    public static void cacheSponsorLogos(Context ctx) {
        Cursor logosCursor = null;
        try {
            logosCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT imageURL FROM placeSponsors WHERE imageURL IS NOT NULL", null);
            while(logosCursor.moveToNext()) {
                if (!ImageCaching.imageDownloaded(ctx, logosCursor.getString(0)))
                    ImageCaching.cacheURL(ctx, logosCursor.getString(0), null);
            }
        } catch(Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
            SyncEngine.addToSyncLog(e.getMessage());
        } finally {
            if(logosCursor != null) logosCursor.close();
        }
    }

}
