/*
 * Plain holder for one name and one value, either of which may be null.
 */
package com.talnora.android.followme.DataTypes;

/**
 * A name and value pair attached to a schedule or session (Utils.getAttributes).
 */
public class Attribute {
	public String name;
	public String value;
}
