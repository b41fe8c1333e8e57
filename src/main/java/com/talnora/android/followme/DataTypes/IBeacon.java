/*
 * Beacon row data plus an in-memory flag for whether the device is inside the region, which the
 * region callbacks set and clear. getRegion builds the monitoring region from guid, major and
 * minor.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

import java.util.Date;

/**
 * A beacon of the show (the beacons table). Its region is its proximity UUID (guid) with its
 * major and minor numbers, named by its serverId; a missing major or minor matches any.
 */
public class IBeacon {
	public String serverId;
	public String name;
	public String guid;
	public Integer majorVersion;
	public Integer minorVersion;
	public String groupName;
	public String physicalLabel;
	public String externalId;
	public String extendedAttributes;
	public String rev;
	public long version;
	public boolean deleted;
	public boolean activated;
	public Date created;
	public Date updated;

	private boolean inRegion;

	/**
	 * Null for a beacon without a guid, which cannot be monitored.
	 */
	public Region getRegion() {
		if (guid == null || guid.length() == 0)
			return null;
		// serverId becomes the region's unique id. A null major or minor acts as a wildcard, so a
		// guid alone matches every beacon with that UUID.
		return new Region(serverId, Identifier.parse(guid),
				majorVersion != null ? Identifier.fromInt(majorVersion) : null,
				minorVersion != null ? Identifier.fromInt(minorVersion) : null);
	}

	public void didEnterRegion(Region region) {
		// inRegion exists only in this object and is never saved, so a newly built IBeacon starts
		// outside its region.
		inRegion = true;
	}

	public void didExitRegion(Context ctx) {
		inRegion = false;
	}

	public boolean isInRegion() {
		return inRegion;
	}
}
