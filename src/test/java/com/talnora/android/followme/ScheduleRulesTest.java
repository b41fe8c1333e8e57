/*
 * Checks the rules behind the schedule screens, each test on a fresh app from
 * ScheduleTest.freshApp. Cases are set up with raw SQL on the show database (FMDatabase) or the
 * user database before events links are opened. Helpers from ScheduleTest and ExhibitorsTest read
 * titles, rows and star states. Here star() returns a row's bookmark button, and detail() opens a
 * session page and waits until its HTML has loaded.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talnora.android.followme.orshow.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The rules the schedule screens rest on: hour sections, track links, bookmark rules, when a session can be rated. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleRulesTest {
    /**
     * Started once before the first test and closed after the last.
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
    @SuppressWarnings("unchecked")
    public void aDaysSessionsAreGroupedByStartingHour() throws Exception {
        // A fresh app, so the database rows inserted below apply to this test alone.
        ScreenRendererActivity app = ScheduleTest.freshApp(server);
        // a second session in the keynote's hour (09:30) and one at 10:00
        FMDatabase.getDatabase(app).execSQL("INSERT INTO schedules (serverId, sessionId, date, duration) VALUES "
                + "('sch-x', 4, 1799767800, 30), ('sch-y', 5, 1799769600, 30)");
        // The two inserted schedules start 1800 seconds apart, at 09:30 and 10:00 by the comment
        // above. An empty track parameter lists every track, and firstDay shows the first day.
        EventsListFragment list = ScheduleTest.firstDay((EventsListFragment) DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://events?track="));
        List<String> rows = new ArrayList<>();
        ListAdapter a = ExhibitorsTest.list(list).getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Session items are maps, recorded by title with two spaces of indent. Header items
            // are plain objects whose string is the hour label, so one list captures both.
            rows.add(a.getItem(i) instanceof Map ? "  " + ((Map<String, String>) a.getItem(i)).get("title") : a.getItem(i).toString());
        }
        // The 09:30 session falls under the 9:00 am header next to the keynote, and the 10:00 one
        // joins the 10:00 am section.
        assertEquals(List.of("9:00 am", "  Opening Keynote: Machines That Listen", "  Hands-on: Calibrating Robot Arms",
                "10:00 am", "  Panel: Safety Standards Update", "  Sensor Fusion in Practice",
                "1:00 pm", "  Data Pipelines for the Factory Floor"), rows);
        // a header is no session to open, and shows in the theme's section-header colour
        assertFalse(a.isEnabled(0));
        // Row 0 is a header; its title view shows the theme's section-header colour.
        TextView header = (TextView) ExhibitorsTest.row(ExhibitorsTest.list(list), 0).findViewById(R.id.list_header_title);
        assertEquals(Color.parseColor("#333333"), header.getCurrentTextColor());
    }

    @Test
    public void aTrackLinkListsThatTracksSessionsUnderItsTitle() throws Exception {
        ScreenRendererActivity app = ScheduleTest.freshApp(server);
        EventsListFragment list = ScheduleTest.firstDay((EventsListFragment) DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://events?track=trk-1"));
        // The action bar title is the track's name.
        assertEquals("Robotics", list.actionBarTitle);
        assertEquals(List.of("Opening Keynote: Machines That Listen", "Sensor Fusion in Practice"), ScheduleTest.titles(list));
        // Goes back before the next link is opened.
        ScheduleTest.back(app);
        // a track whose sessions are all on a later day opens on that day
        list = (EventsListFragment) DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://events?track=trk-4");
        // There is no firstDay call here, because the list itself opens on the later day that
        // holds the track's sessions.
        assertEquals(List.of("Panel: Safety Standards Update"), ScheduleTest.titles(list));
    }

    @Test
    public void bookmarksFollowTheShowsAndTheRegistrationsRules() throws Exception {
        ScreenRendererActivity app = ScheduleTest.freshApp(server);
        // the user's registration put Data Pipelines on the schedule
        UserDatabase.getDatabase(app).execSQL("INSERT INTO userScheduleItems (scheduleServerId, date, duration, name, isDeleted, isFromServer)"
                + " VALUES ('sch-3', 1799780400, 60, 'Data Pipelines for the Factory Floor', 0, 1)");
        EventsListFragment list = ScheduleTest.firstDay((EventsListFragment) DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://events?track="));
        // Position 5 is Data Pipelines, which the user's registration put on the schedule. Trying
        // to remove it brings a refusal dialog, and the session stays bookmarked.
        star(list, 5).performClick();
        assertEquals("Unable to remove from your schedule", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(UserDatabase.isScheduleBookmarked(app, 3));

        // Adding and then removing the keynote leaves neither a bookmark nor a set star.
        star(list, 1).performClick();
        star(list, 1).performClick();
        assertFalse(UserDatabase.isScheduleBookmarked(app, 1));
        assertFalse(ScheduleTest.starred(ExhibitorsTest.row(ExhibitorsTest.list(list), 1)));

        // the workshop can only be added through the registration
        ((android.widget.LinearLayout) list.findViewById(R.id.day_button_container)).getChildAt(1).performClick();
        // After day button 1 is pressed, row 1 is the workshop; adding it is refused because only
        // the registration can add it.
        star(list, 1).performClick();
        assertEquals("Unable to add to your schedule", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(UserDatabase.isScheduleBookmarked(app, 4));
    }

    @Test
    public void aSessionCanBeRatedOnceItHasStarted() throws Exception {
        ScreenRendererActivity app = ScheduleTest.freshApp(server);
        String scheme = SyncEngine.urlscheme(app);
        // (before its start no rating: ScheduleTest.aSessionsDetailPage)
        detail(app, scheme + "://event?event=sch-1");
        // Dates are epoch seconds, so this puts both sessions' start a minute in the past, making
        // them ratable. The session page opened above stays current for the rating link.
        FMDatabase.getDatabase(app).execSQL("UPDATE schedules SET date = ? WHERE serverId IN ('sch-1', 'sch-3')",
                new Object[] {System.currentTimeMillis() / 1000 - 60});
        // The rateSession link rates the session whose page is current.
        Fragment rating = DemoServer.tapLink(app, "demo://rateSession");
        assertTrue(rating instanceof EventRatingFragment); // no survey: the app's own rating
        // Choosing row 0 logs a Rate Session action for sch-1 with value 5.
        ScheduleTest.click(app, rating, 0);
        assertTrue(UserDatabase.queryHasResults(app,
                "SELECT rowid FROM userActions WHERE action = 'Rate Session' AND param1 = 'sch-1' AND param2 = '5'", null));

        // a survey_id on the session itself (sch-2's in ScheduleTest is on the schedule)
        ScheduleTest.back(app);
        // sch-3 carries its own survey id, so its rating link loads the survey page with the
        // session as otherId.
        detail(app, scheme + "://event?event=sch-3");
        Fragment survey = DemoServer.tapLink(app, "demo://rateSession");
        String url = shadowOf((WebView) survey.getView().findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.contains("/demo/surveys/srv-3?otherId=sch-3"));

        // the next start's sync sends the rating: the app marks it sent once the server has it
        DemoServer.nextScreen(DemoServer.open(LaunchScreen.class, null));
        // Opening the launch screen runs a sync; once the server has the rating, its row is marked
        // sent = 1.
        assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM userActions WHERE action = 'Rate Session' AND sent = 1", null));
    }

    private static android.view.View star(EventsListFragment list, int position) {
        // The row's button is its bookmark star.
        return ExhibitorsTest.row(ExhibitorsTest.list(list), position).findViewById(R.id.button);
    }

    private static EventDetailFragment detail(ScreenRendererActivity app, String link) throws Exception {
        EventDetailFragment f = (EventDetailFragment) DemoServer.tapLink(app, link);
        // The session page arrives asynchronously, so the helper returns only after the web view
        // has loaded HTML.
        DemoServer.idleUntil(() -> shadowOf(f.webView).getLastLoadDataWithBaseURL() != null, 10000);
        return f;
    }
}
