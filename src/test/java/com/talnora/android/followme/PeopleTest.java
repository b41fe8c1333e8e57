/*
 * Walks the people screens from the dashboard. It checks the group list, a group's people with
 * search, the list of all people before and after a pull-down sync, and a person's page. It also
 * covers friend codes with the friend page they unlock, the profile form, and the online profile
 * login, which the server refuses. The helpers work in a fixed order: tapping a link or list row,
 * waiting for the next screen or dialog, then reading rows or page HTML. The list helpers come
 * from ExhibitorsTest. One server is shared by every test, and the screens are closed after each
 * one.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.ExhibitorsTest.click;
import static com.talnora.android.followme.ExhibitorsTest.list;
import static com.talnora.android.followme.ExhibitorsTest.loaded;
import static com.talnora.android.followme.ExhibitorsTest.page;
import static com.talnora.android.followme.ExhibitorsTest.row;
import static com.talnora.android.followme.ExhibitorsTest.rows;
import static com.talnora.android.followme.ExhibitorsTest.search;
import static com.talnora.android.followme.ExhibitorsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.talnora.android.followme.orshow.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * People from the dashboard: the groups, a group's people with search, the people sync, a
 * person's page, entering a friend's code, my profile; and the online profile login, which the
 * stand-in refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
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
    public void groupsAGroupsPeopleWithSearchAndAPersonsPage() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        Fragment groups = DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://people");
        assertTrue(groups instanceof PeopleGroupsFragment);
        loaded(groups);
        assertEquals(List.of("Exhibitors", "Staff"), rows(groups));

        Fragment exhibitors = click(app, groups, 0);
        loaded(exhibitors);
        // Rows mix surname initials with names, sorted by surname: K before Kaya, W before
        // Whitfield.
        assertEquals(List.of("K", "Elif Kaya", "W", "Dana Whitfield"), rows(exhibitors));
        // Search also matches the company, so "globex" keeps Elif Kaya and her K header.
        search(exhibitors, "globex"); // the company
        assertEquals(List.of("K", "Elif Kaya"), rows(exhibitors));
        search(exhibitors, "nosuchperson");
        // With no match even the section letters are gone, which leaves zero rows.
        assertEquals(0, list(exhibitors).getAdapter().getCount());
        // Clearing the search restores the full list, so index 3 is Dana Whitfield again.
        search(exhibitors, "");

        Fragment person = click(app, exhibitors, 3);
        assertTrue(person instanceof PersonDetailFragment);
        String page = page((FMTemplateFragment) person);
        for (String s : new String[] {"Dana Whitfield", "Acme Robotics", "Sales Engineer", "Sales engineer.", "Exhibitors"}) {
            assertTrue(s, page.contains(s));
        }
    }

    @Test
    public void peopleSyncAddsThePeopleTheServerKnows() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        PeopleListFragment all = allPeople(app);
        // Before the sync the list of all people holds three people.
        assertEquals(List.of("K", "Elif Kaya", "O", "Frank Osei", "W", "Dana Whitfield"), rows(all));

        pullDown(all);
        // After the sync Grace Lindqvist comes in under L. That moves the rows, so index 3 is now
        // Grace.
        assertEquals(List.of("K", "Elif Kaya", "L", "Grace Lindqvist", "O", "Frank Osei", "W", "Dana Whitfield"), rows(all));
        String grace = page((FMTemplateFragment) click(app, all, 3)); // she has no photo: her page shows none
        assertTrue(grace, grace.contains("Grace Lindqvist") && !grace.contains("<img"));
    }

    @Test
    public void anAcceptedFriendCodeMakesAFriendWithActivities() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        FMTemplateFragment dashboard = (FMTemplateFragment) DemoServer.currentScreen(app);
        // A wrong code and an empty code both give the same refusal message.
        assertEquals("Invalid friend code, friend not added", enterFriendCode(dashboard, "NOPE-0000"));
        assertEquals("Invalid friend code, friend not added", enterFriendCode(dashboard, ""));
        assertEquals("Your friend has been added!", enterFriendCode(dashboard, "dana-2027"));

        // the people list, synced, marks Dana as a friend and opens her friend page with her activities
        PeopleListFragment all = allPeople(app);
        pullDown(all);
        int dana = rows(all).indexOf("Dana Whitfield");
        // In this list the notes mark shows that the person is a friend: it is on Dana and not on
        // Elif.
        assertEquals(View.VISIBLE, row(list(all), dana).findViewById(R.id.adornmentNotes).getVisibility());
        assertEquals(View.GONE, row(list(all), rows(all).indexOf("Elif Kaya")).findViewById(R.id.adornmentNotes).getVisibility());
        // The exhibitor row is removed from the local database after the sync, and the friend page
        // is then expected to leave out the "Bookmarked an exhibitor" activity.
        FMDatabase.getDatabase(app).execSQL("DELETE FROM exhibitors WHERE serverId = 'exh-2'"); // gone from the show data
        Fragment friend = click(app, all, dana);
        assertTrue(friend instanceof FriendDetailFragment);
        String page = page((FMTemplateFragment) friend);
        String activity = SyncEngine.urlscheme(app) + "://event?event=sch-2";
        // The page shows Dana's session activity with a link to that event.
        assertTrue(page, page.contains("Dana Whitfield") && page.contains("Added a session to the schedule")
                && page.contains("Sensor Fusion in Practice") && page.contains(activity) && !page.contains("Bookmarked an exhibitor"));
        // the person she met opens that person's page, and the photo she shared shows on the picture screen
        String met = SyncEngine.urlscheme(app) + "://person?person=per-2", photo = SyncEngine.urlscheme(app) + "://photos?openPhotoId=31";
        assertTrue(page, page.contains(met) && page.contains("Elif Kaya") && page.contains(photo) && page.contains("Shared photo"));
        assertTrue(DemoServer.tapLink(app, activity) instanceof EventDetailFragment);
        assertTrue(page((FMTemplateFragment) DemoServer.tapLink(app, met)).contains("Globex Analytics"));
        Fragment picture = DemoServer.tapLink(app, photo);
        assertTrue(picture instanceof ProductPictureFragment);
        // The picture screen gets the photo's URL on the server as its url argument.
        assertEquals(server.url + "/resources/demo/photo.png", picture.getArguments().getString("url"));
    }

    @Test
    public void myProfileFormSavesTheProfile() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        MyProfileFragment profile = (MyProfileFragment) DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://myProfile");
        String page = page(profile);
        assertTrue(page, page.contains("First Name") && page.contains("name=\"email\"") && page.contains("required"));

        // The form is submitted as a submitForm link with URL-encoded fields, so %40 is the @ of
        // the email. Empty company and job title are allowed.
        tap(profile, SyncEngine.urlscheme(app) + "://submitForm?firstName=Ada&lastName=Lovelace&email=ada%40example.com&company=&jobTitle=");
        // Gives the answer of the page's required-field check by hand, which lets the save go
        // ahead.
        profile.onCompleteCheck(true); // the page's check of the required fields
        DemoServer.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals("Your profile has been saved.", ShadowToast.getTextOfLatestToast());
        // The saved profile must also be reported as filled out.
        assertTrue(MyProfileFragment.profileFilledOut(app));
    }

    @Test
    public void onlineProfileLoginShowsItsFormAndIsRefused() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        OPLFragment login = (OPLFragment) DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://onlineProfileLogin");
        String page = page(login);
        assertTrue(page, page.contains("Email Address") && page.contains("type=\"password\"") && page.contains("Submit"));

        tap(login, SyncEngine.urlscheme(app) + "://submitForm?email=ada%40example.com&password=secret");
        login.onCompleteCheck(true); // the page's check of the required fields
        // Refusal is the dialog titled Profile Not Found. The wait is longer because of the server
        // round trip.
        DemoServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Profile Not Found".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 15000);
        // the password goes in the request's body, not in its address, which servers and proxies log
        String log = Files.readString(Path.of("target/stub-server-" + server.url.substring(server.url.lastIndexOf(':') + 1) + ".log"));
        // The linkAccount request is a POST, and the password text appears nowhere in the server
        // log.
        assertTrue(log, log.contains("\"POST /demo/android/linkAccount?") && !log.contains("secret"));
    }

    /** The dashboard's people screen, then its list of all people. */
    private static PeopleListFragment allPeople(ScreenRendererActivity app) throws Exception {
        Fragment groups = DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://people");
        loaded(groups);
        // All People is a button on the groups screen. The wait ends when another screen has taken
        // its place.
        groups.getView().findViewById(R.id.btnAllPeople).performClick();
        DemoServer.idleUntil(() -> DemoServer.currentScreen(app) != groups, 10000);
        PeopleListFragment all = (PeopleListFragment) DemoServer.currentScreen(app);
        loaded(all);
        return all;
    }

    /** The list pulled down: the people sync, until the list is filled anew. */
    private static void pullDown(PeopleListFragment all) throws Exception {
        // The sync is taken as finished when the list holds a different adapter object. A refresh
        // that reused the old adapter would time out after 20 seconds.
        Object before = list(all).getAdapter();
        all.onRefresh();
        DemoServer.idleUntil(() -> list(all).getAdapter() != before, 20000);
    }

    /** Taps the dashboard's friendCode link, enters code and returns the message the app answers with. */
    private static String enterFriendCode(FMTemplateFragment dashboard, String code) throws Exception {
        tap(dashboard, SyncEngine.urlscheme(dashboard.getActivity()) + "://friendCode");
        // Takes the dialog opened by the tap. Its EditText is found by searching the decor view.
        AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
        editText(entry.getWindow().getDecorView()).setText(code);
        entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until a new dialog, the app's answer, becomes the latest one.
        DemoServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != entry, 15000);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(result).getMessage().toString();
        // The answer is dismissed so the next call starts with no dialog left open.
        result.dismiss();
        return message;
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when there is
     * none.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }
}
