/*
 * Beacon alert data with the trigger rule. triggerAlert checks the time window and reads the
 * latest trigger time for this serverId from triggeredBeaconAlerts. It hands the alert to
 * IBeaconManger.triggerBeaconAlert only when the repeat rule allows it.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.IBeaconManger;
import com.talnora.android.followme.UserDatabase;

import org.altbeacon.beacon.Region;
import org.json.JSONArray;

import java.util.Date;

/**
 * An alert tied to a beacon, a beacon group or a geofence (the beaconAlerts table). Entering the
 * region raises it: it is recorded in the user database's triggeredBeaconAlerts, where the alert
 * lists find it.
 */
public class IBeaconAlert extends Alert {
	public String subject;
	public String actionUrl;
	public String beaconServerId;
	public String groupName;
	public String triggerDistance;
	public String exhibitorId;
	public String externalId;
	public String extendedAttributes;
	public String rev;
	public long version;
	public boolean deleted;
	/** Minutes that must pass after a trigger before the alert is raised again; 0 raises it once. */
	public int repeatDuration;
	public int minutesLong;
	public Date startTime;
	public Date endTime;
	public JSONArray filterList;
	public String type;
	public String code;

	public void triggerAlert(Context ctx, Region region) {
		// A region callback always counts as a beacon trigger; the region argument itself is not
		// used.
		triggerAlert(ctx, true);
	}

	/**
	 * Raises the alert unless now lies outside its start and end times, or it was raised before
	 * and its repeat duration has not passed since (or it has none).
	 *
	 * @param fromBeacon true when a beacon region, false when a geofence raised it
	 */
	public void triggerAlert(Context ctx, boolean fromBeacon) {
		Date now = new Date();
		// A null start or end time leaves that side of the window open.
		if ((startTime != null && now.before(startTime)) || (endTime != null && now.after(endTime)))
			return;

		Long lastTrigger = null;
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery(
				"SELECT MAX(triggerDate) FROM triggeredBeaconAlerts WHERE serverId = ?", new String[] { serverId });
		try {
			// MAX over no rows yields NULL, so an alert that has never been raised leaves
			// lastTrigger null.
			if (c.moveToFirst() && !c.isNull(0))
				lastTrigger = c.getLong(0);
		} finally {
			c.close();
		}

		// Example: with repeatDuration 15, a last trigger 10 minutes ago gives 600000 < 900000 ms,
		// so the method returns; a trigger 20 minutes ago passes. The 60000L factor keeps the
		// product in long arithmetic.
		if (lastTrigger != null
				&& (repeatDuration <= 0 || now.getTime() - lastTrigger < repeatDuration * 60000L))
			return;

		IBeaconManger.triggerBeaconAlert(ctx, serverId);
	}
}
