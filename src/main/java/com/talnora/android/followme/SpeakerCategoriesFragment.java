/*
 * Shows a menu of distinct speaker types read from the local database, with an extra row above it
 * for all speakers; tapping either opens a SpeakersListFragment when the activity is a
 * FragmentLauncher. onActivityCreated reads an optional speakerType argument, then starts an
 * AsyncTask. Its background step localizes captions, loads theme resources through initResources
 * and runs the query. Its onPostExecute binds the cursor to the list and styles the all-speakers
 * row and the header. onPause records the first visible row so that the next load can scroll back
 * to it.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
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
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.orshow.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

import org.json.JSONObject;

public class SpeakerCategoriesFragment extends TimedFragment
implements AdapterView.OnItemClickListener, View.OnClickListener
{
	String speakerType;
	public static final String TAG = "SpeakerCategoriesFragment";
	private static final String CAPTION_CONTEXT = "Speakers";

	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;
	int disclosureSize;
	String disclosureIconPath;

	/**
	 * Set in onPause and read and reset to 0 in onPostExecute, so a saved position is applied
	 * once; 0 means there is nothing to restore.
	 */
	int scrollPosition = 0;

	Map<String, ThemeVariable> variables;
	JSONObject menuMetrics;
	JSONObject rowMetrics;
	JSONObject tableMetrics;

	public SpeakerCategoriesFragment()
	{
		super();
		this.fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.menu_layout);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{	
		super.onActivityCreated(savedInstanceState);		
		this.setTimedAction("Speaker Categories");

		// The arguments are optional; without the key, speakerType stays null and the task picks
		// the "All %%Speakers%%" caption instead.
		Bundle args = this.getArguments();
		if (args != null) 
		{
			if(args.containsKey("speakerType"))
			{
				speakerType = args.getString("speakerType");
			}
		}
		// Runs after the arguments are read because the background task reads speakerType.
		init();
	}

	public void onPause()
	{
		super.onPause();
		ListView lv = (ListView)parentView.findViewById(android.R.id.list);
        scrollPosition = lv.getFirstVisiblePosition();
	}

	private void init()
	{
		new InitializeSpeakerCategoriesTask().execute();
	}

	/**
	 * The id is the cursor's _id column, which the query aliases from rowid, so it is the rowid of
	 * one row in that type's group.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Fragment f = new SpeakersListFragment();
		Bundle args = new Bundle();
		args.putLong("speakerTypeId", id);
		f.setArguments(args);
		if(this.activity != null && this.activity instanceof FragmentLauncher)
		{
			((PanesActivity)this.activity).addFragment(this, f);
		}
	}

	@Override
	public void onClick(View v)
	{		
		// Unlike onItemClick, no speakerTypeId argument is passed.
		Fragment f = new SpeakersListFragment();
		if(this.activity != null && this.activity instanceof FragmentLauncher)
		{
			((PanesActivity)this.activity).addFragment(this, f);
		}
	}

	/**
	 * Must run before the adapter or onPostExecute use imageLoader, disclosureIconPath,
	 * menuMetrics or rowMetrics; doInBackground calls it before returning the cursor. The
	 * disclosure size defaults to 16 dp and is converted to pixels.
	 */
	protected void initResources()
	{
		this.variables = SyncEngine.getThemeVariables(this.activity);
		this.menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
		this.rowMetrics = menuMetrics.optJSONObject("row");
		this.tableMetrics = menuMetrics.optJSONObject("table");
		this.imageLoader = ImageLoader.getInstance();
		this.imageDisplayOptions = ListUtils.getListDisplayImageOptions();
		this.disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));		
		this.disclosureSize = Utils.dpToPx(activity, tableMetrics.optInt("disclosure-icon-size", 16));
	}

	//adapter
	private class SpeakerCategoryAdapter extends SimpleCursorAdapter
	{
		private LayoutInflater inflater;
		private Context context;
		
		public SpeakerCategoryAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
		{
			super(context, layout, c, from, to);

			this.inflater = LayoutInflater.from(context);
			this.context = context;
		}

		/**
		 * Positions the shared cursor itself before reading column 1 (type). The disclosure image
		 * is loaded only when a new row view is built, and recycled views keep the image they
		 * already have.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			Cursor c = this.getCursor();
			c.moveToPosition(position);

			View v;			
			if (convertView == null) 
			{
				v = ListUtils.getMenuLayout(activity);
				
				ImageView disclosure = (ImageView) v.findViewById(R.id.arrow);				
				imageLoader.displayImage(disclosureIconPath, disclosure, imageDisplayOptions);
			}
			else
			{
				v = convertView;
			}
			
			TextView tv = (TextView)v.findViewById(R.id.list_complex_title);
			// Upper-cases only the first character, so "keynote" becomes "Keynote" and the rest is
			// left as stored.
			tv.setText(c.getString(1).substring(0,1).toUpperCase() + c.getString(1).substring(1,c.getString(1).length()));
			
			return v;
		}
	}

	//Init AsyncTask
	private class InitializeSpeakerCategoriesTask extends AsyncTask<Void, Void, Cursor>
	{
		String allSpeakersString;
		String browseSpeakersString;
		Drawable browseBackgroundDrawable;

		/**
		 * Runs off the UI thread and returns the cursor for onPostExecute; the caption strings are
		 * kept in fields for that step.
		 */
		protected Cursor doInBackground(Void... params) 
		{
			setActionBarTitle(SyncEngine.localizeString(activity, "Speakers", "Speakers", CAPTION_CONTEXT));

			if(speakerType != null)
			{
				// With speakerType "Guest", this gives the localized "All Speaker Types" followed
				// by " Guest".
				allSpeakersString = SyncEngine.localizeString(activity, "All Speaker Types", "All Speaker Types", CAPTION_CONTEXT) + " " + speakerType;
			}
			else
			{
				allSpeakersString = SyncEngine.localizeString(activity, "All %%Speakers%%", "All %%Speakers%%", CAPTION_CONTEXT);
			}

			initResources();

			browseSpeakersString = SyncEngine.localizeString(activity, "Browse by Speaker Type", "Browse by Speaker Type", CAPTION_CONTEXT);
			// rowid is aliased to _id because cursor adapters need an _id column; GROUP BY keeps
			// one row per type and upper() sorts without regard to case.
			return FMDatabase.getDatabase(activity).rawQuery("SELECT rowid as _id, type FROM speakerTypes WHERE type IS NOT NULL GROUP BY type ORDER BY upper(type)", null);
		}

		public void onPostExecute(Cursor c)
		{
			// Runs on the UI thread, so the views can be changed here.
			ListView lv = ((ListView) parentView.findViewById(android.R.id.list));
			
			lv.setAdapter(new SpeakerCategoryAdapter(activity, android.R.layout.simple_list_item_1,
					  									 c, new String[] {"type"},
					  									 new int[] {android.R.id.text1}));
			lv.setOnItemClickListener(SpeakerCategoriesFragment.this);
			// Restores the row saved in onPause at the top edge, then clears it.
			if(scrollPosition>0)
			{
				lv.setSelectionFromTop(scrollPosition, 0); // restore the scroll position
				scrollPosition = 0;
			}

			LinearLayout all = (LinearLayout) parentView.findViewById(R.id.allButton);
			LinearLayout.LayoutParams layoutParams;
			// Reuses the row's existing LinearLayout params if it has them, otherwise uses full
			// width and wrapped height, before the menu styling is applied.
			if(all.getLayoutParams() != null) {
				layoutParams = (LinearLayout.LayoutParams) all.getLayoutParams();
			} else {
				layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			ListUtils.applyMenuLayout(activity, all, layoutParams);
			TextView title = (TextView) all.findViewById(R.id.list_complex_title);
			title.setText(allSpeakersString);
			all.setOnClickListener(SpeakerCategoriesFragment.this);
			
			ImageView disclosureIcon = (ImageView) all.findViewById(R.id.arrow);
			imageLoader.displayImage(disclosureIconPath, disclosureIcon, imageDisplayOptions);

			RelativeLayout groupsHeader = (RelativeLayout) findViewById(R.id.groupsHeader);
			LinearLayout.LayoutParams headerLayoutPrams;
			if(groupsHeader.getLayoutParams() != null) {
				headerLayoutPrams = (LinearLayout.LayoutParams) groupsHeader.getLayoutParams();
			} else {
				headerLayoutPrams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			ListUtils.applyMenuHeaderLayout(activity, groupsHeader, headerLayoutPrams);
			int verticalPadding = ListUtils.getVerticalMenuMargins(activity);
			// The header's left and right margins come from the menu's item-container padding, and
			// its top and bottom margins come from the shared vertical menu margin.
			JSONObject padding = menuMetrics.optJSONObject("item-container").optJSONObject("padding");
			headerLayoutPrams.setMargins(padding.optInt("left"), verticalPadding, padding.optInt("right"), verticalPadding);
			groupsHeader.setLayoutParams(headerLayoutPrams);

			TextView browse = (TextView) parentView.findViewById(R.id.list_header_title);
			browse.setText(browseSpeakersString);

			// Separator styling follows the same row metrics that initResources loaded.
			ListUtils.setMenuRowSeparator(activity, lv, rowMetrics);

			helpManager.trigger("ch_tmpl_speakers_menu");
		}
	}
}
