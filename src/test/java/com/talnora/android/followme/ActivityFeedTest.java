/*
 * Robolectric tests of the global activity feed against a shared DemoServer. The feed page's
 * JavaScript does not run here, so feedPage swaps the fragment's script bridge for a WebView that
 * records every loadUrl call, and the tests look for GAF.addItem scripts that contain a given
 * text. The main test first publishes a profile, since posting needs one, then posts a comment and
 * a gallery picture. Each dialog is reached by waiting until a different AlertDialog becomes the
 * latest. It also checks the poll timer: advancing the clock makes new entries appear, and a post
 * leaves exactly one poll queued.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.orshow.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The global activity feed: reading it, posting a comment and a picture, new entries on refresh. */
@RunWith(RobolectricTestRunner.class)
public class ActivityFeedTest {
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

    /** The feed page's scripts, recorded: the page itself is not run under Robolectric. */
    static List<String> feedPage(GlobalActivityFeedFragment feed, Context ctx) throws Exception {
        List<String> scripts = new ArrayList<String>();
        // The bridge field is private, so it is read by reflection; the wait covers the fragment
        // setting it up after the screen opens.
        Field f = GlobalActivityFeedFragment.class.getDeclaredField("activityFeedInterface");
        f.setAccessible(true);
        DemoServer.idleUntil(() -> f.get(feed) != null, 10000);
        ((com.talnora.android.followme.Template.TemplateInterface) f.get(feed)).setWebview(new WebView(ctx) {
            @Override
            public void loadUrl(String url) {
                scripts.add(url);
            }
        });
        // The page-finished callback is invoked by hand, as a real page load would invoke it; the
        // entries then arrive as recorded scripts.
        shadowOf(feed.webView).getWebViewClient().onPageFinished(feed.webView, "about:blank");
        return scripts;
    }

    static boolean shows(List<String> page, String text) {
        for (String js : page) {
            // Only addItem scripts count, so the same text in other scripts does not make an entry
            // look shown.
            if (js.startsWith("javascript:GAF.addItem(") && js.contains(text)) return true;
        }
        return false;
    }

    /** Lets the feed's poll timer run until the page shows text. */
    static void refreshUntilShown(List<String> page, String text) throws Exception {
        // Each round moves the main looper's clock 5 s so that due poll timers fire, then sleeps
        // 200 ms for background network work; 20 rounds give up to 100 s of looper time.
        for (int i = 0; i < 20 && !shows(page, text); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Thread.sleep(200);
        }
        assertTrue(text + " not in the feed", shows(page, text));
    }

    static void tapPost(GlobalActivityFeedFragment feed) {
        for (View item : feed.actionbarMenuItems) {
            // Matches action bar items by their label, and every item labelled Post is clicked.
            if (item instanceof TextView && "Post".equals(((TextView) item).getText().toString())) item.performClick();
        }
    }

    static AlertDialog newDialog(AlertDialog before) throws Exception {
        // The previous dialog is the baseline (null when none is expected), so the wait ends only
        // when a different dialog becomes the latest.
        DemoServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Posts a picture from the gallery: the caption dialog that opens. */
    static AlertDialog choosePicture(GlobalActivityFeedFragment feed, Activity app, File jpeg, AlertDialog before) throws Exception {
        tapPost(feed);
        AlertDialog menu = newDialog(before);
        // The idle lets the click start the chooser before the started activity is read.
        shadowOf(menu).clickOnItem(1); // Choose Picture...
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The gallery result goes back to the activity as if the user had picked the JPEG file.
        shadowOf(app).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        return newDialog(menu);
    }

    /** The feed's poll runs waiting on the main looper. */
    static int pollRunsQueued() throws Exception {
        // Walks the main looper's private message chain by reflection and counts messages whose
        // callback is a FeedRefreshTask, which also finds delayed runs not yet due.
        Field messages = MessageQueue.class.getDeclaredField("mMessages"), next = Message.class.getDeclaredField("next");
        messages.setAccessible(true);
        next.setAccessible(true);
        int n = 0;
        for (Message m = (Message) messages.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m)) {
            if (m.getCallback() instanceof GlobalActivityFeedFragment.FeedRefreshTask) n++;
        }
        return n;
    }

    @Test
    public void feedShowsEntriesAndPostsACommentAndAPicture() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        String scheme = SyncEngine.urlscheme(app);
        // posting needs a published profile: without one the app offers the profile screen, where
        // the user publishes it
        tapPost((GlobalActivityFeedFragment) DemoServer.tapLink(app, scheme + "://globalActivity"));
        AlertDialog profile = newDialog(null);
        assertEquals("Your Profile", shadowOf(profile).getTitle().toString());
        profile.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DemoServer.idleUntil(() -> DemoServer.currentScreen(app) instanceof MyProfileFragment, 10000);
        MyProfileFragment form = (MyProfileFragment) DemoServer.currentScreen(app);
        // The submit link carries the profile fields URL-encoded, as the page would send them.
        ExhibitorsTest.tap(form, scheme + "://submitForm?firstName=Lena&lastName=Park&email=lena%40example.com&company=&jobTitle=");
        form.onCompleteCheck(true); // the page's check of the required fields
        DemoServer.idleUntil(() -> DemoServer.currentScreen(app) instanceof GlobalActivityFeedFragment, 10000);
        // Leaves the feed reached after publishing, so the next tap opens a new feed screen.
        ScheduleTest.back(app);

        GlobalActivityFeedFragment feed = (GlobalActivityFeedFragment) DemoServer.tapLink(app, scheme + "://globalActivity");
        // The recorder is installed before the entries arrive, so the first ones also land in
        // page.
        List<String> page = feedPage(feed, app);
        DemoServer.idleUntil(() -> shows(page, "Welcome to the show!") && shows(page, "The robotics hall opens at 9."), 10000);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tapPost(feed);
        AlertDialog menu = newDialog(before);
        shadowOf(menu).clickOnItem(0); // Comment
        // The comment dialog replaces the menu as the latest dialog, which is why the menu is the
        // baseline.
        AlertDialog comment = newDialog(menu);
        ((EditText) comment.findViewById(R.id.text_input)).setText("Great keynote!");
        comment.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        refreshUntilShown(page, "Great keynote!");
        assertTrue(page.stream().anyMatch(js -> js.contains("Great keynote!") && js.contains("Lena Park"))); // named by the profile
        assertEquals(1, pollRunsQueued()); // the post brought the poll forward: still one poll runs

        // a picture from the gallery, with a caption
        File jpeg = new File(app.getCacheDir(), "booth.jpg");
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The last comment dialog is the baseline for the first post menu.
        AlertDialog caption = choosePicture(feed, app, jpeg, comment);
        caption.cancel(); // back: the next picture opens its caption dialog again
        // The canceled caption dialog is the baseline for the second round through the chooser.
        caption = choosePicture(feed, app, jpeg, caption);
        ((EditText) caption.findViewById(R.id.photoCaptionEt)).setText("Our booth");
        caption.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the queued picture goes to the server through UploadPicture
        Intent[] upload = new Intent[1];
        // Drains the activities started so far until the upload one is found; other started
        // intents are discarded along the way.
        DemoServer.idleUntil(() -> {
            for (Intent i; (i = shadowOf(app.getApplication()).getNextStartedActivity()) != null;) {
                if (i.getComponent() != null && UploadPicture.class.getName().equals(i.getComponent().getClassName())) upload[0] = i;
            }
            return upload[0] != null;
        }, 10000);
        // Robolectric records started activities without launching them, so the upload activity is
        // opened by hand from the captured intent.
        UploadPicture uploader = DemoServer.open(UploadPicture.class, upload[0]);
        DemoServer.idleUntil(uploader::isFinishing, 10000);
        // success is read only after the activity is finishing, once the upload has completed.
        assertTrue(uploader.success);
        refreshUntilShown(page, "Our booth");
    }
}
