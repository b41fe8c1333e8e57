/*
 * Immutable tab description. The int constructor leaves imagePath null and the path constructor
 * leaves imageResource 0, so readers can tell which icon form was used.
 */
package com.talnora.android.followme.FlexibleActionBar;

/**
 * One entry of a tab bar: the page it opens (target), its caption and its icon, given either as
 * a drawable resource or as an image file path.
 */
public class Tab {
	public final String target;
	public final String caption;
	/**
	 * 0 when the icon is given as a file path.
	 */
	public final int imageResource;
	public final String imagePath;

	public Tab(String target, String caption, int imageResource) {
		this.target = target;
		this.caption = caption;
		this.imageResource = imageResource;
		this.imagePath = null;
	}

	public Tab(String target, String caption, String imagePath) {
		this.target = target;
		this.caption = caption;
		this.imageResource = 0;
		this.imagePath = imagePath;
	}
}
