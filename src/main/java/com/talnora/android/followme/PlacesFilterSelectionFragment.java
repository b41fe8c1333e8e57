/*
 * Shows a one- or two-level list of exhibitor categories that the user picks as a filter:
 * top-level categories when parentId is "0", otherwise the children of one parent. A background
 * task reads the fragment arguments, list metrics and the saved choice from the "FM_Filters"
 * preferences, then loads the matching categories after a leading "No Category" row. onPostExecute
 * attaches the adapter on the UI thread. A tap stores the row as the primary or secondary
 * category, redraws the checkmarks, can open a nested fragment for subcategories, and broadcasts
 * UPDATE_EXHIBITOR_FILTER.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.orshow.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PlacesFilterSelectionFragment extends TimedFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "PlacesFilterSelectionFragment";
	
	/**
	 * Action of the local broadcast sent after every tap, once the new choice is committed.
	 */
	public static final String UPDATE_EXHIBITOR_FILTER = "updateExhibitorFilter";
	
	/**
	 * Preference keys holding the chosen category rowid as an int, where -1 means no category.
	 */
	public static final String PRIMARY_CATEGORY = "FMPrimaryCategory";
	public static final String SECONDARY_CATEGORY = "FMSecondaryCategory";
	
	/**
	 * "0" selects the top level; the "parentId" argument replaces it for a sublist.
	 */
	String parentId = "0";
	/**
	 * Rowid drawn with a checkmark; its -1 default matches the "No Category" row, so that row is
	 * checked when nothing is saved.
	 */
	int previouslySelectedRowId = -1;
	
	String captionContext;
	
	JSONObject listMetrics;
	JSONObject tableMetrics;
	JSONObject rowMetrics;
	
	List<Category> categoryList;
	
	ListAdapter adapter = null;
	
	public PlacesFilterSelectionFragment() {
        fragmentTag = TAG;
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		disableCustomBackground();
        return onCreateView(inflater, container, savedInstanceState, R.layout.filter_selection);
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Filters");
		init();
	}
	
	private void init() {
		new InitializeFilterSelectionTask().execute();
	}
	
	private class InitializeFilterSelectionTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			Bundle bundle = getArguments();
			if (bundle != null) {
				if (bundle.containsKey("context")) {
					captionContext = bundle.getString("context");
				}
				if (bundle.containsKey("parentId")) {
					parentId = bundle.getString("parentId", "0");
				}
			}
			
			setActionBarTitle(SyncEngine.localizeString(activity, "Category Filter", "Category Filter", captionContext));
			
			listMetrics = SyncEngine.getListMetrics(activity, "default");
			tableMetrics = listMetrics.optJSONObject("table");
			rowMetrics = listMetrics.optJSONObject("row");
			SharedPreferences myPrefs = ShellUtils.getSharedPreferences(activity, "FM_Filters",Context.MODE_PRIVATE);
			previouslySelectedRowId = -1;
			// The level decides the key: the top level reads the primary choice and a sublist
			// reads the secondary one.
			if ("0".equals(parentId) && myPrefs.contains(PRIMARY_CATEGORY)) {
				previouslySelectedRowId = myPrefs.getInt(PRIMARY_CATEGORY, -1);
			} else if (!"0".equals(parentId) && myPrefs.contains(SECONDARY_CATEGORY)) {
				previouslySelectedRowId = myPrefs.getInt(SECONDARY_CATEGORY, -1);
			}
			
			categoryList = new ArrayList<Category>();
			
			// Always the first row, so the list is never empty even when the query fails or
			// returns nothing.
			Category noneCat = new Category();
			noneCat.name = SyncEngine.localizeString(activity, "No Category", "No Category", captionContext);
			noneCat.rowid = -1;
			categoryList.add(noneCat);
			
			Cursor cursor = null;
			
			try {
				// Lists only visible categories under parentId that have exhibitors, ordered by
				// sortText and then by name without regard to case; an exception is printed and
				// leaves only the rows added so far.
				cursor = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid as _id, name FROM categories WHERE parentId = ? AND exhibitorCount > 0 AND hide = 0 ORDER BY sortText, upper(name)", new String[]{parentId});
				
				while (cursor.moveToNext()) {
					Category category = new Category();
					category.rowid = cursor.getLong(0);
					category.name = cursor.getString(1);
					categoryList.add(category);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			
			// Built here, but it is attached in onPostExecute because views may only be touched on
			// the UI thread.
			adapter = new ExhibitorCategoryAdapter();
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void response) {
			ListView schedList = (ListView)parentView.findViewById(R.id.category_list);
			schedList.setAdapter(adapter);
			schedList.setOnItemClickListener(PlacesFilterSelectionFragment.this);
			
			helpManager.trigger("ch_tmpl_places_exhibitor_categories");
		}
		
	}
	
	private class ExhibitorCategoryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return categoryList.size();
		}
		@Override
		public Object getItem(int pos) {
			return categoryList.get(pos);
		}
		@Override
		public long getItemId(int pos) {			
			// The category rowid doubles as the item id, so the "No Category" row reports -1.
			return categoryList.get(pos).rowid;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ListViewHolder holder;

			Category category = categoryList.get(position);
			
			// A new row layout is inflated only when there is no recycled view; the holder cached
			// in its tag saves repeated findViewById calls.
			if (convertView == null) {
				holder = new ListViewHolder();

				view = ListUtils.getListLayout(activity);
				holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
				holder.arrow = (ImageView) view.findViewById(R.id.arrow);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ListViewHolder) view.getTag();
			}
			
			holder.listTitle.setText(category.name);
			if (category.rowid == previouslySelectedRowId) {
				holder.arrow.setImageResource(R.drawable.checked);
			} else {
				holder.arrow.setImageResource(R.drawable.unchecked);
			}

			return view;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> listView, View view, final int pos, long id) {
		SharedPreferences myPrefs = ShellUtils.getSharedPreferences(activity, "FM_Filters", Context.MODE_PRIVATE);
		final SharedPreferences.Editor prefsEditor = myPrefs.edit();
		
		Category category = categoryList.get(pos);
		// Comparing before overwriting tells whether the tap repeats the current choice; the long
		// rowid is narrowed to int to match the field.
		boolean previouslySelected = previouslySelectedRowId == (int)category.rowid;
		previouslySelectedRowId = (int)category.rowid;
		// Setting the adapter again makes the list rebuild its rows, so the checkmark moves to the
		// tapped row.
		updateList();
		
		if ("0".equals(parentId)) {
			// A new primary choice resets the secondary one to -1, because the old subcategory
			// belonged to another parent; repeating the same tap keeps it.
			if (!previouslySelected) {
				prefsEditor.putInt(PRIMARY_CATEGORY, previouslySelectedRowId);
				prefsEditor.putInt(SECONDARY_CATEGORY, -1);
			}
			// The "No Category" row (-1) never opens a sublist.
			if (category.rowid > -1) {
				Cursor c = null;
				boolean hasCategories = false;
				try {
					// LIMIT 1 turns the query into an existence check for visible children of the
					// tapped category, using the same filter as the list query.
					c = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid as _id FROM categories WHERE parentId = ? AND exhibitorCount > 0 AND hide = 0 LIMIT 1", new String[]{Integer.toString(previouslySelectedRowId)});
					hasCategories = c.moveToFirst();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (c != null) {
						c.close();
					}
				}
				
				// The nested fragment gets the tapped rowid as its parentId and the same caption
				// context, so its taps are stored under SECONDARY_CATEGORY.
				if (hasCategories) {
					Bundle args = new Bundle();
					args.putString("parentId", Integer.toString(previouslySelectedRowId));
					args.putString("context", captionContext);
					PlacesFilterSelectionFragment fragment = new PlacesFilterSelectionFragment();
					fragment.setArguments(args);
					addFragment(fragment);
				}
			}
		} else { 
			// At a sublevel the secondary key is written on every tap, including a repeat.
			prefsEditor.putInt(SECONDARY_CATEGORY, previouslySelectedRowId);
		}

		// commit writes synchronously, so the new values are stored before the broadcast goes out.
		prefsEditor.commit();
		updateExhibitorFilter();
	}
 
	
	public void updateExhibitorFilter() {
		Intent intent = new Intent(UPDATE_EXHIBITOR_FILTER);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}
	
	protected void updateList() {
		ListView schedList = (ListView) parentView.findViewById(R.id.category_list);
    	schedList.setAdapter(adapter);
	}

	/**
	 * Returns true when at least one visible top-level category with exhibitors exists, using the
	 * same conditions as the top-level list.
	 */
	public static boolean hasCategories(Context context) {
		return FMDatabase.queryHasResults(context, "SELECT rowid as _id, name FROM categories WHERE parentId = ? AND exhibitorCount > 0  AND hide = 0 LIMIT 1", new String[]{"0"});
	}
	
	/**
	 * One list row: the display name and the database rowid, which is -1 for the "No Category"
	 * row.
	 */
	private class Category {
		String name;
		long rowid;
	}
}
