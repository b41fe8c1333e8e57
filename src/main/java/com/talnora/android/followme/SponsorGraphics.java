/*
 * Cycles the show record's sponsor launch graphics, one per launch. shouldShowGraphic checks
 * whether a graphic's image is already cached, and loadNextSponsorBitmap advances the position,
 * downloads if needed and decodes the image. Both read the graphics list from the stored show
 * record, and both read the shared "sponsorGraphicIndex" preference through index. So the last
 * position survives restarts and is wrapped modulo the current list length.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The sponsors' launch graphics of the show record's "sponsor_launch_graphics" list (each entry
 * {"name": sponsor name, "image": graphic URL}), which replaces the single legacy
 * "sponsor_launch_url". The graphics take turns: each launch that shows one moves on to the next.
 * The position of the graphic shown last is kept in the show's "Prefs" as "sponsorGraphicIndex".
 */
public class SponsorGraphics {
	/**
	 * Holds the position of the graphic shown last; -1, the default when absent, means none has
	 * been shown yet.
	 */
	private static final String INDEX_KEY = "sponsorGraphicIndex";

	static JSONArray getGraphics(Context ctx) {
		JSONObject show = SyncEngine.getShowRecord(ctx, false, false);
		// Only the stored record is read (no refresh, no save), so this never touches the network.
		return show != null ? show.optJSONArray("sponsor_launch_graphics") : null;
	}

	/** True when the show uses the list of sponsor launch graphics. */
	public static boolean hasMultipleSponsorLaunchGraphics(Context ctx) {
		JSONArray graphics = getGraphics(ctx);
		return graphics != null && graphics.length() > 0;
	}

	private static SharedPreferences prefs(Context ctx) {
		return ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
	}

	/** Position of the graphic shown last, or (next) of the one to show next. */
	private static int index(Context ctx, int count, boolean next) {
		int last = prefs(ctx).getInt(INDEX_KEY, -1);
		// With next, or with nothing stored, it takes last + 1; otherwise last. The modulo keeps
		// it inside a list that may have shrunk. With 3 graphics: stored -1 gives 0; stored 2 with
		// next gives 0; stored 5 without next gives 2.
		return ((next || last < 0) ? last + 1 : last) % count;
	}

	/**
	 * Moves on to the next graphic and returns it scaled to the screen, downloading it first if
	 * needed (so not on the main thread); null when there is none or it cannot be loaded.
	 */
	public static Bitmap loadNextSponsorBitmap(Context ctx) {
		JSONArray graphics = getGraphics(ctx);
		if (graphics == null || graphics.length() == 0) {
			return null;
		}
		int i = index(ctx, graphics.length(), true);
		// The new position is committed before the image is loaded, so a graphic that fails to
		// load is still skipped on the next launch.
		prefs(ctx).edit().putInt(INDEX_KEY, i).commit();
		JSONObject graphic = graphics.optJSONObject(i);
		// A null entry or a non-http(s) "image" makes this return null, so logging below only
		// happens for a decoded bitmap.
		Bitmap bitmap = SyncEngine.fullScreenImage(ctx, "image", graphic, true);
		if (bitmap != null) {
			UserDatabase.logAction(ctx, "Showing Sponsor Page", graphic.optString("name"), graphic.optString("image"));
		}
		return bitmap;
	}

	/** Whether the graphic shown last (or, with next, the next one) is there to show, i.e. cached. */
	public static boolean shouldShowGraphic(Context ctx, boolean next) {
		JSONArray graphics = getGraphics(ctx);
		if (graphics == null || graphics.length() == 0) {
			return false;
		}
		JSONObject graphic = graphics.optJSONObject(index(ctx, graphics.length(), next));
		// This only checks for a cached file under the URL's resource file name; it never
		// downloads.
		String url = graphic != null ? graphic.optString("image", "") : "";
		return url.length() > 0 && SyncEngine.cachedFileURL(ctx, SyncEngine.getResourceFileName(url)) != null;
	}
}
