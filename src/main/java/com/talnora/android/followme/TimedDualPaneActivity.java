/*
 * Builds each activity's window in code as a horizontal row: a wrap-width menu frame, a weighted
 * content frame, and a weighted secondary frame shown only on panes tablets. setContentView(int)
 * is routed into the content frame, so subclass layouts keep the other frames around them.
 * onResume opens a timed action named by the class's simple name and onPause closes it. The timing
 * flag pairs every stop with an earlier start, even if logResumes changes in between.
 */
package com.talnora.android.followme;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talnora.android.followme.orshow.R;

/**
 * Base of the app's full-screen activities. Its window holds three frames side by side: the menu
 * (R.id.menu_frame), the content (R.id.activity_content_wrapper), which setContentView fills, and
 * on panes tablets a secondary pane (R.id.activity_secondary_content_wrapper). Each visit is timed
 * under the activity's class name unless logResumes is turned off.
 */
public class TimedDualPaneActivity extends FragmentActivity {

	/**
	 * Set by disableSplashScreen (here or from a screen fragment) before the user leaves for an
	 * outside app; the activity that shows the splash screen on return skips it and clears this.
	 */
	protected static boolean splashScreenDisabled = false;

	/** The platform action bar, or null when the window has none. */
	protected ActionBar actionBar;
	/** The starting intent's extras, or null. */
	protected Bundle extras;
	/**
	 * Read in each onResume; a subclass sets it to false before then to keep its visits out of the
	 * timing log.
	 */
	protected boolean logResumes = true;

	private LinearLayout content;
	/**
	 * True only between a start in onResume and the matching stop in onPause, so a pause after an
	 * unlogged resume records nothing.
	 */
	private boolean timing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		extras = getIntent().getExtras();
		actionBar = getActionBar();

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.HORIZONTAL);

		FrameLayout menu = new FrameLayout(this);
		menu.setId(R.id.menu_frame);
		root.addView(menu, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

		content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setId(R.id.activity_content_wrapper);
		// Width 0 with weight 1 makes content and secondary split the width left by the menu
		// equally; when secondary is GONE, content takes all of it.
		root.addView(content, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

		FrameLayout secondary = new FrameLayout(this);
		secondary.setId(R.id.activity_secondary_content_wrapper);
		secondary.setVisibility(Utils.isPanesTablet(this) ? View.VISIBLE : View.GONE);
		root.addView(secondary, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

		// content is null until this point, so subclasses must call setContentView(int) only after
		// this onCreate has run.
		super.setContentView(root);
	}

	/** Fills the content frame; the menu and secondary frames stay. */
	@Override
	public void setContentView(int layoutResID) {
		// Clearing first makes a second call replace the earlier layout instead of stacking it
		// underneath.
		content.removeAllViews();
		getLayoutInflater().inflate(layoutResID, content, true);
	}

	/** The id of the secondary pane, where launched content goes on panes tablets. */
	public int getSecondaryId() {
		return R.id.activity_secondary_content_wrapper;
	}

	public void disableSplashScreen() {
		splashScreenDisabled = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (logResumes) {
			UserDatabase.timeAction(this, getClass().getSimpleName(), null, null);
			timing = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (timing) {
			UserDatabase.stopTimingAction(this, getClass().getSimpleName(), null, null);
			timing = false;
		}
	}
}
