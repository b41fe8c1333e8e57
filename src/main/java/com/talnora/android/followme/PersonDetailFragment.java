package com.talnora.android.followme;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.talnora.android.followme.Template.Template;

/**
 * Detail page of one person: the people row whose rowid is the "id" argument, or whose attendee id
 * is the "serverid" argument (a friend, see FriendDetailFragment, or a person link). Built from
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
			view.loadUrl("javascript:Template.setButtonStarred('" + serverId + "', " + isBookmarked(serverId) + ")");
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	private boolean isBookmarked(String serverId) {
		return UserDatabase.queryHasResults(activity, "SELECT rowid FROM userPersonTags WHERE personServerId = ? AND isDeleted = 0", new String[] { serverId });
	}

	private class InitializePersonDetailTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			Bundle args = getArguments();
			setActionBarTitle(SyncEngine.localizeString(activity, "Person", "Person", CAPTION_CONTEXT));
			String select = "SELECT rowid, serverId, name, company, title, bio, photoUrl FROM people WHERE ";
			Cursor c = args.containsKey("serverid")
					? FMDatabase.getDatabase(activity).rawQuery(select + "attendee_id = ?", new String[] { args.getString("serverid") })
					: FMDatabase.getDatabase(activity).rawQuery(select + "rowid = ?", new String[] { Long.toString(args.getLong("id")) });
			if (!c.moveToFirst()) {
				c.close();
				return null;
			}
			String rowId = c.getString(0);
			String serverId = c.getString(1);
			setTimedId(serverId);

			Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, serverId);
			tpl.assign("DETAILTYPE", "person");

			tpl.assign("OBJECTID", serverId);
			tpl.assign("FAVSELECTED", isBookmarked(serverId) ? "selected" : "");
			tpl.assign("OBJECTFAVURL", BOOKMARK_PERSON + "://" + serverId);
			tpl.assign("TEXT", TextUtils.htmlEncode(c.getString(2)));
			tpl.parse("main.content.section.item.fav_link.favorite");
			tpl.parse("main.content.section.item.fav_link");
			if (!c.isNull(6) && c.getString(6).length() > 0) {
				tpl.assign("IMAGEURL", TextUtils.htmlEncode(c.getString(6)));
				tpl.parse("main.content.section.item.image");
			}
			tpl.parse("main.content.section.item");
			tpl.assign("SECTIONHEADERCLASS", "header");
			tpl.parse("main.content.section");
			tpl.assign("SECTIONHEADERCLASS", "");

			String[] labels = { "Company", "Title" };
			boolean hasRows = false;
			for (int i = 0; i < labels.length; i++) {
				String value = c.getString(i + 3);
				if (value != null && value.trim().length() > 0) {
					tpl.assign("NAME", SyncEngine.localizeString(activity, labels[i], labels[i], CAPTION_CONTEXT) + ":");
					tpl.assign("VALUE", TextUtils.htmlEncode(value));
					tpl.parse("main.content.section.item.table.table_row");
					hasRows = true;
				}
			}
			if (hasRows) {
				tpl.parse("main.content.section.item.table");
				tpl.parse("main.content.section.item");
				tpl.parse("main.content.section");
			}

			String bio = c.getString(5);
			c.close();
			if (bio != null && bio.trim().length() > 0) {
				tpl.assign("SECTIONCLASS", "section-about");
				tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, bio, 2));
				tpl.parse("main.content.section.item.paragraph");
				tpl.parse("main.content.section.item");
				tpl.parse("main.content.section");
				tpl.assign("SECTIONCLASS", "");
			}

			c = FMDatabase.getDatabase(activity).rawQuery("SELECT groupName FROM peopleGroups WHERE personId = ? ORDER BY upper(groupName)", new String[] { rowId });
			if (c.moveToFirst()) {
				tpl.assign("TEXT", SyncEngine.localizeString(activity, "Groups", "Groups", CAPTION_CONTEXT));
				tpl.parse("main.content.section.item.heading");
				do {
					tpl.assign("TEXT", TextUtils.htmlEncode(c.getString(0)));
					tpl.parse("main.content.section.item.paragraph");
				} while (c.moveToNext());
				tpl.parse("main.content.section.item");
				tpl.parse("main.content.section");
			}
			c.close();

			tpl.parse("main.content");
			return finishParsingTemplate(tpl);
		}

		@Override
		public void onPostExecute(String html) {
			if (webView != null && html != null) {
				webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
				webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			}
		}
	}
}
