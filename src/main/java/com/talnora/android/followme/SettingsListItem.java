/*
 * One settings row, and the title it shows through toString.
 */
package com.talnora.android.followme;

/**
 * One row of a settings list (SettingsFragment); the title is also what the row shows.
 */
public class SettingsListItem {
	public final String title;

	public SettingsListItem(String title) {
		this.title = title;
	}

	@Override
	public String toString() {
		// ArrayAdapter shows this text in the row.
		return title;
	}
}
