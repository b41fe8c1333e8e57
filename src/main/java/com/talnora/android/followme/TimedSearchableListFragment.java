/*
 * List screen base class. onCreateView inflates the generic list layout and moves the list into a
 * SwipeRefreshLayout. initSearchUI wires the search box: typing schedules filterList through one
 * delayed Runnable posted on parentView, the Search key runs it at once, and the search-everything
 * row launches the app's search URI with the typed text. resetSearchText clears the box without
 * scheduling a filter, by raising resettingSearch around the change. Subclasses build section
 * titles from currentSection and previousSection, and may listen for local "invalidateList"
 * broadcasts that mark the list for reload.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.orshow.R;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A list screen (R.layout.generic_list_with_search) with a search box, a "search everything" row,
 * pull-to-refresh, and the state subclasses use to cut a sorted list into sections.
 *
 * Sections: set currentSection for each item; when isListItemInNewSection() is true, add the
 * collected items as section getSectionTitle(); then set previousSection = currentSection. After
 * the loop add the last section as getSectionTitle(). resetPreviousSection() starts a new list.
 */
public abstract class TimedSearchableListFragment extends TimedFragment implements SwipeRefreshLayout.OnRefreshListener {

	protected int scrollPosition = 0;
	protected EditText etSearchText;
	/** The row offering to search all data for the typed text. */
	protected RelativeLayout searchLayout;
	/** Wraps the list; disabled unless the subclass enables it and handles onRefresh. */
	protected SwipeRefreshLayout swipeView;
	protected Drawable listPopoutMenuIcon;

	protected String currentSection;
	protected String previousSection;
	/**
	 * When true, sections are compared and titled by their normalized form: accents removed, upper
	 * case, and anything not starting with a letter under "#". Turn off for sections that are
	 * labels already (e.g. booth ranges).
	 */
	protected boolean shouldNormalize = true;
	/** Set when the list's data changed while the screen was away; subclasses reload on resume. */
	protected boolean listInvalidated = false;

	/**
	 * True only while resetSearchText changes the text, so the watcher schedules no filter for
	 * that change.
	 */
	private boolean resettingSearch = false;
	/**
	 * Kept so a hint set before initSearchUI is applied when the box exists.
	 */
	private String searchBoxHint;
	private BroadcastReceiver invalidateReceiver;
	/**
	 * A single shared instance lets removeCallbacks cancel the pending filter. Each keystroke
	 * restarts the delay instead of queuing another filterList.
	 */
	private final Runnable delayedFilter = new Runnable() {
		@Override
		public void run() {
			filterList();
		}
	};

	/** Reloads the list for the current search text and filters. */
	public abstract void filterList();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The four-argument onCreateView sets parentView, which the findViewById calls below
		// depend on.
		View v = onCreateView(inflater, container, savedInstanceState, R.layout.generic_list_with_search);
		etSearchText = (EditText) findViewById(R.id.searchText);
		listPopoutMenuIcon = getResources().getDrawable(R.drawable.funnel_small);

		// The list goes into a SwipeRefreshLayout in its place.
		ListView list = getListView();
		ViewGroup parent = (ViewGroup) list.getParent();
		// The list's index and layout params are reused, so the swipe layout takes the list's
		// exact place and size in its parent.
		int index = parent.indexOfChild(list);
		ViewGroup.LayoutParams params = list.getLayoutParams();
		parent.removeView(list);
		swipeView = new SwipeRefreshLayout(activity);
		swipeView.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		parent.addView(swipeView, index, params);
		swipeView.setOnRefreshListener(this);
		swipeView.setEnabled(false);

		// The empty text stays hidden until the first load is done (initializationComplete).
		findViewById(android.R.id.empty).setVisibility(View.GONE);
		return v;
	}

	@Override
	public void onRefresh() {
		// The default stops the spinner at once, so a subclass that enables the swipe without
		// overriding this never leaves it spinning.
		swipeView.setRefreshing(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Null when setupBroadcastListener was never called.
		if (invalidateReceiver != null) {
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(invalidateReceiver);
		}
	}

	/**
	 * Sets up the search box and the search-everything row of the current view; calling it again
	 * for the same view only reapplies the hint. Typing (nothing, or at least the show's search
	 * start length) starts filterList after the show's search delay; the Search key at once.
	 */
	protected void initSearchUI(JSONObject listMetrics) {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.search_layout);
		// Compares by identity: the same search_layout view means this view is already wired. A
		// new view, for example after the view is recreated, gets its listeners attached again.
		if (layout == searchLayout) {
			applySearchBoxHint();
			return;
		}
		searchLayout = layout;

		ListUtils.applySearchBarMetrics(activity, (LinearLayout) findViewById(R.id.search_bar));
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		JSONObject table = listMetrics.optJSONObject("table");
		JSONObject padding = table != null ? table.optJSONObject("padding") : null;
		if (padding != null) {
			// optInt gives 0 for a missing key, so any side absent from the padding object gets no
			// margin.
			layoutParams.setMargins(padding.optInt("left"), padding.optInt("top"), padding.optInt("right"), padding.optInt("bottom"));
		}
		ListUtils.applySearchLayoutMetrics(activity, searchLayout, layoutParams);
		((TextView) searchLayout.findViewById(R.id.search_layout_caption)).setText(
				SyncEngine.localizeString(activity, "Tap here to search across all data", "Tap here to search across all data"));
		// Hidden until text is typed; the watcher below shows it.
		searchLayout.setVisibility(View.GONE);
		searchLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = getFilterText();
				// An empty box makes the tap do nothing.
				if (text.length() > 0) {
					// The text is percent-encoded; "heart valve" becomes query=heart%20valve after
					// the app's own scheme.
					PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://search?query=" + Uri.encode(text)), TimedSearchableListFragment.this);
				}
			}
		});

		final boolean globalSearch = SyncEngine.isFeatureEnabled(activity, "globalSearch", true);
		final int autoStartLength = ListUtils.getSearchAutoStartLength(activity);
		final int autoStartDelay = ListUtils.getSearchAutoStartDelay(activity);
		etSearchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable e) {
				String text = e.toString();
				if (globalSearch) {
					// The row is shown only while the box holds text, and only when globalSearch
					// is enabled.
					searchLayout.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
					((TextView) searchLayout.findViewById(R.id.search_layout_title)).setText(
							SyncEngine.localizeString(activity, "Searching", "Searching") + " \"" + text + "\"");
				}
				// With a start length of 3, typing "a" or "ab" schedules nothing, "abc" schedules
				// a filter, and clearing the box to "" schedules one so the full list returns.
				if (!resettingSearch && (text.length() == 0 || text.length() >= autoStartLength)) {
					// Removing before posting restarts the delay, so only the last change within
					// the delay runs filterList.
					parentView.removeCallbacks(delayedFilter);
					parentView.postDelayed(delayedFilter, autoStartDelay);
				}
			}
		});
		etSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					hideKeyboard();
					// Cancels any pending delayed filter so filterList does not run a second time
					// after this immediate call.
					parentView.removeCallbacks(delayedFilter);
					filterList();
					return true;
				}
				return false;
			}
		});
		applySearchBoxHint();
	}

	/**
	 * Narrows query to rows where every word of constraint is LIKE one of columns: an
	 * "AND (column LIKE ? OR ...) " clause per word, its "%word%" arguments added to args.
	 */
	protected static void appendKeywordFilter(StringBuilder query, List<String> args, String constraint, String... columns) {
		// Empty or blank constraints add nothing, because split yields only "" and it is skipped.
		// For " heart  valve " with columns title and speaker, the query gets "AND (title LIKE ?
		// OR speaker LIKE ?) " twice, and args get %heart%, %heart%, %valve%, %valve%. The query
		// must already end in a condition followed by a space.
		for (String keyword : constraint.trim().split("\\s+")) {
			if (keyword.length() > 0) {
				query.append("AND (");
				for (int i = 0; i < columns.length; i++) {
					query.append(i > 0 ? " OR " : "").append(columns[i]).append(" LIKE ?");
					args.add("%" + keyword + "%");
				}
				query.append(") ");
			}
		}
	}

	/** The first load is done: from now on an empty list shows the empty text. */
	protected void initializationComplete() {
		// Before this, no empty view is set, so an empty list during loading shows nothing instead
		// of the empty text.
		getListView().setEmptyView(findViewById(android.R.id.empty));
	}

	/** The search box text; empty when nothing is typed. */
	public String getFilterText() {
		return etSearchText != null ? etSearchText.getText().toString() : "";
	}

	/** Empties the search box without starting a search; the caller reloads the list. */
	protected void resetSearchText() {
		if (etSearchText != null) {
			resettingSearch = true;
			// setText triggers the watcher at once; the flag makes it skip scheduling, while the
			// search row is still hidden for the empty text.
			etSearchText.setText("");
			resettingSearch = false;
			// Also cancels a filter still pending from earlier typing.
			parentView.removeCallbacks(delayedFilter);
		}
	}

	/** May be called from any thread and before initSearchUI. */
	public void setSearchBoxHint(String hint) {
		searchBoxHint = hint;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				applySearchBoxHint();
			}
		});
	}

	private void applySearchBoxHint() {
		if (etSearchText != null && searchBoxHint != null) {
			etSearchText.setHint(searchBoxHint);
		}
	}

	protected void setEmptyText(String text) {
		TextView empty = (TextView) findViewById(android.R.id.empty);
		empty.setText(text);
	}

	// Sections

	protected void resetPreviousSection() {
		previousSection = null;
		currentSection = null;
	}

	/** True when currentSection differs from previousSection; never for a list's first item. */
	protected boolean isListItemInNewSection() {
		// With normalization, previous "é" and current "E" share the key "E", so they form one
		// section; "1" and "2" both map to "#".
		return previousSection != null && !sectionKey(currentSection).equals(sectionKey(previousSection));
	}

	/** The title of the section being closed, previousSection. */
	protected String getSectionTitle() {
		// Null before the first item has been recorded.
		return previousSection == null ? null : sectionKey(previousSection);
	}

	private String sectionKey(String section) {
		if (section == null) {
			return "";
		}
		if (!shouldNormalize) {
			return section;
		}
		// NFD splits an accented letter into its base letter and a combining mark, and \p{M}+
		// removes the mark, so "élan" becomes "ELAN". A blank or non-letter start falls to "#".
		String s = Normalizer.normalize(section.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toUpperCase(Locale.getDefault());
		return s.length() > 0 && Character.isLetter(s.charAt(0)) ? s : "#";
	}

	// List

	public ListView getListView() {
		// The layout must contain android.R.id.list, and parentView must exist.
		return (ListView) findViewById(android.R.id.list);
	}

	public void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}

	/**
	 * Makes icon open a popup menu of items (rows of R.layout.popout_menu_row); a choice closes
	 * the popup and goes to listener.
	 */
	protected ImageView getBaseOverflowMenu(final ImageView icon, String[] items, final AdapterView.OnItemClickListener listener) {
		final ListPopupWindow popup = new ListPopupWindow(activity);
		popup.setAdapter(new ArrayAdapter<String>(activity, R.layout.popout_menu_row, R.id.tvTitle, items));
		popup.setAnchorView(icon);
		popup.setWidth(getResources().getDimensionPixelSize(R.dimen.overflow_width));
		popup.setModal(true);
		popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The popup is dismissed before the listener runs, so the listener may open
				// another window.
				popup.dismiss();
				listener.onItemClick(parent, view, position, id);
			}
		});
		// listPopoutMenuIcon is loaded in onCreateView, so this must be called after it.
		icon.setImageDrawable(listPopoutMenuIcon);
		icon.setClickable(true);
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.show();
			}
		});
		return icon;
	}

	/**
	 * Sets listInvalidated when a local "invalidateList" broadcast names this list (extra "list",
	 * e.g. "exhibitor"). Unregistered in onDestroy.
	 */
	protected void setupBroadcastListener(final String listName) {
		invalidateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// equals on listName returns false for a missing "list" extra, so a broadcast
				// without it is ignored.
				if (listName.equals(intent.getStringExtra("list"))) {
					listInvalidated = true;
				}
			}
		};
		LocalBroadcastManager.getInstance(activity).registerReceiver(invalidateReceiver, new IntentFilter("invalidateList"));
	}
}
