/*
 * Lists the map places stored in the Places table and turns navigation requests into a map
 * fragment. Most static helpers query Places by rowid or serverId, read the place's type and
 * rowid, and return an AcceleratedMapWrapperFragment whose arguments carry "id" plus optional
 * booth, you-are-here or route-end values; one overload instead adds the fragment to a
 * PanesActivity itself. The list screen is filled by InitializePlacesTask. Its onPreExecute sets
 * the shared image loader and options. Its doInBackground loads the language, the disclosure icon
 * path and the sorted places into an adapter, and its onPostExecute binds that adapter and
 * rebuilds the action bar. The static language, icon, loader and options fields are shared by all
 * instances and are read in the adapter's getView, which only runs after onPostExecute attaches
 * the adapter.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.orshow.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rollbar.android.Rollbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlacesListFragment extends TimedFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = "PlacesListFragment";
    public static final String CAPTION_CONTEXT = "Maps";

    /**
     * Written in doInBackground and read by getView to translate place names; being static, the
     * last task to run sets it for every instance.
     */
    private static String language;
    private static String disclosureIconPath;

    public PlacesListFragment() {
        fragmentTag = TAG;
    }

    /**
     * Reports whether at least one place has type 'dynamic'; LIMIT 1 stops at the first match, and
     * any exception is passed to handleSilentException and gives false.
     */
    public static boolean hasDynamicMaps(Context ctx) {
        boolean hasDynamicMaps = false;
        Cursor maps = null;
        try {
            SQLiteDatabase db = FMDatabase.getDatabase(ctx);
            maps = db.rawQuery("SELECT type FROM Places WHERE type = 'dynamic' LIMIT 1", null);
            if (maps.moveToFirst()) {
                hasDynamicMaps = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        } finally {
            if (maps != null) {
                maps.close();
            }
        }

        return hasDynamicMaps;
    }

    /**
     * Chooses between the list and a single map. With exactly one place row it opens that place's
     * map through handleMapAction, using its serverId (column 1). With zero or several rows it
     * returns a new list fragment. For example, three places give the list, while one place with
     * serverId "p7" gives the map for "p7". Exceptions are caught without reporting, leaving f as
     * it was, which may be null.
     */
    public static Fragment handlePlacesAction(Context ctx, HashMap<String, String> parameters) {
        Fragment f = null;
        Cursor c = null;
        try {
            SQLiteDatabase db = FMDatabase.getDatabase(ctx);
            c = db.rawQuery("SELECT rowid, serverId, type FROM places", null);
            if (c.getCount() == 1) {
                c.moveToFirst();
                // A single place with a null or empty serverId, or a null context, leaves f null,
                // so the caller gets no fragment.
                if (c.getString(1) == null || c.getString(1).length() <= 0 || ctx == null) {
                } else {
                    UserDatabase.logAction(ctx, "Places");
                    f = PlacesListFragment.handleMapAction(ctx, c.getString(1), null);
                }
            } else {
                f = new PlacesListFragment();
            }
        } catch (Exception ex) {
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return f;
    }

    /**
     * Builds a map fragment for a known rowid, which is passed through unchanged as "id". When no
     * row matches, getString on the empty cursor throws; the catch reports it and null is
     * returned.
     */
    public static Fragment handlePlacesAction(Context ctx, long rowId) {
        Fragment f = null;
        Cursor c = null;
        try {
            SQLiteDatabase db = FMDatabase.getDatabase(ctx);
            c = db.rawQuery("SELECT type FROM Places WHERE rowId=?", new String[]{Long.toString(rowId)});
            c.moveToFirst();

            if ("static".equals(c.getString(0))) {
                f = new AcceleratedMapWrapperFragment();
            } else {
                f = new AcceleratedMapWrapperFragment();
            }

            Bundle args = new Bundle();
            args.putLong("id", rowId);
            f.setArguments(args);
        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return f;
    }

    /**
     * Looks the place up by serverId and stores the row's rowid (column 1), not the serverId, as
     * "id". Booth arguments are added only when the type is not "static" and a booth id is given;
     * in that case showYouAreHere is always true.
     */
    public static Fragment handleMapAction(Context ctx, String placeServerId, String boothServerId) {
        Fragment f = null;
        Cursor c = null;
        try {
            SQLiteDatabase db = FMDatabase.getDatabase(ctx);
            c = db.rawQuery("SELECT type, rowid FROM Places WHERE serverId=?", new String[]{placeServerId});
            c.moveToFirst();
            Bundle args = new Bundle();
            if ("static".equals(c.getString(0))) {
                f = new AcceleratedMapWrapperFragment();

            } else {
                f = new AcceleratedMapWrapperFragment();

                if (boothServerId != null) {
                    args.putString("initialBoothServerId", boothServerId);
                    args.putBoolean("showYouAreHere", true);
                }
            }
            args.putLong("id", c.getLong(1));
            f.setArguments(args);
        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return f;
    }

    /**
     * The place serverId comes from the "map" key, and showYouAreHere is fixed at false, so a
     * booth link here never turns on the you-are-here marker.
     */
    public static Fragment handleMapFragmentAction(Context ctx, HashMap<String, String> parameters) {
        return handleMapFragmentActionWithParameters(ctx, parameters.get("map"), parameters, false);
    }

    /**
     * Resolves a URL-style parameter map into map arguments. For non-static places a "booth" key
     * takes precedence; route end points are used only when there is no booth and both X and Y
     * keys are present. The "id" argument is always the place's rowid read from column 1.
     */
    public static Fragment handleMapFragmentActionWithParameters(Context ctx, String placeServerId, HashMap<String, String> parameters, boolean showYouAreHere) {
        Fragment f = null;
        Cursor c = null;

        try {
            SQLiteDatabase db = FMDatabase.getDatabase(ctx);
            c = db.rawQuery("SELECT type, rowid FROM Places WHERE serverId=?", new String[]{placeServerId});
            c.moveToFirst();
            Bundle args = new Bundle();
            if ("static".equals(c.getString(0))) {
                f = new AcceleratedMapWrapperFragment();
            } else {
                f = new AcceleratedMapWrapperFragment();

                if (parameters.containsKey("booth")) {
                    args.putString("initialBoothServerId", parameters.get("booth"));

                    // Look up basic booth information, but default to the exhibitor listed in the URL
                    // if there is one.  Use the booth's exhibitor otherwise.
                    String exhibitor = null;
                    boolean isHidden = false;
                    if (parameters.containsKey("exhibitor")) {
                        exhibitor = parameters.get("exhibitor");
                    }
                    // This inner try has no catch; a failing booth query closes bCursor and then
                    // falls through to the outer catch, which reports it.
                    Cursor bCursor = null;
                    try {
                        // The LEFT JOINs keep the booth row even when no exhibitor is linked,
                        // leaving column 1 null; when several exhibitors share the booth, LIMIT 1
                        // takes whichever row comes first.
                        bCursor = db.rawQuery("SELECT booths.backgroundColor, exhibitors.serverId "
                                + "FROM booths "
                                + "LEFT JOIN boothExhibitors ON booths.rowid = boothExhibitors.boothId "
                                + "LEFT JOIN exhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid "
                                + "WHERE booths.serverId = ? LIMIT 1", new String[] {
                                        parameters.get("booth")
                                    });
                        if (bCursor.moveToFirst()) {
                            // a background color of -2 marks a transparent booth
                            if (!bCursor.isNull(0) && bCursor.getInt(0) == -2) {
                                isHidden = true;
                            }
                            // An exhibitor given in the parameters wins, and the booth's own
                            // exhibitor fills in only when none was given.
                            if (exhibitor == null && !bCursor.isNull(1)) {
                                exhibitor = bCursor.getString(1);
                            }
                        }
                    } finally {
                        if (bCursor != null) {
                            bCursor.close();
                        }
                    }
                    // The marker needs both the caller's flag and a visible booth; for example,
                    // showYouAreHere true with backgroundColor -2 stores false.
                    args.putBoolean("showYouAreHere", showYouAreHere && !isHidden);
                    // The locate action is logged only for a non-empty exhibitor id, whether it
                    // came from the URL or the booth.
                    if (exhibitor != null && exhibitor.length() > 0) {
                        UserDatabase.logAction(ctx, "Locate Exhibitor on Map", exhibitor);
                    }
                } else if (parameters.containsKey("endRoutePointX") && parameters.containsKey("endRoutePointY")) {
                    // A non-numeric value makes Float.valueOf throw; the outer catch reports it,
                    // and the fragment created above is returned without its arguments set.
                    args.putFloat("endRoutePointX", Float.valueOf(parameters.get("endRoutePointX")));
                    args.putFloat("endRoutePointY", Float.valueOf(parameters.get("endRoutePointY")));
                }
            }
            args.putLong("id", c.getLong(1));
            f.setArguments(args);
        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }


        return f;
    }

    /**
     * Returns the list fragment by default and replaces it with a map fragment only when the
     * places table holds exactly one row. That row's rowid becomes "id". Exceptions are printed,
     * and whichever fragment was assigned by then is returned.
     */
    public static Fragment handlePlacesFragmentAction(Context ctx, HashMap<String, String> parameters) {
        Fragment f = new PlacesListFragment();
        try {
            SQLiteDatabase db = FMDatabase.getDatabase(ctx);
            Cursor c = db.rawQuery("SELECT rowId, type FROM places", null);
            if (c.getCount() == 1) {
                c.moveToFirst();
                if ("static".equals(c.getString(1))) {
                    f = new AcceleratedMapWrapperFragment();
                } else {
                    f = new AcceleratedMapWrapperFragment();
                }
                Bundle args = new Bundle();
                args.putLong("id", c.getLong(0));
                f.setArguments(args);
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return f;
    }

    /**
     * Unlike the overloads above, this one has no exception handling, so a failed query or an
     * unknown rowid throws to the caller.
     */
    public static Fragment handleMapFragmentAction(Context ctx, long rowId) {
        SQLiteDatabase db = FMDatabase.getDatabase(ctx);

        Cursor c = db.rawQuery("SELECT type FROM Places WHERE rowId=?", new String[]{Long.toString(rowId)});
        c.moveToFirst();
        Fragment f;
        Bundle args = new Bundle();
        if ("static".equals(c.getString(0))) {
            f = new AcceleratedMapWrapperFragment();

        } else {
            f = new AcceleratedMapWrapperFragment();
        }
        args.putLong("id", rowId);
        f.setArguments(args);
        c.close();

        return f;
    }

    /**
     * Adds to the caller's Bundle when one is given, so keys already in it are kept and "id" and
     * any booth id are added on top. The finished fragment is pushed after previous rather than
     * returned. Database errors are not caught here.
     */
    public static void handleMapAction(PanesActivity activity, String placeServerId, String boothServerId, Fragment previous, Bundle args) {
        SQLiteDatabase db = FMDatabase.getDatabase(activity);

        Cursor c = db.rawQuery("SELECT type, rowid FROM Places WHERE serverId=?", new String[]{placeServerId});
        c.moveToFirst();
        Fragment f;
        if (args == null) {
            args = new Bundle();
        }
        if ("static".equals(c.getString(0))) {
            f = new AcceleratedMapWrapperFragment();

        } else {
            f = new AcceleratedMapWrapperFragment();
            if (boothServerId != null) {
                args.putString("initialBoothServerId", boothServerId);
            }
        }
        args.putLong("id", c.getLong(1));
        c.close();
        f.setArguments(args);

        // When the activity is not a FragmentLauncher, the fragment is built but not shown.
        if (activity != null && activity instanceof FragmentLauncher) {
            activity.addFragment(previous, f);
        }
    }

    /**
     * showYouAreHere is stored only when a booth id is present and the flag is true; otherwise the
     * key is left out of the arguments.
     */
    public static Fragment handleMapFragmentAction(Context ctx, String placeServerId, String boothServerId, boolean showYouAreHere) {
        Fragment f = null;
        Cursor c = null;

        try {
            SQLiteDatabase db = FMDatabase.getDatabase(ctx);
            c = db.rawQuery("SELECT type, rowid FROM Places WHERE serverId=?", new String[]{placeServerId});
            c.moveToFirst();
            Bundle args = new Bundle();
            if ("static".equals(c.getString(0))) {
                f = new AcceleratedMapWrapperFragment();
            } else {
                f = new AcceleratedMapWrapperFragment();

                if (boothServerId != null) {
                    args.putString("initialBoothServerId", boothServerId);
                    if (showYouAreHere) {
                        args.putBoolean("showYouAreHere", true);
                    }
                }
            }
            args.putLong("id", c.getLong(1));
            f.setArguments(args);
        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }


        return f;
    }

    // Fragment Lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.places_list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The timed action is named before init starts the load task.
        setTimedAction("Places");
        init();
    }

    /**
     * Each onActivityCreated starts a new task, so the list and the shared static fields are
     * reloaded every time.
     */
    private void init() {
        (new InitializePlacesTask()).execute();
    }

    /**
     * The id passed in comes from the adapter's getItemId, which is the place rowid, so it is used
     * directly both in the query and as the "id" argument.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

        Cursor c = null;
        try {
            SQLiteDatabase db = FMDatabase.getDatabase(activity);
            c = db.rawQuery("SELECT type FROM Places WHERE rowid=?", new String[]{Long.toString(id)});
            c.moveToFirst();
            Fragment f;
            if ("static".equals(c.getString(0))) {
                f = new AcceleratedMapWrapperFragment();

            } else {
                f = new AcceleratedMapWrapperFragment();
            }
            Bundle args = new Bundle();
            args.putLong("id", id);
            f.setArguments(args);
            // The map opens only inside a FragmentLauncher activity, added after this list
            // fragment.
            if (activity != null && activity instanceof FragmentLauncher) {
                ((PanesActivity) activity).addFragment(this, f);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Focus is cleared after every click, including clicks where the lookup failed.
        parent.clearFocus();
    }

    /**
     * Shows a filter button only when the "mapFilters" feature is on (it defaults to true) and
     * there are at least two exhibit maps. The icon switches to the active funnel when a primary
     * category is saved; the default of -1 means none is saved.
     */
    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {

        if (SyncEngine.isFeatureEnabled(activity, "mapFilters", true) && getExhibitMapsCount(activity) > 1) {
            SharedPreferences myPrefs = ShellUtils.getSharedPreferences(activity, "FM_Filters", Context.MODE_PRIVATE);
            ImageView filter = new ImageView(this.activity);
            filter.setClickable(true);
            Drawable icon;
            if (myPrefs.getInt(PlacesFilterSelectionFragment.PRIMARY_CATEGORY, -1) > -1) {
                icon = Utils.getActionBarDrawable(activity, R.drawable.funnel_small_active);
            } else {
                icon = Utils.getActionBarDrawable(activity, R.drawable.funnel_small);
            }
            filter.setImageDrawable(icon);
            filter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Fragment f = new PlacesFilterSelectionFragment();
                    Bundle args = new Bundle();
                    // The filter screen receives CAPTION_CONTEXT under the "context" key.
                    args.putString("context", CAPTION_CONTEXT);
                    f.setArguments(args);
                    if (activity != null && activity instanceof FragmentLauncher) {
                        ((PanesActivity) activity).addFragment(PlacesListFragment.this, f);
                    }
                }
            });
            menuItems.add(filter);
        }
    }

    /**
     * Counts dynamic places whose contentType is 'exhibits' or null, so rows with no contentType
     * also count as exhibit maps. Errors are reported, and 0 is returned.
     */
    public static int getExhibitMapsCount(Context ctx) {
        int count = 0;
        Cursor c = null;
        try {
            SQLiteDatabase db = FMDatabase.getDatabase(ctx);

            c = db.rawQuery("SELECT count(rowid) FROM places WHERE type = ? AND (contentType IS NULL OR contentType = ?)", new String[]{"dynamic", "exhibits"});
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return count;
    }

    /**
     * Backs the list with Place objects; getItemId returns each place's rowid, which onItemClick
     * relies on.
     */
    private static class PlacesListBaseAdapter extends BaseAdapter {

        ArrayList<Place> placesList;
        Context ctx;
        boolean placesHaveGps;
        MapLocation currentLocation;

        public PlacesListBaseAdapter(Context ctx, ArrayList<Place> placesList, boolean isLocationServerProvided) {
            this.ctx = ctx;
            this.placesList = placesList;
            // GPS support counts as present if any place uses 'gps' or a location server is
            // provided, and only then is the current location read, once, at construction.
            placesHaveGps = FMDatabase.queryHasResults(ctx, "SELECT rowid FROM places WHERE locationTechnology = 'gps' LIMIT 1", null) || isLocationServerProvided;
            if (placesHaveGps) {
                currentLocation = MapsLocationProvider.getInstance(ctx).getCurrentLocation();
            }
        }

        @Override
        public int getCount() {
            return placesList.size();
        }

        @Override
        public Object getItem(int position) {
            return placesList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return placesList.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View listLayout = ListUtils.getListLayout(ctx);
            ListViewHolder holder = new ListViewHolder();
            listLayout.setTag(holder);

            holder.listTitle = (TextView) listLayout.findViewById(R.id.list_complex_title);


            Place place = placesList.get(position);

            // The title is a translation of the "name" field keyed by the place id as a string,
            // with the stored name passed alongside it.
            holder.listTitle.setText(Utils.getPlaceTranslation(ctx, "name", place.name, language, Long.toString(place.id)));

            ImageView arrow = (ImageView) listLayout.findViewById(R.id.arrow);
            arrow.setVisibility(View.VISIBLE);
            // The disclosure icon URL and display options come from the static fields filled by
            // InitializePlacesTask.
            imageLoader.displayImage(disclosureIconPath, arrow, options);
            return listLayout;
        }
    }

    private static ImageLoader imageLoader;
    private static DisplayImageOptions options;

    /**
     * Loads the places off the main thread and attaches the resulting adapter in onPostExecute.
     */
    private class InitializePlacesTask extends AsyncTask<Void, Void, ListAdapter> {

        boolean isLocationServerProvided;

        @Override
        public void onPreExecute() {
            // This runs on the main thread before doInBackground, so the image loader and options
            // are ready before any row is drawn.
            isLocationServerProvided = MapsLocationProvider.getInstance(activity).isLocationServerProvided();
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
            options = ListUtils.getListDisplayImageOptions();
        }

        @Override
        protected ListAdapter doInBackground(Void... params) {
            // These static fields are written before the adapter is built, so getView already sees
            // this run's language and icon.
            language = SyncEngine.getLanguage(activity);
            disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");

            SQLiteDatabase db = FMDatabase.getDatabase(activity);
            setActionBarTitle(SyncEngine.localizeString(activity, "Maps", "Maps", "Maps"));

            ArrayList<Place> placesList = new ArrayList<Place>();
            Cursor placesCursor = null;
            try {
                // rowid is aliased to _id. Rows are ordered by upper-cased sortText, falling back
                // to name when sortText is null; for example, a place with no sortText named
                // "atrium" sorts as "ATRIUM".
                placesCursor = db.query("places", new String[]{"rowid as _id", "name"}, null, null, null, null, "UPPER(coalesce(sortText, name))");
                while (placesCursor.moveToNext()) {
                    Place place = new Place();
                    place.id = placesCursor.getLong(0);
                    place.name = placesCursor.getString(1);
                    placesList.add(place);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Rollbar.reportException(ex);
            } finally {
                if (placesCursor != null) {
                    placesCursor.close();
                }
            }

            return new PlacesListBaseAdapter(activity, placesList, isLocationServerProvided);
        }

        @Override
        public void onPostExecute(ListAdapter adapter) {
            // The ListView is looked up in parentView by android.R.id.list.
            ListView lv = ((ListView) parentView.findViewById(android.R.id.list));

            lv.setAdapter(adapter);
            lv.setOnItemClickListener(PlacesListFragment.this);

            // The action bar items are rebuilt once the list is bound.
            rebuildActionBarMenuItems();
        }
    }
}
