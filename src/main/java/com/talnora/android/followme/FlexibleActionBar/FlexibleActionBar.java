/*
 * Builds the bar in code as one horizontal row: a back icon, a title that takes the remaining
 * width, and a menu row sized to its items. Screens set the title, the back listener and the menu
 * views through the public methods. Sizes are written in dp and converted to pixels for the
 * current display.
 */
package com.talnora.android.followme.FlexibleActionBar;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.Utils;
import com.talnora.android.followme.orshow.R;

import java.util.List;

/**
 * The bar a screen fragment shows above its content: an optional back button, the title, and the
 * fragment's menu item views on the right.
 */
public class FlexibleActionBar extends LinearLayout {
	private final ImageView back;
	private final TextView title;
	private final LinearLayout menu;

	public FlexibleActionBar(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(Color.parseColor("#006BBD"));
		// Sizes pass through dp, so the bar keeps the same physical height at any screen density.
		setMinimumHeight(dp(48));
		setPadding(dp(8), 0, dp(4), 0);

		back = new ImageView(context);
		back.setImageResource(R.drawable.back_small_white_2x);
		// Hidden until setBackButton gets a listener. GONE also gives back the icon's width and
		// margin.
		back.setVisibility(GONE);
		LayoutParams backParams = new LayoutParams(dp(24), dp(24));
		backParams.rightMargin = dp(8);
		addView(back, backParams);

		title = new TextView(context);
		title.setTextColor(Color.WHITE);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		title.setSingleLine(true);
		title.setEllipsize(TextUtils.TruncateAt.END);
		// A pixel maximum, so getMaxWidth gives a real width that callers can shrink.
		title.setMaxWidth(context.getResources().getDisplayMetrics().widthPixels * 2 / 3);
		// Width 0 with weight 1 lets the title take whatever space the back icon and menu leave,
		// ellipsizing when it runs out. With the limit set above, a 1080 px wide display gives a
		// maximum title width of 720 px.
		addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		menu = new LinearLayout(context);
		menu.setOrientation(HORIZONTAL);
		menu.setGravity(Gravity.CENTER_VERTICAL);
		// MATCH_PARENT height lets the items center vertically over the full height of the bar.
		addView(menu, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	private int dp(int value) {
		return Utils.dpToPx(getContext(), value);
	}

	public void setTitle(CharSequence text) {
		title.setText(text);
	}

	/**
	 * Reports the title's maximum width, not the bar's.
	 */
	public int getMaxWidth() {
		return title.getMaxWidth();
	}

	public void setMaxWidth(int pixels) {
		title.setMaxWidth(pixels);
	}

	/** A null listener hides the back button. */
	public void setBackButton(View.OnClickListener listener) {
		back.setOnClickListener(listener);
		// Visibility follows the listener, so a bar with no back action shows no button that does
		// nothing.
		back.setVisibility(listener != null ? VISIBLE : GONE);
	}

	/**
	 * Shows the views in order. Items keep their own LinearLayout.LayoutParams size; a
	 * MenuItemAttributes tag sets the margins, otherwise 8 dp separate the items.
	 */
	public void setMenuItems(List<View> items) {
		// Clears first, so each call replaces the whole menu rather than adding to it.
		menu.removeAllViews();
		for (View item : items) {
			// The item's own params object is reused, and its margins and gravity are overwritten,
			// so showing a view here changes its params. Views without LinearLayout params get a
			// 32 by 32 dp size.
			LayoutParams params = item.getLayoutParams() instanceof LayoutParams ? (LayoutParams) item.getLayoutParams()
					: new LayoutParams(dp(32), dp(32));
			if (item.getTag() instanceof MenuItemAttributes) {
				MenuItemAttributes attr = (MenuItemAttributes) item.getTag();
				// Tag margins are in pixels and replace both sides. The default path sets only the
				// left margin and keeps any right margin already in the params.
				params.leftMargin = attr.leftMargin;
				params.rightMargin = attr.rightMargin;
			} else {
				params.leftMargin = dp(8);
			}
			params.gravity = Gravity.CENTER_VERTICAL;
			// A screen that keeps its item views across a rebuilt view still has them in its old bar.
			if (item.getParent() instanceof ViewGroup) {
				((ViewGroup) item.getParent()).removeView(item);
			}
			// A view can have only one parent, which is why it is detached above before being
			// added here.
			menu.addView(item, params);
		}
	}

	public void removeMenuItems() {
		menu.removeAllViews();
	}

	/** Redraws the menu items after one of them changed its image or state. */
	public void invalidateMenu() {
		// requestLayout re-measures items whose size changed; invalidating each child redraws a
		// changed image.
		menu.requestLayout();
		menu.invalidate();
		for (int i = 0; i < menu.getChildCount(); i++) {
			menu.getChildAt(i).invalidate();
		}
	}

	public void hide() {
		setVisibility(GONE);
	}

	public void show() {
		setVisibility(VISIBLE);
	}
}
