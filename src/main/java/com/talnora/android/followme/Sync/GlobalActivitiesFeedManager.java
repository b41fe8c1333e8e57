/*
 * Fetches one page of the show's global activity feed on a background AsyncTask. On the UI thread
 * it filters out entries whose id was already delivered. The static delivered set is the shared
 * state: every call adds to it, and a call with reset clears it before filtering. That lets
 * successive page loads and refreshes hand a listener only unseen entries.
 */
package com.talnora.android.followme.Sync;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads pages of the show's global activity feed:
 * GET {server}/api/{abbr}/globalActivity?page=N&limit=M[&fmid=F], answered with
 * {"pages": number of pages at this limit, "activities": [entry, ...]} (newest first; each entry
 * has an "id"). Entries already handed to a listener are not handed out again, so a refresh of
 * page 1 delivers only new entries; a reset load starts over.
 */
public class GlobalActivitiesFeedManager {

	public interface FeedListener {
		/** On the UI thread; activityItems holds the entries not delivered before (empty on failure). */
		void feedUpdated(boolean success, int availablePages, List<JSONObject> activityItems);
	}

	/**
	 * Shared by every caller. It is read and changed only in onPostExecute, which runs on the UI
	 * thread, so it needs no locking.
	 */
	private static final Set<String> delivered = new HashSet<String>();

	/**
	 * reset: forget the entries delivered so far (a fresh feed screen). fmid: only this attendee's
	 * entries, or null for all.
	 */
	public static void downloadGlobalActivities(final Context ctx, final int page, final int limit, final boolean reset,
			final String fmid, final FeedListener listener) {
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				// For example, page 2, limit 20 and fmid "ab c" give
				// "{server}/api/{abbr}/globalActivity?page=2&limit=20&fmid=ab%20c". A null fmid
				// leaves the parameter out.
				String url = SyncEngine.getServerUrl(ctx) + "/api/" + SyncEngine.abbreviation(ctx) + "/globalActivity?page=" + page
						+ "&limit=" + limit + (fmid != null ? "&fmid=" + Uri.encode(fmid) : "");
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(30000);
					try {
						// Any status other than 200 counts as failure and ends up as an
						// unsuccessful delivery.
						if (conn.getResponseCode() != 200) {
							return null;
						}
						InputStream in = conn.getInputStream();
						String text = new String(Utils.readAll(in), "UTF-8");
						in.close();
						// Text that is not a JSON object throws here and is caught below, so the
						// result is null as for a network error.
						return new JSONObject(text);
					} finally {
						conn.disconnect();
					}
				} catch (Exception e) {
					SyncEngine.filterExceptions(e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(JSONObject answer) {
				List<JSONObject> items = new ArrayList<JSONObject>();
				// Clearing happens when the answer arrives rather than when the request starts, so
				// entries delivered while a reset load was in flight are forgotten too.
				if (reset) {
					delivered.clear();
				}
				JSONArray list = answer != null ? answer.optJSONArray("activities") : null;
				for (int i = 0; list != null && i < list.length(); i++) {
					JSONObject item = list.optJSONObject(i);
					// HashSet.add returns false for an id already present, which is how a repeated
					// entry is dropped.
					if (item != null && delivered.add(item.optString("id"))) {
						items.add(item);
					}
				}
				// Success means an "activities" array was present. Pages is 0 when there was no
				// answer at all and 1 when the answer omits "pages". An answer without
				// "activities" is therefore a failure that still reports a page count.
				listener.feedUpdated(list != null, answer != null ? answer.optInt("pages", 1) : 0, items);
			}
		}.execute();
	}
}
