/*
 * Base screen for pages produced from a theme Template and shown in a WebView. Subclasses run a
 * PageTask to build the HTML off the main thread, using the parse helpers here, which fill named
 * template blocks in a fixed nesting (item inside section inside content inside main).
 * finishParsingTemplate emits the page, and onPostExecute loads it only while the view exists. The
 * fragment's WebViewClient routes link taps and page-finished events back to overridable methods.
 * The progress dialog, shown by showLoadingDialog, is closed when loading ends or when the view is
 * destroyed.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateInterface;
import com.talnora.android.followme.orshow.R;

/**
 * A screen that shows a page built from a theme template in its WebView (id "webview" in
 * R.layout.webview, or in the layout a subclass passes to onCreateView).
 *
 * Link taps go to the URLListener when one is set (its answer decides), otherwise to
 * shouldOverrideUrlLoading. onLoadFinished runs when the page has loaded.
 */
public class FMTemplateFragment extends TimedFragment {

	/**
	 * Once set through setURLListener, it fully replaces shouldOverrideUrlLoading for link
	 * routing.
	 */
	public interface URLListener {
		/** True when the WebView must not load url itself. */
		boolean overrideUrl(WebView view, String url);
	}

	/**
	 * Null before onCreateView and after onDestroyView, so code that runs later (task results,
	 * indicator updates) checks it first.
	 */
	protected WebView webView;
	/** True when the screen is shown in the message-center sidebar. */
	protected boolean inSidebar = false;
	/** showLoadingDialog shows the dialog only while this is true. */
	protected boolean showProgressDialog = true;
	/**
	 * Kept so that a second showLoadingDialog call does not stack a new dialog, and so that any
	 * path can close the current one.
	 */
	private ProgressDialog progressDialog;
	private URLListener urlListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Uses the default layout. A subclass passing its own layout to the four-argument form
		// must include a WebView with id webview, or the setup calls below hit a null view.
		return onCreateView(inflater, container, savedInstanceState, R.layout.webview);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layout) {
		View view = super.onCreateView(inflater, container, savedInstanceState, layout);
		webView = (WebView) view.findViewById(R.id.webview);
		// Transparent so that the layout's background shows behind the page.
		webView.setBackgroundColor(Color.TRANSPARENT);
		// The javascript: URLs sent by setButtonStarred and setConnectivityIndicator run only when
		// script is enabled.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		// Installs the client that sends link taps and page-finished events back to this fragment.
		webView.setWebViewClient(new TemplateWebViewClient());
		return view;
	}

	@Override
	public void onDestroyView() {
		// Code posted earlier checks webView for null before touching the page.
		webView = null;
		// Closes any loading dialog still showing, since onLoadFinished will not come once the
		// view is gone.
		dismissProgressDialog();
		super.onDestroyView();
	}

	public void setURLListener(URLListener listener) {
		urlListener = listener;
	}

	/** Parses the "main" block and returns the page. */
	protected String finishParsingTemplate(Template tpl) {
		// The main block must be parsed last, after every nested block has been filled, so that
		// out returns the whole page.
		tpl.parse("main");
		return tpl.out();
	}

	/**
	 * Builds the page in doInBackground, off the main thread, then loads it with the "Android"
	 * JavaScript interface; nothing when the page is null or the view is gone.
	 */
	protected abstract class PageTask extends AsyncTask<Void, Void, String> {
		@Override
		public void onPostExecute(String html) {
			// The task may finish after the view was destroyed, and doInBackground may return null
			// to mean there is nothing to show.
			if (webView != null && html != null) {
				webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
				// The page is given as a UTF-8 HTML string with no base URL or history URL, rather
				// than fetched.
				webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			}
		}
	}

	/** Shows the bookmark star of the object id on the page as starred or not. */
	protected static void setButtonStarred(WebView view, String id, boolean starred) {
		// Calls the page's own Template.setButtonStarred function; the boolean is written into the
		// script as true or false.
		view.loadUrl("javascript:Template.setButtonStarred('" + id + "', " + starred + ")");
	}

	/** Into the header item: the name with the bookmark star of objectId, which favUrl links toggle. */
	protected static void parseFavLink(Template tpl, String objectId, boolean bookmarked, String favUrl, String name) {
		// OBJECTID, FAVSELECTED and OBJECTFAVURL feed the favorite block, which is parsed first so
		// that it nests inside fav_link.
		tpl.assign("OBJECTID", objectId);
		tpl.assign("FAVSELECTED", bookmarked ? "selected" : "");
		tpl.assign("OBJECTFAVURL", favUrl);
		tpl.parse("main.content.section.item.fav_link.favorite");
		// BTNCLASS is set to empty so that a class left over from an earlier button does not carry
		// over. The name is HTML-encoded because it goes into markup.
		tpl.assign("BTNCLASS", "");
		tpl.assign("BTNURL", favUrl);
		tpl.assign("BTNTEXT", TextUtils.htmlEncode(name));
		tpl.parse("main.content.section.item.fav_link");
	}

	/** Closes the header item into a section of class "header". */
	protected static void parseHeaderSection(Template tpl) {
		// Order matters here: the item closes into the section before the section closes.
		// SECTIONHEADERCLASS is cleared afterwards so that later sections are not marked as
		// header.
		tpl.parse("main.content.section.item");
		tpl.assign("SECTIONHEADERCLASS", "header");
		tpl.parse("main.content.section");
		tpl.assign("SECTIONHEADERCLASS", "");
	}

	/**
	 * The row a detail page shows: select (ending in "WHERE ") picks it by the server id in the
	 * argument serverIdArgument (matched against serverIdColumn), else by the rowid in "id".
	 */
	protected Cursor queryDetailRow(String select, String serverIdArgument, String serverIdColumn) {
		// The arguments must hold either serverIdArgument or a long id; a missing id reads as 0.
		// Example: select "SELECT name FROM people WHERE " with column serverId becomes "SELECT
		// name FROM people WHERE serverId = ?", bound to the argument's string.
		Bundle args = getArguments();
		return args.containsKey(serverIdArgument)
				? FMDatabase.getDatabase(activity).rawQuery(select + serverIdColumn + " = ?", new String[] { args.getString(serverIdArgument) })
				: FMDatabase.getDatabase(activity).rawQuery(select + "rowid = ?", new String[] { Long.toString(args.getLong("id")) });
	}

	/** The "about" section: text as HTML paragraphs; none when text is blank. */
	protected void parseAboutSection(Template tpl, String text) {
		// Because of trim, text made only of whitespace counts as blank and adds no section.
		if (text != null && text.trim().length() > 0) {
			// Plain text becomes HTML, with e-mail addresses turned into links, before it goes
			// into the paragraph.
			parseAboutHtml(tpl, Utils.convertPlainTextToHtml(activity, text, Linkify.EMAIL_ADDRESSES));
		}
	}

	/** The "about" section of a text that is HTML already. */
	protected void parseAboutHtml(Template tpl, String html) {
		// SECTIONCLASS applies to this section only and is set back to empty after it is parsed,
		// so the next section gets no class.
		tpl.assign("SECTIONCLASS", "section-about");
		tpl.assign("TEXT", html);
		tpl.parse("main.content.section.item.paragraph");
		tpl.parse("main.content.section.item");
		tpl.parse("main.content.section");
		tpl.assign("SECTIONCLASS", "");
	}

	/** The heading (localized in captionContext) of a section. */
	protected void parseSectionHeading(Template tpl, String captionContext, String heading) {
		// heading serves as both the lookup key and the fallback text within captionContext.
		tpl.assign("TEXT", SyncEngine.localizeString(activity, heading, heading, captionContext));
		tpl.parse("main.content.section.item.heading");
	}

	/** One linked list item: lineOne, with lineTwo below it unless empty or null. */
	protected static void parseLinkItem(Template tpl, String lineOne, String url, String lineTwo) {
		// All three values are HTML-encoded, the URL included, because each is inserted into
		// markup.
		tpl.assign("LINEONE", TextUtils.htmlEncode(lineOne));
		tpl.assign("ITEMURL", TextUtils.htmlEncode(url));
		tpl.parse("main.content.section.item.list.list_item.lineone");
		// linetwo is parsed only when a second line exists, so an empty or null one leaves no
		// element.
		if (lineTwo != null && lineTwo.length() > 0) {
			tpl.assign("LINETWO", TextUtils.htmlEncode(lineTwo));
			tpl.parse("main.content.section.item.list.list_item.linetwo");
		}
		tpl.parse("main.content.section.item.list.list_item");
	}

	/** Closes a section's list. */
	protected static void parseListSection(Template tpl) {
		// Call after the last parseLinkItem. It closes the list, then the item, then the section,
		// in that order.
		tpl.parse("main.content.section.item.list");
		tpl.parse("main.content.section.item");
		tpl.parse("main.content.section");
	}

	/**
	 * A headed section listing each row's column 0 (column 2 below it, where the query has one),
	 * linked to urlPrefix + column 1; none when empty. Closes c.
	 */
	protected void parseLinkList(Template tpl, String captionContext, String heading, Cursor c, String urlPrefix) {
		// An empty cursor adds no heading and no section. The column order is fixed: 0 is the
		// text, 1 the id appended to urlPrefix, and 2 an optional second line.
		if (c.moveToFirst()) {
			parseSectionHeading(tpl, captionContext, heading);
			do {
				parseLinkItem(tpl, c.getString(0), urlPrefix + c.getString(1), c.getColumnCount() > 2 ? c.getString(2) : null);
			} while (c.moveToNext());
			parseListSection(tpl);
		}
		// The cursor is closed on both paths, so callers must not use it afterwards.
		c.close();
	}

	/**
	 * file: URLs load in the WebView; mailto: opens the mail app; every other URL is handed to
	 * PanesURILauncher. Returns true when the WebView must not load the URL.
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Examples: a file URL loads in place; a mailto URL opens the mail app; an http or
		// app-scheme URL goes to PanesURILauncher; a URL with no scheme returns true, so it is
		// neither loaded nor launched.
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		if ("file".equals(scheme)) {
			return false;
		}
		if ("mailto".equals(scheme)) {
			// ACTION_SENDTO with the mailto URI lets the mail app fill in the address.
			startActivity(new Intent(Intent.ACTION_SENDTO, uri));
		} else if (scheme != null) {
			PanesURILauncher.launchUri(activity, uri, this);
		}
		return true;
	}

	/** Called when the page has loaded; closes the loading dialog. */
	protected void onLoadFinished(WebView view, String url) {
		dismissProgressDialog();
	}

	protected void showLoadingDialog() {
		// Shows nothing when dialogs are switched off or when one is already showing. The dialog
		// is indeterminate and can be cancelled.
		if (showProgressDialog && (progressDialog == null || !progressDialog.isShowing())) {
			progressDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."), null, true, true);
		}
	}

	protected void dismissProgressDialog() {
		// Does nothing when there is no dialog. Clearing the field lets showLoadingDialog create a
		// fresh dialog next time.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	/**
	 * Each of these three sets the indicator's class to its color word: green, yellow or red.
	 */
	public void setConnectivityIndicatiorGreen(String message) {
		setConnectivityIndicator("green", message);
	}

	public void setConnectivityIndicatiorYellow(String message) {
		setConnectivityIndicator("yellow", message);
	}

	public void setConnectivityIndicatiorRed(String message) {
		setConnectivityIndicator("red", message);
	}

	/** Shows message in the page's element with id "connectivity_indicator", with the color as its class. */
	private void setConnectivityIndicator(String color, String message) {
		// Before the view exists or after it is destroyed, this does nothing.
		if (webView != null) {
			// Both strings go through TemplateInterface.escapeParameter before they are placed
			// into the script. The element is looked up when the script runs, so a page without it
			// is left unchanged.
			webView.loadUrl("javascript:(function(){var e=document.getElementById('connectivity_indicator');"
					+ "if(e){e.className=" + TemplateInterface.escapeParameter(color)
					+ ";e.textContent=" + TemplateInterface.escapeParameter(message) + ";}})()");
		}
	}

	/** Tells the user the feature needs a filled-out profile and offers to open it. */
	protected void displayMyProfileRequiredDialog() {
		// Cancel has no listener and only closes the dialog; the positive button opens
		// MyProfileFragment as a new screen.
		new AlertDialog.Builder(activity)
		.setTitle(SyncEngine.localizeString(activity, "Your Profile"))
		.setMessage(SyncEngine.localizeString(activity, "myProfileRequired", "Please fill out your profile first."))
		.setPositiveButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				addFragment(new MyProfileFragment());
			}
		})
		.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), null)
		.show();
	}

	/**
	 * An inner class so that it can read urlListener and call the fragment's overridable methods.
	 */
	private class TemplateWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A listener's answer is final; the fragment's own routing is not consulted.
			if (urlListener != null) {
				return urlListener.overrideUrl(view, url);
			}
			return FMTemplateFragment.this.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Runs after the WebView's default handling, for every finished load, later
			// navigations included.
			onLoadFinished(view, url);
		}
	}
}
