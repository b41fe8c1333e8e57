/*
 * onActivityCreated starts InitializeExhibitorDetailTask, which reads the exhibitor row, its
 * attributes and its linked rows, fills the template section by section and returns the finished
 * page. The task also stores rowId and name, which shouldOverrideUrlLoading needs when the page's
 * bookmark and Notes links are tapped. Links use the app's own URL scheme from
 * SyncEngine.urlscheme, which shouldOverrideUrlLoading or the FMTemplateFragment base handles.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.talnora.android.followme.Template.Template;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail page of one exhibitor: the exhibitors row whose rowid is the "id" argument, or (from a
 * show link) whose server id is the "serverId" argument. Built from the theme's primary template
 * with DETAILTYPE "exhibitor": the name with the bookmark star (bookmarkexhibitor://serverId
 * links), booths and attributes, the description, and the exhibitor's categories, products,
 * sessions and handouts as links, and the Notes link (notes?exhibitor=serverId) that opens the
 * exhibitor's note in the notes editor.
 */
public class ExhibitorDetailFragment extends FMTemplateFragment {
	public static final String TAG = "ExhibitorDetailFragment";
	private static final String CAPTION_CONTEXT = "Exhibitors";
	private static final String BOOKMARK_EXHIBITOR = "bookmarkexhibitor";

	/**
	 * Set by the background task; the bookmark link re-reads the star state by this rowid.
	 */
	private long rowId;
	/**
	 * The translated name, set by the background task and passed to the notes editor as the linked
	 * item's name.
	 */
	private String name;

	public ExhibitorDetailFragment() {
		this.fragmentTag = TAG;
		this.leftPaneFragment = false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Exhibitor Detail");
		new InitializeExhibitorDetailTask().execute();
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if (BOOKMARK_EXHIBITOR.equals(uri.getScheme())) {
			String serverId = uri.getHost();
			UserDatabase.toggleExhibitorBookmark(activity, serverId);
			FMPanesActivity.onExhibitorUpdatedUpdated(activity);
			// The new state is read back after toggling, so the star shows what was stored, not a
			// guess.
			setButtonStarred(view, serverId, UserDatabase.isExhibitorBookmarked(activity, rowId));
			return true;
		}
		// Matches the Notes button URL built below, whose host is "notes" once the app scheme and
		// "://" come before it.
		if ("notes".equals(uri.getHost()) && uri.getQueryParameter("exhibitor") != null) {
			NotesFragment f = new NotesFragment();
			Bundle args = new Bundle();
			args.putString("linkedId", uri.getQueryParameter("exhibitor"));
			args.putString("linkedName", name);
			args.putString("type", "exhibitor");
			f.setArguments(args);
			addFragment(this, f);
			return true;
		}
		// Any other URL goes to FMTemplateFragment's handling.
		return super.shouldOverrideUrlLoading(view, url);
	}

	private class InitializeExhibitorDetailTask extends PageTask {

		@Override
		protected String doInBackground(Void... params) {
			SQLiteDatabase db = FMDatabase.getDatabase(activity);
			String language = SyncEngine.getLanguage(activity);
			setActionBarTitle(SyncEngine.localizeString(activity, "Exhibitor", "Exhibitor", CAPTION_CONTEXT));

			Cursor c = queryDetailRow("SELECT rowid, serverId, name, description, boothNumbers FROM exhibitors WHERE ", "serverId", "serverId");
			// No matching row makes the task return null without building a page.
			if (!c.moveToFirst()) {
				c.close();
				return null;
			}
			rowId = c.getLong(0);
			String id = Long.toString(rowId);
			String serverId = c.getString(1);
			// Translations are looked up by field name, language and the exhibitor's rowid as
			// text.
			name = Utils.getExhibitorTranslation(activity, "name", c.getString(2), language, id);
			String description = Utils.getExhibitorTranslation(activity, "description", c.getString(3), language, id);
			String booths = c.getString(4);
			c.close();
			// The timed action and the logged action use the serverId.
			setTimedId(serverId);
			UserDatabase.logAction(activity, "Exhibitor Detail", serverId);

			Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, serverId);
			tpl.assign("DETAILTYPE", "exhibitor");

			// Header: the name with the bookmark star.
			parseFavLink(tpl, serverId, UserDatabase.isExhibitorBookmarked(activity, rowId), BOOKMARK_EXHIBITOR + "://" + serverId, name);
			parseHeaderSection(tpl);

			// Booths (with the booths of "Booth" attributes, as the list shows them), then the
			// exhibitor's other attributes (website, ...).
			String boothLabel = SyncEngine.localizeString(activity, "Booth", "Booth", CAPTION_CONTEXT);
			List<String[]> attributes = new ArrayList<String[]>();
			c = db.rawQuery("SELECT name, value FROM exhibitorAttributes WHERE exhibitorId = ?", new String[] { id });
			while (c.moveToNext()) {
				// Attribute names are compared with the localized "Booth" caption, so "Booth"
				// attributes join the booth numbers instead of showing as rows.
				if (boothLabel.equals(c.getString(0))) {
					// Values join with a comma: boothNumbers "12" plus an attribute "14A" gives
					// "12, 14A".
					booths = booths != null && booths.length() > 0 ? booths + ", " + c.getString(1) : c.getString(1);
				} else {
					attributes.add(new String[] { c.getString(0), c.getString(1) });
				}
			}
			c.close();
			if (booths != null && booths.trim().length() > 0) {
				// A comma marks several booths: "12, 14A" gets the "Booths" caption and "12" gets
				// "Booth".
				String label = booths.contains(",") ? "Booths" : "Booth";
				// Inserted at index 0, so booths head the attribute table.
				attributes.add(0, new String[] { SyncEngine.localizeString(activity, label, label, CAPTION_CONTEXT), booths });
			}
			for (String[] attribute : attributes) {
				// Names and values are HTML-encoded before going into the page.
				tpl.assign("NAME", TextUtils.htmlEncode(attribute[0]) + ":");
				tpl.assign("VALUE", TextUtils.htmlEncode(attribute[1]));
				tpl.parse("main.content.section.item.table.table_row");
			}
			// Inner template blocks are parsed before their containers (row, table, item,
			// section); with no attributes the section is left out.
			if (!attributes.isEmpty()) {
				tpl.parse("main.content.section.item.table");
				tpl.parse("main.content.section.item");
				tpl.parse("main.content.section");
			}

			parseAboutSection(tpl, description);

			// Relative links such as "exhibitors?category=5" get this scheme prefix to become app
			// URLs.
			String scheme = SyncEngine.urlscheme(activity) + "://";
			// Hidden categories are left out.
			parseLinkList(tpl, CAPTION_CONTEXT, "Categories", db.rawQuery("SELECT categories.name, 'exhibitors?category=' || categories.rowid FROM exhibitorCategories "
					+ "INNER JOIN categories ON categories.rowid = exhibitorCategories.categoryId WHERE exhibitorCategories.exhibitorId = ? AND categories.hide = 0 "
					+ "ORDER BY categories.sortText, upper(categories.name)", new String[] { id }), scheme);
			parseLinkList(tpl, CAPTION_CONTEXT, "Products", db.rawQuery("SELECT name, 'product?product=' || serverId FROM products WHERE exhibitorId = ? ORDER BY sortText, upper(name)",
					new String[] { serverId }), scheme);
			parseLinkList(tpl, CAPTION_CONTEXT, "Sessions", db.rawQuery("SELECT sessions.title, 'event?event=' || schedules.serverId FROM schedules "
					+ "INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.exhibitorServerId = ? ORDER BY schedules.date",
					new String[] { serverId }), scheme);
			long now = System.currentTimeMillis() / 1000;
			// holdUntil and removeAfter are compared in seconds, so a handout shows only once its
			// hold has passed and before its removal time. Permalinks are used as they are, with
			// no scheme prefix.
			parseLinkList(tpl, CAPTION_CONTEXT, "Handouts", db.rawQuery("SELECT name, permalink FROM exhibitorHandouts WHERE exhibitorId = ? "
					+ "AND (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?) ORDER BY upper(name)",
					new String[] { id, Long.toString(now), Long.toString(now) }), "");
			// The Notes link: the exhibitor's note in the notes editor.
			tpl.assign("BTNCLASS", "notes");
			// The serverId goes in the link, and shouldOverrideUrlLoading passes it on as
			// linkedId.
			tpl.assign("BTNURL", scheme + "notes?exhibitor=" + serverId);
			tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, "Notes", "Notes", CAPTION_CONTEXT));
			tpl.parse("main.content.section.item.link");
			tpl.parse("main.content.section.item");
			tpl.parse("main.content.section");

			tpl.parse("main.content");
			return finishParsingTemplate(tpl);
		}
	}
}
