/*
 * Exercises beacon and geofence alerts against a running demo server. Beacon tests either play the
 * beacon library's service through a fake bound Messenger and the app's MonitorNotifier, or call
 * IBeaconManger's entry and exit handlers directly. Raised alerts land in triggeredBeaconAlerts in
 * the user database, and the dashboard HTML is scraped for their links. Geofence tests drive
 * GeofenceService by hand, using the intents the app starts and the PendingIntents it registers.
 * freshApp clears earlier triggers and reloads the dashboard, and age() rewinds trigger times to
 * test repeat windows.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.orshow.R;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;
import org.altbeacon.beacon.service.StartRMData;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Location alerts: the app's own beacon-region and geofence entry handlers (a device would call
 * them) raise the demo show's alerts, which the dashboard lists and which open their detail. The
 * dashboard monitors the show's beacon regions with the beacon library, whose service and region
 * events the host plays (beaconHost, notifier).
 */
@RunWith(RobolectricTestRunner.class)
public class LocationAlertsTest {
    /**
     * Proximity UUID shared by every demo beacon region; the regions differ only by major 100 and
     * their minor.
     */
    private static final String DEMO_UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
    /**
     * Shared across tests; one test starts a second server of its own from a copied SQL file.
     */
    private static DemoServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = DemoServer.start();
    }

    @After
    public void closeScreens() throws Exception {
        DemoServer.closeScreens();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Test
    public void theAppMonitorsTheShowsBeaconRegionsWhoseEntriesRaiseTheirAlerts() throws Exception {
        // The fake beacon service is installed before the app starts, so its monitoring requests
        // land in the list.
        List<Region> monitored = beaconHost();
        ScreenRendererActivity app = freshApp();
        // The demo show has two beacon regions, and the list fills as the app sends
        // start-monitoring messages.
        DemoServer.idleUntil(() -> monitored.size() == 2, 10000);
        // Expects the same regions, in the same order, as the app's own region list.
        assertEquals(IBeaconManger.getRegionsList(app), monitored);
        // Plays the library's region-entry callback on the application, which is the registered
        // notifier.
        notifier(app).didEnterRegion(beaconRegion("bcn-1", 1));
        DemoServer.idleUntil(() -> dashboardPage(app).contains("Welcome to Hall A"), 10000);
        // The alert link is parsed from the dashboard HTML and opened the way a tap would open it.
        Fragment detail = DemoServer.tapLink(app, alertLink(app, "beaconAlert"));
        assertTrue(shadowOf((WebView) detail.getView().findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data
                .contains("Visit booth 101 for a live demo"));
        notifier(app).didExitRegion(beaconRegion("bcn-1", 1));
        // The exit marks the region in the app's region map as no longer inside.
        DemoServer.idleUntil(() -> !IBeaconManger.getRegionsMap(app).get(beaconRegion("bcn-1", 1)).isInRegion(), 10000);
    }

    @Test
    public void aSecondStartWithNewDataMonitorsTheNewBeaconAndListsAndOpensItsAlert() throws Exception {
        // Copies the demo SQL so that appending rows leaves the shared stub unchanged.
        Path sql = Files.copy(Paths.get("stubs/show/demo.sql"), Paths.get("target/location-alerts-demo.sql"), StandardCopyOption.REPLACE_EXISTING);
        // try-with-resources closes this second server even if an assert fails.
        try (DemoServer changing = DemoServer.start(sql.toString())) {
            List<Region> monitored = beaconHost();
            // The first start syncs the unmodified data; the rows appended next only arrive on a
            // later launch.
            freshApp(changing);
            // Appends a new beacon, bcn-3, and its alert, ba-4, each as an encrypted row.
            Files.write(sql, (encryptedRow("beacons", "'bcn-3'", "{\"_id\":\"bcn-3\",\"name\":\"Hall C Stage\",\"guid\":\""
                    + DEMO_UUID + "\",\"major_version\":\"100\",\"minor_version\":\"3\",\"activated\":\"true\"}")
                    + encryptedRow("beaconAlerts", "'ba-4', 'bcn-3', NULL, NULL", "{\"_id\":\"ba-4\",\"subject\":\"Welcome to Hall C\","
                    + "\"message\":\"The robot race starts at noon.\",\"type\":\"alert\"}")).getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);

            // Relaunches from LaunchScreen, then opens the dashboard with the intent LaunchScreen
            // hands on.
            Intent next = DemoServer.nextScreen(DemoServer.open(LaunchScreen.class, null));
            ScreenRendererActivity app = DemoServer.open(ScreenRendererActivity.class, next);
            // Minor 3 matches the appended beacon's minor_version.
            DemoServer.idleUntil(() -> monitored.contains(beaconRegion("bcn-3", 3)), 10000);
            notifier(app).didEnterRegion(beaconRegion("bcn-3", 3));
            DemoServer.idleUntil(() -> dashboardPage(app).contains("Welcome to Hall C"), 10000);
            Fragment detail = DemoServer.tapLink(app, alertLink(app, "beaconAlert"));
            assertTrue(shadowOf((WebView) detail.getView().findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data
                    .contains("The robot race starts at noon."));
        }
    }

    @Test
    public void aBeaconAlertShownTwiceStillListsItsNextTriggerUntilThatIsRead() throws Exception {
        ScreenRendererActivity app = freshApp();
        // Calls the entry handler directly, without going through the beacon library.
        IBeaconManger.handleRegionEntrySync(app, app, beaconRegion("bcn-1", 1));
        DemoServer.idleUntil(() -> dashboardPage(app).contains("Welcome to Hall A"), 10000);
        // The link is kept so the same trigger's detail can be reopened after it has been read.
        String link = alertLink(app, "beaconAlert");
        ((AlertDetailFragment) DemoServer.tapLink(app, link)).onBackPressed(false);
        DemoServer.idleUntil(() -> DemoServer.currentScreen(app) instanceof ScreenRendererFragment, 5000);
        FMUriLauncher.launchUri(app, Uri.parse(link)); // the read trigger's detail again, from its link
        DemoServer.idleUntil(() -> DemoServer.currentScreen(app) instanceof AlertDetailFragment, 5000);
        ((AlertDetailFragment) DemoServer.currentScreen(app)).onBackPressed(false);

        age(app, "ba-1", 61 * 60000L); // past its repeat duration: the next entry raises it again
        IBeaconManger.handleRegionEntrySync(app, app, beaconRegion("bcn-1", 1));
        // Two triggers now exist, and the dashboard lists the alert again.
        DemoServer.idleUntil(() -> triggers(app, "ba-1") == 2 && dashboardPage(app).contains("Welcome to Hall A"), 10000);
        ((AlertDetailFragment) DemoServer.tapLink(app, alertLink(app, "beaconAlert"))).onBackPressed(false);
        DemoServer.idleUntil(() -> DemoServer.currentScreen(app) instanceof ScreenRendererFragment, 5000);
        // Reading the second trigger's detail removes the alert from the dashboard.
        assertFalse(dashboardPage(app).contains("Welcome to Hall A"));
    }

    @Test
    public void regionsAreLookedUpByBeaconAndRaiseOnlyTheirOwnAlerts() throws Exception {
        ScreenRendererActivity app = freshApp();
        // Both show regions are known before any entry happens.
        assertEquals(2, IBeaconManger.getRegionsList(app).size());
        // Unknown region and a geofence without alerts: nothing. bcn-1: its alert ba-1, which is
        // also its group's alert, once. Tasks run in order, so the last entry's alert means the
        // earlier ones are done.
        IBeaconManger.handleRegionEntrySync(app, app, new Region("no-such-beacon", Identifier.parse(DEMO_UUID), null, null));
        GeofenceManager.onEnterGeofence(app, "geo-2");
        GeofenceManager.onEnterGeofence(app, "no-such-fence");
        IBeaconManger.handleRegionEntrySync(app, app, beaconRegion("bcn-1", 1));
        DemoServer.idleUntil(() -> triggers(app, "ba-1") > 0, 10000);
        // Exactly one trigger: ba-1, which is also the group's alert, is recorded only once.
        assertEquals(1, triggers(app, "ba-1"));
        Cursor all = UserDatabase.getDatabase(app).rawQuery("SELECT serverId FROM triggeredBeaconAlerts", null);
        // No other alert row exists, so the unknown region and the fences added nothing.
        assertEquals(1, all.getCount());
        all.close();
    }

    @Test
    public void leavingARegionOfNoKnownBeaconEndsItsTiming() throws Exception {
        ScreenRendererActivity app = freshApp();
        Region unknown = new Region("no-such-beacon", Identifier.parse(DEMO_UUID), null, null);
        // An entry and then an exit for a region with no known beacon; the exit must still close
        // the timed action.
        IBeaconManger.handleRegionEntrySync(app, app, unknown);
        IBeaconManger.handleRegionExitSync(app, app, unknown);
        // Tasks run in order, so bcn-1's alert means the exit is done.
        IBeaconManger.handleRegionEntrySync(app, app, beaconRegion("bcn-1", 1));
        DemoServer.idleUntil(() -> triggers(app, "ba-1") > 0, 10000);
        // The timed action is keyed by the region's UUID in param1, and a non-null endDate shows
        // the exit closed it.
        assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM userTimedActions WHERE action = 'Inside iBeacon Region' AND param1 = ? AND endDate IS NOT NULL", new String[] {DEMO_UUID}));
    }

    @Test
    public void alertRepeatsOnlyAfterItsRepeatDurationAndOnlyInsideItsWindow() throws Exception {
        ScreenRendererActivity app = freshApp();
        long hour = 3600000L;
        // A 60-minute repeat with no start or end window.
        IBeaconAlert hourly = alert("t-hourly", 60, null, null);
        hourly.triggerAlert(app, true);
        // A second trigger right after the first is not recorded.
        hourly.triggerAlert(app, true);
        assertEquals(1, triggers(app, "t-hourly"));
        // At 59 minutes old the trigger is still inside the repeat duration.
        age(app, "t-hourly", 59 * 60000L);
        hourly.triggerAlert(app, true);
        assertEquals(1, triggers(app, "t-hourly"));
        // At 61 minutes in total the hour has passed, so the next call records a second trigger.
        age(app, "t-hourly", 2 * 60000L);
        hourly.triggerAlert(app, false);
        assertEquals(2, triggers(app, "t-hourly"));

        // A repeat of 0 triggers once ever, even 30 days later.
        IBeaconAlert once = alert("t-once", 0, null, null);
        once.triggerAlert(app, true);
        age(app, "t-once", 30 * 24 * hour);
        once.triggerAlert(app, true);
        assertEquals(1, triggers(app, "t-once"));

        long now = System.currentTimeMillis();
        // Its window has not opened yet, so nothing is recorded.
        alert("t-later", 0, new Date(now + hour), null).triggerAlert(app, true);
        // Its window has already closed, so nothing is recorded.
        alert("t-over", 0, null, new Date(now - hour)).triggerAlert(app, true);
        // Its window spans now, so of these three only this one is recorded.
        alert("t-open", 0, new Date(now - hour), new Date(now + hour)).triggerAlert(app, true);
        assertEquals(0, triggers(app, "t-later"));
        assertEquals(0, triggers(app, "t-over"));
        assertEquals(1, triggers(app, "t-open"));
    }

    @Test
    public void enteringAGeofenceThePlatformWatchesRaisesItsAlert() throws Exception {
        // A fresh install: Android runs the GeofenceService that LaunchScreen starts before the show
        // dialog and the first sync (no fences yet), then hands it the app's later starts.
        LaunchScreen launch = DemoServer.open(LaunchScreen.class, null);
        // Builds the service from the intent LaunchScreen started and runs its first command, as
        // the platform would.
        ServiceController<GeofenceService> service = Robolectric.buildService(GeofenceService.class, nextGeofenceStart(launch)).create().startCommand(0, 1);
        try {
            server.answerShowDialog(launch, "demo");
            ScreenRendererActivity app = DemoServer.open(ScreenRendererActivity.class, DemoServer.nextScreen(launch));
            UserDatabase.getDatabase(app).delete("triggeredBeaconAlerts", null, null); // earlier tests' triggers
            ScreenRendererActivity.reloadDashboard(app);
            // Hands the dashboard's later start to the same service, which now has the synced
            // fences.
            service.get().onStartCommand(nextGeofenceStart(app), 0, 2);
            // fence() returns null until that request code exists, so index 1 present means both
            // fences are registered.
            DemoServer.idleUntil(() -> fence(app, 1) != null, 10000);
            // The platform sends the first fence's (geo-1's) proximity intent, entering, and Android
            // hands it to the service.
            shadowOf(app.getApplication()).clearStartedServices();
            // Sends the fence's PendingIntent with the platform's entering extra set to true.
            fence(app, 0).send(app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
            // Passes the resulting service start to the running service, as Android would.
            service.get().onStartCommand(shadowOf(app.getApplication()).getNextStartedService(), 0, 3);
            DemoServer.idleUntil(() -> dashboardPage(app).contains("You have arrived"), 10000);
        } finally {
            // Destroys the service even when the wait fails.
            service.destroy();
        }
    }

    @Test
    public void afterBootTheGeofenceServiceStartsAgainAndWatchesTheFences() throws Exception {
        ScreenRendererActivity app = freshApp();
        // Clears earlier starts so the start caused by the boot broadcast is the one found.
        shadowOf(app.getApplication()).clearStartedServices();
        // Broadcasting boot completion must make the app start GeofenceService again.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ServiceController<GeofenceService> service = startedGeofenceService(app);
        service.destroy();
    }

    /**
     * Android runs the GeofenceService the app started; it registers the show's fences with the
     * platform as proximity alerts.
     */
    private static ServiceController<GeofenceService> startedGeofenceService(FragmentActivity app) throws Exception {
        // Runs the main looper so the broadcast's work, including the service start, has happened.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ServiceController<GeofenceService> service = Robolectric.buildService(GeofenceService.class, nextGeofenceStart(app)).create().startCommand(0, 1);
        DemoServer.idleUntil(() -> fence(app, 1) != null, 10000);
        return service;
    }

    /** The app's next start of the GeofenceService. */
    private static Intent nextGeofenceStart(Activity app) {
        Intent started;
        // Skips other services the app started until reaching GeofenceService; assertNotNull fails
        // the test if none is left.
        do {
            started = shadowOf(app.getApplication()).getNextStartedService();
            assertNotNull(started);
        } while (!GeofenceService.class.getName().equals(started.getComponent().getClassName()));
        return started;
    }

    /** The proximity alert intent registered for the fence at this index, or null. */
    private static PendingIntent fence(FragmentActivity app, int index) {
        // FLAG_NO_CREATE returns the existing PendingIntent or null; intent matching ignores
        // extras, so only the request code picks the fence.
        return PendingIntent.getService(app, index, new Intent(app, GeofenceService.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * The synced app with no alert raised yet: the user database stays open across this JVM's
     * tests (as in one app process), so triggers of an earlier test are cleared.
     */
    private static ScreenRendererActivity freshApp() throws Exception {
        return freshApp(server);
    }

    private static ScreenRendererActivity freshApp(DemoServer from) throws Exception {
        ScreenRendererActivity app = from.dashboard();
        UserDatabase.getDatabase(app).delete("triggeredBeaconAlerts", null, null);
        ScreenRendererActivity.reloadDashboard(app); // its page no longer lists them (rendered on the next idle)
        return app;
    }

    /**
     * The device's part, played by the host: Bluetooth LE on, and the beacon library's service bound
     * as a messenger that keeps the regions the app asks it to monitor (in the returned list).
     */
    private static List<Region> beaconHost() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        List<Region> monitored = new ArrayList<>();
        // The handler records only start-monitoring messages; add returns true, which marks them
        // as handled.
        Messenger service = new Messenger(new Handler(Looper.getMainLooper(), msg -> msg.what == BeaconService.MSG_START_MONITORING
                && monitored.add(((StartRMData) msg.obj).getRegionData())));
        // Binding to BeaconService yields this messenger's binder, so the library talks to the
        // handler above.
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, BeaconService.class), service.getBinder());
        return monitored;
    }

    /** The region notifier the app registered with the beacon library. */
    private static MonitorNotifier notifier(Activity app) {
        // The application must be registered as a monitoring notifier before it is cast and used.
        assertTrue(BeaconManager.getInstanceForApplication(app).getMonitoringNotifiers().contains(app.getApplication()));
        return (MonitorNotifier) app.getApplication();
    }

    /** An INSERT of a row of encrypted show data: the given columns, then decryptKey and encryptedAsJson. */
    private static String encryptedRow(String table, String columns, String json) throws Exception {
        byte[] key = "demo-beacon-key!".getBytes(StandardCharsets.US_ASCII), iv = new byte[16];
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
        // The stored value is a 16-byte IV slot followed by the ciphertext; the slot stays
        // zero-filled, matching the IV used to encrypt.
        byte[] ivAndData = new byte[16 + data.length];
        System.arraycopy(data, 0, ivAndData, 16, data.length);
        // The trailing newline keeps each appended statement on its own line of the SQL file.
        return "INSERT INTO " + table + " VALUES (" + columns + ", '" + Base64.getEncoder().encodeToString(key) + "', '"
                + Base64.getEncoder().encodeToString(ivAndData) + "');\n";
    }

    private static Region beaconRegion(String beacon, int minor) {
        // Every demo beacon uses major 100, and the minor picks the beacon; bcn-1 uses minor 1.
        return new Region(beacon, Identifier.parse(DEMO_UUID), Identifier.fromInt(100), Identifier.fromInt(minor));
    }

    private static IBeaconAlert alert(String id, int repeatMinutes, Date start, Date end) {
        IBeaconAlert alert = new IBeaconAlert();
        alert.serverId = id;
        // repeatDuration is in minutes, as the 59- and 61-minute ageing in the repeat test shows.
        alert.repeatDuration = repeatMinutes;
        alert.startTime = start;
        alert.endTime = end;
        return alert;
    }

    private static int triggers(FragmentActivity app, String alert) {
        Cursor c = UserDatabase.getDatabase(app).rawQuery("SELECT COUNT(*) FROM triggeredBeaconAlerts WHERE serverId = ?", new String[] {alert});
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** Moves the alert's triggers back in time. */
    private static void age(FragmentActivity app, String alert, long ms) {
        // Milliseconds are subtracted directly, so the tests treat triggerDate as milliseconds.
        UserDatabase.getDatabase(app).execSQL("UPDATE triggeredBeaconAlerts SET triggerDate = triggerDate - ? WHERE serverId = ?", new Object[] {ms, alert});
    }

    private static String dashboardPage(FragmentActivity app) {
        Fragment screen = DemoServer.currentScreen(app);
        // Returns an empty string while another screen is on top or before the view exists, so
        // waits keep polling.
        if (!(screen instanceof ScreenRendererFragment) || screen.getView() == null) return "";
        WebView web = (WebView) screen.getView().findViewById(R.id.webview);
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static String alertLink(FragmentActivity app, String type) {
        // Finds the first href that carries the app-scheme alert link of this type.
        Matcher m = Pattern.compile("href=\"([^\"]*://alert\\?type=" + type + "[^\"]*)\"").matcher(dashboardPage(app));
        assertTrue(m.find());
        // Unescapes the HTML ampersand so the link's query parameters parse.
        return m.group(1).replace("&amp;", "&");
    }

}
