package com.talnora.android.followme;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;

import com.talnora.android.followme.Template.Template;

/**
 * Detail page of a lead (a scanned badge, "badgeId" argument): the lead's name and badge id and
 * the notes the user took on it (userNotes rows of noteType "lead"), from the primary template.
 */
public class LeadDetailFragment extends FMTemplateFragment {
	public static final String TAG = "LeadDetailFragment";
	private static final String CAPTION_CONTEXT = "Leads";

	public LeadDetailFragment() {
		this.fragmentTag = TAG;
		this.leftPaneFragment = false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Lead Detail");
		new InitializeLeadDetailTask().execute();
	}

	private class InitializeLeadDetailTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String badgeId = getArguments().getString("badgeId");
			setTimedId(badgeId);
			setActionBarTitle(SyncEngine.localizeString(activity, "Lead", "Lead", CAPTION_CONTEXT));
			Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, null);
			tpl.assign("DETAILTYPE", "lead");

			Cursor c = UserDatabase.getDatabase(activity).rawQuery(
					"SELECT linkedName, notes FROM userNotes WHERE noteType = 'lead' AND linkedId = ? ORDER BY date DESC", new String[] { badgeId });
			String name = c.moveToFirst() && c.getString(0) != null && c.getString(0).length() > 0 ? c.getString(0) : badgeId;
			tpl.assign("TEXT", TextUtils.htmlEncode(name));
			tpl.parse("main.content.section.item.title");
			tpl.assign("NAME", SyncEngine.localizeString(activity, "Badge", "Badge", CAPTION_CONTEXT) + ":");
			tpl.assign("VALUE", TextUtils.htmlEncode(badgeId));
			tpl.parse("main.content.section.item.table.table_row");
			tpl.parse("main.content.section.item.table");
			tpl.parse("main.content.section.item");
			tpl.parse("main.content.section");

			if (c.getCount() > 0) {
				parseSectionHeading(tpl, CAPTION_CONTEXT, "Notes");
				do {
					if (c.getString(1) != null) {
						tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, c.getString(1), Linkify.EMAIL_ADDRESSES));
						tpl.parse("main.content.section.item.paragraph");
					}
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
				webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			}
		}
	}
}
