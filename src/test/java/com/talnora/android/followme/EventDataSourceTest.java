/*
 * Checks EventDataSource's day list and per-day grouping against the synced demo show.
 * getEventDays returns one Calendar per show day. Its result narrows to the days of a given booth,
 * or to days where an event holds every chosen track. getGroupsForDay returns one day's groups
 * under a grouping key such as track or room. Each test first syncs the demo show and then builds
 * a bare Robolectric activity to use as the context. The helpers reduce results to milliseconds
 * and group titles, so whole lists can be compared with equals.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.talnora.android.followme.EventGrid.EventGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/** The schedule's days (the events list's day picker) and a day's tracks. */
@RunWith(RobolectricTestRunner.class)
public class EventDataSourceTest {
    /**
     * The expected days are one millisecond past this instant and past the next day's, which pins
     * the exact instant getEventDays returns for each show day.
     */
    private static final long JAN12 = 1799733600000L; // 2027-01-12 00:00 America/Chicago
    private static final long DAY = 86400000L;
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreDeviceZone() {
        // Tests change the JVM-wide default zone, so restoring it after each one keeps later tests
        // in this JVM from running under Tokyo time.
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void eventDaysAreTheShowsDaysOncePerDay() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo")); // the first keynote falls on the 13th there
        DemoShow.synced();
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // Only two days come back even though the device zone is Tokyo, so show days are counted
        // in the show's zone rather than the device's.
        assertEquals(Arrays.asList(JAN12 + 1, JAN12 + DAY + 1), millis(EventDataSource.getEventDays(activity, null, null, null)));
        HashMap<String, String> tracks = new HashMap<>();
        tracks.put("track", "trk-1");
        tracks.put("topic", "trk-2"); // only the poster session has both
        // With two track types chosen, a day counts only if some event holds both tracks, and that
        // leaves just the second day.
        assertEquals(Arrays.asList(JAN12 + DAY + 1), millis(EventDataSource.getEventDays(activity, null, null, tracks)));
        assertEquals(Collections.emptyList(), millis(EventDataSource.getEventDays(activity, "1", null, null))); // booth 101: no sessions
    }

    @Test
    public void aDaysTracksAreThoseWithEventsThatDay() throws Exception {
        DemoShow.synced();
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(JAN12 + 1);
        // With no track chosen, the first day's track groups are both tracks that have events that
        // day, Data & Analytics listed before Robotics.
        assertEquals(Arrays.asList("Data & Analytics", "Robotics"), titles(EventDataSource.getGroupsForDay(activity, day, "track", null)));
        HashMap<String, String> track = new HashMap<>(Collections.singletonMap("track", "trk-1"));
        assertEquals(Arrays.asList("Robotics"), titles(EventDataSource.getGroupsForDay(activity, day, "track", track)));
        assertEquals(Arrays.asList("Room 201", "Room 202"), titles(EventDataSource.getGroupsForDay(activity, day, "room", null)));
        // A type mapped to null acts as no choice, so the result matches the unfiltered call two
        // asserts above.
        HashMap<String, String> noTrack = new HashMap<>(Collections.singletonMap("track", null)); // a type with no track chosen
        assertEquals(Arrays.asList("Data & Analytics", "Robotics"), titles(EventDataSource.getGroupsForDay(activity, day, "track", noTrack)));
    }

    /**
     * Converts calendars to epoch milliseconds so lists compare by instant, whatever zone each
     * Calendar carries.
     */
    private static List<Long> millis(List<Calendar> days) {
        List<Long> result = new ArrayList<>();
        for (Calendar c : days) {
            result.add(c.getTimeInMillis());
        }
        return result;
    }

    private static List<String> titles(List<EventGroup> groups) {
        List<String> result = new ArrayList<>();
        for (EventGroup g : groups) {
            result.add(g.title);
        }
        return result;
    }
}
