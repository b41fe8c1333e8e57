/*
 * Base class for the pages of a pager. Each page builds its view lazily through initView and
 * refreshes through update and onShow. It reaches the hosting screen, including its context, only
 * through its ParentController.
 */
package com.talnora.android.followme.Pager;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a PagerTabController. Its view is built once, on first display, and then reused.
 */
public abstract class Page {

	/** The screen that hosts the pager; pages reach the app through it. */
	public interface ParentController {
		FragmentActivity getActivity();
		Context getContext();
		void updateActionBar(String title);
		void launchFragment(Fragment fragment);
		void launchActivity(Intent intent);
		void handleUrl(String url);
	}

	protected ParentController mParentController;
	private View mView;

	public Page(ParentController parentController) {
		mParentController = parentController;
	}

	public Context getContext() {
		return mParentController.getContext();
	}

	public View getView(Context ctx) {
		// Built once, with the context of the first call; later calls return the same view
		// whatever context they pass.
		if (mView == null) {
			mView = initView(ctx);
		}
		return mView;
	}

	protected abstract View initView(Context ctx);

	/** Refreshes the page's content, e.g. after the host resumed. */
	public abstract void update();

	/** Called when the page becomes the one the pager shows. */
	public abstract void onShow();

	/** The action bar items this page adds; none by default. */
	protected List<View> populateMenuItems() {
		return new ArrayList<View>();
	}

	public void updateMenuItems(List<View> menuItems) {
		// Appends to the list it is given rather than replacing its contents.
		menuItems.addAll(populateMenuItems());
	}
}
