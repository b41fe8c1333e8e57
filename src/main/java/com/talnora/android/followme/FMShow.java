/*
 * Plain data holder for one show. Its public fields are set by whoever parses the list, with no
 * checks, so any of them may be null.
 */
package com.talnora.android.followme;

import java.util.Calendar;

/**
 * One show of a group, as the shell data's "shows" list gives it (see ShellUtils).
 */
public class FMShow {
	public String abbreviation;
	public String name;
	/** The section of the show list the show appears in, e.g. "Upcoming Shows". */
	public String group;
	/** URL of the show's logo. */
	public String icon;
	public String description;
	public boolean locked;
	/**
	 * The start and end are kept as parsed Calendar values; nothing here orders or validates them.
	 */
	public Calendar startDate;
	public Calendar endDate;
}
