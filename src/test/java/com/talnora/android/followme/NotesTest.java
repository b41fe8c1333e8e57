/*
 * Drives the app under Robolectric against a server that is started once for the class, and checks
 * notes from end to end. A note is written on a session, an exhibitor or a handout, then found in
 * the notes list under its section, filtered, mailed, and used to open the item it belongs to.
 * Each test starts at the dashboard and moves by tapping app-scheme links. The static helpers read
 * the list adapter, popup menus and view trees between those taps. The screens are closed after
 * every test.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.talnora.android.followme.orshow.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Notes: a note on a session or an exhibitor, the notes list and its filter, the linked item, mailing the notes. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    /**
     * One server serves all tests of the class, so notes written by one test can still be in the
     * list when a later test reads it.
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

    /**
     * Reads a private field by reflection. getDeclaredField looks only at the object's own class,
     * so a field inherited from a superclass throws NoSuchFieldException.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Fails with a NullPointerException if the fragment has no view yet.
     */
    static ListView list(Fragment screen) {
        return (ListView) screen.getView().findViewById(android.R.id.list);
    }

    /** Section titles and "noteType: linkedName" rows of the notes list, in order. */
    static List<String> rows(Fragment notes) throws Exception {
        List<String> rows = new ArrayList<String>();
        ListAdapter a = list(notes).getAdapter();
        // A null adapter, as before the first load, gives an empty list instead of an error, so
        // idleUntil can keep polling this method.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object item = a.getItem(i);
            // String items are section headers and get "# " in front. Other items become
            // "noteType: linkedName", for example "event: Opening Keynote: Machines That Listen".
            rows.add(item instanceof String ? "# " + item : field(item, "noteType") + ": " + field(item, "linkedName"));
        }
        return rows;
    }

    /** Presses Back until the screen shows (a focused search box takes the first press). */
    static void back(ScreenRendererActivity app, Fragment to) throws Exception {
        // Compares fragments by identity and stops after three presses. The main looper is idled
        // after each press so the fragment transaction runs before the next check. With a focused
        // search box the first press only clears the focus and the second leaves the screen.
        for (int i = 0; i < 3 && DemoServer.currentScreen(app) != to; i++) {
            app.onBackPressed();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertTrue(DemoServer.currentScreen(app) == to);
    }

    /** Picks an entry of the popup menu the last tap opened. */
    static void choosePopupItem(String entry) {
        // Takes the popup window shown last in the application, so this must follow the tap that
        // opened it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = findList(popup.getContentView());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Entries are matched by the adapter item's toString. The click passes a null view and
            // uses the position as the id.
            if (entry.equals(menu.getAdapter().getItem(i).toString())) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        // A missing entry fails the test here, not later with a less clear error.
        throw new AssertionError("no " + entry + " in the menu");
    }

    static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        // Depth-first search in child order. The loop condition stops at views that are not
        // ViewGroups, and null comes back when no ListView is found.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = findList(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    static EditText findEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = findEditText(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /**
     * Index 0 is the menu that holds Email My Show Summary and Add Note. Index 1 is the type
     * filter.
     */
    static View menuIcon(Fragment notes, int index) {
        return ((TimedFragment) notes).actionbarMenuItems.get(index);
    }

    /** Writes a note on the keynote session from its detail page; returns the dashboard. */
    static Fragment writeSessionNote(ScreenRendererActivity app, String text) throws Exception {
        // Kept so the walk back can stop exactly on the dashboard.
        Fragment dashboard = DemoServer.currentScreen(app);
        UniversalSearchFragment search = (UniversalSearchFragment) DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://search?query=keynote");
        DemoServer.idleUntil(() -> SearchTest.results(search).contains("event: Opening Keynote: Machines That Listen"), 10000);
        Fragment event = SearchTest.open(app, search, "event: Opening Keynote: Machines That Listen");
        android.webkit.WebView page = (android.webkit.WebView) event.getView().findViewById(R.id.webview);
        // Waits until the detail page has loaded its HTML before the notes link is tapped on top
        // of it.
        DemoServer.idleUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null, 10000);
        Fragment editor = DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://notes?session=sch-1");
        assertTrue(editor instanceof NotesFragment);
        ((EditText) editor.getView().findViewById(R.id.text_input)).setText(text);
        // Leaves the editor, the event and the search in the reverse of the order they were
        // opened.
        back(app, event);
        back(app, search);
        back(app, dashboard);
        return dashboard;
    }

    @Test
    public void sessionNoteIsListedFilteredOpenedAndMailed() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        writeSessionNote(app, "Ask about the sensor kit\nand the demo");
        Fragment notes = DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://notes");
        assertTrue(notes instanceof GlobalNotesFragment);
        String note = "event: Opening Keynote: Machines That Listen";
        // The list fills in the background, so the test waits for the event section to appear.
        DemoServer.idleUntil(() -> rows(notes).contains("# Event Notes"), 10000);
        List<String> all = rows(notes);
        // Recent Notes comes first and shows the newest note, so the same note appears twice:
        // right after the recent header and again under Event Notes.
        assertEquals("# Recent Notes", all.get(0));
        assertEquals(note, all.get(1)); // the newest note
        assertEquals(note, all.get(all.indexOf("# Event Notes") + 1));

        // the filter: event notes only
        menuIcon(notes, 1).performClick();
        choosePopupItem("event");
        // The filter counts as applied once the Recent Notes section has gone. The filtered list
        // then holds only the event header and the note.
        DemoServer.idleUntil(() -> !rows(notes).contains("# Recent Notes"), 10000);
        assertEquals("[# Event Notes, " + note + "]", rows(notes).toString());

        // Email My Show Summary: the mail holds the note
        menuIcon(notes, 0).performClick();
        choosePopupItem("Email My Show Summary");
        // The started activity is a chooser, and the send intent is its EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Ask about the sensor kit"));

        // the note's "Open Event" button opens the session
        View row = list(notes).getAdapter().getView(rows(notes).indexOf(note), null, list(notes));
        row.findViewById(R.id.associated_object_button).performClick();
        DemoServer.idleUntil(() -> DemoServer.currentScreen(app) != notes, 10000);
        assertTrue(DemoServer.currentScreen(app) instanceof EventDetailFragment);

        // the schedule marks the session that has the note, and only that one
        EventsListFragment schedule = ScheduleTest.firstDay((EventsListFragment) DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://events?track="));
        // On the first day, row 1 (the keynote) shows the notes mark and row 5 does not.
        assertEquals(View.VISIBLE, ExhibitorsTest.row(list(schedule), 1).findViewById(R.id.adornmentNotes).getVisibility());
        assertEquals(View.GONE, ExhibitorsTest.row(list(schedule), 5).findViewById(R.id.adornmentNotes).getVisibility());

        // Back shows the list as it was, filtered; so does Back from Add Note
        back(app, notes);
        assertEquals("[# Event Notes, " + note + "]", rows(notes).toString());
        menuIcon(notes, 0).performClick();
        choosePopupItem("Add Note");
        assertTrue(DemoServer.currentScreen(app) instanceof NotesFragment);
        back(app, notes);
        // Waits for the list to refill after Back from an editor that was left empty, then expects
        // the same filtered rows and a visible menu icon.
        DemoServer.idleUntil(() -> rows(notes).contains(note), 10000);
        assertEquals("[# Event Notes, " + note + "]", rows(notes).toString());
        assertTrue(menuIcon(notes, 0).isShown());
    }

    @Test
    public void exhibitorNoteFromItsPageIsListedAndOpensTheExhibitor() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        Fragment dashboard = DemoServer.currentScreen(app);
        Fragment exhibitors = DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://exhibitors");
        ExhibitorsTest.loaded(exhibitors);
        // Before any note, the Acme row has no notes mark.
        assertEquals(View.GONE, ExhibitorsTest.row(list(exhibitors), 1).findViewById(R.id.adornmentNotes).getVisibility());
        Fragment acme = ExhibitorsTest.click(app, exhibitors, 1); // Acme Robotics
        String notesLink = SyncEngine.urlscheme(app) + "://notes?exhibitor=exh-1";
        assertTrue(ExhibitorsTest.page((FMTemplateFragment) acme).contains(notesLink));
        Fragment editor = DemoServer.tapLink(app, notesLink);
        assertTrue(editor instanceof NotesFragment);
        ((EditText) editor.getView().findViewById(R.id.text_input)).setText("Ask about the X7 price list");
        back(app, acme);
        back(app, exhibitors); // the kept list marks the note
        // The exhibitors list is not rebuilt, so the mark has to appear on the kept list.
        DemoServer.idleUntil(() -> ExhibitorsTest.row(list(exhibitors), 1).findViewById(R.id.adornmentNotes).getVisibility() == View.VISIBLE, 10000);
        back(app, dashboard);

        Fragment notes = DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://notes");
        DemoServer.idleUntil(() -> rows(notes).contains("# Exhibitor Notes"), 10000);
        // lastIndexOf skips the copy under Recent Notes and takes the row in the Exhibitor Notes
        // section.
        int at = rows(notes).lastIndexOf("exhibitor: Acme Robotics");
        assertEquals("exhibitor: Acme Robotics", rows(notes).get(rows(notes).indexOf("# Exhibitor Notes") + 1));
        list(notes).getAdapter().getView(at, null, list(notes)).findViewById(R.id.associated_object_button).performClick();
        DemoServer.idleUntil(() -> DemoServer.currentScreen(app) != notes, 10000);
        assertTrue(ExhibitorsTest.page((FMTemplateFragment) DemoServer.currentScreen(app)).contains("Industrial robot arms"));
    }

    @Test
    public void documentNotesStayLinkedToTheirHandout() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        Fragment docs = DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://documents");
        ListView list = list(docs);
        // Waits until the adapter has at least one row beyond its header views.
        DemoServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount(), 10000);
        int row = DocumentsTest.documentRow(list, "Show Guide");
        // The item id is taken from the adapter so the click looks like a real tap on that row.
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
        android.app.AlertDialog menu = DocumentsTest.newDialog(null);
        DocumentsTest.chooseItem(menu, "Take Notes");

        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(PDFViewer.class.getName(), viewer.getComponent().getClassName());
        // The viewer intent is run as a real activity, so the note is written inside the PDF
        // viewer.
        org.robolectric.android.controller.ActivityController<PDFViewer> pdf = Robolectric.buildActivity(PDFViewer.class, viewer).setup();
        findEditText(pdf.get().findViewById(android.R.id.content)).setText("Hall B opens at 10");
        // Takes the viewer through its whole lifecycle, so the note has to outlast the activity.
        pdf.pause().stop().destroy();

        // the document's menu now offers to view the notes
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
        DocumentsTest.chooseItem(DocumentsTest.newDialog(menu), "View Notes");
        Intent again = shadowOf(app).getNextStartedActivity();
        // The two defaults differ, so the check cannot pass if both intents lack handoutId.
        assertEquals(viewer.getLongExtra("handoutId", -1), again.getLongExtra("handoutId", -2));

        app.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment notesList = DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://notes");
        DemoServer.idleUntil(() -> rows(notesList).contains("handout: Show Guide"), 10000);
        assertTrue(rows(notesList).toString(), rows(notesList).contains("# Handout Notes"));
        int at = rows(notesList).lastIndexOf("handout: Show Guide");
        list(notesList).getAdapter().getView(at, null, list(notesList)).findViewById(R.id.associated_object_button).performClick();
        Intent fromList = shadowOf(app).getNextStartedActivity();
        assertEquals(PDFViewer.class.getName(), fromList.getComponent().getClassName());
        // Opening the handout from the notes list must target the same handoutId as the first Take
        // Notes.
        assertEquals(viewer.getLongExtra("handoutId", -1), fromList.getLongExtra("handoutId", -2));
    }
}
