/*
 * Walks the speaker screens the way a user would. Each test opens either the dashboard or a show
 * chosen in the show dialog, then taps links built from the app's own URL scheme. It checks which
 * fragment opens and what it shows, using ExhibitorsTest's helpers to click rows, wait for
 * loading, read rows and page text, search and tap. One DemoServer serves the whole class, and
 * screens are closed after each test.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.ExhibitorsTest.click;
import static com.talnora.android.followme.ExhibitorsTest.list;
import static com.talnora.android.followme.ExhibitorsTest.loaded;
import static com.talnora.android.followme.ExhibitorsTest.page;
import static com.talnora.android.followme.ExhibitorsTest.rows;
import static com.talnora.android.followme.ExhibitorsTest.search;
import static com.talnora.android.followme.ExhibitorsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.talnora.android.followme.orshow.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * Speakers from the dashboard: the speaker types, a type's speakers, all speakers with search, a
 * speaker's page and its paper links (locked with the abstracts; embargoed ones left out).
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakersTest {
    /**
     * Shared by all tests and started once, so every test reads the same demo shows.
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
    public void speakerTypesATypesSpeakersAndASpeakersPage() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        // The link uses the app's own URL scheme, so the test never hard-codes it.
        Fragment types = DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://speakers");
        assertTrue(types instanceof SpeakerCategoriesFragment);
        // Rows are read only after loaded returns, once the list is filled.
        loaded(types);
        assertEquals(List.of("Keynote", "Presenter"), rows(types));

        // Row 1 is "Presenter", going by the list checked above.
        Fragment presenters = click(app, types, 1);
        assertTrue(presenters instanceof SpeakersListFragment);
        loaded(presenters);
        // Section letters are rows too. Row 0 is "L", row 1 Chen Li, row 2 "O" and row 3 Ben
        // Okafor.
        assertEquals(List.of("L", "Chen Li", "O", "Ben Okafor"), rows(presenters));

        // Index 3 is Ben Okafor, as traced above.
        Fragment okafor = click(app, presenters, 3);
        assertTrue(okafor instanceof SpeakerDetailFragment);
        // Page text of the speaker detail, read through ExhibitorsTest.page.
        String page = page((FMTemplateFragment) okafor);
        for (String s : new String[] {"Ben Okafor", "Globex Analytics", "Builds streaming data platforms.",
                "Data Pipelines for the Factory Floor", "Panel: Safety Standards Update", "Moderator"}) {
            assertTrue(s, page.contains(s));
        }
        // his paper A-102 is under an "all" embargo: left out, and its link shows no paper
        String paper = SyncEngine.urlscheme(app) + "://abstract?abstract=paper-102";
        // Checks that neither the paper's label nor its link was rendered.
        assertFalse(page, page.contains("A-102") || page.contains(paper));
        // The link is tapped anyway, to check that the abstract page itself refuses the embargoed
        // paper.
        FMTemplateFragment abstractPage = (FMTemplateFragment) DemoServer.tapLink(app, paper);
        boolean[] built = {false};
        // SERIAL_EXECUTOR runs tasks one at a time in order. This marker therefore runs only after
        // the page's task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> built[0] = true); // after the page's own task
        DemoServer.idleUntil(() -> built[0], 10000);
        shadowOf(Looper.getMainLooper()).idle(); // its result, had it one
        // No HTML was ever loaded into the page's web view.
        assertNull(shadowOf(abstractPage.webView).getLastLoadDataWithBaseURL());
        // a paper's link opens the paper
        assertTrue(page((FMTemplateFragment) DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://abstract?abstract=paper-101"))
                .contains("Grasp Planning with Tactile Feedback"));
    }

    @Test
    public void aPapersLinkAsksForTheUnlockCodeWhileAbstractsAreLocked() throws Exception {
        // Chooses the show whose abstracts are locked, then opens the screen the show dialog led
        // to.
        Intent next = DemoServer.nextScreen(server.answerShowDialog("demo-abstracts-locked"));
        ScreenRendererActivity app = DemoServer.open(ScreenRendererActivity.class, next);
        // Waits for the first screen before tapping any links on it.
        DemoServer.idleUntil(() -> DemoServer.currentScreen(app) != null, 10000);
        Fragment types = DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://speakers");
        loaded(types);
        Fragment presenters = click(app, types, 1);
        loaded(presenters);
        FMTemplateFragment okafor = (FMTemplateFragment) click(app, presenters, 3);
        // Remembered so the wait below ends only on a new dialog, not one left over from earlier.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(okafor, SyncEngine.urlscheme(app) + "://abstract?abstract=paper-102");
        DemoServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 10000);
        assertEquals("This content is locked", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // An identity check: the speaker page stays on top and no abstract screen was opened.
        assertTrue(DemoServer.currentScreen(app) == okafor);
    }

    @Test
    public void allSpeakersWithSearch() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        Fragment types = DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://speakers");
        loaded(types);
        // Opens the all-speakers list, not one type's list.
        types.getView().findViewById(R.id.allButton).performClick(); // "All Speakers"
        // The new list's fragment replaces types as the current screen.
        DemoServer.idleUntil(() -> DemoServer.currentScreen(app) != types, 10000);
        Fragment all = DemoServer.currentScreen(app);
        loaded(all);
        // Speakers of every type are merged under their section letters, so Dr. Ada Moreno appears
        // under "M".
        assertEquals(List.of("L", "Chen Li", "M", "Dr. Ada Moreno", "O", "Ben Okafor"), rows(all));
        // "acme" matches the company, not the name, and the matching row keeps its section letter.
        search(all, "acme"); // the company
        assertEquals(List.of("M", "Dr. Ada Moreno"), rows(all));
        search(all, "nosuchspeaker");
        // With no match the adapter holds no rows at all, not even a section letter.
        assertEquals(0, list(all).getAdapter().getCount());
    }
}
