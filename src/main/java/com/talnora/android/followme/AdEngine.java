/*
 * Prefetches the show's sponsor graphics after a sync. reload reads the graphic list on the
 * calling thread, then a new background thread passes each non-empty "image" URL to
 * SyncEngine.cacheResource, so later launches find the graphics cached.
 */
package com.talnora.android.followme;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The show's ads, which are its sponsor launch graphics (SponsorGraphics). reload runs after
 * each sync: it downloads, in the background, every graphic of the synced show record that is not
 * cached yet, so that the following launches can show them.
 */
public class AdEngine {

	public static void reload(Context ctx) {
		// The application context is used because the thread can outlive the caller's context.
		final Context appContext = ctx.getApplicationContext();
		final JSONArray graphics = SponsorGraphics.getGraphics(ctx);
		if (graphics == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < graphics.length(); i++) {
					JSONObject graphic = graphics.optJSONObject(i);
					// A missing entry or a missing "image" becomes an empty URL and is skipped.
					String url = graphic != null ? graphic.optString("image", "") : "";
					if (url.length() > 0) {
						SyncEngine.cacheResource(appContext, url);
					}
				}
			}
		}).start();
	}
}
