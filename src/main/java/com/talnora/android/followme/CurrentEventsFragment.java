/*
 * Shows schedule items in up to three sections: items that started today and end at least 10
 * minutes from now, items starting within the next 30 minutes, and, when neither exists and
 * nothing else starts today, the items in the first 30 minutes after tomorrow's earliest start.
 * SetupAdapterTask builds a new SeparatedListAdapter off the UI thread and stores it in
 * listAdapter, then onPostExecute attaches it to the ListView and restores the saved scroll
 * position. A one-thread scheduled executor reruns the task every 10 seconds, and an
 * "eventUpdated" local broadcast reruns it through updateUI; onDestroy stops both. The static
 * helpers let other screens check whether the dashboard links here and count the items using
 * similar time windows. Each row's button toggles a bookmark and first warns by toast about
 * overlapping user schedule items.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.orshow.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 Shows a list of on-going events + the next events + tomorrow's events if nothing happens today
 */
public class CurrentEventsFragment extends TimedFragment implements AdapterView.OnItemClickListener {
    
	public static final String TAG="CurrentEventsFragment";
    public static final String CAPTION_CONTEXT="Events";    
    /**
     * Replaced by each SetupAdapterTask run before onPostExecute hands it to the ListView.
     */
    private ListAdapter listAdapter;
    private ImageLoader imageLoader; 
    private DisplayImageOptions imageDisplayOptions;
    /**
     * Stays false until the first adapter has been attached, so onCreateView reloads the list
     * metrics on every call before then.
     */
    boolean initialized=false;
    /**
     * First visible row, updated by the scroll listener and by updateUI, and reapplied after each
     * rebuild so the 10 second refresh does not jump back to the top.
     */
    int scrollPosition=0;
	/**
	 * Built once and reused, so repeated empty refreshes show the same dialog instead of stacking
	 * new ones.
	 */
	AlertDialog alertDialog = null; 

   
   // uses buttons 

   String bookmarkIconPath;
   String bookmarkIconActivePath;
   String disclosureIconPath;
  
   /**
    * Loaded in onCreateView from the "default" list metrics; tableMetrics and rowMetrics are its
    * "table" and "row" children and are read by init.
    */
   JSONObject listMetrics;
   JSONObject tableMetrics;
   JSONObject rowMetrics;

   Bundle extras;
   
   String language;
   
   /**
    * Pixel sizes set in init and applied to every row's bookmark button, adornment and disclosure
    * arrow.
    */
   int buttonSize;
   int adornmentSize;
   int disclosureSize;
   /**
    * Non-null only while the periodic refresh is scheduled; cancelListRefreshTimer shuts it down
    * and clears it.
    */
   ScheduledThreadPoolExecutor listRefreshExecutor;  
    
    public CurrentEventsFragment() {
        super();
		// fragmentTag is a field of the parent class.
		fragmentTag=TAG;
    }
    
    /**
     * Returns true only when the "whatsNow" feature is enabled and the dashboard's first
     * buttonGrid has a button whose target is "whatsNow". The dashboard JSON is taken, in order,
     * from the screens table (translated), then from the show record's screens array, then from
     * the bundled raw dashboard resource.
     */
    public static boolean isDashboardIconPresent(Context ctx) {
        // see if the dashboard has a button leading to this screen
        
        if (!SyncEngine.isFeatureEnabled(ctx, "whatsNow", false)) {
           // "What's On Now" feature disabled
            return false;
        }

        String DASHBOARD_KEY="dashboard";
        String CURRENT_EVENTS_ICON_TARGET="whatsNow";
        String language=SyncEngine.getLanguage(ctx);
        Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT json FROM screens WHERE name = ?", new String[] {DASHBOARD_KEY});
        JSONObject dashboardObj = null;
        if (c.moveToFirst()) {

            try {
                // A parse failure leaves dashboardObj null, which lets the show record fallback
                // below run.
                dashboardObj=new JSONObject(Utils.getScreenTranslation(ctx, DASHBOARD_KEY, c.getString(0),language));
            } catch (JSONException exc) {
                exc.printStackTrace();
            }
        }
        
        c.close();
        JSONArray screens = SyncEngine.getShowRecord(ctx).optJSONArray("screens");
        // Consulted only when the table gave no usable dashboard; the loop does not stop at a
        // match, so the last screen named "dashboard" wins.
        if (screens != null && dashboardObj==null) {
            for (int i = 0; i < screens.length(); i++) {
                JSONObject screenObj = screens.optJSONObject(i);
                if (screenObj.optString("name").equals(DASHBOARD_KEY)) {
	                // A translation found for the dashboard replaces the show record's copy, and
	                // if that translation fails to parse the untranslated screen is kept.
	                String screenTranslation=Utils.getScreenTranslation(ctx, DASHBOARD_KEY, null, language);
	                if (screenTranslation==null) {
	                    dashboardObj=screenObj;
	                } else {
	                    try {
                            dashboardObj=new JSONObject(screenTranslation);
                        } catch (Exception e) {
                            e.printStackTrace();
                            dashboardObj=screenObj;
                        }
	                }
                }
            }
        }
        if(dashboardObj==null){
             try{
                dashboardObj = new JSONObject(Utils.readRawTextFile(ctx, R.raw.dashboard)); 
             }catch(JSONException exp){
                 
             }
            
        }
        
        // Only the first buttonGrid in the dashboard content is searched; a dashboard without a
        // "content" array gives false.
        JSONArray contentsArray = dashboardObj.optJSONArray("content");
        if (contentsArray!=null) {
            JSONArray buttons=null;
            for (int i = 0; i < contentsArray.length(); i++) {
                JSONObject contentObj = contentsArray.optJSONObject(i);
                String type = contentObj.optString("type");
                if ("buttonGrid".equals(type)) {
                    buttons = contentObj.optJSONArray("content");
                    break; // assume only 1 button grid
                }
            }
            if (buttons==null) {
                return false;
            } else {
                for (int i = 0; i < buttons.length(); i++) {
                    JSONObject buttonObj = buttons.optJSONObject(i);
                    if (CURRENT_EVENTS_ICON_TARGET.equals(buttonObj.optString("target"))) {
                        return true;
                    }
                }
                return false;
            }
        }
        
        return false;
    }

    /**
     * Adds three counts: items started since today's midnight that end at least 10 minutes from
     * now, items starting in the next 30 minutes, and, only when the second count is zero, items
     * starting within 30 minutes of tomorrow's earliest item. Each query skips child items
     * (parentServerId set) and unlisted ones, and a failed query adds nothing instead of aborting.
     */
    public static int getEventsCount(Context ctx) {
        
        // currently happening events
        
        SQLiteDatabase db=FMDatabase.getDatabase(ctx);
        Calendar now = new GregorianCalendar(FMDatabase.getTimeZone(ctx));
        int currentCount=0;
        Cursor c=null;
        
        int upNextCount=0;
        try {
            
            // Hour and minute are set to 00:00 of the current day in the database time zone,
            // giving the lower bound for items that count as happening now.
            Calendar today = new GregorianCalendar(FMDatabase.getTimeZone(ctx));
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.MILLISECOND,1);
            
            // Dates are stored as epoch seconds, so the millisecond bounds are divided by 1000.
            c=db.rawQuery("SELECT date, duration FROM schedules WHERE date <= ? AND date >= ? AND parentServerId IS NULL AND unlisted = 0",
					new String[] {Long.toString(now.getTimeInMillis()/1000),Long.toString(today.getTimeInMillis()/1000)});
			if (c.getCount() > 0) {
			    Calendar cutoff=new GregorianCalendar(FMDatabase.getTimeZone(ctx));
                cutoff.add(Calendar.MINUTE,10);

				long cutoffMilliseconds=cutoff.getTimeInMillis();
				
				while (c.moveToNext()) {

				    // Start seconds plus duration minutes times 60, then converted to
				    // milliseconds; for example date 1000 and duration 45 give (1000 + 2700) *
				    // 1000 = 3,700,000.
				    long endDate=(c.getLong(0)+(c.getLong(1)*60))*1000;
				    // Items ending within the next 10 minutes are dropped; at 10:00 an item ending
				    // at 10:08 is not counted but one ending at 10:15 is.
				    if(endDate >= cutoffMilliseconds){
				        currentCount++;
				    }
				    
				}
          	}
		} catch (Exception exc) {
		    exc.printStackTrace();
		} finally {
		    if (c!=null) {
                c.close();
            }
		}
        
        // events starting within the next 30 minutes
        Cursor upNextCursor=null;
        try {
            Calendar cutoff=new GregorianCalendar(FMDatabase.getTimeZone(ctx));
            cutoff.add(Calendar.MINUTE,30);
            // Counts items whose start falls between now and 30 minutes from now, both bounds
            // inclusive.
            upNextCursor=db.rawQuery("SELECT count(serverId) FROM schedules WHERE date >= ? AND date <= ? AND parentServerId IS NULL AND unlisted = 0",
                    new String[] {Long.toString(now.getTimeInMillis()/1000),Long.toString(cutoff.getTimeInMillis()/1000)});
            if (upNextCursor.moveToFirst()) {
                currentCount+=upNextCursor.getInt(0);
                // upNextCount is kept apart from the total because it alone decides whether
                // tomorrow is counted.
                upNextCount+=upNextCursor.getInt(0);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            if (upNextCursor!=null) {
                upNextCursor.close();
            }
        }
        
        // Unlike SetupAdapterTask, this checks only for upcoming items; it adds tomorrow even when
        // current items exist or later items remain today.
        if (upNextCount <= 0) {
           
            
            Calendar tomorrow=null;
            Cursor tomorrowCursor=null;
            
           
            // for tomorrow we need to get the first event (most likely there will not be 30min of events, so let's get the earliest event
            try {
    
                // Tomorrow at 00:00 in the database time zone, used as the start of the search for
                // tomorrow's first item.
                tomorrow=new GregorianCalendar(FMDatabase.getTimeZone(ctx));
                tomorrow.add(Calendar.DATE, 1);
                tomorrow.set(Calendar.HOUR_OF_DAY, 0);
                tomorrow.set(Calendar.MINUTE, 0);
                tomorrow.set(Calendar.MILLISECOND,1);
                
                // Copies tomorrow's instant and moves it to 23:59 of the same day, closing the
                // search window.
                Calendar endOfTomorrow = new GregorianCalendar(FMDatabase.getTimeZone(ctx));
                endOfTomorrow.setTime(tomorrow.getTime());
                endOfTomorrow.set(Calendar.HOUR_OF_DAY, 23);
                endOfTomorrow.set(Calendar.MINUTE, 59); 
                endOfTomorrow.set(Calendar.MILLISECOND,999); 
                
                // The query multiplies by 1000 so the result can be set directly as a millisecond
                // time.
                tomorrowCursor=db.rawQuery("SELECT (date * 1000) FROM schedules WHERE date >= ? AND date <= ? AND parentServerId IS NULL AND unlisted = 0 ORDER BY date ASC LIMIT 1", 
                                new String[] {Long.toString(tomorrow.getTimeInMillis()/1000),Long.toString(endOfTomorrow.getTimeInMillis()/1000)});
                if(tomorrowCursor.moveToFirst()){
                    // When tomorrow has no items the window stays at midnight, and the count below
                    // finds nothing because the whole day was already empty.
                    tomorrow.setTimeInMillis(tomorrowCursor.getLong(0));
                }
                tomorrowCursor.close();
                tomorrowCursor=null;

            	// The 30 minute window starts at tomorrow's first item; if it starts at 09:00,
            	// items starting from 09:00 through 09:30 are counted.
            	Calendar cutoff=new GregorianCalendar(FMDatabase.getTimeZone(ctx));
                cutoff.setTimeInMillis(tomorrow.getTimeInMillis());
                cutoff.add(Calendar.MINUTE,30);
                tomorrowCursor=db.rawQuery("SELECT count(serverId) FROM schedules WHERE date >= ? AND date <= ? AND parentServerId IS NULL AND unlisted = 0", 
								new String[] {Long.toString(tomorrow.getTimeInMillis()/1000),Long.toString(cutoff.getTimeInMillis()/1000)});
                if (tomorrowCursor.moveToFirst()) {
                    currentCount+=tomorrowCursor.getInt(0);
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            } finally {
              if(tomorrowCursor!=null){
            	  tomorrowCursor.close();
              }
            }
            
        }
        
        return currentCount;
        
    }
    
    /**
     * Inflates simple_list through the parent's helper and loads the metrics that init reads, so
     * this must run before onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        parentView = onCreateView(inflater, container, savedInstanceState, R.layout.simple_list);
   
        if (!initialized) {
           
           listMetrics=SyncEngine.getListMetrics(activity, "default");
           // optJSONObject gives null for a missing "table" entry, which init checks before using
           // it.
           tableMetrics=listMetrics.optJSONObject("table");
           rowMetrics=listMetrics.optJSONObject("row");

        }
        return parentView;
    }
    
    /**
     * Registers for "eventUpdated" before init starts the periodic refresh; onDestroy unregisters
     * the same receiver.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                new IntentFilter("eventUpdated"));
 
        init();
    }

    /**
     * Opens the detail screen for the tapped row, passing the schedule rowid under "id"; nothing
     * happens when the activity is not a FragmentLauncher.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

        CurrentEvent event = (CurrentEvent)adapterView.getItemAtPosition(pos);
        
        Bundle args=new Bundle();
        args.putLong("id", event.rowId);
        
        Fragment f = new EventDetailFragment();
        f.setArguments(args);
        if (activity!=null && activity instanceof FragmentLauncher) {
            ((PanesActivity) activity).addFragment(this,f);
		}
    }

    /**
     * Stops the refresh executor and removes the broadcast receiver registered in
     * onActivityCreated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelListRefreshTimer();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }
    
    /**
     * Saves the current first visible row before starting a rebuild so onPostExecute can scroll
     * back to it.
     */
    public void updateUI() {     
        ListView lv = (ListView)parentView.findViewById(android.R.id.list);         
        scrollPosition=lv.getFirstVisiblePosition();
        new SetupAdapterTask().execute();

    }
    
    /**
     * Needs parentView and the metrics from onCreateView. Reads theme icon URLs and sizes, styles
     * the list from the metrics, and starts the 10 second refresh loop.
     */
    private void init() {

        setTimedAction("What's On Now Screen");
		
        // Create global configuration and initialize ImageLoader with this configuration
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
        imageDisplayOptions = ListUtils.getListDisplayImageOptions();
        bookmarkIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-star");
        bookmarkIconActivePath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-selected-star");
        disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
        // Fixed 30dp bookmark button and 16dp adornment; the disclosure size comes from the table
        // metrics, also defaulting to 16dp.
        buttonSize=Utils.dpToPx(activity, 30);
        adornmentSize=Utils.dpToPx(activity, 16);
        
        disclosureSize = Utils.dpToPx(activity, tableMetrics != null ? tableMetrics.optInt("disclosure-icon-size", 16) : 16);
        
        extras=getArguments();
        
        language=SyncEngine.getLanguage(activity); 
        setActionBarTitle(SyncEngine.localizeString(activity, "What's On Now", "What's On Now", CAPTION_CONTEXT));
        
        ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		lv.setOnItemClickListener(this);
		
		// keep track of list scrolling
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

                scrollPosition=firstVisibleItem;
            }
        });
        
        // Table metrics supply the list's top and bottom margins and its background color; without
        // them the layout defaults stay.
        if (tableMetrics != null) {
            
            JSONObject padding = tableMetrics.optJSONObject("padding");
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
            lv.setLayoutParams(layoutParams);

            lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
        }
        
        // A row "separator" entry sets the divider color and its thickness, converted from dp to
        // pixels.
        if (rowMetrics.has("separator")) {
            JSONObject separator = rowMetrics.optJSONObject("separator");
            ColorDrawable color = new ColorDrawable(Color.parseColor(separator.optString("color")));
            lv.setDivider(color);
            int thickness = Utils.dpToPx(activity,separator.optInt("thickness"));
            lv.setDividerHeight(thickness);
        }
        
        // The runnable runs on the executor thread and only launches a SetupAdapterTask; the query
        // work itself runs in the task.
        final Runnable refreshTask=new Runnable() {
            public void run() {
                new SetupAdapterTask().execute();
            }
        };
        
        // The null check keeps a second init from scheduling a second loop; the first run starts
        // at once and later runs start 10 seconds after each launch returns.
        if (listRefreshExecutor==null) {
            listRefreshExecutor=new ScheduledThreadPoolExecutor(1);
            listRefreshExecutor.scheduleWithFixedDelay(refreshTask, 0, 10, TimeUnit.SECONDS);
        }

    }

    /**
     * One rebuild of the list. onPreExecute fixes the time and database used by addCurrent and
     * addUpNext; doInBackground runs the queries and builds the sections; onPostExecute attaches
     * the result or shows the empty-list dialog.
     */
    private class SetupAdapterTask extends AsyncTask<Void, Void, Boolean>{
        
        Calendar now;
        SQLiteDatabase db;
        
        @Override 
        public void onPreExecute() {
            now = new GregorianCalendar(FMDatabase.getTimeZone(activity));
            db=FMDatabase.getDatabase(activity); 
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {
            
            // A new adapter is built each run, so no section from an earlier run survives.
            SeparatedListAdapter listAdapter = new SeparatedListAdapter(activity);
            
            // add currently happening events
            int sectionCount=addCurrent(listAdapter);
            
            // add the next events
            sectionCount+=addUpNext(listAdapter);
            
            // if no more events for the rest of the day then add tomorrow
            if (sectionCount<1 && !hasMoreEventsToday()) {
                // The counts returned are row counts, not sections; tomorrow is added only when no
                // row was added and hasMoreEventsToday finds nothing later today.
                sectionCount+=addTomorrow(listAdapter);
            }
            CurrentEventsFragment.this.listAdapter=listAdapter;
            // true means no rows at all, for example nothing current, nothing in the next 30
            // minutes and nothing tomorrow, which makes onPostExecute show the dialog.
            return sectionCount<1;
        }
        
        @Override
        protected void onPostExecute(Boolean empty) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    
                    ListView lv = (ListView) parentView.findViewById(android.R.id.list);
                    lv.setAdapter(listAdapter);
                    //restore scroll position
                    updateScrollPosition();
                  
                    initialized=true;
                    
                }
            });
            
            // alert dialog
            if (empty) {               
                if (alertDialog==null) {                    
                    alertDialog = new AlertDialog.Builder(activity)
                    .setTitle(SyncEngine.localizeString(activity, "What's On Now", "What's On Now", CAPTION_CONTEXT))
                    .setMessage(SyncEngine.localizeString(activity, "UpNextExplanation", "When viewed during the show, this screen will show you what events are currently happening and what %%events%% are coming up soon. Be sure to check back once the show is on so you can quickly decide what %%events%% to go!", CAPTION_CONTEXT))
                    .setPositiveButton(
                         SyncEngine.localizeString(activity, "OK"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                popLastFragment();
                            }
                        }
                    ).create();
	                
            	}
                // The periodic refresh keeps calling this while the list is empty, so the dialog
                // is shown only when it is not already on screen.
                if (!alertDialog.isShowing()) {
                    alertDialog.show();
                }
            }
        }
        
        
        /**
         * Same window as the first count in getEventsCount, but returns the rows themselves in a
         * "Currently Happening" section. Gives 0 when the query finds nothing, fails, or every row
         * ends within 10 minutes.
         */
        private int addCurrent(SeparatedListAdapter listAdapter) {
            
            Cursor eventsCursor=null;
            try {
                
                Calendar today = new GregorianCalendar(FMDatabase.getTimeZone(activity));
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.MILLISECOND,1);
                
				// The column order is fixed because CurrentEvent reads by index: schedule rowid,
				// title, start, duration, schedule location, session location, session rowid,
				// booth id. The inner join leaves out schedules with no matching session.
				eventsCursor=db.rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.locationDescription, sessions.rowid, schedules.locationBoothId " + 
							"FROM schedules " +
							"INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
							"WHERE date <= ? AND date >= ? AND schedules.parentServerId IS NULL AND schedules.unlisted = 0 " +
							"ORDER BY schedules.date, sessions.title", 
							new String[] {Long.toString(now.getTimeInMillis()/1000),Long.toString(today.getTimeInMillis()/1000)});
				if (eventsCursor.getCount() > 0) {
				    
					ArrayList<CurrentEvent> tempList = new ArrayList<CurrentEvent>();

					// The 10 minute cutoff is taken from the clock at this point, not from the
					// task's saved now.
					Calendar cutoff=new GregorianCalendar(FMDatabase.getTimeZone(activity));
					cutoff.add(Calendar.MINUTE,10);
					
					while (eventsCursor.moveToNext()) {
						CurrentEvent event=new CurrentEvent(eventsCursor);
						
						long endDate=(event.date+(event.duration*60))*1000;
						if(endDate >= cutoff.getTimeInMillis()){
						    tempList.add(event);
						}
					}
					// A section is added only when some row passes the cutoff, so an all-filtered
					// result adds no empty header.
					if(tempList.size() > 0){
					    listAdapter.addSection(SyncEngine.localizeString(activity, "Currently Happening", "Currently Happening", CAPTION_CONTEXT), new CurrentEventsAdapter(CurrentEventsAdapter.CURRENT,tempList));
					}
					
					return tempList.size();
				}
			} catch (Exception exc) {
			    exc.printStackTrace();
			} finally {
			    if(eventsCursor!=null){
				    eventsCursor.close();
			    }
			}
            
            return 0;
        }
        
        /**
         * Lists every item starting from now through 30 minutes from now, sorted by start and
         * title, in an "Up Next" section; returns the number of rows or 0.
         */
        private int addUpNext(SeparatedListAdapter listAdapter) {
            Cursor upNextCursor=null;
            try {
            	Calendar cutoff=new GregorianCalendar(FMDatabase.getTimeZone(activity));
                cutoff.add(Calendar.MINUTE,30);
                upNextCursor=db.rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.locationDescription, sessions.rowid, schedules.locationBoothId " + 
							"FROM schedules " +
							"INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
							"WHERE date >= ? AND date <= ? AND schedules.parentServerId IS NULL AND schedules.unlisted = 0 " +
							"ORDER BY schedules.date, sessions.title", 
							new String[] {Long.toString(now.getTimeInMillis()/1000),Long.toString(cutoff.getTimeInMillis()/1000)});
                if (upNextCursor.getCount() > 0) {

					ArrayList<CurrentEvent> tempList = new ArrayList<CurrentEvent>();

					while (upNextCursor.moveToNext()) {
						tempList.add(new CurrentEvent(upNextCursor));
					}
					listAdapter.addSection(SyncEngine.localizeString(activity, "Up Next", "Up Next", CAPTION_CONTEXT), new CurrentEventsAdapter(CurrentEventsAdapter.UPNEXT,tempList));
					return tempList.size();
				}
			} catch (Exception exc) {
			    exc.printStackTrace();
			} finally {
			    if(upNextCursor!=null){
				    upNextCursor.close();
			    }
			}
            
            return 0;
        }
        
        /**
         * Finds tomorrow's earliest start, then lists the items starting within 30 minutes of it
         * in a "Tomorrow" section. Returns the number of rows, or 0 when tomorrow is empty or a
         * query fails.
         */
        private int addTomorrow(SeparatedListAdapter listAdapter) {
            
            Cursor tomorrowCursor=null;
            Calendar tomorrow=null;
            // for tomorrow we need to get the first event (most likely there will not be 30min of events, so let's get the earliest event
            try {
                
                tomorrow=new GregorianCalendar(FMDatabase.getTimeZone(activity));
				tomorrow.add(Calendar.DATE, 1);
				tomorrow.set(Calendar.HOUR_OF_DAY, 0);
				tomorrow.set(Calendar.MINUTE, 0);
				tomorrow.set(Calendar.MILLISECOND,1);
				
				Calendar endOfTomorrow = new GregorianCalendar(FMDatabase.getTimeZone(activity));
				endOfTomorrow.setTime(tomorrow.getTime());
				endOfTomorrow.set(Calendar.HOUR_OF_DAY, 23);
				endOfTomorrow.set(Calendar.MINUTE, 59); 
				endOfTomorrow.set(Calendar.MILLISECOND,999); 
				
				// Fetches only the first start, already in milliseconds; no row leaves tomorrow at
				// midnight.
				tomorrowCursor=db.rawQuery("SELECT (schedules.date * 1000) FROM schedules WHERE date >= ? AND date <= ? AND schedules.parentServerId IS NULL AND schedules.unlisted = 0 ORDER BY schedules.date ASC LIMIT 1",
                                new String[] {Long.toString(tomorrow.getTimeInMillis()/1000),Long.toString(endOfTomorrow.getTimeInMillis()/1000)});
                if(tomorrowCursor.moveToFirst()){
                    tomorrow.setTimeInMillis(tomorrowCursor.getLong(0));
                }
                tomorrowCursor.close();
                tomorrowCursor=null;

            	// For example, a first item at 08:30 gives a window from 08:30 to 09:00.
            	Calendar cutoff=new GregorianCalendar(FMDatabase.getTimeZone(activity));
                cutoff.setTimeInMillis(tomorrow.getTimeInMillis());
                cutoff.add(Calendar.MINUTE,30);
                tomorrowCursor=db.rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.locationDescription, sessions.rowid, schedules.locationBoothId " + 
							"FROM schedules " +
							"INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
							"WHERE date >= ? AND date <= ? AND schedules.parentServerId IS NULL AND schedules.unlisted = 0 " +
							"ORDER BY schedules.date, sessions.title", 
							new String[] {Long.toString(tomorrow.getTimeInMillis()/1000),Long.toString(cutoff.getTimeInMillis()/1000)});
			
				if (tomorrowCursor.getCount() > 0) {
				    
					ArrayList<CurrentEvent> tempList = new ArrayList<CurrentEvent>();

					while (tomorrowCursor.moveToNext()) {
						tempList.add(new CurrentEvent(tomorrowCursor));
					}
					listAdapter.addSection(SyncEngine.localizeString(activity, "Tomorrow", "Tomorrow", CAPTION_CONTEXT), new CurrentEventsAdapter(CurrentEventsAdapter.TOMORROW,tempList));
					
					
					return tempList.size();
				}
			} catch (Exception exc) {
			    exc.printStackTrace();
			} finally {
				if (tomorrowCursor!=null) {
					tomorrowCursor.close();
				}
				
			}
            
            return 0;
        }
    }
    
    /**
     * shutdownNow also drops any run not yet started; clearing the field lets a later init
     * schedule a new loop.
     */
    private void cancelListRefreshTimer() {

        if (listRefreshExecutor!=null) {
            listRefreshExecutor.shutdownNow();
            listRefreshExecutor=null;
        }
        
    }
    
	/**
	 * True when any listed top-level item starts between now and the end of today as
	 * FMDatabase.endOfDay computes it.
	 */
	private boolean hasMoreEventsToday() {

		Date now=new Date();
		return FMDatabase.queryHasResults(activity,
				"SELECT schedules.rowid FROM schedules WHERE date >= ? AND date <= ? AND schedules.parentServerId IS NULL AND schedules.unlisted = 0 LIMIT 1", 
				new String[] {Long.toString(now.getTime()/1000), Long.toString((FMDatabase.endOfDay(activity, now).getTime()/1000))});
	}
    
    /**
     * Position 0 needs no call because a newly set adapter already starts at the top.
     */
    private void updateScrollPosition() {
        
        if (this.scrollPosition > 0) {
            ListView lv = (ListView) parentView.findViewById(android.R.id.list);
            lv.setSelectionFromTop(this.scrollPosition, 0);
        }
        
    }
    
    
    /**
     * Binds the CurrentEvent rows of one section. type picks the caption: minutes remaining for
     * current rows, minutes until start for up-next rows, and the start time for tomorrow's rows.
     */
    private class CurrentEventsAdapter extends BaseAdapter {
        
        public static final String CURRENT = "current";
        public static final String UPNEXT = "upnext";
        public static final String TOMORROW = "tomorrow";
        
        ArrayList<CurrentEvent> events;
        String type;
        Context ctx=activity;
        SimpleDateFormat timeFormatter;
        
        public CurrentEventsAdapter(String type, ArrayList<CurrentEvent> events) {
            this.type=type;
            this.events=events;    
            // The formatter uses the database time zone so tomorrow's times and conflict times
            // show in the event's zone rather than the device's.
            timeFormatter=Utils.getTimeFormat(activity);  
            timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
        }
        
        public int getCount() {
            // Total number of elements in the list
            return events.size();
        }

        // getItem(i) Data item associated with the specified position in the data set.
        public Object getItem(int i) {
            return events.get(i);
        }

        // getItemId(i) Row id associated with the specified position in the list.
        public long getItemId(int i) {
            return events.get(i).rowId;
        }
        
        // getView(int, View, ViewGroup) Get a View that displays the data at the specified position in the data set.
        public View getView(final int i, View view, ViewGroup viewGroup) {
            
            ListViewHolder holder;
            final CurrentEvent event=this.events.get(i);
            // Recycled views carry their holder in the tag, set at the end of this method, so only
            // new views look up children and size the button and arrow.
            if (view == null) {
                holder=new ListViewHolder();
                view = ListUtils.getListLayout(ctx);
               
                holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
                holder.listImage = (ImageView) view.findViewById(com.facebook.android.R.id.button);
                holder.arrow = (ImageView) view.findViewById(R.id.arrow);
              
                LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) holder.listImage.getLayoutParams();
                buttonParams.width = buttonSize;
                buttonParams.height = buttonSize;
                holder.listImage.setLayoutParams(buttonParams);
                
                LinearLayout.LayoutParams disclosureParams = (LinearLayout.LayoutParams) holder.arrow.getLayoutParams();
                disclosureParams.width=disclosureSize;
                disclosureParams.height=disclosureSize;
                holder.arrow.setLayoutParams(disclosureParams);
                
                holder.listImage.setVisibility(View.VISIBLE);
                imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
                
                
            } else {
                holder = (ListViewHolder) view.getTag();
            }
            holder.listTitle.setText(event.title);
            

            final long scheduleId=event.rowId;
            
            Date now=new Date();
            String caption=null;
            if(CURRENT.equals(type)){

                // Seconds left until the end, rounded up to whole minutes; 90 seconds left gives
                // 1.5 and shows "2 minutes remaining".
                long remainingSeconds=event.date+(event.duration*60)-(now.getTime()/1000);
    			
				if (event.locationDescription!=null && event.locationDescription.length() > 0) {
				    caption=SyncEngine.localizeString(ctx, "%i minutes remaining at %@", "%i minutes remaining at %@", CAPTION_CONTEXT);
				    caption=caption.replace("%i", Long.toString((long)Math.ceil(remainingSeconds/60f)));
				    caption=caption.replace("%@",event.locationDescription);
				}
				else{
					caption=SyncEngine.localizeString(ctx, "%i minutes remaining", "%i minutes remaining", CAPTION_CONTEXT);
					caption=caption.replace("%i", Long.toString((long)Math.ceil(remainingSeconds/60f)));
				}
            }
            else if(UPNEXT.equals(type)){
                
                // Seconds until the start, rounded up the same way; 600 seconds gives 10.
                long remainingSeconds=event.date-(now.getTime()/1000);
                if (event.locationDescription!=null && event.locationDescription.length() > 0) {
                    caption=SyncEngine.localizeString(ctx, "Starts in %i minutes at %@", "Starts in %i minutes at %@", CAPTION_CONTEXT);
                    caption=caption.replace("%i", Long.toString((long)Math.ceil(remainingSeconds/60f)));
                    caption=caption.replace("%@",event.locationDescription);
                }
                else{
                    caption=SyncEngine.localizeString(ctx, "Starts in %i minutes", "Starts in %i minutes", CAPTION_CONTEXT);
                    caption=caption.replace("%i", Long.toString((long)Math.ceil(remainingSeconds/60f)));
                }
            }
            else if(TOMORROW.equals(type)){
                Date startDate = new Date(event.date * 1000);
                if (event.locationDescription!=null && event.locationDescription.length() > 0) {
                    caption=SyncEngine.localizeString(ctx, "Tomorrow %@ at %@", "Tomorrow %@ at %@", CAPTION_CONTEXT);
                    // The first "%@" takes the formatted start time and the remaining one the
                    // location, so the localized text must keep time before location.
                    caption=caption.replaceFirst("%@", timeFormatter.format(startDate));
                    caption=caption.replace("%@",event.locationDescription);
                }
                else{
                    caption=SyncEngine.localizeString(ctx, "Tomorrow %@", "Tomorrow %@", CAPTION_CONTEXT);
                    caption=caption.replace("%@", timeFormatter.format(startDate));
                }
            }
            
            // caption stays null only when type matches none of the three constants, and then the
            // caption view is hidden.
            if(caption != null){
                holder.listCaption.setText(caption);
                holder.listCaption.setVisibility(View.VISIBLE);
            }else{
                holder.listCaption.setVisibility(View.GONE);
            }
            
            final ImageView button = holder.listImage;
            // Sets the icon for the current bookmark state on every bind, since a recycled view
            // may show another row's state.
            setUpButtons(button, scheduleId);
            
            button.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View view) {
                    
                    // The toggle runs only when this check passes. The conflict check comes first
                    // because it warns only while the item is not yet bookmarked, that is, when it
                    // is about to be added. The activity is notified before the stored state
                    // flips, and the icon is redrawn afterwards.
                    if (UserDatabase.canUnbookmarkSchedule(ctx, scheduleId)) {
                        eventConflictCheck(ctx,scheduleId);
                        FMPanesActivity.onEventBookmarkToggled(ctx, scheduleId);
                        UserDatabase.toggleScheduleBookmark(ctx, scheduleId);

                        setUpButtons(button, scheduleId);
                    }
                    
                }
            });
            
            view.setTag(holder);
            return view;
        }
                
        
        /**
         * Only for a schedule item that is not bookmarked: compares its span with every
         * non-deleted user schedule item that has a positive date, and shows one toast per
         * overlap. Nothing happens if either query returns no rows.
         */
        public void eventConflictCheck(Context ctx, long scheduleId){
            
            if(!UserDatabase.isScheduleBookmarked(ctx, scheduleId)){
                
                Cursor userCursor=UserDatabase.getDatabase(ctx).rawQuery("SELECT date, duration, name FROM userScheduleItems WHERE (isDeleted IS NULL OR isDeleted <> 1) AND date >0", null);
				Cursor localCursor=FMDatabase.getDatabase(ctx).rawQuery("SELECT date, duration FROM schedules WHERE schedules.rowid=?", new String[] {Long.toString(scheduleId)});
				if (localCursor.moveToFirst() && userCursor.moveToFirst()) {
					long date1Start=localCursor.getLong(localCursor.getColumnIndex("date"));			
					// Both spans are in epoch seconds, with duration minutes times 60 added to the
					// start.
					long date1End=date1Start+(localCursor.getLong(localCursor.getColumnIndex("duration"))*60);
					
					while (!userCursor.isAfterLast()) {

						long date2Start=userCursor.getLong(userCursor.getColumnIndex("date"));
						long date2End=date2Start+(userCursor.getLong(userCursor.getColumnIndex("duration"))*60);
						
						// Ranges that only touch do not overlap: 10:00 to 11:00 and 11:00 to 12:00
						// pass no toast, while 10:00 to 11:00 and 10:30 to 11:30 do.
						if(date1Start < date2End && date2Start < date1End){ // time ranges overlap
						    
						    GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(ctx));
						    
						    cal.setTime(new Date(date2Start*1000));
						    Date startTime=cal.getTime();
						    cal.setTime(new Date(date2End*1000));
						    Date endTime=cal.getTime();
						    
						    int duration = Toast.LENGTH_SHORT;
						    String name="";
						    // An empty user item name is shown as "an event".
						    if(userCursor.getString(2).length() == 0){
						        name="an event";
						    }else{
						        name=userCursor.getString(2);
						    }
						    String message = "Your Schedule already contains "+name+" between "+timeFormatter.format(startTime)+" and "+timeFormatter.format(endTime);
		
						    Toast toast = Toast.makeText(ctx, message, duration);
		
						    toast.show();
						}
							
						userCursor.moveToNext();
					}					
				}
				localCursor.close();
				userCursor.close();
	
            }
        }
        
        /**
         * Shows the active star when the schedule item is bookmarked and the plain star otherwise.
         */
        public void setUpButtons(ImageView button, Long scheduleId) {
            
            if (UserDatabase.isScheduleBookmarked(ctx, scheduleId)) {
                imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
            } else {
                imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
            }
            
        }
               
    }

    
    /**
     * One row read from the shared column order of the three section queries: rowid, title, start
     * seconds and duration minutes are taken as stored, and the location is resolved through the
     * fallbacks below.
     */
    private class CurrentEvent {
        
        public long rowId;
        public String title;
        public long date;
		public long duration;
        public String locationDescription;

        public CurrentEvent(Cursor cursor) {
            
            rowId=cursor.getLong(0);
            // The title translation is looked up with the schedule rowid, while the location
            // lookups below use the session rowid from column 6.
            title = Utils.getSessionTranslation(activity, "title", cursor.getString(1), language, Long.toString(rowId));
			date=cursor.getLong(2);
			duration=cursor.getLong(3);
            
            locationDescription = Utils.getSessionTranslation(activity, "location_description", cursor.getString(4), language, cursor.getString(6));
            // A blank schedule location falls back to the session's location. A blank session
            // location falls back to the booth number. A missing booth leaves the value as it is.
            if (locationDescription == null || locationDescription.trim().length() < 1) {
                // fall back to the session's location description
                locationDescription = Utils.getSessionTranslation(activity, "location_description", cursor.getString(5), language, cursor.getString(6));
            }
            if (locationDescription == null || locationDescription.trim().length() < 1) {              
               
                if (!cursor.isNull(7)) {

                    Cursor boothCursor=null;
                    try {
                        // Uses the first matching booth's number; a query error is printed and
                        // leaves the location as it was.
                        boothCursor=FMDatabase.getDatabase(activity).rawQuery("SELECT number FROM booths WHERE booths.serverId = ?",
                              new String[] {cursor.getString(7)});
                      if (boothCursor.moveToNext()) {
                          locationDescription=boothCursor.getString(0);
                      }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    } finally {
                        if (boothCursor!=null) {
                            boothCursor.close();
                        }
                    }

                    
                }
            }
        }
    }

	  /**
	   * Rebuilds the list only for the "eventUpdated" action, the same action the registration in
	   * onActivityCreated filters on.
	   */
	  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	                if (intent.getAction().equals("eventUpdated")) {
	                    updateUI();
	                }
	        }
	    };
	
	
}
