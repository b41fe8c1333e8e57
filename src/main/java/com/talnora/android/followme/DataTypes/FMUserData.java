/*
 * Common base class that gives alerts and messages a newest-first natural order.
 */
package com.talnora.android.followme.DataTypes;

import java.util.Date;

/**
 * What alerts and user messages share: their row, server id, date and read state. They sort
 * newest first; items without a date go last.
 */
public abstract class FMUserData implements Comparable<FMUserData> {
	public long rowId;
	public String serverId;
	public Date date;
	public boolean read;

	@Override
	public int compareTo(FMUserData another) {
		// Example: dates 5 and 9 sort as 9 then 5, because another.date is compared against this
		// date; two undated items compare equal.
		if (date == null) return another.date == null ? 0 : 1;
		if (another.date == null) return -1;
		return another.date.compareTo(date);
	}
}
