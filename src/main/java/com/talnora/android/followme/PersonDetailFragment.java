/*
 * Renders one person's detail page as HTML in the fragment's web view. onActivityCreated starts a
 * PageTask whose doInBackground finds the person row, fills the template block by block and
 * returns the finished page. shouldOverrideUrlLoading handles taps on the bookmark star: it
 * toggles the stored bookmark, notifies the host and redraws the star. Subclasses add their own
 * sections through parseMoreSections, which runs after the groups and before the content block is
 * closed.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.talnora.android.followme.Template.Template;

/**
 * Detail page of one person: the people row whose rowid is the "id" argument, whose attendee id
 * is the "serverid" argument (a friend, see FriendDetailFragment), or whose server id is the
 * "serverId" argument (a person link). Built from
 * the theme's primary template with DETAILTYPE "person": the name with the bookmark star
 * (bookmarkperson://serverId links), the photo, company and title, the bio and the person's groups.
 */
public class PersonDetailFragment extends FMTemplateFragment {
	public static final String TAG = "PersonDetailFragment";
	private static final String CAPTION_CONTEXT = "People";
	private static final String BOOKMARK_PERSON = "bookmarkperson";

	public PersonDetailFragment() {
		this.fragmentTag = TAG;
		this.leftPaneFragment = false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Person Detail");
		new InitializePersonDetailTask().execute();
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if (BOOKMARK_PERSON.equals(uri.getScheme())) {
			String serverId = uri.getHost();
			UserDatabase.togglePersonBookmark(activity, serverId);
			FMPanesActivity.onPersonBookmarkToggled(activity, serverId);
			// The state is read back after the toggle, so the star shows what was actually stored.
			setButtonStarred(view, serverId, UserDatabase.isPersonBookmarked(activity, serverId));
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	private class InitializePersonDetailTask extends PageTask {

		@Override
		protected String doInBackground(Void... params) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Person", "Person", CAPTION_CONTEXT));
			// A person link names people.serverId ("serverId"); a friend is named by attendee id ("serverid").
			boolean byServerId = getArguments().containsKey("serverId");
			Cursor c = queryDetailRow("SELECT rowid, serverId, name, company, title, bio, photoUrl FROM people WHERE ",
					byServerId ? "serverId" : "serverid", byServerId ? "serverId" : "attendee_id");
			// With no matching row, the cursor is closed and null is returned instead of a page.
			if (!c.moveToFirst()) {
				c.close();
				return null;
			}
			String rowId = c.getString(0);
			String serverId = c.getString(1);
			setTimedId(serverId);

			Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, serverId);
			tpl.assign("DETAILTYPE", "person");

			parseFavLink(tpl, serverId, UserDatabase.isPersonBookmarked(activity, serverId), BOOKMARK_PERSON + "://" + serverId, c.getString(2));
			// A null or empty photo URL adds no image block.
			if (!c.isNull(6) && c.getString(6).length() > 0) {
				tpl.assign("IMAGEURL", TextUtils.htmlEncode(c.getString(6)));
				tpl.parse("main.content.section.item.image");
			}
			parseHeaderSection(tpl);

			String[] labels = { "Company", "Title" };
			boolean hasRows = false;
			for (int i = 0; i < labels.length; i++) {
				// Columns 3 and 4 are company and title, matching labels[0] and labels[1]. Null or
				// blank values add no row.
				String value = c.getString(i + 3);
				if (value != null && value.trim().length() > 0) {
					tpl.assign("NAME", SyncEngine.localizeString(activity, labels[i], labels[i], CAPTION_CONTEXT) + ":");
					tpl.assign("VALUE", TextUtils.htmlEncode(value));
					tpl.parse("main.content.section.item.table.table_row");
					hasRows = true;
				}
			}
			// The table, item and section blocks are closed only when at least one row was added.
			// A person with neither company nor title therefore gets no empty table.
			if (hasRows) {
				tpl.parse("main.content.section.item.table");
				tpl.parse("main.content.section.item");
				tpl.parse("main.content.section");
			}

			// The bio is read before close because the same variable is then reused for the groups
			// query.
			String bio = c.getString(5);
			c.close();
			parseAboutSection(tpl, bio);

			// Groups are found by the people rowid from the first query and sorted
			// case-insensitively. Each group becomes a paragraph under a "Groups" heading, and
			// none of this appears if the person has no groups.
			c = FMDatabase.getDatabase(activity).rawQuery("SELECT groupName FROM peopleGroups WHERE personId = ? ORDER BY upper(groupName)", new String[] { rowId });
			if (c.moveToFirst()) {
				parseSectionHeading(tpl, CAPTION_CONTEXT, "Groups");
				do {
					tpl.assign("TEXT", TextUtils.htmlEncode(c.getString(0)));
					tpl.parse("main.content.section.item.paragraph");
				} while (c.moveToNext());
				tpl.parse("main.content.section.item");
				tpl.parse("main.content.section");
			}
			c.close();
			parseMoreSections(tpl);

			tpl.parse("main.content");
			return finishParsingTemplate(tpl);
		}
	}

	/** Sections a kind of person page adds after the person's own (on the page task's thread). */
	protected void parseMoreSections(Template tpl) {
	}
}
