/*
 * Computes the message center's width in pixels: a fixed dp width on a panes tablet, and the full
 * screen width everywhere else.
 */
package com.talnora.android.followme;

import android.content.Context;

/**
 * The message center, the sidebar beside the screens. Theme pages are laid out around its width
 * (FMTemplateTheme's MCTABLETPCNT, MCSCREENPCNT and MAINNAVPIXELSIZE).
 */
public class MessageCenterFragment {

	/** The sidebar's width in dp on a panes tablet. */
	private static final int TABLET_WIDTH_DP = 320;

	/**
	 * Width in pixels: 320 dp beside the panes on a panes tablet; elsewhere the message center
	 * covers the whole screen width.
	 */
	public static int getMessageCenterWidth(Context ctx) {
		if (Utils.isPanesTablet(ctx)) {
			return Utils.dpToPx(ctx, TABLET_WIDTH_DP);
		}
		return Utils.getScreenWidthInPixels(ctx);
	}
}
