/*
 * Tests the dashboard's universal search against one DemoServer that the class shares. search
 * types a query, fires the keyboard's search action, waits for the result count label to be filled
 * and reads the rows back through results. open clicks a row found by its "type: name" label and
 * returns the screen that opens. The rows' type and name are private fields read by reflection in
 * field.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.orshow.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Universal search from the dashboard: every kind of show item, opening a result, no match. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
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

    /** "TYPE: name" of every result row, in list order. */
    static List<String> results(UniversalSearchFragment search) throws Exception {
        // The adapter may still be null before a search, in which case an empty list comes back.
        List<String> rows = new ArrayList<String>();
        ListAdapter a = ((ListView) search.getView().findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object r = a.getItem(i);
            rows.add(field(r, "type") + ": " + field(r, "name"));
        }
        return rows;
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the row's own class, not its superclasses, and
        // setAccessible lets the test read a private field.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static List<String> search(UniversalSearchFragment search, String text) throws Exception {
        TextView count = (TextView) search.getView().findViewById(R.id.resultCount);
        // The count is cleared first so that the wait below ends only on the count written by this
        // search, not one left by the last.
        count.setText("");
        search.etSearchText.setText(text);
        // IME_ACTION_SEARCH stands for the keyboard's search key being pressed in the search
        // field.
        search.etSearchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        DemoServer.idleUntil(() -> count.getText().length() > 0, 10000);
        return results(search);
    }

    static Fragment open(ScreenRendererActivity app, UniversalSearchFragment search, String row) throws Exception {
        List<String> rows = results(search);
        ListView list = (ListView) search.getView().findViewById(android.R.id.list);
        int i = rows.indexOf(row);
        assertTrue(row + " not in " + rows, i >= 0);
        // No row view is passed, and the row's position doubles as its id.
        list.performItemClick(null, i, i);
        DemoServer.idleUntil(() -> DemoServer.currentScreen(app) != search, 10000);
        return DemoServer.currentScreen(app);
    }

    @Test
    public void searchFindsEveryKindOfItemAndOpensResults() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        UniversalSearchFragment search = (UniversalSearchFragment) DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://search");
        List<String> robotics = search(search, "robotics");
        assertTrue(robotics.toString(), robotics.containsAll(java.util.Arrays.asList("exhibitor: Acme Robotics",
                "speaker: Dr. Ada Moreno", "person: Dana Whitfield", "event: Opening Keynote: Machines That Listen")));
        assertEquals("[product: Acme Arm X7]", search(search, "x7").toString());
        assertTrue(search(search, "hall").contains("place: Exhibit Hall A"));
        assertTrue(search(search, "keynote").contains("alert: Keynote moved"));
        // The alert must be found both before and after alerts are turned on. put changes the
        // record that SyncEngine.getShowRecord returns, without any new sync.
        SyncEngine.getShowRecord(app).getJSONObject("features").put("alerts", true); // the show turns its alerts feature on
        assertTrue(search(search, "keynote").contains("alert: Keynote moved"));
        assertEquals("[document: Show Guide]", search(search, "guide").toString());
        assertTrue(open(app, search, "document: Show Guide") instanceof ShowDocumentsFragment);

        // Back returns to the same search fragment, which is searched again before a result is
        // opened.
        app.onBackPressed();
        DemoServer.idleUntil(() -> DemoServer.currentScreen(app) == search, 5000);
        search(search, "acme");
        assertTrue(open(app, search, "exhibitor: Acme Robotics") instanceof ExhibitorDetailFragment);

        app.onBackPressed();
        DemoServer.idleUntil(() -> DemoServer.currentScreen(app) == search, 5000);
        // A query that matches nothing still fills the count label, so search returns with no
        // rows.
        assertEquals(0, search(search, "zzqx").size());
        assertEquals("Your search returned 0 results.",
                ((TextView) search.getView().findViewById(R.id.resultCount)).getText().toString());
    }

    @Test
    public void titleMatchesRankAboveOtherMatches() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        // The query parameter starts the search as the screen opens, so the test waits for rows
        // instead of calling search.
        UniversalSearchFragment search = (UniversalSearchFragment) DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://search?query=robotics");
        DemoServer.idleUntil(() -> results(search).size() > 0, 10000);
        List<String> rows = results(search);
        // the items named "Robotics" first, then those that only mention it (company, description)
        boolean named = true;
        for (String row : rows) {
            boolean hasTerm = row.toLowerCase().contains("robotics");
            assertTrue(rows.toString(), named || !hasTerm);
            named = named && hasTerm;
        }
        assertTrue(rows.get(0).toLowerCase().contains("robotics"));
        // The last row lacks the term, so some matches must come from fields other than the name.
        assertTrue(!rows.get(rows.size() - 1).toLowerCase().contains("robotics"));
    }
}
