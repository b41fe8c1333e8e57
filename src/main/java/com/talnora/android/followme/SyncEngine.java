/*
 * Manages one show's local copy of its server data and everything read from it. The show is picked
 * from the "Prefs" settings, and showKey names both the per-show JSON files and the data URLs.
 * Readers of the show record, theme and translations go through cachedJson, which parses each file
 * once and reparses it only when its modification stamp changes. A sync (SyncTask →
 * downloadShowData) fetches currentVersion, stages new files as ".new" beside their targets,
 * renames them into place, then caches remote resources and finally sends the user's information.
 * Shared static state: the cancel flag, the update flags, the sync log and the JSON cache.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.JsonReader;
import android.widget.EditText;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.PlaceWatermark;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.orshow.R;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The show's data: which show (the "Prefs" settings), its server, and the files a sync downloads
 * from it — the SQLite database (at FMDatabase.getDatabasePath), the show record, the theme JSON,
 * the translations and the theme's resources — and everything the app reads from them.
 *
 * Server protocol, on getServerUrl: GET /api/{abbr}/data/currentVersion gives
 * {"version", "size", "serverTime", "android": {"version", "required"}}; GET /api/{abbr}/data/show,
 * /database, /theme, /translations and /people give the files; resources are absolute URLs in the
 * theme and show record. POST /api/{abbr}/users sends the user's information and answers {"fmid"}.
 * GET /{abbr}/unlock/{code}?feature=name answers {"result": "OK", "features": [...]} on success.
 */
public class SyncEngine {

	public interface Delegate {
		void syncDone();
	}

	public interface ProgressDelegate {
		void updateStatus(String status);
		void setMaxProgress(int max);
		void setCurrentProgress(int progress);
	}

	public interface UnlockDelegate {
		void unlockFinished(Context ctx, Boolean success, String[] newFeatures);
	}

	/**
	 * Other threads set it to stop a sync. It is checked between downloaded kinds, between
	 * resources and on every buffer of a download, and SyncTask sets it back to false when it
	 * starts.
	 */
	public static volatile boolean cancelled = false;

	private static ProgressDelegate progressDelegate;
	/**
	 * Set to false at the start of every sync and to true only after new data is installed.
	 */
	private static boolean downloadedUpdates = false;
	/**
	 * Both flags are recomputed on every successful currentVersion fetch and are false until then.
	 */
	private static boolean updateAvailable = false;
	private static boolean updateRequired = false;
	private static final StringBuilder syncLog = new StringBuilder();

	/**
	 * Keyed by absolute file path; a parse failure is cached as null. jsonCacheStamp keeps each
	 * path's lastModified XOR length. Both maps are only touched inside the synchronized
	 * cachedJson and clearJsonCache.
	 */
	private static final Map<String, Object> jsonCache = new LinkedHashMap<String, Object>();
	private static final Map<String, Long> jsonCacheStamp = new LinkedHashMap<String, Long>();

	// ---------------------------------------------------------------- which show, which server

	private static SharedPreferences prefs(Context ctx) {
		return ShellUtils.getShellSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
	}

	/** The show's abbreviation; null when none is chosen yet (a group's shell, or a developer build). */
	public static String abbreviation(Context ctx) {
		SharedPreferences p = prefs(ctx);
		// A stored abbreviation always wins, even in a group's shell or a debuggable build.
		if (p.contains("fm_abbreviation")) {
			return p.getString("fm_abbreviation", null);
		}
		// Without a stored one, a group slug or a debuggable build means no show is chosen; only a
		// plain single-show release falls back on the bundled default.
		if (slug(ctx).length() > 0 || isDevMode(ctx)) {
			return null;
		}
		return ctx.getString(R.string.default_show);
	}

	/** The group slug of a multi-show app, "" for a single show. */
	public static String slug(Context ctx) {
		return prefs(ctx).getString("fm_slug", "");
	}

	public static String urlscheme(Context ctx) {
		return prefs(ctx).getString("urlscheme", ctx.getString(R.string.fm_shortcode));
	}

	public static String getServerUrl(Context ctx) {
		SharedPreferences p = prefs(ctx);
		String url;
		if (p.getBoolean("staging", false)) {
			url = p.getString("customStagingAPIUrl", "");
			if (url.length() == 0) {
				url = ctx.getString(R.string.server_m_url_staging);
			}
		} else {
			url = ctx.getString(R.string.server_m_url);
		}
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	private static String showKey(Context ctx) {
		String abbr = abbreviation(ctx);
		// Files and data URLs fall back on the group slug when no show is chosen, so a shell's
		// data is kept apart from each show's.
		return abbr != null ? abbr : slug(ctx);
	}

	/** A debuggable build: it asks which show and server to use. */
	public static boolean isDevMode(Context ctx) {
		return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean isExhibitorDevice(Context ctx) {
		return ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getBoolean("exhibitorDevice", false);
	}

	// ---------------------------------------------------------------- device and user

	public static String getFMVersion(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getDeviceId(Context ctx) {
		String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id != null ? id : Installation.id(ctx);
	}

	public static String getDeviceBrand() {
		return Build.BRAND;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static int getScreenWidth(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context ctx) {
		return ctx.getResources().getDisplayMetrics().heightPixels;
	}

	public static String getFmid(Context ctx) {
		return ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("FMID", "");
	}

	/** The user's language: the one chosen in the app, else the device's. */
	public static String getLanguage(Context ctx) {
		return ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("language", Locale.getDefault().getLanguage());
	}

	// ---------------------------------------------------------------- local files

	private static File showFile(Context ctx, String kind) {
		// For show key "abc" and kind "theme", this is "abc_theme.json" in the app's files
		// directory.
		return new File(ShellUtils.getFilesDir(ctx), showKey(ctx) + "_" + kind + ".json");
	}

	private static File resourcesDir(Context ctx) {
		File dir = new File(ShellUtils.getFilesDir(ctx), "resources");
		// The directory is created on every call, so callers may write into it straight away.
		dir.mkdirs();
		return dir;
	}

	static String readFile(File f) throws IOException {
		if (!f.exists()) {
			return null;
		}
		InputStream in = new FileInputStream(f);
		try {
			return new String(Utils.readAll(in), "UTF-8");
		} finally {
			in.close();
		}
	}

	/** Writes through a temporary file, so a reader never sees half a file. */
	static void writeFile(File f, byte[] data) throws IOException {
		// The data goes to "<name>.tmp" first and is renamed over the target only once fully
		// written. A failed write throws before the rename, leaving the old file in place.
		File tmp = new File(f.getPath() + ".tmp");
		OutputStream out = new FileOutputStream(tmp);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		if (!tmp.renameTo(f)) {
			throw new IOException("Cannot move " + tmp + " to " + f);
		}
	}

	/** Parses a JSON file once and keeps it until the file changes; null when missing or invalid. */
	private static synchronized Object cachedJson(File f) {
		String key = f.getAbsolutePath();
		if (!f.exists()) {
			jsonCache.remove(key);
			return null;
		}
		// If the time or size changes, the stamp normally changes and the file is parsed again; an
		// equal stamp reuses the cached value without reading the file.
		Long stamp = f.lastModified() ^ f.length();
		if (!stamp.equals(jsonCacheStamp.get(key))) {
			Object value = null;
			try {
				String text = readFile(f);
				// The first non-blank character decides the type: "[" gives a JSONArray, anything
				// else is parsed as an object.
				value = text.trim().startsWith("[") ? new JSONArray(text) : new JSONObject(text);
			} catch (Exception e) {
				addToSyncLog("Cannot read " + f.getName() + ": " + e);
			}
			// A file that failed to parse is stored as null under its stamp, so it is not reread
			// until it changes.
			jsonCache.put(key, value);
			jsonCacheStamp.put(key, stamp);
		}
		return jsonCache.get(key);
	}

	private static synchronized void clearJsonCache() {
		jsonCache.clear();
		jsonCacheStamp.clear();
	}

	// ---------------------------------------------------------------- the show record

	public static JSONObject getShowRecord(Context ctx) {
		return getShowRecord(ctx, false, false);
	}

	/**
	 * The show record. With refresh it is downloaded first; with save the download replaces the
	 * stored record (otherwise only a missing record is stored).
	 */
	public static JSONObject getShowRecord(Context ctx, boolean refresh, boolean save) {
		File f = showFile(ctx, "show");
		if (refresh) {
			try {
				String text = httpGetString(dataUrl(ctx, "show"));
				// Without save, a download is written only when no record is stored yet. Parsing
				// it first means text that is not a JSON object throws and never overwrites the
				// stored record.
				if (text != null && (save || !f.exists())) {
					new JSONObject(text);
					writeFile(f, text.getBytes("UTF-8"));
					// The cache is dropped so the next read parses the file just written,
					// regardless of stamps.
					clearJsonCache();
				}
			} catch (Exception e) {
				filterExceptions(e);
			}
		}
		// When the download fails, this still returns the stored record, or null if there is none
		// or it is not an object.
		Object o = cachedJson(f);
		return o instanceof JSONObject ? (JSONObject) o : null;
	}

	private static JSONObject getFeatures(Context ctx) {
		JSONObject show = getShowRecord(ctx);
		JSONObject features = show != null ? show.optJSONObject("features") : null;
		return features != null ? features : new JSONObject();
	}

	public static String getShowName(Context ctx) {
		JSONObject show = getShowRecord(ctx);
		return show != null ? show.optString("name", "") : "";
	}

	/** The show record's endDate (epoch seconds), else the show database's. */
	public static Date getShowEndDate(Context ctx) {
		JSONObject show = getShowRecord(ctx);
		if (show != null && show.has("endDate")) {
			// endDate holds seconds, and Date wants milliseconds, hence the factor of 1000.
			return new Date(show.optLong("endDate") * 1000L);
		}
		return FMDatabase.getShowEndDate(ctx);
	}

	public static boolean isFeatureEnabled(Context ctx, String name, boolean defaultValue) {
		return getFeatures(ctx).optBoolean(name, defaultValue);
	}

	public static int getFeatureIntNamed(Context ctx, String name, int defaultValue) {
		return getFeatures(ctx).optInt(name, defaultValue);
	}

	/** The named feature value when it is a number above zero, else the default. */
	public static float positiveFloatNamed(Context ctx, String name, float defaultValue) {
		double value = getFeatures(ctx).optDouble(name, defaultValue);
		// A zero, negative or non-numeric value gives the default; 2.5 gives 2.5f and -1 gives the
		// default.
		return value > 0 ? (float) value : defaultValue;
	}

	private static Set<String> unlockedFeatures(Context ctx) {
		// The set from getStringSet is copied because callers add to it, and the set Android
		// returns must not be modified.
		return new HashSet<String>(ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE)
				.getStringSet("unlockedFeatures", new HashSet<String>()));
	}

	/**
	 * Locked when the show record's "lockedFeatures" says so (the default where it names nothing)
	 * and no unlock code has opened it.
	 */
	public static boolean isFeatureLocked(Context ctx, String feature, boolean defaultValue) {
		JSONObject show = getShowRecord(ctx);
		JSONObject locked = show != null ? show.optJSONObject("lockedFeatures") : null;
		boolean isLocked = locked != null ? locked.optBoolean(feature, defaultValue) : defaultValue;
		// For example, with {"lockedFeatures": {"maps": true}}, "maps" is locked until an unlock
		// code has added "maps" to "unlockedFeatures". A feature the record does not name takes
		// defaultValue.
		return isLocked && !unlockedFeatures(ctx).contains(feature);
	}

	// ---------------------------------------------------------------- translations

	public static String localizeString(Context ctx, String key) {
		return localizeString(ctx, key, key, null);
	}

	public static String localizeString(Context ctx, String key, String defaultValue) {
		return localizeString(ctx, key, defaultValue, null);
	}

	/**
	 * The translation of key in the user's language: "{captionContext}key" first, then key; the
	 * default where the show has none. A %%word%% in it becomes word's translation, as in templates
	 * ("All %%Products%%").
	 */
	public static String localizeString(Context ctx, String key, String defaultValue, String captionContext) {
		if (key == null) {
			return defaultValue;
		}
		Object o = cachedJson(showFile(ctx, "translations"));
		// The translations file maps each language code to its own object of strings; a missing
		// language leaves the default.
		JSONObject strings = o instanceof JSONObject ? ((JSONObject) o).optJSONObject(getLanguage(ctx)) : null;
		String value = defaultValue;
		if (strings != null) {
			// With caption context "X" and key "Save", "{X}Save" is tried first, then "Save".
			if (captionContext != null && strings.has("{" + captionContext + "}" + key)) {
				value = strings.optString("{" + captionContext + "}" + key);
			} else if (strings.has(key)) {
				value = strings.optString(key);
			}
		}
		// Only a result that contains "%%" is expanded, so plain strings skip the template pass.
		return value != null && value.contains("%%") ? localizeTemplate(ctx, value, captionContext) : value;
	}

	/** Replaces every %%text%% of a template by its translation (the text itself where none). */
	public static String localizeTemplate(Context ctx, String tpl, String captionContext) {
		if (tpl == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// The -1 limit keeps trailing empty parts, so even indexes are literal text and odd ones
		// are words. "All %%Products%%" splits into "All ", "Products", "", and only "Products" is
		// translated.
		String[] parts = tpl.split("%%", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i % 2 == 0) {
				sb.append(parts[i]);
			} else if (i == parts.length - 1) {
				// An odd part that is also the last one has no closing marker. For "a%%b" this
				// puts "%%b" back as written.
				sb.append("%%").append(parts[i]);
			} else {
				// Each word goes back through localizeString in the same caption context, with the
				// word itself as its default.
				sb.append(localizeString(ctx, parts[i], parts[i], captionContext));
			}
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- theme

	private static JSONObject getTheme(Context ctx) {
		Object o = cachedJson(showFile(ctx, "theme"));
		return o instanceof JSONObject ? (JSONObject) o : null;
	}

	private static JSONObject themeDefaults(Context ctx) {
		JSONObject theme = getTheme(ctx);
		JSONObject d = theme != null ? theme.optJSONObject("defaults") : null;
		return d != null ? d : new JSONObject();
	}

	private static JSONObject themeObject(Context ctx, String idString) {
		JSONObject theme = getTheme(ctx);
		JSONObject objects = theme != null ? theme.optJSONObject("objects") : null;
		return (objects != null && idString != null) ? objects.optJSONObject(idString) : null;
	}

	public static boolean hasValidThemeJson(Context ctx) {
		JSONObject theme = getTheme(ctx);
		return theme != null && theme.optJSONObject("defaults") != null;
	}

	/** A reader over the theme JSON file; null when there is none. */
	public static JsonReader getThemeJson(Context ctx) {
		try {
			// The caller owns the reader and must close it; a missing file raises
			// FileNotFoundException and gives null.
			return new JsonReader(new InputStreamReader(new FileInputStream(showFile(ctx, "theme")), "UTF-8"));
		} catch (IOException e) {
			return null;
		}
	}

	/** The legacy template data: header, footer, templates and resources. */
	public static String getThemeData(Context ctx) {
		JSONObject d = themeDefaults(ctx);
		JSONObject data = new JSONObject();
		try {
			data.put("header", d.optString("header"));
			data.put("footer", d.optString("footer"));
			// "templates" and "resources" are always present in the result, as empty objects when
			// the theme has none.
			data.put("templates", d.optJSONObject("templates") != null ? d.optJSONObject("templates") : new JSONObject());
			data.put("resources", d.optJSONObject("resources") != null ? d.optJSONObject("resources") : new JSONObject());
		} catch (Exception e) {
			filterExceptions(e);
		}
		return data.toString();
	}

	/** The legacy template data with header and footer localized in the caption context. */
	public static String getThemeData(Context ctx, String captionContext) {
		try {
			JSONObject data = new JSONObject(getThemeData(ctx));
			data.put("header", localizeTemplate(ctx, data.optString("header"), captionContext));
			data.put("footer", localizeTemplate(ctx, data.optString("footer"), captionContext));
			return data.toString();
		} catch (Exception e) {
			// If the JSON cannot be rebuilt, the data is returned with header and footer
			// unlocalized.
			return getThemeData(ctx);
		}
	}

	public static String getThemeTemplate(Context ctx, String templateName) {
		JSONObject templates = themeDefaults(ctx).optJSONObject("templates");
		return templates != null ? templates.optString(templateName, null) : null;
	}

	public static String getThemeCSS(Context ctx) {
		return themeDefaults(ctx).optString("css", "");
	}

	public static String getDefaultThemeCss(Context ctx) {
		return getThemeCSS(ctx);
	}

	/** The default CSS followed by that of the object (session, book, tour stop...) with this id. */
	public static String getObjectThemeCss(Context ctx, String idString) {
		JSONObject object = themeObject(ctx, idString);
		// The object's CSS comes after the defaults, so its rules win over default rules of equal
		// specificity.
		return getDefaultThemeCss(ctx) + (object != null ? object.optString("css", "") : "");
	}

	public static Map<String, ThemeVariable> getThemeVariables(Context ctx) {
		Map<String, ThemeVariable> result = new LinkedHashMap<String, ThemeVariable>();
		JSONObject vars = themeDefaults(ctx).optJSONObject("variables");
		if (vars != null) {
			Iterator<String> keys = vars.keys();
			while (keys.hasNext()) {
				String name = keys.next();
				// Each raw string becomes a ThemeVariable in the order keys() yields, and the map
				// keeps that order.
				result.put(name, new ThemeVariable(vars.optString(name)));
			}
		}
		return result;
	}

	public static ThemeVariable getThemeVariable(Context ctx, String name) {
		// The whole map is rebuilt on each call.
		return getThemeVariables(ctx).get(name);
	}

	private static String themeValue(Context ctx, String name, String idString) {
		JSONObject object = themeObject(ctx, idString);
		JSONObject vars = object != null ? object.optJSONObject("variables") : null;
		// Lookup order: the object's own variables, then the default variables, then the default
		// resources; null when none has the name.
		if (vars != null && vars.has(name)) {
			return vars.optString(name);
		}
		vars = themeDefaults(ctx).optJSONObject("variables");
		if (vars != null && vars.has(name)) {
			return vars.optString(name);
		}
		JSONObject resources = themeDefaults(ctx).optJSONObject("resources");
		return resources != null ? resources.optString(name, null) : null;
	}

	public static String getThemeResourceUrl(Context ctx, String name) {
		return getThemeResourceUrl(ctx, name, null);
	}

	/**
	 * The URL of a theme resource or variable (an object's own first): the cached file as a file://
	 * URL, else the remote URL; a value that is no URL (a colour...) as it is; "" when unknown.
	 */
	public static String getThemeResourceUrl(Context ctx, String name, String idString) {
		String value = themeValue(ctx, name, idString);
		if (value == null) {
			return "";
		}
		// Values that are not http(s), such as a colour, are returned unchanged.
		if (!isRemoteUrl(value)) {
			return value;
		}
		String path = cachedFileURL(ctx, getResourceFileName(value));
		return path != null ? "file://" + path : value;
	}

	/** The local path (no scheme) of a resource of the legacy template data. */
	public static String getThemeResourceUrlLegacy(Context ctx, String key) {
		JSONObject resources = themeDefaults(ctx).optJSONObject("resources");
		String url = resources != null ? resources.optString(key, "") : "";
		// The path is computed whether or not the file has been downloaded.
		return new File(resourcesDir(ctx), getResourceFileName(url)).getAbsolutePath();
	}

	private static JSONObject metrics(Context ctx, String kind, String name) {
		JSONObject metrics = themeDefaults(ctx).optJSONObject("metrics");
		JSONObject group = metrics != null ? metrics.optJSONObject(kind) : null;
		return group != null ? group.optJSONObject(name) : null;
	}

	/** The theme's layout metrics for lists of this name (table, row, section-header...). */
	public static JSONObject getListMetrics(Context ctx, String name) {
		return metrics(ctx, "lists", name);
	}

	/** The theme's layout metrics for menus of this name (table, row, item-container...). */
	public static JSONObject getMenuMetrics(Context ctx, String name) {
		return metrics(ctx, "menus", name);
	}

	// ---------------------------------------------------------------- resources and images

	private static boolean isRemoteUrl(String s) {
		return s.startsWith("http://") || s.startsWith("https://");
	}

	/** The local file name a resource URL is cached under: an MD5 of the URL with its extension. */
	public static String getResourceFileName(String url) {
		String ext = "";
		String path = Uri.parse(url).getPath();
		// An extension counts only when the last dot comes after the last slash. "/img/logo.png"
		// keeps ".png", while "/v1.2/logo" keeps none; the query is not part of getPath.
		if (path != null && path.lastIndexOf('.') > path.lastIndexOf('/')) {
			ext = path.substring(path.lastIndexOf('.'));
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Each digest byte becomes two lowercase hex digits, so the name is 32 characters
				// plus the extension.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString() + ext;
		} catch (Exception e) {
			// If MD5 or UTF-8 is unavailable, the hex String hash code is used instead.
			return Integer.toHexString(url.hashCode()) + ext;
		}
	}

	/** The local path of a cached resource, or null when it is not cached. */
	public static String cachedFileURL(Context ctx, String fileName) {
		File f = new File(resourcesDir(ctx), fileName);
		return f.exists() ? f.getAbsolutePath() : null;
	}

	/** Downloads a resource into the cache (blocking); true when it is cached. */
	public static boolean cacheResource(Context ctx, String url) {
		File f = new File(resourcesDir(ctx), getResourceFileName(url));
		try {
			// A file already under this name is never downloaded again, so changed content must
			// arrive under a new URL to be fetched.
			return f.exists() || httpGetToFile(url, f);
		} catch (Exception e) {
			addToSyncLog("Resource " + url + " failed: " + e);
			return false;
		}
	}

	/** A launch or sponsor graphic of the show record, scaled to the screen; null when not available. */
	public static Bitmap fullScreenImage(Context ctx, String name, JSONObject graphics, boolean download) {
		String url = graphics != null ? graphics.optString(name, "") : "";
		if (!isRemoteUrl(url)) {
			return null;
		}
		if (download) {
			// The download result is not used; the cache check below decides whether there is an
			// image.
			cacheResource(ctx, url);
		}
		String path = cachedFileURL(ctx, getResourceFileName(url));
		if (path == null) {
			return null;
		}
		BitmapFactory.Options o = new BitmapFactory.Options();
		// The first decode only reads the image size, so the sample size can be chosen before the
		// full decode.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		o.inSampleSize = sampleSize(ctx, o.outWidth, o.outHeight);
		o.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, o);
	}

	/** The graphic as bundled with the app (assets/cache/{resource file name}), for the first launch. */
	public static Bitmap initialLaunchImage(Context ctx, String name, JSONObject graphics) {
		String url = graphics != null ? graphics.optString(name, "") : "";
		if (!isRemoteUrl(url)) {
			return null;
		}
		try {
			InputStream in = ctx.getAssets().open("cache/" + getResourceFileName(url));
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	private static int sampleSize(Context ctx, int w, int h) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		int sample = 1;
		// The sample doubles while the halved image still covers the screen in both directions.
		// For 4320×7680 on a 1080×1920 screen, 2 and then 4 qualify but 8 does not, so the image
		// decodes at 1080×1920.
		while (w / (sample * 2) >= dm.widthPixels && h / (sample * 2) >= dm.heightPixels) {
			sample *= 2;
		}
		return sample;
	}

	// ---------------------------------------------------------------- sync log and errors

	public static void addToSyncLog(String message) {
		synchronized (syncLog) {
			// A new formatter is made per message, since SimpleDateFormat is not thread-safe.
			syncLog.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()))
					.append(": ").append(message).append('\n');
		}
	}

	public static String getSyncLog() {
		synchronized (syncLog) {
			return syncLog.toString();
		}
	}

	/** Reports an exception unless it is only a failed network connection. */
	public static void filterExceptions(Throwable e) {
		e.printStackTrace();
		// Network and file errors (IOException) only go to the sync log; everything else is
		// reported to Rollbar.
		if (e instanceof IOException) {
			addToSyncLog(e.toString());
		} else {
			Rollbar.reportException(e);
		}
	}

	// ---------------------------------------------------------------- storage

	/** Free bytes on the partition that holds the app's files. */
	public static long getStorageSpace() {
		Context ctx = LaunchScreen.getContext();
		// The data directory is used when LaunchScreen gives no context.
		return getStorageSpace((ctx != null ? ctx.getFilesDir() : Environment.getDataDirectory()).getPath());
	}

	public static long getStorageSpace(String path) {
		return new File(path).getUsableSpace();
	}

	/** The size of the show database as the server last reported it. */
	public static long getDatabaseSize(Context ctx) {
		return ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getLong("databaseSize", 0);
	}

	public static long getLocalDatabaseSize(Context ctx) {
		return FMDatabase.getDatabasePath(ctx).length();
	}

	// ---------------------------------------------------------------- network half

	static String dataUrl(Context ctx, String what) {
		return getServerUrl(ctx) + "/api/" + showKey(ctx) + "/data/" + what;
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		// 15 s to connect, and 60 s allowed for each read.
		conn.setReadTimeout(60000);
		return conn;
	}

	/** The body of a GET, or null when the server does not answer 200. */
	static String httpGetString(String url) throws IOException {
		HttpURLConnection conn = open(url);
		try {
			if (conn.getResponseCode() != 200) {
				addToSyncLog("GET " + url + ": HTTP " + conn.getResponseCode());
				return null;
			}
			return new String(Utils.readAll(conn.getInputStream()), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	static boolean httpGetToFile(String url, File f) throws IOException {
		HttpURLConnection conn = open(url);
		try {
			if (conn.getResponseCode() != 200) {
				addToSyncLog("GET " + url + ": HTTP " + conn.getResponseCode());
				return false;
			}
			// The body goes to "<name>.part" and is renamed to the final name only after a
			// complete download. A cancelled or broken transfer therefore never leaves a file that
			// f.exists or cachedFileURL would take as cached.
			File tmp = new File(f.getPath() + ".part");
			OutputStream out = new FileOutputStream(tmp);
			InputStream in = conn.getInputStream();
			try {
				byte[] buf = new byte[16384];
				for (int n; (n = in.read(buf)) > 0;) {
					// Checked on every 16 KB buffer, so a cancel stops a large download within one
					// read.
					if (cancelled) {
						throw new IOException("Cancelled");
					}
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			// The result is true only if the completed file could be moved to its final name.
			return tmp.renameTo(f);
		} finally {
			conn.disconnect();
		}
	}

	private static String httpPostJson(String url, JSONObject body) throws IOException {
		HttpURLConnection conn = open(url);
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Non-200 answers give null without a sync log entry.
			if (conn.getResponseCode() != 200) {
				return null;
			}
			return new String(Utils.readAll(conn.getInputStream()), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/** Compares dotted version numbers; an unknown version compares as equal. */
	static int compareVersions(String a, String b) {
		if (a == null || b == null) {
			return 0;
		}
		// Parts are compared numerically and missing parts count as 0: "2.10" beats "2.9", and
		// "1.2" equals "1.2.0".
		String[] pa = a.split("\\."), pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int x = i < pa.length ? parseIntOr(pa[i]) : 0;
			int y = i < pb.length ? parseIntOr(pb[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	private static int parseIntOr(String s) {
		try {
			// Everything from the first non-digit on is dropped, so "1b" reads as 1. A part
			// starting with a non-digit becomes "" and so 0.
			return Integer.parseInt(s.replaceAll("[^0-9].*$", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Fetches currentVersion and keeps what it says: server time, database size, app versions. */
	private static JSONObject fetchCurrentVersion(Context ctx) {
		try {
			String text = httpGetString(dataUrl(ctx, "currentVersion"));
			if (text == null) {
				return null;
			}
			JSONObject v = new JSONObject(text);
			SharedPreferences.Editor e = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit();
			// serverTime is stored only when present, because getLong would throw on a missing
			// value; both values are committed together below.
			if (v.has("serverTime")) {
				e.putLong("serverTime", v.getLong("serverTime"));
			}
			e.putLong("databaseSize", v.optLong("size", 0)).commit();
			JSONObject android = v.optJSONObject("android");
			String mine = getFMVersion(ctx);
			// An unknown version on either side compares equal, so a missing "android" entry or a
			// null app version leaves both flags false.
			updateAvailable = android != null && compareVersions(mine, android.optString("version", null)) < 0;
			updateRequired = android != null && compareVersions(mine, android.optString("required", null)) < 0;
			return v;
		} catch (Exception e) {
			filterExceptions(e);
			return null;
		}
	}

	/** Asks the server for the current app versions (blocking; run off the UI thread). */
	public static void checkForUpdate(final Context ctx) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				fetchCurrentVersion(ctx);
			}
		});
		t.start();
		try {
			// The caller waits at most 20 s. If the fetch outlasts that, it goes on in the
			// background and may set the flags later. An interrupt is re-flagged so the caller can
			// still see it.
			t.join(20000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static boolean isUpdateAvailable() {
		return updateAvailable;
	}

	public static boolean isUpdateRequired() {
		return updateRequired;
	}

	public static boolean isAmazonInstall(Context ctx) {
		return "com.amazon.venezia".equals(ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName()));
	}

	/** Whether a market app can open this app's page. */
	public static boolean checkIfMarketAccess(Context ctx) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.getPackageName()));
		return !ctx.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/** Whether the last sync downloaded a new version of the show's data. */
	public static boolean downloadedUpdates() {
		return downloadedUpdates;
	}

	public static void setProgressDelegate(Context ctx, ProgressDelegate delegate) {
		progressDelegate = delegate;
	}

	/** Downloads the show's data whatever its version. */
	public static void sync(Context ctx, Delegate delegate, boolean silent, boolean download) {
		// Force is always true here, so the data is downloaded even when its version is unchanged.
		new SyncTask(ctx, delegate, silent, true).execute();
	}

	/** Downloads the show's data when the server has a newer version, or when asked to. */
	public static void autosync(Context ctx, Delegate delegate, boolean silent, boolean download) {
		// The download argument becomes force; without it, only a new version or missing data
		// triggers a download.
		new SyncTask(ctx, delegate, silent, download).execute();
	}

	interface Progress {
		void step(String status, int current, int max);
	}

	/**
	 * Implementing Progress turns downloadShowData's steps into publishProgress calls, which reach
	 * the UI thread in onProgressUpdate.
	 */
	private static class SyncTask extends AsyncTask<Void, Object, Void> implements Progress {
		private final Context ctx;
		private final Delegate delegate;
		private final boolean silent;
		private final boolean force;

		SyncTask(Context ctx, Delegate delegate, boolean silent, boolean force) {
			this.ctx = ctx;
			this.delegate = delegate;
			this.silent = silent;
			this.force = force;
		}

		public void step(String status, int current, int max) {
			// The values are packed as status, current, max, and onProgressUpdate unpacks them by
			// these positions.
			publishProgress(status, current, max);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Clearing the flags first stops a cancel or result left from an earlier sync from
			// affecting this one.
			cancelled = false;
			downloadedUpdates = false;
			if (downloadShowData(ctx, force, this)) {
				// User information is sent only when downloadShowData reports the data is current.
				sendUserInformation(ctx); // each sync of the show sends the user's information; a fresh install gets its fmid
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			if (!silent && progressDelegate != null) {
				progressDelegate.setMaxProgress((Integer) values[2]);
				progressDelegate.setCurrentProgress((Integer) values[1]);
				progressDelegate.updateStatus((String) values[0]);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			if (delegate != null) {
				// The delegate is told when the task ends, whether the sync succeeded or not.
				delegate.syncDone();
			}
		}
	}

	private static boolean hasLocalData(Context ctx) {
		// Local data counts as present only if the database, a theme with "defaults" and a show
		// record all exist.
		return FMDatabase.getDatabasePath(ctx).exists() && hasValidThemeJson(ctx) && getShowRecord(ctx) != null;
	}

	/**
	 * The sync itself (blocking): checks the data version and, when it changed, is missing or
	 * force is set, downloads show record, theme, translations and database, installs them
	 * together, then caches the theme's and show record's resources, the map sponsors' logos and the
	 * tour stops' images. True when the show's data is current afterwards.
	 */
	static boolean downloadShowData(Context ctx, boolean force, Progress progress) {
		SharedPreferences p = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		addToSyncLog("Sync of " + showKey(ctx) + " from " + getServerUrl(ctx));
		report(progress, localizeString(ctx, "Checking for updates", "Checking for updates"), 0, 1);
		JSONObject version = fetchCurrentVersion(ctx);
		if (version == null) {
			addToSyncLog("No version information from the server.");
			return false;
		}
		String dataVersion = version.optString("version");
		// For example, if stored "42" matches server "42", all local files exist and force is
		// false, nothing is downloaded; any difference triggers the full download.
		boolean fresh = !force && dataVersion.equals(p.getString("dataVersion", null)) && hasLocalData(ctx);
		if (!fresh) {
			// The flag stays true if the download fails or is cancelled, and is cleared only after
			// everything is installed.
			p.edit().putBoolean("sync_incomplete", true).commit();
			String[] kinds = { "show", "theme", "translations", "database" };
			List<File[]> staged = new ArrayList<File[]>();
			// There is one progress step per kind plus one for resources, so max is 5.
			int max = kinds.length + 1;
			try {
				for (int i = 0; i < kinds.length; i++) {
					if (cancelled) {
						addToSyncLog("Sync cancelled.");
						return false;
					}
					report(progress, localizeString(ctx, "Downloading Updates", "Downloading Updates"), i, max);
					File target = "database".equals(kinds[i]) ? FMDatabase.getDatabasePath(ctx) : showFile(ctx, kinds[i]);
					File tmp = new File(target.getPath() + ".new");
					// A failed download returns at once. The finally block deletes the staged
					// files and leaves the installed ones untouched.
					if (!httpGetToFile(dataUrl(ctx, kinds[i]), tmp)) {
						return false;
					}
					staged.add(new File[] { tmp, target });
				}
				// This runs only after all four kinds are staged, and before any file is moved
				// into place.
				FMDatabase.resetDatabase();
				for (File[] f : staged) {
					if (!f[0].renameTo(f[1])) {
						throw new IOException("Cannot install " + f[1]);
					}
				}
			} catch (Exception e) {
				filterExceptions(e);
				return false;
			} finally {
				// After success the staged files have been renamed, so these deletes find nothing;
				// after a failure they remove the leftovers.
				for (File[] f : staged) {
					f[0].delete();
				}
				// Readers must parse the newly installed files, not the old cached ones.
				clearJsonCache();
			}
			FMDatabase.clearTimeZoneCache();
			downloadedUpdates = true;
			JSONObject show = getShowRecord(ctx);
			ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putBoolean("locked", show != null && show.optBoolean("locked", false)).commit();
			// dataVersion is stored before resources are cached, so a failure while caching them
			// does not make the next sync download the data again.
			p.edit().putString("dataVersion", dataVersion).putBoolean("sync_incomplete", false).commit();
			addToSyncLog("Installed data version " + dataVersion);
			// Resources are reported as step 4 of 5.
			report(progress, localizeString(ctx, "Downloading Resources", "Downloading Resources"), kinds.length, max);
			cacheAllResources(ctx);
			PlaceWatermark.cacheSponsorLogos(ctx);
			GuidedToursHelper.cacheTourStopImages(ctx);
		}
		// This runs on every successful sync, including ones that downloaded nothing.
		if (FMDatabase.isValidDatabase(ctx)) {
			FMDatabase.unlockAbstracts(ctx);
		}
		p.edit().putLong("lastSync", System.currentTimeMillis()).commit();
		report(progress, localizeString(ctx, "Done", "Done"), 1, 1);
		return true;
	}

	private static void report(Progress progress, String status, int current, int max) {
		if (progress != null) {
			progress.step(status, current, max);
		}
	}

	/** Caches every URL among the theme's variables and resources and the show record's graphics. */
	private static void cacheAllResources(Context ctx) {
		List<String> urls = new ArrayList<String>();
		JSONObject d = themeDefaults(ctx);
		collectUrls(d.optJSONObject("variables"), urls);
		collectUrls(d.optJSONObject("resources"), urls);
		JSONObject theme = getTheme(ctx);
		JSONObject objects = theme != null ? theme.optJSONObject("objects") : null;
		if (objects != null) {
			Iterator<String> keys = objects.keys();
			while (keys.hasNext()) {
				JSONObject o = objects.optJSONObject(keys.next());
				collectUrls(o != null ? o.optJSONObject("variables") : null, urls);
			}
		}
		JSONObject show = getShowRecord(ctx);
		collectUrls(show != null ? show.optJSONObject("graphics") : null, urls);
		for (String url : urls) {
			if (cancelled) {
				return;
			}
			cacheResource(ctx, url);
		}
	}

	private static void collectUrls(JSONObject o, List<String> urls) {
		if (o == null) {
			return;
		}
		Iterator<String> keys = o.keys();
		while (keys.hasNext()) {
			String v = o.optString(keys.next());
			// Only http(s) values are kept, each URL once.
			if (isRemoteUrl(v) && !urls.contains(v)) {
				urls.add(v);
			}
		}
	}

	/** Removes the show's downloaded data, so the next start downloads it anew. */
	public static void purgeBadData(Context ctx) {
		FMDatabase.resetDatabase();
		FMDatabase.getDatabasePath(ctx).delete();
		for (String kind : new String[] { "show", "theme", "translations" }) {
			showFile(ctx, kind).delete();
		}
		// Without a stored dataVersion, the next sync finds a mismatch and downloads everything.
		ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().remove("dataVersion").commit();
		addToSyncLog("Purged local data of " + showKey(ctx));
	}

	/**
	 * Replaces the people table's rows by the server's late registrations, and the user database's
	 * friends and their activities by the user's on the server (blocking). The answer is
	 * {"people": [{serverId, name, sortText, photoUrl, attendee_id}], "friends": [{serverId (the
	 * friend's attendee id), name}], "activities": [a personalActivities row as an object]}.
	 */
	public static void syncPeople(Context ctx) {
		try {
			String text = httpGetString(dataUrl(ctx, "people") + "?fmid=" + Uri.encode(getFmid(ctx)));
			if (text == null) {
				return;
			}
			JSONObject answer = new JSONObject(text);
			JSONArray people = answer.getJSONArray("people");
			SQLiteDatabase db = FMDatabase.getDatabase(ctx);
			// The people rows are written in one transaction, so a failure part-way leaves the
			// table unchanged.
			db.beginTransaction();
			try {
				for (int i = 0; i < people.length(); i++) {
					JSONObject person = people.getJSONObject(i);
					// Delete-then-insert replaces only the rows whose serverId the server sent;
					// other people rows stay.
					db.execSQL("DELETE FROM people WHERE serverId = ?", new Object[] { person.optString("serverId") });
					db.execSQL("INSERT INTO people (serverId, name, sortText, photoUrl, attendee_id) VALUES (?, ?, ?, ?, ?)",
							new Object[] { person.optString("serverId"), person.optString("name"), person.optString("sortText"),
									textOrNull(person, "photoUrl"), textOrNull(person, "attendee_id") });
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			// A missing "friends" or "activities" array throws here after the people rows are
			// already committed.
			replaceRows(UserDatabase.getDatabase(ctx), "friends", answer.getJSONArray("friends"), "serverId", "name");
			replaceRows(UserDatabase.getDatabase(ctx), "personalActivities", answer.getJSONArray("activities"), "serverId", "action",
					"message", "imageUrl", "date", "lastUpdated", "objectId", "objectType", "fromId", "fromName", "fromImageUrl", "fromLink");
		} catch (Exception e) {
			filterExceptions(e);
		}
	}

	/** A JSON value as text; null (SQL NULL) for a JSON null or a missing name. */
	private static String textOrNull(JSONObject o, String name) {
		// isNull is true for both a JSON null and a missing name, so either becomes SQL NULL.
		return o.isNull(name) ? null : o.optString(name);
	}

	/** Replaces every row of table by the objects of rows, reading the given columns from each. */
	private static void replaceRows(SQLiteDatabase db, String table, JSONArray rows, String... columns) throws Exception {
		db.beginTransaction();
		try {
			// All rows are deleted first, inside the transaction, so a failing insert rolls the
			// table back to its old rows.
			db.delete(table, null, null);
			for (int i = 0; i < rows.length(); i++) {
				ContentValues values = new ContentValues();
				for (String column : columns) {
					values.put(column, textOrNull(rows.getJSONObject(i), column));
				}
				db.insert(table, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	// ---------------------------------------------------------------- user information

	/** Sends the user's changed information in the background (else the next sync sends it). */
	public static void userInfoUpdated(Context ctx) {
		backgroundUpdateUserInformation(ctx, null);
	}

	public static void backgroundUpdateUserInformation(final Context ctx, final Runnable done) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				sendUserInformation(ctx);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (done != null) {
					done.run();
				}
			}
		}.execute();
	}

	/**
	 * Sends the device's and user's information (blocking); the answer names the user's fmid.
	 * The user's information: the profile once it is filled out (MyProfileFragment publishes it so),
	 * the logged actions not sent yet (marked sent once the server has them) and the read alerts'
	 * ids ("readAlerts": conference alerts, "readGeofencedAlerts").
	 */
	public static synchronized boolean sendUserInformation(Context ctx) {
		try {
			SQLiteDatabase userDb = UserDatabase.getDatabase(ctx);
			JSONArray actions = new JSONArray();
			long lastAction = 0;
			Cursor c = userDb.rawQuery("SELECT rowid, action, param1, param2, date FROM userActions WHERE sent = 0 ORDER BY rowid", null);
			try {
				while (c.moveToNext()) {
					// The highest rowid read is remembered, so only these actions are marked sent.
					// Actions logged while the post is in flight stay unsent for the next call.
					lastAction = c.getLong(0);
					actions.put(new JSONObject().put("action", c.getString(1)).put("param1", c.getString(2))
							.put("param2", c.getString(3)).put("date", c.getLong(4)));
				}
			} finally {
				c.close();
			}
			JSONObject body = new JSONObject();
			body.put("profile", MyProfileFragment.getProfile(ctx));
			body.put("actions", actions);
			body.put("readAlerts", new JSONArray(Utils.columnValues(userDb.rawQuery("SELECT alertServerId FROM userReadAlerts WHERE read = 1", null))));
			body.put("readGeofencedAlerts", new JSONArray(Utils.columnValues(
					userDb.rawQuery("SELECT DISTINCT serverId FROM triggeredGeofencedAlerts WHERE read = 1", null))));
			body.put("device_id", getDeviceId(ctx));
			body.put("install_id", Installation.id(ctx));
			body.put("fmid", getFmid(ctx));
			body.put("language", getLanguage(ctx));
			body.put("platform", "android");
			body.put("brand", getDeviceBrand());
			body.put("model", getDeviceModel());
			body.put("version", getFMVersion(ctx));
			String text = httpPostJson(getServerUrl(ctx) + "/api/" + showKey(ctx) + "/users", body);
			if (text == null) {
				return false;
			}
			JSONObject answer = new JSONObject(text);
			SharedPreferences.Editor e = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit();
			// An answer without an fmid keeps the stored one.
			if (answer.optString("fmid").length() > 0) {
				e.putString("FMID", answer.optString("fmid"));
			}
			// exhibitorDevice is overwritten on every successful post and becomes false when the
			// answer omits it.
			e.putBoolean("exhibitorDevice", answer.optBoolean("exhibitorDevice", false)).commit();
			userDb.execSQL("UPDATE userActions SET sent = 1 WHERE sent = 0 AND rowid <= ?", new Object[] { lastAction });
			// Queued posts go out only after the user information was accepted. An exception from
			// them makes this method return false even though the information was sent.
			sendGlobalActivityPosts(ctx);
			return true;
		} catch (Exception e) {
			filterExceptions(e);
			return false;
		}
	}

	/**
	 * Sends the queued posts of the global activity feed (userGlobalActivityPosts, posted = 0):
	 * a comment to /api/{abbr}/globalActivity, a picture through UploadPicture (silent).
	 */
	private static void sendGlobalActivityPosts(Context ctx) throws Exception {
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		Cursor c = db.rawQuery("SELECT rowid, message, imageUri FROM userGlobalActivityPosts WHERE posted = 0", null);
		try {
			while (c.moveToNext()) {
				// A row without imageUri is a text comment; a row with one is a picture for
				// UploadPicture.
				if (c.isNull(2)) {
					JSONObject post = new JSONObject();
					post.put("fmid", getFmid(ctx));
					post.put("message", c.getString(1));
					if (httpPostJson(getServerUrl(ctx) + "/api/" + abbreviation(ctx) + "/globalActivity", post) == null) {
						// A failed comment is left unmarked, so it is retried on the next send.
						continue;
					}
				} else {
					Intent i = new Intent(ctx, UploadPicture.class);
					i.putExtra(Intent.EXTRA_STREAM, Uri.parse(c.getString(2)));
					i.putExtra(UploadPicture.CAPTION_STRING, c.getString(1));
					i.putExtra("silent", true);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// A picture row is marked posted as soon as the upload screen is started,
					// whatever the upload's outcome.
					ctx.startActivity(i);
				}
				db.execSQL("UPDATE userGlobalActivityPosts SET posted = 1 WHERE rowid = ?", new Object[] { c.getLong(0) });
			}
		} finally {
			c.close();
		}
	}

	// ---------------------------------------------------------------- feature unlock

	/**
	 * Asks for an unlock code of a locked feature and checks it with the server
	 * (/{abbr}/unlock/{code}?feature=...); the features it opens are kept and passed on.
	 */
	public static void handleUnlock(final Context ctx, final String feature, final UnlockDelegate delegate) {
		final EditText code = new EditText(ctx);
		code.setHint(localizeString(ctx, "Unlock code"));
		new AlertDialog.Builder(ctx)
				.setTitle(localizeString(ctx, "This content is locked", "This content is locked"))
				.setMessage(localizeString(ctx, "Enter your unlock code", "Enter your unlock code"))
				.setView(code)
				.setPositiveButton(localizeString(ctx, "Unlock"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Surrounding spaces are trimmed from the code before it is checked.
						new UnlockTask(ctx, feature, code.getText().toString().trim(), delegate).execute();
					}
				})
				.setNegativeButton(localizeString(ctx, "Cancel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (delegate != null) {
							delegate.unlockFinished(ctx, false, null);
						}
					}
				}).show();
	}

	private static class UnlockTask extends AsyncTask<Void, Void, String[]> {
		private final Context ctx;
		private final String feature, code;
		private final UnlockDelegate delegate;

		UnlockTask(Context ctx, String feature, String code, UnlockDelegate delegate) {
			this.ctx = ctx;
			this.feature = feature;
			this.code = code;
			this.delegate = delegate;
		}

		@Override
		protected String[] doInBackground(Void... params) {
			if (code.length() == 0) {
				// An empty code is never sent; it ends like a rejected one, with the "Invalid
				// unlock code" toast.
				return null;
			}
			try {
				String text = httpGetString(getServerUrl(ctx) + "/" + abbreviation(ctx) + "/unlock/" + Uri.encode(code) + "?feature=" + Uri.encode(feature));
				JSONObject json = text != null ? new JSONObject(text) : null;
				if (json == null || !"OK".equals(json.optString("result"))) {
					return null;
				}
				JSONArray list = json.optJSONArray("features");
				// An "OK" answer without a "features" list counts as success that opens nothing.
				String[] features = new String[list != null ? list.length() : 0];
				for (int i = 0; i < features.length; i++) {
					features[i] = list.getString(i);
				}
				return features;
			} catch (Exception e) {
				filterExceptions(e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(String[] features) {
			if (features != null) {
				// New features are added to the ones already unlocked, so earlier unlocks are
				// kept.
				Set<String> unlocked = unlockedFeatures(ctx);
				for (String f : features) {
					unlocked.add(f);
				}
				ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putStringSet("unlockedFeatures", unlocked).commit();
			} else {
				Toast.makeText(ctx, localizeString(ctx, "Invalid unlock code"), Toast.LENGTH_SHORT).show();
			}
			if (delegate != null) {
				delegate.unlockFinished(ctx, features != null, features);
			}
		}
	}
}
