/*
 * Sets up a sidebar screen's navigation bar in one constructor call. It shows the bar and its
 * title, and shows a back button unless the screen is the root; the object keeps no state of its
 * own.
 */
package com.talnora.android.followme;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.talnora.android.followme.orshow.R;

/**
 * The navigation bar of a screen shown inside the message center sidebar (the
 * R.id.message_center_navbar view): its title (R.id.tvTitle) and, below the sidebar's first
 * screen, a back button (R.id.back) that returns to the previous sidebar screen.
 */
public class MessageCenterNav {

	public MessageCenterNav(final Fragment fragment, View navBar, String title, boolean isRoot) {
		navBar.setVisibility(View.VISIBLE);
		((TextView) navBar.findViewById(R.id.tvTitle)).setText(title);
		View back = navBar.findViewById(R.id.back);
		back.setVisibility(isRoot ? View.GONE : View.VISIBLE);
		// The listener is installed even when the button is hidden. A click pops the top entry off
		// the back stack of the fragment's manager.
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment.getFragmentManager().popBackStack();
			}
		});
	}
}
