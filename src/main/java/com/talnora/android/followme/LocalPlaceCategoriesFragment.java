package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talnora.android.followme.orshow.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The categories of local places: their types, or with argument "type" that type's subtypes.
 * A tap opens what LocalPlacesListFragment.handleLocalPlacesFragmentAction picks for it.
 */
public class LocalPlaceCategoriesFragment extends TimedFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "LocalPlaceCategoriesFragment";
	private static final String CAPTION_CONTEXT = "LocalPlaces";

	private String type;
	private final ArrayList<String> categories = new ArrayList<String>();

	public LocalPlaceCategoriesFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.simple_list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Local Place Categories");
		type = getArguments() != null ? getArguments().getString("type") : null;
		setActionBarTitle(type != null ? type : SyncEngine.localizeString(activity, "Local Places", "Local Places", CAPTION_CONTEXT));

		Cursor c = type == null
				? FMDatabase.getDatabase(activity).rawQuery("SELECT DISTINCT type FROM localPlaces WHERE type IS NOT NULL AND type != '' ORDER BY upper(type)", null)
				: FMDatabase.getDatabase(activity).rawQuery("SELECT DISTINCT subtype FROM localPlaces WHERE type = ? AND subtype IS NOT NULL AND subtype != '' ORDER BY upper(subtype)", new String[] { type });
		categories.clear();
		categories.addAll(Utils.columnValues(c));

		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		lv.setAdapter(new ArrayAdapter<String>(activity, R.layout.generic_list_row, R.id.list_complex_title, categories));
		lv.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put(type == null ? "type" : "subtype", categories.get(position));
		addFragment(this, LocalPlacesListFragment.handleLocalPlacesFragmentAction(activity, parameters));
	}
}
