/*
 * Builds a scrolling screen with an editable notes field above bitmaps of each page of a
 * downloaded handout PDF, and saves the notes on pause. A handout is addressed by its rowid in the
 * show database and by its type. The static helpers turn a serverId into that rowid, pick the
 * table by type and start the activity with both as extras. onCreate reads the handout's owner id
 * and file URL, keeps the owner id in the intent for onPause, loads any existing notes and renders
 * the pages.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;

/**
 * A handout with the user's notes on it: the notes (table userHandoutNotes, by the handout's rowid
 * in the show database and its type: session, exhibitor, product or document) above the pages of
 * the handout's PDF when it has been downloaded. The notes are saved when the screen is left;
 * clearing them deletes them.
 */
public class PDFViewer extends Activity {
	private static final String CAPTION_CONTEXT = "Handouts";

	/**
	 * Rowid in the handout's table, or -1 when the intent carries none.
	 */
	private long handoutId;
	private String type;
	private String savedText = "";
	private EditText notes;

	/**
	 * "Take Notes" for a handout without notes, "View Notes" for one with notes; the handout is
	 * named by its serverId (a null type is a show document).
	 */
	public static String getHandoutButtonText(Context ctx, String serverId, String type) {
		return getHandoutButtonText(ctx, serverId, type, CAPTION_CONTEXT);
	}

	public static String getHandoutButtonText(Context ctx, String serverId, String type, String captionContext) {
		// Notes are matched on the handout's rowid within its type; a null type checks the show
		// documents.
		if (UserDatabase.getHandoutIdsWithNotes(ctx, type(type)).contains(rowIdOf(ctx, serverId, type))) {
			return SyncEngine.localizeString(ctx, "View Notes", "View Notes", captionContext);
		}
		return SyncEngine.localizeString(ctx, "Take Notes", "Take Notes", captionContext);
	}

	/** Opens the handout with its notes. */
	public static void handlePDFAction(Context ctx, long handoutId, String type) {
		Intent i = new Intent(ctx, PDFViewer.class);
		i.putExtra("handoutId", handoutId);
		i.putExtra("type", type);
		// Starting an activity from a context that is not an Activity requires a new task.
		if (!(ctx instanceof Activity)) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(i);
	}

	public static void handlePDFAction(Context ctx, String serverId, String type) {
		// The type is normalized before it is passed on, so the activity never receives a null
		// type.
		handlePDFAction(ctx, rowIdOf(ctx, serverId, type), type(type));
	}

	private static String type(String type) {
		return type != null ? type : "document";
	}

	/** The handout's table, its owner column and its file URL column, by type. */
	private static String[] table(String type) {
		switch (type) {
		case "session":
			return new String[] { "sessionHandouts", "sessionId", "permalink" };
		case "exhibitor":
			return new String[] { "exhibitorHandouts", "exhibitorId", "permalink" };
		case "product":
			return new String[] { "productHandouts", "productId", "url" };
		default:
			// Documents have no owner, so the SQL literal NULL makes the owner column read back as
			// null.
			return new String[] { "documents", "NULL", "url" };
		}
	}

	private static long rowIdOf(Context ctx, String serverId, String type) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM " + table(type(type))[0] + " WHERE serverId = ?",
				new String[] { serverId });
		// -1 when no handout in the table has this serverId.
		long id = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		return id;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handoutId = getIntent().getLongExtra("handoutId", -1);
		type = type(getIntent().getStringExtra("type"));
		String[] t = table(type);
		String owningId = null, url = null;
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT " + t[1] + ", " + t[2] + " FROM " + t[0] + " WHERE rowid = ?",
				new String[] { Long.toString(handoutId) });
		// With no matching row, both the owner id and the URL stay null and the screen shows only
		// the notes.
		if (c.moveToFirst()) {
			owningId = c.getString(0);
			url = c.getString(1);
		}
		c.close();
		// Stashed in the intent so onPause can store it when it inserts a new notes row.
		getIntent().putExtra("owningId", owningId);
		String name = UserDatabase.getHandoutName(this, handoutId, type, FMDatabase.getDatabase(this));
		setTitle(name != null ? name : SyncEngine.localizeString(this, "Notes"));

		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		notes = new EditText(this);
		notes.setHint(SyncEngine.localizeString(this, "Take Notes", "Take Notes", CAPTION_CONTEXT));
		notes.setMinLines(5);
		c = UserDatabase.getDatabase(this).rawQuery("SELECT notes FROM userHandoutNotes WHERE handoutId = ? AND type = ?",
				new String[] { Long.toString(handoutId), type });
		// A row whose notes are NULL leaves the field empty, the same as having no row.
		if (c.moveToFirst() && !c.isNull(0)) {
			savedText = c.getString(0);
		}
		c.close();
		notes.setText(savedText);
		content.addView(notes);
		addPages(content, localFile(url));
		ScrollView scroll = new ScrollView(this);
		scroll.addView(content);
		setContentView(scroll);
		UserDatabase.logAction(this, "Handout Notes", type, Long.toString(handoutId));
	}

	/** The downloaded copy of the handout, or null. */
	private File localFile(String url) {
		if (url == null) {
			return null;
		}
		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT localPath FROM userDownloads WHERE url = ? AND completed = 1",
				new String[] { url });
		File f = c.moveToFirst() && !c.isNull(0) ? new File(c.getString(0)) : null;
		c.close();
		// Only completed downloads whose file is still on disk are rendered.
		return f != null && f.exists() ? f : null;
	}

	private void addPages(LinearLayout content, File pdf) {
		if (pdf == null) {
			return;
		}
		try {
			PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY));
			int width = SyncEngine.getScreenWidth(this);
			// Each page is closed before the next is opened, since PdfRenderer allows only one
			// open page at a time.
			for (int i = 0; i < renderer.getPageCount(); i++) {
				PdfRenderer.Page page = renderer.openPage(i);
				// Width is the screen width and height keeps the page's proportions. For example,
				// a 612 × 792 page on a 1080-pixel screen gives 1080 × 792 / 612 = 1397 pixels in
				// integer arithmetic. The max calls keep a zero-sized page from dividing by zero
				// or asking for an empty bitmap.
				Bitmap b = Bitmap.createBitmap(width, Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth())), Bitmap.Config.ARGB_8888);
				// Filled white so parts the page leaves unpainted show as paper rather than
				// transparent.
				b.eraseColor(Color.WHITE);
				page.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
				page.close();
				ImageView iv = new ImageView(this);
				iv.setAdjustViewBounds(true);
				iv.setImageBitmap(b);
				content.addView(iv);
			}
			renderer.close();
		} catch (Exception | LinkageError e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		String text = notes.getText().toString();
		if (text.equals(savedText)) {
			return;
		}
		SQLiteDatabase db = UserDatabase.getDatabase(this);
		String[] key = new String[] { Long.toString(handoutId), type };
		// Blank text removes the stored notes for this handout and type.
		if (text.trim().length() == 0) {
			db.delete("userHandoutNotes", "handoutId = ? AND type = ?", key);
		} else {
			ContentValues cv = new ContentValues();
			cv.put("notes", text);
			// handout notes store their date in seconds
			cv.put("date", System.currentTimeMillis() / 1000);
			// Updates the existing row; only when no row matched is a new one inserted with its
			// key and owner id.
			if (db.update("userHandoutNotes", cv, "handoutId = ? AND type = ?", key) == 0) {
				cv.put("handoutId", handoutId);
				cv.put("type", type);
				cv.put("owningId", getIntent().getStringExtra("owningId"));
				db.insert("userHandoutNotes", null, cv);
			}
		}
		savedText = text;
	}
}
