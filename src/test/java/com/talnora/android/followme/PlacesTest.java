/*
 * Drives the places features end to end under Robolectric against one DemoServer shared by the
 * class. It covers the places list and its category filter, a map's sponsor watermark, routing, a
 * guided tour's stops and audio, and the local places directory. Each test opens a screen from the
 * dashboard through an app-scheme link and waits with DemoServer.idleUntil for asynchronous loads
 * before asserting. Map checks go through map(), which waits for the wrapper's child map fragment
 * and its image. They also use onView(), which turns a point in the place's own coordinates into
 * view pixels so that pixel() and tap() can hit booths.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.talnora.android.followme.orshow.R;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Places and their maps, routes, local places and a guided tour, from the dashboard. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlacesTest {
    /**
     * Started once before the first test and closed after the last, so every test reads the same
     * demo data.
     */
    private static DemoServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = DemoServer.start();
    }

    @After
    public void closeScreens() throws Exception {
        // Closing the screens after each test keeps one test's fragments from being the current
        // screen in the next.
        DemoServer.closeScreens();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Test
    public void placesListCategoryFilterAndMap() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        Fragment places = DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://places");
        ListView list = (ListView) places.getView().findViewById(android.R.id.list);
        // The adapter is set asynchronously, so the count is read only once it exists.
        DemoServer.idleUntil(() -> list.getAdapter() != null, 5000);
        assertEquals(2, list.getAdapter().getCount());
        // A null view is enough here: the position and the row's id decide which place's map
        // opens.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0)); // Exhibit Hall A
        AcceleratedMapWrapperFragment wrapper = (AcceleratedMapWrapperFragment) DemoServer.currentScreen(app);
        AcceleratedMapFragment map = map(wrapper);
        // Point (260, 340) is in the place's own coordinates; pixel() maps it onto the view, so
        // the check holds at any view size.
        assertEquals(0xFF3366CC, pixel(map, 260, 340)); // booth 101, unfiltered

        // The map's filter button: the category "Software" leaves only Globex's booth 102 filled.
        wrapper.actionbarMenuItems.get(0).performClick();
        // The filter button pushes the category picker as the current screen.
        PlacesFilterSelectionFragment filter = (PlacesFilterSelectionFragment) DemoServer.currentScreen(app);
        ListView categories = (ListView) filter.getView().findViewById(R.id.category_list);
        DemoServer.idleUntil(() -> categories.getAdapter() != null, 5000);
        assertEquals("Software", categoryName(categories, 2));
        categories.performItemClick(null, 2, categories.getAdapter().getItemId(2));
        // Leaving the picker must return to the same wrapper, as the next line checks. The map is
        // then fetched again through map(), which waits for the child fragment and its image
        // before the filtered colours are read.
        filter.onBackPressed(false);
        assertEquals(wrapper, DemoServer.currentScreen(app));
        map = map(wrapper);
        // With the filter on, booth 101 loses its unfiltered fill while booth 102 at (460, 340)
        // keeps its own colour.
        assertNotEquals(0xFF3366CC, pixel(map, 260, 340));
        assertEquals(0xFFCC6633, pixel(map, 460, 340));
    }

    @Test
    public void mapShowsItsSponsorsLogoThatOpensTheSponsor() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        // The sync caches the sponsors' logos.
        DemoServer.idleUntil(() -> ImageCaching.imageDownloaded(app, server.url + "/resources/demo/acme.png"), 5000);
        AcceleratedMapFragment map = map(openMap(app, 0)); // Exhibit Hall A
        // Acme's logo (solid #CC0000) at opacity 0.5 in the watermark (1200, 850, 300 x 200), over the floor.
        DemoServer.idleUntil(() -> pixel(map, 1350, 950) != pixel(map, 1350, 1150), 5000);
        int floor = pixel(map, 1350, 1150), logo = pixel(map, 1350, 950);
        // At opacity 0.5 each channel is the mean of logo and floor. Red is (0xCC + floor red) /
        // 2, and green is floor green / 2 because the logo has none. A white floor, for example,
        // gives red (204 + 255) / 2 = 229.5 and green 127.5, and the tolerance of 3 absorbs
        // blending rounding.
        assertEquals((0xCC + Color.red(floor)) / 2f, Color.red(logo), 3);
        assertEquals(Color.green(floor) / 2f, Color.green(logo), 3);

        // Tapping the logo's centre opens the sponsor's exhibitor page. The userActions rows prove
        // that both the display and the click were logged, the click with the exhibitor id exh-1.
        tap(map, 1350, 950);
        Fragment exhibitor = DemoServer.currentScreen(app);
        assertTrue(ExhibitorsTest.page((FMTemplateFragment) exhibitor).contains("Industrial robot arms"));
        assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM userActions WHERE action = 'Place Sponsor Displayed' AND param1 = 'Acme Robotics'", null));
        assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM userActions WHERE action = 'Clicked On Place Sponsor' AND param1 = 'Acme Robotics' AND param2 = 'exh-1'", null));
    }

    @Test
    public void routeFromAPointPickedOnTheMap() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        // Row 1 of the places list.
        AcceleratedMapWrapperFragment level2 = openMap(app, 1); // Conference Level 2: its button routes
        // This tap picks the route's starting point; the route is later expected to be drawn
        // through this same spot.
        tap(map(level2), 800, 700); // an empty spot
        level2.actionbarMenuItems.get(0).performClick();
        Fragment search = DemoServer.currentScreen(app);
        ExhibitorsTest.loaded(search);
        // Choosing the exhibitor starts the routing, which moves on by itself after a delay.
        Fragment hall = ExhibitorsTest.click(app, search, 0); // Acme Robotics, booth 101 in Hall A
        // The route starts on Level 2, so that map opens, drawing the route from the picked point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Routing has opened its map once the exhibitor screen is no longer current.
        DemoServer.idleUntil(() -> DemoServer.currentScreen(app) != hall, 10000);
        AcceleratedMapFragment routed = map((AcceleratedMapWrapperFragment) DemoServer.currentScreen(app));
        assertEquals("place-2", routed.getPlace().serverId);
        // The route colour at the picked point shows that the route starts there on place-2.
        assertEquals(Color.rgb(0, 153, 0), pixel(routed, 800, 700));
    }

    @Test
    public void guidedTourStopsAudioBoothAndRoute() throws Exception {
        // ShadowMediaPlayer prepares a source only from the media info it is given. This provider
        // gives every source a 30000 ms duration with no preparation delay, which the seek bar's
        // maximum later reflects.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        ScreenRendererActivity app = server.dashboard();
        GuidedTourStopFragment first = (GuidedTourStopFragment) DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://tour?tour=tour-1");
        assertTrue(page(first).contains("Acme Robotics"));
        // Its image, cached by the sync, heads the page.
        assertTrue(page(first).contains("<img src=\"" + ImageCaching.localURLForURL(app, server.url + "/resources/demo/stop1.png", false)));
        // The stop's audio, downloaded from the show, plays from the play button.
        DemoServer.idleUntil(() -> ((SeekBar) first.findViewById(R.id.seekBar1)).getMax() == 30000, 10000);
        // The seek bar's maximum matches the duration only after preparation, so play is pressed
        // once the player is ready.
        first.findViewById(R.id.playButton).performClick();
        assertTrue(first.isPlaying());

        // Next stop, then back to the first.
        first.actionbarMenuItems.get(1).performClick();
        // Menu item 1 moves to the next stop and item 0 to the previous one, as the pages'
        // exhibitor names show.
        GuidedTourStopFragment second = (GuidedTourStopFragment) DemoServer.currentScreen(app);
        assertTrue(page(second).contains("Initech Sensors"));
        second.actionbarMenuItems.get(0).performClick();
        GuidedTourStopFragment again = (GuidedTourStopFragment) DemoServer.currentScreen(app);
        assertTrue(page(again).contains("Acme Robotics"));

        // The first stop's booth on its map: centred and highlighted.
        AcceleratedMapWrapperFragment located = (AcceleratedMapWrapperFragment) DemoServer.tapLink(app, link(again, "://map?"));
        // The map link is taken from the revisited first stop's own page.
        AcceleratedMapFragment map = map(located);
        View view = map.getView();
        // The view's centre holds the highlight colour, so the booth is both centred and
        // highlighted.
        assertEquals(Color.rgb(255, 204, 0), draw(map).getPixel(view.getWidth() / 2, view.getHeight() / 2));

        // The second stop's directions: the route from the first stop's booth to its own.
        located.onBackPressed(false);
        // Two back presses pop the map and the revisited first stop, and the wait confirms that
        // the second stop is current again.
        located.onBackPressed(false);
        DemoServer.idleUntil(() -> DemoServer.currentScreen(app) == second, 5000);
        // The second stop's directions are the href containing exhibitorSearch, and following it
        // opens a routed map.
        AcceleratedMapWrapperFragment routed = (AcceleratedMapWrapperFragment) DemoServer.tapLink(app, link(second, "://exhibitorSearch"));
        AcceleratedMapFragment routeMap = map(routed);
        // drawn from the first stop's booth, on which the map is centred
        DemoServer.idleUntil(() -> draw(routeMap).getPixel(view.getWidth() / 2, view.getHeight() / 2) == Color.rgb(0, 153, 0), 10000);
    }

    @Test
    public void localPlacesCategoriesSearchAndDetail() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        // Opens the local places types list, whose adapter items are the type names themselves.
        Fragment categories = DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://localPlaces");
        ListView types = (ListView) categories.getView().findViewById(android.R.id.list);
        assertEquals("Restaurants", types.getAdapter().getItem(2));
        // The item id passed is just the position, 2.
        types.performItemClick(null, 2, 2);
        // Restaurants has two subtypes, of one place each: its subtypes' screen.
        ListView subtypes = (ListView) DemoServer.currentScreen(app).getView().findViewById(android.R.id.list);
        assertEquals("Italian", subtypes.getAdapter().getItem(1));
        subtypes.performItemClick(null, 1, 1);

        // Choosing a subtype opens the places list for that type and subtype.
        LocalPlacesListFragment restaurants = (LocalPlacesListFragment) DemoServer.currentScreen(app);
        ListView list = restaurants.getListView();
        DemoServer.idleUntil(() -> list.getAdapter() != null, 5000);
        // Its section (type - subtype): a header and its place.
        assertEquals(2, list.getAdapter().getCount());
        // Item 0 is the section header text, and the place's row follows at position 1.
        assertEquals("Restaurants - Italian", list.getAdapter().getItem(0));

        // A query applies when the editor's search action fires, so each setText is followed by
        // IME_ACTION_SEARCH.
        restaurants.etSearchText.setText("grill");
        restaurants.etSearchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // "grill" matches nothing, leaving not even a header. "nove" then restores the header and
        // Trattoria Nove, which makes two rows.
        DemoServer.idleUntil(() -> list.getAdapter().getCount() == 0, 5000);
        restaurants.etSearchText.setText("nove");
        restaurants.etSearchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        DemoServer.idleUntil(() -> list.getAdapter().getCount() == 2, 5000);

        // Position 1 is the place's row under the header.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        Fragment detail = DemoServer.currentScreen(app);
        assertTrue(detail instanceof LocalPlaceDetailFragment);
        String page = page(detail);
        assertTrue(page.contains("Trattoria Nove") && page.contains("9 S Michigan Ave, Chicago"));
    }

    @Test
    public void theRoutingButtonWaitsForItsMap() throws Exception {
        ScreenRendererActivity app = server.dashboard();
        // Row 1 of the places list is Level 2, whose action bar button routes.
        AcceleratedMapWrapperFragment level2 = openMap(app, 1); // its button routes; its map comes a second later
        // Pressing the routing button before the map fragment exists must leave the wrapper
        // current rather than open a search.
        level2.actionbarMenuItems.get(0).performClick();
        assertEquals(level2, DemoServer.currentScreen(app));
    }

    @Test
    public void aTourStopWhoseAudioThePlayerCannotReadStillShows() throws Exception {
        // No media info for any source stands for a file the device's player cannot read; the
        // stop's page must still show.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null); // the device's player refuses the file
        ScreenRendererActivity app = server.dashboard();
        GuidedTourStopFragment stop = (GuidedTourStopFragment) DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://tour?tour=tour-1");
        // Waiting for the player field ensures that the fragment has tried to set up the audio
        // before play is pressed.
        DemoServer.idleUntil(() -> stop.mediaPlayer != null, 10000);
        stop.findViewById(R.id.playButton).performClick();
        // Play is refused quietly: nothing plays, and the page is unaffected.
        assertFalse(stop.isPlaying());
        assertTrue(page(stop).contains("Acme Robotics"));
    }

    @Test
    public void leavingATourStopFreesItsPlayerAndEndsItsSeekBarUpdates() throws Exception {
        // Gives the stop's audio a readable 30000 ms source, as in the guided tour test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        ScreenRendererActivity app = server.dashboard();
        GuidedTourStopFragment stop = (GuidedTourStopFragment) DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://tour?tour=tour-1");
        DemoServer.idleUntil(() -> ((SeekBar) stop.findViewById(R.id.seekBar1)).getMax() == 30000, 10000);
        // Kept so that its shadow's state can be checked after the stop is left.
        MediaPlayer player = stop.mediaPlayer;
        stop.onBackPressed(false);
        // Runs the main thread's pending work, including whatever leaving the stop posted.
        shadowOf(Looper.getMainLooper()).idle();
        // END is the player's state after release, so the stop freed its player on leaving.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // No seek bar update may stay posted on the stop's handler once it is gone.
        assertFalse(stop.handler.hasCallbacks(stop.seekBarUpdater));
    }

    /** The map of the places list's row position. */
    private static AcceleratedMapWrapperFragment openMap(ScreenRendererActivity app, int position) throws Exception {
        // ExhibitorsTest.list finds the list view on the places screen that the link opens.
        ListView list = ExhibitorsTest.list(DemoServer.tapLink(app, SyncEngine.urlscheme(app) + "://places"));
        DemoServer.idleUntil(() -> list.getAdapter() != null, 5000);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        return (AcceleratedMapWrapperFragment) DemoServer.currentScreen(app);
    }

    /** The map the wrapper creates a second after it shows, once laid out and its image loaded. */
    private static AcceleratedMapFragment map(AcceleratedMapWrapperFragment wrapper) throws Exception {
        // The wrapper creates its map a second after it shows; idling two seconds of looper time
        // runs that delayed post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Waits for a child fragment laid out with a non-zero width. Both createBitmap in draw()
        // and the scale in onView() need real view dimensions.
        DemoServer.idleUntil(() -> !wrapper.getChildFragmentManager().getFragments().isEmpty()
                && wrapper.getChildFragmentManager().getFragments().get(0).getView().getWidth() > 0, 5000);
        // A real-time pause, because idling the main looper does not move work off the main
        // thread. The short idle that follows runs what that work posted back.
        Thread.sleep(500); // the map image's download
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return (AcceleratedMapFragment) wrapper.getChildFragmentManager().getFragments().get(0);
    }

    private static Bitmap draw(AcceleratedMapFragment map) {
        View view = map.getView();
        // A blank ARGB_8888 bitmap the size of the view. Drawing the view into it gives pixels
        // that can be read back, which the class's native graphics mode supports.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The drawn colour at a point of the map's place, shown whole. */
    private static int pixel(AcceleratedMapFragment map, float x, float y) {
        float[] at = onView(map, x, y);
        // The view coordinates are truncated to ints to index the bitmap.
        return draw(map).getPixel((int) at[0], (int) at[1]);
    }

    /** A finger's tap at a point of the map's place, shown whole. */
    private static void tap(AcceleratedMapFragment map, float x, float y) {
        float[] at = onView(map, x, y);
        // Both events share one down time, and the up comes 50 ms after the down: a short press,
        // not a long one.
        long now = SystemClock.uptimeMillis();
        map.getView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        map.getView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the wait for a double tap
    }

    private static float[] onView(AcceleratedMapFragment map, float x, float y) {
        View view = map.getView();
        float width = map.getPlace().width, height = map.getPlace().height;
        // This scale fits the whole place in the view. For a 2000 x 1000 place in a 1000 x 1000
        // view, max(2000, 1000 * 1000 / 1000) = 2000, so the scale is 0.5.
        float scale = view.getWidth() / Math.max(width, height * view.getWidth() / view.getHeight());
        // The place's centre lands on the view's centre, and offsets scale uniformly. In the
        // example above, place point (1500, 500) maps to ((1500 - 1000) * 0.5 + 500, (500 - 500) *
        // 0.5 + 500) = (750, 500).
        return new float[] {(x - width / 2) * scale + view.getWidth() / 2f, (y - height / 2) * scale + view.getHeight() / 2f};
    }

    private static String categoryName(ListView list, int position) {
        // The adapter builds a fresh row for the position, so the title can be read without the
        // row being on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((android.widget.TextView) row.findViewById(R.id.list_complex_title)).getText().toString();
    }

    private static String page(Fragment screen) throws Exception {
        WebView web = (WebView) screen.getView().findViewById(R.id.webview);
        // Screen pages arrive through loadDataWithBaseURL; once the shadow has recorded a load,
        // its HTML is returned.
        DemoServer.idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 10000);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** The href on a screen's page that contains part. */
    private static String link(Fragment screen, String part) throws Exception {
        // Captures the whole href value containing part, quoted so that its characters match
        // literally. The test fails if there is no such link.
        Matcher m = Pattern.compile("href=\"([^\"]*" + Pattern.quote(part) + "[^\"]*)\"").matcher(page(screen));
        assertTrue(m.find());
        // Turns HTML-escaped ampersands in query strings back so that the link can be tapped as a
        // URL.
        return m.group(1).replace("&amp;", "&");
    }
}
