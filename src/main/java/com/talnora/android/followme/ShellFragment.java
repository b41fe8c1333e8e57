/*
 * Drives the shell screen: on launch it decides whether to check for an app update, pull fresh
 * shell data or show cached data, then builds a tabbed pager from the shell's tabbar config and
 * hands the show list to a ShellController. Control runs from refreshShell through a connectivity
 * check, runVersionCheck and doVersionCheck into startRefresh, which starts
 * ShellUtils.refreshShell; that refresh reports back through syncBegin and syncComplete on this
 * fragment. syncComplete records the sync time, themes the action bar, builds the tabs and reads
 * the forced-show repeat period. That period drives a self-rescheduling check posted on the pager.
 * refreshInProgress keeps refreshes from overlapping, while the static refreshRequested and
 * millisTillRepeat are shared by every instance.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabWidget;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FlexibleActionBar.Tab;
import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.Pager.PagerTabBar;
import com.talnora.android.followme.Pager.PagerTabController;
import com.talnora.android.followme.orshow.R;
import com.rollbar.android.Rollbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Controls the rendering of the Shell page and its tabbar.
 *
 */
public class ShellFragment extends TimedFragment implements ShellUtils.ShellRefreshDelegate, Page.ParentController, ShellController.ShellFragmentHandler {

	SharedPreferences prefs;
	private long refreshIntervalHours = 1;
	public final static String BASE_TAG = "ShellScreenRendererFragment";
	public final static String CAPTION_CONTEXT = "Msa";

	protected ProgressDialog progressDialog;
	/**
	 * Set to true just before a ShellUtils refresh is started, and cleared in syncComplete or when
	 * the progress dialog is cancelled; while it is true, startRefresh does nothing and
	 * forced-show checks skip their task.
	 */
	private boolean refreshInProgress;
	/**
	 * Static, so setRefreshRequested can flag a refresh for whichever shell fragment next runs
	 * startRefresh; it is also set from the "shellRefresh" argument and cleared at the end of
	 * every startRefresh call.
	 */
	private static boolean refreshRequested;
	/**
	 * Holds the pending delayed page update after a configuration change; while it is non-null,
	 * further changes within the 100 ms window do not queue another update.
	 */
	private Runnable refreshTask;
	
	private final static String PREFS_NAME = "SlugPrefs";
	
	/**
	 * Period of the forced-show checks in milliseconds; zero, the start value, disables them.
	 * Being static, a value read by one instance carries over to later ones.
	 */
	private static long millisTillRepeat = 0;
	/**
	 * The runnable only reschedules itself while it is still the object held in this field.
	 */
	private Runnable forcedShowCheck;

	ViewPager pager;
	PagerTabBar tabBar;
	PagerTabController tabController;
	
	protected ShellController shellController;
	View tabControlWrapper;
	ImageView moreButton;
	TabWidget tabWidget;

	/**
	 * The controller is made once per fragment instance and given this fragment as its handler, so
	 * page and show-list callbacks come back here.
	 */
	public ShellFragment() {
		fragmentTag = BASE_TAG;
		enableBackButton = false;
		shellController = new ShellController();
		shellController.setShellFragmentHandler(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState, R.layout.tabbed_pager);
        pager = (ViewPager)parentView.findViewById(R.id.pager);
        pager.setOffscreenPageLimit(0);
        tabControlWrapper = parentView.findViewById(R.id.tab_controls);
        tabWidget = (TabWidget)parentView.findViewById(R.id.tabbar);
        moreButton = (ImageView)parentView.findViewById(R.id.more_button);
		return parentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
		// prefs is first assigned here, so startRefresh and syncTimeElasped rely on
		// onActivityCreated having run.
		this.prefs = ShellUtils.getShellSharedPreferences(this.activity, PREFS_NAME, Context.MODE_PRIVATE);

		Bundle extras = getArguments();
		// The static flag is only overwritten when the argument is present, so a flag set earlier
		// through setRefreshRequested survives when no argument is passed.
		if(extras != null && extras.containsKey("shellRefresh")) {
			refreshRequested = extras.getBoolean("shellRefresh", false);
		}
		
		// The action bar stays hidden until a successful sync shows it in syncComplete.
		this.actionBar.hide();
		this.refreshShell();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The running check compares itself with this field, so nulling it ends that chain at its
		// next tick.
		this.forcedShowCheck = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// tabController stays null until the first syncComplete has built the tabbar.
		if (tabController != null) {
			tabController.updatePage();
		}
		
		if(forcedShowCheck == null) {
			forcedShowCheck = new Runnable() {
				@Override
				public void run() {
					try {
						// The check reschedules itself on the pager, dropping any wait it already
						// has, so one chain runs. A paused screen's chain ends at its next tick
						// (onPause nulls forcedShowCheck; onResume builds a new one). While a refresh
						// runs, the task is skipped but the timer keeps going.
						if(pager != null && millisTillRepeat > 0 && forcedShowCheck == this) {
							if(!refreshInProgress) {
								new ShellUtils.ForcedShowTask(activity, ShellFragment.this).execute();
							}
							pager.removeCallbacks(this);
							pager.postDelayed(this, millisTillRepeat);
						}
					}
					catch(Exception ex) {
						ex.printStackTrace();
						Rollbar.reportException(ex);
					}
				}
			};
		}
		
		startForcedShowChecking();
	}
	
	/**
	 * Posts a one-shot starter that runs the current forced-show check after one period. Nothing
	 * happens until syncComplete has set millisTillRepeat, or while a refresh runs. For example,
	 * forcedRepeatPeriod 5 gives 300000 ms, so the first check runs five minutes after this call.
	 */
	private void startForcedShowChecking() {
		if(!refreshInProgress && pager != null && millisTillRepeat > 0) {
			// start the delay for a forced show check
			try {
				pager.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// The field is read when the starter fires, so a pause in the meantime
						// (field null) starts nothing, and after a resume the newer runnable is
						// the one that runs.
						if(forcedShowCheck != null && !refreshInProgress) {
							forcedShowCheck.run();
						}
					}
				}, millisTillRepeat);
			}
			catch(Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}
		}
	}
	
	/**
	 * Only the active fragment reacts; the page update waits 100 ms and needs pager to be set,
	 * which holds once onCreateView has run.
	 */
	public void onConfigurationChanged (Configuration config) {
		super.onConfigurationChanged(config);
		if(isActiveFragment()) {
			if (refreshTask == null) {
				refreshTask = new Runnable() {
					public void run() {
						if (tabController != null) {
							tabController.updatePage();
						}
						// Clearing the field lets the next configuration change schedule another
						// update.
						refreshTask = null;
					}
				};
				pager.postDelayed(refreshTask, 100);
			}
		}
	}
	
	/**
	 * Entry point to refreshing. This first checks connectivity to see if we should refresh
	 * 
	 */
	@Override
	public void refreshShell() {
		// No stored shell data means there is no cache to fall back on, so when offline the only
		// outcome is the error dialog, which closes the activity.
		final boolean firstLaunch = ShellUtils.getShellData(activity) == null;
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
			
			@Override
			public void onConnectionDetermined(boolean connected, boolean captured) {
				// A connection reported as captured is treated the same as no connection.
				if(connected && !captured) {
					runVersionCheck();
				}
				else if(!firstLaunch) {
					startRefresh();
				} else {
				    showInetRequiredError();
				}
				
				// Shell update check done.
		        SharedPreferences prefs = ShellUtils.getAppPreferences(activity, "global_flags", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = prefs.edit();
				ed.putBoolean("shell_update_check", true);
				ed.commit();
			}
		});
	}
	
	/**
	 * Runs the Shell update check to check for any native version update pushes
	 * 
	 */
	private void runVersionCheck() {
		// Fetches shell data off the UI thread, and any exception counts as no new data. With new
		// data, doVersionCheck decides on an update prompt; without it, the refresh goes ahead at
		// once.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			public Boolean doInBackground(Void... unused) {
				JSONObject data = null;
				try {
					data = ShellUtils.updateShellData(activity);
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
				return data != null;
			}

			@Override
			public void onPostExecute(Boolean hasNewData) {
				if(hasNewData) {
					doVersionCheck();
				} else {
					startRefresh();
				}
			}
		}.execute();
	}
	
	/**
	 * Starts a refresh of the shell. If a previous refresh has been detected, we will
	 * start showing the user the shell right away and do a background refresh.
	 * A check for a forced show is performed on every resume. If it is time for a full 
	 * sync, the sync will be done.
	 * 
	 */
	private void startRefresh() {
		// The cached path needs both stored shell data and a recorded lastSync; if either is
		// missing, the first-sync branch below runs, and it requires connectivity.
		if(ShellUtils.getShellData(activity) != null && this.prefs.contains("lastSync")) {
			// An elapsed sync interval takes priority over a requested refresh. Both update the
			// show list first and only start the shell refresh when online and not captured;
			// offline, the cached show list is shown (an elapsed sync stays due).
			if(!refreshInProgress && syncTimeElasped()) {
				ShellUtils.updateShowList(activity, true, new ShellUtils.UpdateShowListDelegate() {
					
					@Override
					public void showListUpdateComplete(List<FMShow> shows) {
						ConnectivityCheck.isConnected(ShellFragment.this.activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
							
							@Override
							public void onConnectionDetermined(boolean connected, boolean captured) {
								if(connected && !captured) {
									refreshInProgress = true;
									ShellUtils.refreshShell(ShellFragment.this.activity, ShellFragment.this, false, false, ShellFragment.this, false);
								} else {
									// syncComplete with a true result overwrites lastSync with the
									// current time, so the old value is saved here and written
									// back right after.
									long lastSync = prefs.getLong("lastSync", 0);
									syncComplete(false, true, shows);
									prefs.edit().putLong("lastSync", lastSync).commit(); // no sync ran: it stays due
								}
							}
						});
					}
				});
			}
			else if(!refreshInProgress && refreshRequested) {
				ShellUtils.updateShowList(activity, true, new ShellUtils.UpdateShowListDelegate() {
					@Override
					public void showListUpdateComplete(List<FMShow> shows) {
						ConnectivityCheck.isConnected(ShellFragment.this.activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
							
							@Override
							public void onConnectionDetermined(boolean connected, boolean captured) {
								if(connected && !captured) {
									refreshRequested = false;
									refreshInProgress = true;
									ShellUtils.refreshShell(ShellFragment.this.activity, ShellFragment.this, false, false, ShellFragment.this, false);
								} else {
									syncComplete(false, true, shows);
								}
							}
						});
					}
				});
			}
			else if(!refreshInProgress) {
				// When no sync is due or requested, the cached show list is loaded behind a
				// progress dialog that its callback dismisses, and one forced-show check runs at
				// once, apart from the timed chain.
				ShellUtils.updateShowList(activity, false, new ShellUtils.UpdateShowListDelegate() {
					@Override
					public void showListUpdateComplete(List<FMShow> shows) {
						progressDialog.dismiss();
						syncComplete(false, true, shows);
					}
				});
				showProgressDialog();
				new ShellUtils.ForcedShowTask(this.activity, this).execute();
			}
		}
		else {
			ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
				
				@Override
				public void onConnectionDetermined(boolean connected, boolean captured) {
					// With no cache a full refresh is the only way forward; the action bar is
					// hidden until it completes.
					if(connected && !captured) {
						refreshInProgress = true;
						actionBar.hide();
						ShellUtils.refreshShell(ShellFragment.this.activity, ShellFragment.this, true, false, ShellFragment.this, false);
					}
					else {
						showInetRequiredError();
					}
				}
			});
		}
		
		// This runs whichever branch was taken, so a request is consumed even when an elapsed
		// interval took priority or there was no cache.
		refreshRequested = false;
	}

	/**
	 * Shows the progress dialog on the UI thread while the sync runs
	 * 
	 */
	@Override
	public void syncBegin(boolean firstSync, final AsyncTask refreshTask, final Dialog splashScreen) {
		// Dialogs are built on the UI thread; the task and splash dialog are passed on so that
		// cancelling the progress dialog stops both.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				showProgressDialog(refreshTask, splashScreen);
			}
		});
	}
	
	/**
	 * Handles building and displaying the tabbar and cleaning up the sync
	 * 
	 */
	@Override
	public void syncComplete(boolean firstSync, boolean result, final List<FMShow> shows) {
		// Cleared first so that the forced-show starter at the end of this method is allowed to
		// run.
		refreshInProgress = false;
		JSONObject shellData = ShellUtils.getShellData(activity);
	    // The tabbar is rebuilt on every completion, success or failure, whenever shell data
	    // exists.
	    if (shellData != null) {
			setActionBarTitle(shellData.optString("name"));
			setupTabbar(shows);
	    }
		
		if (result) {
			Map<String,ThemeVariable> themeVariables = SyncEngine.getThemeVariables(activity);
			// The theme's secondary colour wins; without it a fixed default colour is used.
			if (themeVariables != null && themeVariables.containsKey("secondary-theme-color")) {
				actionBar.setBackgroundColor(Color.parseColor(themeVariables.get("secondary-theme-color").value));
			} else {
				actionBar.setBackgroundColor(Color.parseColor("#006BBD"));
			}
			
			// Log the new sync time
			final Calendar c = Calendar.getInstance();
			SharedPreferences.Editor e = ShellUtils.getShellSharedPreferences(activity, PREFS_NAME, Context.MODE_PRIVATE).edit();
			e.putLong("lastSync", c.getTimeInMillis());
			e.commit();
	
			// The show list is also displayed from the runnable that setupTabbar posts, so on
			// success it is handed over twice.
			shellController.displayShowList(shows);
	        actionBar.show();
		}
		
		// If first sync and failure, show error
		if (!result && firstSync) {
			showInetRequiredError();
		}
		
		if(this.progressDialog != null && this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}
		
		// If a forced show code is set, read the repeat period for the forced show checks
		try {
			// If shellData or its settings are missing, the exception is reported and
			// millisTillRepeat keeps its earlier value. The same happens when forcedShowCode is
			// empty. Example: forcedRepeatPeriod 15 gives 15 * 60 * 1000 = 900000 ms.
			JSONObject settings = shellData.getJSONObject("settings");
			if(settings.has("forcedShowCode") && settings.optString("forcedShowCode", "").length() > 0) {
				long forcedRepeatPeriod = settings.getLong("forcedRepeatPeriod");
				millisTillRepeat = forcedRepeatPeriod * 60 * 1000;
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			Rollbar.reportException(ex);
		}
		
		// Start the forced show checks if need be
		this.startForcedShowChecking();
	}

	@Override
	public void updateActionBar(String title) {
		this.setActionBarTitle(title);

		// The old menu views are removed before a fresh list is filled from the current page, so
		// items from the previous page do not linger.
		this.removeMenuItems();
		this.actionbarMenuItems = new ArrayList<View>();
		this.populateActionBarMenuItems(this.actionbarMenuItems);
		this.setMenuItems();
	}
	
	@Override
	public void launchFragment(Fragment fragment) {
		this.addFragment(fragment);
	}

	@Override
	public void launchActivityForResult(Intent intent, int requestCode) {
		this.startActivityForResult(intent, requestCode);
	}

	@Override
	public void launchActivity(Intent intent) {
		this.startActivity(intent);
	}

	@Override
	public void finishActivity() {
		this.getActivity().finish();
	}
	
	@Override
	public void handleUrl(String url) {
		PanesURILauncher.launchUri(this.activity, Uri.parse(url), this);
	}

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		// Before the first tabbar is built there is no controller, so no page items are added.
		if(this.tabController != null) {
			Page currentPage = this.tabController.getCurrentPage();
			if(currentPage != null) {
				currentPage.updateMenuItems(menuItems);
			}
		}
	}

    @Override
    public Context getContext() {
        return getActivity();
    }
    
    @Override
    public void runOnUiThread(Runnable task) {
        getActivity().runOnUiThread(task);
    }
    
    /**
     * Pages are keyed by target in the order of tabbar-config. Only the screen names read from the
     * shellScreens table matter here, as a set of valid targets.
     */
    protected void setupTabbar(final List<FMShow> shows) {
        Map<String,String> shellScreenTitles = new HashMap<String,String>();
        Map<String, Page> pageList = new LinkedHashMap<String, Page>();
        List<Tab> tabList = new ArrayList<Tab>();
        
        Cursor cur = null;
        try {
            SQLiteDatabase db = FMDatabase.getDatabase(this.activity);
            if (db != null) {
                // If the query fails, the name set stays empty, and only selectShow and URL
                // targets produce tabs.
                cur = db.rawQuery("SELECT name, title FROM shellScreens", null);
                while (cur.moveToNext()) {
                    shellScreenTitles.put(cur.getString(0), cur.getString(1));
                }
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        	Rollbar.reportException(ex);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        
        JSONObject shellData = ShellUtils.getShellData(this.activity);
        JSONArray tabbar = shellData.optJSONObject("settings").optJSONArray("tabbar-config");
        // A missing or empty tabbar-config falls back to a single show-list tab.
        if (tabbar == null || tabbar.length() < 1) {
            ShellScreenRenderer page = new ShellScreenRenderer(this, this.shellController, "selectShow", "selectShow");
            pageList.put("selectShow", page);
            shellController.setShowListHandler(page);
            tabList.add(new Tab("selectShow", "Show List", R.drawable.home_white));
        } else {
            for (int i = 0; i < tabbar.length(); i++) {
                JSONObject tabNode = tabbar.optJSONObject(i);
                String target = tabNode.optString("target");
                String image = Utils.resourcePathForImage(this.activity, tabNode.optString("image"));
                String caption = tabNode.optString("caption");
                
                if ("selectShow".equals(target)) {
                    ShellScreenRenderer page = new ShellScreenRenderer(this, this.shellController, "selectShow", "selectShow");
                    pageList.put("selectShow", page);
                    shellController.setShowListHandler(page);
                    tabList.add(new Tab("selectShow", caption, image));
                }
                // Targets that are neither selectShow, a known screen name nor a string containing
                // "://" get no page or tab.
                if (shellScreenTitles.containsKey(target)) {
                    Page page = new ShellScreenRenderer(this, this.shellController, caption, target);
                    pageList.put(target, page);
                    tabList.add(new Tab(target, caption, image));
                } else if (target.contains("://")) {
                    Page page = new UrlPage(this, caption, target, true);
                    pageList.put(target, page);
                    tabList.add(new Tab(target, caption, image));
                }
            }
        }
        this.tabController = new PagerTabController(this.activity, pager, pageList);
        tabBar = new ShellTabBar(this.activity, this.tabController, tabList);
        // The tab controls are hidden when there is a single tab, as in the fallback case.
        if (tabList.size() > 1) {
        	tabControlWrapper.setVisibility(View.VISIBLE);        	
        } else {
        	tabControlWrapper.setVisibility(View.GONE);
        }
        tabBar.setTabWidget(tabWidget);
        tabBar.setMoreButton(moreButton);
        tabBar.load();
        // Put showlist handling on hold until after viewport changes
        tabWidget.post(new Runnable() {
			@Override
			public void run() {
				shellController.displayShowList(shows);
			}
		});
    }

	/**
	 * Defaults are set in the constructor. updateThemeValues replaces each value with its theme
	 * variable or resets it to the default, and changes nothing when there are no theme variables
	 * at all.
	 */
	protected class ShellTabBar extends PagerTabBar {
        private static final String BG_DEFAULT = "#fffa9f07";
        private static final String FG_DEFAULT = "#ff80f8c6";
        private static final String HIGHLIGHT_DEFAULT = "#ffff0095";
        private static final int HEIGHT_DEFAULT = 49;
        
        public ShellTabBar(Context context, PagerTabController controller, List<Tab> tabList) {
            super(context, controller, tabList);
            height = Utils.dpToPx(activity, HEIGHT_DEFAULT);
            bgColor = Color.parseColor(BG_DEFAULT);
            fgColor = Color.parseColor(FG_DEFAULT);
            highlight = Color.parseColor(HIGHLIGHT_DEFAULT);
        }
        
        @Override
        protected void updateThemeValues() {
			Map<String,ThemeVariable> themeVariables = SyncEngine.getThemeVariables(activity);
			if (themeVariables != null) {
                if(themeVariables.containsKey("msa-light-tab-bar-bg")) {
                    bgColor = Color.parseColor(themeVariables.get("msa-light-tab-bar-bg").value);
                } else {
                    bgColor = Color.parseColor(BG_DEFAULT);
                }
                if(themeVariables.containsKey("msa-light-tab-bar-fg")) {
                    fgColor = Color.parseColor(themeVariables.get("msa-light-tab-bar-fg").value);
                } else {
                    fgColor = Color.parseColor(FG_DEFAULT);
                }
                if(themeVariables.containsKey("msa-tab-bar-highlight")) {
                    highlight = Color.parseColor(themeVariables.get("msa-tab-bar-highlight").value);
                } else {
                    highlight = Color.parseColor(HIGHLIGHT_DEFAULT);
                }
                if(themeVariables.containsKey("msa-tab-bar-height")) {
                    // The height variable must hold an integer string in dp; a value such as
                    // "49.5" makes Integer.valueOf throw.
                    height = Utils.dpToPx(activity, Integer.valueOf(themeVariables.get("msa-tab-bar-height").value));
                } else {
                    height = Utils.dpToPx(activity, HEIGHT_DEFAULT);
                }
            }
        }
    }

	/**
	 * Shows the progress dialog with the activity's default spinny.
	 * 
	 */
	private void showProgressDialog() {
		this.showProgressDialog(null, null);
	}
	
	/**
	 * Shows the progress dialog and cancels the task if the user hits cancel.
	 * Reuses the existing dialog if one was already created.
	 * 
	 * @param refreshTask The AsyncTask that was performing the background refresh
	 * @param splashScreen If the splash screen was requested it's dialog will be passed in here for cancellations
	 */
	private void showProgressDialog(final AsyncTask refreshTask, final Dialog splashScreen) {
		// Progress dialog.
		try {
			// Once created, the dialog keeps the cancel listener from its first creation, so task
			// and splash arguments from later calls are not attached.
			if(this.progressDialog != null) {
				if(!progressDialog.isShowing()) {
					progressDialog.show();
				}
			}
			else {
				// The dialog is indeterminate and cancelable, so backing out of it runs the
				// listener below.
				progressDialog = ProgressDialog.show(this.activity, ShellUtils.localizeString(this.activity, "Syncing"), ShellUtils.localizeString(this.activity, "Please Wait"), true, true, 
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								if (refreshTask != null && !refreshTask.isCancelled()) {
									refreshTask.cancel(true);
								}
								if (splashScreen != null && splashScreen.isShowing()) {
									splashScreen.dismiss();
								}
								// Cancelling clears the flag and asks the controller to display a
								// null show list.
								refreshInProgress = false;

								shellController.displayShowList(null);
							}
						});
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			Rollbar.reportException(ex);
		}
	}

	/**
	 * Checks whether an app update is available and prompts the user, otherwise
	 * starts the refresh.
	 * 
	 */
	private void doVersionCheck() {
		// A required update gives a dialog that cannot be dismissed, and both of its buttons
		// finish the activity. An optional update lets "Not Now" continue into startRefresh.
		if (ShellUtils.isUpdateAvailable(this.activity)) {
			if (ShellUtils.isUpdateRequired(this.activity)) {
				// User Must update
				AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
				builder.setTitle(SyncEngine.localizeString(this.activity, "updateRequiredTitle", "An update is required"));
				builder.setMessage(SyncEngine.localizeString(this.activity, "updateRequiredMessage", 
				"An update to this application is required and available in the Market. Click Download to view the update inside of the Market"));
				builder.setPositiveButton(SyncEngine.localizeString(this.activity, "Download"), new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int id) {
		        		// With market access the store is searched by package name; otherwise the
		        		// app's page on the sync server is opened, built from the server URL and
		        		// slug.
		        		if (SyncEngine.checkIfMarketAccess(activity)) {
		        			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=pname:" + activity.getPackageName()));
		        			dialog.dismiss();
		        			startActivity(i);
		        			activity.finish();
		        		} else {
		        			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + SyncEngine.getServerUrl(activity) + "/" + SyncEngine.slug(activity) + "/android"));
		        			dialog.dismiss();
		        			startActivity(i);
		        			activity.finish();
		        		}
		        	}
		        });
				builder.setNegativeButton(SyncEngine.localizeString(this.activity, "Not Now"), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						
						// The update is required, so close the Activity.
						activity.finish();
					}
				});
				builder.setCancelable(false);
				AlertDialog dlg = builder.create();
				dlg.show();
			} else {
				// User May Update
				AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
				builder.setTitle(SyncEngine.localizeString(this.activity, "updatedAvailableTitle", "An update is available"));
				builder.setMessage(SyncEngine.localizeString(this.activity, "updateAvailableMessage", 
				"An update to this application is available in the Market. Click Download to view the update inside of the Market"));
				builder.setPositiveButton(SyncEngine.localizeString(this.activity, "Download"), new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int id) {
	        			if (SyncEngine.checkIfMarketAccess(activity)) {
	        				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=pname:" + activity.getPackageName()));
	        				startActivity(i);
	        				activity.finish();
	        			} else {
	        				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + SyncEngine.getServerUrl(activity) + "/" + SyncEngine.slug(activity) + "/android"));
	        				startActivity(i);
	        				activity.finish();
	        			}
		        	}
		        });
				builder.setNegativeButton(SyncEngine.localizeString(this.activity, "Not Now"), new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int id) {        		
		        		startRefresh();
		        		dialog.cancel();
		        	}
				});
				builder.setCancelable(false);
				AlertDialog dlg = builder.create();
				dlg.show();
			}
		} else {
			this.startRefresh();
		}
	}
	
	/**
	 * Checks the last sync time against the forced sync hours to determine if it is time for a full sync.
	 * 
	 */
	private boolean syncTimeElasped() {
		final Date now = new Date();
		// forcedSyncHours (default 8) is cast to long before scaling, so 1.5 counts as one hour.
		// With 8 hours, 28800000 ms are added to lastSync, and the sync is due once the current
		// time passes that sum.
		Long syncTime = this.prefs.getLong("lastSync", 0) + ((long) SyncEngine.positiveFloatNamed(this.activity, "forcedSyncHours", 8) * 60L * 60L * 1000L);
		return syncTime.longValue() < now.getTime();
	}
	
	/**
	 * Internet is required, inform the user they must have inet for initial launch of
	 * the shell.
	 * 
	 */
	private void showInetRequiredError() {
		// Unlike the update dialogs these strings are not localized; OK closes the activity.
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle("Internet is required to initialize this app");
		b.setMessage("An error has occurred downloading data for this app. This app requires internet connectivity on the first launch to download the data for the show. Please check your connectivity and try launching the application again.");
		b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// close the activity
				activity.finish();
			}
		});
		b.show();
	}
	
	/**
	 * Sets the static flag that the next startRefresh of any ShellFragment instance reads and
	 * clears.
	 */
	public static void setRefreshRequested() {
		ShellFragment.refreshRequested = true;
	}
	
}
