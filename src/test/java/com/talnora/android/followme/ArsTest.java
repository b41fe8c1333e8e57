/*
 * Robolectric tests of audience response against a DemoServer that serves an altered copy of the
 * demo show data. Setup copies the SQL script and appends an UPDATE that dates two schedules five
 * minutes in the past, so both count as under way when the tests run. The tests list the live
 * sessions and answer a multiple-choice question with and without the stored fmid. They submit
 * questions, check which sessions report open questions, and point the API at a path the server
 * does not serve so the next timed poll shows the question screen disconnected.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

/**
 * Audience response from the dashboard: the live sessions, a multiple-choice answer and a question
 * to the speaker. The demo show is still ahead, so the test puts the keynote (answers and
 * questions) and "Sensor Fusion" (questions) under way in the show data the server serves.
 */
@RunWith(RobolectricTestRunner.class)
public class ArsTest {
    private static DemoServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The copy lives under target so the stub file stays unchanged; REPLACE_EXISTING lets
        // later runs overwrite it.
        Path sql = Files.copy(Paths.get("stubs/show/demo.sql"), Paths.get("target/ars-demo.sql"), StandardCopyOption.REPLACE_EXISTING);
        // Schedule dates are in seconds: the current milliseconds divided by 1000, minus 300, is
        // five minutes ago, so 1700000000000 ms gives 1699999700.
        Files.write(sql, ("UPDATE schedules SET date = " + (System.currentTimeMillis() / 1000 - 300) + " WHERE serverId IN ('sch-1', 'sch-2');\n")
                .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        server = DemoServer.start(sql.toString());
    }

    @After
    public void closeScreens() throws Exception {
        DemoServer.closeScreens();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    private static ScreenRendererActivity appWithLiveSessions() throws Exception {
        return ScheduleTest.freshApp(server);
    }

    @Test
    public void answerAPollAndAskAQuestion() throws Exception {
        ScreenRendererActivity app = appWithLiveSessions();
        Fragment sessions = DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://ars");
        assertTrue(sessions instanceof ArsSessionListFragment);
        DemoServer.idleUntil(() -> ExhibitorsTest.list(sessions).getAdapter() != null, 10000);
        // The two schedules made live in setup are listed, and no other session.
        assertEquals(2, ExhibitorsTest.list(sessions).getAdapter().getCount());

        // the keynote has its question open: the answer screen; the server takes an answer from the
        // registered user only, so an app without its fmid is refused
        ArsMultipleChoiceFragment poll = (ArsMultipleChoiceFragment) ScheduleTest.click(app, sessions, 0);
        DemoServer.idleUntil(() -> poll.isLive, 10000);
        String fmid = SyncEngine.getFmid(app);
        // With FMID blanked the app has no registered user, so the answer is refused and the
        // Internet Required dialog appears.
        ShellUtils.getSharedPreferences(app, "Prefs", Context.MODE_PRIVATE).edit().putString("FMID", "").commit();
        ExhibitorsTest.tap(poll, "arsmulti://B");
        DemoServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Internet Required".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 10000);
        // Restoring the saved fmid lets the same tap go through.
        ShellUtils.getSharedPreferences(app, "Prefs", Context.MODE_PRIVATE).edit().putString("FMID", fmid).commit();
        ExhibitorsTest.tap(poll, "arsmulti://B");
        DemoServer.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Your answer has been"), 10000);

        // a question: an empty one is not sent, a real one is and closes the form
        Fragment ask = DemoServer.tapLink(app, "askquestion://");
        assertTrue(ask instanceof ArsSubmitQuestionFragment);
        // An empty question is rejected in the app with a toast, and the form stays open.
        ExhibitorsTest.tap((ArsSubmitQuestionFragment) ask, "submit://?question=");
        assertEquals("Please enter a question to ask.", ShadowToast.getTextOfLatestToast());
        assertTrue(DemoServer.currentScreen(app) == ask);
        // The question is URL-encoded as the page's form would send it; once it is accepted, the
        // app returns to the answer screen.
        ExhibitorsTest.tap((ArsSubmitQuestionFragment) ask, "submit://?question=Which%20sensors%20first%3F");
        DemoServer.idleUntil(() -> DemoServer.currentScreen(app) == poll, 10000);
        assertEquals("Your question has been received.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlySessionsWithAQuestionOpenHaveOpenQuestions() throws Exception {
        ScreenRendererActivity app = appWithLiveSessions();
        Ars.updateAvailableSessions(app); // polls the keynote and Sensor Fusion, one after the other
        boolean[] polled = {false};
        // A further poll of sch-2 with a callback gives the test something to wait on, since
        // updateAvailableSessions takes no callback.
        Ars.pollServer(app, (status, data) -> polled[0] = true, "sch-2", false);
        DemoServer.idleUntil(() -> polled[0], 10000);
        // the keynote has its question open; Sensor Fusion takes questions only ("No open questions")
        assertTrue(Ars.getSchedulesWithOpenQuestions().contains("sch-1"));
        assertFalse(Ars.getSchedulesWithOpenQuestions().contains("sch-2"));
    }

    @Test
    public void aFailedPollShowsDisconnected() throws Exception {
        ScreenRendererActivity app = appWithLiveSessions();
        Fragment sessions = DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://ars");
        DemoServer.idleUntil(() -> ExhibitorsTest.list(sessions).getAdapter() != null, 10000);
        // Sensor Fusion takes questions only: the question form, polling while shown
        ArsSubmitQuestionFragment ask = (ArsSubmitQuestionFragment) ScheduleTest.click(app, sessions, 1);
        // The question page's last loaded URL carries its status text, which is how the test reads
        // the state.
        DemoServer.idleUntil(() -> String.valueOf(shadowOf(ask.webView).getLastLoadedUrl()).contains("Accepting Questions"), 10000);

        // the server stops answering: the next poll brings no data
        app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("customStagingAPIUrl", server.url + "/gone").commit();
        // Advancing the main looper by POLLING_TIMER lets the next poll fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Ars.POLLING_TIMER));
        DemoServer.idleUntil(() -> String.valueOf(shadowOf(ask.webView).getLastLoadedUrl()).contains("Disconnected"), 10000);
    }
}
