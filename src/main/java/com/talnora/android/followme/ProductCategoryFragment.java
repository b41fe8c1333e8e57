/*
 * Shows one level of a product category tree from the productCategories table and lets the user
 * drill down through it. The "categories" argument holds the path of chosen parent names, and its
 * length picks the listed column: an empty path lists level1, one name lists level2, two names
 * list level3. An AsyncTask started from onActivityCreated reads the arguments and sets titles on
 * the UI thread, loads menu metrics and the category cursor in the background, then binds the list
 * and styles the header and the "All" row. Tapping a row opens either a deeper instance of this
 * fragment or a ProductsListFragment, and the "All" row opens ProductsListFragment for the current
 * path.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.orshow.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProductCategoryFragment extends TimedFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	public static final String TAG = "ProductCategoryFragment";
	private static final String CAPTION_CONTEXT = "Products";
	/**
	 * Parent category names, outermost first, and empty at the top level. It is assigned in
	 * onPreExecute, so the click handlers and the background query both depend on the task having
	 * started.
	 */
	private ArrayList<String> categories;
	private DisplayImageOptions imageDisplayOptions;
	private ImageLoader imageLoader;
	JSONObject menuMetrics;
	JSONObject tableMetrics;
	JSONObject rowMetrics;
	/**
	 * First visible row saved in onPause. onPostExecute restores it once and then resets it to
	 * zero, so a later load starts at the top.
	 */
	int scrollPosition = 0;
	String disclosureIconPath;
	
	public ProductCategoryFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.menu_layout);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Product Categories");
		init();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		// Saved so that a later onPostExecute, which installs a new adapter, can return the list
		// to this row.
		scrollPosition = lv.getFirstVisiblePosition();
	}

	protected void init() {
		new InitializeFragmentTask().execute();
	}
	
	// Onclick for all button
	@Override
	public void onClick(View v) {
		Fragment f = new ProductsListFragment();
		Bundle args = new Bundle();
		// At the top level the path is empty, so the arguments carry no "categories" key at all.
		if (categories.size() > 0){
			args.putSerializable("categories", categories);
		}
		f.setArguments(args);
	
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity)activity).addFragment(this,f);
		}
	}
	
	/**
	 * Builds a query for the next level down, at column index size + 1, binding each known parent
	 * name to its column with a placeholder. GROUP BY makes each distinct name appear once. For
	 * example, ["Tools"] gives "SELECT rowId as _id, level2 FROM productCategories WHERE level1 =
	 * ? AND level2 IS NOT NULL GROUP BY level2" with "Tools" as the argument.
	 */
	public static Cursor getCategoriesCursor(Context ctx, ArrayList<String> categories){	
		int level = categories.size() + 1;
		StringBuilder query = new StringBuilder(
				"SELECT rowId as _id, level" +
				level + 
				" FROM productCategories WHERE " +
				"level1 ");
		ArrayList<String> selectionArgs = new ArrayList<String>();
		if (categories.size() > 0){
			query.append("= ? AND level2 ");
			selectionArgs.add(categories.get(0));
		}
		if (categories.size() > 1){
			query.append("= ? AND level3 ");
			selectionArgs.add(categories.get(1));
		}
		// The listed column has no equality filter and only has to be non-null. With an empty path
		// this yields "level1 IS NOT NULL GROUP BY level1".
		query.append("IS NOT NULL GROUP BY level" + level);
		
		return FMDatabase.getDatabase(ctx).rawQuery(query.toString(), selectionArgs.toArray(new String[selectionArgs.size()]));
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long rowId) {
		// Looks up the clicked row's name at the current level, using the rowId the list reports
		// for the tapped item.
		String query = "SELECT level" +
				(categories.size() + 1) +
				" FROM productCategories WHERE rowId = ? AND level" + 
				(categories.size() + 1) +
				" IS NOT NULL";
		Cursor categoryName = FMDatabase.getDatabase(activity).rawQuery(query, new String[] {Long.toString(rowId)});
		if (categoryName.moveToFirst()){
			ArrayList<String> newCategories = new ArrayList<String>(categories);
			newCategories.add(categoryName.getString(0));
			// Stays null when the new path already has three names, which sends the user straight
			// to the product list.
			Cursor next = null;
			// Checks whether the extended path has any child at the next level. This decides
			// between drilling deeper and showing products.
			if (newCategories.size() == 1){
				next = FMDatabase.getDatabase(activity).rawQuery("SELECT level2 FROM productCategories WHERE level1 = ? AND level2 IS NOT NULL", new String[] {newCategories.get(0)});
			} else if (newCategories.size() == 2){
				next = FMDatabase.getDatabase(activity).rawQuery("SELECT level3 FROM productCategories WHERE level1 = ? AND level2 = ? AND level3 IS NOT NULL", new String[] {newCategories.get(0), newCategories.get(1)});
			}			
			if (next != null && next.moveToFirst() && !next.isNull(0)){
				Fragment f = new ProductCategoryFragment();
				Bundle args = new Bundle();
				args.putSerializable("categories", newCategories);
				f.setArguments(args);
				
				if (activity != null &&activity instanceof FragmentLauncher) {
					((PanesActivity)activity).addFragment(this,f);
				}
			} else {
				Fragment f = new ProductsListFragment();
				Bundle args = new Bundle();
				args.putSerializable("categories", newCategories);
				f.setArguments(args);
			
				if (activity != null &&activity instanceof FragmentLauncher) {
					((PanesActivity)activity).addFragment(this,f);
				}
			}
			// Both cursors are closed here, after navigation, since neither is handed to an
			// adapter.
			if (next != null) next.close();
		}
		categoryName.close();
	}
	
	private class InitializeFragmentTask extends AsyncTask<Void, Void, Cursor> {
		@Override
		public void onPreExecute() {
			// Runs on the UI thread before doInBackground, so categories is filled in before the
			// background query reads it.
			setActionBarTitle(SyncEngine.localizeString(activity, "Product Categories", "Product Categories", CAPTION_CONTEXT));
			categories = new ArrayList<String>();
			Bundle extras = getArguments();
			if (extras != null && extras.containsKey("categories")) {
				categories = extras.getStringArrayList("categories");
				// Joins the path with ", ", so ["Tools", "Saws"] becomes "Tools, Saws". The
				// single-name branch gives the same result as the loop would.
				String allCats = "";
				if (categories.size() == 1){
					allCats = categories.get(0);
				} else {
					for (int i = 0; i < categories.size(); i++){
						allCats += categories.get(i);
						if (i < categories.size() - 1){
							allCats += ", ";
						}
					}
				}		
				TextView all = (TextView) findViewById(R.id.allExhibitorsButton);
				all.setText(SyncEngine.localizeString(activity, "All") + " " + allCats);
			}
		}
		
		@Override
		protected Cursor doInBackground(Void... params) {
			// Loads the "default" menu metrics. The row metrics supply the name of the theme
			// variable for the disclosure icon, which is resolved to a URL.
			menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
			tableMetrics = menuMetrics.optJSONObject("table");
			rowMetrics = menuMetrics.optJSONObject("row");
        	// Initializes the shared ImageLoader singleton with the default configuration before
        	// onPostExecute uses it.
        	imageLoader = ImageLoader.getInstance();
	        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
	        imageDisplayOptions = ListUtils.getListDisplayImageOptions();
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));
			
			return getCategoriesCursor(activity, categories);
		}
		
		@Override
		public void onPostExecute(Cursor c) {
			// Runs on the UI thread with the cursor from getCategoriesCursor and makes this
			// fragment the handler for item clicks.
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);			
			lv.setAdapter(new MenuCursorAdapter(activity, c, disclosureIconPath));
			lv.setOnItemClickListener(ProductCategoryFragment.this);
			if (scrollPosition > 0){
				lv.setSelectionFromTop(scrollPosition, 0);
				scrollPosition = 0;
			}
			// Styles the "All" row like a menu row and gives it a localized title and the
			// disclosure icon. Clicks on it go to onClick.
			LinearLayout all = (LinearLayout) parentView.findViewById(R.id.allButton);
			LinearLayout.LayoutParams menuLayoutPrams;  
			// Reuses the view's existing parameters when present, so that applyMenuLayout adjusts
			// those instead of replacing them.
			if (all.getLayoutParams() != null) {  
				menuLayoutPrams = (LinearLayout.LayoutParams) all.getLayoutParams();  
		    } else {  
		    	menuLayoutPrams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);	    
		    }  
			ListUtils.applyMenuLayout(activity, all, menuLayoutPrams);
			TextView title = (TextView) all.findViewById(R.id.list_complex_title);
			title.setText(SyncEngine.localizeString(activity, "All %%Products%%", "All %%Products%%", CAPTION_CONTEXT));
			all.setOnClickListener(ProductCategoryFragment.this);
			ImageView disclosureIcon = (ImageView)all.findViewById(R.id.arrow);
			imageLoader.displayImage(disclosureIconPath, disclosureIcon, imageDisplayOptions);
			
			RelativeLayout groupsHeader = (RelativeLayout) findViewById(R.id.groupsHeader);
			LinearLayout.LayoutParams layoutParams;
			if (groupsHeader.getLayoutParams() != null) {  
				layoutParams = (LinearLayout.LayoutParams) groupsHeader.getLayoutParams();  
		    } else {  
		    	layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);	    
		    }
			ListUtils.applyMenuHeaderLayout(activity, groupsHeader, layoutParams);
			int verticalPadding = ListUtils.getVerticalMenuMargins(activity);
			// Horizontal header margins come from the item-container padding, and the top and
			// bottom margins come from the shared vertical menu margin.
			JSONObject padding = menuMetrics.optJSONObject("item-container").optJSONObject("padding"); 
			layoutParams.setMargins(padding.optInt("left"), verticalPadding, padding.optInt("right"), verticalPadding);
			groupsHeader.setLayoutParams(layoutParams);
			TextView browse = (TextView) findViewById(R.id.list_header_title);
			browse.setText(SyncEngine.localizeString(activity, "Browse by %%Category%%", "Browse by %%Category%%", CAPTION_CONTEXT));
			
			ListUtils.setMenuRowSeparator(activity, lv, rowMetrics);
			helpManager.trigger("ch_tmpl_products_menu");
		}
	}
}
