/*
 * Builds one speaker's detail page in the background from the speakers table and the theme
 * template. The speaker row supplies the header, picture, company and bio. Two link lists follow,
 * one of scheduled sessions and one of abstracts, each turned into in-app links with the app's URL
 * scheme.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnora.android.followme.Template.Template;

/**
 * Detail page of one speaker (speakers rowid in the "id" argument, or from a show link the server
 * id in "serverId"), built from the theme's primary template with DETAILTYPE "speaker": the name,
 * picture and company, the bio, and the speaker's sessions (with the role, if any) and abstracts
 * as links.
 */
public class SpeakerDetailFragment extends FMTemplateFragment {
	public static final String TAG = "SpeakerDetailFragment";
	private static final String CAPTION_CONTEXT = "Speakers";

	public SpeakerDetailFragment() {
		this.fragmentTag = TAG;
		// The detail page is not shown in the left pane.
		this.leftPaneFragment = false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Speaker Detail");
		new InitializeSpeakerDetailTask().execute();
	}

	private class InitializeSpeakerDetailTask extends PageTask {

		@Override
		protected String doInBackground(Void... params) {
			SQLiteDatabase db = FMDatabase.getDatabase(activity);
			setActionBarTitle(SyncEngine.localizeString(activity, "Speaker", "Speaker", CAPTION_CONTEXT));
			// queryDetailRow finishes the WHERE clause from the fragment's arguments. The columns
			// are read by index: 0 serverId, 1 name, 2 company, 3 bio, 4 picture, 5 rowid.
			Cursor c = queryDetailRow("SELECT serverId, name, company, bio, picture, rowid FROM speakers WHERE ", "serverId", "serverId");
			if (!c.moveToFirst()) {
				c.close();
				// With no matching speaker the task returns null instead of a page.
				return null;
			}
			String serverId = c.getString(0);
			// The rowid is the key into scheduleSpeakers and paperAuthors below.
			String id = c.getString(5);
			setTimedId(serverId);
			Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, serverId);
			tpl.assign("DETAILTYPE", "speaker");

			tpl.assign("TEXT", TextUtils.htmlEncode(c.getString(1)));
			// Name, picture and company are parsed in this order, and each uses the TEXT or
			// IMAGEURL value assigned just before it.
			tpl.parse("main.content.section.item.title");
			if (!c.isNull(4) && c.getString(4).length() > 0) {
				tpl.assign("IMAGEURL", TextUtils.htmlEncode(c.getString(4)));
				tpl.parse("main.content.section.item.image");
			}
			if (!c.isNull(2) && c.getString(2).length() > 0) {
				tpl.assign("TEXT", TextUtils.htmlEncode(c.getString(2)));
				tpl.parse("main.content.section.item.paragraph");
			}
			parseHeaderSection(tpl);

			String bio = c.getString(3);
			// The bio is read before the cursor is closed. The link lists below run their own
			// queries.
			c.close();
			parseAboutSection(tpl, bio);

			String scheme = SyncEngine.urlscheme(activity) + "://";
			parseLinkList(tpl, CAPTION_CONTEXT, "Sessions", db.rawQuery("SELECT sessions.title, 'event?event=' || schedules.serverId, scheduleSpeakers.role FROM scheduleSpeakers "
					+ "INNER JOIN schedules ON schedules.rowid = scheduleSpeakers.scheduleId INNER JOIN sessions ON sessions.rowid = schedules.sessionId "
					+ "WHERE scheduleSpeakers.speakerId = ? ORDER BY schedules.date", new String[] { id }), scheme);
			// embargoDate is compared in epoch seconds. IS NOT also lets through rows whose
			// embargoType is NULL.
			parseLinkList(tpl, CAPTION_CONTEXT, "Abstracts", db.rawQuery("SELECT papers.name, 'abstract?abstract=' || papers.serverId, papers.number FROM paperAuthors "
					+ "INNER JOIN papers ON papers.rowid = paperAuthors.paperId WHERE paperAuthors.speakerId = ? "
					// without the papers under an "all" embargo (AbstractsListFragment.isAbstractEmbargoed)
					+ "AND (lower(papers.embargoType) IS NOT 'all' OR papers.embargoDate IS NULL OR papers.embargoDate <= ?) ORDER BY papers.sortText",
					new String[] { id, Long.toString(System.currentTimeMillis() / 1000) }), scheme);

			tpl.parse("main.content");
			return finishParsingTemplate(tpl);
		}
	}
}
