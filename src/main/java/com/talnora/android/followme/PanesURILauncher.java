package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;

import java.util.HashMap;

/**
 * Turns the show's links, SyncEngine.urlscheme + "://host?params" (or the show abbreviation as
 * scheme, as EventDetailFragment builds its buttons), into the app's screens, shown in the screen
 * host (a PanesActivity such as ScreenRendererActivity). Web links open in the browser and mailto:
 * links in the mail app; a link no screen handles is logged and does nothing.
 */
public class PanesURILauncher {
	private static final String TAG = "PanesURILauncher";

	public static void launchUri(Activity activity, Uri uri, Fragment callerFragment) {
		launchUri(activity, uri, callerFragment, 0);
	}

	/** paneId: a view of activity that shows the screen instead of the host's panes (0: the panes). */
	static void launchUri(Activity activity, Uri uri, Fragment callerFragment, int paneId) {
		if (!isAppLink(activity, uri)) {
			openOutside(activity, uri);
			return;
		}
		String host = uri.getHost() != null ? uri.getHost() : "";
		HashMap<String, String> params = Utils.getUriParameters(activity, uri);
		Fragment screen = null;

		// The one place that maps each host to its screen: each new screen adds its host here.
		if ("dashboard".equals(host)) {
			screen = screenRenderer("dashboard");
		} else if ("screen".equals(host) && params.get("name") != null) {
			screen = screenRenderer(params.get("name"));
		}

		if (screen != null) {
			show(activity, screen, callerFragment, paneId);
		} else {
			Log.w(TAG, "No screen for " + uri);
		}
	}

	/** Shows fragment after prev in the screen host; other activities cannot show it. */
	public static void launchFragment(Activity activity, Fragment fragment, Fragment prev) {
		if (activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(prev, fragment);
		} else {
			Log.w(TAG, "No screen host to show " + fragment.getClass().getSimpleName());
		}
	}

	/** A link of the show's own scheme, i.e. one that names an app screen. */
	static boolean isAppLink(Context ctx, Uri uri) {
		String scheme = uri.getScheme();
		return scheme != null && (scheme.equalsIgnoreCase(SyncEngine.urlscheme(ctx))
				|| scheme.equalsIgnoreCase(SyncEngine.abbreviation(ctx)));
	}

	/**
	 * http(s) links open in the browser, mailto: in the mail app; the return to the app then shows
	 * no splash screen. Any other link is logged.
	 */
	static void openOutside(Context ctx, Uri uri) {
		String scheme = uri.getScheme();
		Intent i;
		if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
			i = new Intent(Intent.ACTION_VIEW, uri);
		} else if ("mailto".equalsIgnoreCase(scheme)) {
			i = new Intent(Intent.ACTION_SENDTO, uri);
		} else {
			Log.w(TAG, "No screen for " + uri);
			return;
		}
		if (!(ctx instanceof Activity)) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		TimedDualPaneActivity.splashScreenDisabled = true;
		ctx.startActivity(i);
	}

	private static Fragment screenRenderer(String name) {
		Fragment f = new ScreenRendererFragment();
		Bundle args = new Bundle();
		args.putString("name", name);
		f.setArguments(args);
		return f;
	}

	private static void show(Activity activity, Fragment screen, Fragment prev, int paneId) {
		if (paneId != 0 && activity instanceof FragmentActivity) {
			((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
					.replace(paneId, screen).addToBackStack(null).commit();
		} else {
			launchFragment(activity, screen, prev);
		}
	}
}
