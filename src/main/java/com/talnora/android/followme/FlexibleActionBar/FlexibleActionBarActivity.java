/*
 * Removes the window title before the panes layout is built, which leaves the top of each screen
 * to its fragment's own bar.
 */
package com.talnora.android.followme.FlexibleActionBar;

import android.os.Bundle;
import android.view.Window;

import com.mapsaurus.paneslayout.PanesActivity;

/**
 * A panes activity without the platform title bar: each screen fragment draws its own
 * FlexibleActionBar (title, back button and menu items) at the top of its view.
 */
public class FlexibleActionBarActivity extends PanesActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before PanesActivity sets the content view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// From here on PanesActivity builds its layout in a window that has no title.
		super.onCreate(savedInstanceState);
	}
}
