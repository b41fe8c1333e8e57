/*
 * Shows a searchable, sectioned list of people from the local people table, optionally limited to
 * the group passed in the "groupName" argument and to bookmarked people. Every list build runs
 * setupPeopleList on a background AsyncTask: it reloads bookmark ids, builds an optional favorites
 * SQL fragment, queries through getPeopleCursor and groups the sorted rows into
 * SeparatedListAdapter sections of PeopleAdapter. InitializePeopleListTask runs first and loads
 * the theme metrics, icon URLs, image loader and friend ids that row binding and clicks read.
 * Later rebuilds come from search text changes, the favorites toggle, pull-to-refresh syncs and
 * local broadcasts.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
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
import android.text.Editable;
import android.text.TextWatcher;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class PeopleListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "PeopleListFragment";
	DisplayImageOptions options;
	ImageLoader imageLoader;
	DisplayImageOptions imageDisplayOptions;
	DisplayImageOptions attendeeOptions;
	/**
	 * Server ids from the friends table; they are matched against each person's attendeeId, not
	 * serverId, to pick the detail screen and show the friend adornment.
	 */
	List<String> friendServerIds;
	/**
	 * Person server ids with a live bookmark; reloaded on each list build and on "personUpdated",
	 * and edited in place by row star clicks so icons switch without a new query.
	 */
	List<String> bookmarkedIds;
	boolean displayPeoplePhotos;
	ImageView bookmarkFilter = null;
	boolean filterFavorites = false;
	/**
	 * Null while the favorites filter is off; otherwise a SQL fragment such as people.serverId
	 * IN('a','o''b') that getPeopleCursor appends to its WHERE clause.
	 */
	StringBuilder bookmarks;
	String groupName = null;
	String disclosureIconPath;
	String defaultImagePath;
	String friendAdornmentPath;
	String bookmarkIconPath;
	String bookmarkIconActivePath;
	ProgressDialog pd;
	JSONObject listMetrics;
	JSONObject tableMetrics;
	JSONObject rowMetrics;
	private static final String CAPTION_CONTEXT = "People";
	public static final String ITEM_TITLE 	    = "title";
	public static final String ITEM_ROWID 	    = "rowid";
	public static final String ITEM_PHOTOURL    = "photoUrl";

	/**
	 * Pixel sizes for the star button and friend adornment, computed from 30 dp and 16 dp in
	 * InitializePeopleListTask and applied to each newly built row.
	 */
	int buttonSize;
	int adornmentSize;
	
	public PeopleListFragment()
	{
		fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		setTimedAction(CAPTION_CONTEXT);
		
		// Both actions go to the one receiver, so the single unregister call in onDestroy removes
		// it for both filters.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("personUpdated"));
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("friendUpdated"));
		
		init();	
	}
		 
	private void init()
	{
		new InitializePeopleListTask().execute();
	}
	
	@Override
	public void onRefresh() 
	{
		syncPeople();
	}
		
	@Override
	public void onPause()
	{
		super.onPause();
		
		ListView lv = (ListView)parentView.findViewById(android.R.id.list);
		// Remembers the first visible row for onResume; a saved 0 restores nothing.
		scrollPosition = lv.getFirstVisiblePosition();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if (scrollPosition > 0)
		{
			ListView lv = (ListView)parentView.findViewById(android.R.id.list);
			lv.setSelectionFromTop(scrollPosition, 0);
		}
	}
	
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}
	
	// Handles the local "personUpdated" and "friendUpdated" broadcasts.
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() 
	{
	  @Override
	  public void onReceive(Context context, Intent intent) 
	  {
		  // "personUpdated" only refreshes bookmark state on the rows already shown, while
		  // "friendUpdated" goes through syncPeople, which re-reads friend ids and rebuilds the
		  // adapter.
		  if (intent.getAction().equals("personUpdated"))
			  updateUI();
		  else if (intent.getAction().equals("friendUpdated"))
			  syncPeople();
	  }
	};
	
	
	/**
	 * Redraws the current rows without requerying people: invalidateViews makes getView run again,
	 * so each star is re-chosen from the fresh bookmarkedIds while the scroll position is kept.
	 */
	public void updateUI()
	{
		bookmarkedIds = getBookmarkedPersonIds();
		
		ListView lv = (ListView)parentView.findViewById(android.R.id.list);
		
		scrollPosition = lv.getFirstVisiblePosition();
		lv.invalidateViews();
		
		if (scrollPosition > 0)
			lv.setSelectionFromTop(scrollPosition, 0);		
	}
	
	
	public void updateList()
	{
		new SearchPeopleTask().execute();
	}
	
	@Override
	protected void populateActionBarMenuItems(List<View> menuItems)
	{
		
		// Action bar star that switches the favorites filter; toggleBookmarkFilter swaps its
		// drawable.
		bookmarkFilter = new ImageView(activity);
		bookmarkFilter.setClickable(true);
		bookmarkFilter.setImageResource(R.drawable.favorite_selected);
		bookmarkFilter.setMaxHeight(Utils.dpToPx(activity, 40));
		bookmarkFilter.setMaxWidth(Utils.dpToPx(activity, 40));
		bookmarkFilter.setScaleType(ImageView.ScaleType.FIT_XY);
		bookmarkFilter.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				toggleBookmarkFilter();	
			}
		});
		
		menuItems.add(bookmarkFilter);
	}
		
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The tag is the PersonHolder set in PeopleAdapter.getView, whose person field is the
		// person last bound to this row.
		PersonHolder holder = (PersonHolder) view.getTag();
		
		Bundle args = new Bundle();
		
		// Friends open FriendDetailFragment with the attendee id under "serverid"; everyone else
		// opens PersonDetailFragment with the numeric row id from the cursor's _id column under
		// "id".
		if (friendServerIds.contains(holder.person.attendeeId))
		{
			args.putString("serverid", holder.person.attendeeId);
			FriendDetailFragment friendDetailFragment = new FriendDetailFragment();
			friendDetailFragment.setArguments(args);
			
			addFragment(friendDetailFragment);			
		}
		else
		{
			args.putLong("id", Long.parseLong(holder.person.rowid));
			PersonDetailFragment personDetailFragment = new PersonDetailFragment();
			personDetailFragment.setArguments(args);
			
			addFragment(personDetailFragment);
		}	
	}
	
	/**
	 * Caches a row's views and its bound person, so recycled rows skip findViewById and clicks can
	 * tell which person was tapped.
	 */
	public class PersonHolder
	{
		public ImageView bookmark;
		public ImageView listImage;
		public ImageView adornment;
		public TextView listTitle;		
		public Person person;
	}
	
	/**
	 * Rebuilds the list from the current search box text, keeping the scroll position across the
	 * adapter swap.
	 */
	private class SearchPeopleTask extends AsyncTask<Void, Void, ListAdapter> 
	{
		String searchText;
			
		@Override
		public void onPreExecute()
		{
			// An empty box still gives a non-null constraint, so the pattern becomes %% and the
			// LIKE clause matches any non-null column; typing "ann" gives %ann% for all four
			// columns.
			searchText = etSearchText.getText().toString();
			
			ListView lv = (ListView)parentView.findViewById(android.R.id.list);
			scrollPosition = lv.getFirstVisiblePosition();
		}
			
		@Override
		protected ListAdapter doInBackground(Void... values) {
			return setupPeopleList(searchText); 
		}

		@Override
		public void onPostExecute(ListAdapter adapter) 
		{
			ListView lv = (ListView)parentView.findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			lv.setSelectionFromTop(scrollPosition, 0);
		}
	}
	
	private class InitializePeopleListTask extends AsyncTask<Void, Void, ListAdapter> 
	{
		String searchText;
			
		@Override
		public void onPreExecute()
		{
			// Theme metrics, icon URLs and image options are set on the UI thread before the
			// background work, since onPostExecute and every getView read them.
			listMetrics = SyncEngine.getListMetrics(activity, "default");
			tableMetrics = listMetrics.optJSONObject("table");
			rowMetrics = listMetrics.optJSONObject("row");
			defaultImagePath = SyncEngine.getThemeResourceUrl(activity, "user-icon-dark");
			
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
			friendAdornmentPath = SyncEngine.getThemeResourceUrl(activity, "ff-privacy-friends-image");
			
			bookmarkIconPath 	   = SyncEngine.getThemeResourceUrl(activity, "img-list-item-star");
			bookmarkIconActivePath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-selected-star");
			
			options = ListUtils.getListDisplayImageOptions();
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
			
			imageDisplayOptions = ListUtils.getListDisplayImageOptions();

			attendeeOptions = ListUtils.getListDisplayImageOptions(R.drawable.nopicture2, R.drawable.nopicture2);
			
			buttonSize = Utils.dpToPx(activity, 30);
			adornmentSize = Utils.dpToPx(activity, 16);
			
			initSearchUI(listMetrics);

			swipeView.setEnabled(true);
		}
			
		@Override
		protected ListAdapter doInBackground(Void... values) {
			//get title
			
			String personsLabel = SyncEngine.localizeString(activity, "Persons", "Persons", CAPTION_CONTEXT);
			
			setActionBarTitle(personsLabel);
			
			// LIMIT 1 stops at the first row with a photo URL; if no row has one, rows hide their
			// image view altogether.
			displayPeoplePhotos = FMDatabase.queryHasResults(activity, "SELECT rowId FROM people WHERE photourl IS NOT NULL LIMIT 1", null);
			searchText = SyncEngine.localizeString(activity, "Search", "Search", CAPTION_CONTEXT) + " " + personsLabel;

			setSearchBoxHint(searchText);
			
			// Friend ids must be loaded before the adapter is bound, because getView and
			// onItemClick call contains on this list.
			friendServerIds = getFriendIds();
			
			// A null constraint leaves out the search clause, so the first build lists everyone
			// allowed by group and favorites.
			return setupPeopleList(null);
		}

		@Override
		public void onPostExecute(ListAdapter adapter) 
		{
			// If the fragment was detached or no adapter came back, the task stops before adding
			// the text watcher or calling initializationComplete.
			if (!isAdded() || adapter == null)
				return;
			
			etSearchText.setHint(searchText);
			
			// Each edit calls filterList, which starts a fresh SearchPeopleTask; the watcher is
			// added only after the first adapter is set.
			etSearchText.addTextChangedListener(new TextWatcher(){
				@Override
		        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		        }
	
		        @Override
		        public void beforeTextChanged(CharSequence arg0, int arg1,
		                int arg2, int arg3) {
		        }
		 
				@Override
				public void afterTextChanged(Editable e) 
				{
					filterList();
				}
			});
			
			ListView lv = (ListView)parentView.findViewById(android.R.id.list);
			
			if (tableMetrics != null)
			{
				JSONObject padding = tableMetrics.optJSONObject("padding");
				
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Table padding becomes the list's top and bottom margins; optInt gives 0 for a
				// missing key.
				layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
				lv.setLayoutParams(layoutParams);
				lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
			}
			
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(PeopleListFragment.this);
			lv.setSelectionFromTop(scrollPosition, 0);
			
			// Without a "separator" entry the ListView keeps its default divider; otherwise its
			// color and its thickness in dp are applied.
			if (rowMetrics.has("separator"))
			{
				JSONObject separator = rowMetrics.optJSONObject("separator");
				
				ColorDrawable color = new ColorDrawable(Color.parseColor(separator.optString("color")));
				lv.setDivider(color);
				lv.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));
			}
			View searchView = parentView.findViewById(R.id.search_layout);
			
			ImageView disclosureIcon = (ImageView)searchView.findViewById(R.id.arrow);
			imageLoader.displayImage(disclosureIconPath, disclosureIcon, imageDisplayOptions);
			
			// The help template depends on the "friendsAllowPublish" feature flag, which counts as
			// off when unset.
			if (SyncEngine.isFeatureEnabled(activity, "friendsAllowPublish", false))
				helpManager.trigger("ch_tmpl_people_list");
			else
				helpManager.trigger("ch_tmpl_people_list_no_publish");
			
			initializationComplete();
		}
	}
	
	/**
	 * Pulls people from the server, re-reads friend ids and rebuilds with the current search text,
	 * showing the refresh spinner while it runs.
	 */
	private class SyncPeopleTask extends AsyncTask<Void, Void, ListAdapter> 
	{
		String searchText = null;
		
		@Override
		public void onPreExecute()
		{
			if (swipeView != null)
				swipeView.setRefreshing(true);	
			
			searchText = etSearchText.getText().toString();
		}
		
		@Override
		protected ListAdapter doInBackground(Void... values) {
			
			SyncEngine.syncPeople(activity);			
			
			friendServerIds = getFriendIds();
			
			return setupPeopleList(searchText); 
		}

		@Override
		public void onPostExecute(ListAdapter adapter) 
		{
			// The views may be gone by the time the sync finishes, so the adapter is set only
			// while parentView exists.
			if (parentView != null)
			{
				ListView lv = (ListView)parentView.findViewById(android.R.id.list);
				lv.setAdapter(adapter);
			}
			
			if (swipeView != null)
				swipeView.setRefreshing(false);	
		}
	}
		
	public void syncPeople()
	{
		// A sync starts only when the check reports a connection and its swipe flag is false.
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
			@Override
			public void onConnectionDetermined(boolean isConnected, boolean swipe) {
			
				if(isConnected && !swipe)
					new SyncPeopleTask().execute();
			}							
		});
	}
	
	public void toggleBookmarkFilter()
	{
		// The filter icon shows "favorite" while filtering and "favorite_selected" while not, then
		// the list is rebuilt.
		filterFavorites = !filterFavorites;
		
		if (filterFavorites)
			bookmarkFilter.setImageResource(R.drawable.favorite);
		else
			bookmarkFilter.setImageResource(R.drawable.favorite_selected);
		
		updateList();
	}

	/**
	 * Runs on a background thread for every build: reloads bookmark ids, reads the optional group
	 * from the arguments, builds the favorites fragment and hands the query cursor to
	 * setupListAdapter.
	 */
	private ListAdapter setupPeopleList(String constraint)
	{
		resetPreviousSection();
		
		Bundle bundle = this.getArguments();
		
		bookmarkedIds = getBookmarkedPersonIds();
		
		if (bundle != null && bundle.containsKey("groupName"))
		{
			groupName = bundle.getString("groupName");
			setTimedId(groupName);
		}
		else
			groupName = null;
		
		if (filterFavorites)
		{
			bookmarks = new StringBuilder();
			
			bookmarks.append("people.serverId IN(");
			boolean first = true;
			
			// Ids are joined with commas inside single quotes, so ["a","o'b"] becomes
			// IN('a','o''b').
			for (String curServerId : bookmarkedIds) 
			{
				if (first)
					first = false;
				else
					bookmarks.append(',');
				
				bookmarks.append('\'');
				// escape quotes so stored ids cannot break the SQL literal
				bookmarks.append(curServerId == null ? null : curServerId.replace("'", "''"));
				bookmarks.append('\'');				
			}
			
			bookmarks.append(")");
		}
		else
			bookmarks = null;
		
		Cursor people = getPeopleCursor(constraint);
		return setupListAdapter(people);
	}
	
	/**
	 * Every query keeps hide = 0 and orders by upper-cased sort text. A search adds four LIKE
	 * placeholders bound to the same pattern; an active favorites fragment replaces that clause
	 * and drops its arguments.
	 */
	private Cursor getPeopleCursor(CharSequence constraint)
	{
		Cursor people;
		
		String searchFilterText = "";
		List<String> searchArgs = new ArrayList<String>();
		
		if (constraint != null)
		{
			searchFilterText = "AND (people.name LIKE ? OR people.title LIKE ? OR people.company LIKE ? OR people.bio LIKE ?) ";
			String pattern = "%" + constraint + "%";
			for (int i = 0; i < 4; i++)
				searchArgs.add(pattern);
		}
		
		// the favorites filter replaces the search filter
		if (bookmarks != null && bookmarks.length() > 0)
		{
			searchFilterText = "AND "+ bookmarks.toString();
			searchArgs.clear();
		}
		
		if (groupName == null)
		{
			// Without a group, a query with no placeholders passes null instead of an empty
			// argument array.
			people = FMDatabase.getDatabase(activity).rawQuery(
				     "SELECT rowId as _id, name, sortText as alpha, photoUrl, people.attendee_id, people.serverid " +
				     "FROM people " +
				     "WHERE hide = 0 " + searchFilterText +
				     " ORDER BY upper(sortText)", searchArgs.isEmpty() ? null : searchArgs.toArray(new String[0]));
		}
		else
		{
			// The group name goes first because its placeholder comes before the search
			// placeholders in the SQL text.
			searchArgs.add(0, groupName);
			people = FMDatabase.getDatabase(activity).rawQuery(
				     "SELECT people.rowId as _id, people.name, sortText as alpha, photoUrl, people.attendee_id, people.serverId " +
				     "FROM people, peopleGroups " +
				     "WHERE people.rowId = peopleGroups.personID " +
				     "AND peopleGroups.groupName = ? " +
				     "AND hide = 0 " + searchFilterText +
				     " ORDER BY upper(people.sortText)", searchArgs.toArray(new String[0]));
		}
		
		return people;
	}
	
	/**
	 * Copies each row by column index, which must follow the SELECT order _id, name, alpha,
	 * photoUrl, attendee_id, serverid, then builds one PeopleAdapter per section. An empty cursor
	 * gives an adapter with no sections.
	 */
	private SeparatedListAdapter setupListAdapter(Cursor people)
	{
		resetPreviousSection();

		List<Person> personsList = new ArrayList<Person>();
		
		while (people.moveToNext())
		{
			Person person = new Person(activity);
			person.rowid = people.getString(0);
			person.name = people.getString(1);
			person.sortText = people.getString(2);
			person.photoUrl = people.getString(3);
			person.attendeeId = people.getString(4);
			person.serverId = people.getString(5);
			
			personsList.add(person);
		}
		
		// The cursor is closed once copied, so the adapters hold only plain Person objects.
		people.close();
		
		// Sorting must come first because sections are cut only where consecutive people change
		// section; unsorted input would split one letter into several sections.
		Collections.sort(personsList);
		
		// Group the sorted people into sections
		SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
		List<Person> tempList = new ArrayList<Person>();
		
		int mapPosition = 1;
		
		if (!personsList.isEmpty())
		{
			for (Person person : personsList)
			{
				currentSection = person.getSection();
				
				// When a new section starts, the people gathered so far are added as a finished
				// section and collection restarts; the loop's last section is added after it ends.
				if (isListItemInNewSection())
				{
					adapter.addSection(getSectionTitle(), new PeopleAdapter(activity, tempList));
					tempList = new ArrayList<Person>();
					mapPosition++;
				}
				
				previousSection = currentSection;
				
				tempList.add(person);
					
				mapPosition++;
			}
			
			adapter.addSection(getSectionTitle(), new PeopleAdapter(activity, tempList));
		}	
		
		return adapter;
	}

	/**
	 * Reads every friend server id from the user database; on any error it reports the exception
	 * and returns whatever was read so far, possibly an empty list, and the finally block closes
	 * the cursor.
	 */
	protected List<String> getFriendIds()
    {
		List<String> ids = new ArrayList<String>();
		
		Cursor cursor = null;
		
		try
		{
			cursor = UserDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM friends", null);
			
			while (cursor.moveToNext())
				ids.add(cursor.getString(0));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			FMApplication.handleSilentException(e);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		return ids;
    }
	
	/**
	 * Serves one section's people; it reads the fragment's icon paths, sizes, image loader and id
	 * lists, so it is only used after initialization.
	 */
	public class PeopleAdapter extends BaseAdapter
	{
		List<Person> items;
		Context ctx;
		
		public PeopleAdapter(Context ctx, List<Person> items)
		{
			this.ctx = ctx;
			this.items = items;
		}

		@Override
		public int getCount() 
		{
			return items.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			// Positions serve as ids, so ids are unique only within one section.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parentView) 
		{
			// Captured for the click listener, which looks up the person when tapped rather than
			// when bound.
			final int pos = position; 
			
			PersonHolder holder;
			
			View row = null;
			
			// Only new rows get sizes, placeholder, visibility and fixed icons; recycled rows
			// reuse the holder stored in their tag.
			if (convertView == null)
			{
				row = ListUtils.getListLayout(ctx);
				
				holder = new PersonHolder();
				holder.listTitle = (TextView)row.findViewById(R.id.list_complex_title);
				
				holder.bookmark	  = (ImageView)row.findViewById(com.facebook.android.R.id.button);
				holder.listImage  = (ImageView)row.findViewById(R.id.fixedSizeImage);
				holder.adornment  = (ImageView)row.findViewById(R.id.adornmentNotes);
				
				// bookmark button size
				LinearLayout.LayoutParams thumbnailLP = (LinearLayout.LayoutParams)holder.bookmark.getLayoutParams();
				thumbnailLP.width = buttonSize;
				thumbnailLP.height = buttonSize;
				
				holder.bookmark.setLayoutParams(thumbnailLP);
				
				// friend adornment size
				LinearLayout.LayoutParams adornmentMapThumbnailLP = (LinearLayout.LayoutParams)holder.adornment.getLayoutParams();
				adornmentMapThumbnailLP.width = adornmentSize;
				adornmentMapThumbnailLP.height = adornmentSize;
				
				holder.adornment.setLayoutParams(adornmentMapThumbnailLP);
				
				if (displayPeoplePhotos)
				{
					holder.listImage.setImageResource(R.drawable.nopicture2);
					holder.listImage.setVisibility(View.VISIBLE);
					holder.listImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				else
					holder.listImage.setVisibility(View.GONE);
				
				holder.bookmark.setVisibility(View.VISIBLE);
				
				ImageView disclosureImage = (ImageView)row.findViewById(R.id.arrow);		
				imageLoader.displayImage(disclosureIconPath, disclosureImage, imageDisplayOptions);
				
				imageLoader.displayImage(friendAdornmentPath, holder.adornment, imageDisplayOptions);
				
				row.setTag(holder);
			}
			else
			{
				row = convertView;
				holder = (PersonHolder)row.getTag();
			}

			// Everything below runs on each bind, because a recycled row may have shown another
			// person.
			holder.person = items.get(position);
			holder.listTitle.setText(holder.person.name);
			
			if (bookmarkedIds.contains(holder.person.serverId))
				imageLoader.displayImage(bookmarkIconActivePath, holder.bookmark, imageDisplayOptions);
			else
				imageLoader.displayImage(bookmarkIconPath, holder.bookmark, imageDisplayOptions);
			
			// A new listener is set on every bind so the captured position matches the person now
			// shown. The click toggles the bookmark in the database, flips the icon and the local
			// bookmarkedIds by the previous membership, speaks the change and notifies the
			// activity.
			holder.bookmark.setOnClickListener(new View.OnClickListener() 
			{	
				@Override
				public void onClick(View v) 
				{
					Person person = items.get(pos);
					
					UserDatabase.togglePersonBookmark(activity, person.serverId);
					
					if (bookmarkedIds.contains(person.serverId))
					{
						imageLoader.displayImage(bookmarkIconPath, (ImageView)v, imageDisplayOptions);
						speakText("Person Unbookmarked");
						bookmarkedIds.remove(person.serverId);
					}
					else
					{
						imageLoader.displayImage(bookmarkIconActivePath, (ImageView)v, imageDisplayOptions);
						speakText("Person Bookmarked");
						bookmarkedIds.add(person.serverId);
					}
					
					FMPanesActivity.onPersonBookmarkToggled(ctx, person.serverId);
				}
			});
			
			if (displayPeoplePhotos)
			{
				if (holder.person.photoUrl != null && holder.person.photoUrl.length() > 0)
					imageLoader.displayImage(holder.person.photoUrl,	holder.listImage, attendeeOptions);
				else
					// an empty url shows the default attendee image
					imageLoader.displayImage("", holder.listImage, attendeeOptions);
			}
			
			// Friend status, like in onItemClick, is matched by attendeeId.
			if (friendServerIds.contains(holder.person.attendeeId))
				holder.adornment.setVisibility(View.VISIBLE);
			else
				holder.adornment.setVisibility(View.GONE);
			
			return row;
		}
		
	}

	/**
	 * Opens the groups screen when any people group exists, and the plain people list when none do
	 * or when the query throws.
	 */
	public static TimedFragment handlePeopleFragmentAction(Context ctx)
	{	
		TimedFragment frag = null;
				
		try
		{
			boolean hasPeopleGroups = FMDatabase.queryHasResults(ctx, "SELECT rowId FROM peopleGroups", null);
			
			if (hasPeopleGroups)
				frag = new PeopleGroupsFragment();
			else
				frag = new PeopleListFragment();
		}
		catch (Exception e)
		{
			frag = new PeopleListFragment();
		}
		
		return frag;
	}

	@Override
	public void filterList() 
	{
		// Each call starts its own task, so several may run at once and the one that finishes last
		// sets the adapter.
		new SearchPeopleTask().execute();
	}
	
	/**
	 * A tag counts as a bookmark when isDeleted is NULL or 0, so soft-deleted tags are left out;
	 * errors are reported and yield the ids read so far.
	 */
	protected List<String> getBookmarkedPersonIds()
	{
		List<String> ids = new ArrayList<String>();
		
		Cursor cursor = null;
		
		try
		{
			cursor = UserDatabase.getDatabase(activity).rawQuery("SELECT personServerId FROM userPersonTags WHERE isDeleted IS NULL OR isDeleted = 0", null);
			
			while (cursor.moveToNext())
				ids.add(cursor.getString(0));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			FMApplication.handleSilentException(e);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		return ids;
	}
	
	/**
	 * Holds one cursor row; name and sortText, set in setupListAdapter, are inherited from
	 * SortableListData, which also supplies the ordering used by Collections.sort and getSection.
	 */
	private class Person extends SortableListData
	{
		String rowid;
		String photoUrl;
		String title;
		String serverId;
		String attendeeId;
		
		public Person(Context ctx)
		{
			super(ctx);
		}
		
	}
}
