/*
 * Builds the HTML detail page of one abstract in a background PageTask. It finds the papers row
 * and stops with no page while the abstract is embargoed. Otherwise it fills the theme template
 * section by section: header or bookmark star, a table of the non-empty fields, the body, a
 * full-paper link, and the sessions that present it. Links with the bookmarkabstract scheme are
 * caught by shouldOverrideUrlLoading, which toggles the bookmark and repaints the star without
 * reloading the page. serverId is shared between the task and the link handling through the field.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.talnora.android.followme.Template.Template;

import java.util.Date;

/**
 * Detail page of one abstract (papers rowid in the "id" argument, or from a show link the server
 * id in "serverId"), built from the theme's primary template with DETAILTYPE "abstract". The
 * bookmark star uses bookmarkabstract://serverId links.
 */
public class AbstractDetailFragment extends FMTemplateFragment {

	public static final String TAG = "AbstractDetailFragment";
	public static final String CAPTION_CONTEXT = "Abstracts";
	private static final String BOOKMARK_ABSTRACT = "bookmarkabstract";

	/**
	 * Set by the background task once the row is found; the page's star links carry the same id in
	 * their URL.
	 */
	private String serverId;

	public AbstractDetailFragment() {
		this.fragmentTag = TAG;
		this.leftPaneFragment = false;
	}

	/** Whether abstracts get a bookmark star (feature "abstractBookmarks", on by default). */
	public static boolean showBookmarkAbstractsButton(Context ctx) {
		// When the feature is off, the header shows the plain title instead of the star link.
		return SyncEngine.isFeatureEnabled(ctx, "abstractBookmarks", true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Abstract Detail");
		new InitializeAbstractDetailTask().execute();
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if (BOOKMARK_ABSTRACT.equals(uri.getScheme())) {
			String id = uri.getHost();
			// The bookmark is toggled first, so the activity is notified and the star repainted
			// with the new state, which is read back from the database rather than assumed.
			UserDatabase.toggleAbstractBookmark(activity, id);
			FMPanesActivity.onAbstractBookmarkToggled(activity, id, TAG);
			setButtonStarred(view, id, UserDatabase.isAbstractBookmarked(activity, id));
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	private class InitializeAbstractDetailTask extends PageTask {

		@Override
		protected String doInBackground(Void... params) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Abstract", "Abstract", CAPTION_CONTEXT));
			// The first column is the server id, and the rowid at index 3 is what the second query
			// uses.
			Cursor c = queryDetailRow("SELECT serverId, embargoDate, embargoType, rowid FROM papers WHERE ", "serverId", "serverId");
			// When no papers row matches, null is returned and no page is built.
			if (!c.moveToFirst()) {
				c.close();
				return null;
			}
			serverId = c.getString(0);
			long id = c.getLong(3);
			// The column holds seconds and Date wants milliseconds, so a stored 60 becomes 60000
			// ms. A NULL means there is no embargo date.
			Date embargoDate = c.isNull(1) ? null : new Date(c.getLong(1) * 1000);
			String embargoType = c.getString(2);
			c.close();
			setTimedId(serverId);
			if (AbstractsListFragment.isAbstractEmbargoed(embargoDate, embargoType)) {
				return null; // not shown while embargoed, as in the list and on the session page
			}
			// Runs only after the embargo check has passed, so an embargoed abstract is never
			// unlocked here.
			FMDatabase.unlockAbstract(activity, serverId);

			c = FMDatabase.getDatabase(activity).rawQuery(
					"SELECT name, number, authors, category, keywords, body, fullPaper FROM papers WHERE rowid = ?", new String[] { Long.toString(id) });
			c.moveToFirst();
			Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, serverId);
			tpl.assign("DETAILTYPE", "abstract");

			// Header: the title, with the bookmark star when abstracts can be bookmarked.
			if (showBookmarkAbstractsButton(activity)) {
				String favUrl = BOOKMARK_ABSTRACT + "://" + serverId;
				tpl.assign("OBJECTID", serverId);
				tpl.assign("FAVSELECTED", UserDatabase.isAbstractBookmarked(activity, serverId) ? "selected" : "");
				tpl.assign("OBJECTFAVURL", favUrl);
				// Inner template blocks are parsed before the block that contains them, so
				// "favorite" is parsed before "fav_link", and rows before their table.
				tpl.parse("main.content.section.item.fav_link.favorite");
				tpl.assign("BTNCLASS", "");
				tpl.assign("BTNURL", favUrl);
				tpl.assign("BTNTEXT", c.getString(0));
				tpl.parse("main.content.section.item.fav_link");
			} else {
				tpl.assign("TEXT", c.getString(0));
				tpl.parse("main.content.section.item.title");
			}
			parseHeaderSection(tpl);

			// labels[i] names column i + 1, so "Number" reads column 1 and "Keywords" reads column
			// 4.
			String[] labels = { "Number", "Authors", "Category", "Keywords" };
			boolean hasRows = false;
			for (int i = 0; i < labels.length; i++) {
				String value = c.getString(i + 1);
				// Blank or whitespace-only values are skipped, so a paper with no authors shows no
				// "Authors:" row.
				if (value != null && value.trim().length() > 0) {
					tpl.assign("NAME", SyncEngine.localizeString(activity, labels[i], labels[i], CAPTION_CONTEXT) + ":");
					tpl.assign("VALUE", value);
					tpl.parse("main.content.section.item.table.table_row");
					hasRows = true;
				}
			}
			// The table section is emitted only when at least one row was added; otherwise no
			// empty table appears.
			if (hasRows) {
				tpl.parse("main.content.section.item.table");
				tpl.parse("main.content.section.item");
				tpl.parse("main.content.section");
			}

			String body = c.getString(5); // HTML, as the show data holds it
			// The abstract can be shown while its body is still embargoed, so this second check
			// hides only the body.
			if (body != null && body.trim().length() > 0 && !AbstractsListFragment.isAbstractBodyEmbargoed(embargoDate, embargoType)) {
				parseAboutHtml(tpl, body);
			}

			String fullPaper = c.getString(6);
			c.close();
			// The BTNURL is the stored fullPaper value as it is.
			if (fullPaper != null && fullPaper.length() > 0) {
				tpl.assign("BTNCLASS", "disclosed");
				tpl.assign("BTNURL", fullPaper);
				tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, "Full Paper", "Full Paper", CAPTION_CONTEXT));
				tpl.parse("main.content.section.item.link");
				tpl.parse("main.content.section.item");
				tpl.parse("main.content.section");
			}

			// The sessions that present this abstract.
			c = FMDatabase.getDatabase(activity).rawQuery(
					"SELECT schedules.serverId, sessions.title FROM sessionPapers INNER JOIN sessions ON sessions.rowid = sessionPapers.sessionId "
					+ "INNER JOIN schedules ON schedules.sessionId = sessions.rowid WHERE sessionPapers.paperServerId = ? ORDER BY schedules.date",
					new String[] { serverId });
			// The sessions heading and list appear only when at least one session row exists.
			// Sessions come in schedule date order, and each one links to its schedule by the
			// app's own URL scheme.
			if (c.moveToFirst()) {
				parseSectionHeading(tpl, CAPTION_CONTEXT, "Sessions");
				do {
					tpl.assign("LINEONE", c.getString(1));
					tpl.assign("ITEMURL", SyncEngine.urlscheme(activity) + "://event?event=" + c.getString(0));
					tpl.parse("main.content.section.item.list.list_item.lineone");
					tpl.parse("main.content.section.item.list.list_item");
				} while (c.moveToNext());
				parseListSection(tpl);
			}
			c.close();

			tpl.parse("main.content");
			return finishParsingTemplate(tpl);
		}
	}
}
