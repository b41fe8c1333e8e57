package com.talnora.android.followme;

import android.os.Bundle;
import android.os.Handler;

/**
 * An audience-response page for the schedule in the "scheduleId" argument. While resumed it polls
 * the show server every Ars.POLLING_TIMER ms; each answer goes to onPollComplete.
 */
public abstract class ArsTemplateFragment extends FMTemplateFragment implements Ars.ArsPollListener {

	/** serverId of the schedule. */
	protected String scheduleId;
	private Handler pollHandler;

	private final Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			// false: without a connection the listener gets Ars.NO_NETWORK_CONNECTION instead of a dialog.
			Ars.pollServer(activity, ArsTemplateFragment.this, scheduleId, false);
			pollHandler.postDelayed(this, Ars.POLLING_TIMER);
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
		pollHandler = new Handler();
		pollHandler.post(pollTask);
	}

	@Override
	public void onPause() {
		pollHandler.removeCallbacks(pollTask);
		super.onPause();
	}
}
