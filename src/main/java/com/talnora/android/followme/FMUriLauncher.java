/*
 * The checks run in a fixed order. A FragmentLauncher context therefore opens every URI, app link
 * or not, through PanesURILauncher, and only other contexts are split between outside links,
 * tablet panes and a new activity.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.mapsaurus.paneslayout.FragmentLauncher;

/**
 * Opens a link from any context: the show's links (SyncEngine.urlscheme + "://host?params") as
 * app screens through PanesURILauncher, which maps each host to its screen; web and mail links
 * outside the app.
 */
public class FMUriLauncher {

	public static void launchUri(Context ctx, Uri uri) {
		// Pane id 0 means no pane, so from a context that is not the screen host an app link
		// always opens in a new ScreenRendererActivity.
		launchUri(ctx, uri, 0);
	}

	/**
	 * In the screen host (a FragmentLauncher) the link opens there. From another activity a screen
	 * opens in that activity's pane secondaryId on panes tablets, else in a new
	 * ScreenRendererActivity, over its dashboard (extra "uri").
	 */
	public static void launchUri(Context ctx, Uri uri, int secondaryId) {
		if (ctx instanceof FragmentLauncher) {
			PanesURILauncher.launchUri((Activity) ctx, uri, null);
		} else if (!PanesURILauncher.isAppLink(ctx, uri)) {
			PanesURILauncher.openOutside(ctx, uri);
		} else if (secondaryId != 0 && ctx instanceof FragmentActivity && Utils.isPanesTablet(ctx)) {
			PanesURILauncher.launchUri((Activity) ctx, uri, null, secondaryId);
		} else {
			Intent i = new Intent(ctx, ScreenRendererActivity.class);
			i.putExtra("name", "dashboard");
			i.putExtra("uri", uri.toString());
			// Starting an activity from a context that is not an Activity, such as a service,
			// requires FLAG_ACTIVITY_NEW_TASK.
			if (!(ctx instanceof Activity)) {
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			ctx.startActivity(i);
		}
	}
}
