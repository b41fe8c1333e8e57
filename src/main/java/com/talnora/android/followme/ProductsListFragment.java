/*
 * Shows a searchable list of products from the local database, narrowed by an optional category
 * path of up to three levels, by search keywords and by the user's bookmarks. init runs once the
 * activity exists: it reads the arguments and list metrics, prepares the image loader and theme
 * icons, and ends by calling filterList. filterList runs RefreshProductsListTask, which reads rows
 * through getProductsCursor, sorts them and groups them into sections, one ProductListAdapter per
 * section, inside a SeparatedListAdapter. The same task loads the bookmark set and the translated
 * product and exhibitor names into fields that getView reads later. A local "productUpdated"
 * broadcast reloads only the bookmark set and redraws the rows. The scroll position is saved in
 * onPause and onItemClick and restored in onResume.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProductsListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "ProductListFragment";
	/**
	 * Static, so it is shared by every instance; init sets it and the refresh task uses it to pick
	 * translations.
	 */
	private static String language;
	/**
	 * Local drawables for the action bar filter button; the "List" string fields hold theme URLs
	 * for the star shown in each row.
	 */
	int bookmarkIconPath = R.drawable.android_star_unfilled_white;
	String bookmarkIconPathList; 
	int bookmarkIconActivePath = R.drawable.android_star_filled_white;
	String bookmarkIconActivePathList;
	String disclosureIconPath;
	boolean filterFavorites = false;
	protected ImageView filterMenuItem;
	/**
	 * Holds product serverIds. Background tasks replace the whole list, and a row's star click
	 * adds or removes one entry.
	 */
	ArrayList<String> bookmarked = new ArrayList<String>();
	ArrayList<String> categories;
	/**
	 * Keyed by product rowid as a decimal string; exhibitorNames is keyed by exhibitorId.
	 */
	Map<String, String> productNames = new HashMap<String, String>();
	Map<String, String> exhibitorNames = new HashMap<String, String>();
	JSONObject listMetrics;
	JSONObject tableMetrics;
	JSONObject rowMetrics;
	DisplayImageOptions defaultOptions;
	DisplayImageOptions productOptions;
	ImageLoader imageLoader;
	int imageSize;
	/**
	 * First visible list position, saved before leaving and restored on resume; 0 means the top,
	 * so nothing is restored.
	 */
	int index = 0;

	public ProductsListFragment() {
		fragmentTag = TAG;
	}
	
	/**
	 * Chooses the fragment for a product link, or returns null. With category1="A" and
	 * category2="B" the path has two levels, so subcategories are queried: a non-null first column
	 * opens a ProductCategoryFragment to drill deeper, otherwise the product list. With no
	 * category keys, categories win if any exist, then the list if any product exists, else null.
	 */
	public static TimedFragment handleProductAction(Context ctx, HashMap<String, String> parameters) {
		TimedFragment fragment = null;
    	if (parameters.containsKey("category1")) {
    		ArrayList<String> categories = new ArrayList<String>();
			categories.add(parameters.get("category1"));
			if (parameters.containsKey("category2"))
				categories.add(parameters.get("category2"));
			if (parameters.containsKey("category3"))
				categories.add(parameters.get("category3"));

			// Below a third level there is no deeper category to look for.
			Cursor c = categories.size() < 3 ? ProductCategoryFragment.getCategoriesCursor(ctx, categories) : null;
			// A first row whose first column is null counts as no deeper level, so the list is
			// opened.
			if (c != null && c.moveToFirst() && !c.isNull(0)) {
				fragment = new ProductCategoryFragment();
			} else {
				fragment = new ProductsListFragment();
			}
			if (c != null) c.close();
			// Both fragment types get the same "categories" argument; init reads it back with
			// getStringArrayList.
			Bundle b = new Bundle();
			b.putSerializable("categories", categories);
			fragment.setArguments(b);
    	} else {
    		if (FMDatabase.queryHasResults(ctx, "SELECT rowId FROM productCategories", null)) {
    			fragment = new ProductCategoryFragment();
    		} else {
    			// LIMIT 0,1 fetches at most one row, only to test that a product exists.
    			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM products LIMIT 0,1", null);
    			if (c.moveToFirst()) {
    				c.close();
    				fragment = new ProductsListFragment();
    			}
    		}
    	}
		return fragment;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Products");
		// Registered here and removed only in onDestroy, so updates also arrive while the fragment
		// is paused.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
				new IntentFilter("productUpdated"));
		init();	
	}
	
	@Override
    public void onPause() {
	    super.onPause();
	    // Saved here so that onResume can scroll back to the same row.
	    ListView lv = (ListView) parentView.findViewById(android.R.id.list);
        index = lv.getFirstVisiblePosition();
    }
	
	@Override
	public void onResume() {
		super.onResume();
		if (index > 0) {
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			lv.setSelectionFromTop(index, 0);
		}
		initializationComplete();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("productUpdated")) {
				// Only the bookmark set is reloaded; the product rows themselves are not queried
				// again.
				new UpdateProductTask(context).execute();
			}
		}
	};
	
	@Override 
	protected void populateActionBarMenuItems(List<View> menuItems) {
	    // The button is rebuilt each time the menu is populated, and its icon is taken from
	    // filterFavorites so the on or off state is kept.
	    filterMenuItem = new ImageView(activity);
	    filterMenuItem.setClickable(true);
	    int filterIcon;
	    if (filterFavorites) {
	        filterIcon = bookmarkIconActivePath;
	    } else {
	        filterIcon = bookmarkIconPath;
	    }
	    filterMenuItem.setImageDrawable(activity.getResources().getDrawable(filterIcon));
	    filterMenuItem.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            // The search text is cleared first so the bookmark view starts without a keyword
	            // filter. filterList reloads in the background, while toggleBookmark swaps the
	            // icon at once.
	            resetSearchText();
	            filterFavorites = !filterFavorites;
	            UserDatabase.logAction(activity, "Products Bookmark View Toggle", filterFavorites ? "ON" : "OFF");
	            filterList();
	            toggleBookmark();
	        }});
	    menuItems.add(filterMenuItem);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListView lv = (ListView) parentView.findViewById(android.R.id.list);
        index = lv.getFirstVisiblePosition();
		TimedFragment f = new ProductDetailFragment();
	    Bundle args = new Bundle();
	    // The detail fragment gets the product's database rowid under "id".
	    args.putLong("id", ((Product) parent.getAdapter().getItem(position)).rowid);
	    f.setArguments(args);
		// Nothing opens unless the activity implements FragmentLauncher; it is then cast to
		// PanesActivity to add the pane.
		if (activity != null && activity instanceof FragmentLauncher)
			((PanesActivity) activity).addFragment(this, f);
	}
	
	protected void init() {
		language = SyncEngine.getLanguage(activity);
		
		Bundle b = getArguments();
		if (b != null && b.containsKey("categories"))
			categories = b.getStringArrayList("categories");
		
		// The title is the deepest category, so ["Tools","Saws"] gives "Saws".
		if (categories != null && categories.size() > 0)
			setActionBarTitle(categories.get(categories.size() - 1));
		else
			setActionBarTitle(SyncEngine.localizeString(activity, "Products"));
		
		listMetrics = SyncEngine.getListMetrics(activity, "default");
		// optJSONObject yields null when a key is absent; tableMetrics is checked below, but its
		// "padding" object is used without a check.
		tableMetrics = listMetrics.optJSONObject("table");
		rowMetrics = listMetrics.optJSONObject("row");
		initSearchUI(listMetrics);
		
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		bookmarkIconPathList = SyncEngine.getThemeResourceUrl(activity, "img-list-item-star");
		bookmarkIconActivePathList = SyncEngine.getThemeResourceUrl(activity, "img-list-item-selected-star");
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
		defaultOptions = ListUtils.getListDisplayImageOptions();
		productOptions = ListUtils.getListDisplayImageOptions(R.drawable.products, R.drawable.products);
		
		setEmptyText(SyncEngine.localizeString(activity, "emptyProducts", "There are no products available at this time."));
		
		// 30dp converted to pixels; getView gives this size to both row images.
		imageSize = Utils.dpToPx(activity, 30);
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		lv.setOnItemClickListener(this);
		ImageView disclosure = (ImageView) parentView.findViewById(R.id.search_layout).findViewById(R.id.arrow);
		imageLoader.displayImage(disclosureIconPath, disclosure, defaultOptions);
		
		if (tableMetrics != null) {
			JSONObject padding = tableMetrics.optJSONObject("padding");
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// The table's top and bottom padding become vertical margins of the list view.
			layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
			lv.setLayoutParams(layoutParams);
			lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
		}
		
		helpManager.trigger("ch_tmpl_products_list");
		// Runs last, so every field the query and the adapter read is already set.
		filterList();
	}
	
	
	/**
	 * Builds one SQL statement whose ? placeholders are bound by params in the order they are
	 * appended. The column order _id, name, image_url, exhibitorId, serverId, sortText must match
	 * the indexes 0 to 5 read in RefreshProductsListTask.
	 */
	private Cursor getProductsCursor() {
		String constraint = getFilterText();
		
		StringBuilder query = new StringBuilder();
		query.append("SELECT DISTINCT p.rowId as _id, p.name, p.image_url, exhibitorId, p.serverId, p.sortText FROM products p ");
		
		boolean searchHandouts = SyncEngine.isFeatureEnabled(activity, "productsSearchHandouts", true);
		// The outer join keeps products that have no handouts; DISTINCT folds the duplicate rows
		// that a product with several handouts would yield.
		if (searchHandouts)
			query.append(	"LEFT OUTER JOIN productHandouts ON productHandouts.productId = p.rowId ");
		
		List<String> params = new ArrayList<String>();
		StringBuilder where = new StringBuilder();
		// The comma adds productCategories as a join. For ["A","B"] the filter is "p.rowId =
		// pc.productId AND pc.level1 = ? AND pc.level2 = ?" with params A, B.
		if (categories != null && !categories.isEmpty()) {
			query.append(", productCategories pc ");
			where.append("p.rowId = pc.productId ");
			if (categories.size() >= 1) {
				where.append("AND pc.level1 = ? ");
				params.add(categories.get(0));
			}
			if (categories.size() >= 2) {
				where.append("AND pc.level2 = ? ");
				params.add(categories.get(1));
			}
			if (categories.size() >= 3) {
				where.append("AND pc.level3 = ?");
				params.add(categories.get(2));
			}
		}
		
		if (constraint != null && constraint.length() > 0) {
			if (where.length() > 0)
				where.append("AND ");

			StringBuilder keywordFilters = new StringBuilder();			
			// "red saw" gives two groups joined by OR, bound as "%RED%" and "%SAW%", so a product
			// matches if any one keyword appears in its name, description or, when enabled, a
			// handout title.
			String[] keywords = constraint.split("\\s");
			for (int i = 0; i < keywords.length; i++) {
				String keyword = keywords[i];
				if (i > 0)
					keywordFilters.append("OR ");

                String keywordParam = "%" + keyword.toUpperCase() + "%";
				keywordFilters.append("(");
				keywordFilters.append("p.name LIKE ? ");
				params.add(keywordParam);
				keywordFilters.append("OR p.description LIKE ? ");
				params.add(keywordParam);
				// Each keyword binds three parameters when handouts are searched, otherwise two;
				// the count must match the placeholders added.
				if (searchHandouts) {
					keywordFilters.append("OR UPPER(productHandouts.title) LIKE ? ");
					params.add(keywordParam);
				}
				keywordFilters.append(") ");
			}

			where.append("(").append(keywordFilters).append(") ");
		}
		
		if (filterFavorites) {
			if (where.length() > 0)
				where.append("AND ");
			
			Cursor favorites = null;
			StringBuilder bookmarks = new StringBuilder();
			try {
				//get bookmarks
				favorites = UserDatabase.getDatabase(activity).rawQuery(
					"SELECT serverId FROM userProductBookmarks WHERE isDeleted IS NOT NULL AND isDeleted <> 1", null);
				while (favorites.moveToNext()) {
					if (bookmarks.length() > 0)
						bookmarks.append(',');
					// One placeholder per bookmark, so three bookmarks give "?,?,?"; their
					// serverIds are bound after any category and keyword params.
					bookmarks.append("?");
					params.add(favorites.getString(0));
				}
			} catch (Exception ex) {
				// A failed bookmark read is reported without stopping the query, which then uses
				// the placeholders gathered so far.
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			} finally {
				if (favorites != null) favorites.close();
			}
			where.append("p.serverId IN ( ");
			where.append(bookmarks);
			where.append(") ");
		}
		
		if (where.length() > 0) {
			query.append("WHERE ");
			query.append(where);
		}
		
		// Rows come ordered by sortText, then by uppercased name.
		query.append("ORDER BY p.sortText, upper(p.name) ");
		
		return FMDatabase.getDatabase(activity).rawQuery(query.toString(), params.toArray(new String[params.size()]));
	}

    @Override
    public void filterList() {
        // Each call starts a new task; its result replaces the list adapter when it finishes.
        new RefreshProductsListTask().execute();
    }
	
	private void toggleBookmark() {
		// The menu button may not be built yet, so the icon is only changed when it exists.
		if (filterMenuItem != null) {
			if (filterFavorites) {
				filterMenuItem.setImageDrawable(activity.getResources().getDrawable(bookmarkIconActivePath));
			} else {
				filterMenuItem.setImageDrawable(activity.getResources().getDrawable(bookmarkIconPath));
			}
		}
	}
	
	/**
	 * One adapter per section; getItemId returns the position within that section, not the
	 * database rowid.
	 */
	private class ProductListAdapter extends BaseAdapter {
		private List<Product> items;
		private Context ctx;
		private ContentDescriptionManager bookmarkButtonCdm;
		
		public ProductListAdapter(Context ctx, List<Product> items) {
			this.ctx = ctx;
			this.items = items;
		}
		
		public int getCount() {
			return items.size();
		}

		public Object getItem(int i) {
			return items.get(i);
		}

		public long getItemId(int i) {
			return i;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ListViewHolder holder;
			// New views are set up once with sizes, the disclosure arrow and a placeholder image;
			// recycled views reuse the holder from their tag.
			if (view == null) {
				view = ListUtils.getListLayout(activity);
				holder = new ListViewHolder();
				
				holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
				holder.listImage = (ImageView) view.findViewById(R.id.button2); 
				holder.listImage2 = (ImageView) view.findViewById(com.facebook.android.R.id.button);
				holder.arrow = (ImageView) view.findViewById(R.id.arrow);
				
				holder.listImage2.setVisibility(View.VISIBLE);
				
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.listImage.getLayoutParams();
                params.width = imageSize;
                params.height = imageSize;
                holder.listImage.setLayoutParams(params);
                
                params = (LinearLayout.LayoutParams) holder.listImage2.getLayoutParams();
                params.width = imageSize;
                params.height = imageSize;
                holder.listImage2.setLayoutParams(params);
                
                imageLoader.displayImage(disclosureIconPath, holder.arrow, defaultOptions);
                
				holder.listImage.setVisibility(View.VISIBLE);
				holder.listImage.setImageResource(R.drawable.products);
				view.setTag(holder);
			} else {
				holder = (ListViewHolder) view.getTag();
			}
			
			final Product item = items.get(position);
			
			// A new description is built on each bind from the title and the bookmark state.
			ContentDescriptionManager cdm = new ContentDescriptionManager(ctx, view);
			String title = item.name;
			
			// A translation for this rowid, when loaded, replaces the name from the products
			// table.
			if (productNames.containsKey(Long.toString(item.rowid))) {
				title = productNames.get(Long.toString(item.rowid));
			}

			holder.listTitle.setText(title);
			cdm.add(title);
			cdm.complete();
			
			Uri url = null;
			// A locally cached copy of the image is preferred; without one the remote URL is
			// shown.
			if (item.imageUrl != null)
				url = ImageCaching.localURLForURL(activity, item.imageUrl, false);
			
			if (url != null) {
				imageLoader.displayImage(url.toString(), holder.listImage, productOptions);
			} else if (item.imageUrl != null) {
				imageLoader.displayImage(item.imageUrl, holder.listImage, productOptions);
			} else {
				imageLoader.displayImage("", holder.listImage, productOptions);
			}

			String subTitleText = null;
			// The caption is the translated exhibitor name and is hidden when there is none.
			if (item.exhibitorId != null && exhibitorNames .containsKey(item.exhibitorId)) {
				subTitleText = exhibitorNames.get(item.exhibitorId);
			}

			if (subTitleText != null && subTitleText.length() > 0) {
				holder.listCaption.setText(subTitleText);
				holder.listCaption.setVisibility(View.VISIBLE);
			} else {
				holder.listCaption.setVisibility(View.GONE);
			}
			
			final ImageView button = holder.listImage2;
			button.setVisibility(View.VISIBLE);
			if (bookmarked.contains(item.serverId)) {
				imageLoader.displayImage(bookmarkIconActivePathList, button, defaultOptions);
				cdm.addBookmarked();
			} else {
				imageLoader.displayImage(bookmarkIconPathList, button, defaultOptions);
				cdm.addNotBookmarked();
			}
			
			// The listener is set again on every bind, so it always holds the product shown in
			// this recycled row.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UserDatabase.toggleProductBookmark(ctx, item.serverId);
					FMPanesActivity.onProductUpdated(activity, item.serverId);
					// The local list is updated by hand after the database toggle, so the star can
					// be redrawn at once without a reload.
					if (bookmarked.contains(item.serverId)) {
						bookmarked.remove(item.serverId);
					} else {
						bookmarked.add(item.serverId);
					}
					setupButtons(ctx, item, button);
					if (bookmarked.contains(item.serverId))
						TimedFragment.speakText("Product Bookmarked");
					else
						TimedFragment.speakText("Product Unbookmarked");
				}
			});
			
			return view;
		}
		
		public void setupButtons(Context ctx, Product item, ImageView button) {
			// One description manager is reused for the star on every click and cleared before it
			// is rebuilt.
			if (bookmarkButtonCdm == null) {
				bookmarkButtonCdm = new ContentDescriptionManager(ctx, button);
			} else { 
				bookmarkButtonCdm.clear();
			}
			if (bookmarked.contains(item.serverId)) {
				imageLoader.displayImage(bookmarkIconActivePathList, button, defaultOptions);
				bookmarkButtonCdm.addBookmarked();
				bookmarkButtonCdm.complete();
				button.invalidate();
			} else {
				imageLoader.displayImage(bookmarkIconPathList, button, defaultOptions);
				bookmarkButtonCdm.addNotBookmarked();
				bookmarkButtonCdm.complete();
				button.invalidate();
			}
		}
	}		
	
	// async task for reloading the bookmarked products
	class UpdateProductTask extends AsyncTask<Void, Void, Void> {		
		Context ctx;
		
		public UpdateProductTask(Context ctx) {
			this.ctx = ctx;
		}
		
		@Override
		public Void doInBackground(Void... params) {
			// The list is replaced on a background thread; onPostExecute then redraws the rows so
			// getView reads the new set.
			bookmarked = UserDatabase.getBookmarkedProducts(ctx);
			return null; 
		}
		@Override
		public void onPostExecute(Void param) {
			// invalidateViews rebinds the visible rows without building a new adapter.
			getListView().invalidateViews();

		}
	}
	
	class RefreshProductsListTask extends AsyncTask<Void,Void,ListAdapter> {

		public RefreshProductsListTask() {
		}

		@Override
		public ListAdapter doInBackground(Void ... args) {
			SeparatedListAdapter adapter = new SeparatedListAdapter(activity);

			ArrayList<Product> productsList = new ArrayList<Product>();

			Cursor products = null;
			try {
				// get the appropriate products list
				products = getProductsCursor();
				// Column indexes follow the SELECT order in getProductsCursor.
				while (products.moveToNext()) {
					Product product = new Product(activity);
					product.rowid = products.getLong(0);
					product.name = products.getString(1);
					product.imageUrl = products.getString(2);
					product.exhibitorId = products.getString(3);
					product.serverId = products.getString(4);
					product.sortText = products.getString(5);
					productsList.add(product);
				}
			} catch (Exception ex) {
				// A failed read is reported, and the products read before the failure are still
				// shown.
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			} finally {
				if (products != null) products.close();
			}
			// When no rows are found the adapter stays empty, and the bookmark set and
			// translations are not reloaded.
			if (!productsList.isEmpty()) {
				Collections.sort(productsList);
				List<Product> tempList = new LinkedList<Product>();
				// Sections are cut while walking the sorted list: for items in sections A, A, B
				// the first B closes section A with two items, and the last section is added after
				// the loop.
				resetPreviousSection();
				for (Product p : productsList) {
					currentSection = p.getSection();
					//If list item is in new section, add previous section to adapter and reset list
					if (isListItemInNewSection()) {
						adapter.addSection(getSectionTitle(), new ProductListAdapter(activity, tempList));
						tempList = new LinkedList<Product>();
					}
					previousSection = currentSection;
					tempList.add(p);
				}
				adapter.addSection(getSectionTitle(), new ProductListAdapter(activity, tempList));

				// Loaded before the adapter is returned, so rows bound after onPostExecute already
				// see these values.
				bookmarked = UserDatabase.getBookmarkedProducts(activity);
				productNames = Utils.getAllTranslationsForField(activity, "name", "product", language);
				exhibitorNames = Utils.getAllTranslationsForField(activity, "name", "exhibitor", language);
			}
			return adapter;
		}

		@Override
		public void onPostExecute(ListAdapter adapter) {
			// Runs on the main thread, where the list adapter may be replaced.
			setListAdapter(adapter);
		}

	}
	
	/**
	 * One product row; the name and sortText fields it is given are inherited from
	 * SortableListData.
	 */
	private class Product extends SortableListData {
		Long rowid;
		String imageUrl;
		String exhibitorId;
		String serverId;
		
		public Product(Context ctx) {
			super(ctx);
		}
	}
}
