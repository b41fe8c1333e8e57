/*
 * Lists the ongoing audience-response sessions and opens the matching screen when one is tapped.
 * An AsyncTask shows a cancellable progress dialog and reads the list metrics on the UI thread. In
 * the background it sets up the image loader and the arrow icon, calls Ars.updateAvailableSessions
 * and queries the ongoing-sessions cursor. onPostExecute binds that cursor to the row adapter,
 * applies table padding and background colour, and dismisses the dialog. A tap re-runs the same
 * query and reads the row at the tapped position, so both cursors must list sessions in the same
 * order.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.orshow.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.DateFormat;

import org.json.JSONObject;

public class ArsSessionListFragment extends TimedFragment implements AdapterView.OnItemClickListener, DialogInterface.OnCancelListener {
	public static final String TAG = "ArsSessionListFragment";

	/**
	 * Style metrics for the default list; tableMetrics is its table section and may be null.
	 */
	JSONObject listMetrics;
	JSONObject tableMetrics;
	
	/**
	 * Kept so that cancelling the progress dialog can stop the load.
	 */
	private InitializeArsSessionListTask initializeArsSessionListTask;
	
	/**
	 * Theme URL of the row arrow image, resolved in the background before the adapter builds any
	 * row.
	 */
	String disclosureIconPath;
	
	ImageLoader imageLoader;
	DisplayImageOptions imageDisplayOptions;
	
	public ArsSessionListFragment() {
		super();
		fragmentTag = TAG;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuses the list-with-search layout and hides its search bar.
		View v = onCreateView(inflater, container, savedInstanceState, R.layout.generic_list_with_search);
		v.findViewById(R.id.search_bar).setVisibility(View.GONE);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("ARS Session List");
		init();
	}
	
	private void init() {
		initializeArsSessionListTask = new InitializeArsSessionListTask();
		initializeArsSessionListTask.execute();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancels the load only while it is running or not yet started, then leaves this screen if
		// the fragment is still attached.
		if ((initializeArsSessionListTask != null && initializeArsSessionListTask.getStatus() == AsyncTask.Status.RUNNING) || initializeArsSessionListTask.getStatus() == AsyncTask.Status.PENDING) {
			initializeArsSessionListTask.cancel(true);
		}
		
		if (isAdded())
			popLastFragment();
	}
	
	private class ArsSessionListAdapter extends SimpleCursorAdapter {
		private LayoutInflater inflater;
		private Context ctx;
		
		DateFormat timeFormatter;
		
		/** Standard Constructor. */
		public ArsSessionListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			inflater = LayoutInflater.from(context);
			ctx = context;
			
			timeFormatter = Utils.getTimeFormat(ctx);
			timeFormatter.setTimeZone(FMDatabase.getTimeZone(ctx));
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			ListViewHolder holder;
			
			// A new row gets its holder and arrow image once; a recycled row reuses the holder
			// stored in its tag.
			if (convertView == null) {
				v = ListUtils.getListLayout(ctx);
				
				holder = new ListViewHolder();
				holder.listTitle = (TextView) v.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) v.findViewById(R.id.list_complex_caption);
				holder.arrow = (ImageView) v.findViewById(R.id.arrow);
				holder.listCaption.setVisibility(View.VISIBLE);
				imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ListViewHolder) v.getTag();
			}
			
			Cursor cursor = getCursor();
			
			// The adapter's cursor is moved for each row: column 1 is the title, 3 the start in
			// seconds and 4 the duration in minutes.
			cursor.moveToPosition(position);

			holder.listTitle.setText(cursor.getString(1));
			
			long offset = 60000;
			long durationMillis = cursor.getLong(4)*offset;
						
			// Example: a start of 1,000,000 s with a duration of 45 gives 1,000,000,000 +
			// 2,700,000 = 1,002,700,000 ms as the end time.
			long endTimeDate = cursor.getLong(3)*1000+durationMillis;
			// The %@ placeholder in the localized text is replaced with the end time, formatted in
			// the database time zone.
			holder.listCaption.setText(SyncEngine.localizeString(ctx, "Ends at %@").replace("%@", timeFormatter.format(endTimeDate)));
			return v;
		}
	}
	
	private class InitializeArsSessionListTask extends AsyncTask<Void, Void, Cursor> {
		ProgressDialog progressDialog;
		
		@Override
		public void onPreExecute() {
			((EditText)findViewById(R.id.searchText)).setVisibility(View.GONE);
			
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(SyncEngine.localizeString(activity, "Loading") + "...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(ArsSessionListFragment.this);
			progressDialog.show();
			// Metrics are read on the UI thread before the background work starts, and
			// onPostExecute reads tableMetrics.
			listMetrics = SyncEngine.getListMetrics(activity, "default");
			tableMetrics = listMetrics.optJSONObject("table");
		}
		
		@Override
		protected Cursor doInBackground(Void... params) {
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
			
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
			
			setActionBarTitle(SyncEngine.localizeString(activity, "ARS"));
			
			// Runs before the ongoing-sessions query and off the UI thread.
			Ars.updateAvailableSessions(activity);
			
			return Ars.getOngoingSessionsCursor(activity);
		}
		
		@Override
		public void onPostExecute(Cursor cursor) {
			ListView lv = (ListView) findViewById(android.R.id.list);
			// A null or empty cursor leaves the list without an adapter.
			if (cursor != null && cursor.getCount() > 0) {
				ArsSessionListAdapter sessionsListAdapter = new ArsSessionListAdapter(activity, R.layout.generic_list_row, cursor, new String[] { "title" }, new int[] { R.id.list_complex_title });
				lv.setAdapter(sessionsListAdapter);
			}
				
			if (tableMetrics != null) {
				JSONObject padding = tableMetrics.optJSONObject("padding");
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Top and bottom margins come from the table padding, and the side margins are
				// zero.
				params.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
				lv.setLayoutParams(params);
				lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
			    
			}
			
			lv.setOnItemClickListener(ArsSessionListFragment.this);
			
			// The empty view is hidden even when no rows were loaded.
			findViewById(android.R.id.empty).setVisibility(View.GONE);
			// The dialog is dismissed only while the fragment is attached.
			if (isAdded() && progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A separate cursor is queried and closed here. Column 0 is the schedule id, 1 the title
		// and 6 questionsEnabled.
		Cursor cursor = Ars.getOngoingSessionsCursor(activity);
		cursor.moveToPosition(position);
		
		// Each flag is true only when the stored value is exactly 1.
		boolean questionsEnabled = cursor.getInt(6)==1 ? true : false;
		boolean audienceResponseEnabled = cursor.getInt(cursor.getColumnIndex("audienceResponseEnabled"))==1;
		String scheduleId = cursor.getString(0);
		
		Bundle b = new Bundle();
		b.putString("scheduleId", scheduleId);
		b.putString("title", cursor.getString(1));
		
		cursor.close();
		Ars.openArsFragment(activity, this, scheduleId, questionsEnabled, audienceResponseEnabled);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Runs on every resume, including the return from a session screen.
		Ars.refreshOpenQuestions(activity);
	}
	
}
