/*
 * A plain holder of two pixel margins read by FlexibleActionBar.setMenuItems; each is 0 when not
 * set.
 */
package com.talnora.android.followme.FlexibleActionBar;

/**
 * Set as the tag of an action bar menu item view to give it its own margins (pixels); items
 * without it get FlexibleActionBar's default spacing.
 */
public class MenuItemAttributes {
	public int leftMargin;
	public int rightMargin;
}
