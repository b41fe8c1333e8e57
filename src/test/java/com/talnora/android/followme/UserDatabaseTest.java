package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** The user's bookmarks and notes, kept next to the show database. */
@RunWith(RobolectricTestRunner.class)
public class UserDatabaseTest {

    @Test
    public void aScheduleBookmarkTogglesOnOffAndOnWithOneRow() throws Exception {
        Context ctx = DemoShow.synced();
        assertTrue(UserDatabase.toggleScheduleBookmark(ctx, 1));
        assertTrue(UserDatabase.isScheduleBookmarked(ctx, 1));
        assertEquals(Arrays.asList("sch-1"), UserDatabase.getBookmarkedScheduleIds(ctx));
        assertFalse(UserDatabase.toggleScheduleBookmark(ctx, 1));
        assertFalse(UserDatabase.isScheduleBookmarked(ctx, 1));
        assertEquals(Collections.emptyList(), UserDatabase.getBookmarkedScheduleIds(ctx));
        assertTrue(UserDatabase.toggleScheduleBookmark(ctx, 1));
        // the user's schedule keeps the session's time and title
        assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userScheduleItems WHERE scheduleServerId = 'sch-1'"
                + " AND date = 1799766000 AND name = 'Opening Keynote: Machines That Listen' AND isDeleted = 0", null));
        assertEquals(1, DatabaseUtils.queryNumEntries(UserDatabase.getDatabase(ctx), "userScheduleItems"));
    }

    @Test
    public void onlyAllowedSchedulesAreAddedAndRegistrationsStay() throws Exception {
        Context ctx = DemoShow.synced();
        assertTrue(UserDatabase.canBookmarkSchedule(ctx, 1));
        assertFalse(UserDatabase.canBookmarkSchedule(ctx, 4)); // sch-4 does not allow adding
        // sch-4 on the user's registration, as the server sends it
        ContentValues cv = new ContentValues();
        cv.put("scheduleServerId", "sch-4");
        cv.put("isFromServer", 1);
        UserDatabase.getDatabase(ctx).insert("userScheduleItems", null, cv);
        assertTrue(UserDatabase.isScheduleBookmarked(ctx, 4));
        assertFalse(UserDatabase.canUnbookmarkSchedule(ctx, 4));
        assertTrue(UserDatabase.canUnbookmarkSchedule(ctx, 1));
    }

    @Test
    public void exhibitorAndAbstractBookmarksToggle() throws Exception {
        Context ctx = DemoShow.synced();
        assertTrue(UserDatabase.toggleExhibitorBookmark(ctx, "exh-1"));
        assertTrue(UserDatabase.isExhibitorBookmarked(ctx, 1)); // by the exhibitor's rowid
        assertEquals(Arrays.asList("exh-1"), UserDatabase.getBookmarkedExhibitors(ctx));
        assertTrue(UserDatabase.toggleAbstractBookmark(ctx, "paper-101")); // abstracts mark "deleted"
        assertFalse(UserDatabase.toggleAbstractBookmark(ctx, "paper-101"));
        assertFalse(UserDatabase.isAbstractBookmarked(ctx, "paper-101"));
    }

    @Test
    public void notesAreFoundByTheirLinkedItem() throws Exception {
        Context ctx = DemoShow.synced();
        // rows as the notes screen saves them
        note(ctx, "exh-1", "exhibitor", "Ask about the X7 payload");
        note(ctx, "sch-1", "event", "Slides online");
        assertEquals(Arrays.asList("exh-1"), UserDatabase.getExhibitorsWithNotes(ctx, false));
        assertEquals(new HashSet<>(Arrays.asList("exh-1", "sch-1")), new HashSet<>(UserDatabase.fetchAllNoteLinkedIds(ctx, false)));
        ContentValues cv = new ContentValues();
        cv.put("handoutId", 1);
        cv.put("type", "session");
        cv.put("notes", "Read before the keynote");
        UserDatabase.getDatabase(ctx).insert("userHandoutNotes", null, cv);
        long handout = UserDatabase.getHandoutIdsWithNotes(ctx, "session").get(0);
        assertEquals("Keynote Slides", UserDatabase.getHandoutName(ctx, handout, "session", FMDatabase.getDatabase(ctx)));
    }

    private static void note(Context ctx, String linkedId, String type, String text) {
        SQLiteDatabase db = UserDatabase.getDatabase(ctx);
        ContentValues cv = new ContentValues();
        cv.put("linkedId", linkedId);
        cv.put("noteType", type);
        cv.put("notes", text);
        cv.put("linkedName", linkedId);
        cv.put("date", 2701121000L);
        db.insert("userNotes", null, cv);
    }
}
