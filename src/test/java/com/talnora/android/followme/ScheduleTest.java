/*
 * Drives the demo show's schedule screens through Robolectric against one DemoServer that the
 * whole class shares. Each test starts on the dashboard from freshApp. It reaches a screen by
 * tapping an app link built from SyncEngine.urlscheme, then walks the lists with click, which
 * waits for the next screen. Results are read back through rows, titles, page and text. The
 * server, the synced show database and the user database outlive each test, so freshApp empties
 * the bookmarks, and tests that need a session under way rewrite its start time in FMDatabase
 * themselves.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.talnora.android.followme.ExhibitorsTest.list;
import static com.talnora.android.followme.ExhibitorsTest.row;
import static com.talnora.android.followme.ExhibitorsTest.search;
import static com.talnora.android.followme.ExhibitorsTest.tap;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talnora.android.followme.orshow.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The schedule from the dashboard: the day list with its track filter, search and calendar, a
 * session's bookmark in the list and on the "now" screen, and a session's detail page. The demo
 * show runs 2027-01-12..14; where a job needs a session under way, the test moves that session's
 * start to the present in the synced show database.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /**
     * The one demo server of the class; startServer must run before any test, and stopServer
     * closes it after the last one.
     */
    private static DemoServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = DemoServer.start();
    }

    @After
    public void closeScreens() throws Exception {
        // The server and its databases stay up for the whole class, so closing every open screen
        // after each test keeps a screen, or its timers, from reaching into the next test.
        DemoServer.closeScreens();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Test
    public void scheduleByDayWithFilterTrackListSearchAndCalendar() throws Exception {
        ScreenRendererActivity app = freshApp(server);
        // The events link opens the filter screen rather than the list itself, and its three rows
        // are the entry points used below by position.
        Fragment filter = DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://events");
        assertTrue(filter instanceof TracksFilterFragment); // two track types: plain tracks and Format
        assertEquals(List.of("All Events", "By Format", "By Track"), rows(filter));

        // the track list: choosing Data & Analytics leaves only the Format tracks that share its sessions
        Fragment tracks = click(app, filter, 2);
        assertEquals(List.of("All Tracks", "Data & Analytics", "Robotics"), rows(tracks));
        // Row 1 picks Data & Analytics; what opens is a narrowed filter screen, not an events
        // list.
        Fragment narrowed = click(app, tracks, 1);
        assertEquals(List.of("Show Events", "By Format"), rows(narrowed));
        assertEquals(List.of("All Formats", "Panel"), rows(click(app, narrowed, 1)));
        // Back returns from the format list to the narrowed filter, whose row 0 opens the events
        // of the chosen track.
        back(app);
        EventsListFragment dataTrack = firstDay((EventsListFragment) click(app, DemoServer.currentScreen(app), 0));
        assertEquals(List.of("Data Pipelines for the Factory Floor"), titles(dataTrack));
        // These three backs unwind the track choice: from the list to the narrowed filter, then to
        // the track list, then to the top filter.
        back(app);
        back(app);
        back(app);

        // all events, by day: the first day, then the second day
        EventsListFragment list = firstDay((EventsListFragment) click(app, DemoServer.currentScreen(app), 0));
        assertEquals(List.of("Opening Keynote: Machines That Listen", "Sensor Fusion in Practice",
                "Data Pipelines for the Factory Floor"), titles(list));
        ((LinearLayout) list.findViewById(R.id.day_button_container)).getChildAt(1).performClick();
        // The day buttons swap the rows of the same fragment, so titles is read again from list
        // rather than from a new screen.
        assertEquals(List.of("Hands-on: Calibrating Robot Arms", "Panel: Safety Standards Update", "Poster Session"), titles(list));

        // search: a match, then none (an empty list, not an error)
        search(list, "fusion");
        assertEquals(List.of("Sensor Fusion in Practice"), titles(list));
        search(list, "nosuchsession");
        assertEquals(0, list(list).getAdapter().getCount());
        // Clearing the search puts the list back to the whole second day before the calendar is
        // opened from it.
        search(list, "");

        // the calendar of the second day: a column per track, a row per hour
        DemoServer.idleUntil(() -> !list.actionbarMenuItems.isEmpty(), 5000);
        list.actionbarMenuItems.get(0).performClick();
        Fragment calendar = DemoServer.currentScreen(app);
        assertTrue(calendar instanceof EventCalendarFragment);
        // text flattens the whole calendar view into its visible strings, so the checks only need
        // track names and titles to appear somewhere in the grid.
        String grid = text(calendar.getView());
        assertTrue(grid, grid.contains("Data & Analytics") && grid.contains("Panel") && grid.contains("Robotics"));
        assertTrue(grid, grid.contains("Hands-on: Calibrating Robot Arms") && grid.contains("Poster Session"));
    }

    @Test
    public void aBookmarkedSessionIsStarredInTheListAndOnTheNowScreen() throws Exception {
        ScreenRendererActivity app = freshApp(server);
        EventsListFragment list = firstDay((EventsListFragment) click(app, DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://events"), 0));
        ImageView star = (ImageView) row(list(list), 1).findViewById(R.id.button); // the keynote's star
        star.performClick();
        // The keynote is the first title but sits at position 1, because position 0 is not an
        // event row. Its bookmark is looked up by schedule id 1.
        assertTrue(UserDatabase.isScheduleBookmarked(app, 1));
        // the user's schedule keeps the session's time and title (its conflict warnings and mailed summary read them)
        assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM userScheduleItems WHERE scheduleServerId = 'sch-1'"
                + " AND date = 1799766000 AND name = 'Opening Keynote: Machines That Listen' AND isDeleted = 0", null));
        // starred reads the image the star row has asked the loader for, not the drawable on
        // screen. Row 5 is a session that was not bookmarked.
        assertTrue(starred(row(list(list), 1)));
        assertFalse(starred(row(list(list), 5)));

        // the keynote and Sensor Fusion under way: the "now" screen lists them, the keynote starred;
        // Sensor Fusion, without a location of its own, is shown in its room (the booth's number)
        FMDatabase.getDatabase(app).execSQL("UPDATE schedules SET date = ? WHERE serverId IN ('sch-1', 'sch-2')",
                new Object[] {System.currentTimeMillis() / 1000 - 300});
        // With its own location cleared, the session's caption has to fall back to its room.
        FMDatabase.getDatabase(app).execSQL("UPDATE sessions SET locationDescription = NULL WHERE serverId = 'sess-2'");
        // Two backs leave the events list and its filter before the now screen is opened.
        back(app);
        back(app);
        Fragment now = DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://whatsNow");
        // The now screen fills its rows after it opens. More than two rows means both sessions are
        // in, and positions 1 and 2 hold them in that order.
        DemoServer.idleUntil(() -> list(now).getAdapter() != null && list(now).getAdapter().getCount() > 2, 20000);
        View keynote = row(list(now), 1);
        assertEquals("Opening Keynote: Machines That Listen", ((TextView) keynote.findViewById(R.id.list_complex_title)).getText().toString());
        assertTrue(starred(keynote));
        View fusion = row(list(now), 2);
        assertFalse(starred(fusion));
        String caption = ((TextView) fusion.findViewById(R.id.list_complex_caption)).getText().toString();
        // The start of the caption depends on how many minutes remain, so only its ending is
        // checked.
        assertTrue(caption, caption.endsWith("minutes remaining at Room 201"));
        back(app); // closing the screen stops its refresh timer
    }

    @Test
    @Config(qualifiers = "fr")
    public void aSessionsDetailPage() throws Exception {
        ScreenRendererActivity app = freshApp(server);
        EventsListFragment list = firstDay((EventsListFragment) click(app, DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://events"), 0));
        // click waits until the detail's WebView has been given its HTML, so page can read it at
        // once.
        EventDetailFragment detail = (EventDetailFragment) click(app, list, 3); // Sensor Fusion in Practice
        String page = page(detail);
        assertTrue(page, page.contains("Sensor Fusion in Practice") && page.contains("10:30") && page.contains("Room 201")
                && page.contains("Dr. Ada Moreno") && page.contains("Chen Li") && page.contains("Sensor Fusion Workbook"));
        assertTrue(page, page.contains("Intervenants")); // the show's French for the page's own wording, on a French device
        // Each action button is found by its element id in the HTML, not by its label, so the
        // check holds whatever language the labels are in.
        for (String button : List.of("add_schedule_session", "session_notes", "rate_session", "session_checkin", "see_booth")) {
            assertTrue(button, page.contains("id=\"" + button + "\""));
        }

        tap(detail, "demo://toggleBookmark");
        assertTrue(UserDatabase.isScheduleBookmarked(app, 2));
        // added to the phone's calendar: the session's 90 minutes
        tap(detail, "demo://sessionAddCalendar");
        // Robolectric's content resolver records inserts instead of writing them, so the calendar
        // event is read from the first recorded insert. The check is 90 × 60000 = 5,400,000 ms
        // between DTSTART and DTEND.
        ContentValues event = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(90 * 60000L, event.getAsLong(CalendarContract.Events.DTEND) - event.getAsLong(CalendarContract.Events.DTSTART));
        // not under way yet (its start moved to tomorrow): no rating, no check-in
        FMDatabase.getDatabase(app).execSQL("UPDATE schedules SET date = ? WHERE serverId = 'sch-2'",
                new Object[] {System.currentTimeMillis() / 1000 + 86400});
        tap(detail, "demo://rateSession");
        assertEquals(app.getString(R.string.rate_session_not_yet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refusal is only a dialog: the detail page must stay the current screen.
        assertTrue(DemoServer.currentScreen(app) == detail);
        tap(detail, "demo://sessionCheckin");
        assertEquals("Checkin Unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        assertTrue(DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://notes?session=sch-2") instanceof NotesFragment);
        back(app);
        // The map screen is known here only by its class name. Its id argument must be the place's
        // number from the link, 2.
        tap(detail, SyncEngine.urlscheme(app) + "://map?map=place-2&booth=booth-201"); // the room on its map
        Fragment map = DemoServer.currentScreen(app);
        assertEquals("AcceleratedMapWrapperFragment", map.getClass().getSimpleName());
        assertEquals(2, map.getArguments().getLong("id"));
        back(app);

        // under way: check-in at the show server as the registered user, and the session's survey
        FMDatabase.getDatabase(app).execSQL("UPDATE schedules SET date = ? WHERE serverId = 'sch-2'",
                new Object[] {System.currentTimeMillis() / 1000 - 300});
        Fragment checkin = DemoServer.tapLink(app, "demo://sessionCheckin");
        String checkinUrl = checkin.getArguments().getString("url");
        // The check-in URL is built from the server, SyncEngine.getFmid and the schedule's server
        // id. fetch then calls it directly to see the server's answer.
        assertEquals(server.url + "/demo/attendees/" + SyncEngine.getFmid(app) + "/schedules/sch-2/checkin", checkinUrl);
        assertTrue(fetch(checkinUrl).contains("checked in to Sensor Fusion in Practice"));
        back(app);
        Fragment survey = DemoServer.tapLink(app, "demo://rateSession");
        assertTrue(survey instanceof SurveyFragment);
        String surveyUrl = shadowOf((WebView) survey.getView().findViewById(R.id.webview)).getLastLoadedUrl();
        // Only the start of the survey URL is fixed, so any parameters after otherId don't affect
        // the check.
        assertTrue(surveyUrl, surveyUrl.startsWith(server.url + "/demo/surveys/srv-2?otherId=sch-2"));
        assertTrue(fetch(surveyUrl).contains("<form"));

        // a poster session's abstracts, on the second day (sch-2 back at its own start, so the list
        // holds the show's two days whatever today is)
        FMDatabase.getDatabase(app).execSQL("UPDATE schedules SET date = 1799771400 WHERE serverId = 'sch-2'");
        // Two backs close the survey and the detail page, returning to the events list still held
        // in list.
        back(app);
        back(app);
        ((LinearLayout) list.findViewById(R.id.day_button_container)).getChildAt(1).performClick();
        // On the second day, position 5 is the poster session.
        String poster = page((EventDetailFragment) click(app, list, 5));
        assertTrue(poster, poster.contains("<h2>Abstracts</h2>") && poster.contains("bookmarkabstract://paper-101")
                && poster.contains("Grasp Planning with Tactile Feedback</a>") && !poster.contains("paper-102")); // the other abstract is still under embargo
    }

    @Test
    public void aSessionsExhibitorAbstractAndOwnButtonsOpen() throws Exception {
        ScreenRendererActivity app = freshApp(server);
        // Sensor Fusion, besides its CE credits, names an exhibitor and an abstract, and has a button of its own
        FMDatabase.getDatabase(app).execSQL("INSERT INTO scheduleAttributes VALUES (2, 'exhibitor_id', 'exh-1', 1), (2, 'abstract_id', 'paper-101', 1),"
                + " (2, 'buttons', '[{\"label\": \"Mail the speakers\", \"target\": \"mailto:speakers@example.com\"}]', 0)");
        EventsListFragment list = firstDay((EventsListFragment) click(app, DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://events"), 0));
        EventDetailFragment detail = (EventDetailFragment) click(app, list, 3);
        String page = page(detail);
        // The links use local row ids, 1 in both, not the server ids written into the attributes.
        // So the page must have resolved exh-1 and paper-101 against the show database.
        assertTrue(page, page.contains("<a href=\"exhibitor://1\">Acme Robotics</a>")
                && page.contains("<a href=\"abstract://1\">Grasp Planning with Tactile Feedback</a>") && page.contains("Mail the speakers"));
        tap(detail, "mailto:speakers@example.com/arbitrarybutton");
        // Robolectric records started activities, and the next one must be an ACTION_SENDTO intent
        // made from the button's mailto target.
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(DemoServer.tapLink(app, "exhibitor://1") instanceof ExhibitorDetailFragment);
        back(app);
        assertTrue(DemoServer.tapLink(app, "abstract://1") instanceof AbstractDetailFragment);
    }

    @Test
    public void aListBuiltAgainSearchesAsTheUserTypes() throws Exception {
        ScreenRendererActivity app = freshApp(server);
        EventsListFragment list = firstDay((EventsListFragment) click(app, DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://events"), 0));
        // the list's view goes and is built again, the list itself kept (as for a list on the back stack)
        app.getSupportFragmentManager().beginTransaction().detach(list).commitNow();
        app.getSupportFragmentManager().beginTransaction().attach(list).commitNow();
        ((EditText) list.getView().findViewById(R.id.searchText)).setText("fusion");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the pause that starts a search
        DemoServer.idleUntil(() -> titles(list).equals(List.of("Sensor Fusion in Practice")), 10000);
    }

    @Test
    public void aRoomsEventsListSearchesTheRoomsEvents() throws Exception {
        ScreenRendererActivity app = freshApp(server);
        // The list is built by hand with a boothId argument, opening a room's events list without
        // any link.
        EventsListFragment room = new EventsListFragment();
        Bundle args = new Bundle();
        args.putLong("boothId", 3); // Room 201: Sensor Fusion and the calibration workshop
        room.setArguments(args);
        // addFragment puts the room's list over the current screen, and the wait makes sure it is
        // current before searching.
        app.addFragment(DemoServer.currentScreen(app), room);
        DemoServer.idleUntil(() -> DemoServer.currentScreen(app) == room, 10000);
        search(room, "robot"); // the keynote, elsewhere, speaks of robotics too
        assertEquals(List.of("Hands-on: Calibrating Robot Arms"), titles(room));
    }

    // ---- helpers: the screens as a user sees them


    /** A fresh app on the dashboard; the user database of an earlier test, which stays open, is emptied. */
    static ScreenRendererActivity freshApp(DemoServer server) throws Exception {
        ScreenRendererActivity app = server.dashboard();
        // Deleting every row of userScheduleItems clears bookmarks left by an earlier test, so no
        // star starts out set.
        UserDatabase.getDatabase(app).delete("userScheduleItems", null, null);
        return app;
    }

    /** Shows the show's first day; during the show the list opens on today's day. */
    static EventsListFragment firstDay(EventsListFragment list) {
        ((LinearLayout) list.findViewById(R.id.day_button_container)).getChildAt(0).performClick();
        return list;
    }

    static void back(FragmentActivity app) throws Exception {
        app.onBackPressed();
        // The condition is already true, so the wait after the back press is as short as idleUntil
        // allows, and never the full second.
        DemoServer.idleUntil(() -> true, 1000);
    }

    static List<String> rows(Fragment f) {
        List<String> rows = new ArrayList<>();
        ListAdapter a = list(f).getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Each item's toString, in adapter order, including rows that are not events. This
            // suits the filter and track lists, whose items are plain labels.
            rows.add(a.getItem(i).toString());
        }
        return rows;
    }

    /** The event titles of an events list, in order (section headers left out). */
    @SuppressWarnings("unchecked")
    static List<String> titles(EventsListFragment f) throws Exception {
        List<String> titles = new ArrayList<>();
        ListAdapter a = list(f).getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Event rows are maps keyed by field name; anything else, such as a section header, is
            // skipped. So an empty day or a search with no match gives an empty list.
            if (a.getItem(i) instanceof Map) {
                titles.add(((Map<String, String>) a.getItem(i)).get("title"));
            }
        }
        return titles;
    }

    /** Clicks row position of the screen's list and returns the screen it opens. */
    static Fragment click(FragmentActivity app, Fragment screen, int position) throws Exception {
        ListView lv = list(screen);
        // performItemClick gets the row view, its position and the adapter's id for that position,
        // as a real tap passes them to the list's listener.
        lv.performItemClick(row(lv, position), position, lv.getAdapter().getItemId(position));
        // An item that opens no new screen makes this wait run out after ten seconds.
        DemoServer.idleUntil(() -> DemoServer.currentScreen(app) != screen, 10000);
        Fragment next = DemoServer.currentScreen(app);
        // A detail screen fills its WebView after it opens, so click also waits for
        // loadDataWithBaseURL. page relies on that.
        if (next instanceof EventDetailFragment) {
            DemoServer.idleUntil(() -> shadowOf(((EventDetailFragment) next).webView).getLastLoadDataWithBaseURL() != null, 10000);
        }
        return next;
    }

    static boolean starred(View row) {
        ImageView star = (ImageView) row.findViewById(R.id.button);
        // getLoadingUriForView is null when the star has no image request. The prefix check, up to
        // the "_" before the size, matches the selected star at any size.
        String uri = ImageLoader.getInstance().getLoadingUriForView(star);
        // the image loader's key of the image the star is loading: its URI and size
        return uri != null && uri.startsWith(SyncEngine.getThemeResourceUrl(star.getContext(), "img-list-item-selected-star") + "_");
    }

    static String page(EventDetailFragment detail) {
        // The HTML last handed to loadDataWithBaseURL, which is what the detail page shows.
        return shadowOf(detail.webView).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Joins the text of a view tree depth-first, one line per TextView, in child order.
     */
    static String text(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ListView) {
            ListView lv = (ListView) v;
            // List rows are built from the adapter, a new view for each position with no view to
            // reuse, so rows off screen are included as well.
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                sb.append(text(lv.getAdapter().getView(i, null, lv)));
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(text(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    static String fetch(String url) throws Exception {
        // Reads the whole response as UTF-8 over a plain URL connection, bypassing the app.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
