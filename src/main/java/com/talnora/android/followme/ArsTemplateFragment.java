/*
 * Base class for audience-response pages that poll the server for one schedule while they are
 * visible. onCreate reads the schedule id. onResume starts a poll task that reschedules itself on
 * a main-thread Handler, and onPause removes it. pollListener wraps each result, so subclasses
 * always receive a non-null JSON object.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.os.Handler;

import org.json.JSONObject;

/**
 * An audience-response page for the schedule in the "scheduleId" argument. While resumed it polls
 * the show server every Ars.POLLING_TIMER ms; each answer goes to onPollComplete, always with a
 * JSON object: a poll that brought none (offline, timeout, HTTP error) arrives as
 * Ars.NO_NETWORK_CONNECTION with an empty object.
 */
public abstract class ArsTemplateFragment extends FMTemplateFragment implements Ars.ArsPollListener {

	/** serverId of the schedule. */
	protected String scheduleId;
	private Handler pollHandler;

	private final Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			// false: without a connection the listener gets Ars.NO_NETWORK_CONNECTION instead of a dialog.
			Ars.pollServer(activity, pollListener, scheduleId, false);
			// Rescheduling after each poll keeps exactly one run pending, so a single
			// removeCallbacks ends the loop.
			pollHandler.postDelayed(this, Ars.POLLING_TIMER);
		}
	};

	private final Ars.ArsPollListener pollListener = new Ars.ArsPollListener() {
		@Override
		public void onPollComplete(String status, JSONObject data) {
			if (data == null) {
				ArsTemplateFragment.this.onPollComplete(Ars.NO_NETWORK_CONNECTION, new JSONObject());
			} else {
				ArsTemplateFragment.this.onPollComplete(status, data);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scheduleId = getArguments().getString("scheduleId");
	}

	@Override
	public void onResume() {
		super.onResume();
		// The Handler is created in onResume on the main thread, so pollTask and the listener
		// calls run there.
		pollHandler = new Handler();
		if (!isHidden()) { // a hidden page polls once shown again
			pollHandler.post(pollTask);
		}
	}

	@Override
	public void onPause() {
		// Drops the pending poll, so nothing polls while the page is paused.
		pollHandler.removeCallbacks(pollTask);
		super.onPause();
	}
}
