/*
 * Robolectric tests that drive the abstracts area of the app against a DemoServer, which class
 * setup starts and class teardown closes; screens are closed after every test. The static helpers
 * read a list screen's rows through its adapter and click a row by title. They wait on the looper
 * until the shown screen changes, or until the adapter object changes, which is how a reload is
 * detected. The tests go from the dashboard through the launcher, the type and category
 * drill-down, the detail page and bookmarks set through a custom link, and then open a locked show
 * whose unlock dialog refuses a code.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talnora.android.followme.orshow.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Abstracts from the dashboard: the launcher, types and categories, search, bookmarks, the lock. */
@RunWith(RobolectricTestRunner.class)
public class AbstractsTest {
    /**
     * One server serves the whole class; each test takes a fresh dashboard from it.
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

    /** The titles of the rows a list screen shows (section headers left out). */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        ListAdapter a = list.getAdapter();
        // The null check makes a screen whose data has not loaded yet yield an empty list instead
        // of throwing; loadedTitles relies on this while it polls.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object item = a.getItem(i);
            // Map rows are data items keyed by ITEM_TITLE; a plain String row counts only when it
            // is enabled, which leaves disabled section headers out.
            if (item instanceof Map) {
                titles.add((String) ((Map<?, ?>) item).get(AbstractsListFragment.ITEM_TITLE));
            } else if (item instanceof String && a.isEnabled(i)) {
                titles.add((String) item);
            }
        }
        return titles;
    }

    static Fragment click(ScreenRendererActivity activity, ListView list, String title) throws Exception {
        // The screen shown before the click is kept, so the wait below ends once navigation
        // replaces it.
        Fragment before = DemoServer.currentScreen(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            Object t = item instanceof Map ? ((Map<?, ?>) item).get(AbstractsListFragment.ITEM_TITLE) : item;
            // Only enabled rows match, so a header whose text equals a row title is never clicked.
            if (title.equals(t) && list.getAdapter().isEnabled(i)) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                DemoServer.idleUntil(() -> DemoServer.currentScreen(activity) != before, 10000);
                return DemoServer.currentScreen(activity);
            }
        }
        // The failure message lists the titles the list held, to show what was there instead.
        throw new AssertionError("no row " + title + " in " + titles(list));
    }

    /** Types text into a list screen's search box and presses the keyboard's Search key. */
    static void search(TimedSearchableListFragment screen, String text) {
        screen.etSearchText.setText(text);
        // Firing the editor action with IME_ACTION_SEARCH runs the screen's search listener the
        // same way the keyboard key would.
        screen.etSearchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    static ListView list(Fragment screen) {
        return (ListView) screen.getView().findViewById(android.R.id.list);
    }

    static List<String> loadedTitles(Fragment screen, int count) throws Exception {
        // Waits up to 10 s until exactly count rows show, so a list still filling in is not read
        // half-loaded.
        DemoServer.idleUntil(() -> titles(list(screen)).size() == count, 10000);
        return titles(list(screen));
    }

    /** Runs an action that reloads a list screen and returns the titles of the new list. */
    static List<String> reload(Fragment screen, Runnable action) throws Exception {
        // A reload is detected by a new adapter object, so the action must make the screen set
        // one; the old adapter is kept only for that comparison.
        ListAdapter before = list(screen).getAdapter();
        action.run();
        DemoServer.idleUntil(() -> list(screen).getAdapter() != before, 10000);
        return titles(list(screen));
    }

    @Test
    public void abstractsListSearchAndBookmarks() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        Fragment launcher = DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://abstracts");
        assertTrue(launcher instanceof AbstractsLauncherFragment);
        AbstractsListFragment all = (AbstractsListFragment) click(app, list(launcher), "All Abstracts");
        // A-102 is embargoed ("all") and stays out of the list
        assertEquals("[Grasp Planning with Tactile Feedback]", loadedTitles(all, 1).toString());

        // Clears a bookmark left from an earlier run, so the favorites filter below starts with
        // nothing bookmarked.
        if (UserDatabase.isAbstractBookmarked(app, "paper-101")) UserDatabase.toggleAbstractBookmark(app, "paper-101");
        assertEquals(0, reload(all, () -> search(all, "quantum")).size());
        // the search covers the authors too
        assertEquals("[Grasp Planning with Tactile Feedback]", reload(all, () -> search(all, "moreno")).toString());
        // With no bookmarks, turning the favorites filter on leaves zero rows.
        assertEquals(0, reload(all, () -> all.favoriteFilter.performClick()).size());

        reload(all, () -> all.favoriteFilter.performClick()); // the filter off again
        Fragment detail = click(app, list(all), "Grasp Planning with Tactile Feedback");
        assertTrue(detail instanceof AbstractDetailFragment);
        // the body is the HTML the show data holds
        assertTrue(ExhibitorsTest.page((FMTemplateFragment) detail).contains("<p>A tactile-driven grasp planner reduces drops"));
        WebView page = (WebView) detail.getView().findViewById(R.id.webview);
        // Calls the page's WebViewClient directly with the bookmark link, as a tap on the page
        // would, since the page's own script does not run here.
        Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "bookmarkabstract://paper-101");
        assertTrue(UserDatabase.isAbstractBookmarked(app, "paper-101"));

        app.onBackPressed();
        DemoServer.idleUntil(() -> DemoServer.currentScreen(app) == all, 5000);
        // Back on the same list screen, the favorites filter now shows the paper just bookmarked.
        assertEquals("[Grasp Planning with Tactile Feedback]", reload(all, () -> all.favoriteFilter.performClick()).toString());
    }

    @Test
    public void typesThenCategoriesNarrowTheList() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        Fragment launcher = DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://abstracts");
        Fragment types = click(app, list(launcher), "By Type");
        assertEquals("[Oral, Poster]", titles(list(types)).toString());
        // Poster papers have a category, so the type opens its categories, then its subcategories
        Fragment categories = click(app, list(types), "Poster");
        assertEquals("[Engineering]", titles(list(categories)).toString());
        Fragment subcategories = click(app, list(categories), "Engineering");
        assertEquals("[Robotics]", titles(list(subcategories)).toString());
        Fragment papers = click(app, list(subcategories), "Robotics");
        assertEquals("[Grasp Planning with Tactile Feedback]", loadedTitles(papers, 1).toString());
        // Oral papers: the category without subcategories opens the list at once; its only
        // paper is embargoed, so the list is empty
        app.onBackPressed();
        app.onBackPressed();
        app.onBackPressed();
        DemoServer.idleUntil(() -> DemoServer.currentScreen(app) == types, 5000);
        // Oral then Engineering opens the paper list directly, one step fewer than the Poster
        // path.
        Fragment oral = click(app, list(click(app, list(types), "Oral")), "Engineering");
        assertTrue(oral instanceof AbstractsListFragment);
        // Waits only for the adapter: with zero rows expected, loadedTitles could not tell a
        // loaded empty list from one not loaded yet.
        DemoServer.idleUntil(() -> list(oral).getAdapter() != null, 10000);
        assertEquals(0, titles(list(oral)).size());
    }

    @Test
    public void lockedAbstractsStayLockedAndRefuseTheUnlockCode() throws Exception {
        // Chooses the locked variant of the demo show and opens the app on the screen that choice
        // leads to.
        Intent next = DemoServer.nextScreen(server.answerShowDialog("demo-abstracts-locked"));
        ScreenRendererActivity app = DemoServer.open(ScreenRendererActivity.class, next);
        DemoServer.idleUntil(() -> DemoServer.currentScreen(app) != null, 10000);
        Fragment dashboard = DemoServer.currentScreen(app);
        // The latest dialog before the tap is kept, so the wait ends only when a new dialog
        // appears.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        WebView page = (WebView) dashboard.getView().findViewById(R.id.webview);
        Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, SyncEngine.urlscheme(app) + "://abstracts");
        DemoServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 5000);
        AlertDialog unlock = ShadowAlertDialog.getLatestAlertDialog();
        // The unlock dialog's own view is the code field.
        EditText code = (EditText) Shadows.shadowOf(unlock).getView();
        code.setText("ABSTRACTS2027");
        unlock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DemoServer.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals("Invalid unlock code", ShadowToast.getTextOfLatestToast());
        // A wrong code leaves abstracts locked and the dashboard in place.
        assertFalse(AbstractsListFragment.areAbstractsUnlocked(app));
        assertTrue(DemoServer.currentScreen(app) == dashboard);
        // the search leaves the locked abstracts out too
        UniversalSearchFragment search = (UniversalSearchFragment) DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://search");
        // Only the speaker matches the author's name; the abstract by the same author stays out
        // while abstracts are locked.
        assertEquals("[speaker: Dr. Ada Moreno]", SearchTest.search(search, "moreno").toString());
    }
}
