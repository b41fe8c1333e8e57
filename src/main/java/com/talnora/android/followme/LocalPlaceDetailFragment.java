package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;

import com.talnora.android.followme.Template.Template;

/**
 * One local place (argument "id", its localPlaces rowid): its name, category, description,
 * address and phone, and a button to its web site.
 */
public class LocalPlaceDetailFragment extends FMTemplateFragment {
	public static final String TAG = "LocalPlaceDetailFragment";
	private static final String CAPTION_CONTEXT = "LocalPlaces";

	public LocalPlaceDetailFragment() {
		fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		long id = getArguments().getLong("id");
		Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId, name, description, type, subtype, address, phone, url FROM localPlaces WHERE rowid = ?", new String[] { Long.toString(id) });
		Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT);
		try {
			if (!c.moveToFirst() || tpl == null) {
				return;
			}
			setTimedAction("Local Place Detail");
			setTimedId(c.getString(0));
			setActionBarTitle(c.getString(1));

			tpl.assign("DETAILTYPE", "localplace");
			tpl.assign("TEXT", TextUtils.htmlEncode(c.getString(1)));
			tpl.parse("main.content.section.item.title");
			String category = c.isNull(4) ? c.getString(3) : c.getString(3) + " - " + c.getString(4);
			if (category != null) {
				tpl.assign("TEXT", TextUtils.htmlEncode(category));
				tpl.parse("main.content.section.item.heading");
			}
			if (!c.isNull(2)) {
				tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, c.getString(2), Linkify.EMAIL_ADDRESSES));
				tpl.parse("main.content.section.item.paragraph");
			}
			if (!c.isNull(5) || !c.isNull(6)) {
				addRow(tpl, "Address", c.getString(5));
				addRow(tpl, "Phone", c.getString(6));
				tpl.parse("main.content.section.item.table");
			}
			if (!c.isNull(7)) {
				tpl.assign("BTNURL", TextUtils.htmlEncode(c.getString(7)));
				tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, "Website", "Website", CAPTION_CONTEXT));
				tpl.parse("main.content.section.item.link");
			}
		} finally {
			c.close();
		}
		tpl.parse("main.content.section.item");
		tpl.parse("main.content.section");
		tpl.parse("main.content");
		webView.loadDataWithBaseURL("file:///android_asset/", finishParsingTemplate(tpl), "text/html", "UTF-8", null);
	}

	private void addRow(Template tpl, String name, String value) {
		if (value != null) {
			tpl.assign("NAME", SyncEngine.localizeString(activity, name, name, CAPTION_CONTEXT));
			tpl.assign("VALUE", TextUtils.htmlEncode(value));
			tpl.parse("main.content.section.item.table.table_row");
		}
	}
}
