/*
 * Runs FMDatabaseConveniences' schedule queries against the synced demo show.
 * schedulesMatchingTracks returns the ids of schedules that belong to every chosen track.
 * TrackCacher checks whether the remaining tracks all hold the same events. eventsOnDay returns a
 * cursor over one day's events under track and booth filters. The helpers build mutable id lists
 * and read serverIds out of the cursor.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/** The schedule queries behind the events list: track matching and a day's events. */
@RunWith(RobolectricTestRunner.class)
public class FMDatabaseConveniencesTest {
    /**
     * These are the midnights of the first two show days, held as Dates because eventsOnDay takes
     * the day as a Date.
     */
    private static final Date JAN12 = new Date(1799733600000L); // show days, 00:00 America/Chicago
    private static final Date JAN13 = new Date(1799820000000L);

    @Test
    public void tracksMatchTheSchedulesEveryTrackHoldsWithoutSubEvents() throws Exception {
        Context ctx = DemoShow.synced();
        // Robotics holds schedules 1, 2, 4, 6 and the sub-event 7; Data & Analytics holds 3, 5, 6
        assertEquals(new HashSet<>(Arrays.asList("1", "2", "4", "6")), FMDatabaseConveniences.schedulesMatchingTracks(ctx, ids("trk-1"), null));
        // Two tracks intersect, and only schedule 6 belongs to both of them.
        assertEquals(new HashSet<>(Arrays.asList("6")), FMDatabaseConveniences.schedulesMatchingTracks(ctx, ids("trk-1", "trk-2"), null));
        // An empty track list gives null rather than an empty set.
        assertNull(FMDatabaseConveniences.schedulesMatchingTracks(ctx, ids(), null));
    }

    @Test
    public void withNoTrackChosenTheTracksAreWeighedAgainstAllEvents() throws Exception {
        Context ctx = DemoShow.synced();
        // no track chosen: all events; each track holds only some of them
        assertFalse(new FMDatabaseConveniences.TrackCacher(ctx).allRemainingTracksHaveSameEvents(ctx));
    }

    @Test
    public void eventsOnDayListsTheDaysListedTopLevelEventsInTimeOrder() throws Exception {
        Context ctx = DemoShow.synced();
        // Empty track lists and null filters return every top-level event of the day, ordered by
        // time.
        assertEquals(Arrays.asList("sch-1", "sch-2", "sch-3"), events(FMDatabaseConveniences.eventsOnDay(ctx, JAN12, ids(), null, ids(), null)));
        assertEquals(Arrays.asList("sch-4", "sch-5", "sch-6"), events(FMDatabaseConveniences.eventsOnDay(ctx, JAN13, ids(), null, ids(), null)));
        // Filtering the second day by trk-2 drops sch-4.
        assertEquals(Arrays.asList("sch-5", "sch-6"), events(FMDatabaseConveniences.eventsOnDay(ctx, JAN13, ids("trk-2"), null, ids(), null)));
        // a room's events (booth rowid 3, Room 201), whatever the tracks
        assertEquals(Arrays.asList("sch-4"), events(FMDatabaseConveniences.eventsOnDay(ctx, JAN13, ids("trk-2"), null, ids(), "3")));
    }

    private static ArrayList<String> ids(String... ids) {
        return new ArrayList<>(Arrays.asList(ids));
    }

    private static List<String> events(Cursor c) {
        List<String> serverIds = new ArrayList<>();
        while (c.moveToNext()) {
            // Column 7 of the eventsOnDay cursor holds the event's serverId.
            serverIds.add(c.getString(7));
        }
        // The cursor is closed once it has been read, so callers can pass the query's result
        // straight in.
        c.close();
        return serverIds;
    }
}
