package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.talnora.android.followme.orshow.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Show documents and downloads: the lists, a handout downloaded from the server, opened, deleted. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    private static DemoServer server;
    private static ServiceController<DownloadsManager> downloadService;

    @BeforeClass
    public static void startServer() throws Exception {
        server = DemoServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    /** The screens, the download service and its listeners outlive a test's app: end them as Android would. */
    @After
    public void stopDownloads() throws Exception {
        DemoServer.closeScreens();
        // The listener list is static and outlives the test's activities, so it is cleared here.
        DownloadsManager.downloadListeners.clear();
        if (downloadService != null) {
            downloadService.destroy();
            downloadService = null;
        }
    }

    /** Android starts the download service the app asks for. */
    static void runDownloadService(ScreenRendererActivity app) {
        Intent started = shadowOf(app.getApplication()).getNextStartedService();
        // Robolectric only records start requests, so the service is built here. It is skipped
        // when nothing was requested or an instance is already running, which avoids creating a
        // second one.
        if (started != null && !DownloadsManager.isRunning()) {
            // startCommand(0, 1) delivers the recorded intent with no flags and start id 1.
            downloadService = Robolectric.buildService(DownloadsManager.class, started).create().startCommand(0, 1);
        }
    }

    /** The userDownloads row of url: {completed, status, localPath}, or null. */
    static String[] download(Context ctx, String url) {
        Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, status, localPath FROM userDownloads WHERE url = ?", new String[] {url});
        // All three columns are read as strings, so the tests compare completed against "1" and
        // status against "1" or "2".
        String[] row = c.moveToFirst() ? new String[] {c.getString(0), c.getString(1), c.getString(2)} : null;
        c.close();
        return row;
    }

    static String url(Context ctx, String sql) {
        // Returns column 0 of the first row of a show-database query; the SQL must return at least
        // one row.
        Cursor c = FMDatabase.getDatabase(ctx).rawQuery(sql, null);
        c.moveToFirst();
        String url = c.getString(0);
        c.close();
        return url;
    }

    static AlertDialog newDialog(AlertDialog before) throws Exception {
        // Passing null waits for any dialog at all; passing the previous dialog waits for a new
        // one, since Robolectric keeps only the latest.
        DemoServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog button; the dialog hands the press on through the main looper. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void chooseItem(AlertDialog menu, String item) {
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Matches on the item's toString, i.e. the menu label as shown.
            if (item.equals(items.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no " + item + " in the menu");
    }

    /** The row position of a document by name (the category rows come first). */
    static int documentRow(ListView list, String name) {
        // Starts after the header rows, and reads column 1 of each row's cursor as the document
        // name.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            if (name.equals(((Cursor) list.getAdapter().getItem(i)).getString(1))) return i;
        }
        throw new AssertionError("no document " + name);
    }

    /** A finger held on a row of the list past the long-press time, then lifted. */
    static void longPress(ListView list, int position) {
        // getChildAt counts from the first visible row, so the adapter position is shifted by
        // getFirstVisiblePosition; the row must be on screen.
        View child = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for twice the long-press timeout makes the pending long-press callback fire
        // before the finger is lifted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
        // The down time is reused, so UP belongs to the same gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The caption that a row of the list shows, or null where it is hidden. */
    static String caption(ListView list, int position) {
        TextView caption = (TextView) ExhibitorsTest.row(list, position).findViewById(R.id.list_complex_caption);
        return caption.getVisibility() == View.VISIBLE ? caption.getText().toString() : null;
    }

    static File openedPdf(ScreenRendererActivity app) {
        // The app wraps the view intent in a chooser; the PDF intent is its EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        return new File(view.getData().getPath());
    }

    @Test
    public void documentIsDownloadedOpenedAndDeleted() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        // The documents screen is reached through the app's own URL scheme, as a link on the
        // dashboard page.
        Fragment docs = DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://documents");
        assertTrue(docs instanceof ShowDocumentsFragment);
        ListView list = (ListView) docs.getView().findViewById(android.R.id.list);
        // The list is filled asynchronously from a cursor, so this waits until it has rows.
        DemoServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000);
        String url = url(app, "SELECT url FROM documents WHERE name = 'Show Guide'");
        // The document URL in the synced data points at this server, so the download below is
        // served locally.
        assertTrue(url.startsWith(server.url));

        int row = documentRow(list, "Show Guide");
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
        chooseItem(newDialog(null), "Download");
        // The queued row appears before the service starts; the service is then started to carry
        // out the download.
        DemoServer.idleUntil(() -> download(app, url) != null, 10000);
        runDownloadService(app);
        // completed becomes "1" once the file is fully written.
        DemoServer.idleUntil(() -> "1".equals(download(app, url)[0]), 20000);

        // Kept so that newDialog waits for the menu this second click opens, not the earlier one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
        chooseItem(newDialog(before), "Open");
        File pdf = openedPdf(app);
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "UTF-8").startsWith("%PDF"));

        before = ShadowAlertDialog.getLatestAlertDialog();
        longPress(list, row);
        AlertDialog delete = newDialog(before);
        assertEquals("What would you like to do?", shadowOf(delete).getTitle().toString()); // no click's menu on top of it
        press(delete, DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, download(app, url));
        // Deleting removes both the database row and the downloaded file.
        assertFalse(pdf.exists());
    }

    /** Downloads with Acme Robotics bookmarked: its handouts and videos are offered for download. */
    static DownloadsFragment downloads(ScreenRendererActivity app) throws Exception {
        // The bookmark is toggled only when it is missing, because toggling an existing bookmark
        // would remove it.
        if (!UserDatabase.getBookmarkedExhibitors(app).contains("exh-1")) UserDatabase.toggleExhibitorBookmark(app, "exh-1");
        return (DownloadsFragment) DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://downloads");
    }

    /** Taps a download option and confirms; returns its row once it is listed as a finished download. */
    static int downloadOption(ScreenRendererActivity app, ListView list, String name, String url) throws Exception {
        // Waits for the option to be listed, since the downloads list is built asynchronously.
        DemoServer.idleUntil(() -> row(list, name) >= 0, 10000);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        int option = row(list, name);
        list.performItemClick(null, option, list.getAdapter().getItemId(option));
        press(newDialog(before), DialogInterface.BUTTON_POSITIVE);
        DemoServer.idleUntil(() -> download(app, url) != null, 10000);
        runDownloadService(app);
        DemoServer.idleUntil(() -> "1".equals(download(app, url)[0]), 20000);
        // the finished download is listed as a download, no longer as an option
        DemoServer.idleUntil(() -> row(list, name) >= 0
                && !((DownloadsFragment.DownloadItem) list.getAdapter().getItem(row(list, name))).isDownloadOption, 10000);
        return row(list, name);
    }

    @Test
    public void downloadsListOffersBookmarkedHandoutsAndDeletesThem() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        // Toggled only when not already bookmarked, so the bookmark ends up set either way.
        if (!UserDatabase.isAbstractBookmarked(app, "paper-101")) UserDatabase.toggleAbstractBookmark(app, "paper-101"); // it has a full paper
        DownloadsFragment downloads = downloads(app);
        ListView list = (ListView) downloads.getView().findViewById(android.R.id.list);
        DemoServer.idleUntil(() -> row(list, "Acme Product Catalog") >= 0, 10000);
        int sections = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Section headers are plain String items in the adapter, so they are counted by
            // equality; options are DownloadItem objects.
            if ("Downloads from Bookmarks".equals(list.getAdapter().getItem(i))) sections++;
        }
        assertEquals(1, sections); // the paper's and the handout's options in one section
        assertTrue(row(list, "Grasp Planning with Tactile Feedback") >= 0);
        assertEquals("Exhibitor: Acme Robotics", caption(list, row(list, "Acme Product Catalog"))); // an option's type and owner
        String url = url(app, "SELECT permalink FROM exhibitorHandouts WHERE serverId = 'eh-1'");
        int done = downloadOption(app, list, "Acme Product Catalog", url);
        assertTrue(caption(list, done) != null); // a finished download's date

        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        list.performItemClick(null, done, list.getAdapter().getItemId(done));
        chooseItem(newDialog(before), "Open");
        File pdf = openedPdf(app);
        assertTrue(pdf.exists());

        // The long-click listener is called directly to select the row; this puts Delete among the
        // fragment's action bar items.
        list.getOnItemLongClickListener().onItemLongClick(list, null, done, list.getAdapter().getItemId(done));
        before = ShadowAlertDialog.getLatestAlertDialog();
        for (View item : downloads.actionbarMenuItems) {
            // The Delete item is found by its label among the action bar views and clicked.
            if (item instanceof TextView && "Delete".equals(((TextView) item).getText().toString())) item.performClick();
        }
        press(newDialog(before), DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, download(app, url));
        assertFalse(pdf.exists());
    }

    @Test
    public void downloadedVideoPlaysFromDownloads() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        ListView list = (ListView) downloads(app).getView().findViewById(android.R.id.list);
        String url = url(app, "SELECT permalink FROM exhibitorVideos WHERE serverId = 'ev-1'");
        int done = downloadOption(app, list, "Arm Demo", url);

        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        list.performItemClick(null, done, list.getAdapter().getItemId(done));
        // Only one confirming choice is offered for a video, so the positive button opens it.
        press(newDialog(before), DialogInterface.BUTTON_POSITIVE); // Open
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
        VideoPlayer player = DemoServer.open(VideoPlayer.class, play);
        // The player's content pane is expected to hold just the VideoView as its first child.
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        String file = download(app, url)[2];
        // The player plays the stored localPath directly, not the server URL.
        assertEquals(file, shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // Equal sizes show the whole file was downloaded.
        assertEquals(Files.size(java.nio.file.Paths.get("stubs/show/resources/arm.mp4")), new File(file).length());
    }

    @Test
    public void refusedDownloadFailsWithoutBlockingTheQueue() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        String missing = server.url + "/handouts/missing.txt";
        String guide = url(app, "SELECT url FROM documents WHERE name = 'Floor Plan'");
        DownloadsManager.addDownload(app, "document", "doc-x", null, "doc-x", "Missing", missing);
        runDownloadService(app);
        // Waits for status "2", which this test treats as the failed state; completed then stays
        // null.
        DemoServer.idleUntil(() -> "2".equals(download(app, missing)[1]), 20000);
        assertEquals(null, download(app, missing)[0]);
        assertTrue(DownloadsManager.hasActiveDownload(app)); // a failed download stays unfinished

        // A second download queued after the failure must still finish, which shows that the
        // failed row does not hold the queue.
        DownloadsManager.addDownload(app, "document", "doc-2", null, "doc-2", "Floor Plan", guide);
        DemoServer.idleUntil(() -> download(app, guide) != null && "1".equals(download(app, guide)[0]), 20000);
        assertEquals("1", download(app, guide)[1]);

        // a restarted download is queued again (status 0) and fails again
        Cursor c = UserDatabase.getDatabase(app).rawQuery("SELECT rowid, lastAttempt FROM userDownloads WHERE url = ?", new String[] {missing});
        c.moveToFirst();
        long rowid = c.getLong(0), tried = c.getLong(1);
        c.close();
        // Gives the clock time to move on, so the retried attempt's lastAttempt can pass the
        // strictly-greater check below.
        Thread.sleep(5);
        DownloadsManager.restartDownload(app, rowid);
        DemoServer.idleUntil(() -> {
            Cursor d = UserDatabase.getDatabase(app).rawQuery("SELECT status, lastAttempt FROM userDownloads WHERE rowid = ?", new String[] {Long.toString(rowid)});
            d.moveToFirst();
            // A retry counts only when the row is failed again and carries a newer lastAttempt
            // than before the restart.
            boolean retried = d.getInt(0) == 2 && d.getLong(1) > tried;
            d.close();
            return retried;
        }, 20000);
    }

    static int row(ListView list, String name) {
        ListAdapter a = list.getAdapter();
        // Returns -1 while the adapter is still null or the name is not listed; only DownloadItem
        // entries are compared, so header strings are skipped.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object item = a.getItem(i);
            if (item instanceof DownloadsFragment.DownloadItem && name.equals(((DownloadsFragment.DownloadItem) item).name)) return i;
        }
        return -1;
    }
}
