/*
 * Fills menu list rows from a cursor whose column 1 holds the title. Each new row view gets the
 * disclosure icon once, and a rebound view only gets its new title.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.orshow.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Menu rows over a cursor of (_id, name): the name as the row title with the disclosure icon.
 * The _id column becomes the row id handed to onItemClick.
 */
public class MenuCursorAdapter extends CursorAdapter {
	private final String disclosureIconPath;

	public MenuCursorAdapter(Context ctx, Cursor c, String disclosureIconPath) {
		super(ctx, c, 0);
		this.disclosureIconPath = disclosureIconPath;
	}

	/**
	 * The disclosure icon is the same for every row, so it is loaded only when a row view is
	 * created and not each time a recycled view is rebound.
	 */
	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
		View v = ListUtils.getMenuLayout(ctx);
		ImageLoader.getInstance().displayImage(disclosureIconPath, (ImageView) v.findViewById(R.id.arrow),
				ListUtils.getListDisplayImageOptions());
		return v;
	}

	@Override
	public void bindView(View view, Context ctx, Cursor cursor) {
		((TextView) view.findViewById(R.id.list_complex_title)).setText(cursor.getString(1));
	}
}
