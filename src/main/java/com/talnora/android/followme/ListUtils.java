package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.orshow.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.Map;

import org.json.JSONObject;

/**
 * Row views and theme styling shared by the list and menu screens. Styling comes from the
 * theme's "default" list and menu metrics (SyncEngine.getListMetrics / getMenuMetrics): "table"
 * {background-color, padding {left, top, right, bottom}}, "row" {background-color, separator
 * {color, thickness}}, "section-header" {background-color, text-color} and, for menus,
 * "item-container" {padding}. Padding values are pixels, separator thickness is dp, as in the
 * screens that read the same metrics.
 */
public class ListUtils {
	// Row text stays within these sizes (dp) whatever the system font scale.
	private static final float MIN_TEXT_SIZE_DP = 10;
	private static final float MAX_TEXT_SIZE_DP = 24;

	public static DisplayImageOptions getListDisplayImageOptions() {
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
	}

	/** Shows stubImage while loading or for an empty URL, and failImage when loading fails. */
	public static DisplayImageOptions getListDisplayImageOptions(int stubImage, int failImage) {
		return new DisplayImageOptions.Builder().showImageOnLoading(stubImage).showImageForEmptyUri(stubImage)
				.showImageOnFail(failImage).cacheInMemory(true).cacheOnDisk(true).build();
	}

	/** A list row (R.layout.generic_list_row). */
	public static View getListLayout(Context ctx) {
		return LayoutInflater.from(ctx).inflate(R.layout.generic_list_row, null);
	}

	/** A menu row: the list row with the menu's row background. */
	public static View getMenuLayout(Context ctx) {
		View v = getListLayout(ctx);
		v.setBackgroundColor(color(SyncEngine.getMenuMetrics(ctx, "default").optJSONObject("row"), "background-color", Color.TRANSPARENT));
		return v;
	}

	/**
	 * A search result row: title (R.id.title) over caption (R.id.caption), then the result's type
	 * label (R.id.type) and a disclosure arrow (R.id.arrow).
	 */
	public static View getSearchResultLayout(Context ctx) {
		int padding = Utils.dpToPx(ctx, 8);
		LinearLayout row = new LinearLayout(ctx);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(padding, padding, padding, padding);

		LinearLayout texts = new LinearLayout(ctx);
		texts.setOrientation(LinearLayout.VERTICAL);
		row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		TextView title = new TextView(ctx);
		title.setId(R.id.title);
		title.setTextColor(Color.BLACK);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		texts.addView(title);
		TextView caption = new TextView(ctx);
		caption.setId(R.id.caption);
		caption.setTextColor(Color.DKGRAY);
		caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		texts.addView(caption);

		TextView type = new TextView(ctx);
		type.setId(R.id.type);
		type.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		type.setPadding(padding, 0, padding, 0);
		row.addView(type);

		ImageView arrow = new ImageView(ctx);
		arrow.setId(R.id.arrow);
		int arrowSize = Utils.dpToPx(ctx, 16);
		row.addView(arrow, new LinearLayout.LayoutParams(arrowSize, arrowSize));
		return row;
	}

	/** A section header: R.id.list_header_title on the list's section-header colors. */
	public static View getListSeparator(Context ctx) {
		JSONObject header = SyncEngine.getListMetrics(ctx, "default").optJSONObject("section-header");
		int padding = Utils.dpToPx(ctx, 4);
		LinearLayout separator = new LinearLayout(ctx);
		separator.setBackgroundColor(color(header, "background-color", Color.GRAY));
		TextView title = new TextView(ctx);
		title.setId(R.id.list_header_title);
		title.setTextColor(color(header, "text-color", Color.WHITE));
		title.setTypeface(null, Typeface.BOLD);
		title.setPadding(padding * 2, padding, padding * 2, padding);
		separator.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return separator;
	}

	/** Keeps the text size between MIN_TEXT_SIZE_DP and MAX_TEXT_SIZE_DP. */
	public static void enforceTextSizeLimits(Context ctx, TextView text) {
		float density = ctx.getResources().getDisplayMetrics().density;
		float size = text.getTextSize();
		float limited = Math.max(MIN_TEXT_SIZE_DP * density, Math.min(MAX_TEXT_SIZE_DP * density, size));
		if (limited != size) {
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, limited);
		}
	}

	/** Top and bottom margin of menu items: the item container's top padding. */
	public static int getVerticalMenuMargins(Context ctx) {
		return itemPadding(ctx).optInt("top");
	}

	/** A menu item such as "All ...": item container margins and the menu row background. */
	public static void applyMenuLayout(Context ctx, LinearLayout item, LinearLayout.LayoutParams params) {
		JSONObject padding = itemPadding(ctx);
		int vertical = getVerticalMenuMargins(ctx);
		params.setMargins(padding.optInt("left"), vertical, padding.optInt("right"), vertical);
		item.setLayoutParams(params);
		item.setBackgroundColor(color(SyncEngine.getMenuMetrics(ctx, "default").optJSONObject("row"), "background-color", Color.TRANSPARENT));
	}

	/** A menu section header: the menu's section-header colors; the caller sets the margins. */
	public static void applyMenuHeaderLayout(Context ctx, RelativeLayout header, LinearLayout.LayoutParams params) {
		JSONObject metrics = SyncEngine.getMenuMetrics(ctx, "default").optJSONObject("section-header");
		header.setBackgroundColor(color(metrics, "background-color", Color.TRANSPARENT));
		TextView title = (TextView) header.findViewById(R.id.list_header_title);
		if (title != null) {
			title.setTextColor(color(metrics, "text-color", title.getCurrentTextColor()));
		}
		header.setLayoutParams(params);
	}

	/** Table metrics on a menu view: background color and padding. */
	public static void applyMenuMetrics(Context ctx, View view, JSONObject tableMetrics) {
		if (tableMetrics == null) {
			return;
		}
		view.setBackgroundColor(color(tableMetrics, "background-color", Color.TRANSPARENT));
		JSONObject padding = tableMetrics.optJSONObject("padding");
		if (padding != null) {
			view.setPadding(padding.optInt("left"), padding.optInt("top"), padding.optInt("right"), padding.optInt("bottom"));
		}
	}

	/** The row separator's color and thickness (dp) as the list divider. */
	public static void setMenuRowSeparator(Context ctx, ListView list, JSONObject rowMetrics) {
		JSONObject separator = rowMetrics == null ? null : rowMetrics.optJSONObject("separator");
		if (separator != null) {
			list.setDivider(new ColorDrawable(color(separator, "color", Color.LTGRAY)));
			list.setDividerHeight(Utils.dpToPx(ctx, separator.optInt("thickness")));
		}
	}

	/** The search bar takes the list's table background and side padding. */
	public static void applySearchBarMetrics(Context ctx, LinearLayout searchBar) {
		JSONObject table = SyncEngine.getListMetrics(ctx, "default").optJSONObject("table");
		searchBar.setBackgroundColor(color(table, "background-color", Color.TRANSPARENT));
		JSONObject padding = table == null ? null : table.optJSONObject("padding");
		if (padding != null) {
			searchBar.setPadding(padding.optInt("left"), searchBar.getPaddingTop(), padding.optInt("right"), searchBar.getPaddingBottom());
		}
	}

	/** The "search everything" row: the caller's margins and the list row background. */
	public static void applySearchLayoutMetrics(Context ctx, RelativeLayout searchLayout, LinearLayout.LayoutParams params) {
		searchLayout.setLayoutParams(params);
		searchLayout.setBackgroundColor(color(SyncEngine.getListMetrics(ctx, "default").optJSONObject("row"), "background-color", Color.TRANSPARENT));
	}

	/** The day picker bar in the theme's daypicker-normal-bg/-fg colors (the day buttons' defaults). */
	public static void applyDatePickerMetrics(Context ctx, RelativeLayout dateLayout, LinearLayout.LayoutParams params) {
		Map<String, ThemeVariable> variables = SyncEngine.getThemeVariables(ctx);
		dateLayout.setBackgroundColor(variables.containsKey("daypicker-normal-bg") ?
				Color.parseColor(variables.get("daypicker-normal-bg").value) : Color.parseColor("#555555"));
		TextView dateText = (TextView) dateLayout.findViewById(R.id.dateText);
		if (dateText != null) {
			dateText.setTextColor(variables.containsKey("daypicker-normal-fg") ?
					Color.parseColor(variables.get("daypicker-normal-fg").value) : Color.WHITE);
		}
		dateLayout.setLayoutParams(params);
	}

	/** Characters typed before a search starts by itself (show feature "searchAutoStartLength"). */
	public static int getSearchAutoStartLength(Context ctx) {
		return SyncEngine.getFeatureIntNamed(ctx, "searchAutoStartLength", 3);
	}

	/** Milliseconds after the last keystroke before a search starts (show feature "searchAutoStartDelay"). */
	public static int getSearchAutoStartDelay(Context ctx) {
		return SyncEngine.getFeatureIntNamed(ctx, "searchAutoStartDelay", 500);
	}

	private static JSONObject itemPadding(Context ctx) {
		JSONObject container = SyncEngine.getMenuMetrics(ctx, "default").optJSONObject("item-container");
		JSONObject padding = container == null ? null : container.optJSONObject("padding");
		return padding == null ? new JSONObject() : padding;
	}

	private static int color(JSONObject metrics, String key, int fallback) {
		String value = metrics == null ? "" : metrics.optString(key);
		return value.length() > 0 ? Color.parseColor(value) : fallback;
	}
}
