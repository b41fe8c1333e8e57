/*
 * Base for settings screens. onCreateView lays out the simple list through TimedFragment, asks the
 * subclass for its rows through populateSettings, and shows them with an ArrayAdapter. A tap is
 * mapped back by position into that same list and handed to handleItemClick. Subclasses should
 * fill the list during populateSettings and leave it unchanged afterwards.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talnora.android.followme.orshow.R;

import java.util.ArrayList;

/**
 * A settings screen: a list of the items that populateSettings gives; a tapped item goes to
 * handleItemClick.
 */
public abstract class SettingsFragment extends TimedFragment {

	protected abstract void populateSettings(ArrayList<SettingsListItem> items);

	protected abstract void handleItemClick(SettingsListItem item);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState, R.layout.simple_list);
		setActionBarTitle(SyncEngine.localizeString(activity, "Settings"));

		final ArrayList<SettingsListItem> items = new ArrayList<SettingsListItem>();
		populateSettings(items);
		ListView list = (ListView) parentView.findViewById(android.R.id.list);
		// ArrayAdapter writes each item's toString into list_complex_title.
		list.setAdapter(new ArrayAdapter<SettingsListItem>(activity, R.layout.generic_list_row, R.id.list_complex_title, items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter wraps this same unsorted list, so the list position is the index
				// into items.
				handleItemClick(items.get(position));
			}
		});
		return parentView;
	}
}
