/*
 * Drives the exhibitor screens of a running demo server through a Robolectric dashboard. Links
 * open an ExhibitorsListFragment, loaded() waits for its adapter, and rows() flattens the adapter
 * into header and item titles for whole-list asserts. Clicks, searches, the booth-order toggle and
 * star taps each wait for the next screen or for a new adapter before asserting. Tests that
 * rewrite exhibitors or booths do so through FMDatabase before opening the list, so the list is
 * built from the changed rows.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Exhibitors from the dashboard: the list by name, by category and by booth, its search, the
 * bookmark star and an exhibitor's detail page; then the rules of the list's sections and booth
 * groups, checked on show data changed in the synced database.
 */
@RunWith(RobolectricTestRunner.class)
public class ExhibitorsTest {
    /**
     * One demo server serves every test in the class; it is started once before them and closed
     * once after them.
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
    public void listByNameSearchAndDetailPage() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        // The exhibitors link is built on the app's own URL scheme, and the cast fails the test if
        // any other screen opens.
        ExhibitorsListFragment list = (ExhibitorsListFragment) DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://exhibitors");
        loaded(list);
        // Rows alternate a letter section header with the exhibitors filed under it, in the form
        // rows() produces.
        assertEquals(List.of("A", "Acme Robotics", "G", "Globex Analytics", "I", "Initech Sensors"), rows(list));
        // Position 5 is Initech Sensors, whose row joins its two numbered booths with a comma.
        assertTrue(text(row(list(list), 5)).contains("Booths: 101, 102"));
        assertTrue(text(row(list(list), 1)).contains("Booths: 101, Outdoor A")); // with its "Booth" attribute

        search(list, "lidar"); // the description
        // Only Initech matches, so its letter header comes back with it and the other sections
        // disappear.
        assertEquals(List.of("I", "Initech Sensors"), rows(list));
        search(list, "nosuchexhibitor");
        // No match leaves an empty adapter, not headers with nothing under them.
        assertEquals(0, list(list).getAdapter().getCount());
        // Clearing the search restores the full list, which the click at position 1 below relies
        // on.
        search(list, "");

        Fragment detail = click(app, list, 1);
        assertTrue(detail instanceof ExhibitorDetailFragment);
        String page = page((FMTemplateFragment) detail);
        // Each string is asserted on its own with itself as the message, so a failure names the
        // missing piece.
        for (String s : new String[] {"Acme Robotics", "Booths:", "101, Outdoor A", "Industrial robot arms", "Website", "Robot Arms",
                "Acme Arm X7", "Hands-on: Calibrating Robot Arms", "Acme Product Catalog"}) {
            assertTrue(s, page.contains(s));
        }
        // its links: a product opens the product's page
        Fragment product = DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://product?product=prd-1");
        assertTrue(product instanceof ProductDetailFragment);
        assertTrue(page((FMTemplateFragment) product).contains("Seven-axis collaborative arm"));

        // Back to the list: shown as it was, with its rows and its own bar's menu
        NotesTest.back(app, detail);
        NotesTest.back(app, list);
        // After coming back, the list is expected unchanged, still showing the full unsearched
        // rows.
        assertEquals(List.of("A", "Acme Robotics", "G", "Globex Analytics", "I", "Initech Sensors"), rows(list));
        assertTrue(list.actionbarMenuItems.get(0).isShown());
    }

    @Test
    public void byCategoryWithSubCategoriesAndFeatured() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://screen?name=exhibitorCategories");
        // Category 1 opens Robotics, whose list starts with sub-category and featured sections
        // ahead of its letter sections.
        ExhibitorsListFragment robotics = (ExhibitorsListFragment) DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://exhibitors?category=1");
        loaded(robotics);
        // Acme Robotics appears twice, once under Featured Exhibitors and once in its letter
        // section.
        assertEquals(List.of("Sub-Categories", "Robot Arms", "Featured Exhibitors", "Acme Robotics", "A", "Acme Robotics", "I", "Initech Sensors"),
                rows(robotics));
        // Position 1 is the Robot Arms sub-category row; clicking it opens another exhibitor list
        // narrowed to that sub-category.
        ExhibitorsListFragment arms = (ExhibitorsListFragment) click(app, robotics, 1);
        loaded(arms);
        assertEquals(List.of("A", "Acme Robotics"), rows(arms));
    }

    @Test
    public void byBoothInGroupsOfAHundred() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        ExhibitorsListFragment list = (ExhibitorsListFragment) DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://exhibitors");
        loaded(list);
        // Switches the list to booth order with the numeric toggle and waits for the new adapter.
        boothSort(list);
        // one row per exhibitor and booth
        assertEquals(List.of("100 - 199", "Acme Robotics", "Initech Sensors", "Globex Analytics", "Initech Sensors"), rows(list));
        // Position 3 is Globex Analytics, whose row names its single booth under the singular
        // label.
        assertTrue(text(row(list(list), 3)).contains("Booth: 102"));
    }

    @Test
    public void bookmarkStarTogglesInTheListAndOnTheDetailPage() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        UserDatabase.getDatabase(app).execSQL("DELETE FROM userExhibitorTags"); // the user database outlives a test
        ExhibitorsListFragment list = (ExhibitorsListFragment) DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://exhibitors");
        loaded(list);
        // Position 3 in name order is Globex Analytics, stored as exh-2.
        star(list, 3);
        assertEquals(List.of("exh-2"), UserDatabase.getBookmarkedExhibitors(app));
        // Initech at position 5 is starred and then unstarred, so only Globex stays bookmarked.
        star(list, 5);
        star(list, 5); // a second tap takes the bookmark away again
        assertEquals(List.of("exh-2"), UserDatabase.getBookmarkedExhibitors(app));

        // The row state is read back from the star image loaded into a freshly built row.
        assertTrue(starredRow(list, 3));
        assertFalse(starredRow(list, 5));

        // on the detail page the star link toggles the same bookmark
        ExhibitorDetailFragment detail = (ExhibitorDetailFragment) click(app, list, 3);
        // The detail page's bookmark link for exh-2 removes the bookmark set from the list,
        // leaving none.
        tap(detail, "bookmarkexhibitor://exh-2");
        assertTrue(UserDatabase.getBookmarkedExhibitors(app).isEmpty());
    }

    @Test
    public void sectionsByFirstLetterOfSortTextWithDigitsUnderHashAndAccentsFolded() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        // Files Initech under '#' with a sort text that starts with a digit.
        FMDatabase.getDatabase(app).execSQL("UPDATE exhibitors SET alpha = '#', sort_text = '3d initech' WHERE serverId = 'exh-3'");
        // sorted without accents and case: "abc" before "acme"
        FMDatabase.getDatabase(app).execSQL("UPDATE exhibitors SET alpha = 'A', sort_text = '\u00e1bc globex' WHERE serverId = 'exh-2'");
        // A capitalised sort text for Acme checks that sorting ignores case.
        FMDatabase.getDatabase(app).execSQL("UPDATE exhibitors SET sort_text = 'Acme robotics' WHERE serverId = 'exh-1'");
        ExhibitorsListFragment list = (ExhibitorsListFragment) DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://exhibitors");
        loaded(list);
        // '#' comes before 'A', and within A the accented 'ábc globex' sorts ahead of 'Acme
        // robotics'.
        assertEquals(List.of("#", "Initech Sensors", "A", "Globex Analytics", "Acme Robotics"), rows(list));
    }

    @Test
    public void boothGroupsKeepTheNumbersPrefixAndPutBoothsWithoutDigitsLast() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        // Booth rowid 1 gets a prefixed number, and its group keeps the prefix on both ends of the
        // hundred range.
        FMDatabase.getDatabase(app).execSQL("UPDATE booths SET number = 'Hall2-105' WHERE rowid = 1");
        // Booth rowid 2 has no digits left, so its exhibitors move to a final group with an empty
        // title.
        FMDatabase.getDatabase(app).execSQL("UPDATE booths SET number = 'Lobby' WHERE rowid = 2");
        // Links booth rowid 3 to exhibitor rowid 2, which gives Globex a Room 200 - Room 299
        // group.
        FMDatabase.getDatabase(app).execSQL("INSERT INTO boothExhibitors VALUES (3, 2)"); // Room 201
        ExhibitorsListFragment list = (ExhibitorsListFragment) DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://exhibitors");
        loaded(list);
        boothSort(list);
        // The expected order is the numbered groups in order, then the digitless group last under
        // an empty header.
        assertEquals(List.of("Hall2-100 - Hall2-199", "Acme Robotics", "Initech Sensors", "Room 200 - Room 299", "Globex Analytics",
                "", "Globex Analytics", "Initech Sensors"), rows(list));
    }

    // ---------------------------------------------------------------- helpers (also used by other tests)

    static ListView list(Fragment f) {
        // Each list screen keeps its ListView under the platform list id; the call throws if the
        // fragment has no view yet.
        return (ListView) f.getView().findViewById(android.R.id.list);
    }

    static View row(ListView lv, int position) {
        // Builds a new row view from the adapter with no view to reuse, so positions outside the
        // visible rows work too.
        return lv.getAdapter().getView(position, null, lv);
    }

    /** Waits until the screen's list has its adapter and any loading dialog is gone. */
    static void loaded(Fragment f) throws Exception {
        // The condition is a non-empty adapter, so a list that is truly empty never satisfies it.
        DemoServer.idleUntil(() -> list(f).getAdapter() != null && list(f).getAdapter().getCount() > 0, 10000);
    }

    /** The list's rows: section headers as their title, items as their title. */
    @SuppressWarnings("unchecked")
    static List<String> rows(Fragment f) {
        List<String> rows = new ArrayList<>();
        ListAdapter a = list(f).getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Object item = a.getItem(i);
            // Map items are category rows keyed by title, String items are section headers, and
            // anything else falls back to the first visible text line of its built row.
            rows.add(item instanceof Map ? ((Map<String, String>) item).get("title")
                    : item instanceof String ? (String) item : text(row(list(f), i)).trim().split("\n")[0]);
        }
        return rows;
    }

    /** Clicks row position of the screen's list and returns the screen it opens. */
    static Fragment click(FragmentActivity app, Fragment screen, int position) throws Exception {
        ListView lv = list(screen);
        // Passes the adapter's item id, as a real tap would deliver it to the click listener.
        lv.performItemClick(row(lv, position), position, lv.getAdapter().getItemId(position));
        // Waits until the activity's current screen is no longer the clicked one, which means the
        // navigation has landed.
        DemoServer.idleUntil(() -> DemoServer.currentScreen(app) != screen, 10000);
        Fragment next = DemoServer.currentScreen(app);
        if (next instanceof FMTemplateFragment) {
            // Template screens load their HTML later, so waiting for the web view's first load
            // lets callers read the page right away.
            DemoServer.idleUntil(() -> shadowOf(((FMTemplateFragment) next).webView).getLastLoadDataWithBaseURL() != null, 10000);
        }
        return next;
    }

    /** Types text into the search box and presses Search. */
    static void search(Fragment list, String text) throws Exception {
        // Keeps the current adapter so that the wait below ends only once the search installs a
        // new one.
        Object before = list(list).getAdapter();
        EditText box = (EditText) list.getView().findViewById(R.id.searchText);
        box.setText(text);
        // Fires the IME search action directly, which runs the screen's search without a keyboard.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        DemoServer.idleUntil(() -> list(list).getAdapter() != before, 10000);
    }

    static String page(FMTemplateFragment screen) throws Exception {
        DemoServer.idleUntil(() -> shadowOf(screen.webView).getLastLoadDataWithBaseURL() != null, 10000);
        // Returns the HTML the fragment passed to loadDataWithBaseURL, as recorded by the
        // Robolectric shadow.
        return shadowOf(screen.webView).getLastLoadDataWithBaseURL().data;
    }

    /** A link of the page that acts without opening a screen. */
    static void tap(FMTemplateFragment screen, String url) throws Exception {
        page(screen); // a link is there once the page is
        // Calls the web view client as WebView would for a clicked link, so the app's own URL
        // handling runs.
        shadowOf(screen.webView).getWebViewClient().shouldOverrideUrlLoading(screen.webView, url);
        DemoServer.idleUntil(() -> true, 500);
    }

    static String text(View v) {
        if (v instanceof TextView) {
            // Hidden TextViews add nothing, and each visible one ends with a newline, which rows()
            // splits on to take the first line.
            return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() + "\n" : "";
        }
        StringBuilder sb = new StringBuilder();
        // Walks groups depth-first, so text comes out in child order; a view that is neither a
        // TextView nor a group gives an empty string.
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                sb.append(text(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private static void boothSort(ExhibitorsListFragment list) throws Exception {
        Object before = list(list).getAdapter();
        // numericTxt is the booth-order toggle; its click swaps the adapter, and the wait detects
        // the swap.
        list.getView().findViewById(R.id.numericTxt).performClick();
        DemoServer.idleUntil(() -> list(list).getAdapter() != before, 10000);
    }

    static boolean starredRow(Fragment list, int position) {
        // Asks the image loader which URI it is loading into the row's star button.
        String uri = com.nostra13.universalimageloader.core.ImageLoader.getInstance()
                .getLoadingUriForView((android.widget.ImageView) row(list(list), position).findViewById(R.id.button));
        // the loader's key: the image's URL and the view's size
        return uri != null && uri.startsWith(SyncEngine.getThemeResourceUrl(list.getActivity(), "img-list-item-selected-star") + "_");
    }

    /** Taps the bookmark star of the list's row position. */
    private static void star(ExhibitorsListFragment list, int position) throws Exception {
        // The click goes to a row built by row(), not to a child attached to the list.
        row(list(list), position).findViewById(R.id.button).performClick();
        DemoServer.idleUntil(() -> true, 200);
    }
}
