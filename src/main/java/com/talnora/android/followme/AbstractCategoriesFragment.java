/*
 * Lists the distinct non-empty paper categories, or one category's subcategories, as tappable
 * rows. It reads "type" and "category" from its arguments, picks the column from whether a
 * category is set, and queries papers through the same helper that the tap handler later uses. A
 * tap then either opens another instance of this fragment one level down or opens the abstracts
 * list. The entries list holds the rows in their shown order, so positions from the tap map
 * straight back to values.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.talnora.android.followme.orshow.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The abstracts' categories, of one paper type when the "type" argument names one. With a
 * "category" argument it lists that category's subcategories. A tapped entry opens its subcategories
 * when it has any, otherwise the abstracts list filtered to it.
 */
public class AbstractCategoriesFragment extends TimedFragment implements AdapterView.OnItemClickListener {
	/**
	 * Also passed as the fragmentTag in the constructor.
	 */
	public static final String TAG = "AbstractCategoriesFragment";

	private String type;
	private String category;
	/**
	 * Filled in onActivityCreated in the same order as the rows, so entries.get(position) in
	 * onItemClick is the tapped row's value.
	 */
	private final ArrayList<String> entries = new ArrayList<String>();

	public AbstractCategoriesFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.simple_list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Abstract Categories");
		Bundle args = getArguments();
		if (args != null) {
			type = args.getString("type");
			category = args.getString("category");
		}
		// Inside a category the title is that category's own name; at the top level it is the
		// localized "Categories".
		setActionBarTitle(category != null ? category : SyncEngine.localizeString(activity, "Categories", "Categories", "Abstracts"));
		entries.clear();
		// At the top level this lists categories; inside a category it lists the subcategories of
		// papers whose category equals it. Both lists stay limited to the type when one is set.
		entries.addAll(query(category == null ? "category" : "subcategory", category));
		setListRows(entries, this);
	}

	/** The distinct non-empty values of column among the papers of this type (and category). */
	private List<String> query(String column, String inCategory) {
		// Empty strings are left out as well as NULLs, so a paper with a blank category never
		// becomes a row.
		StringBuilder sql = new StringBuilder("SELECT DISTINCT " + column + " FROM papers WHERE " + column
				+ " IS NOT NULL AND length(" + column + ") > 0");
		List<String> params = new ArrayList<String>();
		if (type != null) {
			sql.append(" AND paperType = ?");
			params.add(type);
		}
		if (inCategory != null) {
			sql.append(" AND category = ?");
			params.add(inCategory);
		}
		// Sorting on upper() keeps "apple" and "Banana" in alphabetical order instead of putting
		// all capitals first.
		sql.append(" ORDER BY upper(" + column + ")");
		return Utils.columnValues(FMDatabase.getDatabase(activity).rawQuery(sql.toString(), params.toArray(new String[0])));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String value = entries.get(position);
		Bundle args = new Bundle();
		args.putString("type", type);
		TimedFragment next;
		// For example, at the top level, tapping "Cardiology" that has subcategories opens another
		// instance with category "Cardiology". If it has no subcategories, the abstracts list
		// opens with only category set. One level down, tapping "Imaging" keeps category
		// "Cardiology" and adds subcategory "Imaging". Only the top level checks for
		// subcategories, so the tree goes at most two levels deep.
		if (category == null && !query("subcategory", value).isEmpty()) {
			args.putString("category", value);
			next = new AbstractCategoriesFragment();
		} else {
			args.putString("category", category != null ? category : value);
			if (category != null) {
				args.putString("subcategory", value);
			}
			next = new AbstractsListFragment();
		}
		next.setArguments(args);
		addFragment(this, next);
	}
}
