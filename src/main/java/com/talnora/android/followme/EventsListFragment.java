/*
 * Shows a show's scheduled events one day at a time, grouped into hour sections, with a day
 * picker, a bookmark star on each row and a keyword search over the same events. The static handle
 * methods turn a parsed link's parameters into the fragment to open: an event's detail, a track
 * type filter, a track list, or this list with its type and tracks in the arguments. Once the view
 * exists, onActivityCreated runs init, which reads those arguments, picks the day with getDates,
 * builds the row adapter with setupAdapter and wires the pickers. Day changes, searches and
 * broadcasts rebuild the adapter through the same path. The fields selectionIndex, calendars,
 * captions and extras are shared by most steps, so getDates must run before any adapter or button
 * code.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.orshow.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rollbar.android.Rollbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Listens for clicks on the left and right day arrows and for taps on list items; the date buttons
 * and bookmark stars install their own listeners.
 */
public class EventsListFragment extends TimedFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    public static final String TAG = "EventsListFragment";
    public static final String CAPTION_CONTEXT = "Events";
    public static String defaultProfilePhoto = "drawable://2130837672";

    /**
     * With more days than this, or with a single day, useScrollSelect picks the arrow picker
     * instead of a row of day buttons.
     */
    private static final int MAX_DAY_BUTTON_COUNT = 6;
    private static final int DAY_BUTTON_MIN_WIDTH = 50; // dp
    private static final int DAY_BUTTON_SPACE = 5; // dp
    /**
     * Used when measuring each day label in getDates and, converted with ptToSp, as the text size
     * of each day button.
     */
    private static final int DAY_BUTTON_FONT_SIZE = 12; // pt

    /**
     * The adapter built by the latest setupAdapter call; updateScrollPosition walks it to find the
     * current hour, even while a search adapter is on screen.
     */
    SeparatedListAdapter adapter;
    /**
     * Formatted date captions, one per entry of calendars and in the same order, so
     * captions.get(selectionIndex) labels the selected day.
     */
    ArrayList<String> captions;
    ArrayList<Calendar> calendars;
    public String actionBarTitle;
    SimpleDateFormat dateFormatter;
    SimpleDateFormat hourFormatter;
    int dateButtonTextWidth = 0;
    /**
     * The fragment arguments captured in init; getDates, setupAdapter and the search task read the
     * type, tracks and booth from it.
     */
    Bundle extras;
    public String boothId;
    SimpleDateFormat timeFormatter;
    /**
     * Hour buckets used while setupAdapter groups rows: each holds an event start with the minutes
     * zeroed, and isCurrentEventInNewHour compares their hours.
     */
    Calendar currentSection;
    Calendar previousSection;
    /**
     * Index into calendars and captions of the day shown; -1 until getDates chooses one, and later
     * getDates calls keep the chosen value.
     */
    int selectionIndex = -1;
    /**
     * Day index of the last adapter build; setupAdapter compares it with selectionIndex to spot a
     * day change, and the date broadcast uses it to ignore repeats.
     */
    int previousSelectionIndex = -1;
    int buttonSize;
    int adornmentSize;
    int disclosureSize;
    String bookmarkIconPath;
    String bookmarkIconActivePath;
    String disclosureIconPath;
    JSONObject listMetrics;
    JSONObject tableMetrics;
    JSONObject rowMetrics;
    View dateLayout;
    LinearLayout dayButtonContainer;
    SimpleDateFormat dayButtonFormatter;
    Map<String, ThemeVariable> themeVariables;
    String language;
    /**
     * Set by setupAdapter and the search task: false when the chosen day or search found no rows,
     * which makes toggleListDisplay hide the list.
     */
    boolean displayList = true;
    /**
     * Becomes true at the end of the first init, after which onCreateView stops reloading the list
     * metrics.
     */
    boolean initialized = false;
    EditText etSearchText;
    private ListAdapter listAdapter;
    private ImageButton leftButton;
    private ImageButton rightButton;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageDisplayOptions;

    public EventsListFragment() {
        fragmentTag = TAG;
    }

    /**
     * Resolves an event link: looks up the schedule whose serverId equals the event parameter and,
     * if one exists, returns a detail fragment holding its local rowid. With no matching row the
     * method returns null.
     */
    public static TimedFragment handleEventFragmentAction(Context ctx, HashMap<String, String> parameters) {
        Fragment f = null;
        Cursor c = FMDatabase.getDatabase(ctx)
                .rawQuery("SELECT rowid FROM schedules WHERE serverId = ?", new String[]{parameters.get("event")});
        if (c.moveToFirst()) {
            f = new EventDetailFragment();
            Bundle args = new Bundle();
            args.putLong("id", c.getLong(0));
            f.setArguments(args);
        }
        c.close();
        return (TimedFragment) f;
    }

    /**
     * Resolves an events link into the screen to open. With a track parameter it opens this list
     * filtered to that track; without one it counts tracks and track types for the session type
     * and sends the user to a track type filter, a track list, or straight to the list when a
     * single track covers every schedule of the type.
     */
    public static TimedFragment handleEventsAction(Context ctx, HashMap<String, String> parameters) {
        Fragment f;
        Bundle args = new Bundle();
        String typeId;
        // The type parameter is a key of the show's session_types object, whose value is the id
        // compared with sessions.typeId; without the parameter the id "0" is used.
        if (parameters.containsKey("type")) {
            JSONObject sessionTypes = SyncEngine.getShowRecord(ctx).optJSONObject("session_types");
            typeId = sessionTypes.optString(parameters.get("type"));
        } else {
            typeId = "0";
        }

        // A track is stored with its server id as both key and value, the shape setupAdapter and
        // the search task read back through values().
        HashMap<String, String> selectedTracks = new HashMap<String, String>();
        if (parameters.containsKey("track")) {
            selectedTracks.put(parameters.get("track"), parameters.get("track"));
        }

        int numTracks;
        int numTrackTypes;
        Cursor c;
        // For the id "0" the counts also include sessions with a negative typeId, so the general
        // list counts tracks across those types too.
        if (typeId.equals("0")) {
            // see if there is more than 1 track or more than one track type
            c = FMDatabase.getDatabase(ctx)
                    .rawQuery("SELECT DISTINCT tracks.rowid FROM tracks INNER JOIN trackSessions ON " +
                            "trackSessions.trackId = tracks.rowid INNER JOIN sessions ON " +
                            "sessions.rowid = trackSessions.sessionId WHERE sessions.typeId < 0 OR " +
                            "sessions.typeId = ?", new String[]{typeId});
            // Number of distinct tracks linked to at least one session of the type.
            numTracks = c.getCount();
            c.close();

            c = FMDatabase.getDatabase(ctx)
                    .rawQuery("SELECT DISTINCT tracks.rowid FROM tracks INNER JOIN trackSessions ON " +
                                    "trackSessions.trackId = tracks.rowid INNER JOIN sessions ON " +
                                    "sessions.rowid = trackSessions.sessionId WHERE sessions.typeId < 0 OR " +
                                    "sessions.typeId = ? GROUP BY trackType",
                            new String[]{typeId});
            // GROUP BY trackType leaves one row per track type, so the row count is the number of
            // distinct track types, not tracks.
            numTrackTypes = c.getCount();
            c.close();
        } else {
            // see if there is more than 1 track or more than one track type
            c = FMDatabase.getDatabase(ctx)
                    .rawQuery("SELECT DISTINCT tracks.rowid FROM tracks INNER JOIN trackSessions ON " +
                                    "trackSessions.trackId = tracks.rowid INNER JOIN sessions ON " +
                                    "sessions.rowid = trackSessions.sessionId WHERE " +
                                    "sessions.typeId = ?", new String[]{typeId});
            numTracks = c.getCount();
            c.close();

            c = FMDatabase.getDatabase(ctx)
                    .rawQuery("SELECT DISTINCT tracks.rowid FROM tracks INNER JOIN trackSessions ON " +
                                    "trackSessions.trackId = tracks.rowid INNER JOIN sessions ON " +
                                    "sessions.rowid = trackSessions.sessionId WHERE " +
                                    "sessions.typeId = ? GROUP BY trackType",
                            new String[]{typeId});
            numTrackTypes = c.getCount();
            c.close();
        }

        // Routing only happens when no track was named. Example: one track type holding three
        // tracks goes to the track list; two track types go to the type filter; zero tracks fall
        // through to the unfiltered list.
        if (selectedTracks.size() == 0) {
            if (numTrackTypes == 1 && numTracks > 0) {
                // see if all events for this track type
                if (numTracks == 1) {
                    // make sure the single track has all the events for the type
                    Set<String> scheduleIds = new HashSet<String>();
                    // With exactly one track, the list can skip track selection only if that track
                    // contains every schedule of the type; this set holds all schedule rowids of
                    // the type.
                    c = FMDatabase.getDatabase(ctx)
                            .rawQuery("SELECT schedules.rowid FROM schedules INNER JOIN " +
                                            "sessions on sessions.rowid = schedules.sessionId WHERE " +
                                            "sessions.typeId = ?",
                                    new String[]{typeId});
                    while (c.moveToNext()) {
                        scheduleIds.add(c.getString(0));
                    }
                    c.close();

                    // get the tracks for the session type
                    c = FMDatabase.getDatabase(ctx)
                            .rawQuery("SELECT tracks.serverId FROM tracks INNER JOIN trackSessions ON " +
                                            "trackSessions.trackId = tracks.rowid INNER JOIN sessions ON " +
                                            "sessions.rowid = trackSessions.sessionId WHERE " +
                                            "sessions.typeId = ?",
                                    new String[]{typeId});
                    // The query has no DISTINCT, so the one track may repeat once per session;
                    // only the first row's serverId is used.
                    c.moveToFirst();
                    ArrayList<String> tracks = new ArrayList<String>(); // only one track
                    tracks.add(c.getString(0));

                    // get all the schedules for the single track
                    Set<String> sessionList = FMDatabaseConveniences.schedulesMatchingTracks(ctx, tracks, typeId);
                    // Example: the type has schedules {4, 5, 9} and the track's schedules are {4,
                    // 5, 9, 12}; containsAll is true, so the list opens filtered to that track,
                    // closing the cursor before returning.
                    if (sessionList.containsAll(scheduleIds)) {
                        selectedTracks.put(c.getString(0), c.getString(0));
                        c.close();

                        EventsListFragment el = new EventsListFragment();
                        args.putString("type", typeId);
                        args.putSerializable("selectedTracks", selectedTracks);
                        el.setArguments(args);
                        f = el;
                        return (TimedFragment) f;
                    } else {
                        c.close();
                    }
                }

                // go to track selection
                TracksListFragment tl = new TracksListFragment();
                // Reached with one track type when there are several tracks or when the single
                // track misses some schedules; the track list then lets the user pick.
                args.putString("type", typeId);

                // get the type name for single track type from database
                c = FMDatabase.getDatabase(ctx)
                        .rawQuery("SELECT trackType FROM tracks INNER JOIN trackSessions ON " +
                                "trackSessions.trackId = tracks.rowid INNER JOIN sessions ON " +
                                "sessions.rowid = trackSessions.sessionId WHERE " +
                                "sessions.typeId = ?", new String[]{typeId});
                // The first row's trackType names the type in the track list; a null type becomes
                // "track", and singleTrack is set only when a row was found.
                if (c.moveToFirst()) {
                    if (!c.isNull(0)) {
                        args.putString("trackType", c.getString(0));
                    } else {
                        // didn't find a track type so we just set it to track
                        args.putString("trackType", "track");
                    }
                    args.putBoolean("singleTrack", true);
                }
                c.close();

                tl.setArguments(args);
                f = tl;
                return (TimedFragment) f;
            } else if (numTracks > 0) {
                // go to track type selection
                TracksFilterFragment tf = new TracksFilterFragment();
                // More than one track type exists, so the user first chooses a type in the filter
                // fragment.
                args.putString("type", typeId);
                tf.setArguments(args);
                f = tf;
                return (TimedFragment) f;
            }
        }

        // Default: a named track, or no tracks at all for the type, opens this list directly with
        // the type and the track map, possibly empty, in its arguments.
        EventsListFragment el = new EventsListFragment();
        args.putSerializable("selectedTracks", selectedTracks);
        args.putString("type", typeId);
        el.setArguments(args);
        f = el;

        return (TimedFragment) f;
    }

    /**
     * Same routing as handleEventsAction with three differences: a track parameter that is present
     * but blank yields an empty map that bypasses routing and opens the unfiltered list; for id
     * "0" the track count only counts tracks of top-level schedules (parentServerId IS NULL); and
     * a single selected track supplies the list title.
     */
    public static TimedFragment handleEventsFragmentAction(Context ctx, HashMap<String, String> parameters) {
        TimedFragment f;
        Bundle args = new Bundle();
        String typeId;
        if (parameters.containsKey("type")) {
            JSONObject sessionTypes = SyncEngine.getShowRecord(ctx).optJSONObject("session_types");
            typeId = sessionTypes.optString(parameters.get("type"));
        } else {
            typeId = "0";
        }

        // null means the link had no track parameter and routing may run; an empty map means the
        // parameter was present but blank.
        HashMap<String, String> selectedTracks = null;
        int numTracks;
        int numTrackTypes;
        Cursor c;
        if (parameters.containsKey("track")) {
            selectedTracks = new HashMap<String, String>();
            if (parameters.get("track") != null && !parameters.get("track").isEmpty()) {
                selectedTracks.put(parameters.get("track"), parameters.get("track"));
            }
        }

        if (typeId.equals("0")) {
            // see if there is more than 1 track or more than one track types
            c = FMDatabase.getDatabase(ctx)
                    .rawQuery("SELECT DISTINCT tracks.rowid FROM tracks INNER JOIN trackSessions ON " +
                            "trackSessions.trackId = tracks.rowid INNER JOIN sessions ON " +
                            "sessions.rowid = trackSessions.sessionId INNER JOIN schedules ON " +
                            "schedules.sessionId = sessions.rowid WHERE schedules.parentServerId IS " +
                            "NULL AND (sessions.typeId < 0 OR " +
                            "sessions.typeId = ?)", new String[]{typeId});
            numTracks = c.getCount();
            c.close();

            c = FMDatabase.getDatabase(ctx)
                    .rawQuery("SELECT DISTINCT tracks.rowid FROM tracks INNER JOIN trackSessions ON " +
                                    "trackSessions.trackId = tracks.rowid INNER JOIN sessions ON " +
                                    "sessions.rowid = trackSessions.sessionId WHERE sessions.typeId < 0 OR " +
                                    "sessions.typeId = ? GROUP BY trackType",
                            new String[]{typeId});
            numTrackTypes = c.getCount();
            c.close();
        } else {
            // see if there is more than 1 track or more than one track type
            c = FMDatabase.getDatabase(ctx)
                    .rawQuery("SELECT DISTINCT tracks.rowid FROM tracks INNER JOIN trackSessions ON " +
                                    "trackSessions.trackId = tracks.rowid INNER JOIN sessions ON " +
                                    "sessions.rowid = trackSessions.sessionId WHERE " +
                                    "sessions.typeId = ?", new String[]{typeId});
            numTracks = c.getCount();
            c.close();

            c = FMDatabase.getDatabase(ctx)
                    .rawQuery("SELECT DISTINCT tracks.rowid FROM tracks INNER JOIN trackSessions ON " +
                                    "trackSessions.trackId = tracks.rowid INNER JOIN sessions ON " +
                                    "sessions.rowid = trackSessions.sessionId WHERE " +
                                    "sessions.typeId = ? GROUP BY trackType",
                            new String[]{typeId});
            numTrackTypes = c.getCount();
            c.close();
        }

        if (selectedTracks == null) {
            if (numTrackTypes == 1 && numTracks > 0) {
                // see if all events for this track type
                if (numTracks == 1) {
                    // make sure the single track has all the events for the type
                    Set<String> scheduleIds = new HashSet<String>();
                    c = FMDatabase.getDatabase(ctx)
                            .rawQuery("SELECT schedules.rowid FROM schedules INNER JOIN " +
                                            "sessions on sessions.rowid = schedules.sessionId WHERE " +
                                            "sessions.typeId = ?",
                                    new String[]{typeId});
                    while (c.moveToNext()) {
                        scheduleIds.add(c.getString(0));
                    }
                    c.close();

                    // get the tracks for the session type
                    c = FMDatabase.getDatabase(ctx)
                            .rawQuery("SELECT tracks.serverId FROM tracks INNER JOIN trackSessions ON " +
                                            "trackSessions.trackId = tracks.rowid INNER JOIN sessions ON " +
                                            "sessions.rowid = trackSessions.sessionId WHERE " +
                                            "sessions.typeId = ?",
                                    new String[]{typeId});
                    c.moveToFirst();
                    ArrayList<String> tracks = new ArrayList<String>(); // only one track
                    tracks.add(c.getString(0));

                    // get all the schedules for the single track
                    Set<String> sessionList = FMDatabaseConveniences.schedulesMatchingTracks(ctx, tracks, typeId);
                    if (sessionList.containsAll(scheduleIds)) {
                        selectedTracks = new HashMap<String, String>();
                        selectedTracks.put(c.getString(0), c.getString(0));
                        c.close();

                        args.putString("type", typeId);
                        args.putSerializable("selectedTracks", selectedTracks);
                        EventsListFragment el = new EventsListFragment();
                        el.setArguments(args);
                        f = el;
                        return f;
                    } else {
                        c.close();
                    }
                }

                // go to track selection
                TracksListFragment tl = new TracksListFragment();
                args.putString("type", typeId);

                // get the type name for single track type from database
                c = FMDatabase.getDatabase(ctx)
                        .rawQuery("SELECT trackType FROM tracks INNER JOIN trackSessions ON " +
                                "trackSessions.trackId = tracks.rowid INNER JOIN sessions ON " +
                                "sessions.rowid = trackSessions.sessionId WHERE " +
                                "sessions.typeId = ?", new String[]{typeId});
                if (c.moveToFirst()) {
                    if (!c.isNull(0)) {
                        args.putString("trackType", c.getString(0));
                    } else {
                        args.putString("trackType", "track"); // default if the type is null
                    }
                    args.putBoolean("singleTrack", true);
                }
                c.close();

                tl.setArguments(args);
                f = tl;
                return f;
            } else if (numTracks > 0) {
                // go to track type selection
                TracksFilterFragment tf = new TracksFilterFragment();
                args.putString("type", typeId);
                tf.setArguments(args);
                f = tf;
                return f;
            }
        }

        EventsListFragment el = new EventsListFragment();
        // Only a non-empty map is stored, so setupAdapter sees null and builds an unfiltered list
        // when the track parameter was blank.
        if (selectedTracks != null && selectedTracks.size() > 0) {
            args.putSerializable("selectedTracks", selectedTracks);
        }

        args.putString("type", typeId);

        // With exactly one track, its title from TracksListFragment becomes the title argument,
        // which init prefers over the type name.
        if (selectedTracks != null && selectedTracks.size() == 1) {
            args.putString("title", TracksListFragment.getTrackTitle(ctx, new ArrayList<String>(selectedTracks.values()).get(0)));
        }

        el.setArguments(args);
        f = el;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // tableMetrics must be loaded before init, which reads it for the disclosure size.
        // The metrics load until init first completes; initSearch, which reads the padding,
        // runs for every new view.
        View v = onCreateView(inflater, container, savedInstanceState, R.layout.events_list_new);

        if (!initialized) {
            listMetrics = SyncEngine.getListMetrics(activity, "default");
            tableMetrics = listMetrics.optJSONObject("table");
            rowMetrics = listMetrics.optJSONObject("row");
        }
        initSearch();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both filters go to the same receiver; invalidateList is added in onResume, and onDestroy
        // removes the receiver from all of them at once.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                new IntentFilter("eventUpdated"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("eventsDateSelectionChanged"));

        // init reads parentView and searchLayout, which onCreateView and initSearch set up, so it
        // runs only once the view exists.
        init();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only phones are handled here: rotation changes the screen width that useScrollSelect
        // checks, so the picker may switch between arrows and day buttons and is rebuilt.
        if (!isPanesTablet()) {
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.dateLayout);
            LinearLayout dayButtonContainer = (LinearLayout) findViewById(R.id.day_button_container);

            if (useScrollSelect()) {
                rl.setVisibility(View.VISIBLE);
                dayButtonContainer.setVisibility(View.GONE);
                leftButton = (ImageButton) findViewById(R.id.leftButton);
                leftButton.setOnClickListener(this);
                rightButton = (ImageButton) findViewById(R.id.rightButton);
                rightButton.setOnClickListener(this);
            } else {
                rl.setVisibility(View.GONE);
                dayButtonContainer.setVisibility(View.VISIBLE);
                addDateButtons();
            }
            setupButtons();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
        // Each list item is the map built by createItem, so its rowid string identifies the
        // schedule to open in a detail fragment beside this one.
        @SuppressWarnings("unchecked")
        HashMap<String, String> event = (HashMap<String, String>) adapterView.getItemAtPosition(pos);

        Fragment f = new EventDetailFragment();
        Bundle args = new Bundle();
        args.putLong("id", Long.parseLong(event.get("rowid")));
        f.setArguments(args);
        // We're in Dual Pane mode, where this table could be displayed in
        // either pane.
        // Ask the activity to add the fragment.
        if (activity != null && activity instanceof FragmentLauncher) {
            ((PanesActivity) activity).addFragment(this, f);
        }
    }

    /**
     * Builds the whole screen from the arguments: reads theme and sizes, sets the title, picks the
     * day, lays out the picker and separators, then attaches the adapter. onResume runs it again
     * after an invalidateList or date broadcast, so its steps run a second time on the existing
     * views.
     */
    private void init() {
        setTimedAction(CAPTION_CONTEXT);

        dateLayout = parentView.findViewById(R.id.dateLayout);
        dayButtonContainer = (LinearLayout) parentView.findViewById(R.id.day_button_container);

        themeVariables = SyncEngine.getThemeVariables(activity);
        etSearchText = (EditText) findViewById(R.id.searchText);
        LinearLayout searchBar = (LinearLayout) parentView.findViewById(R.id.search_bar);
        ListUtils.applySearchBarMetrics(activity, searchBar);

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
        imageDisplayOptions = ListUtils.getListDisplayImageOptions();
        bookmarkIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-star");
        bookmarkIconActivePath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-selected-star");
        disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");

        // Star button and adornment sizes are fixed at 30 and 16 dp; the disclosure arrow size
        // comes from the table metrics, defaulting to 16 dp.
        buttonSize = Utils.dpToPx(activity, 30);
        adornmentSize = Utils.dpToPx(activity, 16);
        disclosureSize = Utils.dpToPx(activity, tableMetrics.optInt("disclosure-icon-size", 16));

        extras = getArguments();
        language = SyncEngine.getLanguage(activity);

        // Title from the type: session_types maps names to ids, so the loop reverses it, taking
        // the first name whose id equals the type. Example: {"Workshop": "7"} with type "7" gives
        // "Workshop", which is then localized.
        if (extras != null && extras.containsKey("type") && extras.getString("type") != null) {
            String type = extras.getString("type");
            JSONObject sessionTypes = SyncEngine.getShowRecord(activity).optJSONObject("session_types");
            Iterator<String> types = sessionTypes.keys();
            String typeName = null;
            while (types.hasNext()) {
                String currentType = types.next();
                if (sessionTypes.optString(currentType).equals(type)) {
                    typeName = currentType;
                    break;
                }
            }
            // The id "0" takes the Events caption regardless of what the lookup found.
            if (type.equals("0")) {
                typeName = CAPTION_CONTEXT;
            }
            actionBarTitle = SyncEngine.localizeString(activity, typeName, typeName, CAPTION_CONTEXT);
        } else if (extras.containsKey("boothId")) {
            // Without a type, the booth argument is kept in boothId for the day and calendar
            // queries, and the booth's full caption becomes the title when it has one.
            boothId = Long.toString(extras.getLong("boothId"));
            Booth booth = Booth.getBoothMatching(activity, "WHERE rowid = ?", new String[]{boothId});
            if (booth != null && booth.fullCaption != null) {
                actionBarTitle = booth.fullCaption;
            }
        }

        // An explicit title argument, such as the single-track title, overrides both earlier
        // titles.
        if (extras != null && extras.containsKey("title")) {
            actionBarTitle = extras.getString("title");
        }

        if (actionBarTitle != null) {
            setActionBarTitle(actionBarTitle);
            setSearchBoxHint(actionBarTitle);
        }

        leftButton = (ImageButton) parentView.findViewById(R.id.leftButton);
        rightButton = (ImageButton) parentView.findViewById(R.id.rightButton);
        // getDates fills calendars, which useScrollSelect and both pickers need, so it must run
        // before the picker branch.
        getDates();

        // Arrow mode shows the date row and styles it from the date picker metrics; button mode
        // builds one button per day instead.
        if (useScrollSelect()) {
            dateLayout.setVisibility(View.VISIBLE);
            dayButtonContainer.setVisibility(View.GONE);
            LinearLayout.LayoutParams params;
            if (dateLayout.getLayoutParams() != null) {
                params = (LinearLayout.LayoutParams) dateLayout.getLayoutParams();
            } else {
                params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            ListUtils.applyDatePickerMetrics(activity, (RelativeLayout) dateLayout, params);
            leftButton.setOnClickListener(this);
            rightButton.setOnClickListener(this);
        } else {
            dateLayout.setVisibility(View.GONE);
            dayButtonContainer.setVisibility(View.VISIBLE);
            addDateButtons();
            setupButtons();
        }

        ListView lv = (ListView) parentView.findViewById(android.R.id.list);
        lv.setOnItemClickListener(this);

        // Table padding becomes the list's top and bottom margins, and its background color fills
        // the list.
        if (tableMetrics != null) {
            JSONObject padding = tableMetrics.optJSONObject("padding");
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, padding.optInt("top"), 0,
                    padding.optInt("bottom"));
            lv.setLayoutParams(layoutParams);
            lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
        }

        // The row separator metrics style the list dividers and the three separator views (date
        // picker, search bar, results) alike, so all share one color and thickness.
        if (rowMetrics.has("separator")) {
            JSONObject separator = rowMetrics.optJSONObject("separator");
            ColorDrawable color = new ColorDrawable(Color.parseColor(separator.optString("color")));
            lv.setDivider(color);
            lv.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));

            View datepickerSeparator = parentView.findViewById(R.id.datepicker_separator);
            JSONObject separatorMetrics = rowMetrics.optJSONObject("separator");
            LinearLayout.LayoutParams datepickerSeparatorParams;
            if (datepickerSeparator.getLayoutParams() != null) {
                datepickerSeparatorParams = (LinearLayout.LayoutParams) datepickerSeparator.getLayoutParams();
            } else {
                datepickerSeparatorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            }
            datepickerSeparatorParams.height = Utils.dpToPx(activity, separatorMetrics.optInt("thickness"));
            datepickerSeparator.setLayoutParams(datepickerSeparatorParams);
            datepickerSeparator.setBackgroundColor(Color.parseColor(separatorMetrics.optString("color")));

            View searchBarSeparator = parentView.findViewById(R.id.searchbar_separator);
            LinearLayout.LayoutParams separatorParams;
            if (searchBarSeparator.getLayoutParams() != null) {
                separatorParams = (LinearLayout.LayoutParams) searchBarSeparator.getLayoutParams();
            } else {
                separatorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            }
            separatorParams.height = Utils.dpToPx(activity, separatorMetrics.optInt("thickness"));
            searchBarSeparator.setLayoutParams(separatorParams);
            searchBarSeparator.setBackgroundColor(Color.parseColor(separatorMetrics.optString("color")));

            View resultsSeparator = parentView.findViewById(R.id.results_separator);
            LinearLayout.LayoutParams layoutParams;
            if (resultsSeparator.getLayoutParams() != null) {
                layoutParams = (LinearLayout.LayoutParams) resultsSeparator.getLayoutParams();
            } else {
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            }
            layoutParams.height = Utils.dpToPx(activity, separatorMetrics.optInt("thickness"));
            resultsSeparator.setLayoutParams(layoutParams);
            resultsSeparator.setBackgroundColor(Color.parseColor(separatorMetrics.optString("color")));
        }

        // searchLayout is found in initSearch, which onCreateView runs, so init must come after
        // the view is created.
        ImageView disclosure = (ImageView) searchLayout.findViewById(R.id.arrow);
        imageLoader.displayImage(disclosureIconPath, disclosure, imageDisplayOptions);

        // setupAdapter also sets the adapter field and displayList, which updateScrollPosition and
        // toggleListDisplay read next, so this order matters.
        listAdapter = setupAdapter();
        initSearchUI();
        lv.setAdapter(listAdapter);
        updateScrollPosition();
        toggleListDisplay();

        initialized = true;

        // On a tablet with the calendar feature, a calendar for the same filters opens beside the
        // list with its day picker hidden and flipping disabled; the selected day is passed as an
        // index string.
        if (isPanesTablet()) {
            if (SyncEngine.isFeatureEnabled(activity, "eventCalendar", false)) {
                EventCalendarFragment cal = new EventCalendarFragment();
                cal.leftPaneFragment = false;

                // Supply index input as an argument.
                Bundle args = new Bundle();
                if (boothId != null && !boothId.isEmpty()) {
                    args.putString("boothId", boothId);
                }

                if (extras != null) {
                    args.putString("eventType", extras.getString("type"));
                    args.putSerializable("selectedTracks", extras.getSerializable("selectedTracks"));
                    if (extras.containsKey("title")) {
                        args.putString("title", extras.getString("title"));
                    }
                }

                args.putString("day", String.valueOf(selectionIndex));

                args.putBoolean("allowCalendarFlip", false);
                args.putBoolean("hideDayPicker", true);

                cal.setArguments(args);

                // We're in Dual Pane mode, where this table could be displayed in
                // either pane.
                // Ask the activity to add the fragment.
                if (activity != null && activity instanceof FragmentLauncher) {
                    ((PanesActivity) activity).addFragment(this, cal);
                }
            }
        }

        helpManager.trigger("ch_tmpl_sessions_list");
    }

    @Override
    public void onClick(View v) {
        try {
            // Clearing scrollPosition makes updateScrollPosition jump to the current hour on the
            // new day instead of restoring the old offset.
            scrollPosition = 0;
            ListView lv = (ListView) parentView.findViewById(android.R.id.list);

            switch (v.getId()) {
                case R.id.leftButton:
                    // The index stays within calendars: the left arrow stops at 0 and the right at
                    // size - 1. Each step rebuilds the adapter, repositions the list and refreshes
                    // the arrows and caption.
                    if (selectionIndex > 0) {
                        selectionIndex--;
                        lv.setAdapter(setupAdapter());
                        updateScrollPosition();
                        setupButtons();
                    }
                    break;
                case R.id.rightButton:
                    if (selectionIndex < calendars.size() - 1) {
                        selectionIndex++;
                        lv.setAdapter(setupAdapter());
                        updateScrollPosition();
                        setupButtons();
                    }
                    break;
            }
        } catch (Exception ex) {
            // Failures while rebuilding are printed and reported to Rollbar instead of reaching
            // the click dispatcher.
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }
    }

    // Search Handling
    int scrollPosition = 0;

    /**
     * Only stores the hint; initSearchUI reads it for the search prompt, and updateSearchBoxHint
     * copies it into the text field.
     */
    public void setSearchBoxHint(String searchName) {
        searchBoxHint = searchName;
    }

    public void updateSearchBoxHint() {
        etSearchText.setHint(searchBoxHint);
    }

    /**
     * Positions the list: a saved scrollPosition above 0 wins; otherwise, only when the selected
     * day is today, it scrolls to the entry just above the first event starting in the current
     * hour or later. On other days the list keeps its default top position.
     */
    private void updateScrollPosition() {
        ListView lv = (ListView) parentView.findViewById(android.R.id.list);

        if (scrollPosition > 0) {
            lv.setSelectionFromTop(scrollPosition, 0);
        } else if (calendars.size() > 0) {
            Calendar selected = calendars.get(selectionIndex);
            Calendar now = new GregorianCalendar(FMDatabase.getTimeZone(activity));
            if (selected.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                    selected.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                // we are in the current day

                // set the scrollposition to the session that has the time/start time that overlaps the current time
                int position = 0;
                for (int i = 0; i < adapter.getCount(); i++) {
                    // Only map entries are events; other adapter entries are skipped.
                    if (adapter.getItem(i) instanceof Map) {
                        @SuppressWarnings("unchecked")
                        HashMap<String, String> item = (HashMap<String, String>) adapter.getItem(i);
                        if (item.get("date") != null) {
                            Calendar itemDate = new GregorianCalendar(FMDatabase.getTimeZone(activity));
                            itemDate.setTimeInMillis(Long.parseLong(item.get("date")) * 1000);
                            // Compares hours only. Example: now 14:20, events at 9:00, 13:30 and
                            // 14:00 at positions 1, 3 and 5: 14 <= 9 and 14 <= 13 fail, 14 <= 14
                            // holds at 5, so position becomes 4, the entry just above.
                            if (now.get(Calendar.HOUR_OF_DAY) <= itemDate.get(Calendar.HOUR_OF_DAY)) {
                                if (i > 0) {
                                    position = i - 1;
                                    break;
                                } else {
                                    position = 0;
                                    break;
                                }
                            }
                        }
                    }
                }
                // If no event starts at or after the current hour, position stays 0 and the list
                // shows its top.
                lv.setSelectionFromTop(position, 0);
            }
        }

    }

    ///////////////////////////////////////////////////////////////////////
    // EVENT LIST
    ///////////////////////////////////////////////////////////////////////

    void getDates() {
        // Loads the event days for the booth, type and tracks, builds a caption per day, measures
        // the widest day label, and chooses the initial day.
        calendars = EventDataSource.getEventDays(activity, boothId, extras.getString("type"),
                (HashMap<String, String>) extras.getSerializable("selectedTracks"));
        // With no event days, the current date is added so captions and selectionIndex still have
        // one entry; the list for it comes out empty.
        if (calendars.size() == 0) {
            calendars.add(new GregorianCalendar(FMDatabase.getTimeZone(activity)));
        }

        captions = new ArrayList<String>();

        dateFormatter = Utils.getDateFormat(activity);
        dateFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
        hourFormatter = Utils.getTimeFormat(activity);
        timeFormatter = Utils.getTimeFormat(activity);
        hourFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
        timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));

        Calendar today = new GregorianCalendar(FMDatabase.getTimeZone(activity));
        today.setTime(FMDatabase.floorDateToDay(activity, new Date()));
        Calendar showEnd = new GregorianCalendar(FMDatabase.getTimeZone(activity));
        showEnd.setTime(SyncEngine.getShowEndDate(activity));

        // day button part
        dayButtonFormatter = Utils.getDayFormat(activity);
        dayButtonFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
        for (Calendar currentDay : calendars) {
            captions.add(dateFormatter.format(currentDay.getTime()));

            // dateButtonTextWidth keeps the widest label measured so far at the button font size;
            // it only grows across calls.
            Rect textDim = Utils.getTextDrawDimensions(dayButtonFormatter.format(currentDay.getTime()),
                    DAY_BUTTON_FONT_SIZE);
            if (textDim.width() > dateButtonTextWidth) {
                dateButtonTextWidth = textDim.width();
            }

            // Picks the first day not earlier than the value floorDateToDay gives for now.
            // Example: days at index 0, 1 and 2 with today falling between days 0 and 1 gives
            // index 1.
            if (selectionIndex == -1 && currentDay.getTimeInMillis() >= today.getTimeInMillis()) {
                selectionIndex = calendars.indexOf(currentDay);
            }
        }

        // no day from today on: first day if the show is over, otherwise the last day
        if (selectionIndex == -1) {
            if (showEnd.getTimeInMillis() < today.getTimeInMillis()) {
                selectionIndex = 0;
            } else {
                // Example: three days, all past; if the show end is past too, index 0 is picked,
                // and if the show end is still ahead, index 2 is.
                selectionIndex = calendars.size() - 1;
            }
        }

        // On the first run no day buttons exist yet, so init calls setupButtons again after
        // addDateButtons.
        TextView tv = (TextView) parentView.findViewById(R.id.dateText);
        tv.setText(captions.get(selectionIndex));
        setupButtons();
    }

    /**
     * Arrow picker when there is at most one day, more than MAX_DAY_BUTTON_COUNT days, or the
     * buttons would not fit. Example: if the space converts to 10 px and the width to 100 px, 4
     * days need (10 * 2 + 100) * 4 = 480 px, so a 720 px screen gets buttons.
     */
    private boolean useScrollSelect() {
        int minButtonWidth = Utils.dpToPx(activity, DAY_BUTTON_MIN_WIDTH);
        int minButtonSpace = Utils.dpToPx(activity, DAY_BUTTON_SPACE);
        int minRequiredWith = (minButtonSpace * 2 + minButtonWidth) * calendars.size();
        int availableWidth = Utils.getScreenWidthInPixels(activity);
        return calendars == null || calendars.size() <= 1 || calendars.size() > MAX_DAY_BUTTON_COUNT ||
                minRequiredWith > availableWidth;

    }

    /**
     * Rebuilds the row of day buttons from calendars, clearing any earlier ones so a repeat call
     * after rotation does not duplicate them.
     */
    private void addDateButtons() {
        LinearLayout dayButtonContainer = (LinearLayout) findViewById(R.id.day_button_container);
        if (dayButtonContainer.getChildCount() > 0) {
            dayButtonContainer.removeAllViews();
        }

        int margin = Utils.dpToPx(activity, DAY_BUTTON_SPACE);
        float fontSize = Utils.ptToSp(activity, DAY_BUTTON_FONT_SIZE);
        SimpleDateFormat dayButtonFormatter = Utils.getDayFormat(activity);
        dayButtonFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
        // weightSum equals the day count and each button has weight 1 and width 0, so the row
        // splits evenly; 4 days give each a quarter of the width.
        dayButtonContainer.setWeightSum(calendars.size());

        for (Calendar cal : calendars) {
            Date date = cal.getTime();
            TextView dateButton = new TextView(activity);
            GradientDrawable bg = new GradientDrawable();
            // The gray default is used when the theme lacks daypicker-normal-bg; setupDayButtons
            // then applies the final colors for the selection.
            bg.setColor(themeVariables.containsKey("daypicker-normal-bg") ?
                    Color.parseColor(themeVariables.get("daypicker-normal-bg").value) : Color.parseColor("#555555"));
            bg.setCornerRadius(Utils.dpToPx(activity, 5));
            dateButton.setBackgroundDrawable(bg);

            LinearLayout.LayoutParams layoutParams;
            if (dateButton.getLayoutParams() != null) {
                layoutParams = (LinearLayout.LayoutParams) dateButton.getLayoutParams();
            } else {
                layoutParams = new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }
            layoutParams.weight = 1;
            layoutParams.width = 0;
            layoutParams.setMargins(margin, margin, margin, margin);
            dateButton.setLayoutParams(layoutParams);
            dateButton.setGravity(Gravity.CENTER);
            dateButton.setTextSize(fontSize);
            dateButton.setText(dayButtonFormatter.format(date));
            // The tag holds the day's index into calendars, which the click handler reads back to
            // select that day.
            dateButton.setTag(calendars.indexOf(cal));
            dateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same steps as the arrows: rebuild the adapter for the new day, reposition,
                    // and recolor the buttons; scrollPosition is not cleared here.
                    selectionIndex = (int) view.getTag();
                    ListView lv = (ListView) parentView.findViewById(android.R.id.list);
                    lv.setAdapter(setupAdapter());
                    updateScrollPosition();
                    setupButtons();
                }
            });
            dayButtonContainer.addView(dateButton);
        }

    }

    /**
     * True for the first row (no previous bucket) or when the hour differs from the previous row's
     * bucket. Grouping only merges consecutive rows, so rows must arrive ordered by time to get
     * one section per hour.
     */
    boolean isCurrentEventInNewHour() {
        return previousSection == null || currentSection.get(Calendar.HOUR_OF_DAY) != previousSection.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Reads fixed cursor columns: 0 rowid, 1 title, 2 start in seconds, 3 duration in minutes, 6
     * row color; the search query selects its columns in this order so it can reuse this. The
     * title goes through getSessionTranslation for the current language.
     */
    HashMap<String, String> createItem(Cursor eventsOnDay) {
        HashMap<String, String> item = new HashMap<String, String>();

        long rowId = eventsOnDay.getLong(0);
        item.put("rowid", Long.toString(rowId));
        item.put("title", Utils.getSessionTranslation(activity, "title",
                eventsOnDay.getString(1), language, Long.toString(rowId)));
        item.put("date", Long.toString(eventsOnDay.getLong(2)));
        item.put("duration", Long.toString(eventsOnDay.getLong(3)));
        item.put("color", Integer.toString(eventsOnDay.getInt(6)));

        return item;
    }

    /**
     * Dispatches to the picker style useScrollSelect currently chooses, so it must be called after
     * the matching layout is set up.
     */
    void setupButtons() {
        if (useScrollSelect()) {
            setupScollSelectButtons();
        } else {
            setupDayButtons();
        }
    }

    /**
     * Colors each day button: the selected index gets the selected background and text colors, the
     * others the normal ones; each color falls back to a fixed default when the theme variable is
     * missing.
     */
    void setupDayButtons() {
        LinearLayout dayButtonContainer = (LinearLayout) findViewById(R.id.day_button_container);
        GradientDrawable normalBg = new GradientDrawable();
        int normalBgColor = themeVariables.containsKey("daypicker-normal-bg") ?
                Color.parseColor(themeVariables.get("daypicker-normal-bg").value) : Color.parseColor("#555555");
        normalBg.setColor(normalBgColor);
        normalBg.setCornerRadius(Utils.dpToPx(activity, 5));
        int normalFgColor = themeVariables.containsKey("daypicker-normal-fg") ?
                Color.parseColor(themeVariables.get("daypicker-normal-fg").value) : Color.WHITE;
        GradientDrawable selectedBg = new GradientDrawable();
        int selectedBgColor = themeVariables.containsKey("daypicker-selected-bg") ?
                Color.parseColor(themeVariables.get("daypicker-selected-bg").value) : Color.parseColor("#aaaaaa");
        int selectedFgColor = themeVariables.containsKey("daypicker-selected-fg") ?
                Color.parseColor(themeVariables.get("daypicker-selected-fg").value) : Color.BLACK;
        selectedBg.setColor(selectedBgColor);
        selectedBg.setCornerRadius(Utils.dpToPx(activity, 5));

        // Child i is the button for calendars[i], because addDateButtons adds them in order.
        for (int i = 0; i < dayButtonContainer.getChildCount(); i++) {
            TextView dayButton = (TextView) dayButtonContainer.getChildAt(i);
            if (selectionIndex == i) {
                dayButton.setBackgroundDrawable(selectedBg);
                dayButton.setTextColor(selectedFgColor);
            } else {
                dayButton.setBackgroundDrawable(normalBg);
                dayButton.setTextColor(normalFgColor);
            }
        }
    }

    /**
     * Shows each arrow only where a move is possible, so with one day both are invisible;
     * INVISIBLE keeps their space in the layout.
     */
    void setupScollSelectButtons() {
        if (selectionIndex == 0) {
            leftButton.setVisibility(View.INVISIBLE);
        }

        if (selectionIndex == calendars.size() - 1) {
            rightButton.setVisibility(View.INVISIBLE);
        }

        if (selectionIndex > 0) {
            leftButton.setVisibility(View.VISIBLE);
        }

        if (selectionIndex < calendars.size() - 1) {
            rightButton.setVisibility(View.VISIBLE);
        }

        TextView tv = (TextView) parentView.findViewById(R.id.dateText);
        tv.setText(captions.get(selectionIndex));
    }

    /**
     * Queries the selected day's events and groups them into one section per start hour, labelled
     * with that hour; the section for the current hour of today gets a highlight color.
     */
    SeparatedListAdapter setupAdapter() {
        SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
        ArrayList<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();
        String sessionType = extras.getString("type");
        @SuppressWarnings("unchecked")
        HashMap<String, String> selectedTracks = (HashMap<String, String>) extras.getSerializable("selectedTracks");
        if (selectedTracks == null) {
            selectedTracks = new HashMap<String, String>();
        }

        ArrayList<String> tracks = new ArrayList<String>();
        // Only the map's non-null values are used as track ids for the query.
        for (String s : selectedTracks.values()) {
            if (s != null) {
                tracks.add(s);
            }
        }

        Cursor eventsOnDay;
        String boothId = null;
        if (extras != null && extras.containsKey("boothId")) {
            boothId = Long.toString(extras.getLong("boothId"));
        }

        Calendar now = new GregorianCalendar(FMDatabase.getTimeZone(activity));
        int currentSectionIndex = -1;
        boolean currentDay;
        Calendar selectedDay = calendars.get(selectionIndex);

        // On tablets the other pane is told when the day changes, but not on the first build,
        // while previousSelectionIndex is still -1.
        if (selectionIndex != previousSelectionIndex) {
            if (previousSelectionIndex != -1 && isPanesTablet()) {
                FMPanesActivity.onEventDateSelectionChanged(activity, selectionIndex);
            }
        }
        previousSelectionIndex = selectionIndex;

        // Today is compared by year and day of year in the database time zone, the same zone used
        // for the section hours.
        if (now.get(Calendar.YEAR) == selectedDay.get(Calendar.YEAR) &&
                now.get(Calendar.DAY_OF_YEAR) == selectedDay.get(Calendar.DAY_OF_YEAR)) {
            currentDay = true;
        } else {
            currentDay = false;
        }
        // The day's events are fetched with the selected tracks, type and booth id; an empty list
        // fills the remaining list argument.
        eventsOnDay = FMDatabaseConveniences.eventsOnDay(activity, selectedDay.getTime(), tracks, sessionType, new ArrayList<String>(), boothId);

        if (eventsOnDay.moveToFirst()) {
            // Zeroing the minutes turns the start into its hour bucket; only HOUR_OF_DAY is
            // compared afterwards.
            currentSection = new GregorianCalendar(FMDatabase.getTimeZone(activity));
            currentSection.setTime(new Date(eventsOnDay.getLong(2) * 1000));
            currentSection.set(Calendar.MINUTE, 0);

            tempList.add(createItem(eventsOnDay));
            previousSection = currentSection;

            // index of the hour section currently being filled
            int sectionIndex = 0;
            // Section indexes count sections in the order they are added: 0 for the first hour,
            // one more each time a section closes.
            if (currentDay && currentSection.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY)) {
                currentSectionIndex = sectionIndex;
            }

            // Example: rows at 9:00, 9:30 and 10:15. Row 9:30 shares hour 9 and joins the list;
            // row 10:15 starts hour 10, so the 9 o'clock list is added as a section and a new list
            // begins. After the loop the 10 o'clock list is added.
            while (eventsOnDay.moveToNext()) {
                currentSection = new GregorianCalendar(FMDatabase.getTimeZone(activity));
                currentSection.setTime(new Date(eventsOnDay.getLong(2) * 1000));
                currentSection.set(Calendar.MINUTE, 0);

                if (isCurrentEventInNewHour()) {
                    // The label comes from previousSection, the hour being closed, not the new
                    // row's hour; the list is then replaced rather than cleared because the
                    // section adapter keeps a reference to it.
                    adapter.addSection(hourFormatter.format(previousSection.getTime()).toLowerCase(), new EventsListAdapter(tempList));
                    tempList = new ArrayList<HashMap<String, String>>();

                    sectionIndex++;
                    if (currentDay && currentSection.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY)) {
                        currentSectionIndex = sectionIndex;
                    }
                }

                previousSection = currentSection;
                tempList.add(createItem(eventsOnDay));
            }
            // The last open hour has no following row to close it, so it is flushed here.
            adapter.addSection(hourFormatter.format(previousSection.getTime()).toLowerCase(),
                    new EventsListAdapter(tempList));

            // currentSection now holds the last row's hour, the same hour as the section just
            // added.
            if (currentDay && currentSection.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY)) {
                currentSectionIndex = sectionIndex;
            }

            displayList = true;
        } else {
            displayList = false;
        }
        eventsOnDay.close();

        // Red is the fallback highlight when the theme has no event-current-hour-fg.
        if (currentSectionIndex > -1) {
            int highlightColor = themeVariables.containsKey("event-current-hour-fg") ?
                    Color.parseColor(themeVariables.get("event-current-hour-fg").value) : 0xffff0000;
            adapter.setHighlightSection(currentSectionIndex, highlightColor);
        }

        this.adapter = adapter;
        return adapter;
    }

    /**
     * Hides the list when displayList is false and shows it otherwise.
     */
    private void toggleListDisplay() {
        ListView results = (ListView) parentView.findViewById(android.R.id.list);
        TextView view = (TextView) parentView.findViewById(android.R.id.empty);
        if (displayList) {
            results.setVisibility(View.VISIBLE);
        } else {
            results.setVisibility(View.GONE);
        }
    }

    /**
     * Serves one hour section's rows. Each instance loads the linked note ids once in its
     * constructor, so a day with many sections loads them once per section.
     */
    private class EventsListAdapter extends BaseAdapter {

        Context ctx = activity;
        ArrayList<HashMap<String, String>> events;
        ArrayList<String> noteLinkedIds;
        ArrayList<String> evernoteLinkedIds;

        /**
         * The events list is kept by reference, so setupAdapter must start a new list for the next
         * section rather than clear this one.
         */
        public EventsListAdapter(ArrayList<HashMap<String, String>> events) {
            this.events = events;
            noteLinkedIds = UserDatabase.fetchAllNoteLinkedIds(ctx, false);
            evernoteLinkedIds = UserDatabase.fetchAllNoteLinkedIds(ctx, true);
        }

        @Override
        public int getCount() {
            return events.size();
        }

        @Override
        public Object getItem(int i) {
            return events.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are the schedule rowids stored by createItem.
            return Long.parseLong(events.get(i).get("rowid"));
        }

        /**
         * Shows the active or plain star from the theme according to the stored bookmark.
         */
        public void setUpButtons(ImageView button, Long scheduleId) {
            if (UserDatabase.isScheduleBookmarked(ctx, scheduleId)) {
                imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
            } else {
                imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
            }
        }

        /**
         * Checks for time conflicts only when the event is about to be added; removing a bookmark
         * skips it.
         */
        public void eventConflictCheck(Context ctx, long scheduleId) {
            if (!UserDatabase.isScheduleBookmarked(ctx, scheduleId)) { // an item only if it is not yet bookmarked
                Cursor event = FMDatabase.getDatabase(ctx).rawQuery("SELECT date, duration FROM schedules WHERE schedules.rowid=?", new String[]{Long.toString(scheduleId)});
                if (event.moveToFirst()) {
                    long newEventStartTime = event.getLong(event.getColumnIndex("date"));
                    // Duration is in minutes and times in seconds. Example: start 36000 and
                    // duration 45 give end 36000 + 45 * 60 = 38700, then both become Dates in
                    // milliseconds.
                    long newEventEndTime = newEventStartTime + (event.getLong(event.getColumnIndex("duration")) * 60);
                    event.close();

                    Date newStart = new Date(newEventStartTime * 1000);
                    Date newEnd = new Date(newEventEndTime * 1000);
                    Utils.scheduleConflictCheck(newStart, newEnd, null, activity);
                }
            }
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Binds a row: creates and sizes the views only when no recycled view is given, then
            // on every call sets the star, the touch area, the texts, the row color and the
            // adornments, since a recycled view still shows another event's values.
            final HashMap<String, String> event = events.get(i);
            final long scheduleId = Long.parseLong(event.get("rowid"));
            final ImageView button;

            ListViewHolder holder;
            // The sizes applied below come from init's buttonSize, adornmentSize and
            // disclosureSize, so init must have run before any row is drawn.
            if (view == null) {
                holder = new ListViewHolder();
                view = ListUtils.getListLayout(ctx);

                holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
                holder.listImage = (ImageView) view.findViewById(R.id.button);
                holder.adornmentPdf = (ImageView) view.findViewById(R.id.adornmentPdf);
                holder.adornmentVideo = (ImageView) view.findViewById(R.id.adornmentVideo);
                holder.adornmentNotes = (ImageView) view.findViewById(R.id.adornmentNotes);
                holder.arrow = (ImageView) view.findViewById(R.id.arrow);

                // size buttons
                LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) holder.listImage.getLayoutParams();
                buttonParams.width = buttonSize;
                buttonParams.height = buttonSize;
                holder.listImage.setLayoutParams(buttonParams);

                // size adornments
                LinearLayout.LayoutParams videoParams = (LinearLayout.LayoutParams) holder.adornmentVideo.getLayoutParams();
                videoParams.width = adornmentSize;
                videoParams.height = adornmentSize;
                holder.adornmentVideo.setLayoutParams(videoParams);

                LinearLayout.LayoutParams handoutParams = (LinearLayout.LayoutParams) holder.adornmentPdf.getLayoutParams();
                handoutParams.width = adornmentSize;
                handoutParams.height = adornmentSize;
                holder.adornmentPdf.setLayoutParams(handoutParams);

                LinearLayout.LayoutParams noteParams = (LinearLayout.LayoutParams) holder.adornmentNotes.getLayoutParams();
                noteParams.width = adornmentSize;
                noteParams.height = adornmentSize;
                holder.adornmentNotes.setLayoutParams(noteParams);

                LinearLayout.LayoutParams disclosureParams = (LinearLayout.LayoutParams) holder.arrow.getLayoutParams();
                disclosureParams.width = disclosureSize;
                disclosureParams.height = disclosureSize;
                holder.arrow.setLayoutParams(disclosureParams);

                holder.listImage.setVisibility(View.VISIBLE);

                // The arrow image and caption color do not depend on the event, so they are set
                // only when the view is created.
                imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
                holder.listCaption.setTextColor(holder.listTitle.getCurrentTextColor());
            } else {
                holder = (ListViewHolder) view.getTag();
            }

            button = holder.listImage;

            setUpButtons(button, scheduleId); // set the button state to reflect the correct value

            // The hit rectangle is known only after layout, so the delegate is set in a posted
            // runnable; it widens the star's touch area by 7 px on each side.
            final View parent = (View) button.getParent();
            if (parent != null) {
                parent.post(new Runnable() {
                    public void run() {
                        Rect r = new Rect();
                        button.getHitRect(r);
                        r.right += 7;
                        r.left -= 7;

                        parent.setTouchDelegate(new TouchDelegate(r, button));
                    }
                });
            }

            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Bookmark rules come from UserDatabase: a schedule that cannot be added, or
                    // cannot be removed, gets an alert with localized text and nothing changes;
                    // otherwise the bookmark flips.
                    if (!UserDatabase.canBookmarkSchedule(ctx, scheduleId)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(SyncEngine.localizeString(activity, "noAddTitle",
                                "Unable to add to your schedule", "Events"));
                        builder.setMessage(SyncEngine.localizeString(activity, "noAddMessage",
                                "This event can only be added to your schedule by adding it to your registration and linking your registration to this app in the settings screen.", "Events"));
                        builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        builder.setCancelable(true);
                        builder.show();
                    } else if (!UserDatabase.canUnbookmarkSchedule(ctx, scheduleId)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(SyncEngine.localizeString(activity, "noRemoveTitle",
                                "Unable to remove from your schedule", "Events"));
                        builder.setMessage(SyncEngine.localizeString(activity, "noRemoveMessage",
                                "This event cannot be removed.", "Events"));
                        builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        builder.setCancelable(true);
                        builder.show();
                    } else {
                        // The conflict check runs before the toggle because it only acts while the
                        // event is not yet bookmarked; afterwards the panes are notified and the
                        // star is redrawn.
                        eventConflictCheck(ctx, scheduleId);
                        UserDatabase.toggleScheduleBookmark(ctx, scheduleId);
                        FMPanesActivity.onEventBookmarkToggled(ctx, scheduleId);
                        setUpButtons(button, scheduleId);
                    }
                }
            });

            // Titles may hold HTML markup, which fromHtml renders as styled text.
            holder.listTitle.setText(Html.fromHtml(event.get("title")));

            Date startDate = new Date(Long.parseLong(event.get("date")) * 1000);
            // Example: start 36000 s and duration 90 give an end of 36000 * 1000 + 90 * 60000 ms,
            // 90 minutes later, both formatted in the database time zone.
            holder.listCaption.setText(timeFormatter.format(startDate) + " - " +
                    timeFormatter.format(new Date(Long.parseLong(event.get("date")) * 1000 + Long.parseLong(event.get("duration")) * 1000 * 60)));
            holder.listCaption.setVisibility(View.VISIBLE);

            // -1 means the schedule has no row color: the row is clear over the list's background
            // (a recycled row keeps no earlier color). OR-ing with 0xFF000000 makes the stored
            // color fully opaque.
            int color = Integer.parseInt(event.get("color"));
            view.setBackgroundColor(color != -1 ? color | 0xFF000000 : Color.TRANSPARENT);

            // set up adornments
            Cursor cur = FMDatabase.getDatabase(ctx)
                    .rawQuery("SELECT sessions.rowId, schedules.serverId FROM schedules " +
                            "INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
                            "WHERE schedules.rowid=?", new String[]{Long.toString(scheduleId)});
            // One query per bind fetches the session rowid and schedule serverId that the handout
            // and note lookups need.
            cur.moveToFirst();
            long sessionRowId = cur.getLong(0);
            String scheduleServerId = cur.getString(1);
            cur.close();

            // The handout icon shows if the session or any of its subsessions has handouts;
            // subsessions are only checked when the session has none.
            boolean hasHandouts = EventDetailFragment.sessionHasHandouts(ctx, sessionRowId);
            if (!hasHandouts) { // check for subsession handouts
                hasHandouts = EventDetailFragment.subessionsHaveHandouts(ctx, scheduleServerId);
            }
            if (hasHandouts) {
                holder.adornmentPdf.setVisibility(View.VISIBLE);
                holder.adornmentPdf.setImageResource(R.drawable.icon_document);
            } else {
                holder.adornmentPdf.setVisibility(View.GONE);
            }

            // Regular notes take precedence: their icon shows when this schedule or a subsession
            // has a linked note; otherwise the second note kind shows only if its Utils feature
            // check is on; else the icon is hidden.
            boolean hasNotes = noteLinkedIds.contains(scheduleServerId);
            boolean hasEvernote = evernoteLinkedIds.contains(scheduleServerId);
            if (!hasNotes) { // check for notes for subsessions
                hasNotes = EventDetailFragment.subsessionsHaveNotes(ctx, noteLinkedIds, scheduleServerId);
            }
            if (!hasEvernote) { // check for evernote for subsessions
                hasEvernote = EventDetailFragment.subsessionsHaveNotes(ctx, evernoteLinkedIds, scheduleServerId);
            }
            if (hasNotes) { // display the regular note adornment
                holder.adornmentNotes.setVisibility(View.VISIBLE);
                holder.adornmentNotes.setImageResource(R.drawable.icon_notes);
            } else if (hasEvernote && Utils.useEvernote(activity)) { // display the evernote adornment, if evernote is enabled
                holder.adornmentNotes.setVisibility(View.VISIBLE);
                holder.adornmentNotes.setImageResource(R.drawable.evernote_adornment_icon);
            } else { // in all other cases, hide the note adornment view
                holder.adornmentNotes.setVisibility(View.GONE);
            }

            // The holder is stored on the view so a recycled view can skip the lookups and sizing
            // above.
            view.setTag(holder);
            view.invalidate();
            return view;
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Search
    ///////////////////////////////////////////////////////////////////////

    private String filterText = null;
    private boolean globalSearchEnabled = false;
    private RelativeLayout searchLayout;
    private String searchBoxHint;

    /**
     * Opens the app-wide search for the current filter text through the app's URL scheme; nothing
     * happens while the filter is empty.
     */
    private View.OnClickListener universalSearchListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (filterText != null && filterText.length() > 0) {
                PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://search?query=" + filterText), EventsListFragment.this);
            }
        }
    };

    /**
     * The results separator, shown and hidden together with the global search row.
     */
    View separator = null;

    public String getFilterText() {
        return filterText;
    }

    /**
     * Starts a background search with the field's current text; an empty field restores the day
     * list.
     */
    public void filterList() {
        SearchEventsTask searchTask = new SearchEventsTask();
        searchTask.execute(etSearchText.getText().toString());
    }

    /**
     * Runs the search query off the main thread and swaps the resulting adapter into the list
     * afterwards, hiding the day pickers while a search is active.
     */
    private class SearchEventsTask extends AsyncTask<String, Void, ListAdapter> {
        String searchText;
        boolean removeDateLayout = false;

        @Override
        public void onPreExecute() {
        }

        @Override
        protected ListAdapter doInBackground(String... params) {
            String constraint = params[0];
            // A new search, or clearing one, starts again from the top of the list.
            scrollPosition = 0;

            if (constraint == null) {
                constraint = "";
            }

            HashMap<String, String> selectedTracks = (HashMap<String, String>) extras.getSerializable("selectedTracks");
            String sessionType = extras.getString("type");

            BaseAdapter adapter;
            if (!constraint.isEmpty()) { // SEARCHING FOR SOMETHING
                removeDateLayout = true; // exclude the date layout from the UI

                ArrayList<String> tracks = new ArrayList<String>();
                if (selectedTracks != null) {
                    for (String s : selectedTracks.values()) {
                        if (s != null) {
                            tracks.add(s);
                        }
                    }
                }

                Set<String> trackSessions = FMDatabaseConveniences.schedulesMatchingTracks(activity
                        , tracks, sessionType, true);
                // && binds tighter than ||: all schedules of the type are used when the track
                // lookup returned null, or returned nothing while no track was selected.
                if (trackSessions == null || trackSessions.isEmpty() && tracks.isEmpty()) {
                    // search all events
                    trackSessions = FMDatabaseConveniences.cachedSchedulesForSessionType(activity, sessionType, true);
                }

                // The set's toString becomes the SQL IN list. Example: {12, 40} prints as [12, 40]
                // and becomes (12, 40).
                String sessions = trackSessions.toString().replace("[", "(").replace("]", ")");
                boolean searchHandouts = SyncEngine.isFeatureEnabled(activity, "sessionsSearchHandouts", true);
                // Current time in seconds, compared with the handout holdUntil and removeAfter
                // columns.
                String now = Long.toString(new Date().getTime() / 1000);

                // QUERY: search events
                StringBuilder query = new StringBuilder();
                // Columns follow createItem's order, including rowColor at index 6; the handout
                // join is outer so sessions without handouts still match.
                query.append("SELECT DISTINCT schedules.rowid, sessions.title, schedules.date, ")
                        .append("schedules.duration, schedules.locationDescription, ")
                        .append("sessions.title, schedules.rowColor ")
                        .append("FROM schedules ")
                        .append("INNER JOIN sessions ON sessions.rowid = schedules.sessionId ")
                        .append("LEFT OUTER JOIN sessionHandouts ON sessionHandouts.sessionId = sessions.rowid ")
                        .append("WHERE schedules.unlisted = 0 AND schedules.rowid IN ").append(sessions).append(" ");

                List<String> keywordsParams = new ArrayList<String>();
                StringBuilder keywordsFilters = new StringBuilder();
                // Splits on single whitespace characters; each word becomes a parenthesized group
                // and groups are joined with AND, so every word must match somewhere. Example:
                // "heart valve" needs both words matched.
                String[] keywords = constraint.split("\\s");
                for (String keyword : keywords) { // for each group of substrings...
                    if (keywordsFilters.length() > 0) {
                        keywordsFilters.append("AND ");
                    }
                    String keywordParam = "%" + keyword.toUpperCase() + "%"; // wildcards on left/right

                    keywordsFilters.append("(")
                            .append("UPPER(schedules.locationDescription) LIKE ? ")
                            .append("OR UPPER(sessions.description) LIKE ? ")
                            .append("OR UPPER(sessions.title) LIKE ? ");
                            // One parameter per placeholder and in the same order: three for
                            // location, description and title, then three more for handouts below.
                            keywordsParams.add(keywordParam);
                            keywordsParams.add(keywordParam);
                            keywordsParams.add(keywordParam);
                    // A handout name matches only while the current time is past holdUntil and
                    // before removeAfter, with null bounds counting as open.
                    if (searchHandouts) { // also match handout names, only for handouts currently available
                        keywordsFilters
                                .append("OR (UPPER(sessionHandouts.name) LIKE ? ")
                                .append("AND (sessionHandouts.holdUntil IS NULL OR sessionHandouts.holdUntil < ?) ")
                                .append("AND  (sessionHandouts.removeAfter IS NULL OR sessionHandouts.removeAfter > ?)) ");
                                keywordsParams.add(keywordParam);
                                keywordsParams.add(now);
                                keywordsParams.add(now);
                    }
                    keywordsFilters.append(") ");
                }
                query.append("AND ").append(keywordsFilters).append(" ");
                // The booth parameter is appended last because its placeholder comes after all
                // keyword placeholders.
                if (extras.containsKey("boothId")) { // a booth's list searches that booth's events
                    query.append("AND schedules.rowid IN (SELECT scheduleId FROM boothSchedules WHERE boothId = ?) ");
                    keywordsParams.add(Long.toString(extras.getLong("boothId")));
                }
                query.append("ORDER BY schedules.date, sessions.sortText, UPPER(sessions.title)");

                Cursor c = FMDatabase.getDatabase(activity).rawQuery(query.toString(),
                        keywordsParams.toArray(new String[keywordsParams.size()]));
                ArrayList<HashMap<String, String>> eventsList = new ArrayList<HashMap<String, String>>();
                while (c.moveToNext()) {
                    eventsList.add(createItem(c));
                }
                c.close();

                // The empty-state flag follows the search result.
                displayList = !eventsList.isEmpty();
                adapter = new EventsListAdapter(eventsList);
            } else { // EMPTY SEARCH (RETURN TO NORMAL VIEW)
                // An empty constraint rebuilds the normal day adapter, which also resets
                // displayList.
                adapter = setupAdapter();
            }

            return adapter;
        }

        @Override
        public void onPostExecute(ListAdapter adapter) {
            TextView tv = (TextView) parentView.findViewById(R.id.dateText);
            tv.setText(captions.get(selectionIndex));

            // During a search both pickers are hidden; after clearing, only the picker
            // useScrollSelect chooses is shown again.
            if (removeDateLayout) {
                dateLayout.setVisibility(View.GONE);
                dayButtonContainer.setVisibility(View.GONE);
            } else if (useScrollSelect()) {
                dateLayout.setVisibility(View.VISIBLE);
            } else {
                dayButtonContainer.setVisibility(View.VISIBLE);
            }

            handleSearch();

            ListView lv = (ListView) parentView.findViewById(android.R.id.list);
            lv.setAdapter(adapter);
        }
    }

    /**
     * Fills the search prompts and empty text with a title: the stored hint if set, otherwise the
     * localized timed action name.
     */
    protected void initSearchUI() {
        // the search hint is set from the action bar title
        String title = null;
        if (searchBoxHint != null) {
            title = searchBoxHint;
        }

        // if searchhint is not set, use the timedaction name
        if (title == null && getTimedAction() != null) {
            title = SyncEngine.localizeString(activity, getTimedAction(), getTimedAction(), CAPTION_CONTEXT);
        }

        TextView tv = (TextView) searchLayout.findViewById(R.id.search_layout_title);
        tv.setText(SyncEngine.localizeString(activity, "Searching", "Searching", CAPTION_CONTEXT) + " " + title);

        tv = (TextView) searchLayout.findViewById(R.id.search_layout_caption);
        tv.setText(SyncEngine.localizeString(activity, "Tap here to search across all data",
                "Tap here to search across all data", CAPTION_CONTEXT));

        etSearchText.setHint(SyncEngine.localizeString(activity, "Search", "Search", CAPTION_CONTEXT) + " " + title);
        // Pressing search on the keyboard hides it and searches at once, without the typing delay;
        // filterText is not updated on this path.
        etSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard();
                    filterList();
                    handled = true;
                }
                return handled;
            }
        });

        // The empty view text is the localized "There are no" followed by the same title.
        setEmptyText(title);
    }

    protected void setEmptyText(String dataType) {
        TextView empty = (TextView) parentView.findViewById(android.R.id.empty);
        empty.setText(
                SyncEngine.localizeString(activity, "There are no", "There are no", CAPTION_CONTEXT)
                        + " " + dataType);
    }

    /**
     * Sets up search for a new view: shows the global search row, or hides it with its separator
     * when the feature is off, applies table padding, and adds the typing watcher.
     */
    private void initSearch() {
        globalSearchEnabled = SyncEngine.isFeatureEnabled(activity, "globalSearch", true);
        searchLayout = (RelativeLayout) parentView.findViewById(R.id.search_layout);
        try {
            separator = parentView.findViewById(R.id.results_separator);
        } catch (Exception e) {
            // not using the separator
            e.printStackTrace();
        }

        if (globalSearchEnabled) {
            searchLayout.setOnClickListener(universalSearchListener);
        } else {
            searchLayout.setVisibility(View.GONE);
            if (separator != null) {
                separator.setVisibility(View.GONE);
            }
        }

        LinearLayout.LayoutParams layoutParams;
        if (searchLayout.getLayoutParams() != null) {
            layoutParams = (LinearLayout.LayoutParams) searchLayout.getLayoutParams();
        } else {
            layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // tableMetrics must already be loaded; onCreateView loads it before calling this on the
        // first view.
        JSONObject padding = tableMetrics.optJSONObject("padding");
        layoutParams.setMargins(padding.optInt("left"), padding.optInt("top"), padding.optInt("right"), padding.optInt("bottom"));
        ListUtils.applySearchLayoutMetrics(activity, searchLayout, layoutParams);

        etSearchText = (EditText) parentView.findViewById(R.id.searchText);

        final int searchAutoStartLength = ListUtils.getSearchAutoStartLength(activity);
        final int searchAutoStartDelay = ListUtils.getSearchAutoStartDelay(activity);
        // Debounces typing: each qualifying change cancels the pending search and schedules a new
        // one after the configured delay.
        etSearchText.addTextChangedListener(new TextWatcher() {
            Handler handler = new Handler();
            Runnable delayedAction = null;

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(final Editable e) {
                // Searches run for an empty field or once the text reaches the start length.
                // Example: with length 3 and delay 500 ms, typing "ca" does nothing, "car"
                // schedules a search, and "card" within 500 ms replaces it. Shorter non-empty text
                // leaves an earlier pending search in place.
                if (e.toString().length() == 0 || e.toString().length() >= searchAutoStartLength) {
                    if (delayedAction != null) {
                        handler.removeCallbacks(delayedAction);
                    }
                    delayedAction = new Runnable() {
                        @Override
                        public void run() {
                            // The runnable reads the live Editable when it runs, so it searches
                            // the text as it is then, not as it was when scheduled.
                            filterText = e.toString();
                            filterList();
                        }
                    };
                    handler.postDelayed(delayedAction, searchAutoStartDelay);
                }
            }
        });

        ListView lv = (ListView) parentView.findViewById(android.R.id.list);
        lv.setFastScrollEnabled(true);
    }

    /**
     * When the feature is on, shows the global search row only while filter text exists.
     */
    private void handleSearch() {
        if (globalSearchEnabled) {
            if (filterText != null && filterText.length() > 0) {
                searchLayout.setVisibility(View.VISIBLE);
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }
            } else {
                searchLayout.setVisibility(View.GONE);
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // UPDATE UI
    ///////////////////////////////////////////////////////////////////////

    public void updateUI() {
        // Redraws rows, for example after a bookmark change, and keeps the list at its first
        // visible row through scrollPosition; at row 0 it falls back to the current-hour logic.
        ListView lv = (ListView) parentView.findViewById(android.R.id.list);
        scrollPosition = lv.getFirstVisiblePosition();
        lv.invalidateViews();
        updateScrollPosition();
    }

    // Setup a BroadcastReceiver for custom intents.
    boolean listInvalidated = false; // reload data when resuming.

    /**
     * Reacts to three broadcasts; reloads are deferred to onResume by setting listInvalidated,
     * except for eventUpdated, which redraws at once.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // invalidateList broadcasts for other lists are ignored by checking the list extra.
            if (intent.getAction().equals("invalidateList") && intent.getExtras().getString("list").equals("event")) {
                listInvalidated = true;
            } else if (intent.getAction().equals("eventUpdated")) {
                updateUI();
            } else if (intent.getAction().equals("eventsDateSelectionChanged")) {
                // A day picked in the other pane moves this list's selection; the list reloads
                // only on resume, and only if the day differs from the last built one.
                selectionIndex = intent.getIntExtra("dateSelectionIndex", selectionIndex);
                if (selectionIndex != previousSelectionIndex) {
                    setupButtons();
                    listInvalidated = true;
                }
            }
        }
    };

    /**
     * Re-registers for invalidateList on each resume, then rebuilds with init when a broadcast
     * marked the list stale, restoring the first visible row afterwards.
     */
    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("invalidateList"));

        if (listInvalidated) {
            ListView lv = (ListView) parentView.findViewById(android.R.id.list);
            // Captured before init because init replaces the adapter and repositions the list.
            int index = lv.getFirstVisiblePosition();
            init();
            listInvalidated = false;
            if (index > 0) {
                lv.setSelectionFromTop(index, 0);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // One call removes the receiver from every filter it was registered with.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Adds a calendar icon to the action bar on phones when the eventCalendar feature is on;
     * tapping it opens the calendar for the same type, tracks, booth and day.
     */
    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {
        String calendarIconUrl = SyncEngine.getThemeResourceUrl(activity, "event-calendar-navbar-icon-android");

        // EVENT CALENDAR FEATURE HANDLING
        ImageView calendarIcon = new ImageView(activity);
        calendarIcon.setClickable(true);
        calendarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment f = new EventCalendarFragment();
                Bundle args = new Bundle();
                if (boothId != null && !boothId.isEmpty()) {
                    args.putString("boothId", boothId);
                }

                if (extras != null) {
                    args.putString("eventType", extras.getString("type"));
                    args.putSerializable("selectedTracks", extras.getSerializable("selectedTracks"));
                    if (extras.containsKey("title")) {
                        args.putString("title", extras.getString("title"));
                    }
                }

                args.putString("day", String.valueOf(selectionIndex));

                // Flipping is allowed here, unlike the tablet calendar opened from init.
                args.putBoolean("allowCalendarFlip", true);
                f.setArguments(args);

                // We're in Dual Pane mode, where this table could be displayed in
                // either pane.
                // Ask the activity to add the fragment.
                if (activity != null && activity instanceof FragmentLauncher) {
                    ((PanesActivity) activity).addFragment(EventsListFragment.this, f);
                }
            }
        });

        // Tablets already get the calendar pane from init, so the icon is added only on phones.
        if (SyncEngine.isFeatureEnabled(activity, "eventCalendar", false)
                && !isPanesTablet()) {
            menuItems.add(calendarIcon);
            imageLoader.displayImage(calendarIconUrl, calendarIcon);
        }
    }
}
