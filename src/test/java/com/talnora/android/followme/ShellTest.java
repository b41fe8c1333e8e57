/*
 * Drives the shell, the app mode that lists a group's shows, through Robolectric against one
 * DemoServer that the class shares. Every test starts from a fresh LaunchScreen, whose first-start
 * dialog answerShowDialog fills with a group slug or a show abbreviation and this server's URL.
 * Each screen's next intent is then taken with DemoServer.nextScreen and opened with
 * DemoServer.open, so the chain from LaunchScreen through the shell and the show's detail back to
 * LaunchScreen and the dashboard is followed one step at a time. showList returns the HTML given
 * to the shell's WebView and doubles as the sign that the shell is ready. clickSetting clicks a
 * settings row and returns its title.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.ToggleButton;

import com.talnora.android.followme.orshow.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of shows (the shell): LaunchScreen with a slug, the group's show list, choosing a show, the shell's
 * tabs, the settings, and the theme screens beside the message center on a tablet.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * The one demo server of the class, started before the first test and closed after the last.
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
     * Starts a fresh app and answers LaunchScreen's show dialog with this server: field is the
     * abbreviation (R.id.username) or the group slug (R.id.unlock_code); tablet turns on its tablet mode.
     */
    private static LaunchScreen answerShowDialog(int field, String value, boolean tablet) throws Exception {
        LaunchScreen launch = DemoServer.open(LaunchScreen.class, null);
        // LaunchScreen shows its dialog only after starting, so the test waits up to 20 seconds
        // for it.
        DemoServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(field)).setText(value);
        ((ToggleButton) dialog.findViewById(R.id.toggleTabletMode)).setChecked(tablet);
        // chkCustom is clicked and etCustomUrl filled with this server's URL, so the choice made
        // in the dialog is answered by the demo server.
        dialog.findViewById(R.id.chkCustom).performClick();
        ((EditText) dialog.findViewById(R.id.etCustomUrl)).setText(server.url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return launch;
    }

    /** A fresh app opened on the demo group's shell, once the shell shows its show list. */
    private static ShellFragmentActivity shell() throws Exception {
        // The slug goes in the unlock_code field, and LaunchScreen must answer by starting the
        // shell activity.
        Intent next = DemoServer.nextScreen(answerShowDialog(R.id.unlock_code, "demo-group", false));
        assertEquals(ShellFragmentActivity.class.getName(), next.getComponent().getClassName());
        ShellFragmentActivity shell = DemoServer.open(ShellFragmentActivity.class, next);
        // The wait allows up to a minute, since the shell fetches the group's show list before its
        // WebView gets any HTML.
        DemoServer.idleUntil(() -> showList(shell) != null, 60000);
        return shell;
    }

    private static String showList(ShellFragmentActivity shell) {
        Fragment f = DemoServer.currentScreen(shell);
        // Null while the current screen is not a ShellFragment, has no view or has no HTML yet,
        // which lets callers poll it with idleUntil.
        if (!(f instanceof ShellFragment) || f.getView() == null) return null;
        WebView list = (WebView) f.getView().findViewById(R.id.webview);
        if (list == null || shadowOf(list).getLastLoadDataWithBaseURL() == null) return null;
        return shadowOf(list).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void slugListsTheGroupsShowsAndAChosenShowOpensItsDashboard() throws Exception {
        ShellFragmentActivity shell = shell();
        String list = showList(shell);
        assertTrue(list, list.contains("openshow://demo\"") && list.contains("openshow://demo-locked\""));
        assertTrue(list.contains("section upcoming"));
        // a show whose logo is a secure address, not cached yet, shows it from that address
        List<FMShow> shows = new ArrayList<>();
        // The shows arrive through the callback, so the test waits until the collected list is not
        // empty.
        ShellUtils.updateShowList(shell, false, shows::addAll);
        DemoServer.idleUntil(() -> !shows.isEmpty(), 10000);
        // The logo address swaps the server's http scheme for https, so the shell sees a secure
        // address it has not cached.
        String logo = server.url.replace("http:", "https:") + "/resources/demo/secure-logo.png";
        shows.get(0).icon = logo;
        ((ShellFragment) DemoServer.currentScreen(shell)).shellController.displayShowList(shows);
        assertTrue(showList(shell).contains("src=\"" + logo + "\""));

        ScreenRendererActivity dashboard = chooseShow(shell, "demo");
        assertEquals("dashboard", dashboard.getIntent().getStringExtra("name"));
        assertEquals("demo", SyncEngine.abbreviation(shell));
        // Choosing the show makes it the active one and leaves its show database in place.
        assertTrue(FMDatabase.isValidDatabase(shell));
    }

    /** Opens a show's detail from the shell's list, chooses it there, and follows LaunchScreen to its dashboard. */
    private static ScreenRendererActivity chooseShow(ShellFragmentActivity shell, String abbreviation) throws Exception {
        ScreenRendererActivity dashboard = DemoServer.open(ScreenRendererActivity.class, openShow(shell, abbreviation));
        DemoServer.idleUntil(() -> DemoServer.currentScreen(dashboard) != null, 10000);
        return dashboard;
    }

    /** Opens a show's detail from the shell's list, chooses it there; returns the screen LaunchScreen opens for it. */
    private static Intent openShow(ShellFragmentActivity shell, String abbreviation) throws Exception {
        Fragment detail = DemoServer.tapLink(shell, "openshow://" + abbreviation);
        assertTrue(detail instanceof ShowDetailFragment);
        WebView page = (WebView) detail.getView().findViewById(R.id.webview);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("selectshow://" + abbreviation + "\""));
        // The page's link is followed by calling the WebView client directly. Choosing a show must
        // finish the shell.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "selectshow://" + abbreviation);
        assertTrue(shell.isFinishing());

        // The shell starts LaunchScreen, which in turn starts the show's first screen; that second
        // intent is returned without being opened.
        Intent launch = DemoServer.nextScreen(shell);
        return DemoServer.nextScreen(DemoServer.open(LaunchScreen.class, launch));
    }

    @Test
    public void aLockedShowOfTheGroupAsksForAnUnlockCodeFromItsFirstStartAndKeepsItsLockToItself() throws Exception {
        Intent unlock = openShow(shell(), "demo-locked");
        // A locked show goes to the unlock screen rather than its dashboard.
        assertEquals(UnlockActivity.class.getName(), unlock.getComponent().getClassName());
        // Cancel leaves the show for the group's list, where the demo show (not locked) opens its dashboard
        UnlockActivity unlockScreen = DemoServer.open(UnlockActivity.class, unlock);
        unlockScreen.cancel.performClick();
        // After Cancel, the unlock screen starts LaunchScreen, which starts the shell again.
        Intent next = DemoServer.nextScreen(DemoServer.open(LaunchScreen.class, DemoServer.nextScreen(unlockScreen)));
        ShellFragmentActivity shell = DemoServer.open(ShellFragmentActivity.class, next);
        DemoServer.idleUntil(() -> showList(shell) != null, 60000);
        assertEquals(ScreenRendererActivity.class.getName(), openShow(shell, "demo").getComponent().getClassName());
    }

    @Test
    public void anOfflineStartAfterTheSyncIntervalShowsTheCachedShell() throws Exception {
        ShellFragmentActivity first = shell();
        // With no active network as well, this start cannot sync although a sync is due.
        first.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE).edit().putLong("lastSync", 1000L).commit(); // long ago
        ConnectivityManager network = (ConnectivityManager) first.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        ShellFragmentActivity again = DemoServer.open(ShellFragmentActivity.class, null);
        DemoServer.idleUntil(() -> showList(again) != null, 10000);
        assertTrue(showList(again).contains("openshow://demo\""));
        // lastSync is left unchanged, so the next start that has a network still syncs.
        assertEquals(1000L, again.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE).getLong("lastSync", 0)); // still due
    }

    @Test
    public void wrongSlugSaysInvalidSlug() throws Exception {
        answerShowDialog(R.id.unlock_code, "no-such-group", false);
        // An unknown slug is reported only by a toast, which the test waits up to 20 seconds for.
        DemoServer.idleUntil(() -> "Invalid slug".equals(ShadowToast.getTextOfLatestToast()), 20000);
    }

    @Test
    public void shellTabsShowAShellScreenAndAWebPageWithBackReloadAndForward() throws Exception {
        ShellFragmentActivity shell = shell();
        ShellFragment shellScreen = (ShellFragment) DemoServer.currentScreen(shell);
        View view = shellScreen.getView();
        TabWidget tabs = (TabWidget) view.findViewById(R.id.tabbar);
        assertEquals(View.VISIBLE, view.findViewById(R.id.tab_controls).getVisibility());
        // There are three tabs: the show list, the about page at 1 and the web page at 2.
        assertEquals(3, tabs.getChildCount());

        tabs.getChildAt(1).performClick();
        // The about tab shows HTML handed to its WebView, not a URL.
        WebView about = (WebView) shellScreen.tabController.getCurrentPage().getView(shell).findViewById(R.id.webview);
        DemoServer.idleUntil(() -> shadowOf(about).getLastLoadDataWithBaseURL() != null, 10000);
        assertTrue(shadowOf(about).getLastLoadDataWithBaseURL().data.contains("Three days of sessions"));

        tabs.getChildAt(2).performClick();
        View webTab = shellScreen.tabController.getCurrentPage().getView(shell);
        WebView web = (WebView) webTab.findViewById(R.id.webview);
        String news = server.url + "/groups/demo-group/news";
        // The web tab loads the group's news by URL and shows its own back, forward and reload
        // bar.
        assertEquals(news, web.getUrl());
        assertEquals(View.VISIBLE, webTab.findViewById(R.id.webnav).getVisibility());
        // A link of the page loads in the tab itself (the shadow WebView keeps no history of its own).
        shadowOf(web).pushEntryToHistory(news);
        // false from shouldOverrideUrlLoading means the WebView loads the link itself instead of
        // the app taking it over.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, news + "?page=2"));
        web.loadUrl(news + "?page=2");
        shadowOf(web).pushEntryToHistory(news + "?page=2");
        // Back and forward move through the history pushed above, so the URL must move between the
        // two pages.
        webTab.findViewById(R.id.back).performClick();
        assertEquals(news, web.getUrl());
        webTab.findViewById(R.id.forward).performClick();
        assertEquals(news + "?page=2", web.getUrl());
        webTab.findViewById(R.id.reload).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void settingsDeactivateTheShowAndEmailTheGroupsNotes() throws Exception {
        ScreenRendererActivity dashboard = chooseShow(shell(), "demo");
        // A note of the show, written straight into the show's user database file (UserDatabase keeps
        // its connection in a static field, which outlives the files of an earlier test).
        SQLiteDatabase notes = SQLiteDatabase.openOrCreateDatabase(ShellUtils.getDatabasePath(dashboard, "demo_user.sqlite3"), null);
        // The table is created only if it is missing, with the columns the notes mail reads.
        notes.execSQL("CREATE TABLE IF NOT EXISTS userNotes (linkedId TEXT, linkedName TEXT, noteType TEXT, notes TEXT, evernoteRef TEXT, date INTEGER)");
        notes.execSQL("INSERT INTO userNotes (linkedName, notes, date) VALUES (?, ?, ?)",
                new Object[] { "Booth 12", "Ask about the demo kit\nand its price", 2701011200L });
        notes.close();

        Fragment settings = DemoServer.tapLink(dashboard, SyncEngine.urlscheme(dashboard) + "://settings");
        // Row 0 deactivates the show: the abbreviation is cleared and LaunchScreen is started,
        // which opens the shell again.
        assertEquals("Deactivate Show", clickSetting(settings, 0));
        Intent launch = DemoServer.nextScreen(dashboard);
        assertNull(SyncEngine.abbreviation(dashboard));
        Intent next = DemoServer.nextScreen(DemoServer.open(LaunchScreen.class, launch));
        assertEquals(ShellFragmentActivity.class.getName(), next.getComponent().getClassName());

        ShellFragmentActivity shell = DemoServer.open(ShellFragmentActivity.class, next);
        DemoServer.idleUntil(() -> showList(shell) != null, 30000);
        ShellFragment shellScreen = (ShellFragment) DemoServer.currentScreen(shell);
        // The first action bar item of the shell opens its own settings screen.
        shellScreen.actionbarMenuItems.get(0).performClick();
        Fragment shellSettings = DemoServer.currentScreen(shell);
        assertTrue(shellSettings instanceof ShellSettingsFragment);
        // Row 1 mails the notes of the group's shows.
        assertEquals("Email All Notes", clickSetting(shellSettings, 1));

        Intent chooser = shadowOf(shell).getNextStartedActivity();
        // The started activity is a chooser, and the mail intent itself is inside it under
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Talnora Demo Group - My Notes", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains("Talnora Demo Expo 2027") && body.contains("Booth 12:") && body.contains("Ask about the demo kit\nand its price"));
    }

    /** Clicks a row of a settings list; returns its title. */
    static String clickSetting(Fragment settings, int position) {
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        // A row view is built for the position so that performItemClick gets a real view, and the
        // position doubles as the id.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        return list.getAdapter().getItem(position).toString();
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onATabletTheThemeScreensLeaveRoomForTheMessageCenter() throws Exception {
        // The abbreviation goes in the username field with tablet mode on, and LaunchScreen goes
        // straight to the show's dashboard.
        Intent next = DemoServer.nextScreen(answerShowDialog(R.id.username, "demo", true));
        ScreenRendererActivity dashboard = DemoServer.open(ScreenRendererActivity.class, next);
        DemoServer.idleUntil(() -> DemoServer.currentScreen(dashboard) != null, 10000);
        String page = shadowOf((WebView) DemoServer.currentScreen(dashboard).getView().findViewById(R.id.webview))
                .getLastLoadDataWithBaseURL().data;
        DisplayMetrics dm = dashboard.getResources().getDisplayMetrics();
        // The message center takes 320 dp; the two panes share the rest.
        long paneWidth = Math.round((dm.widthPixels - 320 * dm.density) / 2);
        assertTrue(page, page.contains("class=\"android-split") && page.contains("max-width: " + paneWidth + "px"));
    }
}
