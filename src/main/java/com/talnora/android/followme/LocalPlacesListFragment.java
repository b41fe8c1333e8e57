/*
 * Loads local places from the localPlaces SQLite table and shows them as a searchable list,
 * grouped under headers by type, or by type plus subtype, when the table holds them.
 * onActivityCreated and filterList both start a new InitializeLocalPlacesTask with the search box
 * text. Its onPreExecute loads list metrics and the image loader. doInBackground reads the "type"
 * and "subtype" arguments, picks a query and builds the adapter, and onPostExecute styles the
 * ListView and attaches that adapter. Tapping a row opens LocalPlaceDetailFragment for that row's
 * rowid, while the static handleLocalPlacesFragmentAction chooses between this list and the
 * categories fragment. The task fills the fields that getView and onPostExecute read, so rows are
 * drawn only after it has run.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.orshow.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LocalPlacesListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
	
	/**
	 * ITEM_TITLE and ITEM_ROWID are the keys of each row map built by createItem and read back by
	 * getView and onItemClick.
	 */
	public static final String TAG = "LocalPlacesListFragment", ITEM_TITLE = "title", ITEM_ROWID = "rowid";
	private static final String CAPTION_CONTEXT = "LocalPlaces";
	private String type;
	private String subtype;
	/**
	 * Set only by getLocalPlacesCursor, and only ever to true; setupLocalPlaceList reads them to
	 * choose two-level headers, type headers or a flat list.
	 */
	boolean useTypes;
	boolean useSubtypes;
	/**
	 * Theme URL of the row arrow icon, resolved in onPreExecute and shown on every newly created
	 * row view and on the search bar arrow.
	 */
	String disclosureIconPath;
	int disclosureSize;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;
	/**
	 * Loaded in onPreExecute; tableMetrics and rowMetrics are the "table" and "row" objects and
	 * are null when those keys are absent.
	 */
	JSONObject listMetrics, tableMetrics, rowMetrics;
	
	public LocalPlacesListFragment() {
		super();
		fragmentTag = TAG;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Local Places");
		// Started here rather than in the constructor because the task needs the activity, the
		// search UI and the list view.
		init();
	}
	
	private void init() {
		// Each call builds a new task because an AsyncTask instance can run only once; an empty
		// search text later becomes "no filter".
		new InitializeLocalPlacesTask().execute(etSearchText.getText().toString());
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
		// The adapter hands back the row map made by createItem; its rowid string is parsed into
		// the long "id" argument of the detail fragment.
		Map<String, String> localPlace = (Map)parent.getAdapter().getItem(position);
		TimedFragment f = new LocalPlaceDetailFragment();
		Bundle args = new Bundle();
		args.putLong("id", Long.parseLong(localPlace.get(ITEM_ROWID)));
		f.setArguments(args);
		// With no activity, or one that is not a FragmentLauncher, the tap only clears focus.
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity)activity).addFragment(LocalPlacesListFragment.this, f);
		}
		parent.clearFocus();
	}
	
	@Override
	public void filterList() {
		// Refiltering reruns the whole load with the current search text and replaces the adapter.
		init();
	}
	
	/**
	 * A "subtype" parameter wins over "type" and always opens this list; the other two branches
	 * decide by counting rows in localPlaces.
	 */
	public static TimedFragment handleLocalPlacesFragmentAction(Context ctx, HashMap<String,String> parameters) {
		TimedFragment fragment = null;
		Bundle args = new Bundle();
		if(parameters.containsKey("subtype")) {	
			fragment = new LocalPlacesListFragment();
			args.putString("subtype", parameters.get("subtype"));
			fragment.setArguments(args);
		} else if (parameters.containsKey("type")) {
			SQLiteDatabase db = FMDatabase.getDatabase(ctx);
			// Counts the type's non-null subtypes, ignoring case. More than one shows the categories
			// screen; otherwise the flat list opens directly.
			Cursor count = db.rawQuery("SELECT COUNT(DISTINCT upper(subtype)) FROM localPlaces WHERE type = ?", new String[] { parameters.get("type") });
			count.moveToNext();
			// For example, subtypes "Cafe" and "CAFE" count as one, so the list opens; "Cafe" and
			// "Bar" count as two, so the categories screen opens.
			if(count.getInt(0) > 1) {
				fragment = new LocalPlaceCategoriesFragment();
			} else {
				fragment = new LocalPlacesListFragment();
			}
			args.putString("type", parameters.get("type"));
			fragment.setArguments(args);
		} else {
			// No parameters: neither fragment gets arguments here, so a list opened this way
			// covers every place.
			SQLiteDatabase db = FMDatabase.getDatabase(ctx);
			// DISTINCT type skips nulls and, unlike the subtype count above, compares
			// case-sensitively.
			Cursor result = db.rawQuery("SELECT COUNT(DISTINCT(type)) FROM localPlaces", null);
			result.moveToNext();
			if(result.getInt(0) > 1) {
				fragment = new LocalPlaceCategoriesFragment();
			} else {
				fragment = new LocalPlacesListFragment();
			}
		}
		return fragment;
	}

	/**
	 * Flat adapter over row maps whose item id is simply the position; used alone or as one
	 * section inside SeparatedListAdapter.
	 */
	public class LocalBusinessAdapter extends BaseAdapter {

		Context ctx;
		List<Map<String, String>> items;
		
		public LocalBusinessAdapter(Context ctx, List<Map<String, String>> items) {
			this.ctx = ctx;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int index) {
			return items.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			View view;
			ListViewHolder holder; 
			// A new view gets a ListViewHolder stored as its tag, so recycled views skip
			// findViewById; the arrow is loaded only at creation because it is the same on every
			// row.
			if (convertView == null) {
				view = ListUtils.getListLayout(ctx);
				holder = new ListViewHolder();
				holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
				holder.arrow = (ImageView)view.findViewById(R.id.arrow);
				imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ListViewHolder) view.getTag();
			}
			if (items != null) {
				holder.listTitle.setText(items.get(position).get(ITEM_TITLE));
			}
			return view;
		}
		
	}

	/**
	 * One per cursor row, adding type, subtype and rowid to the name and sortText fields the base
	 * class provides.
	 */
	private class SortableLocalPlace extends SortableListData {
		String type;
		String subtype;
		String rowid;

		public SortableLocalPlace(Context ctx) {
			super(ctx);
		}
	}
	
	/**
	 * Produces the adapter to attach, which is null in flat mode when nothing matches.
	 */
	private class InitializeLocalPlacesTask extends AsyncTask<String, Void, ListAdapter> {
		/**
		 * Header text of the section being filled while grouping; null until the first place is
		 * read.
		 */
		String previousCategory;
		@Override
		public void onPreExecute() {
			// Runs on the UI thread, so it may build the search UI; the disclosure size falls back
			// to 16 dp when the metric is missing.
			listMetrics = SyncEngine.getListMetrics(activity, "default");
			tableMetrics = listMetrics.optJSONObject("table");
			rowMetrics = listMetrics.optJSONObject("row");
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
			imageDisplayOptions = ListUtils.getListDisplayImageOptions();
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
			disclosureSize = Utils.dpToPx(activity, tableMetrics.optInt("disclosure-icon-size", 16));
			initSearchUI(listMetrics);
			ImageView disclosure = (ImageView)searchLayout.findViewById(R.id.arrow);
			imageLoader.displayImage(disclosureIconPath, disclosure, imageDisplayOptions);
		}
		@Override
		protected ListAdapter doInBackground(String ... searchText) {
			// The label starts as the localized "Local Places" and is replaced by type, then
			// subtype, so subtype wins: with type "Food" and subtype "Cafe" the title is "Cafe"
			// and the hint is the localized "Search" plus " Cafe".
			String searchType = SyncEngine.localizeString(activity, "Local Places", "Local Places", CAPTION_CONTEXT);
			setActionBarTitle(SyncEngine.localizeString(activity, "Local Places", "Local Places", CAPTION_CONTEXT));
			// Cleared on every run so the query sees only the current arguments.
			type = null;
			subtype = null;
			Bundle args = getArguments();
			if(args != null && args.containsKey("type")) {
				type = args.getString("type");
				setActionBarTitle(type);
				searchType = type;
			}
			if(args != null && args.containsKey("subtype")) {
				subtype = args.getString("subtype");
				setActionBarTitle(subtype);
				searchType = subtype;
			}
			setSearchBoxHint(SyncEngine.localizeString(activity, "Search", "Search") + " " + searchType);
			return setupLocalPlaceList(searchText[0]);
		}
		
		public Map<String, String> createItem(String title, String rowid) {
			Map<String, String> item = new HashMap<String, String>();
			item.put(ITEM_TITLE, title);
			item.put(ITEM_ROWID, rowid );
			return item;
		}
		
		/**
		 * False for the first place, while previousCategory is null, and for a repeated category;
		 * a null category after a non-null one counts as new.
		 */
		private boolean isPlaceInNewCategory(String category) {
			return previousCategory != null && !previousCategory.equals(category);
		}
		
		/**
		 * Chooses the query by the filter (subtype, then type, then none) and by what the table
		 * holds, and sets useTypes and useSubtypes to match; columns are always _id, name,
		 * sortText, then type and subtype when selected, read by index in setupLocalPlaceList.
		 */
		private Cursor getLocalPlacesCursor(String constraint) {
			Cursor localPl;
			SQLiteDatabase db = FMDatabase.getDatabase(activity);
			// An empty search is treated like none, so no LIKE clause is added.
			if (constraint != null && constraint.isEmpty()) constraint = null;
			if (subtype != null) {
				// This probe checks whether any row in the whole table has both a non-empty type
				// and subtype, not only rows of the current subtype.
				String subtypeSQL = "SELECT DISTINCT  type, subtype FROM localPlaces WHERE type IS NOT NULL AND type != '' AND subtype IS NOT NULL AND subtype != '' LIMIT 1";
				if (FMDatabase.queryHasResults(activity, subtypeSQL, null)) {
					if (constraint != null) {
						// The constraint is wrapped in % for a substring match, and SQLite's LIKE
						// ignores ASCII case, so "caf" matches "Blue Cafe".
						localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, sortText, type, subtype FROM localPlaces WHERE subtype = ? AND name LIKE ? ORDER BY type, subtype, sortText", new String[] { subtype, "%" + constraint + "%" });
					} else {
						localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, sortText, type, subtype FROM localPlaces WHERE subtype = ? ORDER BY type, subtype, sortText", new String[] { subtype });
					}
					useTypes = true;
					useSubtypes = true;
				} else {
					if (constraint != null) {
						localPl = db.rawQuery("SELECT DISTINCT rowid as _id, name, sortText, type FROM localPlaces WHERE subtype = ? AND name LIKE ? ORDER BY type, sortText, upper(name)", new String[] { subtype, "%" + constraint + "%" });
					} else {
						localPl = db.rawQuery("SELECT DISTINCT rowid as _id, name, sortText, type FROM localPlaces WHERE subtype = ? ORDER BY type, sortText, upper(name)", new String[] { subtype });
					}
					useTypes = true;
				}
			} else if (type != null) {
				// Same table-wide probe as in the subtype branch; if it fails, the next probe
				// checks for any non-empty type.
				String typeSQL = "SELECT DISTINCT type, subtype FROM localPlaces WHERE type IS NOT NULL AND type != '' AND subtype IS NOT NULL AND subtype != '' LIMIT 1";
				if (FMDatabase.queryHasResults(activity, typeSQL, null)) {
					if (constraint != null) {
						localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, sortText, type, subtype FROM localPlaces WHERE type = ? AND name LIKE ? ORDER BY type, subtype, sortText", new String[] { type, "%" + constraint + "%" });
					} else {
						localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, sortText, type, subtype FROM localPlaces WHERE type = ?\t ORDER BY type, subtype, sortText", new String[] { type });
					}
					useTypes = true;
					useSubtypes = true;
				} else if (FMDatabase.queryHasResults(activity, "SELECT type FROM localPlaces WHERE type IS NOT NULL AND type != '' LIMIT 1", null)) {
					if (constraint != null) {
						localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, sortText, type FROM localPlaces WHERE type = ? AND name LIKE ? ORDER BY type, sortText, upper(name)", new String[] { type, "%" + constraint + "%" });
					} else {
						localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, sortText, type FROM localPlaces WHERE type = ? ORDER BY type, sortText, upper(name)", new String[] { type });
					}
					useTypes = true;
				} else {
					// When no row has a type, the type argument is not used and all places
					// matching the search are listed flat.
					if (constraint != null) {
						localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, sortText FROM localPlaces WHERE name LIKE ? ORDER BY sortText, upper(name)", new String[] { "%" + constraint + "%" });
					} else {
						localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, sortText FROM localPlaces ORDER BY sortText, upper(name)", null);
					}
				}
			} else {
				// With no filter, the same probes decide between two-level headers, type headers
				// and a flat list over the whole table.
				String allSubtypeSQL = "SELECT type, subtype FROM localPlaces WHERE type IS NOT NULL AND type != '' AND subtype IS NOT NULL AND subtype != '' LIMIT 1";
				if (FMDatabase.queryHasResults(activity, allSubtypeSQL, null)) {
					if(constraint != null) {
						localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, sortText, type, subtype FROM localPlaces WHERE name LIKE ? ORDER BY type, subtype, sortText", new String[] { "%" + constraint + "%" });
					} else {
						localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, sortText, type, subtype FROM localPlaces ORDER BY type, subtype, sortText", null);
					}
					useTypes = true;
					useSubtypes = true;
				} else if (FMDatabase.queryHasResults(activity, "SELECT DISTINCT  type FROM localPlaces WHERE type IS NOT NULL AND type != '' LIMIT 1", null)) {
					if(constraint != null) {
						localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, sortText, type FROM localPlaces WHERE name LIKE ? ORDER BY type, sortText, upper(name)", new String[] { "%" + constraint + "%" });
					} else {
						localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, sortText, type FROM localPlaces ORDER BY type, sortText, upper(name)", null);
					}
					useTypes = true;
				} else {
					if(constraint != null) {
						localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, sortText FROM localPlaces WHERE name LIKE ? ORDER BY sortText, upper(name)", new String[] { "%" + constraint + "%" });
					} else {
						localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, sortText FROM localPlaces ORDER BY sortText, upper(name)", null);
					}
				}
			}
			return localPl;
		}
		
		/**
		 * Copies the cursor into memory, then cuts consecutive rows into sections; this works
		 * because each grouped query orders by type (and subtype), so equal headers are adjacent.
		 */
		private ListAdapter setupLocalPlaceList(String constraint) {
			ListAdapter adapter = null;
			List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
			SortableLocalPlace localPlace;
			resetPreviousSection();
			Cursor localPl = getLocalPlacesCursor(constraint);
			ArrayList<SortableLocalPlace> sortedLocalPlaces = new ArrayList<SortableLocalPlace>();
			while (localPl.moveToNext()) {
				localPlace = new SortableLocalPlace(activity);
				localPlace.rowid = localPl.getString(0);
				localPlace.name = localPl.getString(1);
				localPlace.sortText = localPl.getString(2);
				if (!localPl.isNull(3)) localPlace.type = localPl.getString(3);
				if (!localPl.isNull(4)) localPlace.subtype = localPl.getString(4);
				sortedLocalPlaces.add(localPlace);
			}
			// Closed once every row has been copied into sortedLocalPlaces.
			localPl.close();
			int position = 2;
			SortableLocalPlace place;
			String currentCategory;
			if (useTypes && useSubtypes) {
				adapter = new SeparatedListAdapter(activity);
				if (!sortedLocalPlaces.isEmpty()) {
					place = sortedLocalPlaces.get(0);
					// The header is "type - subtype", or the type alone when subtype is null.
					currentCategory = (place.subtype == null)? place.type: place.type + " - " + place.subtype;
					tempList.add(createItem(place.name, place.rowid));
					previousCategory = currentCategory;
					for (int i = 1; i < sortedLocalPlaces.size(); i++) {
						place = sortedLocalPlaces.get(i);
						currentCategory = (place.subtype == null)? place.type: place.type + " - " + place.subtype;
						// For rows (Food, Bar, C), (Food, Cafe, A), (Food, Cafe, B), the header
						// changes at A, so "Food - Bar" with [C] is added and a new list starts;
						// "Food - Cafe" with [A, B] is added after the loop.
						if (isPlaceInNewCategory(currentCategory)) {
							((SeparatedListAdapter)adapter).addSection(previousCategory, new LocalBusinessAdapter(activity, tempList));
							tempList = new LinkedList<Map<String, String>>();
							position++;
						}
						previousCategory = currentCategory;
						tempList.add(createItem(place.name, place.rowid));
						position++;
					}
					((SeparatedListAdapter)adapter).addSection(previousCategory, new LocalBusinessAdapter(activity, tempList));
				}
			} else if (useTypes && !useSubtypes) {
				// Same cutting as above but keyed on type alone; with no rows, both grouped modes
				// return an adapter with no sections.
				adapter = new SeparatedListAdapter(activity);
				if (!sortedLocalPlaces.isEmpty()) {
					place = sortedLocalPlaces.get(0);
					currentCategory = place.type;
					tempList.add(createItem(place.name, place.rowid));
					previousCategory = currentCategory;
					for (int i = 1; i < sortedLocalPlaces.size(); i++) {
						place = sortedLocalPlaces.get(i);
						currentCategory = place.type;
						if (isPlaceInNewCategory(currentCategory)) {
							((SeparatedListAdapter)adapter).addSection(previousCategory, new LocalBusinessAdapter(activity, tempList));
							tempList = new LinkedList<Map<String, String>>();
							position++;
						}
						previousCategory = currentCategory;
						tempList.add(createItem(place.name, place.rowid));
						position++;
					}
					((SeparatedListAdapter)adapter).addSection(previousCategory, new LocalBusinessAdapter(activity, tempList));
				}
			} else {
				// Flat mode returns a plain LocalBusinessAdapter, or null when there are no rows.
				if (!sortedLocalPlaces.isEmpty()) {
					for (int i = 0; i < sortedLocalPlaces.size(); i++) {
						place = sortedLocalPlaces.get(i);
						tempList.add(createItem(place.name, place.rowid));
					}
					adapter = new LocalBusinessAdapter(activity, tempList);
				}
			}
			return adapter;
		}
		
		@Override
		public void onPostExecute(ListAdapter adapter) {
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			// The separator colour string goes through Color.parseColor and its thickness is
			// converted from dp to pixels.
			if (rowMetrics.has("separator")) {
				JSONObject separator = rowMetrics.optJSONObject("separator");
				ColorDrawable color = new ColorDrawable(Color.parseColor(separator.optString("color")));
				lv.setDivider(color);
				lv.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));
			}
			if (tableMetrics != null) {
				JSONObject padding = tableMetrics.optJSONObject("padding");
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Table padding top and bottom become the list's vertical margins.
				layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
				lv.setLayoutParams(layoutParams);
				lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
			}
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(LocalPlacesListFragment.this);
			// Restores the inherited scrollPosition so a reload keeps the list near where it was.
			lv.setSelectionFromTop(scrollPosition, 0);
			
			helpManager.trigger("ch_tmpl_local_places_list");
			initializationComplete();
		}
	}
}
