/*
 * Renders one alert into the fragment's web view through the "Alerts" template and marks it read
 * the first time it is opened. onActivityCreated looks the alert up through AlertConveniences and
 * fills the inner template blocks: the title, then optional date and message paragraphs, then an
 * optional button. It then closes the enclosing blocks and loads the finished HTML. markRead sends
 * the read state to the store that matches the alert's type.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;

import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.Template.Template;

import java.util.HashMap;

/**
 * One alert (conference, geofenced or beacon) as a page: its title, date and message, and for a
 * beacon alert with an action URL a button that opens it. The alert is found by
 * AlertConveniences.getAlert from the arguments ("type", then "serverid" or "id"); opening it
 * marks it read. Argument "inSidebar": shown in the message-center sidebar.
 */
public class AlertDetailFragment extends FMTemplateFragment {
	public static final String TAG = "AlertDetailFragment";
	public static final String CAPTION_CONTEXT = "Alerts";

	public AlertDetailFragment() {
		fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		inSidebar = args.getBoolean("inSidebar", false);
		setTimedAction("Alert Detail");
		// The title is set before the lookup, so it shows even when the alert or the template is
		// missing.
		setActionBarTitle(SyncEngine.localizeString(activity, "Alert", "Alert", CAPTION_CONTEXT));

		Alert alert = AlertConveniences.getAlert(activity, args);
		Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT);
		// Without an alert or a template the web view stays empty and nothing is marked read.
		if (alert == null || tpl == null) {
			return;
		}
		setTimedId(alert.serverId);

		tpl.assign("DETAILTYPE", "alert");
		// The title is HTML-escaped because it goes into markup; a null title still produces an
		// empty title block.
		tpl.assign("TEXT", TextUtils.htmlEncode(alert.title != null ? alert.title : ""));
		tpl.parse("main.content.section.item.title");
		if (alert.date != null) {
			tpl.assign("TEXT", Utils.getDateTimeFormat(activity).format(alert.date));
			tpl.parse("main.content.section.item.paragraph");
		}
		if (alert.description != null) {
			// The plain-text message is converted to HTML, with e-mail addresses turned into
			// links.
			tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, alert.description, Linkify.EMAIL_ADDRESSES));
			tpl.parse("main.content.section.item.paragraph");
		}
		if (alert instanceof IBeaconAlert && ((IBeaconAlert) alert).actionUrl != null) {
			tpl.assign("BTNURL", TextUtils.htmlEncode(((IBeaconAlert) alert).actionUrl));
			tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, "More Info", "More Info", CAPTION_CONTEXT));
			tpl.parse("main.content.section.item.link");
		}
		// The enclosing blocks are closed innermost first, after all of the item's children are
		// filled.
		tpl.parse("main.content.section.item");
		tpl.parse("main.content.section");
		tpl.parse("main.content");
		// The asset base URL lets the page refer to bundled files by relative path.
		webView.loadDataWithBaseURL("file:///android_asset/", finishParsingTemplate(tpl), "text/html", "UTF-8", null);

		if (!alert.read) {
			markRead(alert);
		}
	}

	private void markRead(Alert alert) {
		String type = AlertConveniences.getAlertType(alert);
		if (AlertConveniences.CONFERENCE_ALERT.equals(type)) {
			AlertConveniences.markConferenceAlertRead(activity, alert.serverId);
		} else if (AlertConveniences.GEOFENCED_ALERT.equals(type)) {
			AlertConveniences.markGeofencedAlertRead(activity, alert.serverId);
		} else if (AlertConveniences.BEACON_ALERT.equals(type) && alert.date != null) {
			// A beacon alert is read per trigger: "<serverId>_<trigger time in ms>".
			HashMap<String, String> params = new HashMap<String, String>();
			// Example: serverId 42 triggered at 1500 ms gives "42_1500". A beacon alert without a
			// date is not marked here.
			params.put("ibeaconalertid", alert.serverId + "_" + alert.date.getTime());
			IBeaconManger.markBeaconAlertRead(activity, params);
		}
	}
}
