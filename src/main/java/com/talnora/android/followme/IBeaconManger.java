/*
 * Loads beacons and beacon alerts from the FMDatabase beacons and beaconAlerts tables, decrypts
 * each row's JSON through Utils.decryptServerJson, and maps its fields onto IBeacon and
 * IBeaconAlert objects. Decoded beacons, all alerts, and the altbeacon Region list and
 * Region-to-beacon map built from those beacons are held in static caches. The caches fill lazily
 * on first use, and resetBeaconAlerts drops them together. Region entry and exit events run on
 * AsyncTasks that look the region up in the map, update the beacon, and on entry fire the alerts
 * linked to the beacon's id and to its group. Triggered and read alerts are recorded in the
 * UserDatabase triggeredBeaconAlerts table, and several checks decide whether monitoring may
 * start.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.talnora.android.followme.DataTypes.IBeacon;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.rollbar.android.Rollbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.altbeacon.beacon.Region;
import org.json.JSONObject;

public class IBeaconManger {

    /**
     * Minimum API level for beacon support, used by beaconApiLevelCheck; JELLY_BEAN_MR2 is the
     * Android 4.3 release named in getIncompatibilityReason's message.
     */
    public static final int BEACON_MIN_SKD = Build.VERSION_CODES.JELLY_BEAN_MR2;

    /**
     * Labels returned by getRange for its three distance bands.
     */
    public static String IMMEDIATE_RANGE = "Immediate";
    public static String NEAR_RANGE = "Near";
    public static String FAR_RANGE = "Far";

    /**
     * Cache of decoded beacons that are activated and not deleted; null means not loaded yet,
     * getAllBeacons fills it and resetBeaconAlerts clears it.
     */
    private static ArrayList<IBeacon> allBeaconsList;

    /**
     * Cache filled by getAllBeaconAlerts when allowCache is true; null until then and again after
     * resetBeaconAlerts.
     */
    private static ArrayList<IBeaconAlert> allbeaconAlerts;

    /**
     * Returns the non-deleted alerts whose beaconServerId column equals the given id, decrypting
     * each row; a null id gives an empty list without touching the database. It always reads the
     * database rather than the cache, and it leaves groupName and beaconServerId unset on the
     * alerts it builds.
     */
    public static ArrayList<IBeaconAlert> getBeaconAlertsById(Context ctx, String iBeaconId) {

        ArrayList<IBeaconAlert> beaconAlerts = new ArrayList<IBeaconAlert>();

        if (iBeaconId != null) {

            SQLiteDatabase db = FMDatabase.getDatabase(ctx);
            Cursor beaconAlertsCursor = db.rawQuery(
                    "SELECT encryptedAsJson, decryptKey, serverId FROM beaconAlerts WHERE beaconServerId = ?",
                    new String[] {iBeaconId});

            while (beaconAlertsCursor.moveToNext()) {
                String serverId = beaconAlertsCursor.getString(2);
                String encryptedAsJson = beaconAlertsCursor.getString(0);
                String decryptKey = beaconAlertsCursor.getString(1);

                // If decryption yields null, getBeaconAlert's catch turns the resulting
                // NullPointerException into a null alert, which the check below skips.
                JSONObject rawData = Utils.decryptServerJson(ctx, serverId, decryptKey, encryptedAsJson);
                IBeaconAlert alert = getBeaconAlert(beaconAlertsCursor.getString(2), rawData);

                if (alert != null && !alert.deleted) {
                    beaconAlerts.add(alert);
                }
            }
            beaconAlertsCursor.close();
        }

        return beaconAlerts;

    }

    /**
     * Same decrypt-and-filter loop as getBeaconAlertsById but keyed on beaconGroupName; it also
     * copies the stored group name onto each kept alert, using "" when the column is null.
     */
    public static ArrayList<IBeaconAlert> getBeaconAlertByGroupName(Context ctx, String groupName) {

        ArrayList<IBeaconAlert> beaconAlerts = new ArrayList<IBeaconAlert>();

        SQLiteDatabase db = FMDatabase.getDatabase(ctx);
        Cursor beaconAlertsCursor = db.rawQuery(
                "SELECT encryptedAsJson, decryptKey, serverId, beaconGroupName FROM beaconAlerts WHERE beaconGroupName = ?",
                new String[] {groupName});

        while (beaconAlertsCursor.moveToNext()) {
            String serverId = beaconAlertsCursor.getString(2);
            String encryptedAsJson = beaconAlertsCursor.getString(0);
            String decryptKey = beaconAlertsCursor.getString(1);

            JSONObject rawData = Utils.decryptServerJson(ctx, serverId, decryptKey, encryptedAsJson);
            IBeaconAlert alert = getBeaconAlert(beaconAlertsCursor.getString(2), rawData);

            if (alert != null && !alert.deleted) {
                alert.groupName = beaconAlertsCursor.isNull(3) ? "" : beaconAlertsCursor.getString(3);
                beaconAlerts.add(alert);
            }
        }
        beaconAlertsCursor.close();
        return beaconAlerts;
    }

    /**
     * Reads every beacon row once and caches the list; later calls return the cached list until
     * resetBeaconAlerts clears it. Each row is decrypted and parsed inside its own try, so one bad
     * row is logged and skipped without losing the rest. If the query itself fails, the cache
     * stays null and null is returned, which is why callers check for null.
     */
    public static ArrayList<IBeacon> getAllBeacons(Context ctx) {


        if (allBeaconsList == null) {
            try {
                ArrayList<IBeacon> beaconsList = new ArrayList<IBeacon>();

                SQLiteDatabase db = FMDatabase.getDatabase(ctx);
                Cursor beaconsCursor = db.rawQuery(
                        "SELECT encryptedAsJson, decryptKey, serverId FROM beacons", null);

                while (beaconsCursor.moveToNext()) {
                   try {
                       String serverId = beaconsCursor.getString(2);
                       String encryptedAsJson = beaconsCursor.getString(0);
                       String decryptKey = beaconsCursor.getString(1);

                       IBeacon b = null;
                       JSONObject rawData = Utils.decryptServerJson(ctx, serverId, decryptKey, encryptedAsJson);
                       if (rawData != null) {
                           b = getBeacon(serverId, rawData);
                       } else {
                           Log.d("debug", "Error parsing beacon rawData");
                       }

                       // Rows that failed to parse, are flagged deleted, or lack activated "true"
                       // stay out of the cache and so never become monitored regions.
                       if (b != null && !b.deleted && b.activated) {
                           beaconsList.add(b);
                       } else {
                           Log.d("debug", "Beacon is null, skipping.");
                       }
                   } catch (Exception e) {
                       e.printStackTrace();
                       Log.d("debug", "Exception: " + e.getMessage());
                   }
                }
                beaconsCursor.close();
                // Assigned only after the whole cursor is read, so an exception outside the
                // per-row handler leaves the cache null and the next call tries again.
                allBeaconsList = beaconsList;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return allBeaconsList;
    }

    /**
     * Reads one beacon straight from the database, bypassing the cache, so deleted or inactive
     * beacons are returned too. The result is null for a null id, for no matching row, or for JSON
     * that fails to parse.
     */
    public static IBeacon getBeacon(Context ctx, String serverId) {

        IBeacon beacon = null;

        if (serverId != null) {
            SQLiteDatabase db = FMDatabase.getDatabase(ctx);
            Cursor beaconCursor = db.rawQuery(
                    "SELECT encryptedAsJson, decryptKey, serverId FROM beacons WHERE serverId = ?",
                    new String[] {serverId});

            if (beaconCursor.moveToFirst()) {
                String encryptedAsJson = beaconCursor.getString(0);
                String decryptKey = beaconCursor.getString(1);

                JSONObject rawData = Utils.decryptServerJson(ctx, serverId, decryptKey, encryptedAsJson);
                beacon = getBeacon(serverId, rawData);
            }
            beaconCursor.close();
        }

        return beacon;
    }

    /**
     * Copies each JSON key onto a new IBeacon only when it is present and not JSON null, so absent
     * keys keep IBeacon's defaults. Any exception, including one from a null rawData, is caught
     * and yields null rather than a partly filled object.
     */
    private static IBeacon getBeacon(String serverId, JSONObject rawData) {

        try {
            IBeacon beacon = new IBeacon();

            if (!rawData.isNull("group_name")) {
                beacon.groupName = rawData.getString("group_name");
            }

            if (!rawData.isNull("physical_label")) {
                beacon.physicalLabel = rawData.getString("physical_label");
            }

            if (!rawData.isNull("external_id")) {
                beacon.externalId = rawData.getString("external_id");
            }

            // Flags count only when their string form equals "true"; Android's getString also
            // turns a JSON boolean true into "true", so both forms match.
            if (!rawData.isNull("deleted") && rawData.getString("deleted").equals("true")) {
                beacon.deleted = true;
            }

            if (!rawData.isNull("version")) {
                beacon.version = rawData.getLong("version");
            }

            if (!rawData.isNull("_rev")) {
                beacon.rev = rawData.getString("_rev");
            }

            if (!rawData.isNull("guid")) {
                beacon.guid = rawData.getString("guid");
            }

            // An empty string is skipped so getInt is never asked to parse "", which would throw
            // and discard the whole beacon.
            if (!rawData.isNull("minor_version") && rawData.getString("minor_version").length() > 0) {
                beacon.minorVersion = rawData.getInt("minor_version");
            }

            if (!rawData.isNull("updated_at")) {
                // Parsed with the Date(String) constructor, not the shared UTC format used for
                // alert times; an unreadable value throws IllegalArgumentException and the catch
                // returns null for the whole beacon.
                beacon.updated = new Date(rawData.getString("updated_at"));
            }

            // The JSON _id takes precedence; the row's serverId column is used only when _id is
            // absent.
            if (!rawData.isNull("_id")) {
                beacon.serverId = rawData.getString("_id");
            } else {
                beacon.serverId = serverId;
            }

            if (!rawData.isNull("activated") && rawData.getString("activated").equals("true")) {
                beacon.activated = true;
            }

            if (!rawData.isNull("major_version") && rawData.getString("major_version").length() > 0) {
                beacon.majorVersion = rawData.getInt("major_version");
            }

            if (!rawData.isNull("name")) {
                beacon.name = rawData.getString("name");
            }

            if (!rawData.isNull("extended_attributes")) {
                beacon.extendedAttributes = rawData.getString("extended_attributes");
            }


            if (!rawData.isNull("created_at")) {
                beacon.created = new Date(rawData.getString("created_at"));
            }

            return beacon;

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("debug", "Error parsing beacon json. Exception: " + e.getMessage());
            return null;
        }

    }

    /**
     * Linear search of the cached alert list, which includes geofence alerts, for a
     * case-insensitive serverId match; null when nothing matches.
     */
    public static IBeaconAlert getBeaconAlert(Context ctx, String iBeaconAlertId) {
        ArrayList<IBeaconAlert> allBeaconAlerts = getAllBeaconAlerts(ctx);

        for (IBeaconAlert beaconAlert : allBeaconAlerts) {
            if (beaconAlert.serverId.equalsIgnoreCase(iBeaconAlertId)) {
                return beaconAlert;
            }
        }
        return null;
    }

    // Stops monitoring and clears the cached beacons, alerts and regions
    public static void resetBeaconAlerts(Context ctx) {
        FMApplication.stopMonitoringBeacons(ctx);
        allbeaconAlerts = null;
        allBeaconsList = null;
        // Clearing the region caches with the beacons makes the next getRegionsList or
        // getRegionsMap rebuild them from freshly read beacons, since initRegions goes through
        // getAllBeacons.
        regionsList = null;
        regionsMap = null;
    }

    /**
     * Built by initRegions from the cached beacons; entry and exit tasks use it to find the beacon
     * behind an event, so a lookup hits only for a Region key equal to one that beacon.getRegion
     * produced.
     */
    private static HashMap<Region, IBeacon> regionsMap;
    private static ArrayList<Region> regionsList;

    /**
     * Static hand-off from getRegionsListSync to GetRegionsTask, which has no fields of its own;
     * the task uses whatever these hold when it runs.
     */
    private static Context getRegionsContext;
    private static IBeaconRegionsListener getRegionsListener;

    /**
     * Called from GetRegionsTask.onPostExecute, so it receives the list on the UI thread.
     */
    public interface IBeaconRegionsListener {
        void gotRegionsList(ArrayList<Region> regions);
    }

    /**
     * Returns at once. getRegionsList runs on the AsyncTask's background thread, and the listener
     * gets the list afterwards on the UI thread.
     */
    public static void getRegionsListSync(Context ctx, IBeaconRegionsListener listener) {
        getRegionsContext = ctx;
        getRegionsListener = listener;
        new GetRegionsTask().execute();
    }

    /**
     * Each getter tests only its own field, but initRegions sets both, so either getter's first
     * call builds both caches.
     */
    public static ArrayList<Region> getRegionsList(Context ctx) {
        if (regionsList == null) {
            initRegions(ctx);
        }
        return regionsList;
    }

    public static HashMap<Region, IBeacon> getRegionsMap(Context ctx) {
        if (regionsMap == null) {
            initRegions(ctx);
        }
        return regionsMap;
    }

    /**
     * doInBackground does the database work via getRegionsList; onPostExecute passes the result to
     * the stored listener.
     */
    private static class GetRegionsTask extends AsyncTask<Void, Void, ArrayList<Region>> {

        public GetRegionsTask() { }

        @Override
        protected ArrayList<Region> doInBackground(Void... unneeded) {
            return getRegionsList(getRegionsContext);
        }

        @Override
        public void onPostExecute(ArrayList<Region> regionsList) {
            getRegionsListener.gotRegionsList(regionsList);
        }
    }

    /**
     * Both caches are replaced with new empty collections before beacons are read. Even when
     * getAllBeacons returns null or something throws, both fields end up non-null and are not
     * rebuilt until resetBeaconAlerts. Beacons whose getRegion returns null are left out of both.
     */
    private static void initRegions(Context ctx) {
        try {
            regionsList = new ArrayList<Region>();
            regionsMap = new HashMap<Region, IBeacon>();

            ArrayList<IBeacon> beaconsList = getAllBeacons(ctx);
            if (beaconsList != null) {
                for (IBeacon beacon : beaconsList) {
                    Region r = beacon.getRegion();
                    if (r != null) {
                        regionsList.add(r);
                        regionsMap.put(r, beacon);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shared parser for alert start_time and end_time, created on first use.
     */
    private static SimpleDateFormat format;

    private static SimpleDateFormat getDateFormat() {
        if (format == null) {
            // Times written as year-month-day then hour:minute:second are read as UTC whatever the
            // device's zone.
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return format;
    }

    /**
     * Defaults to including geofence alerts and using the cache.
     */
    public static ArrayList<IBeaconAlert> getAllBeaconAlerts(Context ctx) {
        return getAllBeaconAlerts(ctx, true, true);
    }

    /**
     * Reads alerts ordered by serverId, attaches each row's beaconServerId and group name ("" when
     * null), and drops deleted ones. With includeGeofences false, only rows whose geofenceServerId
     * is null are read. With allowCache false the query always runs and its result bypasses the
     * cache. With true, the first result is cached and reused whatever includeGeofences is later;
     * for example (ctx, false, true) after a cached default call returns the list that includes
     * geofence alerts.
     */
    public static ArrayList<IBeaconAlert> getAllBeaconAlerts(Context ctx, boolean includeGeofences, boolean allowCache) {

        if (allbeaconAlerts == null || !allowCache) {
            ArrayList<IBeaconAlert> beaconAlertsList = new ArrayList<IBeaconAlert>();

            Cursor beaconAlertsCursor = null;
            try {
                SQLiteDatabase db = FMDatabase.getDatabase(ctx);
                beaconAlertsCursor = db.rawQuery(
                        "SELECT encryptedAsJson, decryptKey, serverId, beaconServerId, beaconGroupName FROM beaconAlerts " +
                        (includeGeofences ? "" : " WHERE geofenceServerId IS NULL ") +
                                " ORDER BY serverId", null);

                while (beaconAlertsCursor.moveToNext()) {
                    try {
                        String serverId = beaconAlertsCursor.getString(2);
                        String encryptedAsJson = beaconAlertsCursor.getString(0);
                        String decryptKey = beaconAlertsCursor.getString(1);

                        // Rows without an encrypted payload or with a null key are skipped without
                        // decoding.
                        if (encryptedAsJson != null && encryptedAsJson.length() >= 1 && decryptKey != null && decryptKey.length() >= 0) {
                            JSONObject rawData = Utils.decryptServerJson(ctx, serverId, decryptKey, encryptedAsJson);
                            // A failed parse gives null, and setting groupName on it throws a
                            // NullPointerException that the per-row catch logs, so only that row
                            // is lost.
                            IBeaconAlert beaconAlert = getBeaconAlert(serverId, rawData);

                            if (!beaconAlertsCursor.isNull(4)) {
                                beaconAlert.groupName = beaconAlertsCursor.getString(4);
                            } else {
                                beaconAlert.groupName = "";
                            }

                            if (!beaconAlertsCursor.isNull(3)) {
                                beaconAlert.beaconServerId = beaconAlertsCursor.getString(3);
                            }

                            if (!beaconAlert.deleted) {
                                beaconAlertsList.add(beaconAlert);
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.d("debug", "Exception parsing beacon alert");
                    }
                }
            } catch (Exception ex) {
                // A failure of the query itself is reported to Rollbar; rows read before it still
                // form the result and, when caching is on, the cache.
                ex.printStackTrace();
                Rollbar.reportException(ex);
            } finally {
                // Runs on success and failure alike, so the cursor is closed on every path.
                if (beaconAlertsCursor != null) {
                    beaconAlertsCursor.close();
                }
            }

            if (!allowCache) {
                return beaconAlertsList;
            }
            allbeaconAlerts = beaconAlertsList;
        }
        return allbeaconAlerts;
    }

    /**
     * Maps alert JSON with the same present-and-not-null pattern as the beacon mapper. "subject"
     * becomes title and "message" becomes description. Any parse error yields null.
     */
    public static IBeaconAlert getBeaconAlert(String serverId, JSONObject rawData) {
        try {
            IBeaconAlert beaconAlert = new IBeaconAlert();

            if (!rawData.isNull("repeat_duration") && rawData.getString("repeat_duration").length() > 0) {
                beaconAlert.repeatDuration = rawData.getInt("repeat_duration");
            }
            if (!rawData.isNull("external_id")) {
                beaconAlert.externalId = rawData.getString("external_id");
            }
            if (!rawData.isNull("exhibitor_id")) {
                beaconAlert.exhibitorId = rawData.getString("exhibitor_id");
            }
            if (!rawData.isNull("subject")) {
                beaconAlert.title = rawData.getString("subject");
            }
            if (!rawData.isNull("deleted") && rawData.getString("deleted").equals("true")) {
                beaconAlert.deleted = true;
            }

            if (!rawData.isNull("trigger_distance")) {
                beaconAlert.triggerDistance = rawData.getString("trigger_distance");
            }

            if (!rawData.isNull("_id")) {
                beaconAlert.serverId = rawData.getString("_id");
            } else {
                beaconAlert.serverId = serverId;
            }

            if (!rawData.isNull("extended_attributes")) {
                beaconAlert.extendedAttributes = rawData.getString("extended_attributes");
            }

            if (!rawData.isNull("action_url")) {
                beaconAlert.actionUrl = rawData.getString("action_url");
            }

            if (!rawData.isNull("minutes_long") && rawData.getString("minutes_long").length() > 0) {
                beaconAlert.minutesLong = rawData.getInt("minutes_long");
            }

            if (!rawData.isNull("start_time") && rawData.getString("start_time").length() > 0) {
                // A value not in the shared UTC format throws ParseException, and the catch
                // returns null for the whole alert.
                beaconAlert.startTime = getDateFormat().parse(rawData.getString("start_time"));
            }

            if (!rawData.isNull("end_time") && rawData.getString("end_time").length() > 0) {
                beaconAlert.endTime = getDateFormat().parse(rawData.getString("end_time"));
            }

            if (!rawData.isNull("message")) {
                beaconAlert.description = rawData.getString("message");
            }

            if (!rawData.isNull("filter_list")) {
                beaconAlert.filterList = rawData.getJSONArray("filter_list");
            }

            // A missing "type" key defaults to "alert".
            beaconAlert.type = rawData.optString("type", "alert");
            if (!rawData.isNull("treasure_hunt_code")) {
                beaconAlert.code = rawData.getString("treasure_hunt_code");
            }

            return beaconAlert;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("debug", "Error parsing alert");
            return null;
        }

    }

    /**
     * Stores a trigger row holding serverId and the current time in milliseconds, logs the action
     * and reloads the dashboard. The returned Date is the same instant that was stored, which is
     * the value markBeaconAlertRead later uses to find this row.
     */
    public static Date triggerBeaconAlert(Context ctx, String serverId) {
        ContentValues values = new ContentValues();
        values.put("serverId", serverId);

        Date now = new Date();
        values.put("triggerDate", now.getTime());

        SQLiteDatabase db = UserDatabase.getDatabase(ctx);
        db.insert("triggeredBeaconAlerts", null, values);

        UserDatabase.logAction(ctx, "iBeacon Alert Triggered", serverId);

        ScreenRendererActivity.reloadDashboard(ctx);

        return now;
    }

    public static void markBeaconAlertRead(Context ctx, HashMap<String, String> parameters) {

        // The id joins a serverId and a trigger time in milliseconds with "_"; for example
        // "abc_12345" gives serverId "abc" and triggerDate "12345".
        String ibeaconAlertId = parameters.get("ibeaconalertid");
        String[] ids = ibeaconAlertId.split("_");
        String serverId = ids[0];
        String triggerDate = ids[1];

        UserDatabase.logAction(ctx, "iBeacon Alert Opened", ids[0]);

        SQLiteDatabase db = UserDatabase.getDatabase(ctx);
        // Only the trigger with that exact timestamp is marked, so other triggers of the same
        // alert keep their read state.
        db.execSQL("UPDATE triggeredBeaconAlerts set read = 1 WHERE serverId = ? AND triggerDate = ?", new String[] {serverId, triggerDate});

        ScreenRendererActivity.reloadDashboard(ctx);

    }

    /**
     * Buckets a distance: below 0.5 is Immediate, from 0.5 up to below 10 is Near, and 10 or more
     * is Far; for example 0.5 gives Near and 10 gives Far.
     */
    public static String getRange(double distance) {
        if (distance < 0.5) {
            return IMMEDIATE_RANGE;
        } else if (distance < 10) {
            return NEAR_RANGE;
        }
        return FAR_RANGE;
    }

    /**
     * Returns null when the device is compatible, otherwise a readable reason; the API level is
     * checked first, so an old device reports only that.
     */
    public static String getIncompatibilityReason(Context context) {
        String incompatible = null;
        if (!beaconApiLevelCheck()) {
            incompatible = "requires Android 4.3";
        } else if (!hasBluetoothLE(context)) {
            incompatible = "requires Bluetooth LE";
        }
        return incompatible;
    }

    public static boolean hasBluetoothLE(Context ctx) {
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean beaconApiLevelCheck() {
        return Utils.apiLevelCheck(BEACON_MIN_SKD);
    }

    /**
     * All four conditions must hold: a stored beacon, Bluetooth on, a compatible device, and the
     * proximityAlertsEnabled preference, which counts as true when unset. hasBeacons runs first
     * and queries the database.
     */
    public static boolean shouldStartBeaconMonitoring(Context ctx) {
        return hasBeacons(ctx)  && isBluetoothEnabled() && IBeaconManger.getIncompatibilityReason(ctx) == null && ShellUtils.getSharedPreferences(ctx, "Prefs", Activity.MODE_PRIVATE).getBoolean("proximityAlertsEnabled", true);
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on hardware without Bluetooth, which counts as disabled.
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * Looks for any row in beacons without decrypting it, so deleted or inactive rows count and
     * this can be true while getAllBeacons returns an empty list. Query errors are reported to
     * Rollbar and give false.
     */
    public static boolean hasBeacons(Context ctx) {
        SQLiteDatabase db = FMDatabase.getDatabase(ctx);
        if (db != null) {

            boolean hasBeacons = false;
            Cursor beaconsCursor = null;
            try {
                beaconsCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowId FROM beacons limit 1", null);
                hasBeacons = beaconsCursor.moveToFirst();

            } catch (Exception ex) {
                ex.printStackTrace();
                Rollbar.reportException(ex);
            } finally {
                if (beaconsCursor != null) {
                    beaconsCursor.close();
                }
            }

            return hasBeacons;
        }
        return false;
    }

    /**
     * Hands entry handling to an AsyncTask and returns immediately.
     */
    public static void handleRegionEntrySync(Context ctx, Activity activity, Region region) {
        HandleRegionEntryTask handleRegionEntryTask = new HandleRegionEntryTask(ctx, activity);
        handleRegionEntryTask.execute(region);
    }

    public static void handleRegionExitSync(Context ctx, Activity activity, Region region) {
        // The try covers only creating and starting the task; exceptions inside doInBackground are
        // not caught here.
        try {
            HandleRegionExitTask handleRegionExitTask = new HandleRegionExitTask(ctx, activity);
            handleRegionExitTask.execute(region);
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    private static class HandleRegionEntryTask extends AsyncTask<Region, Void, IBeacon> {

        private Context ctx;
        private Activity activity;

        public HandleRegionEntryTask(Context ctx, Activity activity) {
            this.ctx = ctx;
            this.activity = activity;
        }

        @Override
        protected IBeacon doInBackground(Region... regions) {
            Region region = regions[0];
            // The first lookup may build regionsMap from the database, which happens on this
            // background thread.
            IBeacon beacon = getRegionsMap(ctx).get(region);
            if (beacon != null) {
                beacon.didEnterRegion(region);

                // Trigger any alerts associated with the beacon
                ArrayList<IBeaconAlert> beaconAlerts = getBeaconAlertsById(ctx, beacon.serverId);
                for (IBeaconAlert alert : beaconAlerts) {
                    if (alert != null) {
                        alert.triggerAlert(ctx, region);
                    }
                }

                // Trigger any alerts associated with the beacon group
                if (beacon.groupName != null) {
                    ArrayList<IBeaconAlert> beaconGroupAlerts =  getBeaconAlertByGroupName(ctx, beacon.groupName);
                    for (IBeaconAlert beaconGroupAlert : beaconGroupAlerts) {
                        if (beaconGroupAlert != null) {
                            beaconGroupAlert.triggerAlert(ctx, region);
                        }
                    }
                }
            } else {
                // A region with no known beacon only starts the "Inside iBeacon Region" timer
                // keyed by its first identifier; the exit task stops that timer with the same key.
                UserDatabase.timeAction(activity, "Inside iBeacon Region", region.getId1().toString(), null);
            }
            return beacon;
        }

        @Override
        public void onPostExecute(IBeacon result) {
            if (result != null && activity != null && !activity.isFinishing()) {
            }
        }
    }

    private static class HandleRegionExitTask extends AsyncTask<Region, Void, IBeacon> {

        private Context ctx;
        private Activity activity;

        public HandleRegionExitTask(Context ctx, Activity activity) {
            this.ctx = ctx;
            this.activity = activity;
        }

        @Override
        protected IBeacon doInBackground(Region... regions) {
            Region region = regions[0];
            IBeacon beacon = getRegionsMap(ctx).get(region);
            // A region of no known beacon was only timed on entry, so only its timing stops.
            if (beacon != null) {
                beacon.didExitRegion(ctx);
            }

            // Timing stops on every exit, known beacon or not, using the same first-identifier key
            // as on entry.
            UserDatabase.stopTimingAction(activity, "Inside iBeacon Region", region.getId1().toString(), null);
            return beacon;
        }

        @Override
        public void onPostExecute(IBeacon result) {
            if (activity != null) {
            }
        }
    }

    /**
     * Runs in the background and calls didExitRegion on each cached beacon that reports being in
     * its region; it does not stop any region timers.
     */
    public static void exitAllRegionsSync(Context ctx) {
        ExitAllRegionsTask exitAllRegionsTask = new ExitAllRegionsTask(ctx);
        exitAllRegionsTask.execute();
    }

    private static class ExitAllRegionsTask extends AsyncTask<Void, Void, Void> {

        private Context ctx;

        public ExitAllRegionsTask(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // May reload beacons from the database if the cache was cleared; a null result
                // skips the loop, and any exception is only printed.
                ArrayList<IBeacon> allBeacons = getAllBeacons(ctx);
                if (allBeacons != null) {
                    for (IBeacon beacon : allBeacons) {
                        if (beacon != null && beacon.isInRegion()) {
                            beacon.didExitRegion(ctx);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }
}
