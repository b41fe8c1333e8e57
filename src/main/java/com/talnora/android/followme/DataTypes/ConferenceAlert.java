/*
 * Adds fromExhibitorId to the common alert fields; nothing else differs.
 */
package com.talnora.android.followme.DataTypes;

/**
 * An alert the show sends to everybody (or to targeted users), from the conferenceAlerts table.
 */
public class ConferenceAlert extends Alert {
	public String fromExhibitorId;
}
