/*
 * Shows the user's notes from three local tables as one searchable list, with a recent section
 * followed by one section per note type. populateNoteList reads the search box and runs a UNION
 * query in an AsyncTask. buildNoteList turns the rows into UniversalNote objects, filling in
 * linked names from the app database, and the notes are grouped into SeparatedListAdapter sections
 * that NoteListAdapter draws. The filter popup toggles entries in selectedFilterTypes and calls
 * filterList, which reloads the whole list; note types found in the data are added to
 * availableFilterTypes so the popup can offer them. Tapping a row goes through openNote, and each
 * row's button goes through openAssociatedObject.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.orshow.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONObject;

public class GlobalNotesFragment extends TimedSearchableListFragment {

	public static final String TAG = "GlobalNotesFragment";
	/**
	 * Created on the first load and reused afterwards; it is shown while a query runs and
	 * dismissed in onPostExecute.
	 */
	private ProgressDialog loadingDialog;
	private ListView notesListView;
	/**
	 * Metrics for the "default" list, fetched again on every load and passed to initSearchUI.
	 */
	private JSONObject listMetrics;
	private ImageView overflowMenuIcon;
	private ImageView filterMenuIcon;
	private ListPopupWindow filterPopup;
	/**
	 * Copy of availableFilterTypes that backs the filter popup. Filter clicks index into it by
	 * position, so it must stay in the same order as the adapter set on filterPopup.
	 */
	private String[] availableFilterTypesArray = {"all", "recent"};
	/**
	 * Types whose sections are shown. If it contains "all", every section is shown; an empty list
	 * shows none.
	 */
	private ArrayList<String> selectedFilterTypes;
	/**
	 * Grows as loads find new note types. Nothing here removes entries, so the popup keeps
	 * offering a type after its notes are gone.
	 */
	private ArrayList<String> availableFilterTypes;
	/**
	 * First visible row, saved in onPause and restored after the next load so the list keeps its
	 * place.
	 */
	private int previousScrollPosition = 0;
	/**
	 * Read from the search box on the UI thread, then upper-cased and wrapped in % wildcards by
	 * the background task; null means no search.
	 */
	private String searchTerm;
	
	/**
	 * Adds the two built-in filter types before any data is loaded.
	 */
	public GlobalNotesFragment() {
		fragmentTag = TAG;
		availableFilterTypes = new ArrayList<String>();
		availableFilterTypes.add("all");
		availableFilterTypes.add("recent");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		// Each time the activity is created, filtering starts again from "all".
		resetSelectedFilterTypes();
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		setTimedAction("Global Notes");

		setSearchBoxHint(SyncEngine.localizeString(activity, "Notes", "Notes"));
		setActionBarTitle(SyncEngine.localizeString(activity, "Notes", "Notes"));
		helpManager.trigger("ch_tmpl_note_list");
		// The list is rebuilt on every resume so that edits made in other screens show up.
		populateNoteList();
	}

	@Override
	public void onPause() {
		
		super.onPause();
		if (notesListView != null) {
			previousScrollPosition = notesListView.getFirstVisiblePosition();
		}
	}
	
	public void populateNoteList() {
		
		showProgressDialog();
		listMetrics = SyncEngine.getListMetrics(activity, "default");
		initSearchUI(listMetrics);
		// An empty box is turned into null below, so the queries run without WHERE clauses and
		// with no bind arguments.
		searchTerm = etSearchText.getText().toString();
		if (searchTerm != null && searchTerm.isEmpty()) {
			searchTerm = null;
		}
		new AsyncTask<Void, Integer, ListAdapter>() {
			@Override
			protected ListAdapter doInBackground(Void... params) {
				// Runs on a worker thread, so this part only queries databases and builds
				// adapters; views are touched in onPostExecute.
				SQLiteDatabase db = UserDatabase.getDatabase(activity);
				String userNotesWhereClause = " ";
				String userMapNotesWhereClause = " ";
				String userHandoutNotesWhereClause = "";
				
				// Search matches note text or linked name. Handout notes have no stored name, so
				// only their text is searched.
				if (searchTerm != null) {
					searchTerm = "%" + searchTerm.toUpperCase() + "%";
					userHandoutNotesWhereClause = "WHERE UPPER(notes) LIKE ? ";
					userNotesWhereClause += "WHERE (UPPER(notes) LIKE ? OR UPPER(linkedName) LIKE ?) ";

					List<String> searchParams = new ArrayList<>();
					searchParams.add(searchTerm);

					// Map notes store a place id rather than a name, so map names matching the
					// term are looked up first. Their ids go in as literal IN values, not bind
					// arguments, which keeps the placeholder count at two; for ids "12" and "40"
					// the clause ends with linkedId IN ('12', '40')).
					List<String> mapIds = UniversalSearchFragment.searchMapNames(searchParams, activity);
					
					if (mapIds.size() > 0) {
						userMapNotesWhereClause += "WHERE (UPPER(notes) LIKE ? OR UPPER(linkedName) LIKE ? OR linkedId IN (";
						for (int i = 0; i < mapIds.size(); i++) {
							userMapNotesWhereClause += "'" + mapIds.get(i) + "'";

							if (i != mapIds.size() - 1) {
								userMapNotesWhereClause += ", ";
							}
						}
						userMapNotesWhereClause += ")) ";
					} else {
						// With no matching maps, the map-notes filter reuses the same
						// two-placeholder clause as userNotes.
						userMapNotesWhereClause = userNotesWhereClause;
					}
				}
				
				String[] parameterArray;
				
				// one argument per placeholder: two for userNotes, two for userMapNotes, one for userHandoutNotes
				if (searchTerm != null)
					parameterArray = new String[]{searchTerm, searchTerm, searchTerm, searchTerm, searchTerm};
				else
					parameterArray = new String[]{};
				
				// Each branch yields the same nine columns plus typeOrder, so UNION ALL can
				// combine them. Map and handout rows get fixed noteType and typeOrder values, and
				// userNotes rows rank their own noteType. Sorting by typeOrder keeps each type
				// together, which the section loop below depends on; within a type the newest date
				// comes first.
				Cursor notesCursor = db.rawQuery(
						"SELECT rowid, linkedName, linkedId, date, evernoteRef, notes, noteType, '' AS handoutType, '' AS owningId, "+
						" CASE noteType " +
							"WHEN 'exhibitor' THEN 0 " +
							"WHEN 'event' THEN 1 " +
							"WHEN 'map' THEN 2 " +
							"WHEN 'handout' THEN 3 " +
							"WHEN 'general' THEN 4 " +
							"WHEN 'lead' THEN 5 " +
							"WHEN 'meeting' THEN 6 " +
							"WHEN 'ar_meeting' THEN 7 " +
							"WHEN 'friend' THEN 8 " +
						"END AS typeOrder " +
						"FROM userNotes " +
						userNotesWhereClause +
						"UNION ALL " +
						"SELECT rowid, '' AS linkedName, placeId AS linkedId, date, evernoteRef, notes, "+
						"'map' AS noteType, '' AS handoutType, '' AS owningId, 2 AS typeOrder "+
						"FROM userMapNotes "+
						userMapNotesWhereClause +
						"UNION ALL " +
						"SELECT rowid, '' AS linkedName, handoutId AS linkedId, date, NULL AS evernoteRef, "+
						"notes, 'handout' AS noteType, type AS handoutType, owningId, 3 as typeOrder " +
						"FROM userHandoutNotes "+
						userHandoutNotesWhereClause +
						"ORDER BY typeOrder, date desc " ,
						parameterArray
						);
				
				// buildNoteList also closes notesCursor.
				ArrayList<UniversalNote> noteList = buildNoteList(notesCursor);
				
				SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
				resetPreviousSection();
				
				// Starting from "recent" means the first note of any other type opens a new
				// section with nothing to flush.
				String currentNoteType = "recent";
				String currentSectionTitle = SyncEngine.localizeString(activity, "Recent Notes", "Recent Notes");
				
				// The recent section is a separate copy holding the ten newest notes of all types,
				// sorted by UniversalNote.compareTo. Each of these notes also appears again in its
				// own type section.
				ArrayList<UniversalNote> recentNoteList = new ArrayList<UniversalNote>(noteList);
				Collections.sort(recentNoteList);
				if (recentNoteList.size() > 10) {
					recentNoteList = new ArrayList<UniversalNote>(recentNoteList.subList(0, 10));
				}
				if (selectedFilterTypes.contains("all") || selectedFilterTypes.contains(currentNoteType)) {
					if (recentNoteList.size() > 0) {
						adapter.addSection(currentSectionTitle, new NoteListAdapter(activity, recentNoteList));
					}
				}
				
				ArrayList<UniversalNote> typeNoteList = new ArrayList<UniversalNote>();
				
				// Walks the type-sorted list and flushes the collected notes as a section whenever
				// the type changes. For types exhibitor, exhibitor, map: the first exhibitor sets
				// the title, the map note flushes a two-note "Exhibitor Notes" section, and the
				// tail after the loop flushes the map section.
				for (UniversalNote currentNote : noteList) {
					if (!currentNote.noteType.equalsIgnoreCase(currentNoteType)) {
						// New types are recorded here so the filter popup can offer them once
						// onPostExecute runs.
						if (!availableFilterTypes.contains(currentNote.noteType)) {
							availableFilterTypes.add(currentNote.noteType);
						}
						
						if (!typeNoteList.isEmpty()) {
							// Notes of a filtered-out type are still collected and then dropped. A
							// section only reaches the adapter if "all" or its own type is
							// selected.
							if (selectedFilterTypes.contains("all") || selectedFilterTypes.contains(currentNoteType)) {
								adapter.addSection(currentSectionTitle, new NoteListAdapter(activity, typeNoteList));
							}
							typeNoteList = new ArrayList<UniversalNote>();
						}
						currentNoteType = currentNote.noteType;
						String noteTypeNoun = currentNoteType;
						if (currentNote.noteType.equals("ar_meeting")) {
							noteTypeNoun = "meeting";
						}
						// ar_meeting notes share the meeting title. The localization key wraps the
						// noun in %%, and the fallback, for example "event Notes", becomes "Event
						// Notes" through capitalizeFully.
						currentSectionTitle = WordUtils.capitalizeFully(SyncEngine.localizeString(activity, "%%"+noteTypeNoun+"%% Notes", noteTypeNoun+" Notes"));
					}
					typeNoteList.add(currentNote);
				}
				
				// The last section never meets a type change, so it is flushed here.
				if (!typeNoteList.isEmpty()) {
					if (selectedFilterTypes.contains("all") || selectedFilterTypes.contains(currentNoteType)) {
						adapter.addSection(currentSectionTitle, new NoteListAdapter(activity, typeNoteList));
					}
				}
				
				return adapter;
			}
			
			@Override
			protected void onPostExecute(ListAdapter result){
				// Runs on the UI thread after the query, and looks up the list view again each
				// time.
				notesListView = (ListView)parentView.findViewById(android.R.id.list);
				notesListView.setAdapter(result);
				notesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						openNote(parent, position);
					}
				});
				
				// The popup adapter is rebuilt only when the sizes differ, which works because
				// availableFilterTypes only grows. filterPopup must already exist, so
				// populateActionBarMenuItems has to run before a load finishes.
				if (availableFilterTypesArray.length != availableFilterTypes.size()) {
					availableFilterTypesArray = new String[availableFilterTypes.size()];
					for (int i = 0; i < availableFilterTypes.size(); i++) {
						availableFilterTypesArray[i] = availableFilterTypes.get(i);
					}
					filterPopup.setAdapter(new NoteFilterOverflowAdapter(activity, R.layout.popout_menu_row, availableFilterTypesArray));
				}
				
				dismissProgressDialog();
				// Applied after the new adapter is set, using the position saved in onPause; it
				// stays 0 until the first pause.
				notesListView.setSelection(previousScrollPosition);
			}
		}.execute();
	}
	
	@Override
	public void filterList() {
		
		// There is no in-memory filtering; every filter or search change reruns the full query.
		populateNoteList();
	}

	private void resetSelectedFilterTypes() {
		
		selectedFilterTypes = new ArrayList<String>();
		selectedFilterTypes.add("all");
	}
	
	/**
	 * Keeps one dialog per fragment, so repeated loads reuse it instead of stacking new dialogs.
	 */
	private void showProgressDialog() {
		
		if (loadingDialog == null) {
			loadingDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading...", "Loading..."), null);
		} else if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}
	
	private void dismissProgressDialog() {
		
		// Handles a load that finishes before the dialog exists or after it has already been
		// closed.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
	
	/**
	 * Turns each UNION row into a UniversalNote, resolves names and ids from the app database by
	 * note type, and closes the cursor when done.
	 */
	private ArrayList<UniversalNote> buildNoteList(Cursor notesCursor) {
		
		// Non-handout dates are stored as a yyMMddHHmm number, read in the device's time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");
		sdf.setTimeZone(TimeZone.getDefault());
		ArrayList<UniversalNote> noteList = new ArrayList<UniversalNote>();
		
		while (notesCursor.moveToNext()) {
			UniversalNote newNote = new UniversalNote(activity);
			newNote.id = notesCursor.getInt(0);
			newNote.linkedName = notesCursor.getString(1);
			newNote.linkedId = notesCursor.getString(2);
			// Read as a long because the two date encodings differ: userNotes and userMapNotes use
			// a yyMMddHHmm number, while handouts use seconds.
			Long modifiedDate = notesCursor.getLong(3);
			newNote.evernoteRef = notesCursor.getString(4);
			newNote.noteText = notesCursor.getString(5);
			newNote.noteType = notesCursor.getString(6);
			newNote.handoutType = notesCursor.getString(7);
			newNote.linkedHandoutObjectId = notesCursor.getString(8);
			
			try {
				// A parse failure is only logged, which leaves modifiedDate unset for this note.
				newNote.modifiedDate = sdf.parse(modifiedDate.toString());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			// A map note's stored id is a places rowid. It is replaced by the place's name and
			// serverId, and openAssociatedObject later puts that serverId into the map URI; if no
			// place matches, the rowid stays.
			if (newNote.noteType.equals("map")) {
				Cursor placeCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT name, serverId FROM places WHERE rowid = ?", new String[]{newNote.linkedId});
				if (placeCursor.moveToNext()) {
					newNote.linkedName = placeCursor.getString(0);
					newNote.linkedId = placeCursor.getString(1);
				}
				placeCursor.close();
			} else if (newNote.noteType.equals("handout")) {
				// linkedId here is the handout rowid and must be numeric, or parseLong throws and
				// the load fails. The next line replaces the date parsed above by converting
				// seconds to milliseconds, so 1,700 becomes 1,700,000.
				newNote.linkedName = UserDatabase.getHandoutName(activity, Long.parseLong(newNote.linkedId), newNote.handoutType, FMDatabase.getDatabase(activity));
				// handout notes store their date in seconds
				newNote.modifiedDate = new Date(modifiedDate * 1000L);
				
				Cursor linkedObjectCursor = null;
				SQLiteDatabase db = FMDatabase.getDatabase(activity);
				// owningId is the rowid of the session, exhibitor or product that owns the
				// handout. Its title and serverId are looked up so the row can name the owner and
				// link to it. Other handout types, such as document, keep the raw owningId and get
				// no owner name.
				switch (newNote.handoutType) {
				case "session":
					linkedObjectCursor = db.rawQuery("SELECT title, schedules.serverId "
							+ "FROM sessions "
							+ "JOIN schedules ON schedules.sessionId = sessions.rowid "
							+ "WHERE sessions.rowid = ?", new String[] {newNote.linkedHandoutObjectId});
					break;
				case "exhibitor":
					linkedObjectCursor = db.rawQuery("SELECT name, serverId "
							+ "FROM exhibitors "
							+ "WHERE rowid = ?", new String[] {newNote.linkedHandoutObjectId});
					break;
				case "product":
					linkedObjectCursor = db.rawQuery("SELECT name, serverId "
							+ "FROM products "
							+ "WHERE rowid = ?", new String[] {newNote.linkedHandoutObjectId});
					break;
				}
				
				// If the owner row is missing, the local rowid stays in linkedHandoutObjectId.
				if (linkedObjectCursor != null && linkedObjectCursor.moveToNext()) {
					newNote.linkedHandoutObjectName = linkedObjectCursor.getString(0);
					newNote.linkedHandoutObjectId = linkedObjectCursor.getString(1);
				}
				if (linkedObjectCursor != null) {
					linkedObjectCursor.close();
				}
			}
			
			// Notes with no linked object, such as general ones, show their localized type instead
			// of a blank name.
			if (newNote.linkedName == null || newNote.linkedName.isEmpty()) {
				newNote.linkedName = SyncEngine.localizeString(activity, newNote.noteType, newNote.noteType);
			}
			
			noteList.add(newNote);
		}
		notesCursor.close();
		return noteList;
	}

	/**
	 * Chooses how a tapped note opens. Handouts open in the PDF viewer. Evernote-linked notes ask
	 * whether to open or unlink, but only when Evernote is enabled. Every other note opens in
	 * NotesFragment.
	 */
	private void openNote(AdapterView<?> parentView, int position) {

		UserDatabase.logAction(activity, "Note opened from Notes List");
		
		final UniversalNote currentNote = (UniversalNote) parentView.getAdapter().getItem(position);
		
		if (currentNote.noteType.equals("handout")) {
			PDFViewer.handlePDFAction(activity, Long.parseLong(currentNote.linkedId), currentNote.handoutType);
		} else if (Utils.useEvernote(activity) && currentNote.evernoteRef != null && !currentNote.evernoteRef.isEmpty()) {
			AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
			alertDialog.setTitle(SyncEngine.localizeString(activity, "Open Evernote?", "Open Evernote?"));
			alertDialog
					.setMessage(SyncEngine
							.localizeString(activity,
									"Do you want to open this note, or unlink this Evernote from the app.  (The note will not be deleted from Evernote.)",
									"Do you want to open this note, or unlink this Evernote from the app.  (The note will not be deleted from Evernote.)"));
			DialogInterface.OnClickListener positiveAction = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Utils.openEvernote(activity, null, currentNote.noteType,
							currentNote.linkedId, currentNote.linkedName,
							String.valueOf(currentNote.id), null, null);
				}
			};
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
					SyncEngine.localizeString(activity, "OPEN", "OPEN"),
					positiveAction);
			// Unlinking deletes only the local row. Handout notes never reach this branch, so the
			// two note tables are the only targets, and the list is then reloaded to drop the row.
			DialogInterface.OnClickListener negativeAction = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (currentNote.noteType.equals("map")) {
						UserDatabase
								.getDatabase(activity)
								.execSQL(
										"DELETE FROM userMapNotes WHERE rowid = ?",
										new String[] { String
												.valueOf(currentNote.id) });
					} else {
						UserDatabase.getDatabase(activity).execSQL(
								"DELETE FROM userNotes WHERE rowid = ?",
								new String[] { String
										.valueOf(currentNote.id) });
					}
					dialog.dismiss();
					populateNoteList();
				}
			};
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, SyncEngine
					.localizeString(activity, "UNLINK EVERNOTE",
							"UNLINK EVERNOTE"), negativeAction);
			alertDialog.show();
		} else {
			// Both mapNoteId and noteId carry the row id, so it is available under either key.
			Fragment fragment = new NotesFragment();
			Bundle bundle = new Bundle();
			bundle.putString("linkedId", currentNote.linkedId);
			bundle.putString("linkedName", currentNote.linkedName);
			bundle.putString("type", currentNote.noteType);
			bundle.putString("mapNoteId", String.valueOf(currentNote.id));
			bundle.putString("noteId", String.valueOf(currentNote.id));
			fragment.setArguments(bundle);
			if (activity != null && activity instanceof FragmentLauncher) {
				((PanesActivity) activity).addFragment(this, fragment);
			}
		}
	}
	
	/**
	 * Runs when a row's open button is tapped. Builds an app deep link from the note type and the
	 * id resolved in buildNoteList; for example, a map note with serverId 7 launches the scheme's
	 * map?map=7. General notes have no case here and do nothing, and their button is hidden
	 * anyway.
	 */
	private void openAssociatedObject(UniversalNote noteClicked){
		Bundle bundle;
		
		switch (noteClicked.noteType){
			case "map":
				PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity)+"://map?map=" + noteClicked.linkedId), this);
					
				break;
			// Leads open directly in a detail fragment keyed by badge id, not through a URI.
			case "lead":
				bundle = new Bundle();
				bundle.putString("badgeId", noteClicked.linkedId);
				LeadDetailFragment lead = new LeadDetailFragment();
				lead.setArguments(bundle);
				addFragment(lead);
					
				break;
			case "exhibitor":
				PanesURILauncher.launchUri(activity,
						Uri.parse(SyncEngine.urlscheme(activity)+"://exhibitor?exhibitor=" + noteClicked.linkedId), this);
				break;
			case "event":
				PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity)+"://event?event=" + noteClicked.linkedId), this);
				
				break;
			case "friend":
				PanesURILauncher
						.launchUri(
								activity,
								Uri.parse(SyncEngine.urlscheme(activity)+"://friend?id=" + noteClicked.linkedId), this);
				
				break;
			case "meeting":
				PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity)+"://meetingNote?meetingid=" + noteClicked.linkedId), this);
				
				break;
			case "ar_meeting":				
				PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity)+"://arMeeting?meetingId="+ noteClicked.linkedId), this);
				
				break;
			// Document handouts open the file. Other handouts open the object that owns them,
			// using the serverId looked up in buildNoteList, and session owners open as events.
			case "handout":
				if (noteClicked.handoutType.equals("document")) {
					PDFViewer.handlePDFAction(activity, Long.parseLong(noteClicked.linkedId), noteClicked.handoutType);
				} else {
					switch (noteClicked.handoutType) {
					case "exhibitor":
						PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity)+"://exhibitor?exhibitor=" + noteClicked.linkedHandoutObjectId), this);
						break;
					case "session":
						PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity)+"://event?event=" + noteClicked.linkedHandoutObjectId), this);
						break;
					case "product":
						PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity)+"://product?product=" + noteClicked.linkedHandoutObjectId), this);
						break;
					}
				}
				break;
		}
	}
	
	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		// Both icons are rebuilt each time the action bar is populated. The filter icon builds a
		// new filterPopup from the current availableFilterTypesArray.
		menuItems.add(getNotesOverflowMenu());
		menuItems.add(getFilterOverflowPopupMenu(availableFilterTypesArray));
	}
	
	private ImageView getNotesOverflowMenu() {
		if (overflowMenuIcon == null) {
			overflowMenuIcon = new ImageView(activity);
		}

		ImageView overflowIcon = getBaseOverflowMenu(overflowMenuIcon, new String[] {
				SyncEngine.localizeString(activity, "Email My Show Summary", "Email My Show Summary"),
				SyncEngine.localizeString(activity, "Add Note", "Add Note")
		}, new AdapterView.OnItemClickListener() {			
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 emails the summary. Any other position starts a blank general note
				// with empty ids.
				if (position == 0) {
					Utils.emailShowSummary(activity);
				} else {
					Fragment fragment = new NotesFragment();
					Bundle b = new Bundle();
					b.putString("linkedId", "");
					b.putString("linkedName", "");
					b.putString("noteId", "");
					b.putString("type", "general");
					fragment.setArguments(b);

					if (activity != null && activity instanceof FragmentLauncher) {
						((PanesActivity) activity).addFragment(GlobalNotesFragment.this, fragment);
					}
				}				
			}
		});
		overflowIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.share));
		return overflowIcon;
	}

	private ImageView getFilterOverflowPopupMenu(String[] filterMenuItems){
		if (filterMenuIcon == null) {
			filterMenuIcon = new ImageView(activity);			
		}
	
		// Layout params take pixels, so the icon is 24 by 24 pixels whatever the screen density.
		LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(24, 24);
		filterMenuIcon.setLayoutParams(ivParams);
		
		// Each call creates a new popup but reuses the icon. The icon's click listener and the
		// item listener reach this latest popup through the field.
		filterPopup = new ListPopupWindow(activity);
		filterPopup.setAdapter(new NoteFilterOverflowAdapter(activity, R.layout.popout_menu_row, filterMenuItems));
		
		filterMenuIcon.setTag("FilterOverflow");		
		filterMenuIcon.setImageDrawable(listPopoutMenuIcon);
		filterPopup.setAnchorView(filterMenuIcon);
		
		int width = activity.getResources().getDimensionPixelSize(R.dimen.overflow_width);
		filterPopup.setWidth(width);
		filterPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		
		filterPopup.setModal(true);
		filterPopup.setVerticalOffset(20);
		
		filterMenuIcon.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				filterPopup.show();
			}		
		});

		filterPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Choosing "all" clears every other selection; choosing any other type removes
				// "all" and toggles that type. From [all], tapping map gives [map], tapping event
				// gives [map, event], and tapping map again gives [event]. Deselecting the last
				// type leaves an empty list, and then nothing is shown.
				if (availableFilterTypesArray[position].equals("all")) {
					selectedFilterTypes = new ArrayList<String>();
					selectedFilterTypes.add("all");
				} else {
					selectedFilterTypes.remove("all");

					if (selectedFilterTypes.contains(availableFilterTypesArray[position])) {
						selectedFilterTypes.remove(availableFilterTypesArray[position]);
					} else {
						selectedFilterTypes.add(availableFilterTypesArray[position]);
					}
				}
				
				// The selection is logged comma-joined, so [map, event] becomes "map,event".
				String typeFiltersApplied = "";
				for (int i = 0; i < selectedFilterTypes.size(); i++) {
					typeFiltersApplied = typeFiltersApplied + selectedFilterTypes.get(i);
					if (i != selectedFilterTypes.size()-1) {
						typeFiltersApplied += ",";
					}
				}
				
				UserDatabase.logAction(activity, "Notes List Filters Applied", typeFiltersApplied);
				// Redraws the check marks for the new selection before the list reloads.
				filterPopup.getListView().invalidateViews();
				filterList();
			}
		});
		
		return filterMenuIcon;
	}
	
	/**
	 * Draws filter rows with a localized title and a check mark that follows selectedFilterTypes.
	 */
	private class NoteFilterOverflowAdapter extends ArrayAdapter<String> {
		private int resource;
		private String[] objects;
		private Context ctx;

		public NoteFilterOverflowAdapter(Context context, int resource,
				String[] objects) {
			super(context, resource, objects);
			this.ctx = context;
			this.resource = resource;
			this.objects = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ListViewHolder holder;
			LayoutInflater inflater;

			if (v == null) {
				inflater = LayoutInflater.from(this.ctx);
				v = inflater.inflate(resource, parent, false);

				holder = new ListViewHolder();
				holder.listTitle = (TextView) v.findViewById(R.id.tvTitle);
				holder.listImage = (ImageView) v.findViewById(com.evernote.androidsdk.R.id.checkbox);
				v.setTag(holder);
			} else {
				holder = (ListViewHolder) v.getTag();
			}

			String title;
			// all, recent and general use their own word, and ar_meeting shows as meeting. Other
			// types get an s added, so exhibitor is looked up as %%exhibitors%% and falls back to
			// "Exhibitors".
			switch(objects[position].toLowerCase()){
				case "all":
				case "recent":
				case "general":
					title = WordUtils.capitalizeFully(SyncEngine.localizeString(activity, "%%"+objects[position]+"%%", objects[position]));
					break;
				case "ar_meeting":
					title = WordUtils.capitalizeFully(SyncEngine.localizeString(activity, "meeting", "meeting"));
					break;
				default:
					title = WordUtils.capitalizeFully(SyncEngine.localizeString(activity, "%%"+objects[position]+"s%%", objects[position]+"s"));
					
			}
			holder.listTitle.setText(title);
			
			// While "all" is selected, only the "all" row shows a check.
			if (selectedFilterTypes.contains("all")) {
				if (objects[position].equals("all")) {
					holder.listImage.setImageResource(R.drawable.checked);
				} else {
					holder.listImage.setImageResource(R.drawable.unchecked);
				}
			} else {
				if (selectedFilterTypes.contains(objects[position])) {
					holder.listImage.setImageResource(R.drawable.checked);
				} else {
					holder.listImage.setImageResource(R.drawable.unchecked);
				}
			}
			
			return v;
		}
	}
	
	/**
	 * Draws one section's notes. openNote finds rows by position, not by getItemId, which returns
	 * 0 for every row.
	 */
	public class NoteListAdapter extends BaseAdapter {
		List<UniversalNote> notes;
		Context ctx;
		LinearLayout.LayoutParams params;
		ContentDescriptionManager cdm;

		public NoteListAdapter(Context ctx, List<UniversalNote> notes) {
			this.ctx = ctx;
			this.notes = notes;
		}

		@Override
		public int getCount() {
			return notes.size();
		}

		@Override
		public Object getItem(int position) {
			return notes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final UniversalNote currentNote = (UniversalNote) this
					.getItem(position);

			ListViewHolder holder;

			if (convertView == null) {
				convertView = ListUtils.getListLayout(this.ctx);

				holder = new ListViewHolder();
				holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) convertView.findViewById(R.id.list_complex_caption);
				holder.listDate = (TextView) convertView.findViewById(R.id.list_timestamp);
				holder.adornmentTimestamp = (ImageView) convertView.findViewById(R.id.adornmentTimestamp);
				holder.associatedObjectButton = (LinearLayout) convertView.findViewById(R.id.associated_object_button);
				holder.associatedObjectButtonTitle = (TextView) convertView.findViewById(R.id.associated_object_button_title);
				
				// Removes the vertical padding of the shared list layout and keeps its horizontal
				// padding.
				LinearLayout cc = (LinearLayout) convertView.findViewById(R.id.content_cell);
				cc.setPadding(cc.getPaddingLeft(),
						0,
						cc.getPaddingRight(),
						0);

				convertView.setTag(holder);
			} else {
				holder = (ListViewHolder) convertView.getTag();
			}

			if (currentNote.noteType.equals("general")) {
				holder.listTitle.setText(SyncEngine.localizeString(activity, "General Note", "General Note"));
			} else {
				holder.listTitle.setText(currentNote.linkedName);
			}
			holder.listDate.setVisibility(View.VISIBLE);
			// Uses the device's default locale and time zone: weekday name, short month, day, then
			// 12-hour time with AM or PM.
			DateFormat dateFormatter = new SimpleDateFormat("EEEE, MMM d hh:mm aaa");
			holder.listDate.setText("Modified:  " + dateFormatter.format(currentNote.modifiedDate));

			// Local notes show a text excerpt. Evernote-linked notes show a fixed caption with the
			// Evernote badge. Notes with neither have no caption.
			if ((currentNote.evernoteRef == null || currentNote.evernoteRef.isEmpty()) && currentNote.noteText != null && !currentNote.noteText.isEmpty()) {
				// caption shows the first non-empty line of the note
				String caption = "";
				// For "\nHello\nWorld" the pieces are "", "Hello" and "World", which gives
				// "Hello...". For "Hello\n", split drops the trailing empty piece, so the caption
				// is "Hello" with no dots. If every line is empty, the caption stays empty.
				String[] captionPieces = currentNote.noteText.split("\\n");
				for (int i = 0; i < captionPieces.length; i++) {
					if (captionPieces[i].isEmpty()) {
						continue;
					}

					caption = captionPieces[i];
					if (i < captionPieces.length - 1) {
						caption = caption + "...";
					}
					break;

				}


				holder.listCaption.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				holder.listCaption.setText(caption);
				holder.listCaption.setVisibility(View.VISIBLE);
				holder.adornmentTimestamp.setVisibility(View.GONE);
			} else if (currentNote.evernoteRef != null && !currentNote.evernoteRef.isEmpty()) {
				holder.listCaption.setText(SyncEngine.localizeString(activity, "Contents in Evernote", "Contents in Evernote"));
				holder.listCaption.setVisibility(View.VISIBLE);
				holder.adornmentTimestamp.setVisibility(View.VISIBLE);
				holder.adornmentTimestamp.setImageResource(R.drawable.evernote_adornment_icon);
			} else {
				holder.listCaption.setVisibility(View.GONE);
				holder.adornmentTimestamp.setVisibility(View.GONE);
			}
			
			// Session handouts are labelled as events on the open button. The query gives
			// non-handout rows an empty handoutType, so these equals calls get a string.
			String currentHandoutType = "";
			if (currentNote.handoutType.equals("session")) {
				currentHandoutType = "event";
			} else {
				currentHandoutType = currentNote.handoutType;
			}
			
			// For handouts other than documents, the caption set above is replaced by the owner's
			// type and name. A session handout shows "Session: " plus the title, and its button
			// reads Open Event.
			if (currentNote.noteType.equals("handout") && !currentNote.handoutType.equals("document")) {
				holder.listCaption.setText(WordUtils.capitalizeFully(SyncEngine.localizeString(activity, "%%"+currentNote.handoutType+"%%", currentNote.handoutType)+": ") +
						    currentNote.linkedHandoutObjectName);
				holder.associatedObjectButtonTitle.setText(WordUtils.capitalizeFully(SyncEngine.localizeString(activity, "Open", "Open")+"\n"+SyncEngine.localizeString(activity, "%%"+currentHandoutType+"%%", currentHandoutType)));
			} else {
				String currentNoteTypeName = currentNote.noteType;
				if (currentNote.noteType.equals("ar_meeting")) {
					currentNoteTypeName = "meeting";
				}
				
				holder.associatedObjectButtonTitle.setText(WordUtils.capitalizeFully(SyncEngine.localizeString(activity, "Open", "Open")+"\n"+SyncEngine.localizeString(activity, currentNoteTypeName, currentNoteTypeName)));
			}
			
			ListUtils.enforceTextSizeLimits(ctx, holder.listCaption);
			// A new listener is attached on every bind, so a recycled row opens the note it now
			// shows.
			holder.associatedObjectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openAssociatedObject(currentNote);
				}
			});
			
			// General notes have no associated object, so their button is hidden.
			if (currentNote.noteType.equals("general")) {
				holder.associatedObjectButton.setVisibility(View.GONE);
			} else {
				holder.associatedObjectButton.setVisibility(View.VISIBLE);
			}
			return convertView;

		}

	}
	
	/**
	 * Holds one merged note row. buildNoteList fills its fields, and the adapters and open actions
	 * read them. linkedId and linkedHandoutObjectId start as local rowids and may be replaced by
	 * server ids.
	 */
	private class UniversalNote extends SortableListData {
		
		public int id;
		public String linkedId;
		public String linkedName;
		public String linkedHandoutObjectId;
		public String linkedHandoutObjectName;
		public String noteText;
		public String noteType;
		public String handoutType;
		public Date modifiedDate;
		public String evernoteRef;
		
		public UniversalNote(Context ctx) {
			super(ctx);
		}
		
		// newest notes first
		@Override
		public int compareTo(SortableListData otherNote) {
			// Comparing the other note's date to this one reverses the natural order: if this note
			// is older, the result is positive and it sorts after the other. Objects of any other
			// type fall back to the parent comparison.
			if (otherNote instanceof UniversalNote) {
			    return ((UniversalNote)otherNote).modifiedDate.compareTo(this.modifiedDate);
			}
			return super.compareTo(otherNote);
		}
		
	}
	
}
