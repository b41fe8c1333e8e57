/*
 * Shows a paged activity feed inside a WebView built from a template, and lets the user post
 * comments or captioned pictures to it. InitializeTemplateTask builds the page HTML off the UI
 * thread, loads it, then requests page 1. StandardSyncCallback and UpdateSyncCallback push each
 * returned JSON item into the page through GlobalActivityFeedInterface, which calls the page's GAF
 * script functions. While the fragment is resumed, a Handler-driven FeedRefreshTask polls for the
 * newest entries. After a post, beginPostUpdatePolling shortens that interval for a set number of
 * polls, and the callbacks and the timer coordinate through feedRefreshRunning, pollCount and
 * currentPage.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.Sync.GlobalActivitiesFeedManager;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateInterface;
import com.talnora.android.followme.orshow.R;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GlobalActivityFeedFragment extends FMTemplateFragment {

	public static final String TAG = "GlobalActivityFeedFragment";
	public static final String CAPTION_CONTEXT = "GlobalActivityFeed";
	private static final String GLOBAL_ACTIVITY_SCHEME = "globalactivityfeed";

	/**
	 * Preview edge length in dp; captionPicture converts it to pixels with Utils.dpToPx before
	 * requesting the thumbnail.
	 */
	private static final int PHOTO_PREVIEW_SIZE = 80; // dp

	/**
	 * Entries per page for the initial load and for load more; background polls use the
	 * globalActivityPollLimit feature instead.
	 */
	private static final int FEED_PAGE_ENTRY_LIMIT = 100;

	private GlobalActivityFeedInterface activityFeedInterface;
	/**
	 * Keeps the timer from starting a second update while one is outstanding. UpdateSyncCallback
	 * clears it, and so do updateFeed when offline and cancelFeedRefreshTimer.
	 */
	boolean feedRefreshRunning = false;
	/**
	 * Null means polling is stopped: onResume creates the handler, cancelFeedRefreshTimer nulls
	 * it, and FeedRefreshTask stops rescheduling once it is null.
	 */
	private Handler feedRefreshHandler;
	private Runnable refreshTask;
	/**
	 * Stays true until a result arrives that either succeeded or carried items, so only a feed
	 * that has shown nothing yet gets the error dialog.
	 */
	private boolean firstLoad = true;
	/**
	 * One-based page index, reset to 1 when the template loads and incremented before each load
	 * more request.
	 */
	private int currentPage = 1;
	/**
	 * Remaining fast polls after a post; while it is positive, FeedRefreshTask waits
	 * globalActivityPostedPollTime (default 5 s) instead of globalActivityPollTime (default 60 s).
	 */
	private int pollCount = 0;
	private Uri newPictureUri = null;
	/**
	 * Non-null while a caption dialog is open; captionPicture opens no second dialog while it is
	 * set.
	 */
	private AlertDialog captionPictureDialog;

	/**
	 * Handles the initial page and load more pages. The load more control shows only on success
	 * with at least two available pages and at least one item, e.g. success, 3 pages and 100 items
	 * shows it, while success with 1 page hides it.
	 */
	class StandardSyncCallback implements GlobalActivitiesFeedManager.FeedListener {

		@Override
		public void feedUpdated(boolean success, int availablePages, List<JSONObject> activityItems) {
			if(firstLoad) {
				// A failure that still returned items counts as a loaded feed and clears
				// firstLoad.
				if(!success && activityItems.size() < 1) {
					showFeedSyncErrorDialog();
				} else {
					firstLoad = false;
				}
			}
			if(success && availablePages >= 2 && activityItems.size() >= 1) {
				activityFeedInterface.showLoadMore();
			} else {
				activityFeedInterface.hideLoadMore();
			}
			for(JSONObject jsonObject : activityItems) {
				activityFeedInterface.addItem(jsonObject.toString());
			}
			activityFeedInterface.hideOverlay();
		}

	}

	/**
	 * Handles timer polls. It never touches load more, drops items on failure, and always clears
	 * feedRefreshRunning so the next tick can fetch again.
	 */
	class UpdateSyncCallback implements GlobalActivitiesFeedManager.FeedListener {

		@Override
		public void feedUpdated(boolean success, int availablePages, List<JSONObject> activityItems) {
			feedRefreshRunning = false;
			if(success && activityItems.size() > 0) {
				for(JSONObject jsonObject : activityItems) {
					activityFeedInterface.addItem(jsonObject.toString());
				}
			}
			activityFeedInterface.hideOverlay();
		}

	}

	class InitializeTemplateTask extends AsyncTask<Void, Void, String> {

		Template tpl;

		@Override
		public void onPostExecute(String html) {
			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
			currentPage = 1;
			// Only this initial request passes true; loadMore and the polls pass false.
			GlobalActivitiesFeedManager.downloadGlobalActivities(activity, currentPage,
					FEED_PAGE_ENTRY_LIMIT, true, null, new StandardSyncCallback());
		}

		@Override
		protected String doInBackground(Void... params) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Global Activity",
					"Global Activity", CAPTION_CONTEXT));

			// activityFeedInterface is created here, before onPostExecute runs, so it exists
			// before any feed callback or onLoadFinished uses it.
			tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, "global_activity_feed", null);
			activityFeedInterface = new GlobalActivityFeedInterface(webView);
			if(tpl != null) {
				tpl.assign("LOADMORECALLBACK", GLOBAL_ACTIVITY_SCHEME + "://loadMore");
				tpl.parse("main");
			}

			return tpl != null ? tpl.out() : ""; // no template: an empty page
		}

	}

	/**
	 * Each method builds one JavaScript statement calling a GAF function in the page and runs it
	 * through executeUiJavascript.
	 */
	class GlobalActivityFeedInterface extends TemplateInterface {

		public GlobalActivityFeedInterface(WebView webview) {
			super(webview);
		}

		public void hideOverlay() {
			executeUiJavascript(activity, "GAF.hideOverlay();");
		}

		public void showOverlay() {
			executeUiJavascript(activity, "GAF.showOverlay();");
		}

		public void showOverlay(String msg) {
			// The message is escaped through escapeParameter; addItem inserts its JSON unescaped,
			// since JSONObject.toString already yields a JavaScript object literal.
			executeUiJavascript(activity, "GAF.showOverlay(" + escapeParameter(msg) + ");");
		}

		public void clearItems() {
			executeUiJavascript(activity, "GAF.clearItems();");
		}

		public void addItem(String json) {
			executeUiJavascript(activity, "GAF.addItem(" + json + ");");
		}

		public void showLoadMore() {
			executeUiJavascript(activity, "GAF.showLoadMore();");
		}

		public void hideLoadMore() {
			executeUiJavascript(activity, "GAF.hideLoadMore();");
		}

	} // end class GlobalActivityFeedInterface

	/**
	 * Each tick starts an update unless one is outstanding, decrements pollCount only when it
	 * started one, then reschedules itself. With pollCount 6 after a post, six updates run 5 s
	 * apart; the tick that drops it from 1 to 0 schedules the next one 60 s later.
	 */
	class FeedRefreshTask implements Runnable {

		@Override
		public void run() {
			// Stops the chain once cancelFeedRefreshTimer has nulled the handler.
			if(feedRefreshHandler != null) {
				int delay;
				if(!feedRefreshRunning) {
					feedRefreshRunning = true;
					updateFeed();
					if(pollCount > 0) {
						pollCount--;
					}
				}
				// A skipped tick (update still running) leaves pollCount unchanged and retries
				// after the short delay.
				if(pollCount > 0) {
					delay = SyncEngine.getFeatureIntNamed(activity, "globalActivityPostedPollTime", 5) * 1000;
				} else {
					delay = SyncEngine.getFeatureIntNamed(activity, "globalActivityPollTime", 60) * 1000;
				}
				feedRefreshHandler.postDelayed(this, delay);
			}
		}

	}

	public GlobalActivityFeedFragment() {
		this.fragmentTag = TAG;
		this.leftPaneFragment = false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Global Activity Feed");
		init();
	}

	@Override
	public void onResume() {
		super.onResume();
		// start up polling task
		refreshTask = new FeedRefreshTask();
		if(feedRefreshHandler == null && !isHidden()) { // a hidden feed polls once shown again
			feedRefreshHandler = new Handler();
			// The first tick comes after a full poll interval, not immediately.
			feedRefreshHandler.postDelayed(refreshTask, SyncEngine.getFeatureIntNamed(activity,
					"globalActivityPollTime", 60) * 1000);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removes queued ticks so nothing polls while paused.
		cancelFeedRefreshTimer();
	}

	private void init() {
		new InitializeTemplateTask().execute();
	}

	@Override
	protected void onLoadFinished(WebView wview, String url) {
		activityFeedInterface.setTemplateLoaded(activity);
	}

	@Override
	protected void populateActionBarMenuItems(List<View> items) {
		// The Post button is added only when the gafUserPostingEnabled feature is on (default
		// true).
		if(SyncEngine.isFeatureEnabled(activity, "gafUserPostingEnabled", true)) {
			TextView uploadButton = new TextView(activity);
			uploadButton.setClickable(true);
			uploadButton.setText(SyncEngine.localizeString(activity, "Post"));
			uploadButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Posting requires a profile that is both filled out and published.
					if(MyProfileFragment.profileFilledOut(activity) && MyProfileFragment.isProfilePublished(activity)) {
						showPostDialog();
					} else {
						// otherwise, display a dialog indicating that you need
						// to fill out your user profile first
						showProfileDialog();
					}
				}

			});
			items.add(uploadButton);
		}
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean handled;
		Uri uri = Uri.parse(url);
		// Every URL with the custom scheme is consumed, even with an unknown host, so none
		// navigates the WebView; other URLs go to the base class.
		if(GLOBAL_ACTIVITY_SCHEME.equals(uri.getScheme())) {
			handled = true;
			if("loadMore".equals(uri.getHost())) {
				loadMore();
			}
		} else {
			handled = super.shouldOverrideUrlLoading(view, url);
		}
		return handled;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1010 is the choosePic request and 1011 the takePic request; results other than RESULT_OK
		// are ignored.
		if(resultCode == Activity.RESULT_OK && requestCode == 1010) {
			// A null Intent passes a null Uri, which captionPicture ignores.
			onChoosePic(data != null ? data.getData() : null);
		} else if (resultCode == Activity.RESULT_OK && requestCode == 1011) {
			onTakePic();
		}
	}

	private void showPostDialog() {

		ArrayList<String> itemArrayList = new ArrayList<String>();

		final String commentLabel = SyncEngine.localizeString(activity, "Comment");
		final String choosePicLabel = SyncEngine.localizeString(activity, "Choose Picture...");
		final String takePicLabel = SyncEngine.localizeString(activity, "Take Picture...");

		itemArrayList.add(commentLabel);
		itemArrayList.add(choosePicLabel);
		itemArrayList.add(takePicLabel);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(SyncEngine.localizeString(activity, "Post"));

		final String[] itemsArray = itemArrayList.toArray(new String[itemArrayList.size()]);
		builder.setItems(itemsArray, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Items are matched by label text rather than by index, so if two localized labels
				// are equal, the earlier branch wins.
				if(commentLabel.equals(itemsArray[i])) {
					comment();
				} else if(choosePicLabel.equals(itemsArray[i])) {
					choosePic();
				} else if(takePicLabel.equals(itemsArray[i])) {
					takePic();
				}
			}

		});

		builder.show();

	}

	private void showProfileDialog() {
		new AlertDialog.Builder(activity)
		.setTitle(SyncEngine.localizeString(activity, "Your Profile"))
		.setMessage(SyncEngine.localizeString(activity, "gafNoProfilePostingPrompt"))
		.setPositiveButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				addFragment(new MyProfileFragment());
			}

		})
		.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}

		})
		.setCancelable(false)
		.create()
		.show();
	}

	private void showFeedSyncErrorDialog() {
		new AlertDialog.Builder(activity)
		.setMessage(SyncEngine.localizeString(activity, "gafUnableToLoadFeed"))
		.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK leaves the feed by popping this fragment; the dialog stays cancelable, so
				// Back dismisses it and keeps the fragment.
				popLastFragment();
			}

		})
		.create()
		.show();
	}

	private void comment() {

		UserDatabase.logAction(activity, "Commenting", "Global Activity Feed");

		String commentMsg = SyncEngine.localizeString(activity,	"Enter a comment");
		LayoutInflater li = LayoutInflater.from(activity);
		View promptsView = li.inflate(R.layout.text_input_dialog_, null);

		final EditText comment = (EditText) promptsView.findViewById(R.id.text_input);

		new AlertDialog.Builder(activity)
		.setView(promptsView)
		.setPositiveButton(SyncEngine.localizeString(activity, "Post"),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				new AsyncTask<Void, Void, Void>() {

					String postText;

					// The text is read on the UI thread before doInBackground runs.
					@Override
					public void onPreExecute() {
						// set up result text
						postText = comment.getText().toString();
					}

					@Override
					public Void doInBackground(Void...params) {
						// An empty comment is not saved, but onPostExecute still syncs, starts
						// fast polling and shows the toast.
						if(postText != null && postText.length() > 0) {
							UserDatabase.addUserGlobalActivityPost(activity, postText, null);
						}
						return null;
					}

					@Override
					public void onPostExecute(Void param) {
						SyncEngine.backgroundUpdateUserInformation(activity, null);
						beginPostUpdatePolling();
					}

				}.execute();
			}
		})
		.setNegativeButton(SyncEngine.localizeString(activity,"Cancel"),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		})
		.setTitle(commentMsg)
		.show();
	}

	private void choosePic() {
		Intent i = new Intent();
		i.setType("image/*");
		i.setAction(Intent.ACTION_GET_CONTENT);
		UserDatabase.logAction(activity, "Choosing Photo", "Global Activity Feed");
		startActivityForResult(Intent.createChooser(i, SyncEngine.localizeString(activity, "Select Picture")), 1010);
	}

	private void onChoosePic(Uri data) {
		captionPicture(data);
	}

	private void takePic() {
		try {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes to a fixed temp.jpg on external storage, and onTakePic reads the
			// same path, so each capture replaces the previous one.
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
			UserDatabase.logAction(activity, "Taking Photo", "Global Activity Feed");
			startActivityForResult(takePictureIntent, 1011);
		} catch(Exception e){
			e.printStackTrace();
		} catch(OutOfMemoryError e) {
			UploadPicture.showPictureTooLargeToast(activity);
		}
	}

	private void onTakePic() {
		Uri data = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg"));
		// Notifies content observers of that Uri that the file has changed before it is previewed.
		activity.getContentResolver().notifyChange(data, null);
		captionPicture(data);
	}

	private void captionPicture(final Uri imageUri) {
		// Does nothing while a caption dialog is open or when no Uri arrived.
		if(captionPictureDialog == null && imageUri != null) {

			Bitmap b = null;
			try {
				// Scales the picture to the preview size, then rotates it. Any failure leaves b
				// null, so the preview is hidden but the caption dialog still opens.
				b = Utils.autoRotateBitmap(activity,
						Utils.getThumbnail(activity, imageUri, Utils.dpToPx(activity, PHOTO_PREVIEW_SIZE)), imageUri);
			} catch(OutOfMemoryError merr) {
				merr.printStackTrace();
				Rollbar.reportException(merr);
			} catch(Exception e){
				e.printStackTrace();
				Rollbar.reportException(e);
			}

			View dialogView = LayoutInflater.from(activity).inflate(R.layout.caption_photo, null);
			final ImageView photoPreview = (ImageView) dialogView.findViewById(R.id.photoPreviewIv);
			// Below the KitKat check, the preview is drawn on a software layer.
			if(!Utils.apiLevelCheck(Build.VERSION_CODES.KITKAT)) {
				photoPreview.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
			}
			if(b != null) {
				photoPreview.setImageBitmap(b);
			} else {
				photoPreview.setVisibility(View.GONE);
			}
			final EditText photoCaption = (EditText) dialogView.findViewById(R.id.photoCaptionEt);
			photoCaption.setHint(SyncEngine.localizeString(activity, "Caption"));

			captionPictureDialog = new AlertDialog.Builder(activity)
			.setTitle(SyncEngine.localizeString(activity, "Caption Picture"))
			.setView(dialogView)
			.setPositiveButton(SyncEngine.localizeString(activity, "Upload"), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// save caption with the picture
					final String caption = photoCaption.getText().toString();
					// Dismissing first clears captionPictureDialog, so a later picture can open
					// its own dialog.
					dismissCaptionDialog();
					savePicPost(caption, imageUri);
					beginPostUpdatePolling();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// back or a tap outside: a later picture opens a new caption dialog
					captionPictureDialog = null;
				}
			})
			.create();

			captionPictureDialog.show();
		}
	}

	/**
	 * Saves the post in the background, then starts a user-information update; the caller starts
	 * the fast polling itself.
	 */
	private void savePicPost(final String message, final Uri uri) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			public Void doInBackground(Void...params) {
				UserDatabase.addUserGlobalActivityPost(activity, message, uri);
				return null;
			}

			@Override
			public void onPostExecute(Void param) {
				SyncEngine.backgroundUpdateUserInformation(activity, null);
			}

		}.execute();
	}

	private void loadMore() {
		// currentPage advances before connectivity is checked, so it counts requested pages
		// whether or not onConnectionEstablished runs.
		currentPage++;
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {

			@Override
			public void onConnectionEstablished() {
				// StandardSyncCallback hides this overlay when the page arrives.
				activityFeedInterface.showOverlay();
				GlobalActivitiesFeedManager.downloadGlobalActivities(activity, currentPage,
						FEED_PAGE_ENTRY_LIMIT, false, null, new StandardSyncCallback());
			}

		});
	}

	/**
	 * Removes queued ticks and nulls the handler, so a tick already running will not reschedule.
	 */
	private void cancelFeedRefreshTimer() {
		if(feedRefreshHandler != null) {
			feedRefreshHandler.removeCallbacks(refreshTask);
			feedRefreshHandler = null;
		}
		feedRefreshRunning = false;
	}

	private void updateFeed() {
		// A poll fetches only page 1, with globalActivityPollLimit entries (default 5); when
		// offline it clears the flag so the next tick retries.
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {

			@Override
			public void onConnectionDetermined(boolean connected, boolean assumed) {
				if(connected) {
					GlobalActivitiesFeedManager.downloadGlobalActivities(activity, 1,
							SyncEngine.getFeatureIntNamed(activity, "globalActivityPollLimit", 5),
							false, null, new UpdateSyncCallback());
				} else {
					feedRefreshRunning = false;
				}
			}

		});
	}

	/**
	 * Dismisses and clears only a dialog that is currently showing.
	 */
	private synchronized void dismissCaptionDialog() {
		if(captionPictureDialog != null && captionPictureDialog.isShowing()) {
			captionPictureDialog.dismiss();
			captionPictureDialog = null;
		}
	}

	private void beginPostUpdatePolling() {
		// Number of fast polls after a post, default 6.
		pollCount = SyncEngine.getFeatureIntNamed(activity, "globalActivityPostedPollQuantity", 6);
		// Moves the queued run to the short delay, so one chain polls. removeCallbacks in
		// cancelFeedRefreshTimer clears every queued run of refreshTask.
		if(feedRefreshHandler != null && refreshTask != null) {
			feedRefreshHandler.removeCallbacks(refreshTask);
			feedRefreshHandler.postDelayed(refreshTask, SyncEngine.getFeatureIntNamed(activity,
					"globalActivityPostedPollTime", 5) * 1000);
		}
		// The toast tells the user whether the post goes out now or after reconnecting.
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {

			@Override
			public void onConnectionDetermined(boolean connected, boolean assumed) {
				String msg;
				if(connected) {
					msg = SyncEngine.localizeString(activity, "Your post will appear in the feed shortly.",
							"Your post will appear in the feed shortly.",
							CAPTION_CONTEXT);
				} else {
					msg = SyncEngine.localizeString(activity, "Your post will be sent as soon as you reconnect to the internet.",
							"Your post will be sent as soon as you reconnect to the internet.",
							CAPTION_CONTEXT);
				}
				Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
			}

		});
	}

}
