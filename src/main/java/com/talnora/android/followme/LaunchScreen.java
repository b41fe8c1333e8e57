/*
 * Drives the startup screen that must finish before the main dashboard opens: it shows a launch or
 * sponsor image, checks connectivity, lets a developer pick a show and server, enforces storage
 * and lock checks, and then runs a data sync. Control moves through a fixed chain: onCreate,
 * setupLaunchScreen, performSyncConnectivityCheck, showAbbreviationDialog or verifyStorageSpace,
 * initializeApp, handleUnlock or handleSync, appUpdateCheck, appUpdatePrompt and runSync. The
 * SyncEngine then calls back into updateStatus, setMaxProgress, setCurrentProgress and finally
 * syncDone. A delay timer and syncDone share the syncFinished and launchNewActivity flags, so
 * launchMainActivity runs only after both the sync and the minimum display time are over. The
 * static scaledImage and ctx are shared by every instance and by other classes.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talnora.android.followme.orshow.R;
import com.rollbar.android.Rollbar;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LaunchScreen extends TimedDualPaneActivity implements SyncEngine.Delegate, SyncEngine.ProgressDelegate {
	/**
	 * Set from the "AlternateSyncLook" feature once the launch image task ends; it picks between
	 * the standard and the "_alt" status, progress and cancel views, so it must be set before any
	 * progress callback arrives.
	 */
	private boolean alternateInterfaceEnabled = false;
	/**
	 * False from the start of handleSync until syncDone sets it; the delay timer reads it to
	 * choose between launching and revealing the progress bar.
	 */
	private boolean syncFinished;
	/**
	 * True only while a successful sync is waiting for the delay timer; whichever of syncDone or
	 * the timer sees it set, and the timer gone, launches the main activity and the flag keeps
	 * that from happening twice.
	 */
	private boolean launchNewActivity;
	/**
	 * The lock state recorded by initializeApp before the sync; syncDone compares it with the
	 * state after the sync to notice a show that has just become locked.
	 */
	private boolean lockedBeforeSync;

	/**
	 * Static, so it outlives the activity; onStop recycles it and clears it, and the launch image
	 * task rebuilds it.
	 */
	static Bitmap scaledImage;
    private Timer artificialDelayTimer;
    /**
     * Set to the newest instance in onCreate and returned by getContext, so other classes reach
     * the last launch screen created.
     */
    static Context ctx;

    /**
     * Refreshed from SyncEngine.isExhibitorDevice at each handleSync, before the update check and
     * sync start.
     */
    public static boolean isExhDevice = false;

	public static Context getContext() {
	    return LaunchScreen.ctx;
	}

	@Override
	public void syncDone() {
		// A non-empty slug means a group of shows is in use; the current abbreviation is then
		// recorded in "SlugPrefs" as synced, stored as true under its own name, or under the empty
		// key when no abbreviation is saved.
		if ((SyncEngine.slug(this)!=null) && (SyncEngine.slug(this).length()>0))
		{
			SharedPreferences slugPrefs = ctx.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE);
			Editor e = slugPrefs.edit();
			e.putBoolean(ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("fm_abbreviation", ""), true);
			e.commit();
			
			// A pending "syncOpenMsaShell" request sends the user back to the group shell instead
			// of the dashboard; the flag is cleared after the activity starts, so only this one
			// sync reopens the shell.
			if (slugPrefs.getBoolean("syncOpenMsaShell", false))
			{
			    Intent i = new Intent(this, ShellFragmentActivity.class);
			    i.putExtra("shellRefresh", extras.getBoolean("shellRefresh"));
			    startActivity(i);
			    this.finish();
			    e.putBoolean("syncOpenMsaShell", false);
			    e.commit();
			    return;
			}
		}

		// A show's "locked" setting comes with its data: a show found locked by this sync is checked as on later starts.
		if (!lockedBeforeSync && getSharedPreferences("Prefs", Context.MODE_PRIVATE).getBoolean("locked", false)) {
			initializeApp();
			return;
		}

		// Marks the sync as done and asks for a launch; if the delay timer is still alive it will
		// read these flags and launch later.
		launchNewActivity = true;		
		syncFinished = true;
		
		// Routes and the caches below depend on the freshly synced data, so they are reset before
		// anything reads them.
		MapRouter.reloadRoutes();
	   

		// The same three checks as the pre-sync check: a valid database, valid theme JSON and a
		// show record; if any fails the app cannot run and the error dialog below is shown.
		if (FMDatabase.isValidDatabase(this) && SyncEngine.hasValidThemeJson(this) && SyncEngine.getShowRecord(this) != null) {
			FMDatabaseConveniences.resetTrackCache();
			FMDatabaseConveniences.resetCachedSessionType();
			SQLiteDatabase db = FMDatabase.getDatabase(this);

			// Remember the id of the latest alert
			if (SyncEngine.downloadedUpdates()) {
			    IBeaconManger.resetBeaconAlerts(this); // the new data's beacons and alerts; the dashboard monitors them anew
			    startService(new Intent(this, GeofenceService.class)); // the new data's fences: the service registers them anew
			    // Alert dates are compared in seconds, so the current time in milliseconds is
			    // divided by 1000; only the newest alert already due is taken, and an empty table
			    // leaves the stored id unchanged.
			    Cursor c = db.rawQuery("SELECT serverId FROM conferenceAlerts WHERE date < ? ORDER BY date DESC LIMIT 1", new String[] {  Long.toString( new Date().getTime() / 1000 ) });
			    if (c.moveToFirst()) {
			        SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
			        Editor pedit = prefs.edit();
			        pedit.putString("LatestAlertId", c.getString(0));
			        pedit.commit();
			    }
			    c.close();
			}
			
			// Reload Ads			
			AdEngine.reload(this);
	        
	        // Launches now only when the delay timer has already fired and cleared itself;
	        // otherwise launchNewActivity stays true and the timer callback does the launch.
	        if (launchNewActivity && artificialDelayTimer == null) {
	            launchNewActivity = false;
	            launchMainActivity();
	        } else {
	            System.out.println("Sync finished, but timer appears to be alive");
	        }
		} else {
	    	// Only the first failed check is logged, in the same order as the condition above, so
	    	// the log names the earliest missing piece.
	    	if (!FMDatabase.isValidDatabase(this))
	            SyncEngine.addToSyncLog("Post Sync Check Failed: Invalid or missing database.");
	        else if (!SyncEngine.hasValidThemeJson(this))
	            SyncEngine.addToSyncLog("Post Sync Check Failed: Invalid or missing theme JSON.");
	        else if (SyncEngine.getShowRecord(this) == null)
	            SyncEngine.addToSyncLog("Post Sync Check Failed: Missing show record.");
		    		    
		    // The dialog cannot be dismissed without a button: OK closes the screen, and Email
		    // opens a mail composer with the sync log in the body and then closes the screen.
		    Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(SyncEngine.localizeString(this, "internetRequiredTitle", "Internet is required to initialize this app"));
		    builder.setMessage(SyncEngine.localizeString(this, "internetRequiredMesssage", "An error has occurred downloading data for this app. This app requires internet connectivity on the first launch to download the data for the show. Please check your connectivity and try launching the application again. If you continue to get this error, please click \"Email\" to send us an email with information that may help us diagnose the error."));
		    builder.setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            finish();
		        }
		    });
		    builder.setNegativeButton(SyncEngine.localizeString(this, "Email"), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            // The subject and body are URI-encoded separately, so line breaks and quotes
		            // in the sync log survive inside the mailto URI.
		            Intent i = new Intent(android.content.Intent.ACTION_VIEW);
		            i.setData(Uri.parse("mailto:support%2Bandroid@support.example?subject=" + Uri.encode(SyncEngine.localizeString(LaunchScreen.this, "Error Downloading Updates on Android for ") + getString((com.kbeanie.imagechooser.R.string.app_name))) + "&body=" +
		                    Uri.encode(SyncEngine.localizeString(LaunchScreen.this, "If you have any information that may help us, please add a message before the error log") + ":\n\n\n\n" + 
		                            SyncEngine.localizeString(LaunchScreen.this, "Error Log") + ":\n" + SyncEngine.getSyncLog())));
		            startActivity(i);
		            finish();
		        }
		    });
		    builder.setCancelable(false);
		    AlertDialog alert = builder.create();
		    alert.show();
			// Runs right after the dialog is shown; syncFinished true with launchNewActivity false
			// makes a still-pending delay timer only log instead of launching.
			SyncEngine.purgeBadData(ctx);
			syncFinished = true;
			launchNewActivity = false;
		}
	}

    /**
     * Starts the background pieces the main app relies on, then either hands a launch URI from the
     * intent to FMUriLauncher or opens the dashboard screen, and always finishes this activity.
     */
    private void launchMainActivity() {
        if (!BootReceiver.installed) {
        	BootReceiver.installAlarm(this);
        }
	    DownloadsManager.startServiceIfNeeded(this);
		ConnectivityCheck.startServiceIfNeeded(this);
		
        // Location updates are started only if some place uses GPS or the location provider is
        // served by the server; the check and the start run on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
            	if (	(FMDatabase.isValidDatabase(LaunchScreen.ctx) && FMDatabase.queryHasResults(LaunchScreen.ctx, "SELECT rowid FROM places WHERE locationTechnology = 'gps'", null)) || 
            			MapsLocationProvider.getInstance(LaunchScreen.ctx).isLocationServerProvided())
            		MapsLocationProvider.getInstance(LaunchScreen.ctx).startUpdatingLocation(true);
            }
        });

        
	    
		// Open the launch URI if one was passed in
		Uri uri = null;
		// Read from the intent again rather than a field, so the launch URI is the one this
		// activity was started with.
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("launch_uri"))
		{
			uri = Uri.parse(extras.getString("launch_uri"));
			FMUriLauncher.launchUri(ctx, uri);
			finish();
		}
		else
		{
			// With the "screens" feature off, nothing is started and the activity just finishes.
			if (SyncEngine.isFeatureEnabled(this, "screens", true))
			{
				Intent sr = new Intent(this, ScreenRendererActivity.class);
				sr.putExtra("name", "dashboard");
				// A forced sync has already shown its own launch graphic, so the dashboard is told
				// to skip its splash.
				sr.putExtra("disableSplash", (extras!=null && extras.containsKey("force_sync")));
				sr.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(sr);
			}
			
			finish();
		}
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
    	super.onPrepareDialog(id, dlg);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
    }

    /**
     * Sets up the full-screen window and background services, clears a half-finished group sync,
     * and hands over to setupLaunchScreen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// Must be set before anything below, because setupLaunchScreen and the sync callbacks read
    	// the static ctx.
    	ctx = this;
        logResumes = false;
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	disableSplashScreen();
    	
    	// Send the Blackberry boot intent; elsewhere start the GeofenceService
    	if (Utils.isBlackBerry(this)) {
    		Intent i = new Intent();
    		i.setAction("com.talnora.android.followme.BB10_BOOT_COMPLETED");
    		sendBroadcast(i);
    	} else if (!GeofenceService.serviceRunning) {
    		this.startService(new Intent(this, GeofenceService.class));
    	}
    	
    	if (Utils.isPanesTablet(this)) {
	    	LinearLayout view = (LinearLayout) findViewById(R.id.activity_content_wrapper);
	    	LinearLayout.LayoutParams params = (view.getLayoutParams() != null ? (LinearLayout.LayoutParams) view.getLayoutParams() : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	    	params.width = LinearLayout.LayoutParams.MATCH_PARENT;
    	}

		// These lookups come before setContentView, so they find the menu and secondary pane of
		// the layout already in place after super.onCreate.
		FrameLayout menu = (FrameLayout)findViewById(R.id.menu_frame);
		menu.setVisibility(View.GONE);
		if (Utils.isPanesTablet(this))
        {
            View secondaryContent = findViewById(R.id.activity_secondary_content_wrapper);
            secondaryContent.setVisibility(View.GONE);
        }
    	    	
        // Replaces the content with the launch layout; every later findViewById for image, status
        // and progress views depends on it.
        setContentView(R.layout.launch_screen);
	    if (actionBar != null) actionBar.hide();

		SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
		// A sync that stopped midway for a group show leaves "sync_incomplete" set; the show is
		// deactivated and the "forcedToShow" mark dropped, so the next start does not open
		// half-written data.
		if (prefs.getBoolean("sync_incomplete", false) && SyncEngine.slug(this).length() != 0 && SyncEngine.abbreviation(this)!=null && SyncEngine.abbreviation(this).length()>0)
		{
			SharedPreferences slugPrefs = getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE);
			if (slugPrefs.getBoolean("forcedToShow", false))
				slugPrefs.edit().remove("forcedToShow").commit();
			Utils.deactivateShow(this);
			prefs.edit().putBoolean("sync_incomplete", false).commit();
		}
	    
	    setupLaunchScreen();
    }

	/**
	 * Either redirects to the group shell or starts a background task that loads the image to
	 * display, then starts the connectivity check from that task's completion.
	 */
	@SuppressWarnings("deprecation")
	protected void setupLaunchScreen() {
		Bundle extras = getIntent().getExtras();

		
		// We have a slug but no abbreviation, we need to load that shell first.
		if (SyncEngine.slug(this).length() != 0 && (SyncEngine.abbreviation(this)==null || SyncEngine.abbreviation(this).length() == 0)) {
			// A slug without an abbreviation means no show in the group has been chosen yet; the
			// shell activity receives the refresh and abbreviation extras when the intent has
			// them.
			Intent i = new Intent(this, ShellFragmentActivity.class);
			if (extras != null) {
				if (extras.containsKey("shellRefresh"))
					i.putExtra("shellRefresh", extras.getBoolean("shellRefresh"));
				if (extras.containsKey("abbreviation"))
					i.putExtra("abbreviation", extras.getString("abbreviation"));
			}
			startActivity(i);
			finish();
		} else {
		    
			// A "force_sync" extra selects the sponsor graphic path here and, later, a full sync
			// instead of an autosync.
			final boolean forceSync = (extras != null && extras.containsKey("force_sync"));
		    
			// The show record read and the sponsor image loading run off the UI thread; the views
			// are touched only in onPreExecute and onPostExecute.
			new AsyncTask<Void, Void, Boolean>() {
				JSONObject show;
				float bitmapWidth;
				float bitmapHeight;
				
				@Override
				public void onPreExecute()
				{
					// Hiding the navigation bar needs API 14 or newer, so older devices skip it.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				    {
						findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				    }
				}
				
		    	@Override
		    	public Boolean doInBackground(Void... params) {
		    		show = SyncEngine.getShowRecord(LaunchScreen.this, false, false);
		    		// Cleared before loading, so a bitmap left from an earlier run is never shown
		    		// by mistake.
		    		scaledImage = null;
		    		
		    		DisplayMetrics metrics = LaunchScreen.this.getResources().getDisplayMetrics ();
		    		float w = metrics.widthPixels; 
		    		float h = metrics.heightPixels;
		    		// Sizes the bundled fallback image to the screen's aspect ratio: a 1080x1920
		    		// screen has a smaller side under 1152, giving 1152 wide and (1920/1080)x1152
		    		// = 2048 high; a 1440x2560 screen gives 2048 high and (1440/2560)x2048 = 1152
		    		// wide.
		    		if (Math.min(w,h) < 1152f)
		    		{
		    			bitmapWidth = 1152f;
			    		bitmapHeight = (h / w) * 1152f;
		    		}
		    		else
		    		{
			    		bitmapHeight = 2048f;
			    		bitmapWidth = (w / h) * 2048f;
		    		}

		    		boolean gotSponsor = false;
		    		// Sponsor graphics appear only on forced syncs; a set of several sponsor
		    		// graphics takes precedence, and the single sponsor URL is checked only when
		    		// there is no such set.
		    		if (forceSync) {
		    			// Show the sponsor launch graphic on forced syncs
		    			if (show != null) {
		    				boolean hasSponsorMultipleLaunchGraphics = SponsorGraphics.hasMultipleSponsorLaunchGraphics(LaunchScreen.this);
		    				boolean hasLegacySponsorLaunch = false;
		    				if (!hasSponsorMultipleLaunchGraphics) {
		    					// Passing true also starts caching the sponsor image when it is
		    					// not cached yet.
		    					hasLegacySponsorLaunch = hasLegacySponsorLaunch(LaunchScreen.this, true);
		    				}
		    				if (hasLegacySponsorLaunch)
		    				{
		    					try {
		    						// Exceptions and OutOfMemoryError are both caught, so a bad or
		    						// oversized image only leaves gotSponsor false and the normal
		    						// launch image is tried instead.
		    						scaledImage = SyncEngine.fullScreenImage(LaunchScreen.this, "sponsor", show.optJSONObject("graphics"), false);
		    						UserDatabase.logAction(getApplicationContext(), "Showing Sponsor Page", show.optString("sponsor_launch_url"));
		    						gotSponsor = true;
		    					} catch (Exception e) {
		    						e.printStackTrace();
		    						FMApplication.handleSilentException(e);
		    					} catch (OutOfMemoryError e) {
		    						e.printStackTrace();
		    						FMApplication.handleSilentException(e);
		    					}
		    				} else if (hasSponsorMultipleLaunchGraphics) {
		    					try
		    					{
		    						scaledImage = SponsorGraphics.loadNextSponsorBitmap(LaunchScreen.this);
		    						if (scaledImage != null)
		    							gotSponsor = true;
		    					}
		    					catch (Exception e) {
		    						e.printStackTrace();
		    						FMApplication.handleSilentException(e);
		    					} catch (OutOfMemoryError e) {
		    						e.printStackTrace();
		    						FMApplication.handleSilentException(e);
		    					}
		    				}
		    			}
		    		}
		    		
		    		return gotSponsor;
		    	}
		    	
		    	// Runs on the UI thread: chooses the view set, sets the cancel button and status
		    	// text, falls back through the launch images, shows the result and then starts the
		    	// connectivity check.
		    	@Override
				public void onPostExecute(Boolean gotSponsor) {
		    		// Must be decided before updateStatus below, which reads it to pick the status
		    		// view.
		    		alternateInterfaceEnabled = SyncEngine.isFeatureEnabled(LaunchScreen.this, "AlternateSyncLook", false);
		    		
		    		Button b;
		    		
		    		if( alternateInterfaceEnabled ) {
		    			b = (Button) findViewById( R.id.cancel_button_alt );
		    		} else {
		    			b = (Button) findViewById( R.id.cancel_button );
		    		}
		    				    		
		            b.setText(SyncEngine.localizeString(LaunchScreen.this, "Cancel"));
		            if (Utils.apiLevelCheck(Build.VERSION_CODES.HONEYCOMB))
		                b.setTextColor(android.graphics.Color.WHITE);
		            updateStatus(SyncEngine.localizeString(LaunchScreen.this, "Downloading Updates", "Downloading Updates"));
		            // Load the launch screen image
		            if( !gotSponsor )
					{
						// The initial launch image is tried only when no slug is set, that is for
						// a single show rather than a group.
						if ((show != null) && (show.optJSONObject("graphics") != null) && ((SyncEngine.slug(ctx)==null)||(SyncEngine.slug(ctx).length()<1))) {
							try {
								scaledImage = SyncEngine.initialLaunchImage(LaunchScreen.this, "launch", show.optJSONObject("graphics"));
							} catch (Exception e) {
								e.printStackTrace();
								FMApplication.handleSilentException(e);
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
								FMApplication.handleSilentException(e);
							}
						}
						// Second choice: the full-screen "launch" graphic of the show record,
						// tried only when the first attempt gave nothing.
						if (scaledImage == null && show != null && show.optJSONObject("graphics") != null) {
			    			try {
			    				scaledImage = SyncEngine.fullScreenImage(LaunchScreen.this, "launch", show.optJSONObject("graphics"), false);
			    			} catch (Exception e) {
			    				e.printStackTrace();
			    				FMApplication.handleSilentException(e);
			    			} catch (OutOfMemoryError e) {
			    				e.printStackTrace();
			    				FMApplication.handleSilentException(e);
			    			}
			    		}
				            
			            // Last choice: the bundled launch drawable sampled to the size worked out
			            // in doInBackground; if this fails too the image view is left as is.
			            if (scaledImage == null) {
			                try {
								scaledImage = Utils.decodeSampledBitmapFromResource(getResources(), R.drawable.launch_screen, (int)bitmapWidth, (int)bitmapHeight);
			                } catch (Exception e) {
			            		e.printStackTrace();
			            		FMApplication.handleSilentException(e);
						    } catch (OutOfMemoryError e) {
			            		e.printStackTrace();
			            		FMApplication.handleSilentException(e);
						    }
			            }
			    	}
		           
		            ImageView image = (ImageView) findViewById(com.evernote.androidsdk.R.id.image);
		            if (scaledImage != null && !scaledImage.isRecycled()) {
		            	int screenW = SyncEngine.getScreenWidth(ctx);
		            	int screenH = SyncEngine.getScreenHeight(ctx);
		            	int w = scaledImage.getWidth();
		            	int h = scaledImage.getHeight();
		            	// Only a square image larger than the screen is center-cropped, so it
		            	// fills the screen without stretching; a 2048x2048 image on a 1080x1920
		            	// screen is cropped, and everything else is stretched to fit.
		            	if( ((w > screenW) || (h > screenH)) && w == h ){
		            		image.setScaleType( ImageView.ScaleType.CENTER_CROP );
		            	} else {
		            		image.setScaleType( ImageView.ScaleType.FIT_XY );
		            	}
		            	
		            	image.setImageBitmap(scaledImage);
		            }
		            	
		            // Started only after the image is in place, so the whole chain from here to
		            // the sync begins with the launch screen already drawn.
		            performSyncConnectivityCheck();
		    	}
		    }.execute();
		}
	}

	/**
	 * Drops the bitmap from the view before recycling it, since the view must not draw a recycled
	 * bitmap; the static field is cleared so the next run loads a fresh one.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		ImageView image = (ImageView) findViewById(com.evernote.androidsdk.R.id.image);
		image.setImageBitmap(null);
		
		if (scaledImage != null) {
			if (!scaledImage.isRecycled())
				scaledImage.recycle();
			scaledImage = null;
		}

	}
	
	/**
	 * Prepares the progress view, starts the minimum display delay unless "no_delay" is passed,
	 * and then starts the update check that leads to the sync.
	 */
	public void handleSync() {
		Bundle extras = getIntent().getExtras();
	    syncFinished = false;
	    LinearLayout progressView;
	    
	    if( alternateInterfaceEnabled ) {
	    	progressView = (LinearLayout) findViewById(R.id.progress_view_alt);
	    } else {
	    	progressView = (LinearLayout) findViewById(R.id.progress_view);
	    }
	    
	    final LinearLayout finalProgressView = progressView;
	    if( alternateInterfaceEnabled ) {
	    	// Incorporate a customizable option to position the progress bar
  	      	progressView.post(new Runnable() {

  	      		@Override
  	      		public void run() {
  	      		    try {
  	      		        // The feature value is a percentage of free height; 25 gives 0.25, and
  	      		        // with a root 1000 px high and a progress view 100 px high the top margin
  	      		        // becomes (1000 - 100) x 0.25 = 225 px.
  	      		        float appliedRatio = (float)SyncEngine.getShowRecord(LaunchScreen.this).optJSONObject("features").optDouble("AlternateSyncHeightPercentage", 0) / 100;
  	      		        
  	      		        if (appliedRatio < 0f || appliedRatio > 1f) {
  	      		            return; // Invalid ratio, don't try changing the margin
  	      		        }
  	      		        
					        RelativeLayout root = (RelativeLayout) findViewById( R.id.launch_screen_root_layout ); 
					        // Posted to the view so the heights are measured after layout; before
					        // layout both would be zero.
					        int availableHeight = root.getHeight() - finalProgressView.getHeight();
					        
					        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) finalProgressView.getLayoutParams();
							params.setMargins(0, (int)(availableHeight*appliedRatio), 0, 0);
							finalProgressView.setLayoutParams(params);
  	      		    }
  	      		    catch(Exception ex) {
  	      		        ex.printStackTrace();
  	      		        Rollbar.reportException(ex, "warning", "error applying sync screen customization");
  	      		    }
  	      		}
  	      		
  	      	});
	    }
	    else {
	    	progressView.setBackgroundResource(R.drawable.progress_background);
	    }
	    
	    boolean hasSponsorMultipleLaunchGraphics = SponsorGraphics.hasMultipleSponsorLaunchGraphics(this);
	    boolean hasLegacySponsorLaunch = false;
	    boolean shouldShowMultiGraphic = false;
	    
	    boolean hideProgress = false;

	    // The sponsor checks decide only the delay length below; the legacy URL is checked, and
	    // cached, only when there are no multiple sponsor graphics.
	    if (!hasSponsorMultipleLaunchGraphics) {
	    	hasLegacySponsorLaunch = hasLegacySponsorLaunch(this, true);
	    }
	    else {
    		shouldShowMultiGraphic = SponsorGraphics.shouldShowGraphic(ctx, false);
	    }

	    // Without "no_delay" the progress bar stays hidden until the timer fires, so a short sync
	    // never shows it.
	    if (extras == null || !extras.containsKey("no_delay")) {
	    	artificialDelayTimer = new Timer();
	    	hideProgress = true;
	    	// The delay is twice "sponsor_launch_duration" when a sponsor graphic is shown, else
	    	// "sponsor_resume_duration"; with 1.5 for either, that is 1.5 x 2 x 1000 = 3000 ms or
	    	// 1.5 x 1000 = 1500 ms.
	    	artificialDelayTimer.schedule(new TimerTask()
	    	{
	    		@Override
	    		public void run()
	    		{
	    			runOnUiThread(new Runnable() { public void run() { // with syncDone, which reads and sets the same flags
	    			artificialDelayTimer = null;
	    			
	    			// Sync done first: the timer does the launch; sync still running: the bar is
	    			// revealed and syncDone later launches because the timer is null.
	    			if (syncFinished) {
	    				if (launchNewActivity) {
	    					launchMainActivity();
	    					System.out.println("Launching main activity from timer");
	    				} else {
	    					System.out.println("Sync finished, but launchNewActivity is false");
	    				}
	    			} else {
                        System.out.println("Displaying progress bar...");
	    				runOnUiThread(new Runnable() {
	    					public void run() {
	    						finalProgressView.setVisibility(View.VISIBLE);
	    					};
	    				});
	    				
	    			}
	    			}});
	    		}
	    	}, hasLegacySponsorLaunch || shouldShowMultiGraphic ? (long)(SyncEngine.positiveFloatNamed(this, "sponsor_launch_duration", 1.5f)*2*1000) : (long)(SyncEngine.positiveFloatNamed(this, "sponsor_resume_duration", 1.5f)*1000));
	    }

		// Set before the update check and sync start, so later code reading isExhDevice sees this
		// device's state.
		isExhDevice = SyncEngine.isExhibitorDevice(this);
		appUpdateCheck();
	    // Applied after the timer is scheduled; the timer alone can later turn a hidden bar
	    // visible.
	    if (hideProgress)
	    	progressView.setVisibility(View.INVISIBLE);
	    else
	    	progressView.setVisibility(View.VISIBLE);
	}

	/**
	 * CLEAR_TOP drops activities above the unlock screen, and finishing here makes the unlock
	 * screen the only way forward for a locked show.
	 */
	private void handleUnlock() {
	    Intent i = new Intent(this, UnlockActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        startActivity(i);
        finish();
	}

	/**
	 * Decides whether the show needs unlocking before it may sync, and routes to handleUnlock or
	 * handleSync.
	 */
	private void initializeApp() {
	    JSONObject show = SyncEngine.getShowRecord(this); // the "locked" flag follows the record of the show being opened
	    getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putBoolean("locked", show != null && show.optBoolean("locked", false)).commit();
	    // Read back after the write, so it equals the state just stored from the show record.
	    lockedBeforeSync = getSharedPreferences("Prefs", Context.MODE_PRIVATE).getBoolean("locked", false);
	    // A "locked" resource of "true" locks every show in the build, whatever the show record
	    // says.
	    if (getResources().getString(com.talnora.android.followme.orshow.R.string.locked).equals("true") || getSharedPreferences("Prefs", Context.MODE_PRIVATE).getBoolean("locked", false)) {
	    	
	    	SharedPreferences prefs;
	    	// Group shows keep the unlock state in the shell preferences; a single show keeps it
	    	// in this activity's own preferences.
	    	if (SyncEngine.slug(this).length() > 0)
	    		prefs = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
	    	else
	    		prefs = getPreferences(MODE_PRIVATE);
	    	
	    	prefs.edit().putBoolean("outOfPreview", true).commit();
	    	
	    	// An "unlocked" value already stored skips the unlock screen; an "unlocked" extra in
	    	// the intent is stored first so later starts skip it too.
	    	if (!prefs.contains("unlocked")) {
	    		Bundle extras = getIntent().getExtras(); 
	    		if (extras == null || !extras.containsKey("unlocked"))
	    			handleUnlock();
	    		else {
	    			prefs.edit().putBoolean("unlocked", true).commit();
	    			handleSync();
	    		}
	    	} else
	    		handleSync();
	    } else
	        handleSync();
	}

	/**
	 * Finds out whether the network can be used, then either goes on toward the sync or shows an
	 * error dialog suited to a first download or an update.
	 */
	@SuppressWarnings("deprecation")
	protected void performSyncConnectivityCheck() {
		// The group shell case handled by setupLaunchScreen; it has already redirected, so no
		// check is run.
		if (SyncEngine.slug(this).length() != 0 && (SyncEngine.abbreviation(this)==null || SyncEngine.abbreviation(this).length() == 0))
			return;
		
		// An empty Bundle stands in for missing extras so the listener can call containsKey
		// without a null check.
		final Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		
		ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener2() {
			public void onConnectionDetermined(boolean connected, boolean captured) {
			    // Goes on when the connection is usable and not captured, or, failing that, when
			    // local data is complete and no forced sync was asked; a forced sync with no
			    // usable network ends in the dialog.
			    if ( (connected && !captured) || (FMDatabase.isValidDatabase(LaunchScreen.this) && SyncEngine.hasValidThemeJson(LaunchScreen.this) && SyncEngine.getShowRecord(LaunchScreen.this) != null) && !extras.containsKey("force_sync")) {
			        // No abbreviation at all means no show is chosen yet, so the picker dialog
			        // asks for one before anything else.
			        if (SyncEngine.abbreviation(LaunchScreen.this) == null) {
			            showAbbreviationDialog();
			        } else {
			            verifyStorageSpace();
			        }
			    } else {
	                // Logs only the first reason in this order, matching the post-sync check in
	                // syncDone.
	                if (!FMDatabase.isValidDatabase(LaunchScreen.this))
	                    SyncEngine.addToSyncLog("Pre Sync Check Failed: Invalid or missing database.");
	                else if (!SyncEngine.hasValidThemeJson(LaunchScreen.this))
	                    SyncEngine.addToSyncLog("Pre Sync Check Failed: Invalid or missing theme JSON.");
	                else if (SyncEngine.getShowRecord(LaunchScreen.this) == null)
	                    SyncEngine.addToSyncLog("Pre Sync Check Failed: Missing show record.");
	                else if (!connected)
	                    SyncEngine.addToSyncLog("Pre Sync Check Failed: No internet connection.");
	                else if (captured)
	                    SyncEngine.addToSyncLog("Pre Sync Check Failed: Captured connection.");
				    
				    // Complete local data means this was an update, so OK can still open the
				    // dashboard with the old data; without it OK closes the app.
				    final boolean isUpdateDownload = FMDatabase.isValidDatabase(LaunchScreen.this) && SyncEngine.hasValidThemeJson(LaunchScreen.this) && SyncEngine.getShowRecord(LaunchScreen.this) != null;
	                    
				    AlertDialog.Builder builder = new AlertDialog.Builder(LaunchScreen.this);
				    if (isUpdateDownload) {
    				    builder.setTitle(SyncEngine.localizeString(LaunchScreen.this, "internetRequiredUpdateTitle", "Internet is required to update this app"));
    				    builder.setMessage(SyncEngine.localizeString(LaunchScreen.this, "internetRequiredUpdateMessage","An error has occurred downloading data for this app. This app requires internet connectivity to download new data for the show. Please check your connectivity and try launching the application again. If you continue to get this error, please click \"Email\" to send us an email with information that may help us diagnose the error."));
				    } else {
    				    builder.setTitle(SyncEngine.localizeString(LaunchScreen.this, "internetRequiredTitle", "Internet is required to initialize this app"));
    				    builder.setMessage(SyncEngine.localizeString(LaunchScreen.this, "internetRequiredMesssage","An error has occurred downloading data for this app. This app requires internet connectivity on the first launch to download the data for the show. Please check your connectivity and try launching the application again. If you continue to get this error, please click \"Email\" to send us an email with information that may help us diagnose the error."));
				    }
				    builder.setPositiveButton(SyncEngine.localizeString(LaunchScreen.this, "OK"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (isUpdateDownload) {
								Intent i = new Intent(LaunchScreen.this, ScreenRendererActivity.class);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					            i.putExtra("name", "dashboard");
								startActivity(i);
								finish();
							} else {
								finish();
							}
						}
					});
				    builder.setNegativeButton(SyncEngine.localizeString(LaunchScreen.this, "Email"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                            i.setData(Uri.parse("mailto:support%2Bandroid@support.example?subject="+Uri.encode(SyncEngine.localizeString(LaunchScreen.this, "Error Downloading Updates on Android for ")+getString((com.kbeanie.imagechooser.R.string.app_name)))+"&body="+Uri.encode(SyncEngine.localizeString(LaunchScreen.this, "If you have any information that may help us, please add a message before the error log")+":\n\n\n\n" + SyncEngine.localizeString(LaunchScreen.this, "Error Log") + ":\n" + SyncEngine.getSyncLog())));
                            startActivity(i);
                            finish();
						}
                    });
	  	            builder.setCancelable(false);
	  	            AlertDialog alert = builder.create();
	  	            alert.show();
	  	            
					// Called right after the dialog is shown, in both the update and the
					// first-download case.
					SyncEngine.purgeBadData(ctx);
			    }					
			}
		});
    }
	
	/**
	 * Asks the user to confirm when free space looks too small for the download, once only, then
	 * goes on to initializeApp.
	 */
	private void verifyStorageSpace() {
	    SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Profile", Context.MODE_PRIVATE);
	    
	    // Storage space check
	    long localSize = SyncEngine.getLocalDatabaseSize(this);
        // Room for twice the remote database minus what is already stored: a 50 MiB remote and a
        // 20 MiB local database need 100 - 20 = 80 MiB, shown as "80 MB".
        long requiredSpace = ((SyncEngine.getDatabaseSize(this) * 2) - localSize);
        // "storageNagSeen" in the "Profile" preferences suppresses the warning forever after the
        // user once chooses to continue.
        if (SyncEngine.getStorageSpace() < requiredSpace && !prefs.getBoolean("storageNagSeen", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle("More storage space necessary");
            builder.setMessage("Your phone is low on storage space. To use this application, please have a minimum of " + Long.toString(requiredSpace / 1024 / 1024) + " MB free on your device.");
             builder.setCancelable(false);
             builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                       finish();
                  }
             });
             // Continuing records the warning as seen and proceeds; Exit just closes the screen.
             builder.setPositiveButton("Continue Anyways", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
                     prefs.edit().putBoolean("storageNagSeen", true).commit();
                     initializeApp();
                 }
            });
            builder.show();
        } else {
            initializeApp();
        }
	}

	/**
	 * Shows the picker for show abbreviation or group slug, server and display options; each
	 * choice is checked against the server before it is saved, and invalid input reopens the
	 * dialog.
	 */
	public void showAbbreviationDialog () {
        LayoutInflater factory = LayoutInflater.from(ctx);
        View textEntryView = factory.inflate(R.layout.abbr_dialog, null);
         
        TextView explanationView = (TextView)textEntryView.findViewById(android.R.id.text1);
        explanationView.setText("Please enter which show abbreviation or group slug to use. (Leave blank for " + getString(R.string.default_show) + ")");

        EditText etAbbr = (EditText)textEntryView.findViewById(R.id.username);
        
        etAbbr.setHint("Show Abbreviation");
        // A null transformation shows the text plainly; the fields reuse the layout's username and
        // unlock code inputs.
        etAbbr.setTransformationMethod(null);
        EditText etSlug = (EditText)textEntryView.findViewById(R.id.unlock_code);
        
        etSlug.setHint("Slug");
        etSlug.setTransformationMethod(null);

        EditText etUrlScheme = (EditText)textEntryView.findViewById(R.id.urlscheme);
        etUrlScheme.setVisibility(View.VISIBLE);
        etUrlScheme.setHint("Urlscheme (def: " + ctx.getString(R.string.fm_shortcode) +")");

        View rotLayout = textEntryView.findViewById(R.id.rotLayout);
        rotLayout.setVisibility(View.VISIBLE);

		final ToggleButton rotToggle = (ToggleButton)textEntryView.findViewById(R.id.toggleRot);
		rotToggle.setVisibility(View.VISIBLE);
		
        final ToggleButton tabletToggle = (ToggleButton)textEntryView.findViewById(R.id.toggleTabletMode);
        if (Utils.isTablet(this) && Utils.isMultiPaneAllowed(this)) {
            View tabletLayout = textEntryView.findViewById(R.id.tabletLayout);
            tabletLayout.setVisibility(View.VISIBLE);
            tabletToggle.setChecked(ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getBoolean("multiPane", false));
        }
        
        // Both fields share the URL scheme field as target, so typing in either copies its text
        // there.
        etAbbr.addTextChangedListener(new AbbreviationChangeListener(etUrlScheme));
        etSlug.addTextChangedListener(new AbbreviationChangeListener(etUrlScheme));

        // Rebuilt each time the dialog opens; saveServerUrl and the OK handler read whichever
        // boxes belong to the dialog shown last.
        chkArray = new CheckBox[3];
        CheckBox chkProductionServer = (CheckBox)textEntryView.findViewById(R.id.chkProd);
        CheckBox chkNewStagingServer = (CheckBox)textEntryView.findViewById(R.id.chkStaging);
		CheckBox chkCustomUrl = (CheckBox)textEntryView.findViewById(R.id.chkCustom);
		final int checkedIdCustomUrl = chkCustomUrl.getId();

        chkArray[0] = chkProductionServer;
        chkArray[1] = chkNewStagingServer;
        chkArray[2] = chkCustomUrl;

		final EditText etCustomUrl = (EditText)textEntryView.findViewById(R.id.etCustomUrl);
		etCustomUrl.setHint(getString(R.string.server_m_url_staging));

		// Attach a Click Listener to the ckeckbox´s
		View.OnClickListener mListener = new View.OnClickListener() {
			// Makes the three boxes behave like radio buttons: the clicked one is checked, the
			// others cleared, and the custom URL field is shown only for the custom box.
			public void onClick(View v) {
				int checkedId = v.getId();

				for (int i=0; i<chkArray.length; i++) {
					CheckBox current = chkArray[i];
					if (current.getId() == checkedId) {
						current.setChecked(true);
					} else {
						current.setChecked(false);
					}
				}

				if (checkedId == checkedIdCustomUrl) {
					etCustomUrl.setVisibility(View.VISIBLE);
				} else {
					etCustomUrl.setVisibility(View.GONE);
				}
			}
		};

        textEntryView.findViewById(R.id.newStagingLayout).setVisibility(View.VISIBLE);
		
        // Register the listeners to the checkbox´s
        chkArray[0].setOnClickListener(mListener);
        chkArray[1].setOnClickListener(mListener);
        chkArray[2].setOnClickListener(mListener);
        
        new AlertDialog.Builder(ctx).setTitle("Which Show? " + getString(com.kbeanie.imagechooser.R.string.app_name) + " V" + SyncEngine.getFMVersion(ctx)).setView(textEntryView).setPositiveButton("OK", new DialogInterface.OnClickListener(){
        	@Override
            public void onClick(DialogInterface dialog, int whichButton){
        		
        		// An empty custom URL is rejected before anything is saved, and the dialog is
        		// reopened to fill it in.
        		if( chkArray[2].isChecked() && etCustomUrl.getText().toString().trim().length() < 1 ) {
        			Toast.makeText(LaunchScreen.this, "Please Enter a custom url...", Toast.LENGTH_SHORT).show();
        			dialog.dismiss();
        			showAbbreviationDialog();
        			return;
        		} 

        		// The editor is taken now but committed only in the task callbacks below, after
        		// the server accepts the entry.
        		SharedPreferences prefs = ShellUtils.getShellSharedPreferences(LaunchScreen.this, "Prefs", Context.MODE_PRIVATE);
        		final Editor editor = prefs.edit(); 
        		
				String customUrlScheme = null;
        		if( etUrlScheme.getText() != null && etUrlScheme.getText().length() > 0 ) {
        			customUrlScheme = etUrlScheme.getText().toString();
        		}		
				final String urlScheme = customUrlScheme; // for the server's answer below
							
				String scheme = "";
				// Outside dev mode the production URL is always used, whatever box is checked; in
				// dev mode an unchecked production box picks the custom URL or, if that box is
				// unchecked too, the staging URL.
				if (SyncEngine.isDevMode(ctx) && !chkArray[0].isChecked()) {
					if( chkArray[2].isChecked() ) {
						scheme += etCustomUrl.getText().toString().trim();
					} else {
		    			scheme += ctx.getString(R.string.server_m_url_staging);
					}
				} else {
					scheme += ctx.getString(R.string.server_m_url);
				}

        		
        		// Exactly one of the two fields decides the check: an abbreviation alone is tested
        		// against the server's current data version, a slug alone against its group page.
        		if (etAbbr.getText().toString().length() > 0 && etSlug.getText().toString().length() == 0) {
        			// An abbreviation "abc" becomes the server URL followed by
        			// "/api/abc/data/currentVersion"; only an HTTP 200 answer counts as valid.
        			CheckAbbrevationTask cat = new CheckAbbrevationTask(scheme +"/api/" + etAbbr.getText().toString() + "/data/currentVersion") {
        			@Override
        			public void onPostExecute(Boolean valid) { // the answer comes here: the screen does not wait for the server
        			try {
        				if (valid) {
        					saveServerUrl(editor, etCustomUrl);
        					editor.putBoolean("rot", rotToggle.isChecked());
        					// Stored with "_" turned into "-", so "my_show" is saved as "my-show".
        					editor.putString("fm_abbreviation", etAbbr.getText().toString().replace("_", "-"));

        					if( urlScheme != null ) {
        						editor.putString("urlscheme", urlScheme);
        					}
        					
        					editor.commit();
							FMApplication.updateRollbarCustomData(LaunchScreen.this);

							// Goes through the same storage check as the normal path before
							// initializeApp runs.
							verifyStorageSpace();
        				} else {
        					Toast.makeText(ctx, "Invalid abbreviation", Toast.LENGTH_SHORT).show();
        					dialog.dismiss();
                            showAbbreviationDialog();
        				}
        			} catch (Exception e) {
        				e.printStackTrace();
        			}
        			}};
        			cat.execute();
        		} else if (etSlug.getText().toString().length() > 0 && etAbbr.getText().toString().length() == 0) {
        			// A valid slug is saved and the group shell opens instead of this screen
        			// continuing.
        			CheckAbbrevationTask cat = new CheckAbbrevationTask(scheme +"/groups/" + etSlug.getText().toString()) {
        			@Override
        			public void onPostExecute(Boolean valid) {
        			try {
        				if (valid) {
        					saveServerUrl(editor, etCustomUrl);
        					editor.putString("fm_slug", etSlug.getText().toString());
        					editor.putBoolean("rot", rotToggle.isChecked());
        					if( urlScheme != null ) {
        						editor.putString("urlscheme", urlScheme);
        					}
        					editor.commit();
        					Intent i = new Intent(LaunchScreen.this, ShellFragmentActivity.class);
        					startActivity(i);
        					finish();
        				} else {
        					Toast.makeText(ctx, "Invalid slug", Toast.LENGTH_SHORT).show();
        					dialog.dismiss();
                            showAbbreviationDialog();
        				}
        			} catch (Exception e) {
        				e.printStackTrace();
        			}
        			}};
        			cat.execute();
        		} else if (etSlug.getText().toString().length() > 0 && etAbbr.getText().toString().length() > 0) {
            		// Both fields filled is refused, since only one kind of entry can be saved.
            		Toast.makeText(ctx, "Enter either an abbreviation or a slug.", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
                    showAbbreviationDialog();
            	} else {
        			// Both fields empty means the built-in default show, saved without any server
        			// check.
        			editor.putBoolean("rot", rotToggle.isChecked());

        			saveServerUrl(editor, etCustomUrl);

        			editor.putString("fm_abbreviation", getString(R.string.default_show));

        			if( customUrlScheme != null ) {
						editor.putString("urlscheme", customUrlScheme);
        			}
        			editor.commit();
					FMApplication.updateRollbarCustomData(LaunchScreen.this);
					
					verifyStorageSpace();
            	}
            	// Saved as soon as OK is pressed, before either server check has answered.
            	prefs.edit().putBoolean("multiPane", tabletToggle.isChecked()).commit();
        	}
        }).create().show();
	}

    /**
     * Null until showAbbreviationDialog runs; saveServerUrl must only be called after that.
     */
    private CheckBox[] chkArray;

    /**
     * Writes the server choice into the pending editor; with no box checked it writes nothing and
     * the stored "staging" value stays as it was.
     */
    private void saveServerUrl(Editor editor, EditText etCustomUrl) {
		if( this.chkArray[0].isChecked() ) {
		
			// Production Server
			editor.putBoolean("staging", false);
			
		} else if( this.chkArray[1].isChecked() ) {
		
			// Staging Server
			editor.putBoolean("staging", true);
			
		} else if( this.chkArray[2].isChecked() ) {
		
			// A custom server counts as staging, with its URL stored beside the flag.
			editor.putBoolean("staging", true);
			
			// Custom Server
			String url = etCustomUrl.getText().toString().trim();
			editor.putString("customStagingAPIUrl", url);
			
		}
	}

	/**
	 * Writes sync status into the view set chosen by alternateInterfaceEnabled.
	 */
	@Override
	public void updateStatus(String status) {
		TextView tv;
		if (alternateInterfaceEnabled) {
			tv = (TextView) findViewById(R.id.status_text_view_alt);
			tv.setText( status );
			// The length check keeps the substring from running short; if the first line ends at
			// character 30, the text becomes the first 27 characters plus "...".
			if( tv.getLineCount() > 1 && status.length() > 4 ) {
				// If the status won´t fit in one line, truncate and replace the last three chars with '...'
				String truncatedStatus = status.substring(0, tv.getLayout().getLineEnd(0) - 3 ) + "...";
				tv.setText( truncatedStatus );
			}
		} else {
			tv = (TextView) findViewById(R.id.status_text_view);
			tv.setText( status );
		}
	}

	/**
	 * Like setCurrentProgress, picks the standard or alternate bar per alternateInterfaceEnabled,
	 * so both must agree with the views made visible.
	 */
	@Override
	public void setMaxProgress(int max) {
		ProgressBar pb;
		if (alternateInterfaceEnabled) {
			pb = (ProgressBar) findViewById(R.id.progress_alt);
		} else {
			pb = (ProgressBar) findViewById(R.id.progress);
		}
		pb.setMax( max );
	}

	@Override
	public void setCurrentProgress(int progress) {
		ProgressBar pb;
		if (alternateInterfaceEnabled) {
			pb = (ProgressBar) findViewById(R.id.progress_alt);
		} else {
			pb = (ProgressBar) findViewById(R.id.progress);
		}
		pb.setProgress(progress);
	}
	
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	
        return super.onKeyUp(keyCode, event);
    }
    
    /**
     * Back does not leave the screen; it only asks the running sync to cancel and shows the
     * cancelling status.
     */
    @Override
	public void onBackPressed() {
    	cancelSync(null);
	}
     
	/**
	 * After each edit, replaces the target field's text with the edited text, "_" turned into "-":
	 * typing "my_show" puts "my-show" in the URL scheme field.
	 */
	private class AbbreviationChangeListener implements TextWatcher {
		EditText et;
		public AbbreviationChangeListener(EditText et) {
			this.et = et;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			et.setText(editable.toString().replaceAll("_", "-"));
		}
		
	}

    
    /**
     * Checks whether an entry exists by a GET request off the UI thread; callers override
     * onPostExecute to act on the answer.
     */
    private class CheckAbbrevationTask extends AsyncTask<Void, Void, Boolean> {
		String urlString;
		public CheckAbbrevationTask(String urlString) {
			this.urlString = urlString;
		}

		@Override
		public Boolean doInBackground(Void... params) {
			
			Boolean b;
			try {				
				URL url = new URL(urlString);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
						
				connection.setRequestMethod("GET");
				connection.connect();

				// Only status 200 counts; redirects, errors and any other code give false.
				if (connection.getResponseCode() == 200) {
					b = true;
				} else {
					b = false;
				}
			} catch (Exception e) {
				// Any failure, such as a malformed URL or no network, is reported as an invalid
				// entry.
				b = false;
			}
			
			return b;
		}
    };

    /**
     * True when the cached show record has a "sponsor_launch_url", and false when there is no
     * record; with cache set, the image is downloaded if missing.
     */
    public static boolean hasLegacySponsorLaunch(Context ctx, boolean cache) {
    	boolean result = false;
    	JSONObject show = SyncEngine.getShowRecord(ctx, false, false);
    	if (show!=null && show.has("sponsor_launch_url")) {
    		if (cache) {
    			// The loaded bitmap is only a presence check, so it is recycled at once; a miss
    			// starts caching the URL.
    			Bitmap img = ImageCaching.imageForURL(ctx, show.optString("sponsor_launch_url"), false); 
    			if (img==null)
    				ImageCaching.cacheURL(ctx, show.optString("sponsor_launch_url"), null);
    			else
    				img.recycle();
    		}
    		// The answer depends only on the URL being present, not on whether caching worked.
    		result=true;
    	}
    	
		return result;
    }
    
    /**
     * The View parameter has the form a layout's onClick attribute calls, and back uses it with
     * null; only the flag is set, the sync itself checks it.
     */
    public void cancelSync(View v) {
    	SyncEngine.cancelled = true;
    	updateStatus(SyncEngine.localizeString(this, "Cancelling..."));
    }
    
    /**
     * Forces a fresh show record off the UI thread, then runs appUpdatePrompt on the UI thread
     * whether or not the refresh worked.
     */
    public void appUpdateCheck() {
    	new AsyncTask<Void, Void, Void>() {
	    	@Override
	    	public Void doInBackground(Void... params) {
	    		try
	    		{
    				// force refresh of show
    				SyncEngine.getShowRecord(LaunchScreen.this, true, true);
	    		}
	    		catch (Exception e) {
	    			SyncEngine.filterExceptions(e);
	    		} catch (OutOfMemoryError e) {
	    			FMApplication.handleSilentException(e);
	    		}
	    		return null;
	    	}
	    	
	    	@Override
			public void onPostExecute(Void retObj) {
	    		appUpdatePrompt();
	    	}
    	}.execute();
    }

    /**
     * Decides between an update dialog and starting the sync; only the optional update's "Not Now"
     * or no update at all lead to a normal sync.
     */
    public void appUpdatePrompt() {
        SharedPreferences appPrefs = ShellUtils.getAppPreferences(this, "global_flags", Context.MODE_PRIVATE);
        // A set "shell_update_check" flag skips the update check; it is cleared and a sync with
        // download set to true runs.
        boolean shellUpdate = appPrefs.getBoolean("shell_update_check", false);
        if (!shellUpdate) {
            SyncEngine.checkForUpdate(this);
            // Installs reported by SyncEngine.isAmazonInstall never get the update dialog and sync
            // directly.
            if (SyncEngine.isUpdateAvailable() && !SyncEngine.isAmazonInstall(this)) {
                AlertDialog dlg;
                // A required update cannot be skipped: "Not Now" closes the app without syncing.
                if (SyncEngine.isUpdateRequired()) {
                    Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(SyncEngine.localizeString(this, "updateRequiredTitle", "An update is required"));
                    builder.setMessage(SyncEngine.localizeString(this, "updateRequiredMessage", "An update to this application is required and available in the Market. Click Download to view the update inside of the Market"));
                    builder.setPositiveButton(SyncEngine.localizeString(this, "Download"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i;
                            // The store is opened when SyncEngine reports access to it; otherwise
                            // the server's Android download page for this show is opened, and the
                            // screen closes in both cases.
                            if (SyncEngine.checkIfMarketAccess(LaunchScreen.this)) {
                                i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=pname:" + LaunchScreen.this.getPackageName()));
                                startActivity(i);
                                finish();
                            } else {
                                i = new Intent(Intent.ACTION_VIEW, Uri.parse(SyncEngine.getServerUrl(LaunchScreen.this)+"/"+SyncEngine.abbreviation(LaunchScreen.this)+"/android"));
                                startActivity(i);
                                finish();
                            }   
                        }
                    });
                    builder.setCancelable(false);
                    builder.setNegativeButton(SyncEngine.localizeString(this, "Not Now"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                        	LaunchScreen.this.finish();
                        }
                    });

                    dlg = builder.create();
                    dlg.show();
                } else {
                    Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(SyncEngine.localizeString(this, "updatedAvailableTitle", "An update is available"));
                    builder.setMessage(SyncEngine.localizeString(this, "updateAvailableMessage", "An update to this application is available in the Market. Click Download to view the update inside of the Market"));
                    builder.setPositiveButton(SyncEngine.localizeString(this, "Download"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i;
                            if (SyncEngine.checkIfMarketAccess(LaunchScreen.this)) {
                                i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=pname:" + LaunchScreen.this.getPackageName()));
                                startActivity(i);
                                finish();
                            } else {
                                i = new Intent(Intent.ACTION_VIEW, Uri.parse(SyncEngine.getServerUrl(LaunchScreen.this)+"/"+SyncEngine.abbreviation(LaunchScreen.this)+"/android"));
                                startActivity(i);
                                finish();
                            }
                        }
                    });
                    // An optional update can be skipped, and the sync then runs as if none were
                    // found.
                    builder.setNegativeButton(SyncEngine.localizeString(this, "Not Now"), new DialogInterface.OnClickListener() {
                        @Override
						public void onClick(DialogInterface dialog, int id) {
                            runSync(false);
                            
                            dialog.cancel();
                        }
                    });
                    builder.setCancelable(false);
                    dlg = builder.create();
                    dlg.show();
                }
            } else {
                runSync(false);
            }
        } else {
            appPrefs.edit().putBoolean("shell_update_check", false).commit();
            runSync(true);
        }
    }

    /**
     * Registers this activity for progress callbacks, then runs a full sync or an autosync;
     * download is passed through unchanged.
     */
    private void runSync(boolean download) {
        Bundle extras = getIntent().getExtras();
        SharedPreferences gcmPrefs = ShellUtils.getSharedPreferences(this, "GCM", Context.MODE_PRIVATE);
        SyncEngine.setProgressDelegate(this, this);
        // A "force_sync" extra or the "forceSync" flag in the "GCM" preferences asks for a full
        // sync; otherwise SyncEngine.autosync runs.
        if ((extras != null && extras.containsKey("force_sync")) || gcmPrefs.getBoolean("forceSync", false))
        	SyncEngine.sync(this, this, false, download);
        else
        	SyncEngine.autosync(this, this, false, download);
    }
}
