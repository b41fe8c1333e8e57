/*
 * Turns a map of pages into ViewPager pages, one per map entry, in the map's iteration order. Two
 * parallel lists, tab targets and pages, share one index, so a pager position names both a target
 * and a page. The constructor makes this object the pager's adapter and its only page-change
 * listener. instantiateItem builds page views on demand, and onPageSelected tells the page it is
 * shown and moves the tab bar, if one is set.
 */
package com.talnora.android.followme.Pager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Puts the pages (keyed by their tab target, in map order) into a ViewPager and tells each page
 * when it is shown.
 */
public class PagerTabController extends PagerAdapter implements ViewPager.OnPageChangeListener {
	private final Context context;
	private final ViewPager pager;
	private final List<String> targets;
	private final List<Page> pages;
	PagerTabBar tabBar;

	public PagerTabController(Context context, ViewPager pager, Map<String, Page> pageList) {
		this.context = context;
		this.pager = pager;
		// keySet and values of the same map iterate in the same order, so index i in targets and
		// in pages refers to the same entry.
		this.targets = new ArrayList<String>(pageList.keySet());
		this.pages = new ArrayList<Page>(pageList.values());
		pager.setAdapter(this);
		// A pager belongs to one controller; a rebuilt tab bar replaces the previous one's.
		pager.clearOnPageChangeListeners();
		pager.addOnPageChangeListener(this);
	}

	public Page getCurrentPage() {
		// With an empty map this returns null rather than calling get(0) on an empty list;
		// otherwise it returns the page at the pager's current index.
		return pages.isEmpty() ? null : pages.get(pager.getCurrentItem());
	}

	public void updatePage() {
		Page page = getCurrentPage();
		if (page != null) {
			page.update();
		}
	}

	/** Shows the page of a tab target; unknown targets are ignored. */
	void showPage(String target) {
		// indexOf returns the first match, or -1 when the target is unknown.
		int index = targets.indexOf(target);
		if (index >= 0) {
			// Passing false switches pages at once, without the scroll animation.
			pager.setCurrentItem(index, false);
		}
	}

	String getCurrentTarget() {
		return targets.isEmpty() ? null : targets.get(pager.getCurrentItem());
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key object, so an identity check is
		// enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = pages.get(position).getView(context);
		container.addView(view);
		// The pager reports no selection for the page it starts on. Posted: the pager may build its
		// first pages inside setAdapter, before the host holds this controller.
		if (position == pager.getCurrentItem()) {
			final Page page = pages.get(position);
			pager.post(new Runnable() {
				@Override
				public void run() {
					page.onShow();
				}
			});
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// object is the view that instantiateItem returned for this position.
		container.removeView((View) object);
	}

	@Override
	public void onPageSelected(int position) {
		pages.get(position).onShow();
		if (tabBar != null) {
			// Keeps the tab bar in step when the user swipes instead of tapping a tab.
			tabBar.selectTab(targets.get(position));
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
