/*
 * Shows one stop of a guided tour and plays the stop's audio. init reads the tour id and
 * zero-based stop index from the arguments, loads the stop and the stop before it, then starts
 * ParseTemplateTask. That task fills a template in the background with a header, a directions or
 * locate button and the description, and loads the resulting HTML into the WebView. Taps on links
 * in that page go through shouldOverrideUrlLoading to map fragments or the URI launcher. When the
 * stop's first asset has audio, the file is cached and a MediaPlayer is prepared from it; the
 * fragment is its MediaPlayerControl, and seekBarUpdater polls the position every 500 ms.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.GuidedTour;
import com.talnora.android.followme.DataTypes.GuidedTourStop;
import com.talnora.android.followme.DataTypes.GuidedTourStopAsset;
import com.talnora.android.followme.FlexibleActionBar.MenuItemAttributes;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.orshow.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Every MediaPlayerControl method except isPlaying calls mediaPlayer directly, so they expect a
 * player to have been created by initMediaPlayer.
 */
@SuppressWarnings("deprecation")
public class GuidedTourStopFragment extends TimedFragment implements MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl{

	/**
	 * Also stored as fragmentTag by the constructor.
	 */
	public static final String TAG = "GuidedTourStopFragment";
	/**
	 * Passed to FMTemplateTheme.getTemplate as the context that selects the template.
	 */
	public static final String CAPTION_CONTEXT = "GuidedTours";

	static HashMap<String, String> cachedHTML = new HashMap<String, String>();
	
	String URL;
    /**
     * onPageFinished scrolls the WebView back to this vertical offset after every page load.
     */
    protected int scrollPosition;

	String placeId;
	protected Template tpl;
	protected String src;
	private WebView webView;

	/**
	 * Set to false when a page starts loading, and to true when it finishes or reports an error.
	 */
	protected boolean fullyLoaded = false;
	/**
	 * Shown in init, then dismissed and nulled by the web client once the page finishes or fails.
	 */
	ProgressDialog progressDialog;
	
	MediaPlayer mediaPlayer;
	/**
	 * First asset of the stop, set in parseTemplate; it stays null when the stop has no assets,
	 * and then no audio is set up.
	 */
	GuidedTourStopAsset assets;
	GuidedTourStop guidedTourStop;
	GuidedTour tour;
	/**
	 * Assigned only when stopNumber > 0, so the first stop has no previous stop and gets no
	 * directions button.
	 */
	GuidedTourStop previousGuidedTourStop;
	/**
	 * seekBarUpdater is posted on this handler, and onDestroy removes it from here.
	 */
	Handler handler = new Handler();
	ImageView playButton;
	
	protected String tplName = "tour_stop";
	
	/**
	 * Zero-based index into the tour's stop list; it stays 0 when the arguments carry no
	 * "stopNumber".
	 */
	int stopNumber;
	//audio 
	SeekBar seekBar;
	
	/**
	 * Width and height handed to Utils.resizeDrawable for the play, pause, rewind and fast-forward
	 * icons.
	 */
	int imgSize = 50;
	
	/**
	 * Cleared when the buttons are built and set only after initMediaPlayer has given the player a
	 * data source; the button handlers do nothing while it is false.
	 */
	boolean audioControlsEnabled;
	
	public GuidedTourStopFragment() {
		super();
		fragmentTag = TAG;
	}
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The TimedFragment overload inflates the layout, and the findViewById lookups below
        // depend on it having run.
        View v = super.onCreateView(inflater, container, savedInstanceState, R.layout.guided_tour_stop);

        webView = (WebView) findViewById(R.id.webview);
		// The template page is drawn over the fragment's own background, with JavaScript and
		// file-scheme access switched on.
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setWebViewClient(new HTMLViewWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setUseWideViewPort(false);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

		return v;
	}

	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// init uses activity, the arguments and defaultBar, so it runs once the activity exists.
		init();
	}
	

	
	@Override
	public void onPause() {

		// Playing audio is only paused, not released, so the player keeps its position when the
		// stop is shown again.
		if (assets != null && assets.audioURL != null ) {
			if ( isPlaying() ){
			     pause();
			}
			
		}
		
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// The seek bar's updates end and the player is freed with the screen.
		handler.removeCallbacks(seekBarUpdater);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}


	/**
	 * Runs on the main thread after initMediaPlayer has returned, so seekBar is already assigned.
	 * Its maximum is the duration in ms, which lets progress values equal player positions.
	 */
	public void onPrepared(MediaPlayer mediaPlayer) {
		seekBar.setMax(mediaPlayer.getDuration());
		
		TextView tvRight = (TextView) findViewById(R.id.tvRight);
		tvRight.setText(getTimeASReadableString(mediaPlayer.getDuration()));
		
		// Starts the polling loop; when called on the UI thread, runOnUiThread runs the updater at
		// once.
		activity.runOnUiThread(seekBarUpdater);
	}

	@Override
	public void start() {
		// Swaps the button icon to pause and logs the action under the stop's server id.
		mediaPlayer.start();
		playButton.setImageDrawable(Utils.resizeDrawable( activity, R.drawable.pause, imgSize, imgSize));
		UserDatabase.logAction(activity,"Guided Tour Stop Started Playing",guidedTourStop.serverId);
	}

	@Override
	public void pause() {
		// Swaps the icon back to play and logs the pause.
		mediaPlayer.pause();
		playButton.setImageDrawable(Utils.resizeDrawable( activity, R.drawable.play, imgSize, imgSize));
		UserDatabase.logAction(activity,"Guided Tour Stop Paused Playing",guidedTourStop.serverId);
	}

	@Override
	public int getDuration() {
		return mediaPlayer.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	@Override
	public void seekTo(int pos) {
		mediaPlayer.seekTo(pos);
	}

	@Override
	public boolean isPlaying() {
	    // Guarded because onPause can call this before a player exists or after onDestroy has
	    // released it.
	    if (mediaPlayer != null) {
	        return mediaPlayer.isPlaying();
	    } else {
	        return false;
	    }
	}

	@Override
	public int getBufferPercentage() {
		// The audio plays from a locally cached file, so no buffering is reported.
		return 0;
	}

	@Override
	public boolean canPause() {
		
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {		
		return true;
	}

	/**
	 * Keeps the seek bar and elapsed-time label in step with the player while the fragment is
	 * alive.
	 */
	Runnable seekBarUpdater = new Runnable() {

		@Override
		public void run() {
			if(mediaPlayer!=null){

				try {
					// Each tick swaps the "loading" label for the time labels and the seek bar.
					findViewById(R.id.loadingAudioTv).setVisibility(View.GONE);
					findViewById(R.id.tvLeft).setVisibility(View.VISIBLE);
					findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
					findViewById(R.id.seekBar1).setVisibility(View.VISIBLE);
					seekBar.setProgress(mediaPlayer.getCurrentPosition());

					TextView tvL = (TextView) findViewById(R.id.tvLeft);

					tvL.setText(getTimeASReadableString(mediaPlayer.getCurrentPosition()));
				} catch (NullPointerException e) {
				}
			}
			// Reschedules itself every 500 ms on the same handler whether or not a player exists,
			// so once onPrepared starts it, the seek bar and elapsed time keep being polled until
			// onDestroy ends the loop.
			handler.postDelayed(this, 500);
		}

	};

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {

		// Both arrows share these 24x24 params and the same MenuItemAttributes, which is attached
		// as the view's tag with a 10 px right margin.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(24, 24);
		MenuItemAttributes attr = new MenuItemAttributes();
		attr.leftMargin = 0;
		attr.rightMargin = 10;
		
		ImageView img = new ImageView(activity);
		img.setClickable(true);
		// The back arrow is active only from the second stop on; at stop 0 it is gray and has no
		// click listener.
		if (stopNumber > 0) {
			img.setImageResource(R.drawable.back_small_white_2x);
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openTourStop(stopNumber - 1);
				}
			});
		} else {
			img.setImageResource(R.drawable.back_small_gray_2x);
		}
	
		
		img.setLayoutParams(layoutParams);
		img.setTag(attr);
		menuItems.add(img);
		
		img = new ImageView(activity);
		img.setClickable(true);
		// The forward arrow is active only before the last stop: with 5 stops, stop 4 shows it
		// gray.
		if (stopNumber < tour.getTourStopCount() - 1) {
			img.setImageResource(R.drawable.forward_small_white_2x);
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openTourStop(stopNumber + 1);
				}
			});
		} else {
			img.setImageResource(R.drawable.forward_small_gray_2x);
		}
		
		img.setLayoutParams(layoutParams);
		img.setTag(attr);
		menuItems.add(img);
	}
	
		
	/**
	 * Builds a fresh fragment for the same tour at the given index and adds it with this fragment
	 * as the parent. The parameter hides the field, so the new index is passed only through the
	 * arguments.
	 */
	protected void openTourStop(int stopNumber) {

		Bundle args = new Bundle();
		args.putString("tourId", tour.serverId);
		args.putInt("stopNumber", stopNumber);
		TimedFragment tourStopFrag = new GuidedTourStopFragment();
		tourStopFrag.setArguments(args);

		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(this, tourStopFrag);
		}
	}
	
	
	/**
	 * Returns true on every path, so the WebView never navigates by itself and each link is
	 * handled here.
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Taps on the unfilled exhibitor placeholder link are swallowed.
        if(url.equals("{EXHIBITORURL}")) return true;
        
        else if(url.startsWith(SyncEngine.urlscheme(activity) +  "://exhibitorSearch")) {
        	TimedFragment f = new AcceleratedMapWrapperFragment();
        	Booth startBooth = previousGuidedTourStop.booth;
        	Booth endBooth = this.guidedTourStop.booth;
        	HashMap<String, Booth> booths = new HashMap<String, Booth>();
            booths.put("startBooth", startBooth);
            booths.put("endBooth", endBooth);
        	SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
 	    	SharedPreferences.Editor e = prefs.edit();
 	    	e.putLong("selectedBooth", startBooth.rowid);
 	    	e.commit();
        	Bundle b = new Bundle();
        	b.putLong("id", getPlaceRowid(previousGuidedTourStop.booth.placeServerId));
        	b.putSerializable("booths", booths);
            b.putBoolean("skipPopup", true);
        	f.setArguments(b);
        	if (activity != null
        			&& activity instanceof FragmentLauncher) {
        		((PanesActivity) activity).addFragment(this, f);
        	}
        	
        }  else if(url.startsWith(SyncEngine.urlscheme(activity) +  "://booth") && guidedTourStop.hasBooth() ) {
            Fragment f = PlacesListFragment.handleMapAction(activity, guidedTourStop.booth.placeServerId,
                    guidedTourStop.booth.serverId);
            if (f != null) {
                if (activity != null
                        && activity instanceof FragmentLauncher) {
                    ((PanesActivity) activity).addFragment(this, f);
                }
                return true;
            }
        	PanesURILauncher.launchUri(activity, Uri.parse(url), this);
        	
        } else {
        	
        	PanesURILauncher.launchUri(activity, Uri.parse(url), this);
        }
        return true;
    }


	
	
	/**
	 * Must run before ParseTemplateTask because it sets tour, guidedTourStop,
	 * previousGuidedTourStop and tpl, which the task reads.
	 */
	protected void init() {
			
		progressDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."), null, true);
		progressDialog.setCancelable(true);

		Bundle args = getArguments();

		if (args.containsKey("stopNumber")){
			
			stopNumber = args.getInt("stopNumber");
		}

		String tourId = args.getString("tourId");
		tour = GuidedToursHelper.getGuidedTour(activity, tourId);

		
		// stopNumber is used as a list index, so a value outside the stop list throws here.
		guidedTourStop = tour.getTourStops(activity).get(stopNumber);
		defaultBar.setTitle(guidedTourStop.name);
		  
		// Narrows the title to 80% of its width: a maximum of 500 becomes Math.round(500 - 100.0)
		// = 400.
		int defaultWidth = defaultBar.getMaxWidth();
		int smallerWidth = (int) Math.round(defaultWidth-(defaultWidth * 0.2));
		defaultBar.setMaxWidth(smallerWidth);

		
		
		if( stopNumber > 0) previousGuidedTourStop = tour.getTourStops(activity).get(stopNumber-1);
		
		// The timed action and id name what this fragment records.
		setTimedAction("Guided Tour Stop");
		setTimedId(guidedTourStop.serverId);
		
		// DETAILTYPE is assigned before the background parse reads the template.
		tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, guidedTourStop.serverId);
		tpl.assign("DETAILTYPE", "tour-stop");
		// parse in a background thread,
		// and then update via the main thread
		new ParseTemplateTask().execute();
	}
	
	
	/**
	 * Runs on the UI thread. It releases any earlier player, builds a new one on the cached local
	 * file, and prepares it asynchronously, so playback waits for onPrepared.
	 */
	public void initMediaPlayer(final String url){
		Uri.parse(ImageCaching.localPathForURL(activity,
				url, true));

		if (mediaPlayer != null)
			mediaPlayer.release();

		// Failures while setting the data source are logged and leave the new player unprepared,
		// with the audio controls disabled.
		try {
			mediaPlayer = new MediaPlayer();
			// try-with-resources closes the stream once setDataSource has taken its descriptor.
			try (FileInputStream file = new FileInputStream(
					new File(ImageCaching.localPathForURL(activity, url, true)))) {
				mediaPlayer.setDataSource(file.getFD());
			}
		} catch (IllegalStateException e) {
			Log.d("debug","IllegalStateException: "+e.getMessage());
			return;
		} catch (IOException e) {
			Log.d("debug","IOException: "+e.getMessage());
			return;
		} catch (IllegalArgumentException e) {
			Log.d("debug","IllegalArgumentException: "+e.getMessage());
			return;
		} catch (SecurityException e) {
			Log.d("debug","SecurityException: "+e.getMessage());
			return;
		}

		mediaPlayer.setOnPreparedListener( this );
		// Returns at once; onPrepared is called later, when the file is ready.
		mediaPlayer.prepareAsync();
		
		mediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
			
			
			public void onCompletion(MediaPlayer mp) {
				Log.d("debug","onCompletion");
			}
		});
		
		// Returning true marks the error as handled, so MediaPlayer does not go on to call the
		// completion listener for it.
		mediaPlayer.setOnErrorListener( new MediaPlayer.OnErrorListener() {
			
			
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.d("debug","ERROR What: "+what+" Extra: "+extra);
				return true;
			}
		});
		
		seekBar = (SeekBar)findViewById(R.id.seekBar1);
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			// Only drags by the user seek the player; the updater's setProgress calls arrive with
			// fromUser false, so they don't seek back.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if( mediaPlayer != null ){
					if( fromUser ){
						mediaPlayer.seekTo(progress);
						seekBar.setProgress(progress);
					}
				}
			}
		});
		
		// Reached only when setDataSource succeeded; every failure above returns with the controls
		// still disabled.
		audioControlsEnabled = true;
	}
	
	/**
	 * Setup posts this before it starts the player thread, so the main queue runs it first, and
	 * the flag it clears here never switches off a player that is already set up.
	 */
	public void initMediaPlayerControls(){
		playButton = (ImageView)findViewById(R.id.playButton);
		playButton.setImageDrawable(Utils.resizeDrawable( activity, R.drawable.play, imgSize, imgSize));
		playButton.setOnClickListener( new View.OnClickListener() {
			
			
			public void onClick(View v) {
				playButton();
			}
		});
		
		ImageButton rewindButton = (ImageButton)findViewById(R.id.rewindButton);
		rewindButton.setImageDrawable(Utils.resizeDrawable( activity, R.drawable.rewind, imgSize, imgSize));
		rewindButton.setOnClickListener( new View.OnClickListener() {
			
			
			public void onClick(View v) {
				rewindButton();
			}
		});
		
		ImageButton fastForwardButton = (ImageButton)findViewById(R.id.fastForwardButton);
		fastForwardButton.setImageDrawable(Utils.resizeDrawable( activity, R.drawable.fastforward, imgSize, imgSize));
		fastForwardButton.setOnClickListener( new View.OnClickListener() {
			
			
			public void onClick(View v) {
				forwardButton();
			}
		});
		
		audioControlsEnabled = false;
	}
	
	/**
	 * Runs on the AsyncTask thread and touches views only through runOnUiThread. Blocks are parsed
	 * from the inside out, for example image, title, then header link, then item, then section, so
	 * each parent takes in the children parsed before it.
	 */
	private void parseTemplate() {
		// Only the first asset of the stop is used, for the description, the header image and the
		// audio.
		if(guidedTourStop.getTourStopAssets(activity) != null && guidedTourStop.getTourStopAssets(activity).size() > 0) {
			assets = guidedTourStop.getTourStopAssets(activity).get(0);
			activity.runOnUiThread( new Runnable() {
				public void run() {
					TextView textView = (TextView) findViewById(R.id.assetDescription);
					if(assets.description != null && assets.description.length() > 0) {
						textView.setText(assets.description);
						textView.setVisibility(View.VISIBLE);
					} else {
						textView.setVisibility(View.GONE);
					}
				}
			});
		}
		
		tpl.assign("SECTIONCLASS", "header");
		try {	
			// With an exhibitor id the header becomes a link to that exhibitor; without one it is
			// a plain header.
			if( guidedTourStop.exhibitorId != null) {
				tpl.assign("TOURURL", SyncEngine.urlscheme(activity)+"://exhibitor?exhibitor="+ guidedTourStop.exhibitorId);
				
				if(assets != null && assets.isImageCached(activity)) {
					tpl.assign("IMAGEURL", assets.getImageUrl());
					tpl.parse("main.content.section.item.tour_header_link.image");
				}
				
				tpl.assign("TEXT", guidedTourStop.name);
				tpl.parse("main.content.section.item.tour_header_link.title");
				
				tpl.parse("main.content.section.item.tour_header_link");
				tpl.parse("main.content.section.item");
				
			} else {
				if(assets != null && assets.isImageCached(activity)) {
					tpl.assign("IMAGEURL", assets.getImageUrl());
					tpl.parse("main.content.section.item.tour_header.image");
				}
				
				tpl.assign("TEXT", guidedTourStop.name);
				
				tpl.parse("main.content.section.item.tour_header.text");
				tpl.parse("main.content.section.item.tour_header");
				tpl.parse("main.content.section.item");
				
			}
		} catch(Exception ex){
			ex.printStackTrace();	
			Rollbar.reportException(ex);
		}
		
		try {	
			
			// these tours should always have booth ids, but in case they don't we need to not show the button
			if( guidedTourStop.hasBooth() && SyncEngine.isFeatureEnabled(activity,"mapRouting", false) && areRoutesDefined() && previousGuidedTourStop != null && previousGuidedTourStop.hasBooth() ) {
				// if there are no routes defined we also can't show the button
				tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, "Get Directions From")+" \""+previousGuidedTourStop.name+"\"");
				// shouldOverrideUrlLoading reads both booths from the stop fields, not from the
				// startBooth query value.
				tpl.assign("BTNURL", SyncEngine.urlscheme(activity)+"://exhibitorSearch?startBooth=" + guidedTourStop.boothId);
				
				tpl.parse("main.content.section.item.link");
				tpl.parse("main.content.section.item");
	        }else if( guidedTourStop.hasBooth() ){
	        	// Turns the booth's server id into its place rowid, then into the place's server
	        	// id, giving a URL of the form "map?map=<place serverId>&booth=<boothId>". When
	        	// the booth row is missing, no button is added.
	        	Cursor boothCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT placeId FROM booths WHERE serverId = ?", new String[] { guidedTourStop.boothId });
	    		if (boothCursor.moveToFirst()) {
	    			String boothPlaceRowId = boothCursor.getString(0);
	    			
	    			Cursor placeCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM places WHERE rowid = ?", new String[] { boothPlaceRowId });
	    			placeCursor.moveToFirst();
	    			tpl.assign("BTNURL", SyncEngine.urlscheme(activity)+"://map?map=" + placeCursor.getString(0) + "&booth=" + guidedTourStop.boothId);
	    			placeCursor.close();
	    			
	    			tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, "Locate %%Booth%%"));
	    			
					tpl.parse("main.content.section.item.link");
					tpl.parse("main.content.section.item");
	    			
	    		}
	    		boothCursor.close();
	        }
			
		} catch(Exception ex){
			ex.printStackTrace();	
			Rollbar.reportException(ex);
		}
		
		try {
			// Closes the header section so the description can open a new section with its own
			// class.
			tpl.parse("main.content.section");
		} catch(Exception ex){
			ex.printStackTrace();
			Rollbar.reportException(ex);
		}

		tpl.assign("SECTIONCLASS", "section-about");
		
		try {	
			// Plain text is turned into HTML with e-mail addresses linked; an empty description
			// adds no about section.
			if(guidedTourStop.description != null && guidedTourStop.description.length() > 0) {
				tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, guidedTourStop.description, Linkify.EMAIL_ADDRESSES));
				tpl.parse("main.content.section.item.paragraph");
				tpl.parse("main.content.section.item");
				tpl.parse("main.content.section");
			}
		} catch(Exception ex){
			ex.printStackTrace();
			Rollbar.reportException(ex);
		}
		
		try {
			// The outermost blocks are parsed last, after every section; tpl.out in the task then
			// returns the page.
			tpl.parse("main.content");
			tpl.parse("main");
		} catch(Exception ex){
			ex.printStackTrace();	
			Rollbar.reportException(ex);
		}
	}

	/**
	 * True when at least one row exists in routePoints.
	 */
	private boolean areRoutesDefined() {
		return FMDatabase.queryHasResults(activity, "SELECT rowId FROM routePoints LIMIT 1", null);
	}
	
	private class HTMLViewWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The outer method decides; super is consulted only when it returns false.
			return GuidedTourStopFragment.this.shouldOverrideUrlLoading(view, url) ? true : super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			fullyLoaded = false;
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			dismissProgressDialog();
			fullyLoaded = true;
			// After the page loads, the saved scroll offset is restored and the audio bar
			// background is applied.
			view.scrollTo(0, scrollPosition);
			styleAudioLayout();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			dismissProgressDialog();
			fullyLoaded = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		/**
		 * Nulling the dialog makes later calls do nothing; an IllegalArgumentException from
		 * dismiss is only printed.
		 */
		public void dismissProgressDialog() {
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	
	/**
	 * Parsing and audio setup run off the main thread; a null result from a failed tpl.out leaves
	 * the WebView empty.
	 */
	protected class ParseTemplateTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... voids) {
			parseTemplate();
			setupAudioControls();
			String s = null;
			try {
				s = tpl.out();
			} catch(IllegalStateException e) {
				// fall through and return null
			}
			return s;
		}
		
		@Override
		public void onPostExecute(String html) {
			if(html != null) {
				// With a null base URL, the HTML string is loaded as the page content.
				webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			}		
		}
	}
	
	/**
	 * Does nothing unless the first asset has an audio URL. The buttons are built first, and the
	 * player is created only once the audio file is cached.
	 */
	private void setupAudioControls() {



		if (assets != null && assets.audioURL != null ) {

			// Waits 333 ms, then creates the player on the UI thread.
			final Thread thread = new Thread() {
				public void run() {
					try {
						Thread.sleep(333);
					} catch (InterruptedException e) { }
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// A stop left by then builds no player that nothing would free.
							if (isAdded()) initMediaPlayer(assets.audioURL);
						}
					});
				}
			};
			
			activity.runOnUiThread(new Runnable() {
				public void run() {				
					initMediaPlayerControls();
				}
			});

			// A file that is already downloaded starts the thread at once; otherwise it is cached
			// at high priority and the thread starts from the delegate.
			if (ImageCaching.imageDownloaded(activity,
					assets.audioURL)) {
				thread.start();
			} else {
				ImageCaching
				.cacheHighPriorityURL(
						activity,
						assets.audioURL,
						new ImageCaching.Delegate() {
							public void imageCached(
									String url) {
								thread.start();
							}
						});
			}
			
		} 


	}
			
	/**
	 * With a "themeBackground" preference of "bg.png", the file filesDir + "/bg.png" is used if it
	 * exists; otherwise the bgcloth drawable is used.
	 */
	private void styleAudioLayout() {
    	RelativeLayout audioLayout = (RelativeLayout) findViewById(R.id.audio_layout);
    	SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
    	if (prefs.contains("themeBackground")) {
			String path = ShellUtils.getFilesDir(activity) + "/" + prefs.getString("themeBackground", null);
			File f = new File(path);
			if (f.exists()) {
				audioLayout.setBackgroundDrawable(Drawable.createFromPath(path));
			} else {
				audioLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgcloth));
			}
		} else {
			audioLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgcloth));
		}
	}
    
    
	@Override
    public int getAudioSessionId(){
    	return 0;
    }
    
    /**
     * Returns 0 when no place has that server id.
     */
    public long getPlaceRowid(String placeServerId) {
    	long result = 0;
    	Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId FROM places WHERE serverId = ?", new String[] {placeServerId} );
    	if (c.moveToFirst()) {
    		result = c.getLong(c.getColumnIndex("rowid"));
    	}
    	return result;
    }
    
    /**
     * Toggles between start and pause, which also swap the icon and log the action.
     */
    public void playButton(){
		 if(mediaPlayer != null && audioControlsEnabled ){  
	         if( mediaPlayer.isPlaying() ){
	    	     pause();
	         }else{
	    	     start();
	         }
		 }
    }
    
    public void rewindButton(){
		  if(mediaPlayer != null && audioControlsEnabled){
	    	  // Seeks 15 s back: at position 40000 ms it seeks to 25000.
	    	  mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 15000);
		  }
    }
    
    public void forwardButton(){
		  if(mediaPlayer != null && audioControlsEnabled){
	    	  // Seeks 15 s forward: at 40000 ms it seeks to 55000.
	    	  mediaPlayer.seekTo(mediaPlayer.getCurrentPosition()+15000);
		  }
    }
	



	/**
	 * Minutes are not capped at 60: 125500 ms gives 2 minutes and 125 - 120 = 5 seconds, "02 :
	 * 05", while 3725000 ms gives "62 : 05".
	 */
	private String getTimeASReadableString(int episodeDuration){
		
		return String.format( "%02d : %02d",
				TimeUnit.MILLISECONDS.toMinutes(episodeDuration),
                TimeUnit.MILLISECONDS.toSeconds(episodeDuration) - 
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(episodeDuration)));
				
	}
	
}
