/*
 * Hosts the app's screens. It starts with a root ScreenRendererFragment and may then open a show
 * link over it. onCreate builds the root only on a fresh start. onRestart decides whether a return
 * to the app shows LaunchScreen, using up the one-time skip flags. reloadDashboard sends a local
 * broadcast that ScreenRendererFragment listens for.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The app's main activity after LaunchScreen: the screen host. It opens with the show's screen
 * named by the extra "name" (the "dashboard") and shows every screen opened from there. Extras:
 * "disableSplash" (no splash screen on the next return), "uri" (a show link to open over the
 * first screen, see FMUriLauncher). It starts the beacon monitoring, whose alerts its dashboard lists.
 */
public class ScreenRendererActivity extends FMPanesActivity {

	/** Local broadcast on which a shown dashboard renders again. */
	static final String RELOAD_DASHBOARD = "reloadDashboard";

	/** Renders the dashboard again (e.g. after a beacon alert changed); callable from any context. */
	public static void reloadDashboard(Context ctx) {
		// A local broadcast reaches only receivers registered inside this app's process.
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(RELOAD_DASHBOARD));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FMApplication.startMonitoringBeacons(this); // region entries raise their alerts on this host's screens
		// On a restore the fragment manager brings the saved fragments back, so adding the root
		// again would duplicate it.
		if (savedInstanceState == null) {
			TimedDualPaneActivity.splashScreenDisabled = getIntent().getBooleanExtra("disableSplash", false);
			String name = getIntent().getStringExtra("name");
			ScreenRendererFragment screen = new ScreenRendererFragment();
			Bundle args = new Bundle();
			args.putString("name", name != null ? name : "dashboard");
			// "root" makes the fragment hide its back button.
			args.putBoolean("root", true);
			screen.setArguments(args);
			addFragment(null, screen);
			// Runs the add at once, so the root fragment is attached before launchUri uses it as
			// the previous screen.
			getSupportFragmentManager().executePendingTransactions();

			String uri = getIntent().getStringExtra("uri");
			if (uri != null) {
				PanesURILauncher.launchUri(this, Uri.parse(uri), screen);
			}
		}
	}

	/** Set before leaving for an outside app (a PDF viewer...): the return shows no splash screen. */
	public void disableSplashScreen() {
		TimedDualPaneActivity.splashScreenDisabled = true;
	}

	/**
	 * Back in the app from elsewhere: the splash screen, LaunchScreen (the sponsor graphic and the
	 * update check; it reopens the dashboard), unless it was disabled for this return.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
		// Both the static flag and the stored preference skip the splash screen once, and both are
		// cleared here whichever one was set.
		if (TimedDualPaneActivity.splashScreenDisabled || prefs.getBoolean("skipSplashScreen", false)) {
			TimedDualPaneActivity.splashScreenDisabled = false;
			prefs.edit().putBoolean("skipSplashScreen", false).commit();
		} else {
			startActivity(new Intent(this, LaunchScreen.class));
		}
	}
}
