/*
 * Lists the distinct non-empty paper types, sorted case-insensitively, and on a tap hands the
 * chosen type to AbstractsListFragment.handleAbstractsAction, which returns the fragment to open
 * next. The types list is filled in onActivityCreated in row order, so a tapped position indexes
 * it directly.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.talnora.android.followme.orshow.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The abstracts' paper types. A tapped type opens what AbstractsListFragment.handleAbstractsAction
 * picks for it: its categories, or the abstracts of that type.
 */
public class AbstractTypesFragment extends TimedFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "AbstractTypesFragment";

	private final ArrayList<String> types = new ArrayList<String>();

	public AbstractTypesFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.simple_list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Abstract Types");
		setActionBarTitle(SyncEngine.localizeString(activity, "Types", "Types", "Abstracts"));
		types.clear();
		// No selection arguments are needed because the query has no placeholders; NULL and empty
		// types are excluded so that no blank row appears.
		types.addAll(Utils.columnValues(FMDatabase.getDatabase(activity).rawQuery("SELECT DISTINCT paperType FROM papers "
				+ "WHERE paperType IS NOT NULL AND length(paperType) > 0 ORDER BY upper(paperType)", null)));
		setListRows(types, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only "type" is put in the map, so the action receives just the chosen type and nothing
		// else.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", types.get(position));
		addFragment(this, AbstractsListFragment.handleAbstractsAction(activity, params));
	}
}
