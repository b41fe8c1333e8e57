/*
 * Holds one received message's subject, body, sending attendee or exhibitor id and deleted flag,
 * on top of the fields FMUserData carries.
 */
package com.talnora.android.followme.DataTypes;

/**
 * A message sent to the user by another attendee or an exhibitor, from the userMessages table.
 */
public class UserMessage extends FMUserData {
	public String subject;
	public String message;
	public String fromAttendeeId;
	public String fromExhibitorId;
	public boolean deleted;
}
