/*
 * Lists the speakers in lettered sections with a search filter, optionally limited to one speaker
 * type. Every filter change runs LoadSpeakersTask, which queries, sorts and splits the rows into
 * SpeakerAdapter sections inside a SeparatedListAdapter. Sectioning uses the currentSection and
 * previousSection state of the parent class. Tapping a row opens the speaker's detail by rowid.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.orshow.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The speakers, in sections by the first letter of their sort text, with a search box over name
 * and company. The "speakerTypeId" argument (a speakerTypes rowid, see SpeakerCategoriesFragment)
 * limits the list to the speakers of that row's type. A tap opens SpeakerDetailFragment.
 */
public class SpeakersListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "SpeakersListFragment";
	private static final String CAPTION_CONTEXT = "Speakers";

	/**
	 * Null lists every speaker. Otherwise it holds the type text looked up from speakerTypeId.
	 */
	private String speakerType;
	private String disclosureIconPath;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;

	public SpeakersListFragment() {
		fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Speakers");

		Bundle args = getArguments();
		if (args != null && args.containsKey("speakerTypeId")) {
			// The rowid only names a type. The list then takes every speaker that has a
			// speakerTypes row with that type text.
			Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT type FROM speakerTypes WHERE rowid = ?",
					new String[] { Long.toString(args.getLong("speakerTypeId")) });
			speakerType = c.moveToFirst() ? c.getString(0) : null;
			c.close();
			setTimedId(speakerType);
		}
		// The type capitalized as the type list shows it ("workshop lead": "Workshop lead").
		String title = speakerType != null ? speakerType.substring(0, 1).toUpperCase() + speakerType.substring(1) : SyncEngine.localizeString(activity, "Speakers", "Speakers", CAPTION_CONTEXT);
		setActionBarTitle(title);

		initSearchUI(SyncEngine.getListMetrics(activity, "default"));
		setSearchBoxHint(SyncEngine.localizeString(activity, "Search", "Search", CAPTION_CONTEXT) + " " + title);
		setEmptyText(SyncEngine.localizeString(activity, "emptySpeakers", "There are no Speakers", CAPTION_CONTEXT));
		imageLoader = ImageLoader.getInstance();
		// The shared image loader is set up before the rows use it for the disclosure icon.
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
		getListView().setOnItemClickListener(this);
		// Loads the list for the first time, with the current filter text.
		filterList();
	}

	@Override
	public void filterList() {
		// Each change of the filter starts a new query in the background.
		new LoadSpeakersTask(getFilterText()).execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Headers are disabled, so only rows are tapped, and their items are Speaker objects.
		Speaker speaker = (Speaker) parent.getAdapter().getItem(position);
		SpeakerDetailFragment f = new SpeakerDetailFragment();
		Bundle args = new Bundle();
		args.putLong("id", speaker.rowId);
		f.setArguments(args);
		addFragment(f);
	}

	private class Speaker extends SortableListData {
		long rowId;
		String company;

		Speaker(Context ctx) {
			super(ctx);
		}
	}

	private class LoadSpeakersTask extends AsyncTask<Void, Void, ListAdapter> {
		private final String constraint;

		LoadSpeakersTask(String constraint) {
			this.constraint = constraint;
		}

		@Override
		protected ListAdapter doInBackground(Void... params) {
			// DISTINCT keeps the result to one row per speaker.
			StringBuilder query = new StringBuilder("SELECT DISTINCT speakers.rowid, speakers.name, speakers.company, speakers.sort_text FROM speakers ");
			List<String> args = new ArrayList<String>();
			query.append("WHERE speakers.name IS NOT NULL ");
			if (speakerType != null) {
				query.append("AND speakers.rowid IN (SELECT speakerId FROM speakerTypes WHERE type = ?) ");
				args.add(speakerType);
			}
			// Every word must match the name or the company.
			appendKeywordFilter(query, args, constraint, "speakers.name", "speakers.company");
			Cursor c = FMDatabase.getDatabase(activity).rawQuery(query.toString(), args.toArray(new String[args.size()]));
			List<Speaker> speakers = new ArrayList<Speaker>();
			while (c.moveToNext()) {
				Speaker s = new Speaker(activity);
				s.rowId = c.getLong(0);
				s.name = c.getString(1);
				s.company = c.getString(2);
				s.sortText = c.getString(3);
				speakers.add(s);
			}
			c.close();
			// Ordered by SortableListData's comparison, so that speakers with the same section
			// letter sit next to each other.
			Collections.sort(speakers);

			SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
			// Clears the section state left over from an earlier load.
			resetPreviousSection();
			List<Speaker> section = new ArrayList<Speaker>();
			for (Speaker s : speakers) {
				currentSection = s.getSection();
				// At the first speaker of a new letter, the rows gathered so far are added as a
				// section before that speaker starts the next one.
				if (isListItemInNewSection()) {
					adapter.addSection(getSectionTitle(), new SpeakerAdapter(section));
					section = new ArrayList<Speaker>();
				}
				// Updated after the check, so the next speaker is compared with this one.
				previousSection = currentSection;
				section.add(s);
			}
			// The last run has no following speaker to close it, so it is added here. A result
			// with no speakers gives an adapter with no sections and a count of 0.
			if (!section.isEmpty()) {
				adapter.addSection(getSectionTitle(), new SpeakerAdapter(section));
			}
			return adapter;
		}

		@Override
		protected void onPostExecute(ListAdapter adapter) {
			// A null parentView means the fragment's view is gone, so the result is not shown.
			if (parentView != null) {
				setListAdapter(adapter);
				initializationComplete();
			}
		}
	}

	private class SpeakerAdapter extends BaseAdapter {
		private final List<Speaker> items;

		SpeakerAdapter(List<Speaker> items) {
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
			// The speaker's rowid is also its item id.
			return items.get(position).rowId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ListViewHolder holder;
			if (v == null) {
				v = ListUtils.getListLayout(activity);
				holder = new ListViewHolder();
				holder.listTitle = (TextView) v.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) v.findViewById(R.id.list_complex_caption);
				// The arrow icon is loaded only when the row view is created. Reused views keep
				// it.
				imageLoader.displayImage(disclosureIconPath, (ImageView) v.findViewById(R.id.arrow), imageDisplayOptions);
				v.setTag(holder);
			} else {
				holder = (ListViewHolder) v.getTag();
			}
			Speaker s = items.get(position);
			holder.listTitle.setText(s.name);
			boolean hasCompany = s.company != null && s.company.length() > 0;
			holder.listCaption.setText(hasCompany ? s.company : "");
			// An empty or null company hides the caption line instead of leaving a blank one.
			holder.listCaption.setVisibility(hasCompany ? View.VISIBLE : View.GONE);
			return v;
		}
	}
}
