/*
 * Shows a searchable, sectioned list of exhibitors. The list can be narrowed to a category or a
 * place, and to bookmarked, visited or unvisited exhibitors, and a tap opens an exhibitor's
 * details or a nested category list. On creation an InitializeFragmentTask first reads theme
 * metrics and arguments on the UI thread. It then loads booth attributes and resources in the
 * background, styles the list and starts a LoadExhibitorsListTask. That task builds one SQL query
 * from the filter fields and the search text, turns the rows into Exhibitor objects, sorts them by
 * name or booth group, and wraps them in ExhibitorListAdapter sections inside a
 * SeparatedListAdapter, with optional featured and sub-category sections first. Filter flags, sort
 * mode and the loaded lookup tables are fragment fields shared by the tasks, adapters and menu
 * handlers, so each reload uses whatever they hold at that moment.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.TouchDelegate;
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
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The fragment is its own list click listener. The ITEM_ keys name the string map entries that
 * createItem builds and the adapters read; the flag keys mean true just by being present.
 */
public class ExhibitorsListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
	public static final String ITEM_SERVERID = "serverId";
	public static final String ITEM_ROWID = "rowid";
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_BOOTHS = "boothNumbers";
	public static final String ITEM_ROWCOLOR = "rowColor";
	public static final String ITEM_TYPE = "type";
	public static final String ITEM_COUNT = "count";
	public static final String ITEM_BOOKMARKED = "bookmarked";
	public static final String ITEM_VIDEOS = "videos";
	public static final String ITEM_HANDOUTS = "handouts";
	public static final String ITEM_NOTES = "notes";
	public static final String ITEM_EVERNOTE_LINKED = "evernote_linked";
	public static final String ITEM_EVENTS = "events";
	public static final String TAG = "ExhibitorsListFragment";
	private static final String CAPTION_CONTEXT = "Exhibitors";
	/**
	 * Group marker for exhibitors whose booth number is empty or holds no digit;
	 * Exhibitor.compareTo sorts these after every other group in booth mode.
	 */
	private static final String EMPTY_GROUP = "#EMPTY#GROUP#";

	/**
	 * Server ids of bookmarked exhibitors. updateUI and setupListAdapter refresh it, and
	 * ExhibitorListAdapter.getView reads it to pick each row's star icon.
	 */
	private ArrayList<String> bookmarked = new ArrayList<String>();
	/**
	 * Created once and then reused, so rebuilding the action bar menu does not create a fresh icon
	 * view each time.
	 */
	private ImageView overflowMenuIcon;
	/**
	 * Category rowid from the arguments, or -1 for none; the query code treats only values above
	 * zero as an active filter.
	 */
	private long categoryFilter = -1;
	private long locationFilter = -1;
	/**
	 * Registered in onActivityCreated and unregistered in onDestroy. On "exhibitorUpdated" it only
	 * redraws the visible rows with a fresh bookmark list and runs no new exhibitor query.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only this one action is registered for, but the action is checked again before
			// acting on it.
			if (intent.getAction().equals("exhibitorUpdated")) {
				updateUI();
			}
		}
	};

	/**
	 * fragmentTag is an inherited field, set here so the base class can identify this fragment.
	 */
	public ExhibitorsListFragment() {
		fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTimedAction("Exhibitors");
		setupBroadcastListener("exhibitor");

		// Registration is paired with the unregister call in onDestroy rather than onPause, so
		// updates still arrive while the fragment is paused.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("exhibitorUpdated"));

		// Passing true lets updateTitleBar set the action bar title; onResume re-initialises with
		// false.
		init(true);
	}

	/**
	 * Each call starts a new initialisation task; an earlier one still running is left to finish.
	 */
	private void init(boolean first) {
		new InitializeFragmentTask(first).execute();
	}

	/**
	 * Runs inside InitializeFragmentTask.doInBackground, after onPreExecute has loaded
	 * tableMetrics, which the disclosure size below depends on. It resolves the theme icon paths
	 * once, and both adapters use them for every row.
	 */
	protected void initResources() {
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));

		DisplayImageOptions.Builder imageOptionsBuilder = new DisplayImageOptions.Builder();
		imageOptionsBuilder.cacheInMemory(true);
		imageDisplayOptions = imageOptionsBuilder.build();

		bookmarkIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-star");
		bookmarkIconActivePath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-selected-star");
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
		// Category rows take their disclosure icon name from the default menu metrics. Any failure
		// here, including a missing "row" object, falls back to the plain list disclosure icon.
		try {
			JSONObject metrics = SyncEngine.getMenuMetrics(activity, "default");
			categoryDisclosureIconPath = SyncEngine.getThemeResourceUrl(activity, metrics.optJSONObject("row").optString("disclosure-icon-variable"));
		} catch (Exception ex) {
			ex.printStackTrace();
			categoryDisclosureIconPath = disclosureIconPath;
		}

		// Sizes are converted from dp to pixels once. The disclosure icon size comes from the
		// table metrics and defaults to 16 dp.
		buttonSize = Utils.dpToPx(activity, 30);
		adornmentSize = Utils.dpToPx(activity, 16);
		disclosureSize = Utils.dpToPx(activity, tableMetrics.optInt("disclosure-icon-size", 16));
	}

	/**
	 * Reloads the bookmarked ids, then invalidates the list so each visible row's getView runs
	 * again and picks its star from the new list; the adapter's item maps are not rebuilt. The
	 * first visible position is read before invalidating and restored only when the list was
	 * scrolled.
	 */
	public void updateUI() {

		bookmarked = UserDatabase.getBookmarkedExhibitors(activity);

		ListView lv = (ListView) parentView.findViewById(android.R.id.list);

		scrollPosition = lv.getFirstVisiblePosition();

		lv.invalidateViews();

		if (scrollPosition > 0)
			lv.setSelectionFromTop(scrollPosition, 0);
	}

	private LoadExhibitorsListTask loadExhibitorsListTask;

	/**
	 * Keeps one load at a time: a pending or running task is cancelled before a new one is
	 * created. A finished task is replaced as well, because an AsyncTask can be executed only
	 * once. The cancelled task dismisses its progress dialog in onCancelled, and the new one shows
	 * its own from its constructor.
	 */
	private void setupExhibitorsList(int scrollPosition) {
		if (loadExhibitorsListTask == null || loadExhibitorsListTask.getStatus() == AsyncTask.Status.FINISHED) {
			loadExhibitorsListTask = new LoadExhibitorsListTask(activity, scrollPosition);
		} else if (loadExhibitorsListTask.getStatus() == AsyncTask.Status.RUNNING || loadExhibitorsListTask.getStatus() == AsyncTask.Status.PENDING) {
			loadExhibitorsListTask.cancel(true);

			loadExhibitorsListTask = new LoadExhibitorsListTask(activity, scrollPosition);
		}

		loadExhibitorsListTask.execute();
	}

	/**
	 * Chooses the title in this order: the category name, then the place name when a location
	 * filter is set, then the localized "Exhibitors". It also sets showingCatsList, which
	 * InitializeFragmentTask.doInBackground reads later, so it must run before that (it is called
	 * from onPreExecute).
	 */
	public void updateTitleBar(boolean first) {
		String qualifier = "";
		String title = null;
		String categoryName = null;
		String qualifiedTitle;
		Bundle args = getArguments();

		if (args != null && args.containsKey("categoryId")) {
			categoryFilter = args.getLong("categoryId");
			// True only for a positive category that has at least one child category with
			// exhibitors in it.
			showingCatsList = categoryFilter > 0
					&& FMDatabase.queryHasResults(activity, "SELECT rowid FROM categories WHERE parentId = ?  AND exhibitorCount > 0", new String[] { Long.toString(categoryFilter) });
			categoryName = getCategoryName(Long.toString(categoryFilter));
		}

		// The category view is logged each time the title is rebuilt, including the
		// re-initialisation from onResume.
		if (categoryName != null) {
			title = categoryName;
			String categoryServerId = getCategoryServerId(Long.toString(categoryFilter));
			UserDatabase.logAction(activity, "Exhibitor Category", categoryServerId);
		} else if (locationFilter > -1) {
			Cursor c = null;
			try {
				SQLiteDatabase db = FMDatabase.getDatabase(activity);
				String query = "SELECT places.name FROM places WHERE rowid = ?";

				c = db.rawQuery(query, new String[] { Long.toString(locationFilter) });

				if (c.moveToFirst()) {
					title = c.getString(0);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			} finally {
				if (c != null)
					c.close();
			}
		}

		// Reached when there is no category or place filter, or when its row or name was not
		// found.
		if (title == null) {
			title = SyncEngine.localizeString(activity, "Exhibitors", "Exhibitors", CAPTION_CONTEXT);
		}

		qualifiedTitle = title;

		// Without a category, the bookmark filter gives "Exhibitor Bookmarks". With category
		// "Hardware" it gives "Hardware Bookmarks". In both cases the qualifier becomes
		// "Bookmarked".
		if (filterFavorites) {
			if (categoryName == null) // only add Exhibitor label when not filtering by category
				qualifiedTitle = SyncEngine.localizeString(activity, "Exhibitor", "Exhibitor", CAPTION_CONTEXT);
			else
				qualifiedTitle = title;
			qualifiedTitle += " " + SyncEngine.localizeString(activity, "Bookmarks", "Bookmarks", CAPTION_CONTEXT);
			qualifier = SyncEngine.localizeString(activity, "Bookmarked", "Bookmarked", CAPTION_CONTEXT);
		}

		// Bookmarks plus Visited without a category traces as: qualifier "Visited and Bookmarked
		// ", title "Visited and Bookmarked Exhibitors". This replaces the "Exhibitor Bookmarks"
		// form set above.
		if (filterVisited) {
			if (qualifier.isEmpty())
				qualifier = SyncEngine.localizeString(activity, "Visited", "Visited", CAPTION_CONTEXT) + " ";
			else
				qualifier = SyncEngine.localizeString(activity, "Visited", "Visited", CAPTION_CONTEXT) + " and " + qualifier + " ";
			qualifiedTitle = qualifier + title;
		}

		// Built the same way as the visited prefix. The overflow menu never leaves both visited
		// flags on, but the fragment arguments are applied as given.
		if (filterUnvisited) {
			if (qualifier.isEmpty())
				qualifier = SyncEngine.localizeString(activity, "Unvisited", "Unvisited", CAPTION_CONTEXT) + " ";
			else
				qualifier = SyncEngine.localizeString(activity, "Unvisited", "Unvisited", CAPTION_CONTEXT) + " and " + qualifier + " ";
			qualifiedTitle = qualifier + title;
		}

		// Only the first initialisation sets the action bar title. The search hint is always
		// refreshed and uses the plain title without qualifiers, for example "Search Exhibitors".
		if (first)
			setActionBarTitle(qualifiedTitle);

		setSearchBoxHint(SyncEngine.localizeString(activity, "Search", "Search", CAPTION_CONTEXT) + " " + title);
	}

	/**
	 * Reloads with the current filters and search text and scrolls back to the top.
	 */
	public void filterList() {
		setupExhibitorsList(0);
	}

	/**
	 * Returns the translated category name, or null when the row is missing or its name is null;
	 * null makes updateTitleBar fall back to another title.
	 */
	private String getCategoryName(String rowid) {
		SQLiteDatabase db = FMDatabase.getDatabase(activity);
		Cursor c;
		String temp = null;

		c = db.rawQuery("SELECT name, rowId FROM categories WHERE rowid = ?", new String[] { rowid });

		if (c.moveToFirst() && !c.isNull(0)) {
			temp = Utils.getCategoryTranslation(activity, "name", c.getString(0), language, c.getString(1));
		}

		c.close();

		return temp;
	}

	/**
	 * Used only to log the category view; null when the row or its serverId is missing.
	 */
	private String getCategoryServerId(String rowid) {
		SQLiteDatabase db = FMDatabase.getDatabase(activity);
		Cursor c;
		String temp = null;

		c = db.rawQuery("SELECT serverId, rowId FROM categories WHERE rowid = ?", new String[] { rowid });

		if (c.moveToFirst() && !c.isNull(0)) {
			temp = c.getString(0);
		}

		c.close();

		return temp;
	}

	/**
	 * Loaded lazily the first time the booth sort buttons are styled, then reused.
	 */
	Drawable black;
	Drawable white;

	/**
	 * The active sort mode is shown as black with white text: in booth mode the numeric button is
	 * highlighted, otherwise the alpha button is.
	 */
	private void updateBoothSortButtons() {
		TextView alphaTxt = (TextView) parentView.findViewById(R.id.alphaTxt);
		TextView numericText = (TextView) parentView.findViewById(R.id.numericTxt);

		if (black == null)
			black = getResources().getDrawable(R.drawable.black);
		if (white == null)
			white = getResources().getDrawable(R.drawable.white);

		if (boothSort) {
			numericText.setBackgroundDrawable(black);
			alphaTxt.setBackgroundDrawable(white);
			numericText.setTextColor(Color.WHITE);
			alphaTxt.setTextColor(Color.BLACK);
		} else {
			numericText.setBackgroundDrawable(white);
			alphaTxt.setBackgroundDrawable(black);
			numericText.setTextColor(Color.BLACK);
			alphaTxt.setTextColor(Color.WHITE);
		}
	}

	/**
	 * The item's type decides the target. Exhibitors open a detail fragment with "id". Categories
	 * open a new instance of this fragment with "categoryId", so nested categories drill down one
	 * level per tap. A fragment is added only when the activity implements FragmentLauncher;
	 * otherwise the tap just clears focus.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		@SuppressWarnings("unchecked")
		Map<String, String> item = (Map<String, String>) parent.getAdapter().getItem(position);
		Bundle args = new Bundle();
		Fragment f;

		if (item.get(ITEM_TYPE).equals("exhibitor")) {
			f = new ExhibitorDetailFragment();
			args.putLong("id", Long.valueOf(item.get(ITEM_ROWID)));
		} else {
			f = new ExhibitorsListFragment();
			args.putLong("categoryId", Long.valueOf(item.get(ITEM_ROWID)));
		}

		f.setArguments(args);
		if (activity != null && activity instanceof FragmentLauncher)
			((PanesActivity) activity).addFragment(this, f);
		parent.clearFocus();
	}

	/**
	 * Binds one section of exhibitor rows. The items list is held by reference, and a bookmark
	 * click edits its maps in place.
	 */
	public class ExhibitorListAdapter extends BaseAdapter {
		Context ctx;
		List<Map<String, String>> items;
		ContentDescriptionManager cdm;
		private ContentDescriptionManager bookmarkButtonCdm;
		/**
		 * Event adornment icon path; it is loaded into each newly created row view once.
		 */
		String eventAdornmentIcon = "";

		public ExhibitorListAdapter(Context ctx, List<Map<String, String>> items) {
			this.ctx = ctx;
			this.items = items;
			eventAdornmentIcon = SyncEngine.getThemeResourceUrl(activity, "calendar_adornment_icon");
		}

		/**
		 * One ContentDescriptionManager is reused for whichever bookmark button was last clicked
		 * and is cleared before being rebuilt. The state is read from UserDatabase, so after a
		 * toggle this returns the new state: true when bookmarked.
		 */
		public boolean setupButtons(Context ctx, long exhibitorId, ImageView imageView) {
			if (bookmarkButtonCdm == null)
				bookmarkButtonCdm = new ContentDescriptionManager(ctx, imageView);
			else
				bookmarkButtonCdm.clear();

			if (UserDatabase.isExhibitorBookmarked(ctx, exhibitorId)) {
				imageLoader.displayImage(bookmarkIconActivePath, imageView, imageDisplayOptions);
				bookmarkButtonCdm.addBookmarked();
				bookmarkButtonCdm.complete();
				imageView.invalidate();
				return true;
			} else {
				imageLoader.displayImage(bookmarkIconPath, imageView, imageDisplayOptions);
				bookmarkButtonCdm.addNotBookmarked();
				bookmarkButtonCdm.complete();
				imageView.invalidate();
				return false;
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Plain positions are used as ids; rows are identified by the ITEM_ROWID entry
			// instead.
			return position;
		}

		/**
		 * Captured from the first bound row's title view and reapplied to every title afterwards.
		 */
		LinearLayout.LayoutParams params;

		/**
		 * A new row view is inflated and sized once, and its constant icons are loaded then; its
		 * holder is stored in the view's tag. Recycled rows reuse that holder, and only the
		 * per-item content below is rebound.
		 */
		@Override
		public View getView(final int pos, View convertView, ViewGroup parentGroup) {
			View v = convertView;
			ListViewHolder holder;

			if (v == null) {
				v = ListUtils.getListLayout(ctx);

				holder = new ListViewHolder();
				holder.listTitle = (TextView) v.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) v.findViewById(R.id.list_complex_caption);
				holder.listImage = (ImageView) v.findViewById(com.facebook.android.R.id.button);
				holder.adornmentPdf = (ImageView) v.findViewById(R.id.adornmentPdf);
				holder.adornmentVideo = (ImageView) v.findViewById(R.id.adornmentVideo);
				holder.adornmentNotes = (ImageView) v.findViewById(R.id.adornmentNotes);
				holder.adornmentEvent = (ImageView) v.findViewById(R.id.adornmentEvent);
				holder.arrow = (ImageView) v.findViewById(R.id.arrow);

				LinearLayout.LayoutParams bParams = (LinearLayout.LayoutParams) holder.listImage.getLayoutParams();
				bParams.width = buttonSize;
				bParams.height = buttonSize;
				holder.listImage.setLayoutParams(bParams);

				LinearLayout.LayoutParams aVParams = (LinearLayout.LayoutParams) holder.adornmentVideo.getLayoutParams();
				aVParams.width = adornmentSize;
				aVParams.height = adornmentSize;
				holder.adornmentVideo.setLayoutParams(aVParams);

				LinearLayout.LayoutParams aPParams = (LinearLayout.LayoutParams) holder.adornmentPdf.getLayoutParams();
				aPParams.width = adornmentSize;
				aPParams.height = adornmentSize;
				holder.adornmentPdf.setLayoutParams(aPParams);

				LinearLayout.LayoutParams aNParams = (LinearLayout.LayoutParams) holder.adornmentNotes.getLayoutParams();
				aNParams.width = adornmentSize;
				aNParams.height = adornmentSize;
				holder.adornmentNotes.setLayoutParams(aNParams);

				LinearLayout.LayoutParams aEParams = (LinearLayout.LayoutParams) holder.adornmentEvent.getLayoutParams();
				aEParams.width = adornmentSize;
				aEParams.height = adornmentSize;
				holder.adornmentEvent.setLayoutParams(aEParams);
				imageLoader.displayImage(eventAdornmentIcon, holder.adornmentEvent, imageDisplayOptions);

				LinearLayout.LayoutParams disclosureParams = (LinearLayout.LayoutParams) holder.arrow.getLayoutParams();
				disclosureParams.width = disclosureSize;
				disclosureParams.height = disclosureSize;
				holder.arrow.setLayoutParams(disclosureParams);

				imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);

				v.setTag(holder);
			} else {
				holder = (ListViewHolder) v.getTag();
			}

			// A fresh description manager is made for each bind and filled with the caption, title
			// and adornments as they are set below.
			cdm = new ContentDescriptionManager(ctx, v);

			Map<String, String> item = items.get(pos);
			// The rowid and the position are captured as finals so the bookmark click listener
			// acts on this row's exhibitor and map.
			final long exhibitorId = Long.valueOf(item.get(ITEM_ROWID));
			final ImageView button = holder.listImage;
			final View parent = (View) button.getParent();

			// notify the parent that its touch delegate is about to be set
			if (parent != null) {
				// Posted so getHitRect runs after layout has given the button its bounds. Each
				// rebind replaces the parent's single delegate, widening only the horizontal
				// extent.
				parent.post(new Runnable() {
					public void run() {
						// pad the area w/ an additional 7 pixels in either direction
						final Rect r = new Rect();
						button.getHitRect(r);
						r.right += 7;
						r.left -= 7;

						// give the parent this touch delegate so that it can handle the overlapping areas
						parent.setTouchDelegate(new TouchDelegate(r, button));
					}
				});
			}
			String color = item.get(ITEM_ROWCOLOR);
			int colorInt;

			// The stored colour is a decimal int string and gets forced to full opacity:
			// "16711680" (0xFF0000) becomes 0xFFFF0000, opaque red. An empty string or "-1" uses
			// the theme row background instead.
			if (color != null && color.length() > 0 && !color.equals("-1")) {
				colorInt = Integer.parseInt(color);
				v.setBackgroundColor(0xff000000 | colorInt);
			} else {
				v.setBackgroundColor(Color.parseColor(rowMetrics.optString("background-color")));
			}

			button.setVisibility(View.VISIBLE);
			// The star is chosen from the fragment's bookmarked list, not from the item's
			// ITEM_BOOKMARKED entry.
			if (bookmarked.contains(item.get(ITEM_SERVERID))) {
				imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
				cdm.addBookmarked();
			} else {
				imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
				cdm.addNotBookmarked();
			}

			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Bookmarks are keyed by server id, so it is looked up from the rowid on each
					// click. The code expects the exhibitor row to exist.
					Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM exhibitors WHERE rowid = ?", new String[] { Long.toString(exhibitorId) });
					c.moveToFirst();

					UserDatabase.toggleExhibitorBookmark(ctx, c.getString(0));
					boolean isBookmarked = setupButtons(ctx, exhibitorId, button);

					// The map is edited in place so its bookmark flag matches the new state;
					// items.set stores the same map back at its position.
					Map<String, String> item = items.get(pos);

					if (isBookmarked) {
						TimedFragment.speakText("Exhibitor Bookmarked");
						item.put(ITEM_BOOKMARKED, "true");
					} else {
						TimedFragment.speakText("Exhibitor Unbookmarked");
						item.remove(ITEM_BOOKMARKED);
					}

					items.set(pos, item);

					// After the local row is updated, the activity is told that an exhibitor
					// changed.
					FMPanesActivity.onExhibitorUpdatedUpdated(activity);

					c.close();
				}
			});

			// The flags are encoded only by the presence of their keys, as set by createItem.
			boolean hasVideos = item.containsKey(ITEM_VIDEOS);
			boolean hasHandouts = item.containsKey(ITEM_HANDOUTS);
			boolean hasNotes = item.containsKey(ITEM_NOTES);
			boolean hasEvernote = item.containsKey(ITEM_EVERNOTE_LINKED);
			boolean hasEvents = item.containsKey(ITEM_EVENTS);

			if (params == null)
				params = (LinearLayout.LayoutParams) holder.listTitle.getLayoutParams();

			// The caption is pluralised by a comma test: "101, 102" gives "Booths: 101, 102", and
			// "101" gives "Booth: 101". All three branches reapply the same title params, and only
			// the booth branch shows the caption.
			if (item.get(ITEM_BOOTHS) != null) {
				holder.listTitle.setLayoutParams(params);
				String s = item.get(ITEM_BOOTHS);
				String title = s.contains(",") ? "Booths" : "Booth";
				holder.listCaption.setText(SyncEngine.localizeString(ctx, title, title, CAPTION_CONTEXT) + ": " + s);
				cdm.add(holder.listCaption.getText().toString());
				holder.listCaption.setVisibility(View.VISIBLE);
			} else if (hasHandouts || hasVideos | hasNotes) {
				holder.listTitle.setLayoutParams(params);
				holder.listCaption.setVisibility(View.GONE);
			} else {
				holder.listTitle.setLayoutParams(params);
				holder.listCaption.setVisibility(View.GONE);
			}

			holder.listTitle.setText(item.get(ITEM_TITLE));
			cdm.add(item.get(ITEM_TITLE));

			// Each adornment is set or hidden on every bind, because a recycled row may still show
			// the previous item's icons.
			if (hasVideos) {
				holder.adornmentVideo.setBackgroundResource(R.drawable.icon_video);
				holder.adornmentVideo.setVisibility(View.VISIBLE);
				cdm.addVideoAdornment();
			} else
				holder.adornmentVideo.setVisibility(View.GONE);

			if (hasHandouts) {
				holder.adornmentPdf.setBackgroundResource(R.drawable.icon_document);
				holder.adornmentPdf.setVisibility(View.VISIBLE);
				cdm.addHandoutAdornment();
			} else
				holder.adornmentPdf.setVisibility(View.GONE);

			// The notes icon takes priority; the Evernote icon is shown only when there are no
			// notes and Utils.useEvernote allows it.
			if (hasNotes) {
				holder.adornmentNotes.setBackgroundResource(R.drawable.icon_notes);
				holder.adornmentNotes.setVisibility(View.VISIBLE);
				cdm.addHandoutAdornment();
			} else if (hasEvernote && Utils.useEvernote(activity)) {
				holder.adornmentNotes.setBackgroundResource(R.drawable.evernote_adornment_icon);
				holder.adornmentNotes.setVisibility(View.VISIBLE);
				cdm.addHandoutAdornment();
			} else
				holder.adornmentNotes.setVisibility(View.GONE);

			// The event icon image was loaded when the row was created, so only its visibility
			// changes here.
			if (hasEvents) {
				holder.adornmentEvent.setVisibility(View.VISIBLE);
				cdm.addEventAdornment();
			} else
				holder.adornmentEvent.setVisibility(View.GONE);

			return v;
		}
	}

	/**
	 * Binds sub-category rows as "Name (count)" with the category disclosure icon; the rows come
	 * from setupCategories.
	 */
	private class ExhibitorCategoriesAdapter extends BaseAdapter {
		Context ctx;
		List<Map<String, String>> items;

		public ExhibitorCategoriesAdapter(Context ctx, List<Map<String, String>> items) {
			this.ctx = ctx;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Parses the stored rowid string, so every item here must carry a numeric ITEM_ROWID.
			return Long.valueOf(items.get(position).get(ITEM_ROWID));
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View v = convertView;
			ListViewHolder holder;

			if (v == null) {
				v = ListUtils.getMenuLayout(ctx);

				holder = new ListViewHolder();
				holder.listTitle = (TextView) v.findViewById(R.id.list_complex_title);
				holder.arrow = (ImageView) v.findViewById(R.id.arrow);

				imageLoader.displayImage(categoryDisclosureIconPath, holder.arrow, imageDisplayOptions);

				v.setTag(holder);
			} else {
				holder = (ListViewHolder) v.getTag();
			}

			Map<String, String> item = items.get(pos);

			// For example, a category "Hardware" with count "12" shows "Hardware (12)".
			holder.listTitle.setText(item.get(ITEM_TITLE) + " (" + item.get(ITEM_COUNT) + ")");

			// Applied on every bind, since the text changes per row.
			ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);

			return v;
		}
	}

	/**
	 * Holds one query row while the list is built. In booth mode, calculateExhibitorGroup fills
	 * group, groupNumber and groupDisplayName. In alpha mode, the inherited sortText drives
	 * super.compareTo.
	 */
	private class Exhibitor extends SortableListData {
		String group;
		long groupNumber;
		String groupDisplayName;
		long rowId;
		String serverId;
		String name;
		String number;
		String boothNumbers;
		String rowColor;
		String type;
		String count;
		String alpha;
		boolean bookmarked;
		boolean hasVideos;
		boolean hasHandouts;
		boolean hasNotes;
		boolean hasEvernote;
		boolean hasEvents;

		public Exhibitor(Context ctx) {
			super(ctx);
		}

		/**
		 * Reads the static boothSort at sort time, so it must already hold the mode the list is
		 * being built for.
		 */
		@Override
		public int compareTo(SortableListData another) {
			int compareVal;

			if (boothSort) {
				// Empty-group exhibitors go last: an empty group against "A100" gives 1, and two
				// empty groups compare equal.
				if (group.equals(EMPTY_GROUP) || ((Exhibitor) another).group.equals(EMPTY_GROUP)) {
					if (group.equals(EMPTY_GROUP) && ((Exhibitor) another).group.equals(EMPTY_GROUP))
						compareVal = 0;
					else if (group.equals(EMPTY_GROUP) && !((Exhibitor) another).group.equals(EMPTY_GROUP))
						compareVal = 1;
					else
						compareVal = -1;
				} else {
					// The same group and number (case-insensitive) compares the full booth
					// numbers; otherwise the groups are compared. "A105" and "A150" share group
					// "A100" and are ordered by number, while "A105" against "B105" compares
					// "A100" with "B100".
					if ((group + groupNumber).equalsIgnoreCase(((Exhibitor) another).group + ((Exhibitor) another).groupNumber))
						compareVal = HumanComparer.compareStringTo(number, ((Exhibitor) another).number);
					else
						compareVal = HumanComparer.compareStringTo(group, ((Exhibitor) another).group);
				}
			} else
				compareVal = super.compareTo(another);

			return compareVal;
		}
	}

	/**
	 * Created on the UI thread, which shows the progress dialog. The query and adapter are built
	 * off the UI thread, and the adapter is installed in onPostExecute.
	 */
	private class LoadExhibitorsListTask extends AsyncTask<Void, Void, ListAdapter> {
		Context ctx;
		ProgressDialog pd;
		int scrollPosition;
		String constraint;

		public LoadExhibitorsListTask(Context ctx, int scrollPosition) {
			this.ctx = ctx;
			this.scrollPosition = scrollPosition;

			// The dialog appears as soon as the task is constructed, before execute is called.
			pd = ProgressDialog.show(ctx, SyncEngine.localizeString(ctx, "Loading...", "Loading...", CAPTION_CONTEXT), null);
		}

		@Override
		protected ListAdapter doInBackground(Void... params) {
			// Cancellation is checked before the query and again before building the adapter. A
			// cursor obtained before cancelling is closed here and null is returned; otherwise the
			// adapter builder closes it.
			Cursor exhibitorsListCursor = null;

			if (!isCancelled())
				exhibitorsListCursor = getExhibitorCursor();

			ListAdapter exhibitorsListAdapter = null;

			if (!isCancelled() && exhibitorsListCursor != null) {
				if (boothSort)
					exhibitorsListAdapter = setupBoothSortAdapter(exhibitorsListCursor);
				else
					exhibitorsListAdapter = setupListAdapter(exhibitorsListCursor);
			} else if (exhibitorsListCursor != null) {
				exhibitorsListCursor.close();
			}

			return exhibitorsListAdapter;
		}

		@Override
		protected void onPostExecute(ListAdapter adapter) {
			// A null adapter, from a cancelled or failed load, leaves the list that is already
			// showing.
			if (adapter != null) {
				ListView lv = (ListView) parentView.findViewById(android.R.id.list);
				lv.setAdapter(adapter);
				if (this.scrollPosition > 0)
					lv.setSelectionFromTop(this.scrollPosition, 0);
			}

			if (pd != null && pd.isShowing())
				pd.dismiss();
		}

		@Override
		protected void onCancelled() {
			// Dismiss can throw IllegalArgumentException once the dialog's window is no longer
			// attached, so that case is caught and only printed.
			if (pd != null && pd.isShowing()) {
				try {
					pd.dismiss();
				} catch (IllegalArgumentException ex) {
					ex.printStackTrace();
				}
			}
		}

		/**
		 * Builds one query from the fields filterFavorites, filterVisited, filterUnvisited,
		 * categoryFilter, locationFilter, boothSort and the search box text. Only the category
		 * bounds or the place id are bound as parameters; the other values are written into the
		 * SQL text.
		 */
		private Cursor getExhibitorCursor() {
			String args = "";
			String constraint = ExhibitorsListFragment.this.etSearchText.getText().toString();
			List<String> queryArgs = new ArrayList<String>();
			SQLiteDatabase db = FMDatabase.getDatabase(activity);

			// An empty search box is treated the same as no search.
			if (constraint != null && constraint.length() == 0)
				constraint = null;

			// The bookmark filter becomes an IN list of quoted server ids from the user database.
			// With no bookmarks the list is "IN()", which matches no exhibitor.
			if (filterFavorites) {
				Cursor c = null;
				try {
					c = UserDatabase.getDatabase(activity).rawQuery("SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted IS NOT NULL AND isDeleted <> 1", null);
					StringBuilder builder = new StringBuilder();

					builder.append("exhibitors.serverId IN(");

					boolean first = true;
					while (c.moveToNext()) {
						if (first)
							first = false;
						else
							builder.append(',');
						builder.append('\'');
						builder.append(c.getString(0));
						builder.append('\'');
					}

					builder.append(")");

					args = builder.toString();
				} finally {
					if (c != null)
						c.close();
				}
			}

			// Visited uses IN and Unvisited uses NOT IN over the same visit ids. With no visits,
			// the NOT IN list is empty and matches every exhibitor. The result is joined to the
			// bookmark clause with AND.
			if (filterVisited || filterUnvisited) {
				Cursor c = null;

				try {
					c = UserDatabase.getDatabase(activity).rawQuery("SELECT exhibitorServerId FROM userExhibitorVisits WHERE isDeleted <> 1", null);
					StringBuilder builder = new StringBuilder();

					if (filterUnvisited)
						builder.append("exhibitors.serverId NOT IN(");
					else
						builder.append("exhibitors.serverId IN(");

					boolean first = true;
					while (c.moveToNext()) {

						if (first)
							first = false;
						else
							builder.append(',');
						builder.append('\'');
						builder.append(c.getString(0));
						builder.append('\'');
					}

					builder.append(")");

					if (args.isEmpty())
						args = builder.toString();
					else
						args += " AND " + builder.toString();
				} finally {
					if (c != null)
						c.close();
				}
			}

			// The three counts come from the outer joins below and are only tested for being above
			// zero when rows are read.
			String query = "SELECT DISTINCT exhibitors.rowId as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.serverId as serverId, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, count(schedules.rowid) AS scheduleCount,  \n";

			// Booth mode selects the booth number and groups by it, so an exhibitor with several
			// booths yields one row per booth. Alpha mode reads the stored booth list and sort
			// text.
			if (boothSort)
				query += " booths.number \n";
			else
				query += " exhibitors.boothNumbers, exhibitors.sort_text as alphasort \n";

			// Booth mode without category or place uses a comma join of the three tables, linked
			// in the WHERE clause; every other case starts from exhibitors alone and adds explicit
			// joins.
			if (categoryFilter > 0 || locationFilter > 0 || !boothSort) {
				query += " FROM exhibitors \n";
			} else
				query += " FROM booths, exhibitors, boothExhibitors \n";

			// && binds tighter than ||, so the booth tables are joined for a category in booth
			// mode, or for any place filter; the places join below depends on booths being
			// present.
			if (categoryFilter > 0 && boothSort || locationFilter > 0) {
				query += "INNER JOIN boothExhibitors ON exhibitors.rowid = boothExhibitors.exhibitorid INNER JOIN booths on boothExhibitors.boothid = booths.rowid \n";
			}

			// When both are set, the category filter wins and the place filter is not applied.
			if (categoryFilter > 0) {
				query += "INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid \n";
				query += "INNER JOIN categories ON categories.rowid = exhibitorCategories.categoryId \n";
			} else if (locationFilter > 0) {
				query += "INNER JOIN places ON booths.placeId = places.rowid ";
			}

			// The left joins keep exhibitors with no handouts, videos or schedules, whose counts
			// come out as 0.
			query += "LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT  OUTER JOIN exhibitorVideos ON exhibitorVideos.exhibitorId = exhibitors.rowid ";
			query += "LEFT OUTER JOIN schedules on schedules.exhibitorServerId = exhibitors.serverId \n";
			String where = "";

			// Selects every category whose hierarchy bounds lie within the chosen category's
			// bounds, which are bound below as the two parameters.
			if (categoryFilter > 0) {
				where += "categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? ";
			} else if (locationFilter > 0) {
				where += "places.rowid = ? ";
			} else if (boothSort)
				where += "booths.rowId = boothExhibitors.boothId AND exhibitors.rowId = boothExhibitors.exhibitorId ";

			// Appends the bookmark and visit clauses built above.
			if (filterVisited || filterUnvisited || filterFavorites) {
				if (where.length() > 0)
					where += "AND ";
				where += args + " ";
			}

			// The keyword clause is wrapped in parentheses so its ORs stay inside the AND chain.
			if (constraint != null) {
				if (where.length() > 0)
					where += "AND ";
				where += "(" + getKeywordFilters(constraint) + ") ";
			}

			if (where.length() > 0)
				query += "WHERE " + where;

			// This SQL order is replaced afterwards, because both adapter builders sort the rows
			// again with Exhibitor.compareTo.
			if (boothSort) {
				query += "GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number ORDER BY booths.number";
			} else {
				query += "GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers ORDER BY ";

				// Ordering by place without a search uses sort_text, falling back to the name only
				// when no bookmark or visit filter is on.
				if (locationFilter > 0 && constraint == null) {
					if (filterVisited || filterUnvisited || filterFavorites)
						query += "upper(exhibitors.sort_text) ";
					else
						query += "coalesce(upper(exhibitors.sort_text),upper(exhibitors.name)) ";
				} else
					query += "upper(exhibitors.alpha || exhibitors.sort_text) ";
			}

			// Parameters are added in the order of the ? marks: the category's lower and upper
			// bounds, or the place rowid.
			if (categoryFilter > 0) {
				Cursor cat = null;
				try {
					cat = db.query("categories", new String[] { "lowerHierarchyTest", "upperHierarchyTest" }, "rowId = ?", new String[] { Long.toString(categoryFilter) }, null, null, null);
					if (cat.moveToFirst()) {
						queryArgs.add(Long.toString(cat.getLong(0)));
						queryArgs.add(Long.toString(cat.getLong(1)));
					}
				} finally {
					if (cat != null)
						cat.close();
				}
			} else if (locationFilter > 0) {
				queryArgs.add(Long.toString(locationFilter));
			}

			// The cursor is returned open; doInBackground or the adapter builder closes it.
			return db.rawQuery(query, queryArgs.toArray(new String[0]));
		}

		/**
		 * Splits on single whitespace characters, and every keyword must match. "red car" traces
		 * to two parenthesised groups joined by AND, each ORing name, booth numbers, description
		 * and, if enabled, handout names.
		 */
		private String getKeywordFilters(String constraint) {
			String[] keywords = constraint.split("\\s");
			StringBuilder constraints = new StringBuilder();
			boolean searchHandouts = SyncEngine.isFeatureEnabled(activity, "exhibitorsSearchHandouts", true);

			// Unix time in seconds, compared against the handout holdUntil and removeAfter
			// columns, so only handouts currently in their visible window match.
			long now = new Date().getTime() / 1000;
			for (int i = 0; i < keywords.length; i++) {
				String keyword = keywords[i];

				if (i > 0)
					constraints.append(" AND ");

				// sqlEscapeString quotes the pattern and doubles any single quotes, so "o'neil"
				// becomes '%O''NEIL%' and is inlined as a literal.
				String keywordParam = DatabaseUtils.sqlEscapeString("%" + keyword.toUpperCase() + "%");

				constraints.append("(");
				constraints.append("UPPER(exhibitors.name) LIKE ").append(keywordParam);
				constraints.append("OR UPPER(exhibitors.boothNumbers) LIKE ").append(keywordParam);
				constraints.append("OR UPPER(exhibitors.description) LIKE ").append(keywordParam);
				if (searchHandouts)
					constraints.append("OR (UPPER(exhibitorHandouts.name) LIKE ").append(keywordParam).append(" AND (").append("exhibitorHandouts.holdUntil IS NULL OR ").append("exhibitorHandouts.holdUntil < ")
							.append(now).append(")").append(" AND ").append(" (").append("exhibitorHandouts.removeAfter IS NULL OR ").append("exhibitorHandouts.removeAfter > ").append(now)
							.append(")) ");
				constraints.append(") ");
			}

			return constraints.toString();
		}

		/**
		 * Builds the booth-mode list: an optional sub-category section, then an optional featured
		 * section, then one section per booth group in sorted order. It closes the cursor itself.
		 */
		private SeparatedListAdapter setupBoothSortAdapter(Cursor c) {
			Exhibitor e;
			ArrayList<Exhibitor> al = new ArrayList<Exhibitor>();
			SeparatedListAdapter ma = new SeparatedListAdapter(activity);
			List<Map<String, String>> te = new LinkedList<Map<String, String>>();

			int idIndex = c.getColumnIndex("_id");
			int nameIndex = c.getColumnIndex("name");
			int alphaIndex = c.getColumnIndex("alpha");
			int colorIndex = c.getColumnIndex("rowColor");
			int numberIndex = c.getColumnIndex("number");
			int serverIdIndex = c.getColumnIndex("serverId");
			int vCountIndex = c.getColumnIndex("videoCount");
			int hCountIndex = c.getColumnIndex("handoutCount");
			int sCountIndex = c.getColumnIndex("scheduleCount");

			// A local list, so the field used by getView is not refreshed here, unlike in
			// setupListAdapter.
			ArrayList<String> bookmarked = UserDatabase.getBookmarkedExhibitors(activity);
			ArrayList<String> annotated = UserDatabase.getExhibitorsWithNotes(activity, false);
			ArrayList<String> linkedEvernotes = UserDatabase.getExhibitorsWithNotes(activity, true);

			String constraint = getFilterText();
			// only use featured section if no filter text is input
			ArrayList<String> featuredExhibitorIds = (categoryFilter <= 0 || (constraint != null && constraint.length() > 0)) ? null : getFeaturedExhibitorsByCategory(activity, categoryFilter);
			ArrayList<Exhibitor> featuredExhibitors = new ArrayList<Exhibitor>();

			while (c.moveToNext()) {
				e = new Exhibitor(activity);
				e.rowId = c.getLong(idIndex);
				e.serverId = c.getString(serverIdIndex);
				e.name = c.getString(nameIndex);
				e.alpha = c.getString(alphaIndex);
				e.rowColor = c.getString(colorIndex);
				e.number = c.getString(numberIndex);

				// Must run before sorting, since compareTo reads the group and groupNumber it
				// sets.
				calculateExhibitorGroup(e);

				e.bookmarked = bookmarked.contains(c.getString(serverIdIndex));
				e.hasVideos = c.getInt(vCountIndex) > 0;
				e.hasHandouts = c.getInt(hCountIndex) > 0;
				e.hasNotes = annotated.contains(c.getString(serverIdIndex));
				e.hasEvernote = linkedEvernotes.contains(c.getString(serverIdIndex));
				e.hasEvents = c.getInt(sCountIndex) > 0;

				al.add(e);

				if (featuredExhibitorIds != null && featuredExhibitorIds.contains(e.serverId))
					featuredExhibitors.add(e);
			}

			// Sorted with boothSort true, so compareTo applies the booth group rules.
			Collections.sort(al);
			if (!featuredExhibitors.isEmpty())
				Collections.sort(featuredExhibitors);

			resetPreviousSection();
			shouldNormalize = false;

			// Only when updateTitleBar found child categories with exhibitors; setupCategories
			// also hides the booth sort toggle.
			if (showingCatsList) {
				ma = setupCategories(ma);
			}

			if (!al.isEmpty()) {
				// Loaded before any createItem call, because createItem reads the map for
				// exhibitor titles.
				exhibitorNameTranslations = Utils.getAllTranslationsForField(activity, "name", "exhibitor", language);
				if (!featuredExhibitors.isEmpty()) {
					for (Exhibitor ex : featuredExhibitors) {
						Map<String, String> item = ExhibitorsListFragment.this.createItem(ex.serverId, Long.toString(ex.rowId), ex.name, ex.number, ex.rowColor, "exhibitor", null, ex.bookmarked,
								ex.hasVideos, ex.hasHandouts, ex.hasNotes, ex.hasEvents, ex.hasEvernote);

						te.add(item);
					}

					// Featured exhibitors were also added to al, so they appear both here and in
					// their booth group section.
					ma.addSection(SyncEngine.localizeString(activity, "Featured %%Exhibitors%%", "Featured %%Exhibitors%%", CAPTION_CONTEXT), new ExhibitorListAdapter(activity, te));

					te = new LinkedList<Map<String, String>>();
				}

				// Sections follow groupDisplayName; empty-group exhibitors share the blank section
				// name at the end.
				for (Exhibitor ex : al) {
					currentSection = ex.groupDisplayName;

					if (isListItemInNewSection()) {
						ma.addSection(previousSection, new ExhibitorListAdapter(activity, te));

						te = new LinkedList<Map<String, String>>();
					}
					previousSection = currentSection;

					Map<String, String> item = ExhibitorsListFragment.this.createItem(ex.serverId, Long.toString(ex.rowId), ex.name, ex.number, ex.rowColor, "exhibitor", null, ex.bookmarked, ex.hasVideos,
							ex.hasHandouts, ex.hasNotes, ex.hasEvents, ex.hasEvernote);

					te.add(item);
				}

				// Flushes the rows gathered since the last section change.
				ma.addSection(previousSection, new ExhibitorListAdapter(activity, te));
			}

			c.close();

			return ma;
		}

		/**
		 * Derives a hundred-wide booth group from the last run of digits and the text before it.
		 * "B1234" gives group "B1200" and display "B1200 - B1299". "12" gives "0" and "0 - 99". An
		 * empty number or one with no digits gets the empty group.
		 */
		private void calculateExhibitorGroup(Exhibitor e) {
			String number = e.number;
			if (number == null || number.length() == 0) {
				e.group = EMPTY_GROUP;
				e.groupDisplayName = "";
			} else {
				int finalDigitsStart = -1;
				int finalDigitsEnd = -1;
				long groupNumber = -1;

				// locate the last run of digits in the booth number
				for (int i = number.length() - 1; i >= 0; i--) {
					char c = number.charAt(i);

					if (Character.isDigit(c)) {
						if (finalDigitsEnd == -1)
							finalDigitsEnd = i;

						finalDigitsStart = i;
					} else if (finalDigitsEnd != -1) {
						break;
					}
				}

				// No digit was found anywhere in the booth number.
				if (finalDigitsStart == -1 && finalDigitsEnd == -1) {
					e.group = EMPTY_GROUP;
					e.groupDisplayName = "";
				} else {
					// A single digit is divided as its character code: ASCII '0' to '9' are codes
					// 48 to 57, and 57 / 100 is 0 in integer division. So "A5" gets group "A0" and
					// display "A0 - A99".
					if (finalDigitsStart == finalDigitsEnd) {
						char c = number.charAt(finalDigitsStart);
						groupNumber = Math.round(Math.floor((long) c / 100) * 100);
					} else {
						// Integer division drops the last two digits before the floor: 1234 / 100
						// is 12, giving 1200.
						int tempNum = Integer.parseInt(number.substring(finalDigitsStart, finalDigitsEnd + 1));
						double flooredTempNum = Math.floor(tempNum / 100) * 100;
						groupNumber = Math.round(flooredTempNum);
					}

					e.groupNumber = groupNumber;

					String groupText = null;
					// Only text before the digit run forms the prefix, and any text after the run
					// is dropped: "101-B" gives group "100" and display "100 - 199".
					if (finalDigitsStart > 0)
						groupText = number.substring(0, finalDigitsStart);

					StringBuilder group = new StringBuilder("");
					if (groupText != null)
						group.append(groupText);
					group.append(Long.toString(groupNumber));

					String groupDisplayText = group.toString();
					groupDisplayText += " - ";
					if (groupText != null)
						groupDisplayText += groupText;
					groupDisplayText += (groupNumber + 99);

					// The internal group omits the range text; compareTo compares it, and the
					// display name labels the section.
					e.group = group.toString().trim();
					e.groupDisplayName = groupDisplayText.trim();
				}
			}
		}

		/**
		 * Builds the alphabetical list: an optional sub-category section, an optional featured
		 * section, then one section per leading letter of the sort text.
		 */
		private SeparatedListAdapter setupListAdapter(Cursor c) {
			Exhibitor e;
			ArrayList<Exhibitor> al = new ArrayList<Exhibitor>();
			int idIndex = c.getColumnIndex("_id");
			int nameIndex = c.getColumnIndex("name");
			int colorIndex = c.getColumnIndex("rowColor");
			int boothNumIndex = c.getColumnIndex("boothNumbers");
			int serverIdIndex = c.getColumnIndex("serverId");
			int vCountIndex = c.getColumnIndex("videoCount");
			int hCountIndex = c.getColumnIndex("handoutCount");
			int sCountIndex = c.getColumnIndex("scheduleCount");
			int alphasort = c.getColumnIndex("alphasort");

			// Assigns the field, so getView's star icons match this load.
			bookmarked = UserDatabase.getBookmarkedExhibitors(activity);
			ArrayList<String> annotated = UserDatabase.getExhibitorsWithNotes(activity, false);
			ArrayList<String> linkedEvernotes = UserDatabase.getExhibitorsWithNotes(activity, true);

			// The same featured rule as booth mode: only inside a category and with no search
			// text.
			String constraint = getFilterText();
			// only use featured section if no filter text is input
			ArrayList<String> featuredExhibitorIds = (categoryFilter <= 0 || (constraint != null && constraint.length() > 0)) ? null : getFeaturedExhibitorsByCategory(activity, categoryFilter);
			ArrayList<Exhibitor> featuredExhibitors = new ArrayList<Exhibitor>();

			while (c.moveToNext()) {
				e = new Exhibitor(activity);
				e.rowId = c.getLong(idIndex);
				e.serverId = c.getString(serverIdIndex);
				e.name = c.getString(nameIndex);
				e.boothNumbers = c.getString(boothNumIndex);

				// Booth values from exhibitor attributes are appended: a stored "101" plus an
				// attribute "A5" becomes "101, A5", and an empty stored list takes the attribute
				// value alone.
				if (exhibitorAttriBooths.containsKey(e.rowId)) {
					if (e.boothNumbers != null && e.boothNumbers.length() > 0)
						e.boothNumbers += ", " + exhibitorAttriBooths.get(e.rowId);
					else
						e.boothNumbers = exhibitorAttriBooths.get(e.rowId);
				}

				e.rowColor = c.getString(colorIndex);

				// Every row here is an exhibitor, so no count is shown.
				e.type = "exhibitor";
				e.count = null;

				// The inherited sortText field is what super.compareTo and the section letters
				// use.
				e.sortText = c.getString(alphasort);
				e.bookmarked = bookmarked.contains(c.getString(serverIdIndex));
				e.hasVideos = c.getInt(vCountIndex) > 0;
				e.hasHandouts = c.getInt(hCountIndex) > 0;
				e.hasNotes = annotated.contains(c.getString(serverIdIndex));
				e.hasEvernote = linkedEvernotes.contains(c.getString(serverIdIndex));
				e.hasEvents = c.getInt(sCountIndex) > 0;

				al.add(e);

				if (featuredExhibitorIds != null && featuredExhibitorIds.contains(e.serverId))
					featuredExhibitors.add(e);
			}

			c.close();

			Collections.sort(al);
			if (!featuredExhibitors.isEmpty())
				Collections.sort(featuredExhibitors);

			SeparatedListAdapter ma = new SeparatedListAdapter(activity);
			List<Map<String, String>> te = new LinkedList<Map<String, String>>();

			resetPreviousSection();
			shouldNormalize = true;

			// Here a sub-category section is tried whenever any child category exists.
			// setupCategories still lists only visible children with exhibitors, and it adds a
			// section only when one matches.
			if (categoryFilter > 0) {
				if (FMDatabase.queryHasResults(activity, "SELECT rowid FROM categories WHERE parentId = ?", new String[] { Long.toString(categoryFilter) })) {
					ma = setupCategories(ma);
				}
			}

			if (!al.isEmpty()) {
				exhibitorNameTranslations = Utils.getAllTranslationsForField(activity, "name", "exhibitor", language);
				if (!featuredExhibitors.isEmpty()) {
					for (Exhibitor ex : featuredExhibitors) {
						Map<String, String> item = ExhibitorsListFragment.this.createItem(ex.serverId, Long.toString(ex.rowId), ex.name, ex.boothNumbers, ex.rowColor, "exhibitor", null, ex.bookmarked,
								ex.hasVideos, ex.hasHandouts, ex.hasNotes, ex.hasEvents, ex.hasEvernote);
						te.add(item);
					}

					ma.addSection(SyncEngine.localizeString(activity, "Featured %%Exhibitors%%", "Featured %%Exhibitors%%", CAPTION_CONTEXT), new ExhibitorListAdapter(activity, te));

					te = new LinkedList<Map<String, String>>();
				}

				for (Exhibitor ex : al) {

					// Rows with blank sort text are left out of the list entirely.
					if (ex.sortText != null && ex.sortText.trim().length() > 0) {
						currentSection = getCurrentSection(ex.sortText);

						// When the leading letter changes, the rows gathered so far close off as a
						// section.
						if (isListItemInNewSection()) {
							ma.addSection(getSectionTitle(), new ExhibitorListAdapter(activity, te));

							te = new LinkedList<Map<String, String>>();
						}
						previousSection = currentSection;

						Map<String, String> item = ExhibitorsListFragment.this.createItem(ex.serverId, Long.toString(ex.rowId), ex.name, ex.boothNumbers, ex.rowColor, ex.type, ex.count, ex.bookmarked,
								ex.hasVideos, ex.hasHandouts, ex.hasNotes, ex.hasEvents, ex.hasEvernote);

						te.add(item);
					}
				}

				// Flushes the last letter's rows.
				ma.addSection(getSectionTitle(), new ExhibitorListAdapter(activity, te));

				c.close();
			}

			return ma;
		}

	}

	/**
	 * Upper-cases the first character and folds digits and the listed symbols into "#": "apple"
	 * gives "A" and "3M" gives "#". Callers pass non-blank text.
	 */
	private String getCurrentSection(String title) {
		String s = title.toUpperCase().substring(0, 1);

		if (s.matches("[0-9!@#$%^&*\\-+=]"))
			s = "#";

		return s;
	}

	/**
	 * The order of the entries fixes the positions the overflow click handler switches on. The
	 * third entry, and so case 2, exists only while the unvisited filter feature is enabled.
	 */
	private String[] getOverflowMenuItems() {
		String bookmarkFilterString = SyncEngine.localizeString(activity, "Filter by Bookmarks", "Filter by Bookmarks", CAPTION_CONTEXT);
		String visitedFilterString = SyncEngine.localizeString(activity, "Filter by Visited", "Filter by Visited", CAPTION_CONTEXT);
		String unvisitedFilterString = SyncEngine.localizeString(activity, "Filter by Unvisited", "Filter by Unvisited", CAPTION_CONTEXT);

		return SyncEngine.isFeatureEnabled(activity, "exhibitorUnvisitedFilterEnabled", true) ? new String[] { bookmarkFilterString, visitedFilterString, unvisitedFilterString }
				: new String[] { bookmarkFilterString, visitedFilterString };
	}

	/**
	 * Returns an ImageView that will be used to open the overflow menu.
	 * 
	 * @return An ImageView.
	 */
	private ImageView getExhibitorsOverflowMenu() {
		if (overflowMenuIcon == null)
			overflowMenuIcon = new ImageView(activity);

		ImageView v = getBaseOverflowMenu(overflowMenuIcon, getOverflowMenuItems(), new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Bookmarks toggle on their own; turning Visited on clears Unvisited and the other
				// way round, so at most one of the two is on after a menu change.
				switch (position) {
				case 0:
					filterFavorites = !filterFavorites;
					break;
				case 1:
					filterVisited = !filterVisited;
					filterUnvisited = filterVisited ? false : filterUnvisited;
					break;
				case 2:
					filterUnvisited = !filterUnvisited;
					filterVisited = filterUnvisited ? false : filterVisited;
					break;
				}

				// Clears the search, rebuilds the title with the new qualifiers, then reloads from
				// the top.
				resetSearchText();

				updateTitleBar(true);

				setupExhibitorsList(0);
			}
		});

		return v;
	}

	/**
	 * Adds the overflow menu item to the action bar.
	 */
	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		menuItems.add(getExhibitorsOverflowMenu());
	}

	/**
	 * Saves the first visible position, which InitializeFragmentTask passes to setupExhibitorsList
	 * on the next load.
	 */
	@Override
	public void onPause() {
		super.onPause();

		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		scrollPosition = lv.getFirstVisiblePosition();
	}

	/**
	 * Unregistering here matches the registration in onActivityCreated, so the receiver stays
	 * active for the fragment's whole life.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}

	/**
	 * Setup runs in three phases: onPreExecute reads metrics, arguments and the title on the UI
	 * thread; doInBackground loads data; onPostExecute styles the views and starts the list load.
	 */
	private class InitializeFragmentTask extends AsyncTask<Void, Void, Void> {
		private boolean first;
		private boolean initBoothSortUI = false;

		public InitializeFragmentTask(boolean first) {
			this.first = first;
		}

		@Override
		public void onPreExecute() {
			// Read before the background phase, because initResources needs tableMetrics.
			listMetrics = SyncEngine.getListMetrics(activity, "default");
			tableMetrics = listMetrics.optJSONObject("table");
			rowMetrics = listMetrics.optJSONObject("row");

			initSearchUI(listMetrics);

			Bundle extras = getArguments();

			// Arguments override the filters, but only for keys that are present.
			if (extras != null) {
				if (extras.containsKey("locationId"))
					locationFilter = extras.getLong("locationId");

				if (extras.containsKey("filterFavorites"))
					filterFavorites = extras.getBoolean("filterFavorites");

				if (extras.containsKey("filterVisited"))
					filterVisited = extras.getBoolean("filterVisited");

				if (extras.containsKey("filterUnvisited"))
					filterUnvisited = extras.getBoolean("filterUnvisited");
			}

			// Must run here, before doInBackground, which reads the showingCatsList value it sets.
			updateTitleBar(first);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// language is static, so this value is shared by every instance of the fragment.
			language = SyncEngine.getLanguage(activity);

			initResources();

			// Each initialisation starts in alphabetical mode. boothSort is static, so this also
			// resets the mode for any other instance.
			boothSort = false;

			exhibitorAttriBooths = new HashMap<Long, String>();

			// The attribute name to match is the localized "Booth" string.
			Cursor exhibitorAttriBoothCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT exhibitorid, value FROM exhibitorAttributes WHERE name = ?",
					new String[] { SyncEngine.localizeString(activity, "Booth", "Booth", CAPTION_CONTEXT) });

			while (exhibitorAttriBoothCursor.moveToNext()) {
				Long exhibitorId = exhibitorAttriBoothCursor.getLong(0);
				String value = exhibitorAttriBoothCursor.getString(1);

				// Several values for one exhibitor are joined: 7 with "A1" and "A2" maps to "A1,
				// A2".
				if (exhibitorAttriBooths.containsKey(exhibitorId))
					exhibitorAttriBooths.put(exhibitorId, exhibitorAttriBooths.get(exhibitorId) + ", " + value);
				else
					exhibitorAttriBooths.put(exhibitorId, value);
			}
			exhibitorAttriBoothCursor.close();

			// Check for booth numbers
			boolean hasBoothNumbers = FMDatabase
					.queryHasResults(activity,
							"SELECT be.rowid FROM boothExhibitors be INNER JOIN exhibitors e ON e.rowid = be.exhibitorId INNER JOIN booths b ON b.rowid = be.boothId LIMIT 1", null);

			// The booth toggle is offered only when the feature is enabled, no sub-category list
			// is showing, and at least one exhibitor-booth link exists.
			if (SyncEngine.isFeatureEnabled(activity, "exhibitorsSortByBooth", false) && !showingCatsList && hasBoothNumbers)
				initBoothSortUI = true;

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			// Table padding becomes the list's top and bottom margins, and the table colour
			// becomes its background.
			if (tableMetrics != null) {
				JSONObject padding = tableMetrics.optJSONObject("padding");
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
				lv.setLayoutParams(layoutParams);

				lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
			}

			// A separator from the row metrics replaces the list divider, with its thickness
			// converted from dp.
			if (rowMetrics.has("separator")) {
				JSONObject separator = rowMetrics.optJSONObject("separator");

				ColorDrawable color = new ColorDrawable(Color.parseColor(separator.optString("color")));
				lv.setDivider(color);
				lv.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));
			}

			lv.setOnItemClickListener(ExhibitorsListFragment.this);
			lv.setTextFilterEnabled(true);

			// Each toggle sets the static sort mode, restyles both buttons and reloads from the
			// top.
			if (initBoothSortUI) {
				parentView.findViewById(R.id.toggleBoothSort).setVisibility(View.VISIBLE);
				alphaTxt = (TextView) parentView.findViewById(R.id.alphaTxt);
				numericText = (TextView) parentView.findViewById(R.id.numericTxt);

				alphaTxt.setText(SyncEngine.localizeString(activity, "Alpha", "Alpha", CAPTION_CONTEXT));
				numericText.setText(SyncEngine.localizeString(activity, "Booth", "Booth", CAPTION_CONTEXT));

				alphaTxt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boothSort = false;

						updateBoothSortButtons();
						setupExhibitorsList(0);
					}
				});

				numericText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boothSort = true;

						updateBoothSortButtons();
						setupExhibitorsList(0);
					}
				});
				updateBoothSortButtons();
			}

			TextView empty = (TextView) parentView.findViewById(android.R.id.empty);
			empty.setText(SyncEngine.localizeString(activity, "emptyExhibitors", "There are no Exhibitors", CAPTION_CONTEXT));

			// Reloads at the position saved in onPause, if there is one.
			setupExhibitorsList(scrollPosition);
			rebuildActionBarMenuItems();

			helpManager.trigger("ch_tmpl_exhibitors_list");

			initializationComplete();
		}
	}

	/**
	 * Returns the server ids featured for the category, or an empty list when there are none.
	 */
	public ArrayList<String> getFeaturedExhibitorsByCategory(Context ctx, long categoryId) {
		ArrayList<String> featured = new ArrayList<String>();

		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT exhibitorServerId FROM categoryFeaturedExhibitors WHERE categoryId = ?", new String[] { Long.toString(categoryId) });

		while (c.moveToNext()) {
			featured.add(c.getString(0));
		}

		c.close();

		return featured;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-initialises only when listInvalidated is set, passing first=false so the action bar
		// title is left as it is.
		if (listInvalidated) {
			int index = getListView().getFirstVisiblePosition();

			init(false);

			listInvalidated = false;

			if (index > 0)
				getListView().setSelectionFromTop(index, 0);
		}
	}

	/**
	 * Filter flags read by the title, the query and the overflow menu; the arguments can preset
	 * them.
	 */
	boolean filterFavorites = false;
	boolean filterVisited = false;
	boolean filterUnvisited = false;
	/**
	 * Set by setupCategories to the number of sub-category rows it read.
	 */
	int numberOfCategoriesDisplayed = 0;

	/**
	 * Called from the background load, so the booth toggle is hidden through runOnUiThread. It
	 * adds a "Sub-Categories" section of visible children that have exhibitors, ordered by sort
	 * text then name.
	 */
	private SeparatedListAdapter setupCategories(SeparatedListAdapter ma) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View v = parentView.findViewById(R.id.toggleBoothSort);
				v.setVisibility(View.GONE);
			}
		});

		Cursor cursor = FMDatabase.getDatabase(activity).rawQuery(
				"SELECT rowid as _id, name, exhibitorCount " + "FROM categories " + "WHERE parentId = ? AND exhibitorCount > 0 AND hide = 0 " + "ORDER BY sortText, upper(name)",
				new String[] { Long.toString(categoryFilter) });

		List<Map<String, String>> te = new LinkedList<Map<String, String>>();
		Map<String, String> h;

		String title = SyncEngine.localizeString(activity, "Sub-Categories", "Sub-Categories", CAPTION_CONTEXT);
		while (cursor.moveToNext()) {
			// Category items have an empty server id, carry the exhibitor count, and have every
			// flag false.
			h = createItem("", cursor.getString(0), cursor.getString(1), null, null, "category", cursor.getString(2), false, false, false, false, false, false);
			te.add(h);
		}

		numberOfCategoriesDisplayed = cursor.getCount();

		// The section is added only when at least one child category matched.
		if (numberOfCategoriesDisplayed > 0)
			ma.addSection(title, new ExhibitorCategoriesAdapter(activity, te));

		cursor.close();

		return ma;
	}

	/**
	 * Builds the string map that the adapters and onItemClick read. Flags are stored as "true"
	 * only when set and are left absent otherwise, so readers test with containsKey.
	 */
	public Map<String, String> createItem(String serverId, String rowid, String title, String boothNumbers, String rowColor, String type, String count, boolean bookmarked, boolean videos,
			boolean handouts, boolean notes, boolean events, boolean evernoteLinked) {
		Map<String, String> item = new HashMap<String, String>();

		item.put(ITEM_SERVERID, serverId);
		item.put(ITEM_ROWID, rowid);
		// && short-circuits, so category items never read the translation map, which is still null
		// until the first exhibitor load. Exhibitor titles use the translation for their rowid
		// when one exists.
		item.put(ITEM_TITLE, type.equals("exhibitor") && exhibitorNameTranslations.containsKey(rowid) ? exhibitorNameTranslations.get(rowid) : title);
		item.put(ITEM_BOOTHS, boothNumbers);
		item.put(ITEM_ROWCOLOR, rowColor);
		item.put(ITEM_TYPE, type);
		item.put(ITEM_COUNT, count);

		if (bookmarked)
			item.put(ITEM_BOOKMARKED, "true");

		if (videos)
			item.put(ITEM_VIDEOS, "true");

		if (handouts)
			item.put(ITEM_HANDOUTS, "true");

		if (notes)
			item.put(ITEM_NOTES, "true");

		if (events)
			item.put(ITEM_EVENTS, "true");

		if (evernoteLinked)
			item.put(ITEM_EVERNOTE_LINKED, "true");

		return item;
	}

	/**
	 * Static, so every instance shares one sort mode; compareTo, the query and both tasks read it.
	 */
	private static boolean boothSort = false;
	/**
	 * Translated exhibitor names keyed by rowid string, reloaded before each list is built.
	 */
	private Map<String, String> exhibitorNameTranslations;
	TextView alphaTxt;
	TextView numericText;
	int buttonSize;
	int adornmentSize;
	String disclosureIconPath;
	String categoryDisclosureIconPath;
	String bookmarkIconPath;
	String bookmarkIconActivePath;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;
	JSONObject listMetrics;
	JSONObject tableMetrics;
	JSONObject rowMetrics;
	/**
	 * Extra booth values from exhibitor attributes, keyed by exhibitor rowid; built during
	 * initialisation and merged in setupListAdapter.
	 */
	Map<Long, String> exhibitorAttriBooths;
	/**
	 * Set by updateTitleBar; it decides the booth toggle and the booth-mode category section.
	 */
	boolean showingCatsList;
	int disclosureSize;

	/**
	 * Static, so the language read by the last initialisation applies to every instance.
	 */
	static String language;
}
