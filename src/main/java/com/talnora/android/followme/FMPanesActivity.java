/*
 * Hosts the app's screens and relays changes between them. Each static on... method wraps its
 * arguments in an Intent with a fixed action and sends it through the process-local
 * LocalBroadcastManager, so only receivers registered in this app for that action see it. The back
 * key goes first to whichever TimedFragment reports itself active, and reaches the panes activity
 * only when none does. onOutOfSpace may be called from a background thread, so it posts its toast
 * to the main looper.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;

/**
 * The activity that hosts the app's screens. Its static on... methods tell the open screens about
 * a change through local broadcasts (the action and extras each screen's receiver reads).
 */
public class FMPanesActivity extends FlexibleActionBarActivity {

	/** Hardware Back goes to the active screen first (see TimedFragment.onBackPressed). */
	@Override
	public void onBackPressed() {
		// getFragments lists every fragment the manager holds. The first active TimedFragment
		// found takes the press and the loop stops, so if two are active only the earlier one in
		// the list gets it.
		for (Fragment f : getSupportFragmentManager().getFragments()) {
			if (f instanceof TimedFragment && ((TimedFragment) f).isActiveFragment()) {
				((TimedFragment) f).onBackPressed(true);
				return;
			}
		}
		// No screen claimed the press, so PanesActivity's default handling runs.
		super.onBackPressed();
	}

	private static void broadcast(Context ctx, Intent intent) {
		// Delivery stays in this process, and senders and receivers must agree on the action
		// strings and extra keys written below.
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

	/** "abstractUpdated": abstractId, and fragment, the tag of the screen that toggled it. */
	public static void onAbstractBookmarkToggled(Context ctx, String abstractId, String fragmentTag) {
		broadcast(ctx, new Intent("abstractUpdated").putExtra("abstractId", abstractId).putExtra("fragment", fragmentTag));
	}

	/** "eventUpdated": scheduleId (long). */
	public static void onEventBookmarkToggled(Context ctx, long scheduleId) {
		broadcast(ctx, new Intent("eventUpdated").putExtra("scheduleId", scheduleId));
	}

	/** "eventsDateSelectionChanged": dateSelectionIndex, the day chosen in the other pane. */
	public static void onEventDateSelectionChanged(Context ctx, int selectionIndex) {
		broadcast(ctx, new Intent("eventsDateSelectionChanged").putExtra("dateSelectionIndex", selectionIndex));
	}

	/** "exhibitorUpdated". */
	public static void onExhibitorUpdatedUpdated(Context ctx) {
		broadcast(ctx, new Intent("exhibitorUpdated"));
	}

	/** "personUpdated": serverId. */
	public static void onPersonBookmarkToggled(Context ctx, String serverId) {
		broadcast(ctx, new Intent("personUpdated").putExtra("serverId", serverId));
	}

	/** "productUpdated": serverId. */
	public static void onProductUpdated(Context ctx, String serverId) {
		broadcast(ctx, new Intent("productUpdated").putExtra("serverId", serverId));
	}

	/** Tells the user that a download stopped for lack of storage; callable from any thread. */
	public static void onOutOfSpace(final Context ctx) {
		// A toast must be shown from a thread with a looper; posting to the main looper lets sync
		// or download threads call this. ctx is held until the post runs.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The English sentence is passed as the fallback text for the key outOfSpace.
				Toast.makeText(ctx, SyncEngine.localizeString(ctx, "outOfSpace",
						"There is not enough storage space to finish the download."), Toast.LENGTH_LONG).show();
			}
		});
	}
}
