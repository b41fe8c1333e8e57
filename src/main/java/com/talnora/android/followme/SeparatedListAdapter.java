/*
 * Merges several list adapters into one list and puts a title header before each section. Every
 * call maps a flat position back to a section and an inner position by walking the sections in
 * order, so its cost grows with the number of sections. The view type count grows with each
 * section added, and a ListView reads it when the adapter is set, so sections should be added
 * before that. Header views come from ListUtils and keep their default title color in their tag,
 * so a highlight can be undone when the view is reused.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talnora.android.followme.orshow.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows several adapters one after another, each under a header with its section title. Every
 * section takes one position for its header and then one per row of its adapter: sections of 2
 * and 3 rows give header 0, rows 1-2, header 3, rows 4-6. Headers are not enabled, and getItem
 * gives the section title for a header and the child adapter's item for a row.
 */
public class SeparatedListAdapter extends BaseAdapter {
	/**
	 * Headers take type 0, so the types of the child adapters start at 1.
	 */
	private static final int TYPE_SECTION_HEADER = 0;

	private final Context ctx;
	private final List<String> headers = new ArrayList<String>();
	private final List<ListAdapter> sections = new ArrayList<ListAdapter>();
	/**
	 * -1 matches no section, because section indices start at 0.
	 */
	private int highlightSection = -1;
	/**
	 * Read only when a header's section equals highlightSection.
	 */
	private int highlightColor;

	public SeparatedListAdapter(Context ctx) {
		this.ctx = ctx;
	}

	public void addSection(String section, ListAdapter adapter) {
		headers.add(section);
		sections.add(adapter);
	}

	/** Draws the header title of the section with this index (counted from 0) in the color. */
	public void setHighlightSection(int section, int color) {
		highlightSection = section;
		highlightColor = color;
	}

	/**
	 * Returns {section index, position inside that section's adapter}; the inner position is -1
	 * for the section header.
	 */
	private int[] locate(int position) {
		int offset = position;
		for (int i = 0; i < sections.size(); i++) {
			// The +1 counts the section's header.
			int size = sections.get(i).getCount() + 1;
			if (offset < size) {
				// With sections of 2 and 3 rows, position 4 fails 4 < 3 in section 0 and leaves
				// offset 1. Section 1 has size 4, so the result is {1, 0}. Position 3 leaves
				// offset 0 and gives {1, -1}, which is section 1's header.
				return new int[] {i, offset - 1};
			}
			offset -= size;
		}
		// Reached for positions past the last row, and for every position when no section was
		// added.
		throw new IndexOutOfBoundsException("position " + position + " of " + getCount());
	}

	@Override
	public int getCount() {
		int total = 0;
		for (ListAdapter adapter : sections) {
			// Each section adds its rows plus one header, so sections of 2 and 3 rows give 7.
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public Object getItem(int position) {
		int[] at = locate(position);
		return at[1] < 0 ? headers.get(at[0]) : sections.get(at[0]).getItem(at[1]);
	}

	@Override
	public long getItemId(int position) {
		int[] at = locate(position);
		// A header has no item id of its own, so it reports -1.
		return at[1] < 0 ? -1 : sections.get(at[0]).getItemId(at[1]);
	}

	@Override
	public int getViewTypeCount() {
		// Starts at 1 for the shared header type, then adds every section's own count.
		int total = 1;
		for (ListAdapter adapter : sections) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	/** Headers are type 0; each section's own view types follow those of the sections before it. */
	@Override
	public int getItemViewType(int position) {
		int[] at = locate(position);
		if (at[1] < 0) {
			return TYPE_SECTION_HEADER;
		}
		// If section 0 has 2 view types, a row of type 0 in section 1 gets 1 + 2 + 0 = 3. This
		// keeps the types of different sections from colliding.
		int type = 1;
		for (int i = 0; i < at[0]; i++) {
			type += sections.get(i).getViewTypeCount();
		}
		return type + sections.get(at[0]).getItemViewType(at[1]);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int[] at = locate(position);
		// Headers are never enabled. A row is enabled only if its own adapter says so.
		return at[1] >= 0 && sections.get(at[0]).isEnabled(at[1]);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] at = locate(position);
		if (at[1] >= 0) {
			// The ListView recycles only views of the same view type, so convertView here is a row
			// view and never a header.
			return sections.get(at[0]).getView(at[1], convertView, parent);
		}
		View header = convertView;
		TextView title;
		if (header == null) {
			header = ListUtils.getListSeparator(ctx);
			title = (TextView) header.findViewById(R.id.list_header_title);
			// The theme's header color, restored when a highlighted header view is reused.
			header.setTag(title.getCurrentTextColor());
		} else {
			title = (TextView) header.findViewById(R.id.list_header_title);
		}
		title.setText(headers.get(at[0]));
		// A view that was drawn highlighted and is then reused for another section gets back the
		// color saved in its tag.
		title.setTextColor(at[0] == highlightSection ? highlightColor : (Integer) header.getTag());
		return header;
	}
}
