/*
 * Opens one note from the user database into a text field and writes it back whenever the screen
 * pauses. loadNote sets rowId and savedText. saveNote compares against them to choose between
 * doing nothing, deleting, updating or inserting. After every change it sends a local
 * "invalidateList" broadcast that names the note type.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.talnora.android.followme.orshow.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The note editor of one linked item. Arguments: "type" (event, exhibitor, general, map...),
 * "linkedId" and "linkedName" of the item, and the rowid of an existing note: "mapNoteId" for a
 * map note (table userMapNotes, linked by placeId), "noteId" for the others (table userNotes).
 * Without a rowid the item's existing note is opened, if it has one (a general note is always a
 * new one). The text is saved when the screen is left; clearing it deletes the note.
 */
public class NotesFragment extends TimedFragment {
	public static final String TAG = "NotesFragment";

	private String type;
	private String linkedId;
	private String linkedName;
	/**
	 * -1 while no stored row backs the editor; set by loadNote or by an insert.
	 */
	private long rowId = -1;
	/**
	 * The text last read from or written to the database; when the field still equals it, there is
	 * nothing to save.
	 */
	private String savedText = "";
	private EditText noteText;

	public NotesFragment() {
		fragmentTag = TAG;
	}

	private boolean isMapNote() {
		return "map".equals(type);
	}

	private String table() {
		return isMapNote() ? "userMapNotes" : "userNotes";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		type = args.getString("type", "general");
		linkedId = args.getString("linkedId", "");
		linkedName = args.getString("linkedName", "");
		View view = onCreateView(inflater, container, savedInstanceState, R.layout.text_input_dialog_);
		noteText = (EditText) view.findViewById(R.id.text_input);
		noteText.setMinLines(10);
		// Map notes take their rowid from "mapNoteId" and the others from "noteId". A missing id
		// arrives as null and falls through to the lookup by item.
		loadNote(args.getString(isMapNote() ? "mapNoteId" : "noteId"));
		noteText.setText(savedText);
		setTimedId(linkedId);
		setTimedAction("Notes");
		setActionBarTitle(linkedName.length() > 0 ? linkedName : SyncEngine.localizeString(activity, "Notes", "Notes"));
		return view;
	}

	private void loadNote(String id) {
		SQLiteDatabase db = UserDatabase.getDatabase(activity);
		Cursor c;
		if (id != null && id.length() > 0) {
			c = db.rawQuery("SELECT rowid, notes FROM " + table() + " WHERE rowid = ?", new String[] { id });
		} else if (!isMapNote() && linkedId.length() > 0) {
			// Newest note first, so moveToFirst picks the latest note for this item and type.
			c = db.rawQuery("SELECT rowid, notes FROM userNotes WHERE linkedId = ? AND noteType = ? ORDER BY date DESC",
					new String[] { linkedId, type });
		} else {
			// A map note without a rowid, or any note with no linkedId, starts empty and with no
			// stored row.
			return;
		}
		if (c.moveToFirst()) {
			rowId = c.getLong(0);
			savedText = c.isNull(1) ? "" : c.getString(1);
		}
		c.close();
	}

	@Override
	public void onPause() {
		super.onPause();
		saveNote();
	}

	private void saveNote() {
		String text = noteText.getText().toString();
		if (text.equals(savedText)) {
			return;
		}
		SQLiteDatabase db = UserDatabase.getDatabase(activity);
		// Whitespace-only text counts as empty. A stored note is deleted and rowId reset, so
		// typing again later inserts a new row.
		if (text.trim().length() == 0) {
			if (rowId >= 0) {
				db.delete(table(), "rowid = ?", new String[] { Long.toString(rowId) });
				rowId = -1;
			}
		} else {
			ContentValues cv = new ContentValues();
			cv.put("notes", text);
			// yyMMddHHmm as a number, as the notes list reads it
			cv.put("date", Long.parseLong(new SimpleDateFormat("yyMMddHHmm").format(new Date())));
			// An existing row is updated in place; its link columns were written when it was
			// inserted.
			if (rowId >= 0) {
				db.update(table(), cv, "rowid = ?", new String[] { Long.toString(rowId) });
			} else {
				if (isMapNote()) {
					cv.put("placeId", linkedId);
				} else {
					cv.put("linkedId", linkedId);
					cv.put("noteType", type);
				}
				cv.put("linkedName", linkedName);
				// insert returns -1 when the row can't be written, which leaves the next save
				// attempting another insert.
				rowId = db.insert(table(), null, cv);
			}
		}
		// Updated after deletes too, so an unchanged empty field causes no further write on the
		// next pause.
		savedText = text;
		// a kept list of this type (e.g. the exhibitors) marks the note when shown again
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("invalidateList").putExtra("list", type));
	}
}
