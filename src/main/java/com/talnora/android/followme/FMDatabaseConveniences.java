/*
 * Builds track-filtering and per-day schedule queries over the app's local database, and computes
 * map routes off the UI thread. Static caches hold the track tree and, per session type, a map
 * from track serverId to schedule rowids. schedulesMatchingTracks merges each track's schedules
 * with those of its descendants and intersects the result across tracks. TrackCacher uses that
 * intersection to work out which track types and tracks can still be picked without leaving zero
 * events, and eventsOnDay uses it to limit one day's schedules. The caches last until
 * resetTrackCache clears them, and GetRouteTask hands its MapRoute to an IRoutingViewHandler.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.DataTypes.RoutePoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FMDatabaseConveniences {
    
    /**
     * Clears only the last-loaded session type marker; the per-type maps and the track tree stay
     * cached, so use resetTrackCache to force a reload.
     */
    public static void resetCachedSessionType(){
        cachedSessionType = "";
    }
    
    /**
     * Holds the state of a step-by-step track picker: one optional selected track per track type,
     * the types that can still be chosen, and the session type that limits which schedules count.
     * Both constructors load trackTypes before computing unselectedTrackTypes, because the second
     * step iterates trackTypes and reads selectedTracks.
     */
    public static class TrackCacher {
        /**
         * Maps each track type label to the serverId picked for it, or null when nothing is picked
         * yet; every label in trackTypes is present as a key once cacheSelectedTracks has run.
         */
        HashMap<String, String> selectedTracks;
        /**
         * Sorted type labels the picker should still offer, filled by cacheUnselectedTracks.
         */
        ArrayList<String> unselectedTrackTypes;
        /**
         * Distinct trackType values from the tracks table, with a database NULL stored as
         * NULL_TRACK_TYPE; SQLite sorts NULL first in ascending order, so that label heads the
         * list even though it is not alphabetical.
         */
        ArrayList<String> trackTypes;
        String parentTrack, trackType, sessionType;
        /**
         * Label used in place of a NULL trackType, both when listing types and when turning a
         * label back into an IS NULL condition.
         */
        final static String NULL_TRACK_TYPE = "track";
        
        public TrackCacher(Context ctx) {
            cacheTrackTypes(ctx);
            cacheUnselectedTracks(ctx);
        }
        
        /**
         * The given selectedTracks map is stored by reference, so changes made by
         * cacheSelectedTracks or by the caller are shared; passing null makes cacheTrackTypes
         * build a fresh all-null map.
         */
        public TrackCacher(Context ctx, HashMap<String, String> selectedTracks, String parentTrack,
                String sessionType, String selectedTrackType) {
            this.selectedTracks = selectedTracks;
            this.parentTrack = parentTrack;
            this.sessionType = sessionType;
            this.trackType = selectedTrackType;
            cacheTrackTypes(ctx);
            cacheUnselectedTracks(ctx);
        }
        
        /**
         * Reloads the type list each time it is called, but only builds selectedTracks when none
         * exists yet, so an earlier selection survives a refresh.
         */
        public void cacheTrackTypes(Context context) {
            String sql = "SELECT DISTINCT trackType FROM tracks ORDER BY trackType ASC";
            Cursor cursor = FMDatabase.getDatabase(context).rawQuery(sql, null);
            ArrayList<String> newTrackTypes = new ArrayList<String>();
            while (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    newTrackTypes.add(cursor.getString(0));
                } else {
                    newTrackTypes.add(NULL_TRACK_TYPE);
                }
            }
            cursor.close();
            trackTypes = newTrackTypes;
            if (selectedTracks == null) {
                // Creates an entry for every type with no track chosen, so later lookups find a
                // key for each type.
                cacheSelectedTracks();
            }
        }
        
        /**
         * Replaces any current selection with one null entry per type; example: types [track,
         * room] give {track=null, room=null}.
         */
        public void cacheSelectedTracks() {
            selectedTracks = new HashMap<String, String>();
            for (int i = 0; i < trackTypes.size(); i++) {
                selectedTracks.put(trackTypes.get(i), null);
            }
        }
        
        /**
         * Rebuilds unselectedTrackTypes from the current trackTypes and selectedTracks, so
         * cacheTrackTypes must have run first.
         */
        public void cacheUnselectedTracks(Context ctx) {
            // Gathers the serverIds already picked, in trackTypes order, as the base set that each
            // candidate is combined with.
            ArrayList<String> selectedTrackIds = new ArrayList<String>();
            for (int i = 0; i < trackTypes.size(); i++) {
                String trackId = selectedTracks.get(trackTypes.get(i));
                if (trackId != null) {
                    selectedTrackIds.add(trackId);
                }
            }
            // Only root tracks, those with no parent, are tested as candidates for an unpicked
            // type.
            HashMap<String, Object> trackHierarchy = cachedTrackHierarchy(ctx);
            ArrayList<String> roots = (ArrayList<String>) trackHierarchy
                    .get("roots");
            ArrayList<String> unselectedTracks = new ArrayList<String>();
            // A type with no pick is offered when at least one of its root tracks, added to the
            // current picks, still matches one or more schedules; a picked type is listed only
            // while a parent track is set and the type equals the selected trackType.
            for (String testTrackType : trackTypes) {
                if (selectedTracks.get(testTrackType) == null) {
                    String trackSql = "SELECT trackType, serverId FROM tracks WHERE serverId = ?";
                    for (String root : roots) {
                        Cursor trackCursor = FMDatabase.getDatabase(ctx)
                                .rawQuery(trackSql, new String[] { root });
                        if (trackCursor.moveToFirst()) {
                            // A NULL trackType becomes an empty string here so it can be matched
                            // against the NULL_TRACK_TYPE label in the test below.
                            String tmpTrackType = "";
                            if (!trackCursor.isNull(0)) {
                                tmpTrackType = trackCursor.getString(0);
                            }
                            // Example: a root whose trackType is NULL matches the label "track";
                            // with picks [A] the test set is [A, root], and the type is offered if
                            // that intersection is non-empty.
                            if (tmpTrackType.equals(testTrackType)
                                    || (tmpTrackType.length() == 0 && testTrackType
                                            .equals(NULL_TRACK_TYPE))) {
                                ArrayList<String> testTrackIds = new ArrayList<String>(
                                        selectedTrackIds);
                                testTrackIds
                                                .add(trackCursor.getString(1));
                                Set<String> matchingIds = schedulesMatchingTracks(
                                        ctx, testTrackIds, sessionType);
                                if (matchingIds != null
                                        && matchingIds.size() > 0) {
                                    unselectedTracks.add(testTrackType);
                                    // The cursor is closed before the break because the break
                                    // skips the close below; one matching root is enough to offer
                                    // the type.
                                    trackCursor.close();
                                    break;
                                }
                            }
                        }
                        trackCursor.close();
                    }
                } else if (parentTrack != null
                        && testTrackType.equals(trackType)) {
                    unselectedTracks.add(testTrackType);
                }
            }
            // Copied and sorted so the offered types appear alphabetically, whatever order the
            // roots were tested in.
            unselectedTrackTypes = new ArrayList<String>(unselectedTracks);
            Collections.sort(unselectedTrackTypes);
        }

        /**
         * Uses this picker's own session type, parent track and selections.
         */
        public ArrayList<String> getFilteredTracks(Context ctx, String targetTrackType) {
            return getFilteredTracks(ctx, targetTrackType, sessionType, parentTrack, selectedTracks);
        }
        
        /**
         * Lists candidate track serverIds for a type, ordered by title, then keeps only those that
         * still leave at least one schedule when added to the current picks. With a parent track
         * set and a target type of null or "track", the candidates are that parent's direct
         * children; otherwise they are root tracks, limited to the target type when one is given.
         */
        public static ArrayList<String> getFilteredTracks(Context ctx, String targetTrackType, String sessionType, String parentTrack, HashMap<String, String> selectedTracks) {
            ArrayList<String> tracks = new ArrayList<String>();
            
            if ((parentTrack != null) && (targetTrackType==null || targetTrackType.equals("track"))) {
                Cursor cursor = null;
                try {
                    String sql = "SELECT serverId FROM tracks WHERE parentServerId = ? ORDER BY(title) ASC";
                    // The finally block closes the cursor even if reading a row throws.
                    cursor = FMDatabase.getDatabase(ctx).rawQuery(sql, new String[]{parentTrack});
                    while (cursor.moveToNext()) {
                        tracks.add(cursor.getString(0));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }
            }
            else {
                // A root is a track whose parentServerId is NULL or empty, the same rule
                // cachedTrackHierarchy uses.
                StringBuilder sql = new StringBuilder("SELECT serverId FROM tracks WHERE (parentServerId IS NULL OR parentServerId = '')" );
                String[] args = null;
                if (targetTrackType != null) {
                    // The NULL_TRACK_TYPE label stands for a database NULL, so it becomes IS NULL
                    // instead of a bound value; with no target type, args stays null and every
                    // root is listed.
                    if (targetTrackType.equals(NULL_TRACK_TYPE)) {
                        sql.append(" AND (trackType IS NULL) ");
                    }
                    else {
                        sql.append(" AND (trackType = ?)");
                        args = new String[]{ targetTrackType };
                    }
                }
                sql.append(" ORDER BY(title) ASC");
                Cursor cursor = null;
                try {
                    cursor = FMDatabase.getDatabase(ctx).rawQuery(sql.toString(), args);
                    while (cursor.moveToNext()) {
                        tracks.add(cursor.getString(0));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }
            }
            // Now filter out tracks which aren't valid given the selected tracks so far
            ArrayList<String> selectedTrackIds = new ArrayList<String>();
            // Every non-null value in the map counts as a pick, whatever type key it sits under.
            for (String trackId : selectedTracks.values()) {
                if (trackId != null) {
                    selectedTrackIds.add(trackId);
                }
            }
            // Removals go into a copy so the loop can keep iterating the original list without a
            // concurrent modification error.
            ArrayList<String> filteredTracks = new ArrayList<String>(tracks);
            for (String trackId : tracks) {
                ArrayList<String> testSelectedTracks = new ArrayList<String>(selectedTrackIds);
                testSelectedTracks.add(trackId);
                // Example: picks [A] with candidates [X, Y]; if [A, X] shares schedule 5 but [A,
                // Y] shares none, the result is [X].
                Set<String> schedules = schedulesMatchingTracks(ctx, testSelectedTracks, sessionType);
                if (schedules == null || schedules.size() < 1) {
                    filteredTracks.remove(trackId);
                }
            }
            return filteredTracks;
        }

        /**
         * Reports whether every track still open for choice would leave exactly the same set of
         * events as the current selection, meaning a further pick would not narrow the results. It
         * returns true when there are no candidate tracks to compare.
         */
        public boolean allRemainingTracksHaveSameEvents(Context ctx){
            // Collect tracks from all remaining selectable types
            ArrayList<String> selectedTrackIds = new ArrayList<String>();
            for (int i = 0; i < this.trackTypes.size(); i++) {
                String trackId = selectedTracks.get(trackTypes.get(i));
                if (trackId != null) {
                    selectedTrackIds.add(trackId);
                }
            }
            List<Set<String>> occurringEventsAcrossTracks = new ArrayList<Set<String>>();
            // Returns null when no track is picked, because schedulesMatchingTracks intersects an
            // empty list into null.
            Set<String> selectedEvents = schedulesMatchingTracks(ctx, selectedTrackIds, sessionType);
            // No track chosen yet (null): the selection alone holds every event of the type.
            occurringEventsAcrossTracks.add(selectedEvents != null ? selectedEvents : cachedSchedulesForSessionType(ctx, sessionType));
            
            // One set is added for each candidate track of each offered type, each being the
            // current picks plus that one candidate.
            for (String trackType : this.unselectedTrackTypes) {
                List<String> allRemainingTracksOfType = this.getFilteredTracks(ctx, trackType);
                for (String remainingType : allRemainingTracksOfType) {
                    ArrayList<String> testTrackIds = new ArrayList<String>();
                    testTrackIds.addAll(selectedTrackIds);
                    testTrackIds.add(remainingType);
                    Set<String> events  =  schedulesMatchingTracks(ctx, testTrackIds, sessionType);
                    occurringEventsAcrossTracks.add(events);
                }
            }
            
            // Two sets are equal exactly when each contains all of the other. Example: the current
            // selection gives {1, 2} and candidate X gives {1, 2}, but candidate Y gives {1}, so
            // the method returns false at Y.
            if (occurringEventsAcrossTracks.size() >= 2){
                boolean isEql = true;
                Set<String> eventSetOne = occurringEventsAcrossTracks.get(0);
                for (int i = 1; i < occurringEventsAcrossTracks.size(); i++){
                    Set<String> eventSetTwo = occurringEventsAcrossTracks.get(i);
                    boolean setTwoInOne = eventSetOne.containsAll(eventSetTwo);
                    boolean setOneInTwo = eventSetTwo.containsAll(eventSetOne);
                    if (!(setTwoInOne && setOneInTwo)){
                        return false;
                    }
                }
                return isEql;
            }
            
            return true;
        }
    }
    
    /**
     * Same as the four-argument form, counting only top-level schedules that have no parent
     * schedule.
     */
    public static Set<String> schedulesMatchingTracks(
            Context context, ArrayList<String> trackIds, String sessionType) {
        return schedulesMatchingTracks(context, trackIds, sessionType, false);
    }
    
    /**
     * For each track, collects the schedule rowids of the track and of all its descendant tracks,
     * then keeps only those common to every track. Example: A has {1, 2, 3}; B has {2} and its
     * child C has {3, 4}, so B yields {2, 3, 4} and the result is {2, 3}. An empty trackIds list
     * returns null, not an empty set.
     */
    public static Set<String> schedulesMatchingTracks(Context context, ArrayList<String> trackIds, String sessionType, boolean includeSubEvents){
        HashMap<String, Set<String>> trackSchedules = cachedTrackSchedulesForSessionType(context, sessionType, includeSubEvents);
        HashMap<String, Object> trackHierarchy = cachedTrackHierarchy(context);
        
        ArrayList<Set<String>> allSessions = new ArrayList<Set<String>>();
        for (String trackId : trackIds) {
            // A new set per track, filled with addAll, so the retainAll below changes these copies
            // and never the cached per-track sets.
            Set<String> sessions = new HashSet<String>();
            addSessionsForTrackId(trackId, sessions, trackHierarchy, trackSchedules);
            allSessions.add(sessions);
        }
        
        Set<String> finalSet = null;
        for (Set<String> set : allSessions) {
            if (finalSet == null) {
                finalSet = set;
            }
            else {
                finalSet.retainAll(set);
            }
        }
        
        return finalSet;
    }
    
    /**
     * Adds the schedules of trackId, then walks its children depth-first through the "tracks" map
     * of the hierarchy, adding theirs too; a track with no schedules or no children contributes
     * nothing at that level.
     */
    public static void addSessionsForTrackId(String trackId, Set<String> sessions, HashMap<String, Object> trackHierarachy, HashMap<String, Set<String>> trackSchedules){
        Set<String> trackScheduleIds = trackSchedules.get(trackId);
        if(trackScheduleIds != null){
            sessions.addAll(trackScheduleIds);
        }
        
        HashMap<String, ArrayList<String>> subTracks = (HashMap<String, ArrayList<String>>)trackHierarachy.get("tracks");
        
        if (subTracks.get(trackId) != null) {
            ArrayList<String> subTrackIds = subTracks.get(trackId);
            for (String subTrackId : subTrackIds) {
                addSessionsForTrackId(subTrackId, sessions, trackHierarachy, trackSchedules);
            }
        }
    }
    
    /**
     * Not read or written by any method shown here.
     */
    static HashMap<String, Set<String>> cachedTrackSchedules;
    /**
     * Records the session type most recently loaded by the cache methods; resetCachedSessionType
     * and resetTrackCache set it back to empty.
     */
    static String cachedSessionType = "";
    /**
     * Per-session-type cache of track serverId to its top-level schedule rowids; the key "" stands
     * for a null or empty session type.
     */
    static HashMap<String, HashMap<String, Set<String>>> cachedTrackSchedulesForSessionType = new HashMap<String, HashMap<String,Set<String>>>();
    /**
     * Per-session-type cache of every top-level schedule rowid, keyed the same way as the map
     * above.
     */
    static HashMap<String, Set<String>> cachedSchedulesForSessionType = new HashMap<String, Set<String>>();
    public static HashMap<String, Set<String>> cachedTrackSchedulesForSessionType(Context context, String sessionType){
        return cachedTrackSchedulesForSessionType(context, sessionType, false);
    }
    /**
     * Builds the map from track serverId to schedule rowids for one session type, loading it once
     * and reusing it afterwards. When includeSubEvents is true the query also takes child
     * schedules, runs every time and returns a fresh map that is never cached, so cached maps
     * always hold top-level schedules only.
     */
    public static HashMap<String, Set<String>> cachedTrackSchedulesForSessionType(Context context, String sessionType, boolean includeSubEvents){
        
        // A null session type is normalised to "" so it shares one cache entry with the empty
        // type.
        if (sessionType == null) {
            sessionType = "";
        }
        
        HashMap<String, Set<String>> trackSchedules;
        if(cachedTrackSchedulesForSessionType.get(sessionType) == null || includeSubEvents){
            // Maps a track to all the schedules it contains.
            Cursor trackSchedulesCursor;
            // With the EventFiltering feature off, no session type filter applies, but the result
            // is still cached under the given type key.
            if(!SyncEngine.isFeatureEnabled(context, "EventFiltering", false)){
                trackSchedulesCursor = FMDatabase.getDatabase(context).rawQuery("select tracks.serverId, schedules.rowid from trackSessions "
                            + "inner join tracks on tracks.rowid = trackSessions.tracKid "
                            + "inner join sessions on trackSessions.sessionId = sessions.rowid "
                            + "INNER JOIN schedules ON schedules.sessionId = sessions.rowid" +
                            (includeSubEvents ? "" : " WHERE schedules.parentServerId IS NULL "), null);
            }
            else if(!sessionType.equals("")){
                // The clause joiner switches between WHERE and AND depending on whether the parent
                // filter was emitted, so the type condition always forms valid SQL.
                trackSchedulesCursor = FMDatabase.getDatabase(context).rawQuery("select tracks.serverId, schedules.rowid from trackSessions "
                        + "inner join tracks on tracks.rowid = trackSessions.tracKid "
                        + "inner join sessions on trackSessions.sessionId = sessions.rowid "
                        + "INNER JOIN schedules ON schedules.sessionId = sessions.rowid " + 
                        ((includeSubEvents ? "" : " WHERE schedules.parentServerId IS NULL ")
                        + (includeSubEvents ? " WHERE " : " AND ") + " sessions.typeId = ?"), new String[] { sessionType });
            }
            else{
                // An empty session type selects sessions whose typeId is zero or below.
                trackSchedulesCursor = FMDatabase.getDatabase(context).rawQuery("select tracks.serverId, schedules.rowid from trackSessions "
                            + "inner join tracks on tracks.rowid = trackSessions.tracKid "
                            + "inner join sessions on trackSessions.sessionId = sessions.rowid "
                            + "INNER JOIN schedules ON schedules.sessionId = sessions.rowid " +
                            ((includeSubEvents ? "" : " WHERE schedules.parentServerId IS NULL ")
                            + (includeSubEvents ? " WHERE " : " AND ") + " sessions.typeId <= 0"), null);
            }


            trackSchedules = new HashMap<String, Set<String>>();
            while(trackSchedulesCursor.moveToNext()){
                // Rows arrive one per track-schedule pair, so each track's set grows as rows
                // repeat the same serverId.
                Set<String> schedules = trackSchedules.get(trackSchedulesCursor.getString(0));
                if(schedules == null){
                    schedules = new HashSet<String>();
                }
                schedules.add(trackSchedulesCursor.getString(1));
                trackSchedules.put(trackSchedulesCursor.getString(0), schedules);
            }
            
            trackSchedulesCursor.close();
            
            if(includeSubEvents){
                return trackSchedules;
            }
            
            // The marker moves only when the type produced data; an empty map is still cached.
            if(!trackSchedules.isEmpty()){
                cachedSessionType = sessionType;
            }
            
            cachedTrackSchedulesForSessionType.put(sessionType, trackSchedules);
        }
        
        // Read back from the cache so the fresh and the cached paths return the same map.
        trackSchedules = cachedTrackSchedulesForSessionType.get(sessionType);
        return trackSchedules;
    }

    public static Set<String> cachedSchedulesForSessionType(Context context, String sessionType){
        return cachedSchedulesForSessionType(context, sessionType, false);
    }

    /**
     * Loads every schedule rowid for a session type, with no track involved, using the same
     * feature flag, type rules and caching as the track-schedule method above; includeSubEvents
     * again bypasses the cache.
     */
    public static Set<String> cachedSchedulesForSessionType(Context context, String sessionType, boolean includeSubEvents){
        if(sessionType == null){
            sessionType = "";
        }
        
        Set<String> sessions;
        if(cachedSchedulesForSessionType.get(sessionType) == null || includeSubEvents){
            // An empty string here means no parent filter, so the type condition below must start
            // with WHERE instead of AND.
            String onlyShowParentEvents = includeSubEvents ? "" : " WHERE schedules.parentServerId IS NULL ";
            Cursor sessionsCursor;
            if(!SyncEngine.isFeatureEnabled(context, "EventFiltering", false)){
                sessionsCursor = FMDatabase.getDatabase(context).rawQuery("select schedules.rowid from sessions "
                            + "INNER JOIN schedules ON schedules.sessionId = sessions.rowid " + onlyShowParentEvents, null);
            }
            else if(!sessionType.equals("")){
                sessionsCursor = FMDatabase.getDatabase(context).rawQuery("select schedules.rowid from sessions "
                            + "INNER JOIN schedules ON schedules.sessionId = sessions.rowid " + 
                            ((!onlyShowParentEvents.isEmpty()) ? onlyShowParentEvents + " AND " : " WHERE ") +
                            "sessions.typeId = ?", new String[] { sessionType });
            }
            else{
                sessionsCursor = FMDatabase.getDatabase(context).rawQuery("select schedules.rowid from sessions "
                            + "INNER JOIN schedules ON schedules.sessionId = sessions.rowid " + 
                            ((!onlyShowParentEvents.isEmpty()) ? onlyShowParentEvents + " AND " : " WHERE ") +
                            "sessions.typeId <= 0",  null);
            }

            sessions = new HashSet<String>();
            while(sessionsCursor.moveToNext()){
                sessions.add(sessionsCursor.getString(0));
            }
            
            sessionsCursor.close();
            
            if(includeSubEvents){
                return sessions;
            }
            
            // Unlike the track-schedule cache, the marker is set even when no schedules were
            // found.
            cachedSessionType = sessionType;
            cachedSchedulesForSessionType.put(sessionType, sessions);
        }
        
        sessions = cachedSchedulesForSessionType.get(sessionType);
        
        return sessions;
    }
    
    /**
     * Built once on first use and dropped only by resetTrackCache; the key "tracks" holds
     * parentServerId to child serverIds and "roots" holds the root serverIds.
     */
    static HashMap<String, Object> cachedTrackHierachy;
    public static HashMap<String, Object> cachedTrackHierarchy(Context context){
        if(cachedTrackHierachy == null){
            HashMap<String, ArrayList<String>> tracks = new HashMap<String, ArrayList<String>>();
            ArrayList<String> roots = new ArrayList<String>();
            // Sorting by sortText and then case-insensitive title fixes the order of roots and of
            // each child list.
            Cursor trackCursor = FMDatabase.getDatabase(context).rawQuery("SELECT serverId, parentServerId FROM tracks ORDER BY sortText, upper(title)", null);
            while(trackCursor.moveToNext()){
                // A NULL or empty parentServerId makes the track a root; any other value files it
                // under that parent.
                if(trackCursor.isNull(1) || trackCursor.getString(1).length() <= 0){
                    roots.add(trackCursor.getString(0));
                }
                else{
                    ArrayList<String> subTracks = tracks.get(trackCursor.getString(1));
                    
                    if(subTracks == null){
                        subTracks = new ArrayList<String>();
                        subTracks.add(trackCursor.getString(0));
                        
                        tracks.put(trackCursor.getString(1), subTracks);
                    }
                    else{
                        subTracks.add(trackCursor.getString(0));
                        
                        tracks.put(trackCursor.getString(1), subTracks);
                    }
                }
            }
            trackCursor.close();
            
            cachedTrackHierachy = new HashMap<String, Object>();
            cachedTrackHierachy.put("tracks", tracks);
            cachedTrackHierachy.put("roots", roots);
        }
        
        return cachedTrackHierachy;
    }
    
    /**
     * Drops every cache in this class, so the next query reloads the track tree and the schedules
     * for each session type from the database.
     */
    public static void resetTrackCache(){
        cachedTrackHierachy = null;
        cachedSessionType = "";
        cachedTrackSchedulesForSessionType.clear();
        cachedSchedulesForSessionType.clear();
    }

    public static void resetFinalSet() {
    }
    
    /**
     * Returns a cursor over one day's listed top-level schedules; the caller owns it and must
     * close it. Columns are rowid, title, date, duration, locationDescription, title again,
     * rowColor and serverId, and indexes 1 and 5 both carry sessions.title.
     */
    public static Cursor eventsOnDay(Context context, final Date day, ArrayList<String> trackIds,
            String sessionType, ArrayList<String> subTrackIds, String boothServerId) {
        
        Cursor results;
        
        // Null entries stand for track types with nothing picked and are dropped before matching.
        ArrayList<String> nonNullTrackIds = new ArrayList<String>();
        StringBuilder sessionTypeQuery = new StringBuilder();
        for (String trackId : trackIds) {
            if (trackId != null) {
                nonNullTrackIds.add(trackId);
            }
        }
        
        // The day window is 24 hours from the given instant. Example: day at 1,000,000,000 ms
        // gives bounds 1,000,000 and 1,086,400 in seconds, because the date column is compared in
        // seconds.
        Date tomorrow = new Date(day.getTime() + 86400000);
        
        // A booth id takes priority and ignores tracks, sub tracks and session type, returning
        // only schedules linked to that booth.
        if(boothServerId != null){
            String query = "SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, schedules.rowColor, schedules.serverId"
                    + "  FROM schedules"
                    + " INNER JOIN sessions ON sessions.rowid = schedules.sessionId"
                    + " INNER JOIN boothSchedules ON boothSchedules.scheduleId = schedules.rowid"
                    + " WHERE schedules.parentServerId is NULL AND schedules.unlisted = 0 AND date >= ? AND date < ? AND boothSchedules.boothId = ?"
                    + " ORDER BY schedules.date, sessions.sortText, UPPER(sessions.title)";
            return FMDatabase.getDatabase(context).rawQuery(query, new String[]{Long.toString(day.getTime() / 1000), Long.toString(tomorrow.getTime() / 1000), boothServerId});
        }
        
        String sessionTypeArg = null;
        // Follows the same rule as the cache methods: with filtering on, a non-empty type binds
        // typeId, while null or empty means typeId zero or below.
        if(SyncEngine.isFeatureEnabled(context, "EventFiltering", false)){
            if (sessionType != null && sessionType.length() >= 1) {
                sessionTypeQuery.append(" AND sessions.typeId = ?");
                sessionTypeArg = sessionType;
            } else {
                sessionTypeQuery.append(" AND sessions.typeId <= 0");
            }
        }
        
        // Date bounds first, then the session type if it is bound as a parameter
        String[] queryArgs = sessionTypeArg != null
                ? new String[] { Long.toString(day.getTime() / 1000), Long.toString(tomorrow.getTime() / 1000), sessionTypeArg }
                : new String[] { Long.toString(day.getTime() / 1000), Long.toString(tomorrow.getTime() / 1000) };
        
        // With picked tracks, results are limited to schedules shared by all of them, plus every
        // schedule of each listed sub track.
        if(nonNullTrackIds.size() > 0){
            Set<String> validIds = FMDatabaseConveniences.schedulesMatchingTracks(context, nonNullTrackIds, sessionType);
            
            // Also include the schedules of each given sub track
            if (subTrackIds != null && subTrackIds.size() > 0) {
                for (String trackId : subTrackIds) {
                    ArrayList<String> trackArray = new ArrayList<String>();
                    trackArray.add(trackId);
                    // Each sub track's schedules are added in as a union, so they widen the set
                    // instead of narrowing the intersection.
                    validIds.addAll(FMDatabaseConveniences.schedulesMatchingTracks(context, trackArray, sessionType));
                }
            }
            
            // The set's text form, such as [3, 7], becomes (3, 7) for the IN list, with rowids
            // written straight into the SQL instead of bound.
            sessionTypeQuery.append(" AND schedules.rowid IN " + validIds.toString().replace("[", "(").replace("]", ")"));
            
            results = FMDatabase.getDatabase(context).rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, schedules.rowColor, schedules.serverId FROM schedules "
                    + "INNER JOIN sessions ON sessions.rowid = schedules.sessionId "
                    + "WHERE date >= ? AND date < ? AND schedules.parentServerId IS NULL " + sessionTypeQuery.toString() + " AND schedules.unlisted = 0 ORDER BY schedules.date, sessions.sortText, sessions.title", queryArgs);
        }
        else{
            // Without picked tracks, only the date window, the session type, the top-level and the
            // unlisted conditions apply.
            results = FMDatabase.getDatabase(context).rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, schedules.rowColor, schedules.serverId FROM schedules "
                    + "INNER JOIN sessions ON sessions.rowid = schedules.sessionId "
                    + "WHERE date >= ? AND date < ? AND schedules.parentServerId IS NULL " + sessionTypeQuery.toString() + " AND schedules.unlisted = 0 ORDER BY schedules.date, sessions.sortText, sessions.title", queryArgs);
        }
        
        return results;
    }
    /**
     * Computes a route between two ends, each a Booth or a RoutePoint, off the UI thread,
     * optionally showing a progress dialog, then passes the route to the view or reports that none
     * was found.
     */
    static class GetRouteTask extends AsyncTask<Void, Void, MapRoute> {
        Booth startBooth, endBooth;
        ProgressDialog pd;
        RoutePoint startPoint, endPoint;
        IRoutingViewHandler mView;
        String captionContext;
        boolean silent;
        MapRouter.RoutingCancelledListener listener;
        /**
         * Set when the task is cancelled; the listener reports it and onPostExecute reads it to
         * skip the no-route toast.
         */
        boolean cancelled = false;

        public GetRouteTask(IRoutingViewHandler view, Booth start, Booth end,
                boolean silent, String captionContext) {
            mView = view;
            this.silent = silent;
            startBooth = start;
            endBooth = end;
            this.captionContext = captionContext;
        }

        public GetRouteTask(IRoutingViewHandler view, Booth start,
                RoutePoint end, boolean silent, String captionContext) {
            mView = view;
            this.silent = silent;
            this.startBooth = start;
            endPoint = end;
            this.captionContext = captionContext;
        }

        public GetRouteTask(IRoutingViewHandler view, RoutePoint start,
                Booth end, boolean silent, String captionContext) {
            mView = view;
            this.silent = silent;
            startPoint = start;
            endBooth = end;
            this.captionContext = captionContext;
        }

        public GetRouteTask(IRoutingViewHandler view, RoutePoint start,
                RoutePoint end, boolean silent, String captionContext) {
            mView = view;
            this.silent = silent;
            startPoint = start;
            endPoint = end;
            this.captionContext = captionContext;
        }
        
        /**
         * Leaves both ends unset.
         */
        public GetRouteTask(IRoutingViewHandler view,  boolean silent, String captionContext) {
            mView = view;
            this.silent = silent;
            this.captionContext = captionContext;
        }

        @Override
        public void onPreExecute(){
            if (!silent) {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                if (pd != null) {
                    pd = null;
                }
                pd = ProgressDialog.show(mView.getContext(),
                        SyncEngine.localizeString(mView.getContext(), "Finding Route"), null, true);
            }
            // Exposes the cancelled flag through MapRouter's cancellation callback interface.
            listener = new MapRouter.RoutingCancelledListener() {
              
              @Override
              public boolean isRoutingCancelled() {
                return GetRouteTask.this.cancelled;
              }
            };
        }

        @Override
        public MapRoute doInBackground(Void... params) {
            MapRoute route;
            if (startBooth != null && endBooth != null) {

                route = MapRouter.routeFromBooth(mView.getContext(), startBooth, endBooth);

            } else if (startBooth != null && endPoint != null) {

                route = MapRouter.routeFromBooth(mView.getContext(), startBooth, endPoint);

            } else if (startPoint != null && endBooth != null) {

                route = MapRouter.routeFromPoint(mView.getContext(), startPoint, endBooth);

            } else {
                route = MapRouter.routeFromPoint(mView.getContext(), startPoint, endPoint);
            }

            return route;
        }
        
        @Override
        public void onCancelled(){
            cancelled = true;
            if(pd != null && pd.isShowing()){
                pd.dismiss();
            }
        }
        
        @Override
        public void onPostExecute(MapRoute result) {
            if (!silent && pd != null && pd.isShowing()) {
                pd.dismiss();
            }

            if (result != null) {
                if (startBooth != null) {
                    result.startBooth = startBooth;
                } else {
                    result.startRoutePoint = startPoint;
                }

                if (endBooth != null) {
                    result.endBooth = endBooth;
                } else {
                    result.endRoutePoint = endPoint;
                }

                mView.setRoute(result);
                
                // A null start booth means the start was given as a point, so its place id comes
                // from startPoint, and likewise for the end.
                String startPlaceID = startBooth != null ? startBooth.placeServerId
                        : startPoint.placeServerId;
                String endPlaceID = endBooth != null ? endBooth.placeServerId
                        : endPoint.placeServerId;

                // make sure the current map is the map which
                // we will start from
                if (endPlaceID != startPlaceID &&
                        (mView.getPlace() == null || !mView.getPlace().serverId.equals(startPlaceID))) {
                    
                    // Finds the start Place by serverId and asks the view to open it, when the
                    // place ids differ and the view shows no place or a different one.
                    Place place = Place.getPlaceMatching(mView.getContext(), " WHERE serverId = ?",
                            new String[] { startPlaceID });

                    mView.launchPlaceForRoute(place);

                } else {
                    // Otherwise the view already shows the start map, so it only focuses the start
                    // booth, if there is one, and clears its cache.
                    if (startBooth != null) {
                        mView.focusOnBooth(startBooth);
                    }
                    mView.clearCache();
                }

            } else { // No route
                
                // On a null route the booth selection is cleared, a localized message is shown
                // unless the task was cancelled, and the view's cache is cleared.
                mView.clearSelectedBooths();

                if (!this.cancelled){
                    Toast.makeText(
                            mView.getContext(),
                            SyncEngine.localizeString(mView.getContext(),
                                    "noRouteTitle", "Unable to Route",
                                    captionContext), Toast.LENGTH_LONG).show();
                }

                mView.clearCache();
            }
        }
    }
}
