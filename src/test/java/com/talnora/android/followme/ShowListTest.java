/*
 * Checks how a group's show list is loaded, kept and acted on. One DemoServer serves every test in
 * the class: it starts once, closes at the end, and any screens a test opens are closed after that
 * test. Each test points the app's "Prefs" at the server's URL and picks a group by writing
 * "fm_slug". It then calls ShellUtils and waits on a callback or on a stored value before checking
 * the results.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** The rules of a group's show list: its update from the server, and a show the group forces its users into. */
@RunWith(RobolectricTestRunner.class)
public class ShowListTest {
    private static DemoServer server;
    private Context ctx;
    /**
     * Set only by updateShowList's callback. It stays null until that callback runs, which is the
     * condition the wait checks for.
     */
    private List<FMShow> shows;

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

    @Before
    public void useServer() {
        ctx = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, unlike apply(), so the staging flag and server URL are
        // stored before any request the test starts.
        ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putBoolean("staging", true)
                .putString("customStagingAPIUrl", server.url).commit();
    }

    private void joinGroup(String slug) {
        // Committed at once so the next ShellUtils call already sees the new group.
        ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_slug", slug).commit();
    }

    private List<FMShow> updateShowList(boolean download) throws Exception {
        // Reset first, so the wait below ends on this call's list and not on the one left by an
        // earlier call.
        shows = null;
        // With download false the stored list is returned; on a fresh app it is empty, not null,
        // so the wait still ends.
        ShellUtils.updateShowList(ctx, download, list -> shows = list);
        DemoServer.idleUntil(() -> shows != null, 10000);
        return shows;
    }

    @Test
    public void showListComesFromTheServerAndStaysWhenTheServerFails() throws Exception {
        joinGroup("demo-group");
        // Nothing has been downloaded yet, so there is no stored list to return.
        assertTrue(updateShowList(false).isEmpty());

        List<FMShow> list = updateShowList(true);
        // The demo group has two shows, and the locked one comes second.
        assertEquals(2, list.size());
        FMShow locked = list.get(1);
        assertEquals("demo-locked", locked.abbreviation);
        assertEquals("Upcoming Shows", locked.group);
        assertTrue(locked.locked);
        assertFalse(list.get(0).locked);
        // The show JSON gives startDate in seconds. FMShow.startDate is a Calendar in
        // milliseconds, so a startDate of 1000 must read back as 1,000,000 ms.
        long start = new JSONObject(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("stubs/show/show.json")), "UTF-8")).getLong("startDate");
        assertEquals(start * 1000L, list.get(0).startDate.getTimeInMillis());

        // A group the server no longer knows: the list downloaded last is kept.
        joinGroup("gone-group");
        // The failed download leaves the earlier two-show list in place rather than emptying it.
        assertEquals(2, updateShowList(true).size());
    }

    /**
     * Runs one forced-show check outside the shell. It waits until shell data is stored, then
     * idles the main looper so the task's result, which is handled on the main thread, is done
     * before the caller looks for a started activity.
     */
    private Activity runForcedShowTask() throws Exception {
        Activity activity = DemoServer.open(Activity.class, null);
        new ShellUtils.ForcedShowTask(activity, null).execute();
        DemoServer.idleUntil(() -> ShellUtils.getShellData(ctx) != null, 10000);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void shellChecksForTheForcedShowEveryRepeatPeriod() throws Exception {
        // a group with no forced show code opens nothing
        joinGroup("demo-group");
        // No activity is started and no show becomes active.
        assertNull(shadowOf(runForcedShowTask()).getNextStartedActivity());
        assertNull(SyncEngine.abbreviation(ctx));

        joinGroup("demo-forced");
        // Opening the shell starts a sync. "lastSync" appears in "SlugPrefs" once that sync
        // finishes.
        ShellFragmentActivity shell = DemoServer.open(ShellFragmentActivity.class, null);
        DemoServer.idleUntil(() -> ctx.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE).contains("lastSync"), 60000);
        // peek does not remove the intent, so a check firing too early would still be caught by
        // the later wait.
        assertNull(shadowOf(shell).peekNextStartedActivity());

        // The group's forcedRepeatPeriod is 5 minutes.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.MINUTES);
        // Moving the main looper's clock 5 minutes forward runs the scheduled check, which opens
        // the forced show.
        DemoServer.idleUntil(() -> shadowOf(shell).peekNextStartedActivity() != null, 10000);
        // get removes the intent, and the forced show's abbreviation travels as the "abbreviation"
        // extra.
        assertEquals("demo", shadowOf(shell).getNextStartedActivity().getStringExtra("abbreviation"));
    }

    @Test
    public void aSecondSyncKeepsOneForcedShowCheckEveryRepeatPeriod() throws Exception {
        joinGroup("demo-forced");
        ShellFragmentActivity shell = DemoServer.open(ShellFragmentActivity.class, null);
        SharedPreferences slugPrefs = ctx.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE);
        DemoServer.idleUntil(() -> slugPrefs.contains("lastSync"), 60000);
        // the user syncs the shell again a minute later
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
        // Read after the clock has moved a minute, so the second sync stores a different value and
        // the wait below can see it finish.
        long firstSync = slugPrefs.getLong("lastSync", 0);
        ((ShellFragment) DemoServer.currentScreen(shell)).actionbarMenuItems.get(1).performClick();
        DemoServer.idleUntil(() -> slugPrefs.getLong("lastSync", 0) != firstSync, 60000);

        // Runs each AsyncTask inline on the calling thread. Every check then finishes inside the
        // idleFor that fires it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // each check's task ends before the clock moves on
        // The first period may start activities from both syncs' schedules; the loop below
        // discards them all.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.MINUTES);
        while (shadowOf(shell).getNextStartedActivity() != null) ;
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.MINUTES);
        // In the next 5 minutes exactly one check fires. A second intent would mean the second
        // sync added another repeating check instead of replacing the first.
        assertNotNull(shadowOf(shell).getNextStartedActivity());
        assertNull(shadowOf(shell).getNextStartedActivity());
    }
}
