/*
 * Draws the tabs of a PagerTabController into a TabWidget and forwards tab taps, and choices from
 * the more list, to the controller's showPage. The constructor registers the bar with the
 * controller. setTabWidget must be called before load, which rebuilds the views, and selectTab
 * relies on the children that load added.
 */
package com.talnora.android.followme.Pager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talnora.android.followme.FlexibleActionBar.Tab;
import com.talnora.android.followme.Utils;

import java.util.List;

/**
 * The tab row under a PagerTabController's pager. At most MAX_TABS tabs are shown; when there are
 * more, the last slots move behind the more button, which lists them.
 */
public class PagerTabBar {
	private static final int MAX_TABS = 5;

	protected Context context;
	protected PagerTabController controller;
	protected List<Tab> tabList;
	protected TabWidget tabWidget;
	protected ImageView moreButton;

	/** Theme values, set by updateThemeValues: bar height (pixels) and colors. */
	protected int height = LinearLayout.LayoutParams.WRAP_CONTENT;
	protected int bgColor = Color.BLACK;
	protected int fgColor = Color.WHITE;
	protected int highlight = Color.DKGRAY;

	private int visibleCount;

	public PagerTabBar(Context context, PagerTabController controller, List<Tab> tabList) {
		this.context = context;
		this.controller = controller;
		this.tabList = tabList;
		// The controller is given its bar here, so constructing a bar is enough to attach it.
		controller.tabBar = this;
	}

	public void setTabWidget(TabWidget tabWidget) {
		this.tabWidget = tabWidget;
	}

	public void setMoreButton(ImageView moreButton) {
		this.moreButton = moreButton;
	}

	/** Subclasses read their colors and height from the theme here. */
	protected void updateThemeValues() {
	}

	/** Builds the tab views and marks the tab of the page shown. */
	public void load() {
		updateThemeValues();
		// Old tab views are removed first, so calling load again does not add duplicates and child
		// i stays tab i.
		tabWidget.removeAllViews();
		tabWidget.setBackgroundColor(bgColor);
		ViewGroup.LayoutParams barParams = tabWidget.getLayoutParams();
		if (barParams != null) {
			// The height is applied only when the widget already has layout params from its parent
			// layout.
			barParams.height = height;
			tabWidget.setLayoutParams(barParams);
		}

		// More than MAX_TABS tabs leaves a slot for the more button. Seven tabs show four and list
		// the other three under more, while exactly five show all five and hide the button.
		visibleCount = tabList.size() > MAX_TABS ? MAX_TABS - 1 : tabList.size();
		for (int i = 0; i < visibleCount; i++) {
			final Tab tab = tabList.get(i);
			View tabView = createTabView(tab);
			// Zero width with weight 1 shares the bar's width equally among the shown tabs.
			tabWidget.addView(tabView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
			// Set after addView, which installs TabWidget's own listener (it needs a TabHost).
			tabView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					controller.showPage(tab.target);
				}
			});
		}

		if (moreButton != null) {
			moreButton.setVisibility(visibleCount < tabList.size() ? View.VISIBLE : View.GONE);
			moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMoreTabs();
				}
			});
		}
		selectTab(controller.getCurrentTarget());
	}

	private View createTabView(Tab tab) {
		LinearLayout view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setGravity(Gravity.CENTER);

		ImageView icon = new ImageView(context);
		// A resource icon takes precedence over an image path. The path is parsed as a URI and
		// only its path part is loaded from disk; with neither, the icon stays empty.
		if (tab.imageResource != 0) {
			icon.setImageResource(tab.imageResource);
		} else if (tab.imagePath != null) {
			String path = Uri.parse(tab.imagePath).getPath();
			icon.setImageDrawable(path != null ? Drawable.createFromPath(path) : null);
		}
		int iconSize = Utils.dpToPx(context, 24);
		view.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

		TextView caption = new TextView(context);
		caption.setText(tab.caption);
		caption.setTextColor(fgColor);
		caption.setTextSize(11);
		caption.setSingleLine(true);
		view.addView(caption);
		return view;
	}

	private void showMoreTabs() {
		// The list holds the tabs past visibleCount in order, so choice number which maps back to
		// tab visibleCount + which.
		final List<Tab> more = tabList.subList(visibleCount, tabList.size());
		String[] captions = new String[more.size()];
		for (int i = 0; i < captions.length; i++) {
			captions[i] = more.get(i).caption;
		}
		new AlertDialog.Builder(context).setItems(captions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				controller.showPage(more.get(which).target);
			}
		}).show();
	}

	/** Highlights the visible tabs that open the given target. */
	void selectTab(String target) {
		// Child i is tab i because load added exactly visibleCount children in order. Tabs behind
		// the more button are never highlighted, so showing one of their pages leaves every shown
		// tab plain.
		for (int i = 0; i < visibleCount; i++) {
			boolean selected = tabList.get(i).target.equals(target);
			tabWidget.getChildAt(i).setBackgroundColor(selected ? highlight : Color.TRANSPARENT);
		}
	}
}
