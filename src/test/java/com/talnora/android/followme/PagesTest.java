/*
 * Checks two kinds of page opened from the dashboard. A book link renders the book's HTML into a
 * web view, and a web link loads a page into the app's own web view. The test then sends links
 * through that view's WebViewClient. Links to the same server stay in the view, and links to other
 * sites start an outside activity. A second test runs the page task inline, so a book id the show
 * does not contain must leave the page empty without an error.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.talnora.android.followme.orshow.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Pages from the dashboard: a book's page, and a web page link opening in the app's web view. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /**
     * Started before the first test and closed after the last, so both tests share it.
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

    static WebView page(Fragment screen) {
        return (WebView) screen.getView().findViewById(R.id.webview);
    }

    @Test
    public void bookPageAndWebPageOpenFromTheDashboard() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        // The dashboard's HTML is read from what was last passed to loadDataWithBaseURL.
        String dashboard = shadowOf(page(DemoServer.currentScreen(app))).getLastLoadDataWithBaseURL().data;
        String venue = server.url + "/pages/venue.html";
        // Only the part after the scheme is matched, so the check holds for any app scheme.
        assertTrue(dashboard.contains("://web?url=" + venue));

        Fragment book = DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://book?id=1");
        assertTrue(book instanceof BookFragment);
        // The book page is filled in the background, so the test waits for the first load.
        DemoServer.idleUntil(() -> shadowOf(page(book)).getLastLoadDataWithBaseURL() != null, 10000);
        String html = shadowOf(page(book)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Robotics Handbook") && html.contains("The field reference, 4th edition.")
                && html.contains("http://example.invalid/books/handbook"));

        app.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment web = DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://web?url=" + venue + "&title=Venue");
        assertEquals(SimpleWebView.class, web.getClass());
        assertEquals(venue, shadowOf(page(web)).getLastLoadedUrl());
        // a link of the page to another web page stays in the web view; an app link opens its screen
        shadowOf(page(web)).getWebViewClient().shouldOverrideUrlLoading(page(web), server.url + "/pages/venue.html?hall=b");
        assertEquals(server.url + "/pages/venue.html?hall=b", shadowOf(page(web)).getLastLoadedUrl());
        // a link to another site opens in the browser, not in the app's web view
        shadowOf(page(web)).getWebViewClient().shouldOverrideUrlLoading(page(web), "http://example.invalid/parking");
        // The last loaded URL does not change, and an activity is started with the outside URL as
        // its data.
        assertEquals(server.url + "/pages/venue.html?hall=b", shadowOf(page(web)).getLastLoadedUrl());
        assertEquals("http://example.invalid/parking", shadowOf(app).getNextStartedActivity().getDataString());
        Fragment docs = DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://documents");
        assertTrue(docs instanceof ShowDocumentsFragment);
    }

    @Test
    public void aBookNoLongerInTheShowOpensAnEmptyPage() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        // Tasks now run on the calling thread, so an exception thrown by the page task reaches the
        // test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the page task runs here: an error of it fails the test
        Fragment book = DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://book?id=9");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Id 9 is not in the show, so no HTML is ever loaded into the web view.
        assertNull(shadowOf(page(book)).getLastLoadDataWithBaseURL());
    }
}
