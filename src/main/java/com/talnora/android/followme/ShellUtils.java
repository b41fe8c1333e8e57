/*
 * Keeps the storage of each show apart inside a group (slug) app, and loads and caches the group's
 * shell data. A non-empty slug switches preferences, files and databases into per-show names under
 * files/shows/<abbreviation>. Shell data is downloaded from the server, written to shell.json, and
 * read back by every lookup, so the show list and the version checks see the last good download.
 * The AsyncTasks here download in the background and report on the UI thread to the delegates.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.util.Linkify;

import com.talnora.android.followme.Pager.Page;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-show and shell (multi-show group) storage: preferences, files and database paths, and the
 * group's shell data that /groups/{slug} serves. Without a slug every show file lives in the
 * app's own directories; with a slug each show gets its own directory and preference files.
 */
public class ShellUtils {

	/**
	 * Kept in the shell files directory, which every show of the group shares.
	 */
	private static final String SHELL_FILE = "shell.json";

	public interface ShellRefreshDelegate {
		void syncBegin(boolean firstSync, AsyncTask refreshTask, Dialog splashScreen);
		void syncComplete(boolean firstSync, boolean result, List<FMShow> shows);
	}

	public interface UpdateShowListDelegate {
		void showListUpdateComplete(List<FMShow> shows);
	}

	private static boolean inShell(Context ctx) {
		// An empty slug means a single-show app, where no per-show separation is done.
		return SyncEngine.slug(ctx).length() > 0;
	}

	private static String showKey(Context ctx) {
		String abbr = SyncEngine.abbreviation(ctx);
		// If no show abbreviation is set, the slug names the storage, which is where the group's
		// own data is kept.
		return abbr != null ? abbr : SyncEngine.slug(ctx);
	}

	/** Preferences of the current show. */
	public static SharedPreferences getSharedPreferences(Context ctx, String name, int mode) {
		if (inShell(ctx)) {
			// Preferences named "Prefs" for show ABC become "ABC_Prefs".
			return ctx.getSharedPreferences(showKey(ctx) + "_" + name, mode);
		}
		return ctx.getSharedPreferences(name, mode);
	}

	/** Preferences of the shell, shared by every show of the group (and by a single-show app). */
	public static SharedPreferences getShellSharedPreferences(Context ctx, String name, int mode) {
		return ctx.getSharedPreferences(name, mode);
	}

	/** Preferences of the app as a whole. */
	public static SharedPreferences getAppPreferences(Context ctx, String name, int mode) {
		return getShellSharedPreferences(ctx, name, mode);
	}

	public static File getShellFilesDir(Context ctx) {
		return ctx.getFilesDir();
	}

	private static File getShowDir(Context ctx, String abbr) {
		if (!inShell(ctx)) {
			return ctx.getFilesDir();
		}
		// Gives files/shows/ABC. mkdirs runs on every call, so the directory exists before any
		// file is written.
		File dir = new File(new File(ctx.getFilesDir(), "shows"), abbr);
		dir.mkdirs();
		return dir;
	}

	/** Files directory of the current show. */
	public static File getFilesDir(Context ctx) {
		return getShowDir(ctx, showKey(ctx));
	}

	public static File getDatabasePath(Context ctx, String name) {
		return getDatabasePath(ctx, name, showKey(ctx));
	}

	public static File getDatabasePath(Context ctx, String name, String abbr) {
		// In a shell the database file sits in the show's directory. Otherwise it is in the
		// platform database directory.
		File path = inShell(ctx) ? new File(getShowDir(ctx, abbr), name) : ctx.getDatabasePath(name);
		// The parent directory is created because it may not exist before the first database is
		// opened.
		path.getParentFile().mkdirs();
		return path;
	}

	/** True when this app was a single-show app whose data stayed in the platform database dir. */
	public static boolean isMSAUpgrade(Context ctx) {
		return getAppPreferences(ctx, "global_flags", Context.MODE_PRIVATE).getBoolean("msaUpgrade", false);
	}

	public static boolean isAbbrMSAUpgrade(Context ctx, String abbr) {
		return getAppPreferences(ctx, "global_flags", Context.MODE_PRIVATE).getBoolean("msaUpgrade_" + abbr, false);
	}

	public static String localizeString(Context ctx, String key) {
		// Looks the key up in the "Msa" caption context, with the key itself as the fallback text.
		return SyncEngine.localizeString(ctx, key, key, "Msa");
	}

	/** The group's shell data as last downloaded, or null. */
	public static JSONObject getShellData(Context ctx) {
		try {
			String text = SyncEngine.readFile(new File(getShellFilesDir(ctx), SHELL_FILE));
			// Both a missing file and unparseable text give null.
			return text != null ? new JSONObject(text) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** Downloads the shell data of the slug; returns it, or null when it could not be fetched. */
	public static JSONObject updateShellData(Context ctx) {
		try {
			String text = SyncEngine.httpGetString(SyncEngine.getServerUrl(ctx) + "/groups/" + SyncEngine.slug(ctx));
			if (text == null) {
				return null;
			}
			JSONObject data = new JSONObject(text);
			// The text is written only after it parses as JSON, so a bad response never replaces
			// the last good copy.
			SyncEngine.writeFile(new File(getShellFilesDir(ctx), SHELL_FILE), text.getBytes("UTF-8"));
			return data;
		} catch (Exception e) {
			SyncEngine.filterExceptions(e);
			return null;
		}
	}

	/** The entry of one show in the shell data's "shows" list. */
	public static JSONObject getShowData(Context ctx, String abbr) {
		JSONObject shell = getShellData(ctx);
		JSONArray shows = shell != null ? shell.optJSONArray("shows") : null;
		if (shows != null) {
			for (int i = 0; i < shows.length(); i++) {
				JSONObject show = shows.optJSONObject(i);
				if (show != null && show.optString("abbreviation").equals(abbr)) {
					return show;
				}
			}
		}
		return null;
	}

	private static JSONObject getShellAndroidVersions(Context ctx) {
		JSONObject shell = getShellData(ctx);
		return shell != null ? shell.optJSONObject("android") : null;
	}

	public static boolean isUpdateAvailable(Context ctx) {
		JSONObject versions = getShellAndroidVersions(ctx);
		// True when compareVersions of the app's version against the shell's android "version" is
		// negative. With no android object it is false.
		return versions != null && SyncEngine.compareVersions(SyncEngine.getFMVersion(ctx), versions.optString("version", null)) < 0;
	}

	public static boolean isUpdateRequired(Context ctx) {
		JSONObject versions = getShellAndroidVersions(ctx);
		// The same test against "required". Callers can use it to block older builds.
		return versions != null && SyncEngine.compareVersions(SyncEngine.getFMVersion(ctx), versions.optString("required", null)) < 0;
	}

	private static List<FMShow> getShowList(Context ctx) {
		List<FMShow> result = new ArrayList<FMShow>();
		JSONObject shell = getShellData(ctx);
		JSONArray shows = shell != null ? shell.optJSONArray("shows") : null;
		if (shows == null) {
			return result;
		}
		for (int i = 0; i < shows.length(); i++) {
			JSONObject s = shows.optJSONObject(i);
			FMShow show = new FMShow();
			show.abbreviation = s.optString("abbreviation");
			show.name = s.optString("name");
			show.group = s.optString("group");
			show.icon = s.optString("icon");
			show.description = s.optString("description", null);
			show.locked = s.optBoolean("locked", false);
			show.startDate = Calendar.getInstance();
			// The server sends seconds, and Calendar takes milliseconds, so 1700000000 becomes
			// 1700000000000.
			show.startDate.setTimeInMillis(s.optLong("startDate") * 1000L);
			show.endDate = Calendar.getInstance();
			show.endDate.setTimeInMillis(s.optLong("endDate") * 1000L);
			result.add(show);
		}
		return result;
	}

	/** Hands the show list to the delegate on the UI thread, downloading the shell data first when asked. */
	public static void updateShowList(final Context ctx, final boolean download, final UpdateShowListDelegate delegate) {
		// The background step reads shell.json after any download. The delegate is called on the
		// UI thread.
		new AsyncTask<Void, Void, List<FMShow>>() {
			@Override
			protected List<FMShow> doInBackground(Void... params) {
				if (download) {
					// The download's result is ignored. If it fails, the list comes from the last
					// stored shell data.
					updateShellData(ctx);
				}
				return getShowList(ctx);
			}

			@Override
			protected void onPostExecute(List<FMShow> shows) {
				if (delegate != null) {
					delegate.showListUpdateComplete(shows);
				}
			}
		}.execute();
	}

	/**
	 * Mails the user's notes of every show of the group, each under its show's name (the shows
	 * never opened on this device have none).
	 */
	public static void emailAllNotes(Context ctx) {
		StringBuilder body = new StringBuilder();
		for (FMShow show : getShowList(ctx)) {
			// Each show's notes live in <abbreviation>_user.sqlite3 in that show's own directory.
			File path = getDatabasePath(ctx, show.abbreviation + "_user.sqlite3", show.abbreviation);
			if (!path.exists()) {
				continue;
			}
			SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			Cursor c = db.rawQuery("SELECT linkedName, notes FROM userNotes WHERE notes IS NOT NULL ORDER BY date", null);
			// The show's name is written only when it has at least one note.
			if (c.getCount() > 0) {
				body.append("<b>").append(TextUtils.htmlEncode(show.name)).append("</b><br/>");
			}
			while (c.moveToNext()) {
				// A note linked to an item is prefixed with that item's name in italics.
				if (c.getString(0) != null && c.getString(0).length() > 0) {
					body.append("<i>").append(TextUtils.htmlEncode(c.getString(0))).append("</i>: ");
				}
				body.append(Utils.convertPlainTextToHtml(ctx, c.getString(1), Linkify.EMAIL_ADDRESSES)).append("<br/>");
			}
			c.close();
			db.close();
		}
		JSONObject shell = getShellData(ctx);
		// The subject is the group name and " - " before the localized "My Notes", or just "My
		// Notes" if no shell data is stored.
		Utils.startEmailIntent(ctx, (shell != null ? shell.optString("name") + " - " : "")
				+ SyncEngine.localizeString(ctx, "My Notes", "My Notes"), body.toString());
	}

	/**
	 * Refreshes the shell: its data, then the group's own screens, theme and database (synced like a
	 * show under the slug), and reports to the delegate. Afterwards a forced show is opened if the
	 * shell names one and openForcedShow is set.
	 */
	public static void refreshShell(final Activity activity, final ShellRefreshDelegate delegate, final boolean firstSync,
			boolean showSplash, final Page.ParentController controller, final boolean openForcedShow) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				// The task passes itself so the delegate can cancel it. No splash dialog is
				// passed.
				delegate.syncBegin(firstSync, this, null);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				if (updateShellData(activity) == null) {
					return false;
				}
				// Fails when the shell data or the group's data cannot be downloaded. A cancelled
				// task also reports false.
				return SyncEngine.downloadShowData(activity, true, null) && !isCancelled();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// The time of the attempt is stored even when the sync failed.
				getShellSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).edit().putLong("lastShellSync", System.currentTimeMillis()).commit();
				delegate.syncComplete(firstSync, result, getShowList(activity));
				if (openForcedShow) {
					// The task runs only after the delegate has been told the result.
					new ForcedShowTask(activity, controller).execute();
				}
			}
		}.execute();
	}

	/**
	 * Asks the server whether the group forces its users into one show (the shell data's
	 * settings.forcedShowCode, an abbreviation) and opens that show through LaunchScreen.
	 */
	public static class ForcedShowTask extends AsyncTask<Void, Void, String> {
		private final Activity activity;
		private final Page.ParentController controller;

		public ForcedShowTask(Activity activity, Page.ParentController controller) {
			this.activity = activity;
			this.controller = controller;
		}

		@Override
		protected String doInBackground(Void... params) {
			// Fetches fresh shell data so a newly set forced show is seen. If that fails, the
			// stored copy is used.
			JSONObject shell = updateShellData(activity);
			if (shell == null) {
				shell = getShellData(activity);
			}
			JSONObject settings = shell != null ? shell.optJSONObject("settings") : null;
			String forced = settings != null ? settings.optString("forcedShowCode", "") : "";
			return forced.length() > 0 ? forced : null;
		}

		@Override
		protected void onPostExecute(String abbr) {
			if (abbr == null || activity.isFinishing()) {
				return;
			}
			// The show is stored in the shell preferences, where LaunchScreen looks for the app's
			// show. forcedToShow in SlugPrefs records that the choice was forced.
			getShellSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", abbr).commit();
			activity.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE).edit().putBoolean("forcedToShow", true).commit();
			Intent i = new Intent(activity, LaunchScreen.class);
			i.putExtra("abbreviation", abbr);
			// A controller opens the screen inside its own pages. Otherwise a plain activity is
			// started.
			if (controller != null) {
				controller.launchActivity(i);
			} else {
				activity.startActivity(i);
			}
		}
	}
}
