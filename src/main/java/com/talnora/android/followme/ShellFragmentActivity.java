/*
 * Hosts the shell screen of a group app and passes the starting intent's extras on as the shell's
 * arguments.
 */
package com.talnora.android.followme;

import android.os.Bundle;

/**
 * The activity of a group (slug) app before a show is chosen: it shows the shell (ShellFragment),
 * which gets the starting intent's extras (e.g. shellRefresh) as its arguments.
 */
public class ShellFragmentActivity extends FMPanesActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a configuration change the fragment manager restores the shell itself.
		if (savedInstanceState == null) {
			ShellFragment shell = new ShellFragment();
			// getExtras can be null, and then the shell gets no arguments.
			shell.setArguments(getIntent().getExtras());
			addFragment(null, shell);
		}
	}
}
