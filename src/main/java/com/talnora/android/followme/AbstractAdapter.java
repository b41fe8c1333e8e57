/*
 * Shows one abstracts section as list rows, one per item map: the title text, a star icon that is
 * filled when UserDatabase reports the abstract bookmarked, and a disclosure arrow. Each row is
 * built once and kept through a ListViewHolder in the view's tag, so a recycled row only gets its
 * title and star set again.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.orshow.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

/**
 * Rows of one abstracts section: the title from AbstractsListFragment.createItem's map, the
 * bookmark star read from UserDatabase on every bind (so invalidateViews shows a changed
 * bookmark), and the disclosure icon.
 */
public class AbstractAdapter extends BaseAdapter {
	/**
	 * Used both to inflate rows and to read bookmarks, so this must be a context UserDatabase can
	 * open.
	 */
	private final Context ctx;
	/**
	 * Each map is keyed by AbstractsListFragment's ITEM_ROWID, ITEM_TITLE and ITEM_SERVERID
	 * constants.
	 */
	private final List<Map<String, String>> items;
	private final ImageLoader imageLoader = ImageLoader.getInstance();
	private final DisplayImageOptions options = ListUtils.getListDisplayImageOptions();
	/**
	 * The three icon URLs are looked up once, in the constructor, and reused for every row.
	 */
	private final String bookmarkIconPath;
	private final String bookmarkIconActivePath;
	private final String disclosureIconPath;

	public AbstractAdapter(Context ctx, List<Map<String, String>> items) {
		this.ctx = ctx;
		this.items = items;
		bookmarkIconPath = SyncEngine.getThemeResourceUrl(ctx, "img-list-item-star");
		bookmarkIconActivePath = SyncEngine.getThemeResourceUrl(ctx, "img-list-item-selected-star");
		disclosureIconPath = SyncEngine.getThemeResourceUrl(ctx, "img-list-item-disclosure");
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// ITEM_ROWID holds the rowid as text, so an item without it, or with non-numeric text,
		// makes Long.parseLong throw.
		return Long.parseLong(items.get(position).get(AbstractsListFragment.ITEM_ROWID));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ListViewHolder holder;
		// Only a new row needs its views found and its arrow loaded, because the arrow is the same
		// on every row; a recycled row keeps the arrow it already has.
		if (view == null) {
			view = ListUtils.getListLayout(ctx);
			holder = new ListViewHolder();
			holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
			holder.listImage = (ImageView) view.findViewById(R.id.button);
			holder.arrow = (ImageView) view.findViewById(R.id.arrow);
			holder.listImage.setVisibility(View.VISIBLE);
			imageLoader.displayImage(disclosureIconPath, holder.arrow, options);
			view.setTag(holder);
		} else {
			holder = (ListViewHolder) view.getTag();
		}
		Map<String, String> item = items.get(position);
		holder.listTitle.setText(item.get(AbstractsListFragment.ITEM_TITLE));
		// The bookmark is looked up by the abstract's server id on every bind, not by the list
		// rowid.
		boolean bookmarked = UserDatabase.isAbstractBookmarked(ctx, item.get(AbstractsListFragment.ITEM_SERVERID));
		imageLoader.displayImage(bookmarked ? bookmarkIconActivePath : bookmarkIconPath, holder.listImage, options);
		return view;
	}
}
