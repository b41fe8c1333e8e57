/*
 * Renders one shell page in a WebView: either the list of shows, built from an HTML template, or a
 * named screen whose HTML and resource placeholders are read from the local database on a
 * background task. The constructor picks the title from shell data or localized strings, and
 * initView prepares the WebView. Both update and onShow redraw by checking the screen name. Link
 * taps in the page go through overrideUrl, which opens a show, hands the URL to the parent
 * controller, or opens a web page fragment.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.orshow.R;
import com.rollbar.android.Rollbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ShellScreenRenderer extends Page implements ShellController.ShowListHandler {
	private static final String PREFS_NAME = "SlugPrefs";
	public static final String SHOWS_LIST = "selectShow";
	public static final String CAPTION_CONTEXT = "Msa";

	/**
	 * Set once loading ends, on success or on error, so it means loading finished rather than
	 * succeeded.
	 */
	protected boolean fullyLoaded = false;
	protected ProgressDialog progressDialog;
	protected WebView webview;
	/**
	 * Restored in onPageFinished, so the page keeps its offset when it is reloaded.
	 */
	protected int scrollPosition;
	private String screenName;
	private String screenTitle;
	private List<FMShow> shows;
	protected ShellController shellController;
	private boolean refreshInProgress;
	private long refreshIntervalHours = 1;
	/**
	 * Only assigned for the shows list screen; it stays null for every other screen.
	 */
	protected SharedPreferences prefs;


	public ShellScreenRenderer(ParentController controller, ShellController shellController, String title, String screen) {
		super(controller);
		this.shellController = shellController;
		this.screenName = screen;
		// The shows list takes its title from the shell data "name" when present, otherwise from
		// the localized "Show List"; other screens localize the title passed in.
		if (SHOWS_LIST.equals(this.screenName)) {
			JSONObject shellData = ShellUtils.getShellData(getContext());
			if (shellData != null && shellData.has("name")) {
				this.screenTitle = shellData.optString("name");
			} else {
				this.screenTitle = ShellUtils.localizeString(getContext(), "Show List");
			}

			prefs = ShellUtils.getShellSharedPreferences(this.getContext(), PREFS_NAME, Context.MODE_PRIVATE);
		} else {
			this.screenTitle = ShellUtils.localizeString(getContext(), title);
		}
	}

	@Override
	protected View initView(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.webview, null);
		webview = (WebView) view.findViewById(R.id.webview);
		webview.setBackgroundColor(Color.TRANSPARENT);
		// Exposes a Java object to the page's JavaScript under the global name "Android".
		webview.addJavascriptInterface(new GenericJavascriptInterface(
				mParentController.getActivity(), webview), "Android");
		webview.setWebViewClient(new HTMLViewWebViewClient());
		webview.setVerticalScrollBarEnabled(false);
		webview.setHorizontalScrollBarEnabled(false);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setAllowFileAccess(true);
		webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Each load skips the HTTP cache, so screen assets are fetched again rather than served
		// stale.
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		Utils.enableWebviewDebugging(context, webview);
		return view;
	}

	@Override
	public void update() {
		try {
			if (mParentController != null) {
				mParentController.updateActionBar(screenTitle);
			}

			if (SHOWS_LIST.equals(screenName)) {
				// Passes the stored field, so displayShowList takes its fallback path and redraws
				// the last list it was given.
				displayShowList(shows);
			} else {
				displayScreen();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Rollbar.reportException(e);
		}
	}

	@Override
	public void onShow() {
		try {
			if (mParentController != null) {
				mParentController.updateActionBar(screenTitle);
			}

			if (SHOWS_LIST.equals(screenName)) {
				displayShowList(shows);
			} else {
				displayScreen();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Rollbar.reportException(e);
		}
	}

	@Override
	protected List<View> populateMenuItems() {
		List<View> items = new ArrayList<View>();
		// Only the shows list gets toolbar icons; every other screen returns an empty list.
		if (screenName.equals(SHOWS_LIST)) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(24, 24);

			ImageView syncicon = new ImageView(getContext());
			syncicon.setClickable(true);
			syncicon.setImageResource(R.drawable.sync_ab);
			syncicon.setLayoutParams(params);
			syncicon.setScaleType(ImageView.ScaleType.FIT_XY);
			syncicon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The refresh flag is set before the refresh is started.
					ShellFragment.setRefreshRequested();
					shellController.refreshShell();
				}
			});

			ImageView settingsicon = new ImageView(getContext());
			settingsicon.setClickable(true);
			settingsicon.setImageResource(R.drawable.settings_small);
			settingsicon.setLayoutParams(params);
			settingsicon.setScaleType(ImageView.ScaleType.FIT_XY);
			settingsicon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openSettings();
				}
			});

			// Settings is added before sync, so it comes first in the returned list.
			items.add(settingsicon);
			items.add(syncicon);
		}
		return items;
	}

	public class HTMLViewWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// overrideUrl returns true for every URL, so the WebView never navigates by itself and
			// each link is handled in Java.
			if (overrideUrl(view, url)) {
				return true;
			}

			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			fullyLoaded = true;
			// Restores the saved offset only after the content exists, since scrolling earlier
			// would be lost.
			view.scrollTo(0, scrollPosition);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			fullyLoaded = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	public boolean overrideUrl(WebView view, String url) {
        Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
        if (scheme != null && "openshow".equals(scheme)) {
			openShow(uri.getHost());
		} else if (scheme != null && SyncEngine.urlscheme(getContext()).equals(scheme)) {
			// Links using the app's own scheme are passed to the controller whole; anything else,
			// including http links, opens in a web view page that carries this screen's title.
			mParentController.handleUrl(url);
		} else {
			openLink(url);
		}

		return true;
	}

	private void openShow(String abbreviation) {
		if (mParentController != null) {
			Bundle args = new Bundle();
			args.putString("abbreviation", abbreviation);
			TimedFragment show = new ShowDetailFragment();
			show.setArguments(args);
			mParentController.launchFragment(show);
		}
	}

	private void openLink(String url) {
		if (mParentController != null) {
			Bundle args = new Bundle();
			args.putString("url", url);
			args.putString("title", screenTitle);
			TimedFragment page = new SimpleWebView();
			page.setArguments(args);
			mParentController.launchFragment(page);
		}
	}

    private void openSettings() {
		if (mParentController != null) {
			mParentController.launchFragment(new ShellSettingsFragment());
		}
	}


	@Override
	public void displayShowList(List<FMShow> shows) {
		// A null argument with a stored list redraws the stored list; if both are null nothing is
		// drawn.
		if (shows != null || this.shows != null) {
			if (shows != null) {
				this.shows = shows;
			}
			if (webview != null) {
				Template tpl = FMTemplateTheme.getTemplate(getContext(), CAPTION_CONTEXT, "msa_shell", null);
				if (tpl != null) {
					SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
					if (this.shows != null && this.shows.size() > 0) {
						// Sections are built by watching the group change, so shows must arrive
						// sorted by group. For groups A, A, B, section A is emitted when the first
						// B is reached and B after the loop; a group that appears apart twice
						// yields two sections.
						String currentGroup = this.shows.get(0).group;
						for (FMShow show : this.shows) {
							try {
								if (!currentGroup.equals(show.group)) {
									tpl.assign("GROUPTYPE", getClassFromGroup(currentGroup));
									tpl.assign("GROUPTITLE", currentGroup);
									tpl.parse("main.section");
									currentGroup = show.group;
								}

								String logoUrl;
								// Uses the local cached icon if there is one; otherwise it starts
								// caching and falls back to the remote URL for this render.
								Uri uri = ImageCaching.localURLForURL(getContext(), show.icon, false);
								if (uri != null) {
									logoUrl = uri.toString();
								} else {
									ImageCaching.cacheURL(getContext(), show.icon, null);
									logoUrl = show.icon;
								}
								if (!logoUrl.startsWith("file://") && !logoUrl.startsWith("http://") && !logoUrl.startsWith("https://")) {
									logoUrl = "file://" + logoUrl;
								}
								tpl.assign("LOGOURL", logoUrl);
								tpl.parse("main.section.show.logo");
								tpl.assign("TITLE", show.name);
								tpl.parse("main.section.show.title");
								tpl.assign("SUBTEXT", sdf.format(show.startDate.getTime()) + " - " + sdf.format(show.endDate.getTime()));
								// Locked shows get the "locked" adornment, and their lock logo is
								// prefetched into the image cache.
								if (show.locked) {
									tpl.assign("ADORNMENT", "locked");
									tpl.parse("main.section.show.subtext.adornment");
									String url = SyncEngine.getServerUrl(getContext()) + "/" + show.abbreviation + "/lockdatalogo";
									ImageCaching.cacheURL(getContext(), url, null);
								}
								tpl.parse("main.section.show.subtext");
								tpl.assign("SHOWURL", "openshow://" + show.abbreviation);
								tpl.assign("SHOWDESC", show.description != null ? show.description : "");
								tpl.parse("main.section.show");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						tpl.assign("GROUPTYPE", getClassFromGroup(currentGroup));
						tpl.assign("GROUPTITLE", currentGroup);
						tpl.parse("main.section");
					}
					try {
						String version = SyncEngine.getFMVersion(getContext());
						if (version != null) {
							tpl.assign("VERSION", "Follow Me v" + version);
							tpl.parse("main.version");
						}
					} catch (Exception e) {
						e.printStackTrace();
						Rollbar.reportException(e);
					}

					try {
						tpl.parse("main");
						// The asset base URL lets relative references in the template resolve to
						// files bundled in the app.
						webview.loadDataWithBaseURL("file:///android_asset/", tpl.out(), "text/html", "UTF-8", null);
					} catch (Exception e) {
						e.printStackTrace();
						Rollbar.reportException(e);
					}
				}
			}
		}
	}

	private void displayScreen() {
		// Database reads and string building run off the UI thread; a new task is needed for each
		// call because an AsyncTask runs once.
		new ScreenFetchTask().execute();
	}

	private class ScreenFetchTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... voids) {
			String returnString = null;
			Cursor screen = null;
			Cursor resources = null;
			try {
				// Columns by index: 0 rowid, 1 name, 2 title, 3 content; the rowid links to
				// shellScreenResources.screenId.
				screen = FMDatabase.getDatabase(getContext()).rawQuery(
						"SELECT rowid, name, title, content FROM shellScreens WHERE name = ?",
						new String[] {
								screenName
						});
				if (screen.moveToFirst()) {
					// The stored title replaces the localized one; it is written on the background
					// thread and shown in onPostExecute.
					screenTitle = screen.getString(2);

					resources = FMDatabase.getDatabase(getContext()).rawQuery(
							"SELECT name, type, value FROM shellScreenResources WHERE screenId = ?",
							new String[] {
									screen.getString(0)
							});

					returnString = screen.getString(3);

					// Each row replaces every "[[name]]" in the content with its value. For
					// example, "<img src='[[logo]]'>" with row logo becomes the logo's URL, and
					// values whose type is not "resource" are inserted unchanged.
					while (resources.moveToNext()) {
						String name = resources.getString(0);
						String value = resources.getString(2);
						if ("resource".equals(resources.getString(1))) {
							if (value.startsWith("http://") || value.startsWith("https://")) {
								String cachedFilename = SyncEngine.getResourceFileName(value);
								String encryptedUrl = SyncEngine.cachedFileURL(getContext(), cachedFilename);
								if (encryptedUrl != null) {
									if (encryptedUrl.contains("://")) {
										value = encryptedUrl;
									} else {
										value = "file://" + encryptedUrl;
									}
								} else {
									// Nothing is cached yet, so a download starts and the remote
									// URL stays in the HTML for this render.
									SyncEngine.cacheResource(getContext(), value);
								}
							}
						}
						returnString = returnString.replace("[[" + name + "]]", value);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			} finally {
				if (screen != null) {
					screen.close();
				}
				if (resources != null) {
					resources.close();
				}
			}
			return returnString;
		}

		@Override
		protected void onPostExecute(String html) {
			// A null result, from no matching screen or a failed query, leaves the WebView as it
			// was.
			if (html != null) {
				if (mParentController != null) {
					mParentController.updateActionBar(screenTitle);
				}
				try {
					webview.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
				} catch (Exception e) {
					e.printStackTrace();
					Rollbar.reportException(e);
				}
			}
		}
	}


	/**
	 * Maps a localized group title to a CSS class name. For example, a group equal to the
	 * localized "Past Shows" gives "past", and an unknown group gives "".
	 */
	private String getClassFromGroup(String group) {
		return group.equals(ShellUtils.localizeString(getContext(), "Featured Shows")) ? "featured"
				: group.equals(ShellUtils.localizeString(getContext(), "Installed Shows")) ? "installed"
				: group.equals(ShellUtils.localizeString(getContext(), "Current Shows")) ? "current"
				: group.equals(ShellUtils.localizeString(getContext(), "Upcoming Shows")) ? "upcoming"
				: group.equals(ShellUtils.localizeString(getContext(), "Past Shows")) ? "past"
				: "";
	}
}
