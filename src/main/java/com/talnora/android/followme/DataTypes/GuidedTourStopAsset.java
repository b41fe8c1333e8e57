/*
 * Chooses between an asset image's remote URL and its downloaded copy.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.ImageCaching;

/**
 * The image, audio and text of a guided tour stop.
 */
public class GuidedTourStopAsset {
	public String imageURL;
	public String audioURL;
	public String description;

	private String cachedImageUrl;

	/**
	 * True when the image has been downloaded; getImageUrl then gives the local copy's URL.
	 */
	public boolean isImageCached(Context ctx) {
		if (imageURL == null || !ImageCaching.imageDownloaded(ctx, imageURL))
			return false;
		// Stored so that getImageUrl returns the local copy only after isImageCached has found it;
		// before that call it returns the remote URL.
		cachedImageUrl = ImageCaching.localURLForURL(ctx, imageURL, false).toString();
		return true;
	}

	public String getImageUrl() {
		return cachedImageUrl != null ? cachedImageUrl : imageURL;
	}
}
