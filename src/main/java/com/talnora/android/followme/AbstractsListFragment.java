/*
 * Shows a searchable, sectioned list of paper abstracts and chooses which abstracts screen to open
 * for a given set of parameters. Each refresh runs SearchAbstractsTask, which builds a SQL query
 * from the search text, type, category, subcategory and the favorite/visited filters, then sorts
 * and groups the rows into a SeparatedListAdapter. The list scroll position is saved in onPause
 * and restored once the next adapter is set. A local "abstractUpdated" broadcast redraws the rows
 * without querying again. init must run after the parent view exists, because it styles the list
 * and triggers the first search.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.orshow.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AbstractsListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
	
	public final static String TAG = "AbstractsListFragment";
	public final static String ITEM_TITLE = "title";
	public final static String ITEM_SERVERID = "serverId";
	public final static String ITEM_ROWID = "rowid";
	private final static String CAPTION_CONTEXT = "Abstracts";

	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;
	JSONObject listMetrics;
	JSONObject tableMetrics;
	JSONObject rowMetrics;
	ImageView favoriteFilter;
	boolean filterFavorites = false;
	boolean filterVisited = false;
	
	String bookmarkIconPath;
	String bookmarkIconActivePath;

    String type = null;
    String category = null;
    String subcategory = null;

	boolean initialized = false;

	int bookmarkIconDrawable = R.drawable.android_star_unfilled_white;
	int bookmarkIconActiveDrawable = R.drawable.android_star_filled_white;
	
	public AbstractsListFragment() {
		fragmentTag = AbstractsListFragment.TAG;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the first visible row so the next SearchAbstractsTask result can scroll back to
		// it.
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		scrollPosition = lv.getFirstVisiblePosition();
	}

	public static TimedFragment handleAbstractsAction(Context ctx, HashMap<String, String> parameters) {
		TimedFragment fragment;
		
		// Each flag needs more than one qualifying paper, so a single typed or categorized paper
		// does not enable the type or category screens.
		boolean types = false;
		boolean cats = false;
		Cursor typed = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM papers WHERE paperType IS NOT NULL AND length(paperType) > 0", null);
		if(typed.getCount() > 1) {
			types = true;
		}
		typed.close();
		Cursor categorized = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM papers WHERE category IS NOT NULL AND length(category) > 0", null);
		if(categorized.getCount() > 1) {
			cats = true;
		}
		categorized.close();

		// With a type parameter, the categories screen opens only if at least one paper of that
		// type has a category; otherwise the flat list opens, limited to that type.
		if(parameters.containsKey("type")) {
			//Check if we have any categories for this type...
			if(FMDatabase.queryHasResults(ctx, "SELECT rowid FROM papers WHERE category IS NOT NULL AND length(category) > 0 AND paperType = ? LIMIT 1", new String[]{parameters.get("type")})) {
				Bundle args = new Bundle();
				args.putString("type", parameters.get("type"));
				fragment = new AbstractCategoriesFragment();
				fragment.setArguments(args);
			}
			else {
				Bundle args = new Bundle();
				args.putString("type", parameters.get("type"));
				fragment = new AbstractsListFragment();
				fragment.setArguments(args);
			}
		}
		else {
			// Without a type parameter, the launcher opens when papers are both typed and
			// categorized; otherwise the single available grouping opens, or the flat list if
			// neither applies.
			if ((types && cats)) {
				fragment = new AbstractsLauncherFragment();
			} else if (types) {
				fragment = new AbstractTypesFragment();
			} else if (cats) {
				fragment = new AbstractCategoriesFragment();
			} else {
				fragment = new AbstractsListFragment();
			}
		}
		return fragment;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Abstracts");
		// Registered here and removed in onDestroy, so updates arrive only while this fragment is
		// alive.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
				new IntentFilter("abstractUpdated"));
		// Runs on every onActivityCreated; the initialized flag inside init keeps the first query
		// from repeating.
		init();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		favoriteFilter = new ImageView(activity);
		favoriteFilter.setClickable(true);
		favoriteFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The search text is cleared before re-querying, so the new list reflects only the
				// favorites toggle.
				filterFavorites = !filterFavorites;
				resetSearchText();
				filterList();
				toggleFavoritesFilter();
			}
		});
		menuItems.add(favoriteFilter);
		// Sets the icon for the current filter state as soon as the button is created.
		toggleFavoritesFilter();

	}

	private void toggleFavoritesFilter() {
		if (filterFavorites) {
			favoriteFilter.setImageDrawable(activity.getResources().getDrawable(bookmarkIconActiveDrawable));
		} else {
			favoriteFilter.setImageDrawable(activity.getResources().getDrawable(bookmarkIconDrawable));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		HashMap<String, String> item = (HashMap<String, String>) parent.getAdapter().getItem(position);
		Bundle args = new Bundle();
		// The rowid was stored as a string by createItem and is parsed back to a long for the
		// detail screen's "id" argument.
		args.putLong("id", Long.valueOf(item.get(ITEM_ROWID)));
		TimedFragment detail = new AbstractDetailFragment();
		detail.setArguments(args);
		addFragment(this, detail);
	}

	@Override
	public void filterList() {
		// Each call starts a new background query; the adapter is replaced when that task
		// finishes.
		new SearchAbstractsTask().execute();
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("abstractUpdated")) {
				updateUI();
			}
		}

	};
	
	public void updateUI()
	{
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		scrollPosition = lv.getFirstVisiblePosition();
		// Redraws the existing rows from the current adapter without a new query, then restores
		// the scroll offset.
		lv.invalidateViews();
		if(scrollPosition > 0)
			lv.setSelectionFromTop(scrollPosition, 0);
	}
	
	public static boolean areAbstractsUnlocked(Context ctx)
	{
		boolean unlocked = !SyncEngine.isFeatureLocked(ctx, "abstracts", false);
		return unlocked;
	}
	
	public static void showUnlockDialog(Context ctx)
	{
		SyncEngine.handleUnlock(ctx, "abstracts", null);
	}

    /**
     * Builds the query text and its bound arguments in parallel; the placeholders appear in the
     * order type, category, subcategory, then the search terms, and the argument list must follow
     * the same order. The caller owns the returned cursor, and setupListAdapter closes it.
     */
    private Cursor getAbstractsCursor(Context ctx, String type, String category, String subcategory) {
        String constraint = getFilterText();
        StringBuilder query = new StringBuilder();
        StringBuilder favorites = new StringBuilder();
        List<String> selectionArgs = new ArrayList<String>();
		boolean searchAuthor = SyncEngine.isFeatureEnabled(activity, "abstractsSearchAuthor", true);
		boolean searchBody = SyncEngine.isFeatureEnabled(activity, "abstractsSearchBody", true);

		// DISTINCT is needed because the author joins return one row per author, so a paper with
		// three authors would otherwise appear three times.
		query.append("SELECT DISTINCT papers.rowid as _id, papers.name, papers.serverId, papers.sortText, embargoDate, embargoType FROM papers ");

		if (searchAuthor) {
			query.append("LEFT OUTER JOIN paperAuthors ON papers.rowid = paperAuthors.paperId " +
					"LEFT OUTER JOIN speakers ON speakers.rowid = paperAuthors.speakerId ");
		}

		// Rows with an empty name are always dropped. Each clause added later begins with AND, so
		// this fixed WHERE keeps them valid.
		query.append("WHERE length(papers.name) > 0 ");

		// The favorite and visited ids come from the user database, not the papers database, so
		// they are read first and written into the query as a quoted IN list, e.g. ids 12 and 40
		// give IN('12','40'). With both filters set, an id must be both tagged and visited.
		if (filterVisited && filterFavorites) {
			Cursor cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT userAbstractTags.serverId FROM userAbstractTags " +
					"INNER JOIN userAbstractVisits ON userAbstractVisits.serverId = userAbstractTags.serverId", null);
			favorites.append("AND papers.serverId IN(");
			boolean first = true;
			while (cursor.moveToNext()) {
				if (first) {
					first = false;
				} else {
					favorites.append(',');
				}
				favorites.append('\'');
				favorites.append(cursor.getString(0));
				favorites.append('\'');
			}
			favorites.append(")");
			cursor.close();
		} else if (!filterVisited && filterFavorites) {
			Cursor cursor = UserDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM userAbstractTags WHERE " +
					"deleted IS NULL or deleted = 0", null);
			favorites.append("AND papers.serverId IN(");
			boolean first = true;
			while (cursor.moveToNext()) {
				if (first) {
					first = false;
				} else {
					favorites.append(',');
				}
				favorites.append('\'');
				favorites.append(cursor.getString(0));
				favorites.append('\'');
			}
			favorites.append(")");
			cursor.close();
		} else if (filterVisited) {

			Cursor cursor = UserDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM userAbstractVisits", null);
			favorites.append("AND papers.serverId IN(");
			boolean first = true;
			while (cursor.moveToNext()) {
				if (first) {
					first = false;
				} else {
					favorites.append(',');
				}
				favorites.append('\'');
				favorites.append(cursor.getString(0));
				favorites.append('\'');
			}
			favorites.append(")");
			cursor.close();
		}
        query.append(favorites.toString());
        if (type != null) {
            query.append("AND paperType = ? ");
            selectionArgs.add(type);

        }
        if (category != null) {
            query.append("AND category = ? ");
            selectionArgs.add(category);
        }
        if (subcategory != null) {
            query.append("AND subcategory = ? ");
            selectionArgs.add(subcategory);
        }
        // A search matches a substring of the name, and also of the body or the authors when those
        // features are enabled. With both enabled, "heart" adds four "%heart%" arguments: name,
        // body, authors and speaker name.
        if(constraint != null && constraint.length() > 0) {
            String likeConstraint = "%" + constraint + "%";
            query.append(" AND (papers.name LIKE ? ");
            selectionArgs.add(likeConstraint);

			if (searchBody) {
				query.append(" OR papers.body LIKE ? ");
				selectionArgs.add(likeConstraint);
			}

			if (searchAuthor) {
				query.append(" OR papers.authors LIKE ? ");
				selectionArgs.add(likeConstraint);

				query.append(" OR speakers.name LIKE ? ");
				selectionArgs.add(likeConstraint);
			}

            query.append(") ");
        }
		// Orders by uppercased sortText, falling back to the name when sortText is null;
		// setupListAdapter sorts again in Java afterwards.
		query.append("ORDER BY coalesce(upper(papers.sortText),upper(papers.name))");
		return FMDatabase.getDatabase(ctx).rawQuery(query.toString(), selectionArgs.toArray(new String[0]));
    }

	/**
	 * Builds the map that each list row reads; onItemClick reads the rowid key back from it.
	 */
	public Map<String, String> createItem(String rowid, String serverId, String title){
		Map<String,String> item = new HashMap<String, String>();
		item.put(ITEM_ROWID, rowid); //rowid from db
		item.put(ITEM_TITLE, title);
		item.put(ITEM_SERVERID, serverId);
		return item;
	}
	
	/**
	 * True only when a date is set, the type equals "all" in any case, and the current time is
	 * still before that date. A "body" embargo never hides the whole abstract here.
	 */
	public static boolean isAbstractEmbargoed(Date embargoDate, String embargoType)
	{
		if(embargoDate != null) {
			if(embargoType != null && !embargoType.equalsIgnoreCase("body") && embargoType.equalsIgnoreCase("all")) {
				if(new Date().getTime() < embargoDate.getTime())
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * The body-only counterpart: true only for type "body" while the embargo date is still in the
	 * future.
	 */
	public static boolean isAbstractBodyEmbargoed(Date embargoDate, String embargoType)
	{
		if(embargoDate != null) {
			if(embargoType != null && !embargoType.equalsIgnoreCase("all") && embargoType.equalsIgnoreCase("body")) {
				if(new Date().getTime() < embargoDate.getTime())
					return true;
			}
		}
		
		return false;
	}
	
	private SeparatedListAdapter setupListAdapter(Cursor abstracts) {
		SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
        List<String> sections = new ArrayList<String>();
        HashMap<String, List<Map<String, String>>> listsBySection = new HashMap<String, List<Map<String, String>>>();

		ArrayList<SortableAbstract> sortedAbstractsList = new ArrayList<SortableAbstract>();

		// Reads each cursor row into a SortableAbstract, skipping abstracts under a full embargo;
		// body-only embargoes stay in the list.
		while(abstracts.moveToNext()) {
			SortableAbstract abstractItem = new SortableAbstract(activity);
			abstractItem.rowid = abstracts.getString(abstracts.getColumnIndex("_id"));
			abstractItem.name = abstracts.getString(abstracts.getColumnIndex("name"));
			abstractItem.serverId = abstracts.getString(abstracts.getColumnIndex("serverId"));
			abstractItem.sortText = abstracts.getString(abstracts.getColumnIndex("sortText"));
			abstractItem.embargoType = abstracts.getString(abstracts.getColumnIndex("embargoType"));

			// The column holds seconds, so 90 becomes 90000 milliseconds for Date.
			if (!abstracts.isNull(abstracts.getColumnIndex("embargoDate"))) {
				try {
					abstractItem.embargoDate = new Date(
							abstracts.getLong(abstracts.getColumnIndex("embargoDate")) * 1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (!isAbstractEmbargoed(abstractItem.embargoDate, abstractItem.embargoType)) {
				sortedAbstractsList.add(abstractItem);
			}
		}
		abstracts.close();
		// Sorts with SortableAbstract.compareTo on sortText, which can give a different order from
		// the SQL ORDER BY.
		Collections.sort(sortedAbstractsList);

		String section;
		List<Map<String, String>> tempList;
		// Groups the sorted abstracts by section. The sections list records the order in which
		// each section first appears, because the HashMap keeps no order.
		for (SortableAbstract abstractItem : sortedAbstractsList) {
			section = abstractItem.getSection();

			if (!listsBySection.containsKey(section)) {
				tempList = new ArrayList<Map<String, String>>();
				listsBySection.put(section, tempList);
				sections.add(section);
			}
			else {
				tempList = listsBySection.get(section);
			}
			tempList.add(createItem(abstractItem.rowid, abstractItem.serverId, abstractItem.name));
		}

		// One sub-adapter per section is added in sorted order, so the headers follow the sort of
		// the items.
		for(int i = 0; i < sections.size(); i++){
			String tempSection = sections.get(i);
            adapter.addSection(tempSection, new AbstractAdapter(activity, listsBySection.get(tempSection)));
		}
		return adapter;
	}

	private String[] getOverflowMenuItems() {
		String bookmarkFilterString, visitedFilterString;

		// Each label offers the opposite of the current state, e.g. "Filter by Unbookmarked" while
		// the favorites filter is on.
		if (!filterFavorites) {
			bookmarkFilterString = SyncEngine.localizeString(activity, "Filter by Bookmarked", "Filter by Bookmarked", CAPTION_CONTEXT);
		} else {
			bookmarkFilterString = SyncEngine.localizeString(activity, "Filter by Unbookmarked",
                    "Filter by Unbookmarked", CAPTION_CONTEXT);
		}

		if (!filterVisited) {
			visitedFilterString = SyncEngine.localizeString(activity, "Filter by Visited", "Filter by Visited", CAPTION_CONTEXT);
		} else {
			visitedFilterString = SyncEngine.localizeString(activity, "Filter by Unvisited", "Filter by Unvisited", CAPTION_CONTEXT);
		}
		return new String[]{bookmarkFilterString, visitedFilterString};
	}

	private class SearchAbstractsTask extends AsyncTask<Void, Void, SeparatedListAdapter> {
		@Override
		protected SeparatedListAdapter doInBackground(Void...params) {
			// Runs off the UI thread; both the query and the adapter construction happen here.
			Cursor abstracts = getAbstractsCursor(activity, type, category, subcategory);
			return setupListAdapter(abstracts);
		}

		@Override
		public void onPostExecute(SeparatedListAdapter result) {
			// Runs on the UI thread. The saved scroll position is applied once and then reset to
			// 0, so later refreshes start at the top.
			setListAdapter(result);
			ListView lv = (ListView)parentView.findViewById(android.R.id.list);
			if(scrollPosition > 0) {
				lv.setSelectionFromTop(scrollPosition, 0);
				scrollPosition = 0;
			}

		}

	}

	private class SortableAbstract extends SortableListData {

		String rowid;
		Date embargoDate;
		String embargoType;
		String serverId;

		public SortableAbstract(Context ctx) {
			super(ctx);
		}

		/**
		 * Compares by sortText alone, using HumanComparer rather than plain string order.
		 */
		public int compareTo(SortableListData another) {
			return HumanComparer.compareStringTo(sortText, another.sortText);
		}
	}
	
	private void init()
	{	
		listMetrics = SyncEngine.getListMetrics(activity, "default");
		// The "table" and "row" sections of the default list metrics drive the list styling below.
		tableMetrics = listMetrics.optJSONObject("table");
		rowMetrics = listMetrics.optJSONObject("row");
		
		imageLoader = ImageLoader.getInstance();
		// The universal image loader is configured with defaults each time init runs.
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();

		bookmarkIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-star");
		bookmarkIconActivePath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-selected-star");

		String title = SyncEngine.localizeString(activity, "Abstracts", "Abstracts", CAPTION_CONTEXT);
		setActionBarTitle(title);

		// Arguments from handleAbstractsAction or other callers narrow the query; a missing key
		// leaves the filter null, which turns that clause off.
		Bundle args = getArguments();
		if(args != null) {
		    type = args.getString("type");
		    category = args.getString("category");
		    subcategory = args.getString("subcategory");
		}

		ListView lv = (ListView)parentView.findViewById(android.R.id.list);

		// Table padding becomes vertical list margins, e.g. top 8 and bottom 4 give those margins
		// with no side margins.
		if(tableMetrics != null){
			JSONObject padding = tableMetrics.optJSONObject("padding");
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
			lv.setLayoutParams(lp);
			lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
		}

		if(rowMetrics.has("separator")){
			JSONObject separator = rowMetrics.optJSONObject("separator");
			ColorDrawable separatorColor = new ColorDrawable(Color.parseColor(separator.optString("color")));
			lv.setDivider(separatorColor);
			// The separator thickness is given in dp and converted to pixels for this device.
			lv.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));
		}


		lv.setOnItemClickListener(this);
		lv.setTextFilterEnabled(true);
		initSearchUI(listMetrics);
		// Only the first init on this instance queries. Later calls rely on the existing adapter,
		// or on filterList calls from search and the favorites toggle.
		if(!initialized)
		{
			filterList();
			initialized = true;
		}
	}
}
