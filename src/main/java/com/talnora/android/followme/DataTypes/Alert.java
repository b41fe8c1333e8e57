/*
 * Base class for the alert kinds, adding title and message text.
 */
package com.talnora.android.followme.DataTypes;

/**
 * An alert the user sees: a conference, geofenced or beacon alert.
 */
public abstract class Alert extends FMUserData {
	public String title;
	public String description;
}
