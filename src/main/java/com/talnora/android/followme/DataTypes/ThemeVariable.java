/*
 * Wraps one theme value as its raw text; any parsing into a colour, size or percentage happens
 * where it is used.
 */
package com.talnora.android.followme.DataTypes;

/**
 * One named variable of the show's theme (a colour, size or percentage, kept as text).
 */
public class ThemeVariable {
	public String value;

	public ThemeVariable(String value) {
		this.value = value;
	}
}
