/*
 * Base fragment for the app's screens. onAttach captures the activity and application context, and
 * the four-argument onCreateView wraps the subclass layout in a vertical column under a
 * FlexibleActionBar. Resume, pause and hidden changes drive both the timed action and the
 * menu-item rebuild. Two flags are shared: resumed records whether the screen is visibly running,
 * and timing records whether a timed action is open, so every start has one stop. Launching goes
 * through the hosting PanesActivity, and Back goes through the activity's support fragment
 * manager.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBar;
import com.talnora.android.followme.Template.Template;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens. It times how long the screen is shown (UserDatabase timed actions),
 * puts a FlexibleActionBar with the screen's title and menu items above the screen's layout, and
 * launches further screens through the hosting PanesActivity.
 */
public class TimedFragment extends Fragment {

	/** Set on attach; used by speakText, which is static. */
	private static Context appContext;

	/**
	 * Null before onAttach; the bar, help, launch and keyboard calls all read it.
	 */
	protected FragmentActivity activity;
	/** The screen's view: its action bar above the layout given to onCreateView. */
	protected View parentView;
	protected String fragmentTag;
	protected HelpManager helpManager;
	/** The bar this screen writes its title and menu items into. */
	protected FlexibleActionBar defaultBar;
	/** The bar strip of this screen, for showing, hiding and coloring it. */
	protected FlexibleActionBar actionBar;
	/** When false the bar shows no back button (e.g. a host's first screen). */
	protected boolean enableBackButton = true;
	/** Whether a multi-pane host may show this screen in its left pane; one pane shows all. */
	protected boolean leftPaneFragment = true;
	/**
	 * Replaced by a fresh list on every rebuild, which runs on each visible resume.
	 */
	protected List<View> actionbarMenuItems = new ArrayList<View>();

	private boolean customBackground = true;
	private boolean useActiveFragmentMenuOnly = false;
	/**
	 * Kept so a title set before onCreateView is still applied when the bar is built.
	 */
	private String actionBarTitle;
	private String timedAction;
	/**
	 * May be null; the action is timed with whatever id is current when it starts.
	 */
	private String timedId;
	private boolean timing = false;
	/**
	 * Unlike isResumed(), this stays false while the host keeps the screen hidden.
	 */
	private boolean resumed = false;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = getActivity();
		// Stores the application context rather than the activity, so the static field does not
		// hold a screen's activity; each attach overwrites it with the same application context.
		appContext = context.getApplicationContext();
		helpManager = new HelpManager(activity);
	}

	/**
	 * Inflates the screen's layout under its action bar and sets parentView, which it returns.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);

		defaultBar = new FlexibleActionBar(activity);
		// Both fields point to the same bar here.
		actionBar = defaultBar;
		if (enableBackButton) {
			defaultBar.setBackButton(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed(false);
				}
			});
		}
		if (actionBarTitle != null) {
			defaultBar.setTitle(actionBarTitle);
		}
		root.addView(defaultBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// attachToRoot is false, so the view is added below with weighted params that give it all
		// the height left under the bar.
		View content = inflater.inflate(layoutId, root, false);
		root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		// The theme's page background shows behind the screen (web views are transparent).
		ThemeVariable background = customBackground ? SyncEngine.getThemeVariable(activity, "background-color") : null;
		if (background != null) {
			// Color.parseColor throws IllegalArgumentException for a value it cannot read, so the
			// theme value must be a color string it accepts.
			root.setBackgroundColor(Color.parseColor(background.value));
		}

		parentView = root;
		return parentView;
	}

	/** The screen keeps a plain background instead of the theme's (before or after onCreateView). */
	protected void disableCustomBackground() {
		// Clearing the flag before onCreateView keeps the theme color from being applied; after
		// onCreateView, the color already set is removed.
		customBackground = false;
		if (parentView != null) {
			parentView.setBackgroundDrawable(null);
		}
	}

	public View findViewById(int id) {
		// parentView is null until onCreateView, so calling this earlier throws
		// NullPointerException.
		return parentView.findViewById(id);
	}

	/** Shows rows as plain text rows of the layout's list (android.R.id.list); taps go to listener. */
	protected void setListRows(List<String> rows, AdapterView.OnItemClickListener listener) {
		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
		lv.setOnItemClickListener(listener);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isHidden()) {
			return; // the host resumes its hidden screens too: they stay paused until shown (onHiddenChanged)
		}
		// Set only for a visible screen, so setTimedAction and isActiveFragment treat a hidden
		// screen as away.
		resumed = true;
		startTiming();
		// The menu is rebuilt every time the screen becomes visible, so its items reflect the
		// current state.
		rebuildActionBarMenuItems();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Safe to reach twice in a row, because stopTiming does nothing when no action is open.
		resumed = false;
		stopTiming();
	}

	/**
	 * A screen the host hides under the next one (PanesActivity keeps it, view and all) pauses
	 * there, and resumes when Back shows it again.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// isResumed() is the lifecycle state, still true while hidden, so only hide and show
		// changes of a lifecycle-resumed screen reach these calls.
		if (isResumed()) {
			if (hidden) {
				onPause();
			} else {
				onResume();
			}
		}
	}

	// Timing: the action runs from resume to pause, under the latest action name and id.

	public void setTimedAction(String action) {
		// Stops under the old name first, then restarts only while resumed. Renaming "List" to
		// "Detail" on a visible screen closes "List" and opens "Detail"; on a paused screen it
		// just records the new name for the next resume.
		stopTiming();
		timedAction = action;
		if (resumed) {
			startTiming();
		}
	}

	public void setTimedId(String id) {
		stopTiming();
		timedId = id;
		if (resumed) {
			startTiming();
		}
	}

	public String getTimedAction() {
		return timedAction;
	}

	private void startTiming() {
		// A null action name means the screen is never timed.
		if (!timing && timedAction != null) {
			UserDatabase.timeAction(activity, timedAction, timedId, null);
			timing = true;
		}
	}

	private void stopTiming() {
		if (timing) {
			UserDatabase.stopTimingAction(activity, timedAction, timedId, null);
			timing = false;
		}
	}

	/** May be called from any thread; the bar is updated on the UI thread. */
	public void setActionBarTitle(final String title) {
		// Stored before the UI-thread post, so onCreateView applies it if the bar does not exist
		// yet.
		actionBarTitle = title;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// defaultBar is null until onCreateView has run.
				if (defaultBar != null) {
					defaultBar.setTitle(title);
				}
			}
		});
	}

	// Action bar menu: subclasses add their item views in populateActionBarMenuItems.

	protected void populateActionBarMenuItems(List<View> menuItems) {
	}

	protected void removeMenuItems() {
		if (defaultBar != null) {
			defaultBar.removeMenuItems();
		}
	}

	protected void setMenuItems() {
		// With useActiveFragmentMenuOnly set, a hidden or paused screen ends up with an empty bar,
		// because removeMenuItems ran first.
		if (defaultBar != null && (!useActiveFragmentMenuOnly || isActiveFragment())) {
			defaultBar.setMenuItems(actionbarMenuItems);
		}
	}

	public void rebuildActionBarMenuItems() {
		// Order matters: old items leave the bar before the list is replaced and refilled, so
		// stale views never stay beside new ones.
		removeMenuItems();
		actionbarMenuItems = new ArrayList<View>();
		populateActionBarMenuItems(actionbarMenuItems);
		setMenuItems();
	}

	public void updateActionBarMenu() {
		rebuildActionBarMenuItems();
	}

	/** When true, the menu items are shown only while this screen is the active one. */
	public void setUseActiveFragmentMenuOnly(boolean activeOnly) {
		useActiveFragmentMenuOnly = activeOnly;
	}

	// Screens and panes

	public void addFragment(Fragment fragment) {
		addFragment(getCurrentFragment(), fragment);
	}

	/** Shows fragment after prevFragment; only a FragmentLauncher host can show it. */
	public void addFragment(Fragment prevFragment, Fragment fragment) {
		if (activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(prevFragment, fragment);
		}
	}

	/**
	 * Back, from the bar's back button (false) or from the host's hardware Back (true): returns to
	 * the previous screen, or closes the activity on its first screen.
	 */
	public void onBackPressed(boolean hardwarePressed) {
		FragmentManager fm = activity.getSupportFragmentManager();
		// Pops one entry when the back stack has any, otherwise closes the activity;
		// hardwarePressed does not change the result here.
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		} else {
			activity.finish();
		}
	}

	public void popLastFragment() {
		activity.getSupportFragmentManager().popBackStack();
	}

	/** The screen to launch from: this one, or the screen it is nested in. */
	public Fragment getCurrentFragment() {
		// A nested child fragment launches from its outer screen, so the new screen follows the
		// outer screen in the panes.
		return getParentFragment() != null ? getParentFragment() : this;
	}

	/** True while this screen is resumed and not hidden. */
	public boolean isActiveFragment() {
		return resumed && isAdded() && !isHidden();
	}

	public boolean isPanesTablet() {
		return Utils.isPanesTablet(activity);
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses parentView's window token, so it needs the view created and attached.
		imm.hideSoftInputFromWindow(parentView.getWindowToken(), 0);
	}

	/** The next return to the app (e.g. from an outside viewer) shows no splash screen. */
	public void disableSplashScreen() {
		TimedDualPaneActivity.splashScreenDisabled = true;
	}

	/** Announces text to the user through the accessibility service (TalkBack) when it is on. */
	public static void speakText(String text) {
		// appContext is set only by onAttach, so this must not run before any screen has attached.
		AccessibilityManager am = (AccessibilityManager) appContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
		if (am.isEnabled()) {
			AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
			event.getText().add(text);
			am.sendAccessibilityEvent(event);
		}
	}

	/**
	 * Contextual help: the first time a screen triggers one of its help templates
	 * ("ch_tmpl_..."), the theme's template of that name is shown in a dialog. Themes without
	 * the template show nothing. Shown names are kept in the "ContextualHelp" preferences.
	 */
	public static class HelpManager {
		private final Activity activity;

		HelpManager(Activity activity) {
			this.activity = activity;
		}

		public void trigger(String templateName) {
			// A private preferences file keyed by template name, where true means the help was
			// already shown.
			SharedPreferences prefs = activity.getSharedPreferences("ContextualHelp", Context.MODE_PRIVATE);
			String html = SyncEngine.getThemeTemplate(activity, templateName);
			// Returns early when the help was already shown, or when the theme has no or empty
			// HTML for it. In the missing case nothing is written, so a later trigger checks
			// again.
			if (prefs.getBoolean(templateName, false) || html == null || html.length() == 0) {
				return;
			}
			Template tpl = FMTemplateTheme.getTemplate(activity, null, templateName, null);
			if (tpl == null) {
				return;
			}
			// The "main" block must be parsed before out() yields the page HTML.
			tpl.parse("main");
			WebView webView = new WebView(activity);
			webView.loadDataWithBaseURL(null, tpl.out(), "text/html", "UTF-8", null);
			new AlertDialog.Builder(activity).setView(webView).setPositiveButton(SyncEngine.localizeString(activity, "OK"), null).show();
			// The flag is written only after the dialog has been shown, so help that returned
			// early above is never marked as seen.
			prefs.edit().putBoolean(templateName, true).commit();
		}
	}
}
