/*
 * Shows three fixed rows, By Type, By Category and All Abstracts, each localized under the
 * "Abstracts" context. A tap opens the matching fragment without arguments, so it starts
 * unfiltered: the categories screen then lists every category, whatever the type.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.talnora.android.followme.orshow.R;

import java.util.Arrays;

/**
 * The way into abstracts that have both types and categories: by type, by category, or all of
 * them in one list.
 */
public class AbstractsLauncherFragment extends TimedFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "AbstractsLauncherFragment";
	private static final String CAPTION_CONTEXT = "Abstracts";

	public AbstractsLauncherFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.simple_list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Abstracts");
		setActionBarTitle(SyncEngine.localizeString(activity, "Abstracts", "Abstracts", CAPTION_CONTEXT));
		// The row order here is what onItemClick's positions rely on; reordering these rows means
		// changing that mapping too.
		setListRows(Arrays.asList(
				SyncEngine.localizeString(activity, "By Type", "By Type", CAPTION_CONTEXT),
				SyncEngine.localizeString(activity, "By Category", "By Category", CAPTION_CONTEXT),
				SyncEngine.localizeString(activity, "All Abstracts", "All Abstracts", CAPTION_CONTEXT)), this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 opens types, 1 opens categories, and any other position opens the list of all
		// abstracts.
		TimedFragment next = position == 0 ? new AbstractTypesFragment()
				: position == 1 ? new AbstractCategoriesFragment() : new AbstractsListFragment();
		addFragment(this, next);
	}
}
