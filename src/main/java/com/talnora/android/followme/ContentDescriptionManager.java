/*
 * Collects accessibility phrases for one view and rewrites the view's content description after
 * every change, so the description stays current even if complete is never called. The localized
 * variants translate fixed phrases through SyncEngine.localizeString before appending them. clear
 * resets both the list and the view, so recycled rows can be reused.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a view's accessibility content description from parts, joined by ", " (e.g. "Acme,
 * Booth: 12, Bookmarked"). Every added part updates the view at once; complete() writes it again
 * once a row is fully described. Fixed phrases go through the show's translations.
 */
public class ContentDescriptionManager {
	private final Context ctx;
	private final View view;
	private final List<String> parts = new ArrayList<String>();

	public ContentDescriptionManager(Context ctx, View view) {
		this.ctx = ctx;
		this.view = view;
	}

	/** Adds the text as it is; null or empty text adds nothing. */
	public void add(String text) {
		if (text != null && text.length() > 0) {
			parts.add(text);
		}
		// A skipped part still rewrites the description, so an add of null right after clear()
		// sets the description to an empty string rather than null.
		complete();
	}

	public void addLocalized(String text) {
		add(SyncEngine.localizeString(ctx, text));
	}

	public void addBookmarked() {
		addLocalized("Bookmarked");
	}

	public void addNotBookmarked() {
		addLocalized("Not Bookmarked");
	}

	public void addVideoAdornment() {
		addLocalized("Has Videos");
	}

	public void addHandoutAdornment() {
		addLocalized("Has Handouts");
	}

	public void addEventAdornment() {
		addLocalized("Has Events");
	}

	/** Forgets the parts and the view's description, for reuse on the same view. */
	public void clear() {
		parts.clear();
		// Sets null rather than an empty string; this holds until the next add or complete.
		view.setContentDescription(null);
	}

	public void complete() {
		view.setContentDescription(TextUtils.join(", ", parts));
	}
}
