/*
 * Stand-in for com.mapsaurus.paneslayout.PanesActivity, an outside library that no registry
 * serves. Small replacement written from this app's calls only: one content pane.
 */
package com.mapsaurus.paneslayout;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

/**
 * Shows every added fragment in a single content pane. Each fragment added on top of another goes
 * on the back stack and the earlier one is hidden, not destroyed, so Back shows it again as it was.
 */
public class PanesActivity extends FragmentActivity implements FragmentLauncher {
	/** Fixed, so fragments restored after a configuration change find their pane again. */
	private static final int CONTENT_PANE_ID = 0x00ca0001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout contentPane = new FrameLayout(this);
		contentPane.setId(CONTENT_PANE_ID);
		setContentView(contentPane);
	}

	/**
	 * prevFragment is the fragment the new one was opened from; with one pane the new fragment
	 * always covers whatever the pane shows, which is hidden and kept with its view. The first
	 * fragment is not put on the back stack.
	 */
	public void addFragment(Fragment prevFragment, Fragment newFragment) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment shown = fm.findFragmentById(CONTENT_PANE_ID);
		if (shown != null) {
			ft.hide(shown);
			ft.addToBackStack(null);
		}
		ft.add(CONTENT_PANE_ID, newFragment);
		ft.commit();
	}
}
