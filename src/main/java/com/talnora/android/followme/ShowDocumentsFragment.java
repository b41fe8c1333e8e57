/*
 * Lists documents of one type from the app database: all of them, those in one category, or a
 * single row by id. Each row is marked with its download state from the user database. After the
 * activity is created, a background task reads the arguments and logs the view, then on the UI
 * thread adds category headers for the unfiltered list, builds the cursor-backed adapter and wires
 * click handlers. A tap opens a menu to open or download, email and optionally take notes, while a
 * long tap on a finished download offers deletion. While started, a one-second timer and
 * download-change callbacks both redraw the list through updateList on the handler.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnora.android.followme.orshow.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ShowDocumentsFragment extends TimedFragment implements AdapterView.OnItemClickListener, DownloadsManager.DownloadListener, AdapterView.OnItemLongClickListener {

	public static final String TAG = "ShowDocumentsFragment";
	private ShowDocumentsAdapter adapter;
	private String type, category;
	String disclosureIconPath;
	/**
	 * -1 means no single document was requested; setupList treats any value above -1 as a rowid
	 * filter.
	 */
	private long documentId = -1;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	Timer timer;
	
	/**
	 * One flag per cursor row, sized in setupList; getView sets it true for completed downloads
	 * and false when no download row exists, and leaves it unchanged while a download is
	 * unfinished.
	 */
	private boolean[] downloaded;
	/**
	 * Bound to the looper of the thread that constructs the fragment; timer ticks and download
	 * callbacks post through it so redraws run there rather than on the timer or download thread.
	 */
	Handler handler = new Handler();
	
	/**
	 * Header views accumulate on the ListView, so this flag keeps a repeated initialization of the
	 * same instance from adding the category headers twice.
	 */
	private boolean categoriesAdded;
	
	public ShowDocumentsFragment() {
		super();
		fragmentTag = TAG;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.show_documents);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setTimedAction("Show Documents");
		// Runs only once the activity exists, because the task's callbacks use activity and
		// parentView.
		init();
	}
	
	private void init() {
		new InitializeDocumentsTask().execute();
	}
	
	/**
	 * Argument parsing, title setting and logging happen in doInBackground; everything that
	 * touches the list's views waits for onPostExecute on the UI thread.
	 */
	private class InitializeDocumentsTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			imageLoader = ImageLoader.getInstance();
			// The image loader is a shared singleton and is configured here before any row loads
			// its disclosure arrow in getView.
			imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
			options = ListUtils.getListDisplayImageOptions();
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			Bundle extras = getArguments();
			// type may be null; later checks compare it case-insensitively with "daily" and treat
			// every other value, null included, as documents.
			type = extras.getString("type");
			
			// A category takes precedence over an id: when both keys are present the id is never
			// read and documentId stays -1.
			if (extras.containsKey("category")) {
				category = extras.getString("category");
			} else if (extras.containsKey("id")) {
				documentId = extras.getLong("id");
			}
			
			if (type != null && type.toLowerCase().equals("daily")) {
				setActionBarTitle(SyncEngine.localizeString(activity, "Show Dailies"));
				UserDatabase.logAction(activity, SyncEngine.localizeString(activity, "Dailies List"), category);
			} else {
				setActionBarTitle(SyncEngine.localizeString(activity, "Show Documents"));
				UserDatabase.logAction(activity, SyncEngine.localizeString(activity, "Documents List"), category);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			// Headers appear only on the unfiltered list: no category, no id, and not already
			// added. They are added before setupList calls setAdapter, which older Android
			// versions require for addHeaderView.
			if ((category == null || category.length() == 0) && documentId < 0 && !categoriesAdded) {
				categoriesAdded = true;
				addCategories();
			}
			
			setupList();
			
			ListView lv = (ListView)parentView.findViewById(android.R.id.list);
			lv.setOnItemClickListener(ShowDocumentsFragment.this);
			lv.setOnItemLongClickListener(ShowDocumentsFragment.this);
			registerForContextMenu(lv);
		}
		
		private void setupList() {
			// Declare query variables before conditional statement.
			String documentsQuery;
			String[] parameters;
			
			// Set query based on whether a category filter has been applied.
			if (category != null && category.length() > 0 && !category.equals("all")) {
				documentsQuery = "SELECT d.rowid as _id, d.name, d.url FROM documents d " +
						"INNER JOIN documentCategories dc ON d.rowid = dc.documentId " +
						"WHERE type = ? AND (dc.level1 = ? OR dc.level2 = ? OR dc.level3 = ?) " +
						"ORDER BY sortText, name";
				parameters = new String[]{type, category, category, category};
				
			} else if (documentId > -1) {
				documentsQuery = "SELECT rowid as _id, name, url FROM documents WHERE rowid = ?";
				parameters = new String[]{String.valueOf(documentId)};
				
			} else {
				documentsQuery = "SELECT rowid as _id, name, url FROM documents WHERE type = ? ORDER BY sortText, name";
				parameters = new String[]{type};
			}
			
			// Get documents based on the query.
			Cursor documents = FMDatabase.getDatabase(activity).rawQuery(documentsQuery, parameters);
			downloaded = new boolean[documents.getCount()];
			
			// Set the adapter.
			adapter = new ShowDocumentsAdapter(activity, documents);
			ListView lv = (ListView)parentView.findViewById(android.R.id.list);
			lv.setAdapter(adapter);
		}
		
		private void addCategories() {
			// Display only if there are categories.
			List<String> categories = getAllDocumentCategories();
			if (!categories.isEmpty()) {
				
				final ListView listView = (ListView)findViewById(android.R.id.list);
				for (String category : categories) {
					
					// Insert handout categories.
					View categoryView;
					categoryView = ListUtils.getListLayout(activity);
					TextView text = (TextView)categoryView.findViewById(R.id.list_complex_title);
					text.setText(category);
					ListUtils.enforceTextSizeLimits(activity, text);
	
					// The category name rides on the view's tag, so the listener reads which
					// header was tapped from the view it receives.
					categoryView.setTag(category);
					View.OnClickListener clickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Create arguments with category name and type. Initialize fragment with arguments.
							Bundle args = new Bundle();
							args.putString("category", (String) v.getTag());
							args.putString("type", type);
							ShowDocumentsFragment showDocumentsFragment = new ShowDocumentsFragment();
							showDocumentsFragment.setArguments(args);
							
							// Add the new fragment to the Panes layout if the fragment is currently attached.
							if (activity != null && activity instanceof FragmentLauncher) {
								((PanesActivity)activity).addFragment(ShowDocumentsFragment.this, showDocumentsFragment);
							}
						}
					};
					
					categoryView.setOnClickListener(clickListener);
					listView.addHeaderView(categoryView);
				}
				
				// Insert "All" header.
				View separator;
				separator = ListUtils.getListSeparator(activity);
				TextView text = (TextView)separator.findViewById(R.id.list_header_title);
				if (type != null && type.toLowerCase().equals("daily")) {
					text.setText("All " + SyncEngine.localizeString(activity, "Show Dailies"));
				} else {
					text.setText("All " + SyncEngine.localizeString(activity, "Show Documents"));
				}
				ListUtils.enforceTextSizeLimits(activity, text);
				separator.setBackgroundColor(Color.parseColor(SyncEngine.getListMetrics(activity, "default").optJSONObject("section-header").optString("background-color")));
				
				// The empty listener makes the separator consume taps, so they do nothing instead
				// of reaching onItemClick.
				View.OnClickListener clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {}
				};
				separator.setOnClickListener(clickListener);
	
				separator.setMinimumHeight(0);
				listView.addHeaderView(separator);
			}
		}

		/**
		 * Gathers the distinct non-empty category names from all three levels for documents of
		 * this type, sorted in natural String order, which is case-sensitive. Rows (A, B, null)
		 * and (A, C, B) give [A, B, C].
		 */
		private List<String> getAllDocumentCategories() {
			List<String> documentCategories = new ArrayList<String>();
			Cursor documents = FMDatabase.getDatabase(activity).rawQuery("SELECT level1, level2, level3 " +
					"FROM documents d LEFT JOIN documentCategories dc ON d.rowid = dc.documentId " +
					"WHERE d.type = ?", new String[]{type});
			while (documents.moveToNext()) {
				String category = documents.getString(0);
				// The LEFT JOIN yields null levels for uncategorized documents; isNull is tested
				// first, so length() is never called on a null value.
				if (!documents.isNull(0) && category.length() > 0 && !documentCategories.contains(category)) {
					documentCategories.add(category);
				}
				category = documents.getString(1);
				if (!documents.isNull(1) && category.length() > 0 && !documentCategories.contains(category)) {
					documentCategories.add(category);
				}
				category = documents.getString(2);
				if (!documents.isNull(2) && category.length() > 0 && !documentCategories.contains(category)) {
					documentCategories.add(category);
				}
			}
			documents.close();
			
			// Sort categories.
			Collections.sort(documentCategories);
			
			return documentCategories;
		}
	}
	
	@Override
	public void downloadsChanged() {
		// Posted through the handler so the redraw runs on the handler's thread whatever thread
		// reports the change.
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				updateList();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// id is the adapter's getItemId value, the document rowid, because every list query
		// aliases rowid as _id in column 0.
		Cursor doc = FMDatabase.getDatabase(activity).rawQuery("SELECT url FROM documents WHERE rowid = ?",
				new String[]{Long.toString(id)});
		if (doc.moveToFirst()) {
			handleDocumentAction(activity, doc.getString(0));
		}
		
		doc.close();
	}	
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// id is the document's rowid; its download is found by the document's URL.
		Cursor doc = FMDatabase.getDatabase(activity).rawQuery("SELECT url FROM documents WHERE rowid = ?", new String[]{Long.toString(id)});
		// An unknown rowid gives an empty URL, which matches no download, so the long press is not
		// consumed.
		String url = doc.moveToFirst() ? doc.getString(0) : "";
		doc.close();
		// Only completed downloads can be deleted; queued or unfinished ones fall through and
		// return false, letting the press reach the context menu registered in onPostExecute.
		Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT rowid FROM userDownloads WHERE completed = 1 AND url = ?", new String[]{url});
		boolean downloaded = c.moveToFirst();
		if (downloaded) {
			final String downloadId = c.getString(0);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(SyncEngine.localizeString(activity, SyncEngine.localizeString(activity, "What would you like to do?")));
			
			builder.setPositiveButton(SyncEngine.localizeString(activity, "Delete"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DownloadsManager.deleteDownloadedFile(downloadId, activity);
					// Redraws at once so the row updates without waiting for the next timer tick.
					updateList();
				}
			});
			
			builder.show();
			
		}
		c.close();
			
		// Returning true consumes the long press so the context menu does not also open.
		return downloaded;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		DownloadsManager.addListener(this);
		
		// Polls every second from the start, because getView reads download progress from the
		// database on each redraw. The timer thread only posts to the handler and never touches
		// views itself.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						updateList();
					}
				});
			}
		}, 0, 1000);
	}
	
	@Override
	public void onStop() {
		// Pairs with the timer created in onStart, so each start and stop cycle leaves no timer
		// running after it ends.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		
		DownloadsManager.removeListener(this);
		super.onStop();
	}
		
	/**
	 * Builds the tap menu for one document URL and does nothing when no document has that URL.
	 * menuItems and listeners are filled in step, one add to each, so index i of one matches index
	 * i of the other when both reach Utils.showHandoutMenu.
	 */
	public void handleDocumentAction(final Context ctx, final String url) {
		Cursor handout = FMDatabase.getDatabase(ctx).rawQuery(
				"SELECT documents.serverId,  documents.url, documents.name, documents.rowId FROM documents WHERE url = ?",
				new String[] { url });
		if (handout.moveToFirst()) {
			
			// This documentId is the server id, not the rowid, and shadows the field of the same
			// name.
			final String documentId = handout.getString(0);
			final String permalink = handout.getString(1);
			final String name = handout.getString(2);
			
			// Initialize menu items and listeners.
			final ArrayList<String> menuItems = new ArrayList<String>();
			final ArrayList<DialogInterface.OnClickListener> listeners = new ArrayList<DialogInterface.OnClickListener>();

			Cursor dl = UserDatabase.getDatabase(ctx).rawQuery(
					"SELECT completed, rowid, localPath FROM userDownloads WHERE url = ?",
					new String[] { url });
			
			// If the file is downloaded, add menu item to open.
			if (dl.moveToFirst()) {
				// Any non-null completed value, 0 included, adds Open; a null value adds neither
				// Open nor Download, leaving only Email and notes.
				if (!dl.isNull(0)) {
					final String path = dl.getString(2);
					menuItems.add(SyncEngine.localizeString(ctx, "Open"));
					listeners.add(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Log open action.
							try {
								// A logging failure is swallowed so it never stops the file from
								// opening.
								UserDatabase.logAction(ctx, "Opening Document Handout", documentId);
							} catch (Exception e) {}
							
							// Open file.
							try {
								Intent i = new Intent(Intent.ACTION_VIEW);
								File file = new File(path);
								// The file is always offered as a PDF. Any exception while
								// building or starting the intent shows the alert below instead.
								i.setDataAndType(Uri.fromFile(file), "application/pdf");
								disableSplashScreen();
								ctx.startActivity(Intent.createChooser(i, "Open PDF:"));
							} catch (Exception e) {
								// PDF viewer not installed.
								new AlertDialog.Builder(ctx)
									.setTitle(
										SyncEngine.localizeString(ctx,
											"pdfApplicationNotFound", "Required Application Not Found"))
									.setMessage(
										SyncEngine.localizeString(ctx, "installPdfViewer",
											"Please make sure you have installed an application to view files of this type."))
									.setNegativeButton(
										SyncEngine.localizeString(ctx, "OK",
												"OK"), null).create().show();
							}
						}
					});
				}
			
			// If the file isn't downloaded, add menu item to download.
			} else {
				menuItems.add(SyncEngine.localizeString(ctx, "Download"));
				listeners.add(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Check if user is connected to the internet.
						ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
							@Override
							public void onConnectionEstablished() {
								// Log download action.
								UserDatabase.logAction(ctx, "Downloading Show Document", documentId);

								// Add the download.
								DownloadsManager.addDownload(ctx, "document", documentId, null, documentId, name, url);

								// Update the list so that the download state appears in the view.
								updateList();
							}
						});
					}
				});
			}
			dl.close();
			
			// Add menu item to email.
			menuItems.add(SyncEngine.localizeString(ctx, "Email"));
			listeners.add(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Log the email action.
					UserDatabase.logAction(ctx, "Emailing Show Document", documentId);
					
					// Disable the splash screen.
					disableSplashScreen();
					
					// Start the email activity.
					Intent i = new Intent(Intent.ACTION_VIEW);
					// Name and permalink are URI-encoded so spaces and ampersands cannot break the
					// mailto query; a name "A & B" becomes "A%20%26%20B".
					i.setData(Uri.parse("mailto:?subject=" + Uri.encode(name) + "&body=" + Uri.encode(permalink)));
					ctx.startActivity(i);
				}
			});
			
			// Conditionally add the note-taking action.
			if (SyncEngine.isFeatureEnabled(ctx, "handoutsTakeNotes", true)) {
				menuItems.add(PDFViewer.getHandoutButtonText(ctx, documentId, "document"));
				listeners.add(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						disableSplashScreen();
						PDFViewer.handlePDFAction(ctx, documentId, "document");
					}
				});
			}
			
			// Show the menu.
			Utils.showHandoutMenu(ctx, menuItems, listeners);
		}
		handout.close();
	}
	
	/**
	 * The adapter for the Show Documents list.
	 */
	private class ShowDocumentsAdapter extends BaseAdapter {
		Context ctx;
		Cursor doc;
		
		public ShowDocumentsAdapter(Context context, Cursor c) {
			this.ctx = context;
			this.doc = c;
		}
		
		@Override public int getCount() { return doc.getCount(); }
		
		/**
		 * Returns the shared cursor moved to the row, not a copy, so any later move changes what
		 * the caller sees.
		 */
		@Override public Object getItem(int position) {
			doc.moveToPosition(position);
			return doc;
		}
		
		@Override public long getItemId(int position) {
			doc.moveToPosition(position);
			// Column 0 is the rowid alias, so the click handlers receive the document rowid as id.
			return doc.getInt(0);
		}
		
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			
			ListViewHolder holder;
			// Row views are built once and recycled; the disclosure icon is loaded only when a
			// view is first built, and recycled views keep it.
			if (convertView == null) {
				convertView = ListUtils.getListLayout(ctx);
				holder = new ListViewHolder();
				
				holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) convertView.findViewById(R.id.list_complex_caption);
				holder.listImage = (ImageView) convertView.findViewById(com.facebook.android.R.id.button);
				holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
				imageLoader.displayImage(disclosureIconPath, holder.arrow, options);
				convertView.setTag(holder);
			} else {
				holder = (ListViewHolder) convertView.getTag();
			}
			
			// Looked up on every call rather than held in the holder; it stays hidden unless an
			// unfinished download sets showProgressBar.
			ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressRight);
			progressBar.setIndeterminate(true);
			boolean showProgressBar = false;
			
			if (doc.moveToPosition(position)) {
				holder.listTitle.setText(doc.getString(1));
				ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
				
				// Download state is matched by the document's display name, and the first matching
				// row decides it.
				Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId, completed, amountCompleted FROM userDownloads WHERE name = ?",
						new String[] {doc.getString(1)});
				if (c.moveToFirst()) {
					
					// completed = 1 shows the arrow. Any other value counts as unfinished: Queued
					// while amountCompleted is null or not positive, Downloading once it is above
					// zero, so 0 gives Queued and 35 gives Downloading.
					if(c.getInt(1) == 1) {
						downloaded[position] = true;
						holder.arrow.setVisibility(View.VISIBLE);
						holder.listCaption.setVisibility(View.GONE);
					} else {
						holder.arrow.setVisibility(View.GONE);
						holder.listCaption.setVisibility(View.VISIBLE);
						showProgressBar = true;
						if (c.isNull(2) || c.getInt(2) <= 0) {
							holder.listCaption.setText(SyncEngine.localizeString(activity, "Queued"));
						} else {
							holder.listCaption.setText(SyncEngine.localizeString(activity, "Downloading"));
						}
					}
				} else {
					downloaded[position] = false;
					holder.arrow.setVisibility(View.GONE);
					holder.listCaption.setVisibility(View.GONE);
				}
				c.close();
				
				// Only URLs ending in ".pdf", case-sensitive, set the PDF icon.
				if (doc.getString(2) != null && doc.getString(2).endsWith(".pdf")) {
					ImageView button = (ImageView)convertView.findViewById(com.facebook.android.R.id.button);
					button.setImageResource(R.drawable.pdf);
					button.setVisibility(View.VISIBLE);
				}
			}
			
			if (showProgressBar) {
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.GONE);
			}

			return convertView;
		}
		
		
	} // End of class ShowDocumentsAdapter
	
	/**
	 * Redraws the list view while keeping its scroll position.
	 */
	public void updateList() {
		// Save the position if list is present in view.
		final ListView lv = (ListView)parentView.findViewById(android.R.id.list);
		if (lv != null) {
			// invalidateViews rebinds every visible row through getView. The pre-draw listener
			// cancels frames until the first visible position matches the saved one, then removes
			// itself; with 12 saved, frames are skipped until position 12 is first.
			final int positionToSave = lv.getFirstVisiblePosition();
			
			// Listen for draw, and reset the position. Remove listener after position is set.
			ViewTreeObserver observer = lv.getViewTreeObserver();
			observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					if (lv.getFirstVisiblePosition() == positionToSave) {
						lv.getViewTreeObserver().removeOnPreDrawListener(this);
						return true;
					}
					return false;
				}
			});
			lv.invalidateViews();
		}
	}
}
