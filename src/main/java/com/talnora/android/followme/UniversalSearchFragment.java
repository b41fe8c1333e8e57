/*
 * Runs one free-text search across conference content and the user's own notes, ranks the matches
 * and lists them, opening a detail screen when a row is tapped. Typing, the keyboard's search key
 * and a "query" argument all lead to performSearch, which replaces any pending or running
 * UniversalSearchTask with a new one. The task builds parameterised UNION ALL SQL for each enabled
 * content type and runs it against the event content database, then the user database. It scores
 * each row by how its name and metadata fields contain the terms. On the UI thread the task swaps
 * its list into searchResults, which FMSearchResultsAdapter sorts and draws and onItemClick reads
 * by position; the feature flags read in init shape both the SQL and the scoring.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.orshow.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as its own TextWatcher for the search box and its own item click listener for the result
 * list.
 */
public class UniversalSearchFragment extends TimedFragment implements TextWatcher, AdapterView.OnItemClickListener {
	public static final String TAG = "UniversalSearchFragment";
	/**
	 * The one search task this fragment tracks. It is replaced on each new search and set to null
	 * by cancelSearch, and performSearch compares its query to skip repeats.
	 */
	private UniversalSearchTask ust;
	/**
	 * Progress dialog shared across tasks: it is created lazily in onPreExecute and is dismissed
	 * and cleared in onPostExecute, so a later search builds a fresh one.
	 */
	private ProgressDialog pd;

	EditText etSearchText;

	TextView tvSearchResultCount;

	/**
	 * Both read from ListUtils in init: the milliseconds that throttle and delay a typed search,
	 * and the minimum text length before typing starts one.
	 */
	int searchAutoStartDelay;
	int searchAutoStartLength;

	String defaultActionBarTitle;
	String actionBarSearchString;

	/**
	 * Theme metrics for the default list; init pulls out the table, row and section-header
	 * sub-objects, each of which may be null.
	 */
	JSONObject listMetrics;
	JSONObject tableMetrics;
	JSONObject rowMetrics;
	JSONObject separatorMetrics;
	String disclosureIconPath;
	ImageLoader imageLoader;
	DisplayImageOptions imageDisplayOptions;

	/**
	 * Seconds since the epoch, set at the start of each background search and bound into the
	 * handout holdUntil and removeAfter comparisons.
	 */
	String currentTimestamp;

	//Localized Strings
	String searchingString;
	String pleaseWaitString;

	/**
	 * Feature flags, each defaulting to true, that add handout joins to the SQL and extra handout
	 * lookups to the scoring, and that let category matches include subcategories.
	 */
	boolean searchExhibitorHandouts;
	boolean searchSessionHandouts;
	boolean searchProductHandouts;
	boolean searchExhibitorCategorySubcategories;

	/**
	 * Whether abstracts match and score on author names and on body text; both change the SQL and
	 * the scoring.
	 */
	boolean abstractsSearchAuthor;
	boolean abstractsSearchBody;

	/**
	 * Stores TAG in the inherited fragmentTag field.
	 */
	public UniversalSearchFragment() {
		super();
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base class inflates search_results; the search box and the result count label are
		// kept for init and the search task.
		View v = super.onCreateView(inflater, container, savedInstanceState, R.layout.search_results);
		etSearchText = (EditText) v.findViewById(R.id.searchText);
		tvSearchResultCount = (TextView) v.findViewById(R.id.resultCount);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Universal Search");
		// init needs the activity and the views found in onCreateView, so it runs here rather than
		// during view creation.
		init();
	}
	
	/*
	 * deal with the 'back' key press by clearing focus on the search text if it's currently focused
	 */
	@Override
	public void onBackPressed(boolean hardwarePressed) {
		// The null check covers a back press before the view exists. The first press only leaves
		// the search box and hides the keyboard; a press with the box unfocused goes to the base
		// class.
		if (etSearchText != null && etSearchText.hasFocus()) {
			etSearchText.clearFocus();
			hideKeyboard();
		} else {
			super.onBackPressed(hardwarePressed);
		}
	}

	/**
	 * Reads localized strings, feature flags and theme metrics, wires the search box, styles the
	 * list, and last either starts a search or clears the tracked task before showing the
	 * keyboard.
	 */
	private void init() {
		defaultActionBarTitle = SyncEngine.localizeString(activity, "Search");
		actionBarSearchString = SyncEngine.localizeString(activity, "Search for");
		setActionBarTitle(defaultActionBarTitle);

		abstractsSearchAuthor = SyncEngine.isFeatureEnabled(activity, "abstractsSearchAuthor", true);
		abstractsSearchBody = SyncEngine.isFeatureEnabled(activity, "abstractsSearchBody", true);
		//Get Localized Strings
		searchingString = SyncEngine.localizeString(activity, "Searching");
		pleaseWaitString = SyncEngine.localizeString(activity, "Please wait");

		// The search task reads these flags, so they are set before a query from the arguments starts it.
		searchExhibitorHandouts = SyncEngine.isFeatureEnabled(activity, "exhibitorsSearchHandouts", true);
		searchSessionHandouts = SyncEngine.isFeatureEnabled(activity, "sessionsSearchHandouts", true);
		searchProductHandouts = SyncEngine.isFeatureEnabled(activity, "productsSearchHandouts", true);
		searchExhibitorCategorySubcategories = SyncEngine.isFeatureEnabled(activity, "categorySearchIncludeSubcategories", true);

		// Records that the query argument already started a search, so the closing block does not
		// start or cancel one.
		boolean searchInProgress = false;
		Bundle arguments = getArguments();
		if (arguments != null && arguments.containsKey("query")) {
			String query = arguments.getString("query");
			// The text watcher is added further down, so this setText does not reach
			// handleTextChange.
			etSearchText.setText(query);
			// Puts the cursor after the restored query.
			etSearchText.setSelection(query.length());
			// ignoreDupicateSearch is true here, so if the tracked task already holds exactly this
			// query, nothing new starts.
			performSearch(query, true);
			searchInProgress = true;
		}

		listMetrics = SyncEngine.getListMetrics(activity, "default");
		tableMetrics = listMetrics.optJSONObject("table");
		rowMetrics = listMetrics.optJSONObject("row");
		separatorMetrics = listMetrics.optJSONObject("section-header");

		// The shared ImageLoader draws the disclosure arrow in each result row, using the list
		// display options and the themed icon URL.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");

		searchAutoStartLength = ListUtils.getSearchAutoStartLength(activity);
		searchAutoStartDelay = ListUtils.getSearchAutoStartDelay(activity);

		etSearchText.setHint(SyncEngine.localizeString(activity, "Search"));
		etSearchText.addTextChangedListener(this);
		// The keyboard's search key hides the keyboard and searches the trimmed text at once,
		// without the typing delay; any other editor action returns false so default handling goes
		// on.
		etSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean retVal = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					hideKeyboard();
					performSearch();
					retVal = true;
				}
				return retVal;
			}
		});

		// The search bar is found through an id from another package's R class and then styled
		// from theme metrics.
		LinearLayout searchBar = (LinearLayout) parentView.findViewById(com.evernote.androidsdk.R.id.search_bar);
		ListUtils.applySearchBarMetrics(activity, searchBar);

		ListView list = (ListView) findViewById(android.R.id.list);
		
		list.setFastScrollEnabled(true);
		
		// When the row metrics define a separator, the same colour and thickness (dp converted to
		// px) go to the list divider and to the view under the search bar.
		if (rowMetrics.has("separator")) {
			JSONObject listSeparator = rowMetrics.optJSONObject("separator");
			ColorDrawable color = new ColorDrawable(Color.parseColor(listSeparator.optString("color")));
			list.setDivider(color);
			list.setDividerHeight(Utils.dpToPx(activity, listSeparator.optInt("thickness")));

			View searchBarSeparator = parentView.findViewById(R.id.searchbar_separator);
			LinearLayout.LayoutParams layoutParams;
			// The separator's own layout params are kept when present, else a full-width, 1 px one
			// is made; either way the height is then set to the themed thickness.
			if (searchBarSeparator.getLayoutParams() != null) {
				layoutParams = (LinearLayout.LayoutParams) searchBarSeparator.getLayoutParams();
			} else {
				layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
			}
			layoutParams.height = Utils.dpToPx(activity, listSeparator.optInt("thickness"));
			searchBarSeparator.setLayoutParams(layoutParams);
			searchBarSeparator.setBackgroundColor(Color.parseColor(listSeparator.optString("color")));
		}

		// Table metrics give the list a vertical margin from padding top and bottom and a
		// background colour.
		if (tableMetrics != null) {
			JSONObject padding = tableMetrics.optJSONObject("padding");
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
			list.setLayoutParams(layoutParams);
			list.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
		}

		// Without a query argument, any text already in the box is searched at once; an empty box
		// cancels and forgets the tracked task.
		if (!searchInProgress) {
			if (getSearchText().length() > 0) {
				performSearch();
			} else {
				cancelSearch();
			}
		}
		// Focus and show the keyboard so the user can type straight away; SHOW_IMPLICIT lets the
		// system decline.
		etSearchText.requestFocus();
		InputMethodManager imgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imgr.showSoftInput(etSearchText, InputMethodManager.SHOW_IMPLICIT);

	}

	/**
	 * Time of the last text change that handleTextChange acted on; changes arriving within
	 * searchAutoStartDelay of it are ignored.
	 */
	private Date lastSearch;
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Only this TextWatcher callback does work; by the time it runs the box already holds the new
	 * text.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		handleTextChange();
	}
	
	/**
	 * Throttles typing: a change is acted on only if none was in the last searchAutoStartDelay ms.
	 * Example with a 500 ms delay and minimum length 3: typing "abc" at t=0 posts a search for
	 * t=500; a change at t=200 is ignored, yet its text still gets searched because the runnable
	 * reads the box when it fires.
	 */
	private void handleTextChange() {
		boolean delayed = false;
		// The Handler binds to the calling thread's looper, here the UI thread, so the posted
		// runnable runs there.
		Handler handler = new Handler();
		Runnable r = null;

		if (lastSearch == null || (new Date().getTime() - lastSearch.getTime()) >= searchAutoStartDelay) {
			lastSearch = new Date();
			Editable e = etSearchText.getText();
			// The length check uses the untrimmed text, while the search itself uses the trimmed
			// text.
			if (e.toString().length() >= searchAutoStartLength) {
				if (delayed) {
					handler.removeCallbacks(r);
				}
				delayed = true;
				r = new Runnable() {
					@Override
					public void run() {
						// Reads the box when it fires, so text typed during the delay is included;
						// false for ignoreDupicateSearch means an unchanged query is searched
						// again.
						performSearch(getSearchText(), false);
					}
				};
				handler.postDelayed(r, searchAutoStartDelay);
			} else {
				if (delayed) {
					handler.removeCallbacks(r);
				}
				// Text shorter than the minimum clears the list, hides the count and restores the
				// default title without searching.
				resetSearch();
			}
		}
	}

	private void resetSearch() {
		setActionBarTitle(defaultActionBarTitle);
		tvSearchResultCount.setVisibility(TextView.GONE);
		((ListView)findViewById(android.R.id.list)).setAdapter(null);
	}

	private void performSearch() {
		performSearch(getSearchText(), false);
	}

	/**
	 * Puts the query in the box, then starts a new task, cancelling any pending or running one
	 * first so only the newest query can publish. Example: typing "ab" then "abc" cancels the "ab"
	 * task, whose results are then never shown.
	 */
	public void performSearch(String query, boolean ignoreDupicateSearch) {
		// Rewriting the box fires afterTextChanged, so it is done only when the trimmed box text
		// differs from the query.
		if (!etSearchText.getText().toString().trim().equals(query)) 
			etSearchText.setText(query);
		// A null query does nothing. The duplicate check compares with the tracked task whatever
		// its status, so a finished task with the same query also blocks a repeat when
		// ignoreDupicateSearch is true.
		if (query == null || (ust != null && ust.getQuery().equals(query) && ignoreDupicateSearch)) return;

		// A finished AsyncTask cannot run again, so a new one is made. A new task is PENDING, so
		// the next check also replaces it before execute; either way the task that runs holds this
		// query.
		if (ust == null || ust.getStatus() == AsyncTask.Status.FINISHED) {
			ust = new UniversalSearchTask(query);
		}
		if (ust.getStatus() == AsyncTask.Status.RUNNING || ust.getStatus() == AsyncTask.Status.PENDING) {
			ust.cancel(true);
			ust = new UniversalSearchTask(query);
		}
		ust.execute();
	}
	
	/**
	 * Cancels a pending or running task and forgets it, so the next performSearch never treats its
	 * query as a duplicate.
	 */
	private void cancelSearch() {
		if (ust != null) {
			if (ust.getStatus() == AsyncTask.Status.RUNNING || ust.getStatus() == AsyncTask.Status.PENDING) {
				ust.cancel(true);
			}
			ust = null;
		}
	}
	
	/**
	 * Trimmed, so the split on spaces never yields an empty first or last term.
	 */
	private String getSearchText() {
		return etSearchText.getText().toString().trim();
	}
	
	/**
	 * Results the list shows. It is replaced only on the UI thread, sorted in place when the
	 * adapter is built, and read by position in getView and onItemClick.
	 */
	private ArrayList<FMSearchResult> searchResults;

	/**
	 * Row type strings. Each matches a literal typeText in the SQL below, except daily and
	 * document, which come from the documents table's type column.
	 */
	private static final String EXHIBITOR = "exhibitor";
	private static final String EVENT = "event";
	private static final String SPEAKER = "speaker";
	private static final String LOCALPLACE = "localplace";
	private static final String PAPER = "paper";
	private static final String PERSON = "person";
	private static final String PLACE = "place";
	private static final String PRODUCT = "product";
	private static final String BOOK = "book";
	private static final String ALERT = "alert";
	private static final String DAILY = "daily";
	private static final String DOCUMENT = "document";
	private static final String CATEGORY = "category";
	private static final String NOTE = "note";

	/**
	 * Maps the tapped result's type to a destination and always passes the result id as "id". A
	 * type with no branch, or a branch that opens something itself, leaves fragment null, so
	 * nothing is added.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long objectId) {
		FMSearchResult result = searchResults.get(position);
		String resultType = result.type;
		long id = result.id;

		Fragment fragment = null;
		Bundle args = new Bundle();
		args.putLong("id", id);

		if (resultType.equals(EXHIBITOR)) {
			fragment = new ExhibitorDetailFragment();
		} else if (resultType.equals(EVENT)) {
			fragment = new EventDetailFragment();
		} else if (resultType.equals(SPEAKER)) {
			fragment = new SpeakerDetailFragment();
		} else if (resultType.equals(LOCALPLACE)) {
			fragment = new LocalPlaceDetailFragment();
		} else if (resultType.equals(PAPER)) {
			fragment = new AbstractDetailFragment();
		} else if (resultType.equals(PERSON)) {
			fragment = new PersonDetailFragment();
		} else if (resultType.equals(PRODUCT)) {
			Bundle extras = new Bundle();
			args.putLong("id", id);
			fragment = new ProductDetailFragment();
			fragment.setArguments(extras);
		} else if (resultType.equals(PLACE)) {
			// PlacesListFragment builds the fragment from the place id; the shared args are still
			// set on whatever it returns.
			fragment = PlacesListFragment.handlePlacesAction(activity, id);
		} else if (resultType.equals(BOOK)) {
			fragment = new BookFragment();
		} else if (resultType.equals(ALERT)) {
			fragment = new AlertDetailFragment();
			// Alerts opened from search are marked as not shown in the sidebar.
			args.putBoolean("inSidebar", false);
		} else if (resultType.equals(DAILY) || resultType.equals(DOCUMENT)) {
			// Daily and document results both open ShowDocumentsFragment with the document row id.
			fragment = new ShowDocumentsFragment();
		} else if (resultType.equals(NOTE)) {
			// Handout notes open the PDF straight away from the linked id parsed as a long. Other
			// notes go to Evernote when it is in use and the note has a reference, else to
			// NotesFragment.
			if (result.noteType.equals("handout")) {
				PDFViewer.handlePDFAction(activity, Long.parseLong(result.linkedId), result.handoutType);
			} else {
				if (Utils.useEvernote(activity) && result.evernoteRef != null && !result.evernoteRef.isEmpty()) {
					Utils.openEvernote(activity, null, result.noteType, result.linkedId, result.name, String.valueOf(result.id), null, null);
				} else {
					fragment = new NotesFragment();
					args.putString("linkedId", result.linkedId);
					args.putString("linkedName", result.name);
					args.putString("type", result.noteType);
					// The note id is passed under both names.
					args.putString("mapNoteId", String.valueOf(id));
					args.putString("noteId", String.valueOf(id));
				}
			}
		} else if (resultType.equals(CATEGORY)) {
			// A category opens the exhibitor list filtered by categoryId, with the same id also
			// under "id".
			args.putLong("categoryId", id);
			fragment = new ExhibitorsListFragment();
		}

		// Needs an attached activity; without one a tap does nothing.
		if (fragment != null && activity != null && activity instanceof FragmentLauncher) {
			fragment.setArguments(args);
			((PanesActivity) activity).addFragment(this, fragment);
		}
	}

	/**
	 * One ranked row. The first seven fields are read by the adapter and onItemClick; the last
	 * four are set only for note results.
	 */
	private class FMSearchResult implements Comparable<FMSearchResult> {
		double score = 0;
		long id;
		String description;
		String name;
		String type;
		String typeText;
		int typeColor;

		String noteType;
		String linkedId;
		String handoutType;
		String evernoteRef;

		/**
		 * Orders by score, highest first (another compared with this), then by trimmed name with
		 * the operands likewise swapped. Example: scores 250 and 120 put the 250 row first; two
		 * rows at 120 named "Alpha" and "Beta" put "Beta" first.
		 */
		@Override
		public int compareTo(FMSearchResult another) {
			int compareResult = Double.valueOf(another.score).compareTo(score);
			if (compareResult == 0)
				compareResult = another.name.trim().compareTo(name.trim());
			return compareResult;
		}
	}

	/**
	 * Runs the search off the UI thread. Each query builder appends its bound values to
	 * queryParams as it writes placeholders, so builders must be called in the order their SQL is
	 * joined; queryParams is reset before each of the two database queries. It also cancels itself
	 * when the progress dialog is cancelled.
	 */
	private class UniversalSearchTask extends AsyncTask<Void, Void, Boolean> implements DialogInterface.OnCancelListener {
		private String query;
		List<String> queryParams;
		FMSearchResultsAdapter adapter;
		ArrayList<FMSearchResult> results;

		/**
		 * Returns "" for a null query, so the equals call in performSearch cannot fail on it.
		 */
		public String getQuery() {
			return query == null ? "" : query;
		}
		public UniversalSearchTask(String query) {
			this.query = query;
		}

		/**
		 * Runs on the UI thread. It reuses a dialog still open from an earlier task and points its
		 * cancel listener at this task, so backing out of the dialog cancels the newest search.
		 */
		@Override
		public void onPreExecute() {
			if (pd == null) {
				pd = new ProgressDialog(activity);
				pd.setTitle(searchingString);
				pd.setMessage(pleaseWaitString);
				pd.setCancelable(true);
				pd.setIndeterminate(true);
			}
			pd.setOnCancelListener(this);
			if (!pd.isShowing())
				pd.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Taken once per search, so every handout window check in both queries uses the same
			// moment.
			currentTimestamp = Long.toString(new Date().getTime() / 1000);

			// Logs the raw query once per search before it is split into terms.
			UserDatabase.logAction(activity, "UniversalSearch", query);
			// Terms are split on single spaces; consecutive spaces give empty terms, which
			// scoreTerms skips.
			ArrayList<String> terms = new ArrayList<String>(Arrays.asList(query.split(" ")));

			String q;
			Cursor cursor;
			
			// search the event content database
			queryParams = new ArrayList<String>();
			// getQuery both returns the SQL and fills queryParams, so the size is read only after
			// it returns; with no values the array stays null.
			q = getQuery(terms);
			String[] qParamsArray = null;
			int size = queryParams.size();
			if (size > 0) {
				qParamsArray = queryParams.toArray(new String[size]);
			}
			
			cursor = FMDatabase.getDatabase(activity).rawQuery(q, qParamsArray);
			
			ArrayList<FMSearchResult> tempSearchResults = new ArrayList<FMSearchResult>();
			// Rows from both databases go into one list and are scored the same way, so content
			// and notes rank together.
			scoreResults(cursor, tempSearchResults, terms);
			
			
			// search the user's own data: notes, map notes and handout notes
			queryParams = new ArrayList<String>();
			// The user-data builders fill the fresh queryParams the same way for the second query.
			q = getUserDataQuery(terms);
			size = queryParams.size();
			if (size > 0) {
				qParamsArray = queryParams.toArray(new String[size]);
			}
			
			cursor = UserDatabase.getDatabase(activity).rawQuery(q, qParamsArray);
			scoreResults(cursor, tempSearchResults, terms);
			
			// searchResults is replaced on the UI thread in onPostExecute, where the list reads it.
			results = tempSearchResults;
			return true;
		}

		@Override
		public void onPostExecute(Boolean result) {
			// The adapter sorts searchResults when it is built. The count shown is taken after
			// that.
			// A cancelled task leaves searchResults alone, so a newer search's results are not
			// replaced by older ones.
			if (!isCancelled()) {
				searchResults = results;
				if (adapter == null) {
					adapter = new FMSearchResultsAdapter();
				} else {
					adapter.notifyDataSetChanged();
				}
				ListView list = (ListView) findViewById(android.R.id.list);
				list.setAdapter(adapter);
				// The click listener is set each time the adapter is set, and onItemClick reads
				// searchResults by the displayed position.
				list.setOnItemClickListener(UniversalSearchFragment.this);

				if (query != null && query.length() > 0) {
					// Example: 12 matches for "cloud" show the localized "Your search returned 12
					// results." and the title Search for "cloud".
					tvSearchResultCount.setText(SyncEngine.localizeString(activity, "Your search returned") + " " + adapter.getCount() + " " + SyncEngine.localizeString(activity, "results") + ".");
					tvSearchResultCount.setVisibility(TextView.VISIBLE);
					setActionBarTitle(actionBarSearchString + " \"" + query + "\"");
				} else {
					tvSearchResultCount.setVisibility(TextView.GONE);
					setActionBarTitle(defaultActionBarTitle);
				}
			}

			// Cleared so the next onPreExecute builds a new dialog.
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
		}

		/**
		 * Turns each cursor row into a scored FMSearchResult. Every SELECT yields the same nine
		 * columns, so values are read by fixed index, and what meta1 to meta4 hold depends on the
		 * type column. The name's title score counts in full; the type's metadata scores are
		 * averaged. Rows scoring 0 are dropped.
		 */
		public void scoreResults(Cursor cursor, List<FMSearchResult> tempSearchResults,
				ArrayList<String> terms) {
			
			// Formatter in the event database's time zone, used for event and alert dates.
			SimpleDateFormat timeformatter = Utils.getDateTimeFormat(activity);
			timeformatter.setTimeZone(FMDatabase.getTimeZone(activity));
			
			// Column positions shared by every SELECT from getQuery and getUserDataQuery: _id,
			// typeText, name, description, date, then meta1 to meta4.
			final int INDEX_ID = 0;
			final int INDEX_TYPE = 1;
			final int INDEX_NAME = 2;
			final int INDEX_DESCRIPTION = 3;
			final int INDEX_DATE = 4;
			final int INDEX_META1 = 5;
			final int INDEX_META2 = 6;
			final int INDEX_META3 = 7;
			final int INDEX_META4 = 8;
			
			// Each type's label and colour are resolved once per call, before the row loop, with a
			// default colour given for each lookup.
			String exhibitorLabel = SyncEngine.localizeString(activity, "Exhibitor", "Exhibitor", "Exhibitors").toUpperCase();
			int exhibitorColor = Color.parseColor(SyncEngine.localizeString(activity, "searchExhibitorColor", "#6B6BC7"));
			
			String boothsLabel = SyncEngine.localizeString(activity, "Booths", "Booths", "Exhibitors");
			
			String exhibitorCategoryLabel = SyncEngine.localizeString(activity, "Exhibitor Category", "Exhibitor Category", "Maps").toUpperCase();
			int exhibitorCategoryColor;
			// The category colour comes from a theme variable when one is defined, else from a
			// fixed default.
			Map<String, ThemeVariable> themeVars = SyncEngine.getThemeVariables(activity);
			if (themeVars.containsKey("label-color-exhibitor-categories")) {
				exhibitorCategoryColor = Color.parseColor(themeVars.get("label-color-exhibitor-categories").value);
			} else {
				exhibitorCategoryColor = Color.parseColor("#BF3636");
			}
			
			String eventLabel = SyncEngine.localizeString(activity, "Event", "Event", "Events").toUpperCase();
			int eventColor = Color.parseColor(SyncEngine.localizeString(activity, "searchEventColor", "#2AAA67"));
			
			String speakerLabel = SyncEngine.localizeString(activity, "Speaker", "Speaker", "Speakers").toUpperCase();
			int speakerColor = Color.parseColor(SyncEngine.localizeString(activity, "searchSpeakerColor", "#428F92"));
			
			String localPlaceLabel = SyncEngine.localizeString(activity, "Local Place", "Local Place", "LocalPlaces").toUpperCase();
			int localPlaceColor = Color.parseColor(SyncEngine.localizeString(activity, "searchLocal PlaceColor", "#3FDADA"));
			
			String abstractLabel = SyncEngine.localizeString(activity, "Abstract", "Abstract", "Abstracts").toUpperCase();
			int abstractColor = Color.parseColor(SyncEngine.localizeString(activity, "searchAbstractColor", "#8246AA"));
			
			String attendeeLabel = SyncEngine.localizeString(activity, "Attendee", "Attendee", "People").toUpperCase();
			int attendeeColor = Color.parseColor(SyncEngine.localizeString(activity, "searchAttendeeColor", "#FA8072"));
			
			String productLabel = SyncEngine.localizeString(activity, "Product").toUpperCase();
			int productColor = Color.parseColor(SyncEngine.localizeString(activity, "searchProductColor", "#E660E6"));
			
			String placeLabel = SyncEngine.localizeString(activity, "Place", "Place", "Maps").toUpperCase();
			int placeColor = Color.parseColor(SyncEngine.localizeString(activity, "searchMapColor", "#DB7D33"));
			
			String bookLabel = SyncEngine.localizeString(activity,"Book").toUpperCase();
			int bookColor = Color.parseColor(SyncEngine.localizeString(activity,"searchBookColor", "#DB7D33"));
			
			String alertLabel = SyncEngine.localizeString(activity,"Alert", "Alert", "Alerts").toUpperCase();
			int alertColor = Color.parseColor(SyncEngine.localizeString(activity,"searchAlertColor", "#DB7D33"));

			String dailyLabel = SyncEngine.localizeString(activity,"Show Daily").toUpperCase();
			int dailyColor = Color.parseColor(SyncEngine.localizeString(activity,"searchDailyColor", "#DB7D33"));
			
			String documentLabel = SyncEngine.localizeString(activity,"Show Document").toUpperCase();
			int documentColor = Color.parseColor(SyncEngine.localizeString(activity,"searchDocumentColor", "#DB7D33"));
			
			String noteLabel = SyncEngine.localizeString(activity,"note").toUpperCase();
			int noteColor = Color.parseColor(SyncEngine.localizeString(activity,"searchNoteColor", "#DB7D33"));
			
			// Stops early once the task is cancelled; the partial list is then never shown.
			while(cursor.moveToNext() && !isCancelled()) {
				//TODO: re-verify this order on each addition to the query
				FMSearchResult result = new FMSearchResult();
				result.id = cursor.getLong(INDEX_ID);		
				result.name = cursor.getString(INDEX_NAME);
				result.description = cursor.getString(INDEX_DESCRIPTION);
				if (result.description != null && !result.description.isEmpty()) {
					result.description = Html.fromHtml(result.description).toString(); // remove HTML
				}
				String resultType = cursor.getString(INDEX_TYPE);
				result.type = resultType;
				// the title score is added whole; the metadata scores are averaged
				int mainScore = (int) scoreTitle(terms, result.name);
				double metaScore = 0.0;
				int scoreDivisor = 0;
				boolean includeResult = true;
				// The description is scored after HTML removal on the metadata scale, while booth
				// numbers use the title scale; the caption is then replaced by the booth list, or
				// hidden when there is none.
				if (resultType.equals(EXHIBITOR)) {
					result.typeText = exhibitorLabel;
					result.typeColor = exhibitorColor;
					metaScore += scoreMetaData(terms, result.description);
					scoreDivisor++;
					metaScore += scoreTitle(terms, cursor.getString(INDEX_META1));
					scoreDivisor++;

					if (!cursor.isNull(INDEX_META1)) {
						result.description = boothsLabel + ": " + cursor.getString(INDEX_META1);
					} else {
						result.description = null;
					}
					// Each handout name adds one more averaged field, including names that do not
					// contain the terms, which score 0 but still raise the divisor.
					if (searchExhibitorHandouts) {
						Cursor handoutsCursor = null;
						try {
							handoutsCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT name FROM exhibitorHandouts WHERE exhibitorId = ?", new String[]{Long.toString(result.id)});
							while (handoutsCursor.moveToNext()) {
								metaScore += scoreMetaData(terms, handoutsCursor.getString(0));
								scoreDivisor++;
							}
						} catch (Exception e) {
							e.printStackTrace();
							FMApplication.handleSilentException(e);
						} finally {
							if (handoutsCursor != null) {
								handoutsCursor.close();
							}
						}
					}
				} else if (resultType.equals(EVENT)) {
					result.typeText = eventLabel;

					// Schedule dates are stored in seconds; the caption becomes the formatted
					// start time instead of session text.
					Date eventDate = new Date(cursor.getLong(INDEX_DATE) * 1000);
					result.description = timeformatter.format(eventDate);

					result.typeColor = eventColor;
					metaScore += scoreMetaData(terms, cursor.getString(INDEX_META1));
					scoreDivisor++;

					metaScore += scoreMetaData(terms, cursor.getString(INDEX_META2));
					scoreDivisor++;

					metaScore += scoreMetaData(terms, cursor.getString(INDEX_META3));
					scoreDivisor++;

					// Handouts are reached from the schedule row through its session, so every
					// schedule of a session scores the same handouts.
					if (searchSessionHandouts) {
						Cursor handoutsCursor = null;
						try {
							String handoutQuery = 	"SELECT name FROM sessionHandouts sh " +
													"INNER JOIN sessions s ON s.rowid = sh.sessionId " +
													"INNER JOIN schedules sch ON sch.sessionId = s.rowid " +
													"WHERE sch.rowid = ?";
							handoutsCursor = FMDatabase.getDatabase(activity).rawQuery(handoutQuery, new String[]{Long.toString(result.id)});
							while (handoutsCursor.moveToNext()) {
								metaScore += scoreMetaData(terms, handoutsCursor.getString(0));
								scoreDivisor++;
							}
						} catch (Exception e) {
							e.printStackTrace();
							FMApplication.handleSilentException(e);
						} finally {
							if (handoutsCursor != null) {
								handoutsCursor.close();
							}
						}
					}
				} else if (resultType.equals(SPEAKER)) {
					result.typeText = speakerLabel;
					result.typeColor = speakerColor;

					metaScore += scoreMetaData(terms, cursor.getString(INDEX_META1));
					scoreDivisor++;

					metaScore += scoreMetaData(terms, cursor.getString(INDEX_META2));
					scoreDivisor++;

				} else if (resultType.equals(LOCALPLACE)) {

					result.typeText = localPlaceLabel;
					result.typeColor = localPlaceColor;

					metaScore += scoreMetaData(terms, cursor.getString(INDEX_META1));
					scoreDivisor++;

					metaScore += scoreMetaData(terms, cursor.getString(INDEX_META2));
					scoreDivisor++;

					metaScore += scoreMetaData(terms, cursor.getString(INDEX_META3));
					scoreDivisor++;

				} else if (resultType.equals(PAPER)) {
					result.typeText = abstractLabel;
					result.typeColor = abstractColor;
					metaScore += scoreMetaData(terms, cursor.getString(INDEX_META1));
					scoreDivisor++;

					// Body and author fields count only when their flags are on, matching the
					// conditions added in getAbstractsQuery.
					if (abstractsSearchBody) {
						metaScore += scoreMetaData(terms, cursor.getString(INDEX_META2));
						scoreDivisor++;
					}
					if(abstractsSearchAuthor) {
						metaScore += scoreMetaData(terms, cursor.getString(INDEX_META3));
						scoreDivisor++;
						// Linked speaker names are scored on top of the authors text; the left
						// joins can return a row with a null name, which scores 0 but still counts
						// in the divisor.
						Cursor speakersCursor = null;
						try {
							String speakersQuery = 	"SELECT speakers.name FROM papers " +
													"LEFT JOIN paperAuthors ON papers.rowid = paperAuthors.paperId " +
													"LEFT OUTER JOIN speakers ON speakers.rowId = paperAuthors.speakerId " +
													"WHERE papers.rowid = ?";							
							speakersCursor = FMDatabase.getDatabase(activity).rawQuery(speakersQuery, new String[]{Long.toString(result.id)});
							while (speakersCursor.moveToNext()) {
								metaScore += scoreMetaData(terms, speakersCursor.getString(0));
								scoreDivisor++;
							}
						} catch (Exception e) {
							e.printStackTrace();
							FMApplication.handleSilentException(e);
						} finally {
							if (speakersCursor != null) {
								speakersCursor.close();
							}
						}
					}

				} else if (resultType.equals(PERSON)) {
					result.typeText = attendeeLabel;
					result.typeColor = attendeeColor;
					metaScore += scoreMetaData(terms, cursor.getString(INDEX_META1));
					scoreDivisor++;
					metaScore += scoreMetaData(terms, cursor.getString(INDEX_META2));
					scoreDivisor++;
				} else if (resultType.equals(PRODUCT)) {
					result.typeText = productLabel;
					result.typeColor = productColor;
					metaScore += scoreMetaData(terms, cursor.getString(INDEX_META1));
					scoreDivisor++;
					if (searchProductHandouts) {
						Cursor handoutsCursor = null;
						try {
							handoutsCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT title FROM productHandouts WHERE productId = ?", new String[]{Long.toString(result.id)});
							while (handoutsCursor.moveToNext()) {
								metaScore += scoreMetaData(terms, handoutsCursor.getString(0));
								scoreDivisor++;
							}
						} catch (Exception e) {
							e.printStackTrace();
							FMApplication.handleSilentException(e);
						} finally {
							if (handoutsCursor != null) {
								handoutsCursor.close();
							}
						}
					}
				} else if (resultType.equals(PLACE)) {
					result.typeText = placeLabel;
					result.typeColor = placeColor;
				} else if (resultType.equals(BOOK)) {
					result.typeText = bookLabel;
					result.typeColor = bookColor;
					
					metaScore += scoreMetaData(terms, cursor.getString(INDEX_META1));
					scoreDivisor++;
					metaScore += scoreMetaData(terms, cursor.getString(INDEX_META2));
					scoreDivisor++;				
				} else if (resultType.equals(ALERT)) {
					// Alerts dated in the future are left out; past ones show their formatted date
					// as the caption.
					Date alertDate = new Date(cursor.getLong(INDEX_DATE)*1000);
					if (alertDate.getTime() > new Date().getTime()) {
						includeResult = false;
					} else {
						result.typeText = alertLabel;
						result.typeColor = alertColor;

						metaScore += scoreMetaData(terms, cursor.getString(INDEX_META1));
						scoreDivisor++;
						result.description = timeformatter.format(alertDate);
					}
				} else if (resultType.equals(DAILY)) {
					result.typeText = dailyLabel;
					result.typeColor = dailyColor;
					
					metaScore += scoreMetaData(terms, cursor.getString(INDEX_META1));
					scoreDivisor++;
				} else if (resultType.equals(DOCUMENT)) {
					result.typeText = documentLabel;
					result.typeColor = documentColor;
					
					metaScore += scoreMetaData(terms, cursor.getString(INDEX_META1));
					scoreDivisor++;				
				} else if (resultType.equals(NOTE)) {
					result.typeText = noteLabel;
					result.noteType = cursor.getString(INDEX_META1);
					result.linkedId = cursor.getString(INDEX_META2);
					result.handoutType = cursor.getString(INDEX_META3);
					result.evernoteRef = cursor.getString(INDEX_META4);

					if (result.noteType.equals("map")) {
						Cursor placeCursor = FMDatabase.getDatabase(activity).rawQuery(
								"SELECT name, serverId FROM places WHERE rowid = ?", new String[]{result.linkedId});
						if (placeCursor.moveToNext()) {
							result.name = placeCursor.getString(0);
						}
						placeCursor.close();
					} else if (result.noteType.equals("handout")) {
						result.name = UserDatabase.getHandoutName(activity, Long.parseLong(result.linkedId), result.handoutType, 
								FMDatabase.getDatabase(activity)); 

					}
					// A note with no text but an Evernote reference gets a fixed caption.
					if ((result.description == null || result.description.isEmpty()) && result.evernoteRef != null && !result.evernoteRef.isEmpty()) {
						result.description = "Saved in Evernote";
					}
					result.typeColor = noteColor;

					metaScore += scoreTitle(terms, result.name);
					scoreDivisor++;

					metaScore += scoreMetaData(terms, result.description);
					scoreDivisor++;
				}
				else if (resultType.equals(CATEGORY)) {
					result.typeText = exhibitorCategoryLabel;
					result.typeColor = exhibitorCategoryColor;
				}

				// Example with handouts off: an event whose title scores 150 and whose three
				// fields score 50, 0 and 10 gets 150 + 60 / 3 = 170. A row where no scored text
				// contains every term scores 0 and is dropped.
				if (includeResult) {
					if (scoreDivisor > 0)
						metaScore /= scoreDivisor;
					result.score = metaScore + mainScore;

					if (result.score > 0) {
						tempSearchResults.add(result);
					}
				}
			}
			// The cursor is closed here, so callers must not read it afterwards.
			cursor.close();
			
		}
		
		/**
		 * Joins one SELECT per enabled content type with UNION ALL, adding the separator only
		 * after a first part. The exhibitors flag gates two parts, exhibitors and exhibitor
		 * categories; abstracts and alerts use their own checks rather than isFeatureLocked.
		 */
		public String getQuery(List<String> terms) {
			StringBuilder q = new StringBuilder();
				
			if (!SyncEngine.isFeatureLocked(activity, "exhibitors", false)) {
				q.append(getExhibitorQuery(terms));
			}
			if (!SyncEngine.isFeatureLocked(activity, "events", false)) {
				if (q.length() > 0) {
					q.append(" UNION ALL ");
				}
				q.append(getEventQuery(terms));
			}
			if (!SyncEngine.isFeatureLocked(activity, "speakers", false)) {
				if (q.length() > 0) {
					q.append(" UNION ALL ");
				}
				q.append(getSpeakerQuery(terms));
			}
			if (!SyncEngine.isFeatureLocked(activity, "localPlaces", false)) {
				if (q.length() > 0) {
					q.append(" UNION ALL ");
				}
				q.append(getLocalPlaceQuery(terms));
			}
			if (AbstractsListFragment.areAbstractsUnlocked(activity)) {
				if (q.length() > 0) {
					q.append(" UNION ALL ");
				}
				q.append(getAbstractsQuery(terms));
			}
			if (!SyncEngine.isFeatureLocked(activity, "people", false)) {
				if (q.length() > 0) {
					q.append(" UNION ALL ");
				}
				q.append(getPeopleQuery(terms));
			}
			if (!SyncEngine.isFeatureLocked(activity, "products", false)) {
				if (q.length() > 0) {
					q.append(" UNION ALL ");
				}
				q.append(getProductsQuery(terms));
			}
			if (!SyncEngine.isFeatureLocked(activity, "places", false)) {
				if (q.length() > 0) {
					q.append(" UNION ALL ");
				}
				q.append(getPlacesQuery(terms));
			}
			if (!SyncEngine.isFeatureLocked(activity, "books", false)) {
				if (q.length() > 0) {
					q.append(" UNION ALL ");
				}
				q.append(getBooksQuery(terms));
			}
			if (SyncEngine.isFeatureEnabled(activity, "alerts", true)) {
				if (q.length() > 0) {
					q.append(" UNION ALL ");
				}
				q.append(getAlertsQuery(terms));
			}
			if (!SyncEngine.isFeatureLocked(activity, "documents", false)) {
				if (q.length() > 0) {
					q.append(" UNION ALL ");
				}
				q.append(getDocumentsDailiesQuery(terms));
			}
			if (!SyncEngine.isFeatureLocked(activity, "exhibitors", false)) {
				if (q.length() > 0) {
					q.append(" UNION ALL ");
				}
				q.append(getExhibitorCategoryQuery(terms));
			}
			
			return q.toString();
			
		}
		/**
		 * Always includes all three note SELECTs, in the order map notes, notes, handout notes,
		 * which is also the order their values go into queryParams.
		 */
		public String getUserDataQuery(List<String> terms) {
			String qNotes = getMapNotesQuery(terms);
			qNotes += " UNION ALL " + getNotesQuery(terms);
			qNotes += " UNION ALL " + getHandoutNotesQuery(terms);
			
			return qNotes;
		}

		/**
		 * Builds a single SELECT statement from a base select list, FROM tables, joins and WHERE
		 * constraints. append() joins constraints with OR, appendAnd() joins them with AND.
		 */
		private class QueryBuilder {
			StringBuilder query;
			StringBuilder from;
			StringBuilder joins;
			StringBuilder where;
			public QueryBuilder(String selectBase) {
				query = new StringBuilder();
				query.append(selectBase);
				from = new StringBuilder();
				joins = new StringBuilder();
				where = new StringBuilder();
			}

			public void addSelect(String type) {
				if (query.length() > 0) {
					query.append(", ");
				}
				query.append(type);
			}
			public void append(String part) {
				if (where.length() > 0) {
					where.append(" OR ");
				}
				where.append(part);
			}
			public void appendAnd(String and) {
				if (where.length() > 0) {
					where.append(" AND ");
				}
				where.append(and);
			}
			public void addUnionAll() {
				query.append(" UNION ALL ");
			}
			public void addFrom(String table) {
				if (from.length() > 0) {
					from.append(", ");
				}
				from.append(table);
			}
			public void addJoin(String join) {
				if (joins.length() > 0) {
					joins.append(" ");
				}
				joins.append(join);
			}
			
			/**
			 * Appends FROM, joins and WHERE to the select text in that order, each only when
			 * non-empty; a select base may carry its own FROM, as the speakers query does. It
			 * appends to the stored builder, so a second call would repeat the clauses.
			 */
			public String getQuery() {
				query.append(" ");
				if (from.length() > 0) {
					query.append("FROM ").append(from).append(" ");
				}
				if (joins.length() > 0) {
					query.append(joins).append(" ");
				}
				if (where.length() > 0) {
					query.append("WHERE ").append(where).append(" ");
				}
				return query.toString();
			}
		}
		
		/**
		 * Backing out of the progress dialog cancels the task with interruption; the row loop in
		 * scoreResults stops at its next check.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			cancel(true);
		}

		/**
		 * Wraps the term in % so LIKE matches it anywhere, and adds the pattern once per
		 * placeholder it fills. Example: "expo" with times 3 adds "%expo%" three times.
		 */
		public void addTermToParams(String s, int times) {
			s = "%"+s+"%";
			for(int i = 0; i < times; i++) {
				queryParams.add(s);
			}
		}

		public void addTermToParams(String s) {
			queryParams.add("%"+s+"%");
		}

		/**
		 * Adds a value as is, for comparisons that are not LIKE, such as the handout timestamps.
		 */
		public void addRawParam(String s, int times) {
			for(int i = 0; i < times; i++) {
				queryParams.add(s);
			}
		}

		/**
		 * Terms are joined with AND, so every term must match the name, description, booth numbers
		 * or a handout name inside its display window. Per term it binds 3 patterns, then with
		 * handouts on 1 pattern and the timestamp twice; two terms with handouts therefore bind 12
		 * values. DISTINCT folds the rows the handout join repeats.
		 */
		public String getExhibitorQuery(List<String> terms) {
			QueryBuilder ret = new QueryBuilder(
					"SELECT DISTINCT e.rowid as _id, 'exhibitor' as typeText, e.name as name, e.description as description, 0 as date, e.boothNumbers as meta1, 0 as meta2, 0 as meta3, 0 as meta4");
			ret.addFrom("exhibitors e");
			if (searchExhibitorHandouts) {
				StringBuilder join = new StringBuilder();
				join.append("LEFT OUTER JOIN exhibitorHandouts eh ON ");
				join.append("eh.exhibitorId = e.rowid");
				ret.addJoin(join.toString());
			}
			for (String term : terms) {
				StringBuilder and = new StringBuilder();
				and.append("e.name LIKE ? OR e.description LIKE ? OR e.boothNumbers LIKE ? ");
				addTermToParams(term, 3);
				if (searchExhibitorHandouts) {
					and.append("OR (");
					and.append("eh.name LIKE ? ");
					addTermToParams(term);
					and.append("AND (eh.holdUntil IS NULL OR eh.holdUntil < ?) ");
					addRawParam(currentTimestamp, 2);
					and.append("AND (eh.removeAfter IS NULL OR eh.removeAfter > ?) ");
					and.append(")");
				}
				ret.appendAnd(and.toString());
			}
			return ret.getQuery();
		}

		/**
		 * Unlisted schedules are excluded, then every term must match a session title or
		 * description, either location, or with handouts on a handout inside its window. Per term:
		 * 4 patterns, plus 1 pattern and 2 timestamps when handouts are on.
		 */
		public String getEventQuery(List<String> terms) {
			QueryBuilder ret = new QueryBuilder(
					"SELECT DISTINCT schedules.rowid as _id, 'event' as typeText, sessions.title as name, description, schedules.date as date, sessions.description as meta1, schedules.locationDescription as meta2, sessions.locationDescription as meta3, 0 as meta4");
			ret.addFrom("schedules");
			// STATIC JOIN
			ret.addJoin("INNER JOIN sessions ON sessions.rowid = schedules.sessionId");
			// DYNAMIC JOIN
			if (searchSessionHandouts) {
				StringBuilder join = new StringBuilder();
				join.append("LEFT OUTER JOIN sessionHandouts ON ");
				join.append("sessions.rowid = sessionHandouts.sessionId");
				ret.addJoin(join.toString());
			}
			// CONSTRAINT
			ret.appendAnd("schedules.unlisted = 0");
			// WHERE CLAUSE
			for (String term : terms) {
				StringBuilder and = new StringBuilder();
				and.append("(");
					and.append("sessions.title LIKE ? OR sessions.description LIKE ? ");
						and.append("OR sessions.locationDescription LIKE ? ");
						and.append("OR schedules.locationDescription LIKE ? ");
						addTermToParams(term, 4);
					if (searchSessionHandouts) {
						// table: sessionHandouts
							and.append("OR (");
							and.append("sessionHandouts.name LIKE ? ");
							addTermToParams(term);
							and.append("AND (sessionHandouts.holdUntil IS NULL OR sessionHandouts.holdUntil < ?) ");
							addRawParam(currentTimestamp, 2);
							and.append("AND (sessionHandouts.removeAfter IS NULL OR sessionHandouts.removeAfter > ?) ");
							and.append(")");
					}
				and.append(")");
				ret.appendAnd(and.toString());
			}
			return ret.getQuery();
		}

		/**
		 * Terms are joined with OR, so a speaker matching any one term comes back; scoring then
		 * keeps only rows where some scored field contains every term.
		 */
		public String getSpeakerQuery(List<String> terms) {
			QueryBuilder ret = new QueryBuilder(
					"SELECT DISTINCT rowid as _id, 'speaker' as typeText, name as name, company description, 0 as date, bio as meta1, company as meta2, 0 as meta3, 0 as meta4 FROM speakers");
			// Three placeholders per term, matching the three patterns bound just below.
			String s = "name LIKE ? OR bio LIKE ? OR company LIKE ? ";
			for (String term : terms) {
				ret.append(s);
				addTermToParams(term, 3);
			}
			return ret.getQuery();
		}

		/**
		 * Same OR pattern as speakers, with four placeholders and four bound patterns per term.
		 */
		public String getLocalPlaceQuery(List<String> terms) {
			QueryBuilder ret = new QueryBuilder(
					"SELECT DISTINCT rowid as _id, 'localplace' as typeText, name as name,  description, 0 as date, type as meta1, subType as meta2, address as meta3, 0 as meta4 FROM localPlaces");
			String s = "name LIKE ? OR type LIKE ? OR subType LIKE ? OR address LIKE ? ";
			for (String term : terms) {
				ret.append(s);
				addTermToParams(term, 4);
			}
			return ret.getQuery();
		}

		/**
		 * Per term, always 2 patterns, plus 2 with author search and 1 with body search, bound in
		 * the order the conditions are appended. speakers.name can be referred to only because the
		 * author joins add that table.
		 */
		public String getAbstractsQuery(List<String> terms) {
			QueryBuilder ret = new QueryBuilder(
					"SELECT DISTINCT papers.rowid as _id, 'paper' as typeText, papers.name as name, '' as description, 0 as date, papers.keywords as meta1, papers.body as meta2, papers.authors as meta3, 0 as meta4");
			ret.addFrom("papers");
			if (abstractsSearchAuthor) {
				ret.addJoin("LEFT OUTER JOIN paperAuthors ON papers.rowid = paperAuthors.paperId");
				ret.addJoin("LEFT OUTER JOIN speakers ON speakers.rowId = paperAuthors.speakerId");
			}
			String s1 = "papers.name LIKE ? OR papers.keywords LIKE ?";
			String s2 = "papers.authors LIKE ? OR speakers.name LIKE ?";
			String s3 = "papers.body LIKE ?";
			for (String term : terms) {
				ret.append(s1);
				int times = 2;
				if (abstractsSearchAuthor) {
					ret.append(s2);
					times+=2;
				}
				if (abstractsSearchBody) {
					ret.append(s3);
					times++;
				}
				addTermToParams(term, times);
			}
			return ret.getQuery();
		}

		/**
		 * Three OR'd conditions per term, each with its own bound pattern.
		 */
		public String getPeopleQuery(List<String> terms) {
			QueryBuilder ret = new QueryBuilder(
					"SELECT DISTINCT rowid as _id, 'person' as typeText, name as name, company as description, 0 as date, bio as meta1, company as meta2, 0 as meta3, 0 as meta4 FROM people");
			String s = "name LIKE ? OR company LIKE ? OR bio LIKE ? ";
			for (String term : terms) {
				ret.append(s);
				addTermToParams(term, 3);
			}
			return ret.getQuery();
		}

		/**
		 * Places match on name only, one pattern per term.
		 */
		public String getPlacesQuery(List<String> terms) {
			QueryBuilder ret = new QueryBuilder(
					"SELECT DISTINCT rowid as _id,'place' as typeText, name as name, '' as description, 0 as date, 0 as meta1, 0 as meta2, 0 as meta3, 0 as meta4 FROM places");
			String s = "name LIKE ? ";
			for (String term : terms) {
				ret.append(s);
				addTermToParams(term, 1);
			}
			return ret.getQuery();
		}

		/**
		 * Each term's conditions are bracketed and joined with AND, so every term must match the
		 * product name, description or, with handouts on, a handout title.
		 */
		public String getProductsQuery(List<String> terms) {
			QueryBuilder ret = new QueryBuilder(
					"SELECT DISTINCT p.rowid as _id, 'product' as typeText, p.name as name, p.description, 0 as date, p.description as meta1, 0 as meta2, 0 as meta3, 0 as meta4");
			ret.addFrom("products p");
			if (searchProductHandouts) {
				StringBuilder join = new StringBuilder();
					join.append("LEFT OUTER JOIN productHandouts ON ");
					join.append("productHandouts.productId = p.rowId");
				ret.addJoin(join.toString());
			}
			for (String term : terms) {
				StringBuilder and = new StringBuilder();
				and.append("p.name LIKE ? OR p.description LIKE ? ");
				addTermToParams(term, 2);
				if (searchProductHandouts) {
					and.append("OR productHandouts.title LIKE ? ");
					addTermToParams(term, 1);
				}
				ret.appendAnd("("+and.toString()+")");
			}
			return ret.getQuery();
		}

		/**
		 * Three OR'd conditions per term over name, description and type.
		 */
		public String getBooksQuery(List<String> terms) {
			QueryBuilder ret = new QueryBuilder(
					"SELECT DISTINCT rowid as _id, 'book' as typeText, name as name, description, 0 as date, description as meta1, type as meta2, 0 as meta3, 0 as meta4 FROM books");
			String s = "name LIKE ? OR description LIKE ? OR type LIKE ? ";
			for (String term : terms) {
				ret.append(s);
				addTermToParams(term, 3);
			}
			return ret.getQuery();
		}

		/**
		 * status serves as the alert's name; two patterns per term.
		 */
		public String getAlertsQuery(List<String> terms) {
			QueryBuilder ret = new QueryBuilder(
					"SELECT DISTINCT rowid as _id, 'alert' as typeText, status as name, description, date as date, description as meta1, 0 as meta2, 0 as meta3, 0 as meta4 FROM conferenceAlerts");
			String s = "status LIKE ? OR description LIKE ? ";
			for (String term : terms) {
				ret.append(s);
				addTermToParams(term, 2);
			}
			return ret.getQuery();
		}

		/**
		 * typeText comes from the type column, which scoreResults and onItemClick expect to be
		 * daily or document.
		 */
		public String getDocumentsDailiesQuery(List<String> terms) {
			QueryBuilder ret = new QueryBuilder(
					"SELECT DISTINCT rowid as _id, type as typeText, name as name, '' as description, 0 as date, url as meta1, 0 as meta2, 0 as meta3, 0 as meta4 FROM documents");
			String s = "name LIKE ? ";
			for (String term : terms) {
				ret.append(s);
				addTermToParams(term);
			}
			return ret.getQuery();
		}

		/**
		 * Searches userNotes on its linked name and note text, two patterns per term, returning
		 * noteType, linkedId and evernoteRef in the meta columns.
		 */
		public String getNotesQuery(List<String> terms) {
			QueryBuilder ret = new QueryBuilder(
					"SELECT DISTINCT rowid as _id, 'note' as typeText, linkedName as name, notes as description, date as date, noteType as meta1, linkedId as meta2, 0 as meta3, evernoteRef as meta4");
			ret.addFrom("userNotes");
			String s = "name LIKE ? OR description LIKE ? ";
			for (String term : terms) {
				ret.append(s);
				addTermToParams(term, 2);
			}
			return ret.getQuery();
		}

		/**
		 * Finds places whose names match any term, then returns map notes attached to those places
		 * or whose text contains a term. Place row ids are written into the SQL text, so only the
		 * description patterns are bound, one per term.
		 */
		public String getMapNotesQuery(List<String> terms) {
			List<String> placeIds = searchMapNames(terms, activity);
			QueryBuilder ret = new QueryBuilder(
					"SELECT DISTINCT rowid as _id, 'note' as typeText, 'map' as name, notes as description, date as date, 'map' as meta1, placeId as meta2, 0 as meta3, evernoteRef as meta4");
			ret.addFrom("userMapNotes");
				
			String nameSearch = "";
			if (placeIds.size() > 0) {
				nameSearch += "meta2 IN (";
				for (int i = 0; i < placeIds.size(); i++) {
					nameSearch += "'" + placeIds.get(i) + "'";
					if (i != placeIds.size() - 1) {
						nameSearch += ", ";
					}
				}
				nameSearch += ") ";
	
				ret.append(nameSearch);
			}
			
			String s2 = "description LIKE ? ";
			for (String term : terms) {
				ret.append(s2);
				addTermToParams(term);
			}
			return ret.getQuery();
		}

		/**
		 * Handout notes bind one description pattern per term; meta3 carries the handout type that
		 * onItemClick passes to the PDF viewer.
		 */
		public String getHandoutNotesQuery(List<String> terms) {
			QueryBuilder ret = new QueryBuilder(
					"SELECT DISTINCT rowid as _id, 'note' as typeText, '' as name, notes as description, date as date, 'handout' as meta1, handoutId as meta2, type as meta3, owningId as meta4");
			ret.addFrom("userHandoutNotes");
			String s = "description LIKE ? ";
			for (String term : terms) {
				ret.append(s);
				addTermToParams(term);
			}
			return ret.getQuery();
		}
		
		/**
		 * Matches category names, then limits to categories with exhibitors that are not hidden,
		 * and to top-level ones when subcategories are off.
		 */
		public String getExhibitorCategoryQuery(List<String> terms) {
			QueryBuilder ret = new QueryBuilder(
					"SELECT DISTINCT rowid as _id, 'category' as typeText, name as name, '' as description, 0 as date, 0 as meta1, 0 as meta2, 0 as meta3, 0 as meta4");
			ret.addFrom("categories");
			String s = "name LIKE ? ";
			for (String term : terms) {
				ret.append(s);
				addTermToParams(term);
			}
			if (!searchExhibitorCategorySubcategories) {
				ret.appendAnd("parentId = 0");
			}
			ret.appendAnd("exhibitorCount > 0");
			ret.appendAnd("hide = 0");
			return ret.getQuery();
		}

		/**
		 * Returns 0 unless the lowercased, trimmed text contains every non-empty term. A term
		 * scores maxScore for an exact match, half plus half times coverage as a prefix, else a
		 * quarter plus a quarter times coverage; terms are averaged. Example, max 50, text "Cloud
		 * Storage", terms "cloud" and "storage": 25 + 25 × 5/13 = 34.6 and 12.5 + 12.5 × 7/13 =
		 * 19.2, average about 26.9.
		 */
		private double scoreTerms(ArrayList<String> terms, String string, int maxScore) {
			if (string == null || string.length() == 0)
				return 0;
			double score = 0;
			
			string = string.toLowerCase();
			string = string.trim();
			int stringLength = string.length();
			
			int numContributingTerms = 0;
			double halfMax = maxScore / 2.0;
			double oneFourthMax = maxScore / 4.0;
			for (String term : terms) {				
				if (term == null || term.length() <= 0)
					continue;
				numContributingTerms++;	
				term = term.toLowerCase();
				term = term.trim();
				
				if (!string.contains(term)) {
					return 0;
				}
					
				if (string.startsWith(term)) {
					if (term.length() == stringLength) {
						score += maxScore; // an exact match scores the maximum
					}
					else {
						double amountConstituted = ((double)term.length() / (double)stringLength);
						score += (halfMax) + (amountConstituted * halfMax);
					}
				}
				else {
					double amountConstituted = ((double)term.length() / (double)stringLength);
					score += (oneFourthMax) + (amountConstituted * oneFourthMax);
				}
			}
			if (numContributingTerms == 0)
				return 0;
			return  score / numContributingTerms;
		}
		/**
		 * Names score on the larger 200 scale, so a name match outweighs metadata.
		 */
		private double scoreTitle(ArrayList<String> terms, String string) {
			return scoreTerms(terms, string, 200);
		}
		/**
		 * Metadata fields score on the 50 scale.
		 */
		private double scoreMetaData(ArrayList<String> terms, String string) {
			return scoreTerms(terms, string, 50);
		}
	}
	
	/**
	 * Its constructor sorts searchResults in place, so it must be built after searchResults is
	 * assigned; positions then agree with onItemClick. Item ids are simply positions.
	 */
	public class FMSearchResultsAdapter extends BaseAdapter {

		public FMSearchResultsAdapter () {
			Collections.sort(searchResults);
		}

		@Override
		public int getCount() {
			return searchResults.size();
		}

		@Override
		public Object getItem(int position) {
			return searchResults.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder holder;
			// Row views are recycled; the arrow image is loaded only when a row is first created,
			// and the type label is looked up each time because the holder does not keep it.
			if(convertView == null)
			{
				holder = new ListViewHolder();
				convertView = ListUtils.getSearchResultLayout(activity);

				holder.listTitle = (TextView) convertView.findViewById(com.evernote.androidsdk.R.id.title);
				holder.listCaption = (TextView) convertView.findViewById(R.id.caption);
				holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
				imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);

				convertView.setTag(holder);
			}
			else
				holder = (ListViewHolder) convertView.getTag();
			
			FMSearchResult result = searchResults.get(position);
			
			holder.listTitle.setText(result.name);

			// A null description hides the caption; an empty one still shows it.
			if (result.description != null) {
				holder.listCaption.setText(result.description);
				holder.listCaption.setVisibility(TextView.VISIBLE);
			} else 
				holder.listCaption.setVisibility(TextView.GONE);

			TextView type = (TextView) convertView.findViewById(R.id.type);
			type.setText(result.typeText);
			type.setTextColor(result.typeColor);

			return convertView;
		}
	}

	/**
	 * Builds a search fragment from action parameters; a "query" parameter becomes the argument
	 * that init searches at once.
	 */
	public static UniversalSearchFragment handleSearchFragmentAction(Context ctx, HashMap<String, String> params) {
		UniversalSearchFragment usf = new UniversalSearchFragment();
		if (params.containsKey("query")) {
			Bundle args = new Bundle();
			args.putString("query", params.get("query"));
			usf.setArguments(args);
		}
		return usf;
	}
	
	/**
	 * Returns the row ids of places whose uppercased name matches any term, with terms joined by
	 * OR. SQLite's LIKE ignores ASCII case by default, so the patterns, which are not uppercased,
	 * still match. Example: terms "hall" and "b" bind "%hall%" and "%b%".
	 */
	public static List<String> searchMapNames(List<String> terms, Context ctx) {
		ArrayList<String> retArray = new ArrayList<String>();
		String searchQuery = "SELECT rowid FROM Places WHERE ";
		String likePatterns[] = new String[terms.size()];
		for (int i = 0; i < terms.size(); i++) {
			likePatterns[i] = "%" + terms.get(i) + "%";
			searchQuery += "(UPPER(name) LIKE ?) ";
			if (i != terms.size() - 1) {
				searchQuery += " OR ";
			}
		}
		Cursor mapCursor = FMDatabase.getDatabase(ctx).rawQuery(searchQuery, likePatterns);
		while (mapCursor.moveToNext()) {
			retArray.add(mapCursor.getString(0));
		}
		mapCursor.close();
		return retArray;

	}

}
