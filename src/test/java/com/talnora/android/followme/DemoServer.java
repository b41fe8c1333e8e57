package com.talnora.android.followme;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.talnora.android.followme.orshow.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Runs the show server stand-in (stubs/server.py) on a free port of this machine for one test class. */
final class DemoServer implements AutoCloseable {
    final String url;
    private final Process process;
    /** The screens that tests opened, oldest first, until closeScreens ends them. */
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    private DemoServer(String url, Process process) {
        this.url = url;
        this.process = process;
    }

    /** sqlFile, if given: the show database's SQL script to serve (a changed script is served as new data). */
    static DemoServer start(String... sqlFile) throws Exception {
        int port;
        // Binding port 0 makes the OS choose a free port; the socket is closed right away so that
        // the Python server can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        List<String> command = new ArrayList<>(List.of("python3", "stubs/server.py", Integer.toString(port)));
        // Any SQL script paths are passed on as extra command-line arguments after the port.
        command.addAll(List.of(sqlFile));
        Process p = new ProcessBuilder(command)
                .redirectErrorStream(true).redirectOutput(new File("target/stub-server-" + port + ".log")).start();
        DemoServer server = new DemoServer("http://127.0.0.1:" + port, p);
        // Polls the currentVersion endpoint up to 200 times; a refused connection waits 100 ms
        // before the next try, which gives about 20 s for the process to come up.
        for (int i = 0; i < 200; i++) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(server.url + "/api/demo/data/currentVersion").openConnection();
                if (c.getResponseCode() == 200) return server;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        // The process is killed before throwing so that a server that failed to start is not left
        // running.
        server.close();
        throw new IllegalStateException("stub server did not start");
    }

    /**
     * Starts the app's LaunchScreen on a fresh install and answers its show dialog as a user would:
     * the abbreviation, and this server as the custom server.
     */
    LaunchScreen answerShowDialog(String abbreviation) throws Exception {
        return answerShowDialog(open(LaunchScreen.class, null), abbreviation);
    }

    /** Answers the show dialog of a LaunchScreen that has started. */
    LaunchScreen answerShowDialog(LaunchScreen launch, String abbreviation) throws Exception {
        // The dialog is built asynchronously after launch, so the looper is pumped until
        // Robolectric has seen one; the timeout becomes at least a minute in idleUntil.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText(abbreviation);
        // chkCustom is clicked before the URL field is filled, because the custom-server field is
        // tied to that checkbox.
        dialog.findViewById(R.id.chkCustom).performClick();
        ((EditText) dialog.findViewById(R.id.etCustomUrl)).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return launch;
    }

    /** The screen an activity opens next, once it has opened one. */
    static Intent nextScreen(Activity activity) throws Exception {
        // peek leaves the intent in the queue, so the get on the next line returns that same
        // intent and removes it.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 60000);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A fresh app synced with the demo show through LaunchScreen, showing the dashboard it opens. */
    ScreenRendererActivity dashboard() throws Exception {
        Intent next = nextScreen(answerShowDialog("demo"));
        ScreenRendererActivity screen = open(ScreenRendererActivity.class, next);
        // The dashboard is a fragment, so this waits until one is visible and not merely until the
        // activity is built.
        idleUntil(() -> currentScreen(screen) != null, 10000);
        return screen;
    }

    /** Android opens the screen that the intent names (a new one, as the app's first, where null). */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the returned activity is
        // already resumed.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /**
     * Ends the screens that the test opened, newest first, as Android would: pause, stop, destroy.
     * The app's process ends with its test, and so do the support library's LocalBroadcastManager,
     * a static singleton that would otherwise hand this app's context to the receivers of later tests,
     * and the user database that UserDatabase keeps open (a later test of the same show would read it).
     */
    static void closeScreens() throws Exception {
        // Activities are closed in reverse order of opening, as a back stack unwinds.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).close();
        }
        screens.clear();
        // Lets work posted during destroy run before the static state below is reset.
        shadowOf(Looper.getMainLooper()).idle();
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // Clears the singleton by reflection, so the next getInstance builds a fresh manager.
        broadcasts.set(null, null);
        Field userDatabase = UserDatabase.class.getDeclaredField("sDB");
        userDatabase.setAccessible(true);
        // The database is only closed when UserDatabase holds one; the field keeps its reference.
        if (userDatabase.get(null) != null) ((SQLiteDatabase) userDatabase.get(null)).close();
    }

    /** The screen the activity's content pane shows now. */
    static Fragment currentScreen(FragmentActivity activity) {
        // Without this, a fragment transaction committed just now would not be in the list yet and
        // the previous screen would still be reported.
        activity.getSupportFragmentManager().executePendingTransactions();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // Scans from the most recently added fragment, so the topmost visible fragment wins;
        // returns null when none is visible.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i).isVisible()) return fragments.get(i);
        }
        return null;
    }

    /** Taps a link on a screen's page: the WebView hands the URL to its client, as on a tap. */
    static Fragment tapLink(FragmentActivity activity, String url) throws Exception {
        Fragment before = currentScreen(activity);
        WebView page = before.getView().findViewById(R.id.webview);
        // Calls the app's WebViewClient directly, since Robolectric's WebView does not load pages
        // or route taps.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        // Compares by identity: it waits for a different fragment instance, so reopening the same
        // screen type still counts.
        idleUntil(() -> currentScreen(activity) != before, 10000);
        return currentScreen(activity);
    }

    /** Runs the main looper (and so the app's AsyncTask results and timers) until the condition holds. */
    static void idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        // A timeout below a minute is raised to one, so a 10000 ms wait can actually run for up to
        // 60000 ms.
        long end = System.currentTimeMillis() + Math.max(timeoutMs, 60000); // a loaded machine gets a minute at least
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            // The 50 ms sleep lets background threads, such as AsyncTask work or the download
            // service, make progress between looper passes.
            Thread.sleep(50);
        }
        fail("timed out waiting");
    }

    @Override
    public void close() {
        process.destroy();
    }
}
