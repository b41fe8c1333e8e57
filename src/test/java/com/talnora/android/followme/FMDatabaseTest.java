/*
 * Checks FMDatabase against the synced demo show while the device zone is set elsewhere; day
 * floors, day ends and the padded date range all follow the show's zone. Other tests move the
 * stored server time past an embargo and unlock abstracts. One adds a user schedule item that
 * stretches the latest schedule date, and one opens a show database by its abbreviation. The
 * helpers write the server time into shared preferences and read the embargoed paper row as one
 * pipe-joined string.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.TimeZone;

/** The show database's time zone and day arithmetic, and the unlock of embargoed papers. */
@RunWith(RobolectricTestRunner.class)
public class FMDatabaseTest {
    private static final long DAY = 86400000L;
    private static final long JAN12 = 1799733600000L; // 2027-01-12 00:00 America/Chicago, the show's first day
    private static final long EMBARGO = 4102444800L;  // paper-102's embargoDate (seconds)
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreDeviceZone() throws Exception {
        // Restores the zone the first test changes, so later tests do not run in Tokyo time.
        TimeZone.setDefault(deviceZone);
        DemoServer.closeScreens(); // and the user database this test wrote
    }

    @Test
    public void daysFollowTheShowsTimeZoneNotTheDevices() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        Context ctx = DemoShow.synced();
        assertEquals("America/Chicago", FMDatabase.getTimeZone(ctx).getID());
        Date keynote = new Date(1799766000000L); // 09:00 in Chicago, already the 13th in Tokyo
        // Floors to the show zone's midnight, so the Tokyo default has no effect; endOfDay is the
        // last millisecond before the next midnight.
        assertEquals(JAN12, FMDatabase.floorDateToDay(ctx, keynote).getTime());
        assertEquals(JAN12 + DAY - 1, FMDatabase.endOfDay(ctx, keynote).getTime());
        // the padded range: the day before the show starts to the day after it ends
        assertEquals(JAN12 - DAY, FMDatabase.getEarliestDate(ctx).getTime());
        // The show's last day starts at JAN12 + 2 * DAY, so padding by one day gives the following
        // midnight.
        assertEquals(JAN12 + 3 * DAY, FMDatabase.getLatestDate(ctx).getTime());
    }

    @Test
    public void anEmbargoedPaperIsDecryptedOnceTheServerTimePassesItsEmbargo() throws Exception {
        Context ctx = DemoShow.synced(); // the server's clock is before the demo embargo
        assertTrue(FMDatabase.isAbstractEmbargoed(ctx, "paper-102"));
        // Before unlocking, the row holds a placeholder name and a null sub-category and paper
        // link.
        assertEquals("Embargoed abstract A-102|null|null", paper(ctx));
        // At exactly the embargo's second the paper already counts as released, so the check is
        // not strictly after.
        setServerTime(ctx, EMBARGO); // the embargo's own second
        assertFalse(FMDatabase.isAbstractEmbargoed(ctx, "paper-102"));
        // unlockAbstracts rewrites the paper row in the show database, and paper() then reads it
        // back.
        FMDatabase.unlockAbstracts(ctx);
        assertEquals("Late-Breaking Results: Sensor Fusion at Scale|Sensors|http://example.invalid/papers/a102.pdf", paper(ctx));
    }

    @Test
    public void theLatestScheduleDateReachesAUserItemAfterTheShow() throws Exception {
        Context ctx = DemoShow.synced(); // the show ends on the 14th
        // The date column is stored in seconds, hence the division by 1000.
        UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userScheduleItems (name, date, isDeleted) VALUES (?, ?, 0)",
                new Object[] { "Flight home", (JAN12 + 4 * DAY + 10 * 3600000L) / 1000 }); // the 16th, 10:00
        // The user item on JAN12 + 4 * DAY moves the result to the midnight after it, past the
        // show's own end.
        assertEquals(JAN12 + 5 * DAY, FMDatabase.getLatestScheduleDate(ctx).getTime());
    }

    @Test
    public void aShowsDatabaseOpensByItsAbbreviation() throws Exception {
        Context ctx = DemoShow.synced();
        // Opens the show's database by its abbreviation; this test owns that handle and closes it.
        SQLiteDatabase show = FMDatabase.getShowDatabase(ctx, "demo");
        Cursor c = show.rawQuery("SELECT COUNT(*) FROM schedules", null);
        assertTrue(c.moveToFirst() && c.getInt(0) > 0);
        c.close();
        show.close();
        assertTrue(FMDatabase.isValidDatabase(ctx)); // the current show's database opens again
    }

    private static void setServerTime(Context ctx, long seconds) {
        // Server time is stored in seconds under serverTime; commit() writes synchronously, so the
        // next embargo check sees it.
        ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putLong("serverTime", seconds).commit();
    }

    private static String paper(Context ctx) {
        Cursor c = FMDatabase.getDatabase(ctx).rawQuery(
                "SELECT name, subCategory, fullPaper FROM papers WHERE serverId = 'paper-102'", null);
        c.moveToFirst();
        // Joins the three columns with '|' so one string compare checks them all; null columns
        // print as "null".
        String row = c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2);
        c.close();
        return row;
    }
}
