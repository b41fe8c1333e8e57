package com.talnora.android.followme;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The views of one list row, kept in the row's tag so recycled rows skip findViewById. Each
 * adapter fills only the fields its row uses.
 */
public class ListViewHolder {
	public TextView listTitle;
	public TextView listCaption;
	public TextView listDate;
	public ImageView listImage;
	public ImageView listImage2;
	public ImageView arrow;
	public ImageView adornmentNotes;
	public ImageView adornmentPdf;
	public ImageView adornmentVideo;
	public ImageView adornmentEvent;
	public ImageView adornmentTimestamp;
	public ProgressBar progressBar;
	public LinearLayout associatedObjectButton;
	public TextView associatedObjectButtonTitle;
}
