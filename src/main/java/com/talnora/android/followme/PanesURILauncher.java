/*
 * Sends a URI either to an outside app or to one of the app's screens. launchUri first checks the
 * scheme with isAppLink and passes every other link to openOutside. For app links, the host picks
 * one branch of the chain. A branch either builds a Fragment, usually through withArgs or
 * screenRenderer, or runs an action and returns at once. show then places the fragment: in a given
 * view through a back-stack transaction, or otherwise in the host's panes through launchFragment.
 */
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
import java.util.List;

/**
 * Turns the show's links, SyncEngine.urlscheme + "://host?params" (or the show abbreviation as
 * scheme, as EventDetailFragment builds its buttons), into the app's screens, shown in the screen
 * host (a PanesActivity such as ScreenRendererActivity). Web links open in the browser and mailto:
 * links in the mail app; a link no screen handles is logged and does nothing.
 */
public class PanesURILauncher {
	private static final String TAG = "PanesURILauncher";

	public static void launchUri(Activity activity, Uri uri, Fragment callerFragment) {
		// paneId 0 means the screen goes into the host's panes.
		launchUri(activity, uri, callerFragment, 0);
	}

	/** paneId: a view of activity that shows the screen instead of the host's panes (0: the panes). */
	static void launchUri(Activity activity, Uri uri, Fragment callerFragment, int paneId) {
		if (!isAppLink(activity, uri)) {
			openOutside(activity, uri);
			return;
		}
		// A null host becomes empty, so no branch matches and the link ends in the log line below.
		String host = uri.getHost() != null ? uri.getHost() : "";
		// A parameter missing from the link reads as null. That is why branches that need one test
		// for it; if it is missing, the branch is skipped and a later one may match.
		HashMap<String, String> params = Utils.getUriParameters(activity, uri);
		Fragment screen = null;

		// The one place that maps each host to its screen: each new screen adds its host here.
		if ("dashboard".equals(host)) {
			screen = screenRenderer("dashboard");
		} else if ("screen".equals(host) && params.get("name") != null) {
			screen = screenRenderer(params.get("name"));
		} else if ("events".equals(host)) {
			screen = EventsListFragment.handleEventsFragmentAction(activity, params);
		} else if ("event".equals(host)) {
			screen = EventsListFragment.handleEventFragmentAction(activity, params);
		} else if ("whatsNow".equals(host)) {
			screen = new CurrentEventsFragment();
		} else if ("ars".equals(host)) {
			// An action: opens the live session's audience response, or the list of live sessions.
			Ars.handleArsFragmentAction(activity, callerFragment, params.get("session"));
			return;
		} else if ("places".equals(host)) {
			screen = PlacesListFragment.handlePlacesFragmentAction(activity, params);
		} else if ("map".equals(host) && params.get("map") != null) {
			screen = PlacesListFragment.handleMapFragmentAction(activity, params);
		} else if ("localPlaces".equals(host)) {
			screen = LocalPlacesListFragment.handleLocalPlacesFragmentAction(activity, params);
		} else if ("tour".equals(host) && params.get("tour") != null) {
			// The tour opens on its first stop.
			screen = withArgs(new GuidedTourStopFragment(), "tourId", params.get("tour"));
		} else if ("alert".equals(host)) {
			screen = withArgs(new AlertDetailFragment(), "type", params.get("type"), "serverid", params.get("serverid"));
		} else if ("abstracts".equals(host)) {
			// A locked abstracts feature stays closed: the unlock dialog asks for a code instead.
			if (AbstractsListFragment.areAbstractsUnlocked(activity)) {
				screen = AbstractsListFragment.handleAbstractsAction(activity, params);
			} else {
				AbstractsListFragment.showUnlockDialog(activity);
			}
		} else if ("abstract".equals(host) && params.get("abstract") != null) {
			// One paper by server id, behind the same lock.
			if (AbstractsListFragment.areAbstractsUnlocked(activity)) {
				screen = withArgs(new AbstractDetailFragment(), "serverId", params.get("abstract"));
			} else {
				AbstractsListFragment.showUnlockDialog(activity);
			}
		} else if ("documents".equals(host) || "dailies".equals(host)) {
			// Example: "dailies" without a type gets type "daily", and "documents" without one
			// gets "document"; an explicit type wins in both cases. "category" is added only when
			// it is present.
			screen = withArgs(new ShowDocumentsFragment(), "type", params.get("type") != null ? params.get("type")
					: "dailies".equals(host) ? "daily" : "document", "category", params.get("category"));
		} else if ("downloads".equals(host)) {
			screen = new DownloadsFragment();
		} else if ("globalActivity".equals(host)) {
			screen = new GlobalActivityFeedFragment();
		} else if ("book".equals(host) && params.get("id") != null) {
			screen = new BookFragment();
			Bundle args = new Bundle();
			// The book id is stored as a long, so the parameter must be a decimal number for
			// parseLong.
			args.putLong("id", Long.parseLong(params.get("id")));
			screen.setArguments(args);
		} else if ("web".equals(host) && params.get("url") != null) {
			screen = withArgs(new SimpleWebView(), "url", params.get("url"), "title", params.get("title"));
		} else if ("notes".equals(host)) {
			screen = new GlobalNotesFragment();
		} else if ("search".equals(host)) {
			screen = withArgs(new UniversalSearchFragment(), "query", params.get("query"));
		} else if (("exhibitor".equals(host) || "exhibitors".equals(host)) && params.get("exhibitor") != null) {
			screen = withArgs(new ExhibitorDetailFragment(), "serverId", params.get("exhibitor"));
		} else if ("exhibitors".equals(host)) {
			// category: a categories rowid; the list shows its sub-categories and exhibitors.
			screen = new ExhibitorsListFragment();
			Bundle args = new Bundle();
			if (params.get("category") != null) {
				args.putLong("categoryId", Long.parseLong(params.get("category")));
			}
			screen.setArguments(args);
		} else if ("products".equals(host)) {
			screen = ProductsListFragment.handleProductAction(activity, params);
		} else if ("product".equals(host) && params.get("product") != null) {
			screen = withArgs(new ProductDetailFragment(), "serverId", params.get("product"));
		} else if ("people".equals(host)) {
			screen = PeopleListFragment.handlePeopleFragmentAction(activity);
		} else if ("person".equals(host) && params.get("person") != null) {
			screen = withArgs(new PersonDetailFragment(), "serverId", params.get("person"));
		} else if ("photos".equals(host) && params.get("openPhotoId") != null) {
			// A friend's shared picture (the image of the activity that names it), on the picture screen.
			List<String> urls = Utils.columnValues(UserDatabase.getDatabase(activity).rawQuery("SELECT imageUrl FROM personalActivities "
					+ "WHERE objectType = 'attendeePicture' AND objectId = ? AND imageUrl IS NOT NULL", new String[] { params.get("openPhotoId") }));
			// Only the first matching URL is used. With no row, screen stays null and the link is
			// logged.
			screen = urls.isEmpty() ? null : withArgs(new ProductPictureFragment(), "url", urls.get(0), "title", SyncEngine.localizeString(activity, "Activity Picture Name"));
		} else if ("speaker".equals(host) && params.get("speaker") != null) {
			screen = withArgs(new SpeakerDetailFragment(), "serverId", params.get("speaker"));
		} else if ("friend".equals(host) && params.get("id") != null) {
			screen = withArgs(new FriendDetailFragment(), "serverid", params.get("id"));
		} else if ("friendCode".equals(host)) {
			// An action, not a screen: asks for a friend's code and sends it.
			FriendCodeEntryTask.showEntryDialog(activity);
			return;
		} else if ("speakers".equals(host)) {
			screen = new SpeakerCategoriesFragment();
		} else if ("myProfile".equals(host)) {
			screen = new MyProfileFragment();
		} else if ("onlineProfileLogin".equals(host)) {
			screen = new OPLFragment();
		} else if ("settings".equals(host)) {
			screen = new SettingsListFragment();
		} else if ("emailMsaNotes".equals(host)) {
			// An action, not a screen: mails the notes of every show of the group.
			ShellUtils.emailAllNotes(activity);
			return;
		}

		// Action branches have already returned. A null screen here means no branch matched, a
		// required parameter was missing, a handler gave null, or the abstracts were locked.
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
		// The scheme is compared case-insensitively with both the sync scheme and the show
		// abbreviation. A URI without a scheme is never an app link.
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
		// Starting an activity from a context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(ctx instanceof Activity)) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// Set before leaving, so that ScreenRendererActivity.onRestart skips the splash screen
		// once and clears the flag.
		TimedDualPaneActivity.splashScreenDisabled = true;
		ctx.startActivity(i);
	}

	/** fragment with the given string arguments (name, value, ...; null values are left out). */
	private static Fragment withArgs(Fragment fragment, String... nameValues) {
		Bundle args = new Bundle();
		// Arguments come in pairs read two at a time: the name at i and its value at i+1. Example:
		// withArgs(f, "tourId", "7") stores tourId = "7"; a null value leaves its name out.
		for (int i = 0; i < nameValues.length; i += 2) {
			if (nameValues[i + 1] != null) {
				args.putString(nameValues[i], nameValues[i + 1]);
			}
		}
		fragment.setArguments(args);
		return fragment;
	}

	private static Fragment screenRenderer(String name) {
		Fragment f = new ScreenRendererFragment();
		Bundle args = new Bundle();
		// The name is stored as given. ScreenRendererFragment falls back to the dashboard only
		// when the name is null.
		args.putString("name", name);
		f.setArguments(args);
		return f;
	}

	private static void show(Activity activity, Fragment screen, Fragment prev, int paneId) {
		// With paneId 0, or an activity that is not a FragmentActivity, the screen goes to the
		// host's panes. Otherwise it replaces the content of that view, and the transaction goes
		// on the back stack so Back restores what the view held.
		if (paneId != 0 && activity instanceof FragmentActivity) {
			((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
					.replace(paneId, screen).addToBackStack(null).commit();
		} else {
			launchFragment(activity, screen, prev);
		}
	}
}
