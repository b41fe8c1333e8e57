/*
 * Exercises the products screens under Robolectric with one DemoServer shared by the class, mostly
 * through ExhibitorsTest's helpers for loading, reading rows, searching and tapping page links.
 * Tests start from the dashboard or from a products link carrying category query parameters. They
 * check the rows each level lists and verify bookmarks through UserDatabase. In product lists each
 * initial letter such as "A" is a section header row ahead of its products, so positions count the
 * headers too.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.ExhibitorsTest.click;
import static com.talnora.android.followme.ExhibitorsTest.list;
import static com.talnora.android.followme.ExhibitorsTest.loaded;
import static com.talnora.android.followme.ExhibitorsTest.page;
import static com.talnora.android.followme.ExhibitorsTest.row;
import static com.talnora.android.followme.ExhibitorsTest.rows;
import static com.talnora.android.followme.ExhibitorsTest.search;
import static com.talnora.android.followme.ExhibitorsTest.starredRow;
import static com.talnora.android.followme.ExhibitorsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.talnora.android.followme.orshow.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Products from the dashboard: the category drill-down, the product list with its search and
 * bookmark stars, and a product's detail page and picture.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest {
    /**
     * Started once before the first test and closed after the last; its demo catalogue fixes the
     * expected rows.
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
    public void categoryDrillDownEndsInTheCategorysProducts() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        Fragment top = DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://products");
        assertTrue(top instanceof ProductCategoryFragment);
        loaded(top);
        // The top level lists categories only, with no header rows.
        assertEquals(List.of("Hardware", "Software"), rows(top));
        Fragment hardware = click(app, top, 0);
        loaded(hardware);
        assertEquals(List.of("Robots", "Sensors"), rows(hardware));
        // Sensors has no third level: its products open
        Fragment sensors = click(app, hardware, 1);
        // A category with no deeper level opens a product list instead of another category screen.
        assertTrue(sensors instanceof ProductsListFragment);
        loaded(sensors);
        assertEquals(List.of("C", "Initech L2 Lidar"), rows(sensors));
        app.onBackPressed();
        // Waits both for the hardware screen to be current again and for its view to be rebuilt
        // before clicking it.
        DemoServer.idleUntil(() -> DemoServer.currentScreen(app) == hardware && hardware.getView() != null, 5000);
        Fragment robots = click(app, hardware, 0);
        loaded(robots);
        assertEquals(List.of("Arms"), rows(robots));
        Fragment arms = click(app, robots, 0);
        loaded(arms);
        // Arms is a third level, so choosing it opens its products.
        assertEquals(List.of("A", "Acme Arm X7"), rows(arms));
    }

    @Test
    public void productListSearchAndBookmarks() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        UserDatabase.getDatabase(app).execSQL("DELETE FROM userProductBookmarks"); // the user database outlives a test
        Fragment top = DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://products");
        loaded(top);
        top.getView().findViewById(R.id.allButton).performClick(); // "All Products"
        // "All Products" pushes a new screen, so the wait ends once the category screen is no
        // longer current.
        DemoServer.idleUntil(() -> DemoServer.currentScreen(app) != top, 10000);
        ProductsListFragment list = (ProductsListFragment) DemoServer.currentScreen(app);
        loaded(list);
        // Every product, each under its initial letter's header.
        assertEquals(List.of("A", "Acme Arm X7", "B", "Globex Stream", "C", "Initech L2 Lidar"), rows(list));

        search(list, "lidar");
        assertEquals(List.of("C", "Initech L2 Lidar"), rows(list));
        // With no match the list has no rows at all, not even headers.
        search(list, "nosuchproduct");
        assertEquals(0, list(list).getAdapter().getCount());
        // The empty search restores the full list, so row 3 is Globex Stream again for the star
        // click.
        search(list, "");

        row(list(list), 3).findViewById(R.id.button).performClick(); // Globex Stream's star
        // The condition is always true; the call only lets pending work from the click run before
        // the database is read.
        DemoServer.idleUntil(() -> true, 300);
        assertEquals(List.of("prd-2"), UserDatabase.getBookmarkedProducts(app));
        // Row 3 shows its star set and row 1, Acme Arm X7, does not.
        assertTrue(starredRow(list, 3));
        assertFalse(starredRow(list, 1));

        // the action bar's star: bookmarked products only
        Object before = list(list).getAdapter();
        list.actionbarMenuItems.get(0).performClick();
        DemoServer.idleUntil(() -> list(list).getAdapter() != before, 10000);
        assertEquals(List.of("B", "Globex Stream"), rows(list));
        // Un-starring the only bookmarked product empties the bookmarks.
        row(list(list), 1).findViewById(R.id.button).performClick();
        DemoServer.idleUntil(() -> true, 300);
        assertTrue(UserDatabase.getBookmarkedProducts(app).isEmpty());
    }

    @Test
    public void aSearchOfTwoWordsStaysInTheCategory() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        Fragment sensors = DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://products?category1=Hardware&category2=Sensors");
        loaded(sensors);
        // Globex Stream matches "stream" but is absent, because results stay within the linked
        // category.
        search(sensors, "lidar stream"); // Globex Stream is under Software
        assertEquals(List.of("C", "Initech L2 Lidar"), rows(sensors));
    }

    @Test
    public void productDetailPageWithPictureAndBookmark() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        UserDatabase.getDatabase(app).execSQL("DELETE FROM userProductBookmarks");
        Fragment top = DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://products?category1=Hardware&category2=Robots&category3=Arms");
        loaded(top);
        // Row 1 of the Arms list is Acme Arm X7, below header "A".
        ProductDetailFragment detail = (ProductDetailFragment) click(app, top, 1);
        String page = page(detail);
        // The breadcrumb's ">" separators appear HTML-escaped as "&gt;" in the page.
        for (String s : new String[] {"Acme Arm X7", "Seven-axis collaborative arm", "/resources/demo/logo.png", "Acme Robotics",
                "Hardware &gt; Robots &gt; Arms", "X7 Datasheet", "X7 in Action"}) {
            // The message names the first string missing from the page.
            assertTrue(s, page.contains(s));
        }
        // Following the page's bookmarkproduct link stores prd-1 as the only bookmark, the table
        // having been emptied above.
        tap(detail, "bookmarkproduct://prd-1");
        assertEquals(List.of("prd-1"), UserDatabase.getBookmarkedProducts(app));

        tap(detail, "productpicture://prd-1");
        Fragment picture = DemoServer.currentScreen(app);
        assertTrue(picture instanceof ProductPictureFragment);
        // The picture screen receives the image's absolute URL on the demo server and the
        // product's name as arguments.
        assertEquals(server.url + "/resources/demo/logo.png", picture.getArguments().getString("url"));
        assertEquals("Acme Arm X7", picture.getArguments().getString("title"));
    }
}
