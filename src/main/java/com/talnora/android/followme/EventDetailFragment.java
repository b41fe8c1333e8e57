/*
 * Shows the detail page of one scheduled session in a WebView. A background task reads the
 * schedule, session, booth, speakers, abstracts, tracks, exhibitor and handouts from the show
 * database, fills an HTML template and hands the markup to the WebView. Links tapped in that page
 * come back through overrideUrl, which dispatches on host or scheme to bookmarking, handouts,
 * rating, notes, maps, check-in, calendar copy or other detail fragments. Local broadcasts and
 * download-manager callbacks keep the bookmark button, abstract stars and handout download states
 * current after load. scheduleId, sessionId and owningId are static, so the static handout helpers
 * read whatever the most recent load wrote.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talnora.android.followme.DataTypes.Attribute;
import com.talnora.android.followme.Template.DetailInterface;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateForm;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.orshow.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects a "id" argument holding the schedules rowid and an optional "inSidebar" flag. It serves
 * as its own URL listener, translation source and download listener, so page links, field
 * translations and download progress all route back into this class.
 */
public class EventDetailFragment extends FMTemplateFragment implements TranslationInterface, DownloadsManager.DownloadListener, FMTemplateFragment.URLListener  {
	
	private static final String ATTRIBUTENAME = "ATTRIBUTENAME";
	private static final String ATTRIBUTEVALUE = "ATTRIBUTEVALUE";

	/**
	 * URL scheme used for the star buttons next to each abstract. overrideUrl matches on this
	 * scheme and treats the host as the abstract's server id.
	 */
	private static final String BOOKMARK_ABSTRACT = "bookmarkabstract";
	/**
	 * Suffix that getArbitraryButtons appends to every JSON button target. overrideUrl strips it
	 * again and logs the click before handling the bare URL.
	 */
	private static final String ARBITRARY_BUTTON_APPEND = "/arbitrarybutton";

	/**
	 * Server id of the session, written by the loader. It is static, so every instance shares it,
	 * and the static handleHandoutAction and the check-in code read it as "the current session".
	 */
	public static String owningId;
	/**
	 * Rowid of the session row, set by the loader. Translations, handout queries and the track
	 * lookup in handleHandoutAction all key on it.
	 */
	public static long sessionId;
	public static final String TAG = "EventDetailFragment";
	public static final String HANDOUT_NOTES_UPDATED = "sessionHandoutNotesUpdated";


	private MessageCenterNav messageCenterNav;
	/**
	 * Passed as "selectedExhibitorId" when the map link is opened from this page.
	 */
	static String exhibitorServerId = "";

	/**
	 * Both labels are replaced with localized text in doInBackground. updateBookmarkUI shows
	 * bookmarkedString while the schedule item is bookmarked and notBookmarkedString otherwise.
	 */
	private String bookmarkedString = "Add to schedule";
	private String notBookmarkedString = "Remove from schedule";
	/**
	 * True when schedules.allowAddToSchedule is non-zero. It gates the toggle in overrideUrl and
	 * decides whether the sidebar shows the add-to-schedule button.
	 */
	boolean allowBookmark;
	/**
	 * Server id of the schedule row. It is used for check-in URLs, survey and rating arguments,
	 * logging and the lookup of child sessions through parentServerId.
	 */
	private String scheduleServerId;
	private String sessionServerId;
	/**
	 * Built in doInBackground around the current WebView. The broadcast receiver uses it to add
	 * note adornments when handout notes change.
	 */
	private DetailInterface detailInterface;
	
	boolean showBookmarkToast;
	/**
	 * Name of the preferences file that holds the "showbookmarktoast" flag.
	 */
	public static final String PREFS_NAME = "bookmarkToast";
	private String language;
	private String eventTitle;
	/**
	 * Event start in milliseconds, converted from the seconds stored in schedules.date.
	 */
	long eventStart;
	/**
	 * Length of the event in minutes, as stored in schedules.duration.
	 */
	long eventDuration;
	/**
	 * Human-readable location shown in the page and copied into the calendar entry. It falls back
	 * from the schedule text to the session text and then to the booth number.
	 */
	String location;
	String locationUrl;
	/**
	 * Reset on every overrideUrl call. It is set only when the URL carried the arbitrary-button
	 * suffix.
	 */
	boolean isArbitraryButtonUrl;
	/**
	 * Localization context passed to every localizeString call here, and the template name handed
	 * to FMTemplateTheme.
	 */
	public static final String CAPTION_CONTEXT = "Events";

	/**
	 * Filled by isCalendarValid during load. copyEventToCalendar writes the event into this
	 * calendar.
	 */
	private int calendarId;

	private SimpleDateFormat timeFormatter;

	private TemplateForm templateForm;

	private TemplateSidebar sidebar;
	/**
	 * onResume re-runs init once when this is true and then clears it.
	 */
	private boolean reload = false;
	/**
	 * Value of a hidden survey_id attribute. The schedule attribute wins over the session
	 * attribute. When it is set, the rate link opens this survey instead of the show-wide survey
	 * or the built-in rating screen.
	 */
	private String surveyId;

	/**
	 * Place and booth server ids from the booth lookup. They are handed to
	 * PlacesListFragment.handleMapAction when the map link is followed.
	 */
	private String placeId;
	private String boothId;

	/**
	 * Rowid of the displayed schedule row, read from the "id" argument. It is static, so the
	 * "eventUpdated" receiver compares incoming ids against the value from the most recent load.
	 */
	public static long scheduleId;


	/**
	 * True when the schedule enables either audience response or questions. It adds the
	 * audience-response button first in the custom button list and shows the sidebar entry.
	 */
	private boolean enableARS = false;

	/**
	 * Rowids of handouts that have user notes. The handout list checks membership to add a notes
	 * adornment.
	 */
	List<Long> handoutsWithNotes;
	/**
	 * Linked ids of all user notes, loaded at the start of each background load.
	 */
	ArrayList<String> noteLinkedIds;

	public EventDetailFragment() {
		super();
		// The tag also marks broadcasts sent by this fragment. The receiver compares it to skip
		// reloading after its own abstract toggles.
		this.fragmentTag = TAG;
		this.leftPaneFragment = false;
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return super.onCreateView(inflater, container, savedInstanceState, R.layout.message_center_detail);
	}
	
	
	@Override
	public void onResume () {
		super.onResume();
		
		// Clearing the flag before init keeps a second resume from starting another load.
		if (reload ) {
			reload = false;
			init();
		}
		
	}
	
	@Override
	public void onDestroy() {
	  super.onDestroy();
	  
	  // Unregister since the fragment is being destroyed.
	  LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstaceState) {
		super.onActivityCreated(savedInstaceState);
		
		
		setTimedAction ("Event Detail");
		setUseActiveFragmentMenuOnly(true);
		setURLListener(this);		

		// Read before init because onPreExecute uses it to decide whether to build the sidebar
		// navigation bar.
		this.inSidebar = getArguments().getBoolean("inSidebar", false);

		// Register to receive handout note, event and abstract bookmark updates.
	    LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(HANDOUT_NOTES_UPDATED));
	    
	    // The same receiver is registered for each action. onReceive tells them apart by action
	    // string.
	    LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("eventUpdated"));
	    LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("abstractUpdated"));
		// init runs after registration, so updates broadcast while the page loads still reach the
		// receiver.
		init();

	}

	// Handler for received handout note, event and abstract bookmark updates
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	  @Override
	  public void onReceive(Context context, Intent intent) {
	    // Extract data included in the Intent
		  Bundle extras = intent.getExtras();
		  if (intent.getAction().equals(HANDOUT_NOTES_UPDATED)) {
		      String itemId = extras.getString("id");
		      // Adds a notes adornment to the handout whose id comes in the "id" extra.
		      detailInterface.addHandoutNotesAdornment (itemId);
		  } else if (intent.getAction().equals("eventUpdated")) {
		      // Ignores updates that carry no schedule id or that belong to another schedule item.
		      // For example, scheduleId 17 with an extra of 17 refreshes the button, while an
		      // extra of 18 does nothing.
		      if (extras.containsKey("scheduleId")) {
		    	  if (scheduleId == extras.getLong("scheduleId") ) {
		    		  updateBookmarkUI ();
		    	  }
		      }
		  } else if (intent.getAction().equals("abstractUpdated")) {
		      String abstractId = extras.getString("abstractId");
		      
		      // The star is updated on every abstract broadcast. The full reload below is skipped
		      // when toggleAbstractBookmark here sent the broadcast, because that path has already
		      // updated the star.
		      toggleAbstractBookmarkStar(abstractId);
		      // reload unless the bookmark was toggled from this fragment
		      if (!TAG.equals(extras.getString("fragment", null))) {
			      // Suppresses the loading dialog for this background refresh. onLoadFinished sets
			      // the flag back to true afterwards.
			      showProgressDialog = false;
		    	  init();
		      }
		  }
	    
	  }
	};
	
	@Override
	public void onLoadFinished(final WebView view, final String url) {
		// The deferred work runs one second after the page reports it has loaded. The null check
		// skips it when the WebView was torn down in the meantime. The page is shown and the
		// dialog dismissed only inside this runnable, so the page stays hidden for that second.
		webView.postDelayed(new Runnable() {
			@Override
			public void run () {
				if (webView != null) {
					updateBookmarkUI();
					handleHandouts ();
	
					webView.setVisibility(View.VISIBLE);			
					dismissProgressDialog();
					helpManager.trigger ("ch_tmpl_session");
				}
			}
		}, 1000);

		// Restores the default after a silent reload, so later loads show the progress dialog
		// again.
		if(!showProgressDialog) {
			showProgressDialog = true;
		}
	}

	
	private void init() {
		// Every call starts a fresh task that rebuilds the whole page. Nothing cancels an earlier
		// task that is still running.
		new InitializeEventDetailTask().execute();
	}

	/**
	 * Adds the event to the phone calendar. If the item is not yet bookmarked it is bookmarked
	 * first, so the calendar entry always has a matching user schedule row. The method then looks
	 * up that row's rowid, saves the event and confirms with a dialog.
	 */
	private void copyEventToCalendar() {

		if (!UserDatabase.isScheduleBookmarked(activity, scheduleId)) {
			toggleBookmark();
		}

		EventInfo info = new EventInfo();
		
	    // Takes the first live user row for this schedule server id. Without a match, info.rowid
	    // keeps its default value.
	    Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT rowid FROM userScheduleItems WHERE scheduleServerId = ? AND isDeleted <> 1",
	    		new String[]{scheduleServerId});
		if (c.moveToFirst()) {
			info.rowid = c.getLong(0);
		}
		c.close();
		
		CalendarAbstractor abstractor = CalendarAbstractor.getInstance ();
		
		info.calendarId = calendarId;
		
		info.title = eventTitle;
		info.dtstart = eventStart;
		// Minutes are converted to milliseconds. For example, a start of 1,000,000 ms and a
		// 90-minute duration give 1,000,000 + 90*60,000 = 6,400,000 ms.
		info.dtend = eventStart+eventDuration*60000; // eventDuration is in minutes
		// A null location leaves the EventInfo default in place.
		if (location != null) {
			info.location = location;
		}
		
		String addedToCalendarText = eventTitle + " " + SyncEngine.localizeString(activity, "has been added to your calendar", "has been added to your calendar", CAPTION_CONTEXT);
		
		abstractor.saveEvent(activity, info);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(addedToCalendarText)
					.setNeutralButton(SyncEngine.localizeString(activity, "OK", "OK", CAPTION_CONTEXT),
		               new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                		 dialog.dismiss();
		                   }
		               });
		AlertDialog alert = builder.create();
		alert.show();

	}
	

	@Override
	public String getTranslation(String fieldName, String originalText) {
		// Always translates against the static sessionId, so subsessions and other rows are
		// translated through Utils directly instead.
		return Utils.getSessionTranslation(activity, fieldName, originalText, language, Long.toString(sessionId));
	}
	
	@Override
	public void downloadsChanged() {
		// Any change in downloads re-evaluates every visible handout button of this page.
		handleHandouts();
	}
	
	@Override
	public void onStop() {
		// Listener registration is paired with onStart, so download callbacks arrive only while
		// the fragment is started.
		DownloadsManager.removeListener(this);
		super.onStop();
	}
	
	@Override
	public void onStart() {
		DownloadsManager.addListener(this);
		super.onStart();
	}


	
	/**
	 * Created with the fragment, so it posts to the looper of the thread that constructed it.
	 * handleHandouts runs its WebView updates through it.
	 */
	Handler handler = new Handler();



	/**
	 * Base address for the external session survey. The rating branch appends the encoded title,
	 * date and speaker answers as query parameters.
	 */
	final String LIMESURVEY_BASEURL = "http://survey.example/index.php?sid=24333&newtest=Y&lang=en";
	/**
	 * One question id per speaker, consumed in order. The speaker query is limited to seven rows,
	 * which matches the seven entries here.
	 */
	final int [] qids = {42, 43, 44, 45, 50, 51, 52};
	/**
	 * Name of the session attribute whose presence routes rating to the external survey instead of
	 * the in-app survey or rating screen.
	 */
	final String LIMESURVEY_KEY = "LimeSurvey";
	
	/**
	 * Handles links from the detail page. It returns true when the link was consumed here; the
	 * base class decides the rest. Order matters: host-based checks run before prefix checks, so a
	 * URL is handled by the first branch that matches.
	 */
	@Override
	public boolean overrideUrl ( WebView view, String url ) {
		boolean ret = false;
		
		isArbitraryButtonUrl = false;
		if (url.endsWith(ARBITRARY_BUTTON_APPEND)) {
			url = url.substring (0, url.length() - ARBITRARY_BUTTON_APPEND.length());
			isArbitraryButtonUrl = true;
		}

		Uri u = null;
		try {
			u = Uri.parse(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Query parameters of the link. The handout and notes branches read "rowId" and "session"
		// from it.
		HashMap <String,String> parameters = Utils.getUriParameters(activity, u);
		if (isArbitraryButtonUrl && u != null && u.getHost() != null) {
			try {
				// Only the logged value is decoded. The routing below still parses the original
				// Uri.
				url = URLDecoder.decode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			UserDatabase.logAction(activity, "Arbitrary Button Clicked", sessionServerId, url);			
		}
		
		// The link is consumed even when bookmarking is disallowed, so the WebView never tries to
		// load it.
		if ("toggleBookmark".equals(u.getHost())|| "addToSchedule".equals(u.getHost())) {
			if (allowBookmark) {
				toggleBookmark();
			}
			ret = true;
		} else if ("handout".equals(u.getHost())) {
			// The handout link carries the sessionHandouts rowid as "rowId". handleHandoutAction
			// builds the action menu from it.
			handleHandoutAction (activity, parameters, this);
			ret = true;
		} else if ("rateSession".equals(u.getHost())) {
			
			// Rating is offered only after the session has started. schedules.date holds seconds,
			// so it is multiplied by 1000 before comparing with the current time in milliseconds.
			Cursor evt = FMDatabase.getDatabase(activity).rawQuery("SELECT schedules.date, schedules.sessionId FROM schedules WHERE schedules.rowid=?",
	        		new String[]{Long.toString(scheduleId)});
			evt.moveToFirst();
			Date now = new Date ();
			
			if (now.getTime() > evt.getLong(0)*1000) {
				
				// see if this session is associated with a LimeSurvey
				Cursor lime;
				// A row for this attribute on the session selects the external survey path.
				lime = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId FROM sessionAttributes WHERE name = ? AND sessionId = ?",
		        		new String[]{LIMESURVEY_KEY,Integer.toString(evt.getInt(1))});
				
				if (lime.moveToNext()) {
					String limeurl = LIMESURVEY_BASEURL;

					Cursor name;
					name = FMDatabase.getDatabase(activity).rawQuery("SELECT title FROM sessions WHERE rowid = ?",
			        		new String[]{Integer.toString(evt.getInt(1))});
					name.moveToNext();

					// session title
					limeurl += "&24333X7X28=" + Uri.encode(getTranslation("title", name.getString(0)));
					
					// session date: YYYY-MM-DD
					Date occuringDate= new Date(evt.getLong(0)*1000);
					// The survey takes the session date as year-month-day in the device's default
					// time zone.
					SimpleDateFormat dateformatYYYYMMDD = new SimpleDateFormat("yyyy-MM-dd");
					limeurl += "&24333X7X29=" + dateformatYYYYMMDD.format(occuringDate);
					
					
					Cursor speakers;
					speakers = FMDatabase.getDatabase(activity).rawQuery("SELECT speakers.name FROM speakers INNER JOIN scheduleSpeakers ON speakerId = speakers.rowId WHERE scheduleId = ? LIMIT 0,7",
			        		new String[]{Long.toString(scheduleId)});
					int i = 0;
					// Appends up to seven speakers, pairing each with the next entry of qids.
					// Speaker names are appended without encoding.
					while (speakers.moveToNext()) {
							limeurl += "&24333X14X" + Integer.toString(qids[i++]) + "="+speakers.getString(0);
					}
					
				    Intent i2 = new Intent(Intent.ACTION_VIEW);
				    Uri uri = Uri.parse(limeurl);
				    
				    i2.setData(uri);
				    // Opens the assembled URL in whatever app handles ACTION_VIEW for it.
				    startActivity(i2);

					
				} else {
					
					Fragment f;
					Bundle args = new Bundle();
					// The show record's session_survey_id serves as a fallback survey for every
					// session that has no survey of its own.
					final String globalSurveyId = SyncEngine.getShowRecord(activity).optString("session_survey_id", null);

					// Priority is this session's hidden survey_id, then the show-wide survey, then
					// the built-in event rating screen.
					if (surveyId != null) {
						f = new SurveyFragment();
						ArrayList<String> surveys = new ArrayList <String>();
						surveys.add(surveyId);
						args.putSerializable("surveys", surveys);
						args.putString("otherId", scheduleServerId);
					} else if (globalSurveyId != null && globalSurveyId.length() > 0) {
						f = new SurveyFragment();
						ArrayList<String> surveys = new ArrayList <String>();
						surveys.add(globalSurveyId);
						args.putSerializable("surveys", surveys);
						args.putString("otherId", scheduleServerId);
					} else {
						f = new EventRatingFragment();
						args.putString("id", scheduleServerId);
						args.putBoolean("eventRating", true);
					}

					f.setArguments(args);
					// Every navigation branch pushes the new fragment only when the host activity
					// is a FragmentLauncher. The cast assumes such an activity is also a
					// PanesActivity.
					if (activity != null && activity instanceof FragmentLauncher)
						((PanesActivity) activity).addFragment(getCurrentFragment (), f);
				
				}
			}
			else
			{
				// Shown when the session has not started yet.
				new AlertDialog.Builder(activity)
				.setMessage(SyncEngine.localizeString(activity, "noRateMessage", getString(R.string.rate_session_not_yet), CAPTION_CONTEXT))
				.setNeutralButton(SyncEngine.localizeString(activity, getString(android.R.string.cancel), getString(android.R.string.cancel), CAPTION_CONTEXT),
						new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
				
				evt.close();
			}
			
			ret = true;					

		} else if (url.startsWith("schedule://")) {
			String id = url.substring("schedule://".length());

			Fragment fragment = new EventDetailFragment();
			Bundle args = new Bundle();
			args.putLong ("id", Long.parseLong(id));
			fragment.setArguments(args);
			if (activity != null && activity instanceof FragmentLauncher)
				((PanesActivity) activity).addFragment(getCurrentFragment (), fragment);
			ret = true;
		} else if ("notes".equals(u.getHost())){
			String id = parameters.get("session");
			// Utils.useEvernote picks the external notes route for this session id. Otherwise the
			// in-app NotesFragment opens, linked by session id with type "event".
			if (Utils.useEvernote(activity, id)) {
				Utils.openEvernote(activity, this, "event", id, getTranslation("name", eventTitle), null, null, null);
			} else {
				Fragment f = new NotesFragment();
				Bundle args = new Bundle();
				args.putString ("linkedId", id);
				args.putString ("linkedName", getTranslation("name", eventTitle));
				args.putString ("type", "event");
				
				f.setArguments(args);
				if (activity != null && activity instanceof FragmentLauncher)
					((PanesActivity) activity).addFragment(getCurrentFragment (), f);
			}
			ret = true;
		} else if (url.startsWith(SyncEngine.urlscheme(activity)+"://map")){
			Bundle args = new Bundle();
			args.putString("selectedExhibitorId", exhibitorServerId);
			PlacesListFragment.handleMapAction((PanesActivity) activity, placeId, boothId, this, args);
			UserDatabase.logAction(activity, "Locate Event on Map", scheduleServerId);
			ret = true;						
		} else if (url.startsWith("abstract://")) {
			// Abstracts open only once AbstractsListFragment reports them unlocked. Otherwise the
			// unlock dialog is shown instead.
			if (AbstractsListFragment.areAbstractsUnlocked(activity)) {
				String id = url.substring("abstract://".length());
			
				Bundle args = new Bundle();
				args.putLong ("id", Long.parseLong(id));

				Fragment f = new AbstractDetailFragment();
				f.setArguments(args);
				if (activity != null && activity instanceof FragmentLauncher)
					((PanesActivity) activity).addFragment(getCurrentFragment (), f);
			} else {
				AbstractsListFragment.showUnlockDialog(activity);
			}
			ret = true;
		} else if ("sessionAddCalendar".equals(u.getHost())){
			copyEventToCalendar();
			ret = true;
		} else if (url.startsWith("exhibitor://")) {
			String id = url.substring("exhibitor://".length());


			Fragment f = new ExhibitorDetailFragment();
			Bundle args = new Bundle();
			args.putLong ("id", Long.parseLong(id));
			f.setArguments(args);
			if (activity != null && activity instanceof FragmentLauncher)
				((PanesActivity) activity).addFragment(getCurrentFragment (), f);
			ret = true;
		} else if ("sessionCheckin".equals(u.getHost()) || 
				(SyncEngine.abbreviation(activity).equals(u.getHost()) && u.getPath().contains("sessionCheckin"))) {
			
			Cursor evt = FMDatabase.getDatabase(activity).rawQuery("SELECT date FROM schedules WHERE rowid = ?", 
																			new String[] {Long.toString(scheduleId)});
			evt.moveToFirst();
			Date now = new Date ();
			// Check-in, like rating, is allowed only once the start time in seconds (times 1000)
			// has passed.
			if (now.getTime() > evt.getLong(0) * 1000) {
				
				ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener(){
					
					@Override
					public void onConnectionEstablished() {
						SharedPreferences settings = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
						// The URL has the form
						// server/abbreviation/attendees/FMID/schedules/scheduleServerId/checkin.
						// FMID comes from the "Prefs" preferences and defaults to an empty string.
						String sessionCheckinUrl = SyncEngine.getServerUrl(activity)+"/"+SyncEngine.abbreviation(activity)+"/attendees/" + settings.getString("FMID", "") + "/schedules/" + scheduleServerId + "/checkin";
						
						HTMLViewFragment htmlViewFragment = new HTMLViewFragment();
						Bundle args = new Bundle ();
						args.putString("url", sessionCheckinUrl);
						args.putString("title", SyncEngine.localizeString(activity, "Check in to", "Check in to", CAPTION_CONTEXT) + " '" + eventTitle + "'");
						args.putBoolean("sessionVerification", true);
						args.putString("eventId", EventDetailFragment.owningId);
						htmlViewFragment.setArguments(args);
						addFragment (getCurrentFragment (), htmlViewFragment);
						UserDatabase.logAction(activity, "Session Check-in Web View", EventDetailFragment.owningId);
						
					}
				});

			} else {
				UserDatabase.logAction(activity, "Early Checking Attempted", owningId);
				AlertDialog.Builder builder = new AlertDialog.Builder (activity);
				builder.setTitle(SyncEngine.localizeString(activity, "Checkin Unavailable", "Checkin Unavailable", CAPTION_CONTEXT));
				builder.setMessage(SyncEngine.localizeString(activity, "session checkin early", "Session verification is available once a session has started. Please try again once the session is underway.", CAPTION_CONTEXT))
	            .setNeutralButton(SyncEngine.localizeString(activity, "OK", "OK", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.dismiss();
	               }
	           });
		        AlertDialog dialog = builder.create();
		        dialog.show();
			}
			
			ret = true;
		} else if (url.startsWith(SyncEngine.urlscheme(activity)+"://events?track") || url.startsWith("speaker") ||
					url.startsWith("event") || url.startsWith("attendee") || url.startsWith("exhibitor")
					|| url.startsWith("exhibitor")) {
			ret = super.shouldOverrideUrlLoading( view, url );
		} else if (u != null && u.getScheme().equals(BOOKMARK_ABSTRACT)) {
			//url is bookmarkabstract://abstractServerId
			toggleAbstractBookmark (u.getHost());
			ret = true;
		} else {
			ret = super.shouldOverrideUrlLoading( view, url );
		}
		return ret;
	}


	/**
	 * Toggles the stored bookmark, tells the activity with this fragment's TAG so the receiver
	 * skips its own reload, and then redraws the star in place.
	 */
	protected void toggleAbstractBookmark (String serverId) {
		UserDatabase.toggleAbstractBookmark (activity, serverId);
		FMPanesActivity.onAbstractBookmarkToggled (activity, serverId, EventDetailFragment.TAG);
		toggleAbstractBookmarkStar (serverId);
	}
	

	/**
	 * Sets the star for the given abstract from the stored state rather than flipping it, so
	 * repeated calls stay consistent. The server id is inserted unescaped into a single-quoted
	 * JavaScript string.
	 */
	protected void toggleAbstractBookmarkStar (String serverId) {
		if (UserDatabase.isAbstractBookmarked(activity, serverId)) {
			templateForm.executeJavascript( "Template.setButtonStarred('"+serverId+"', true)");
		} else {
			templateForm.executeJavascript( "Template.setButtonStarred('"+serverId+"', false)");
		}
	}

	/**
	 * The conflict check runs before the toggle, while the item is still unbookmarked, so it only
	 * warns when an item is being added. The button is redrawn from the stored state afterwards.
	 */
	private void toggleBookmark() {
		eventScheduleCheck ();
		FMPanesActivity.onEventBookmarkToggled(activity, scheduleId);
		UserDatabase.toggleScheduleBookmark(activity, scheduleId);
		updateBookmarkUI ();
	}
	
	
	/**
	 * Calls the page's Template.toggleSidebarItem with the current state and matching label. Any
	 * failure, such as a WebView that is gone, is printed and reported to Rollbar rather than
	 * thrown.
	 */
	public void updateBookmarkUI () {
		try {
			boolean isBookmarked = UserDatabase.isScheduleBookmarked(activity, scheduleId);
			final String title = (isBookmarked) ? bookmarkedString : notBookmarkedString;
			webView.loadUrl ("javascript:Template.toggleSidebarItem(\"add_schedule_session\", "+isBookmarked+", \""+title+"\")");
		} catch (Exception ex) {
			ex.printStackTrace();
			Rollbar.reportException ( ex );
		}
	}
	
	
	
	
	/**
	 * Looks for schedule conflicts only when the item is about to be added. Start is in seconds
	 * and duration in minutes; for example, a start of 1000 s and a duration of 30 min give an end
	 * of 1000 + 30*60 = 2800 s, and both are then turned into Dates in milliseconds.
	 */
	public void eventScheduleCheck () {		
		if (!UserDatabase.isScheduleBookmarked(activity, scheduleId)) {			
			Cursor c = FMDatabase.getDatabase (activity).rawQuery(
					"SELECT date, duration FROM schedules WHERE schedules.rowid=?",
					new String[]{Long.toString(scheduleId)});
			if (c.moveToFirst()) {
				long eventStartTime = c.getLong(c.getColumnIndex("date"));
				long eventEndTime = eventStartTime + (c.getLong(c.getColumnIndex("duration")) * 60);
				c.close();
				
				Date dateStart = new Date (eventStartTime * 1000);
				Date dateEnd = new Date (eventEndTime * 1000);
				Utils.scheduleConflictCheck (dateStart, dateEnd, null, activity);
			}
		}
	}


	/**
	 * True when the session has at least one handout visible now. A handout is visible when
	 * holdUntil is null or already past and removeAfter is null or still ahead, both compared in
	 * epoch seconds.
	 */
	public static boolean sessionHasHandouts (Context ctx, long sessionId) {
		boolean ret = false;
		Cursor eventHandouts = FMDatabase.getDatabase(ctx).rawQuery(
				"SELECT sessionHandouts.rowId FROM sessionHandouts WHERE sessionHandouts.sessionId = ? AND (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?) ORDER BY sessionHandouts.name COLLATE NOCASE LIMIT 1", 
				new String[] { Long.toString(sessionId), Long.toString(new Date().getTime()/1000), Long.toString(new Date().getTime()/1000)});
		
		ret = eventHandouts.moveToFirst();
		eventHandouts.close();
		return ret;
	}
	
	/**
	 * Walks the child schedules of a parent, given by its server id, and stops at the first child
	 * whose session has a visible handout. It returns false when there are no children.
	 */
	public static boolean subessionsHaveHandouts (Context ctx, String serverId) {
		boolean ret = false;

		Cursor subsessions = FMDatabase.getDatabase(ctx).rawQuery(
				"SELECT sessions.rowId FROM schedules INNER JOIN sessions ON sessionId = sessions.rowid WHERE schedules.parentServerId = ? ORDER BY date, upper(title) ASC",
				new String[] {serverId});
		while (subsessions.moveToNext()) {
			ret = sessionHasHandouts (ctx, subsessions.getLong (0));
			if (ret) {
				break;
			}
		}
		subsessions.close();
		return ret;
	}

	
	/**
	 * Refreshes every visible handout button from the user's download records. It posts to the
	 * handler so the WebView calls run on that thread, and it skips everything when the view is
	 * gone.
	 */
	private void handleHandouts () {
		final Context ctx = activity;
		handler.post(new Runnable () {
			@Override
			public void run () {
				try {
					if (webView != null) {
						Cursor eventHandouts = FMDatabase.getDatabase(ctx).rawQuery(
								"SELECT sessionHandouts.permalink as permalink,sessionHandouts.name as name, sessionHandouts.serverId as id FROM sessionHandouts WHERE sessionHandouts.sessionId = ? AND (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?) ORDER BY sessionHandouts.sortText, sessionHandouts.name COLLATE NOCASE", 
								new String[] { Long.toString(sessionId), Long.toString(new Date().getTime()/1000), Long.toString(new Date().getTime()/1000)});
						
						while (eventHandouts.moveToNext()) {
							
							String id = eventHandouts.getString (2);
	
							// Download rows are keyed by owning session server id and handout
							// server id.
							Cursor downloads = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND id = ?",
									new String [] {owningId, id});
							if (downloads.moveToFirst()) {
								// A completed row marks the button done (false, true). A row still
								// in progress shows loading (true, false). No row leaves the
								// button idle (false, false).
								if (downloads.getInt(0) == 1) {
									webView.loadUrl("javascript:Template.setButtonLoading(\""+id+"\", false, true)");
								} else {
									webView.loadUrl("javascript:Template.setButtonLoading(\""+id+"\", true, false)");
								}
								
							} else {
								webView.loadUrl("javascript:Template.setButtonLoading(\""+id+"\", false, false)");
							}
							downloads.close();
						}
	
						eventHandouts.close();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					Rollbar.reportException ( ex );
				}
			}
		});
	}
	

	/**
	 * Builds and shows the action menu for one handout. When a lock applies, it asks SyncEngine to
	 * unlock instead and calls itself again once the matching feature is reported unlocked.
	 * menuItems and listeners are parallel lists, so an item and its action must always be added
	 * together.
	 */
	public static void handleHandoutAction (final Activity activity, final HashMap <String, String> parameters, final Fragment currentFragment) {
		final Context ctx = activity;
		String trackServerId = "";
		boolean isTrackLocked = false;
		
		// The session lock key uses the static owningId, i.e. the session of the detail page
		// loaded most recently.
		boolean isSessionLocked = SyncEngine.isFeatureLocked(ctx, "session::"+owningId+"::eventHandouts", false);
		boolean areAllHandoutsLocked = SyncEngine.isFeatureLocked(ctx, "eventHandouts", false);

		// Looks the handout up by the "rowId" link parameter. With no matching row, nothing is
		// shown and only the cursor is closed.
		Cursor handout = FMDatabase.getDatabase(ctx).rawQuery( "SELECT sessionHandouts.serverId, sessions.serverId, sessionHandouts.name, sessions.title, sessionHandouts.permalink, sessionHandouts.type, sessionHandouts.removeAfter FROM sessionHandouts INNER JOIN sessions ON sessions.rowid = sessionHandouts.sessionId WHERE sessionHandouts.rowId = ? ", new String[] {parameters.get("rowId")});
		
		if (handout.moveToFirst())
		{		

			final String url = handout.getString (4);

			Cursor track = FMDatabase.getDatabase(ctx).rawQuery("SELECT tracks.serverId FROM tracks INNER JOIN " +
																		"trackSessions ON tracks.rowid = trackSessions.trackId " +
																		"WHERE trackSessions.sessionId = ?", 
																		new String [] {Long.toString(sessionId)});
			// Stops at the first locked track, so trackServerId then names the track whose unlock
			// is requested.
			while (track.moveToNext()) {
				trackServerId = track.getString (0);
				isTrackLocked = SyncEngine.isFeatureLocked(ctx, "track::"+trackServerId+"::eventHandouts", false);
				if (isTrackLocked) {
					break;
				}
			}
			track.close();

			
			// The global lock is checked first, then the session lock, then the track lock. This
			// callback only looks at the feature list, while the other two also require success.
			if (areAllHandoutsLocked) {
				SyncEngine.handleUnlock(ctx, "eventHandouts", new SyncEngine.UnlockDelegate() {
					
					@Override
					public void unlockFinished(Context ctx, Boolean success, String[] newFeatures) {
						if (newFeatures != null) {
							for (String feature : newFeatures) {
								if ("eventHandouts".equals(feature)) {
									handleHandoutAction (activity, parameters, currentFragment);
								}
							}
						}
					}
				});
				return;
			} else if (isSessionLocked) {
				final String feature = "session::"+owningId+"::eventHandouts";
				SyncEngine.handleUnlock(ctx, feature, new SyncEngine.UnlockDelegate() {
					
					@Override
					public void unlockFinished(Context ctx, Boolean success, String[] newFeatures) {
						if (success && newFeatures != null) {
							for (String newFeature : newFeatures) {
								if (feature.equals(newFeature)) {
									handleHandoutAction (activity, parameters, currentFragment);
									break;
								}
							}
						}
					}
				});
				return;
			} else if (isTrackLocked) {
				final String feature = "track::"+trackServerId+"::eventHandouts"; 
				SyncEngine.handleUnlock(ctx, feature, new SyncEngine.UnlockDelegate() {
					
					@Override
					public void unlockFinished(Context ctx, Boolean success, String[] newFeatures) {
						if (success && newFeatures != null) {
							for (String newFeature : newFeatures) {
								if (feature.equals(newFeature)) {
									handleHandoutAction (activity, parameters, currentFragment);
									break;
								}
							}
						}
					}
				});

				return;
			}
				
			AlertDialog.Builder builder = new AlertDialog.Builder (ctx);
			builder.setTitle(SyncEngine.localizeString(ctx, "What would you like to do with this handout?", "What would you like to do with this handout?", CAPTION_CONTEXT));
			ArrayList <String> menuItems = new ArrayList <String> ();
			final ArrayList <DialogInterface.OnClickListener> listeners = new ArrayList <DialogInterface.OnClickListener> ();
			
			final String handoutId = handout.getString(0);
			final String sessionServerId = handout.getString(1);
			final String handoutName = handout.getString(2);
			// It is used for the download record and the email subject.
			final String sessionTitle = handout.getString(3);
			final String handoutType = handout.getString(5);
			boolean noRemoveAfter = handout.isNull(6);
			// The file name is the text after the last slash of the permalink. For example,
			// "a/b/notes.pdf" gives "notes.pdf". A download row matches on either the URL or this
			// name.
			final String cachedFilename = url.substring(url.lastIndexOf("/")+1);

			
		    Cursor dl = UserDatabase.getDatabase(ctx).rawQuery(
		    		"SELECT completed, rowid, localPath FROM userDownloads WHERE url = ? OR name = ?",
		    		new String[]{url,cachedFilename});
			if (dl.moveToFirst()) {
				// A row with a null completed value adds neither an open nor a download option.
				if (!dl.isNull(0)) {
					final String dlRowId = dl.getString (1);
					final String path = dl.getString (2);
					menuItems.add(SyncEngine.localizeString(ctx, "Open", "Open", CAPTION_CONTEXT));
					listeners.add(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							UserDatabase.logAction(ctx, "Opening Session Handout", sessionServerId, handoutId);
							ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();
	
		
							// A handout with no type is treated as a PDF and opened through a
							// chooser.
							if (handoutType == null || handoutType.equalsIgnoreCase("pdf")) {			
								try {
										        	 
							        Intent intent = new Intent(Intent.ACTION_VIEW);
							        File file = new File(path);						        
							        
							        intent.setDataAndType(Uri.fromFile(file), "application/pdf");						        
							        ctx.startActivity (Intent.createChooser(intent, "Open PDF:"));						        						        

					        	} catch (Exception e) {
					        		
					        		 // Shown when no app can take the PDF intent.
					        		 AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
					        		    builder.setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found", CAPTION_CONTEXT))
					        		           .setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type.", CAPTION_CONTEXT))
					        		           .setNegativeButton(SyncEngine.localizeString(ctx, "OK", CAPTION_CONTEXT), null);
					        		    

					        		 AlertDialog alert = builder.create();
					        		 alert.show();
					        	}

							} else if (handoutType.equalsIgnoreCase("mp3")) {
								Intent i = new Intent (Intent.ACTION_VIEW);
								File file = new File(path);
								// Plays the downloaded file from its local path.
								i.setDataAndType(Uri.fromFile(file), "audio/mp3");
								ctx.startActivity (i);
							}
						}
					});
				} // else didn't finish downloading
			} else {
				menuItems.add(SyncEngine.localizeString(ctx, "Download Handout", "Download Handout", CAPTION_CONTEXT));
				listeners.add(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// The outer connectivity check runs first. The runnable then checks again
						// before logging and queueing the download.
						Runnable downloader = new Runnable() {
							@Override
							public void run () {
							
							     ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener(){

									@Override
									public void onConnectionEstablished() {
										UserDatabase.logAction(ctx, "Downloading Session Handout", sessionServerId, handoutId);
										DownloadsManager.addDownload(ctx, "sessionHandout", sessionServerId, sessionTitle, handoutId, handoutName, url);
									}
		
				    			});
							}
						};
						
						ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener(){

							@Override
							public void onConnectionEstablished() {
								
								downloader.run ();
							}
						});

					}
				});
				// MP3 handouts that are not downloaded can also be streamed straight from the
				// permalink.
				if (handoutType != null && handoutType.equalsIgnoreCase("mp3")) {
					menuItems.add(SyncEngine.localizeString(ctx, "Stream", "Stream", CAPTION_CONTEXT));
					listeners.add(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener(){

								@Override
								public void onConnectionEstablished() {
									 try {
										 	ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();
											UserDatabase.logAction(ctx, "Opening Session Handout", sessionServerId, handoutId);
											Intent i = new Intent ();
											i.setAction (Intent.ACTION_VIEW);
											i.setDataAndType (Uri.parse(url), "audio/*");
											ctx.startActivity (i);
	
									 }
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}		                		
								
							});
						}
					});
				}
			}
			dl.close();
			
			if (SyncEngine.isFeatureEnabled(ctx, "emailEventHandouts", true)){
				menuItems.add(SyncEngine.localizeString(ctx, "Email Handout", "Email Handout", CAPTION_CONTEXT));
				listeners.add(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UserDatabase.logAction(ctx, "Emailing Session Handout",  sessionServerId, handoutId);
						Intent i = new Intent (Intent.ACTION_VIEW);
						// Opens a mail draft with the subject "<handout> from <session>" and the
						// permalink as the body, all URI-encoded.
						i.setData (Uri.parse("mailto:?subject="+Uri.encode(handoutName)+
								"%20from%20"+Uri.encode(sessionTitle)+"&body="+Uri.encode(url)));
						ctx.startActivity(i);
					}
				});
			}
			
			// The notes option appears for untyped handouts, or for PDFs when note taking is
			// enabled and the handout has no removeAfter date.
			if (handoutType == null || (handoutType.equalsIgnoreCase("pdf") && SyncEngine.isFeatureEnabled(ctx,  "handoutsTakeNotes", true) && noRemoveAfter)) {
				menuItems.add(PDFViewer.getHandoutButtonText(ctx, handoutId, "session", EventDetailFragment.CAPTION_CONTEXT));
				listeners.add(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							((ScreenRendererActivity)ctx).disableSplashScreen();
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
						PDFViewer.handlePDFAction(ctx, handoutId, "session");
						
					}		                		
					
				});
			}

			Utils.showHandoutMenu(ctx, menuItems, listeners);

			
		}
		handout.close();
	}

	
	

	/**
	 * Returns the server ids of handouts that have notes. First, the handout rowids with non-null
	 * notes are joined into a comma list from the user database. Then that list is used in an IN
	 * clause against the show database; for example, rowids 3 and 8 give "3,8". An empty list
	 * skips the second query and returns an empty list.
	 */
	public static List<String> getHandoutIdsWithNotes (Context ctx, String type) {
		String linkedIds = "";
		Cursor notes = null;
		try {
			notes = UserDatabase.getDatabase(ctx).rawQuery( "SELECT handoutId FROM userHandoutNotes WHERE notes IS NOT NULL", null);
			while(notes.moveToNext()) {
				if (linkedIds.length() > 0) {
					linkedIds += ",";
				}
				linkedIds += Long.toString(notes.getLong(0));
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (notes != null) {
				notes.close();
				notes = null;
			}
		}
		
		List <String> handoutIds = new ArrayList <String> ();
		if (linkedIds.length() > 0) {
			Cursor handouts = null;
			try {
				handouts = FMDatabase.getDatabase (ctx).rawQuery("SELECT serverId FROM sessionHandouts WHERE rowid IN ("+linkedIds+")", null);
				while (handouts.moveToNext()) {
					handoutIds.add (handouts.getString(0));
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (handouts != null) {
					handouts.close();
				}
			}
		}
		return handoutIds;
	}
	
	/**
	 * True when any child schedule of the given parent has its server id in noteLinkedIds. It
	 * stops at the first hit.
	 */
	public static boolean subsessionsHaveNotes(Context ctx, ArrayList <String> noteLinkedIds, String serverId) {
		boolean ret = false;

		Cursor subsessions = FMDatabase.getDatabase(ctx).rawQuery(
				"SELECT schedules.serverId FROM schedules INNER JOIN sessions ON sessionId = sessions.rowid WHERE schedules.parentServerId = ? ORDER BY date, sessions.sortText, upper(title) ASC",
				new String[] {serverId});
		while (subsessions.moveToNext()) {
			ret = noteLinkedIds.contains(subsessions.getString(0));
			
			if (ret) {
				break;
			}
		}
		subsessions.close();

		return ret;
	}


	/**
	 * Server ids of child schedules that have at least one visible handout. A child with several
	 * such handouts appears once per handout, and callers only test membership. Errors yield the
	 * ids gathered so far.
	 */
	private List<String> subsessionsWithHandouts(Context ctx, String serverId) {
		List<String> handoutSessions = new ArrayList <String> ();
		Cursor subsessions = null;
		try {
			subsessions = FMDatabase.getDatabase(ctx).rawQuery(
					"SELECT schedules.serverId FROM schedules INNER JOIN sessions ON schedules.sessionId = sessions.rowid INNER JOIN sessionHandouts ON sessions.rowid = sessionHandouts.sessionId WHERE schedules.parentServerId = ? AND (sessionHandouts.holdUntil IS NULL OR sessionHandouts.holdUntil < ?) AND (sessionHandouts.removeAfter IS NULL OR sessionHandouts.removeAfter > ?)", 
					new String[] {serverId, Long.toString(new Date().getTime()/1000), Long.toString(new Date().getTime()/1000)});
			while (subsessions.moveToNext()) {
				handoutSessions.add (subsessions.getString (0));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			FMApplication.handleSilentException(ex);
		} finally {
			if (subsessions != null) {
				subsessions.close();
			}
		}
		
		return handoutSessions;
	}
	
	

	/**
	 * Server ids of child schedules that some user note is linked to, in the same order as the
	 * topic list.
	 */
	private List<String> subsessionsWithNotes (Context ctx, String serverId) {
		List <String> noteSessions = new ArrayList <String> ();
		Cursor subsessions = null;
		try {
			List <String> noteLinkedIds = UserDatabase.fetchAllNoteLinkedIds(ctx, false);
			subsessions = FMDatabase.getDatabase(ctx).rawQuery(
					"SELECT schedules.serverId FROM schedules INNER JOIN sessions ON sessionId = sessions.rowid WHERE schedules.parentServerId = ? ORDER BY date, sessions.sortText, upper(title) ASC",
					new String[] {serverId});
			while (subsessions.moveToNext()) {
				if (noteLinkedIds.contains(subsessions.getString(0))) {
					noteSessions.add(subsessions.getString(0));
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			FMApplication.handleSilentException (ex);
		} finally {
			if (subsessions != null) {
				subsessions.close();
			}
		}
		return noteSessions;
	}
	
	/**
	 * Sorts abstracts bookmarked-first when abstractsSortBookmarksFirst is on (the default), then
	 * by HumanComparer on the display text. The bookmark list and the feature flag are read once,
	 * at construction.
	 */
	private class AbstractComparator implements Comparator <InitializeEventDetailTask.SessionAbstract> {

		List <String> bookmarkedAbs;
		boolean sortBookmarksFirst;
		public AbstractComparator (Context ctx) {
			super();
			bookmarkedAbs = UserDatabase.getBookmarkedAbstractIds(ctx);
			sortBookmarksFirst = SyncEngine.isFeatureEnabled(activity, "abstractsSortBookmarksFirst", true);
		}

		@Override
		public int compare(InitializeEventDetailTask.SessionAbstract abs1, InitializeEventDetailTask.SessionAbstract abs2) {
			if (sortBookmarksFirst) {
				boolean abs1Bookmarked = bookmarkedAbs.contains(abs1.serverId);
				boolean abs2Bookmarked = bookmarkedAbs.contains(abs2.serverId);
				
				if (abs1Bookmarked && !abs2Bookmarked) {
					return -1;
				}

				if (abs2Bookmarked && !abs1Bookmarked) {
					return 1;
				}
			}
			return HumanComparer.compareStringTo(abs1.displayText, abs2.displayText);		
		}
	}
	
	/**
	 * Loads and renders the page. onPreExecute prepares the UI on the main thread; doInBackground
	 * queries the databases, fills the fragment's fields and builds the HTML off the main thread;
	 * onPostExecute loads it into the WebView. Template parse calls follow the nesting of template
	 * blocks, so inner blocks are parsed before the block that contains them.
	 */
	private class InitializeEventDetailTask extends AsyncTask<Void, Void, String> {
		
		/**
		 * These shadow the outer constants inside the task, so attribute rows fill the template's
		 * NAME and VALUE placeholders.
		 */
		private static final String ATTRIBUTENAME = "NAME";
		private static final String ATTRIBUTEVALUE = "VALUE";
		private static final String BOOKMARK_ABSTRACT = "bookmarkabstract";
		private static final String ARBITRARY_BUTTON_APPEND = "/arbitrarybutton";

		boolean firstLoad;
		private boolean reload = false;
		private String chevronUrl = "file:///android_asset/chevron.png";
		Handler handler = new Handler ();
		/**
		 * Shadows the fragment's static exhibitorServerId. The assignment in doInBackground writes
		 * this copy.
		 */
		String exhibitorServerId = "";

		@Override
		public void onPreExecute () {
			// In the sidebar, the fragment gets its own navigation bar; otherwise that bar is
			// hidden.
			if (inSidebar) {
				messageCenterNav = new MessageCenterNav (EventDetailFragment.this,
						parentView.findViewById(R.id.message_center_navbar),
						SyncEngine.localizeString(activity,"Schedule Item"), false);
			} else {
				findViewById(R.id.message_center_navbar).setVisibility(View.GONE);
			}

			showLoadingDialog();
			
			// The page stays hidden until onLoadFinished's delayed runnable makes it visible.
			if (webView != null) {
				webView.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			detailInterface = new DetailInterface (activity, webView);
			Bundle args = getArguments ();
			// A missing "id" argument reads as 0.
			scheduleId = args.getLong("id");
			SQLiteDatabase db = FMDatabase.getDatabase(activity);
			handoutsWithNotes = UserDatabase.getHandoutIdsWithNotes(activity, "session");
			
			// see if user should see hints
			SharedPreferences settings = ShellUtils.getSharedPreferences(activity, PREFS_NAME, Context.MODE_PRIVATE);
			showBookmarkToast = settings.getBoolean("showbookmarktoast", true);
			
			language = SyncEngine.getLanguage(activity);

			timeFormatter = Utils.getTimeFormat(activity);
			timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
			
			noteLinkedIds = UserDatabase.fetchAllNoteLinkedIds(activity);
			
			// This first query only fetches the server ids and the session type. The full row is
			// read again below.
			Cursor s = db.rawQuery( 
					"SELECT sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.locationDescription, coalesce(sessions.description,''), sessions.rowid, schedules.serverId, sessions.serverId, sessions.type FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.rowid=?", new String[]{Long.toString(scheduleId)});			
			// Assumes the schedule row exists; getString on an empty cursor would throw.
			s.moveToFirst();

			setTimedAction ("Event Detail");
			scheduleServerId = s.getString(7);
			setTimedId (scheduleServerId);
			owningId = s.getString(8);
			final String eventType = s.getString(9);
			s.close();			
			
			// Both labels are re-read on each load, so a language change takes effect on reload.
			notBookmarkedString = SyncEngine.localizeString(activity, "Add to schedule", "Add to schedule", CAPTION_CONTEXT);
			bookmarkedString  = SyncEngine.localizeString(activity, "Remove from schedule", "Remove from schedule", CAPTION_CONTEXT);
			
			List <String> handoutSubsessions = subsessionsWithHandouts(activity, scheduleServerId);
			List <String> noteSubsessions = subsessionsWithNotes(activity, scheduleServerId);
			setActionBarTitle(SyncEngine.localizeString(activity, "Event", "Event", CAPTION_CONTEXT));

			// Both variants return the same 22 columns: 0 title, 1 date, 2 duration, 3 and 4
			// location texts, 5 description, 6 session rowid, 7 schedule server id, 8 booth id, 9
			// session exhibitor, 10 parent server id, 11 schedule exhibitor, 12 to 15 sponsor
			// image and link, 16 check-in, 17 allow-bookmark, 18 session server id, 19
			// prepopulate, 20 and 21 response and questions flags. With a booth link, column 8 is
			// the booth's server id; otherwise it is schedules.locationBoothId.
			if (FMDatabase.queryHasResults(activity, "SELECT rowid FROM boothSchedules WHERE scheduleId = ? LIMIT 1", new String [] {Long.toString(scheduleId)})) {
				s = db.rawQuery( 
						"SELECT sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.locationDescription, coalesce(sessions.description,''), sessions.rowid, schedules.serverId, booths.serverId, sessions.exhibitorId, schedules.parentServerId, schedules.exhibitorServerId, schedules.sponsorImageUrl, sessions.sponsorImageUrl, schedules.sponsorLinkURL, sessions.sponsorLinkURL, sessions.checkinEnabled, schedules.allowAddToSchedule, sessions.serverId,  schedules.prepopulate, schedules.audienceResponseEnabled, schedules.questionsEnabled FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId INNER JOIN boothSchedules ON boothSchedules.scheduleId = schedules.rowid INNER JOIN booths ON booths.rowid = boothSchedules.boothId WHERE schedules.rowid=?", 
						new String[]{Long.toString(scheduleId)});
	
			} else {
				s = db.rawQuery( 
						"SELECT sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.locationDescription, coalesce(sessions.description,''), sessions.rowid, schedules.serverId, schedules.locationBoothId, sessions.exhibitorId, schedules.parentServerId, schedules.exhibitorServerId, schedules.sponsorImageUrl, sessions.sponsorImageUrl, schedules.sponsorLinkURL, sessions.sponsorLinkURL, sessions.checkinEnabled, schedules.allowAddToSchedule, sessions.serverId, schedules.prepopulate, +schedules.audienceResponseEnabled, schedules.questionsEnabled FROM schedules  INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.rowid=?",
						new String[]{Long.toString(scheduleId)});
	
			}
			s.moveToFirst();
			
			sessionId = s.getLong(6);


			String boothID = s.getString(8);
			if (boothID == null) {
				// The booth lookup below is given "0" in place of a null id.
				boothID = "0";
			}				
			System.out.println ("Found boothId for this event: "+boothID);

			exhibitorServerId = s.getString(9);
			sessionServerId = s.getString(18);
			allowBookmark = (s.getInt(17) == 0) ? false:true;
			enableARS = s.getInt(20) == 1 || s.getInt(21) == 1;
			boolean hasLinkableLocation = false;
			Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, sessionServerId);
			tpl.assign ("DETAILTYPE", "session");

			templateForm = new TemplateForm (activity, tpl);
			// The WebView is attached on the UI thread, while the template keeps being filled
			// here.
			activity.runOnUiThread (new Runnable(){
				@Override
				public void run() {
					if(webView != null && templateForm != null) {
						templateForm.setWebview (webView);
					}
				}
			});

			try {
				sidebar = new TemplateSidebar (activity, tpl, "session", webView);
				sidebar.setUrlVariable ("SERVERID", s.getString(7));
				// The add-to-schedule button starts in its toggled state with the "bookmarked"
				// title when the item is already bookmarked.
				if (UserDatabase.isScheduleBookmarked(activity, scheduleId)) {
					sidebar.addTitleOverride("add_schedule_session", sidebar.getButtonTitle("add_schedule_session", true, CAPTION_CONTEXT));
					sidebar.addClassOverride("add_schedule_session", "toggled");
				}
				
				// The calendar entry is hidden unless a calendar is found and copyToPhoneCalendar
				// is enabled. isCalendarValid also stores the calendar id for later use.
				if (!isCalendarValid() ||
						!SyncEngine.isFeatureEnabled(activity, "copyToPhoneCalendar", false)) {
					sidebar.setVisible("session_add_calendar", false);
				}
				
				boolean canRateSession = false;

				try {
					if (SyncEngine.isFeatureEnabled(activity, "sessionRating", true)) {

						Cursor rateable = db.rawQuery("SELECT value FROM scheduleAttributes WHERE lower(name) = 'ratable' AND scheduleId = ?", 
								new String [] {Long.toString(scheduleId)});
						// A session is rateable when it has no "ratable" attribute or its value is
						// anything but "false", case-insensitively.
						if (!rateable.moveToFirst() || !rateable.getString(0).equalsIgnoreCase("false")) {
							canRateSession = true;
						}
						rateable.close();
					}
					if (SyncEngine.isFeatureEnabled(activity, "disableRatingsOnSubsessions", false)) {
						// A non-empty parent server id marks this item as a subsession.
						if (s.getString(10) != null && !s.getString(10).isEmpty()) {
							canRateSession = false;
						}
					}

					if (SyncEngine.isFeatureEnabled(activity, "disableRatingsOnParentSessions", false)) {
						// Having any child schedule marks this item as a parent session.
						if (FMDatabase.queryHasResults(activity, "SELECT schedules.rowid FROM schedules WHERE schedules.parentServerId = ?", new String [] {s.getString(7)})) {
							canRateSession = false;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Rollbar.reportException ( e );
				}
				
				if (!canRateSession) {
					sidebar.setVisible ("rate_session", false);
				}
				
				// The schedule's location text wins; the session's text is the fallback.
				location = getTranslation("location_description",s.getString(3));
				if (location == null || location.trim().length() == 0) {
					location = Utils.getSessionTranslation(activity, "location_description", s.getString(4), language, Long.toString(sessionId));
				}
				Cursor booth = db.rawQuery("SELECT name, number, booths.serverId, places.serverId FROM booths INNER JOIN places on places.rowid = placeId WHERE booths.serverId = ?", new String [] {boothID});
				if (booth.moveToNext()) {	
					placeId = booth.getString(3);
					boothId = booth.getString(2);
					hasLinkableLocation = true;
					// With no location text, the booth number stands in. Either way, the link is
					// "<scheme>://map?map=<place server id>&booth=<booth server id>".
					if (location == null || location.trim().length() == 0) {
						// if no location description then use booth number:
						location  = booth.getString(1);
						locationUrl = SyncEngine.urlscheme(activity)+"://map?map="+booth.getString(3)+"&booth="+booth.getString(2);
						
					} else {
						locationUrl = SyncEngine.urlscheme(activity)+"://map?map="+booth.getString(3)+"&booth="+booth.getString(2);

					}
				}
				booth.close();
				if (!hasLinkableLocation) {
					sidebar.setVisible ("see_booth", false);
				} else {
					sidebar.setUrlOverride ("see_booth", locationUrl);
				}
				
				if (!allowBookmark) {
					sidebar.setVisible ("add_schedule_session", false);
				}
				
				boolean sessionCheckinEnabled = false;
				try {
					if (SyncEngine.isFeatureEnabled(activity, "sessionVerification", false)) {
						// Column 16 is sessions.checkinEnabled. Check-in also needs the
						// sessionVerification feature.
						if (s.getInt(16) == 1) {
							tpl.assign("CHECKINURL", "sessioncheckin");
							tpl.parse("main.actions.checkin");
							sessionCheckinEnabled = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Rollbar.reportException ( e );
				}
				if (!sessionCheckinEnabled) {
					sidebar.setVisible ("session_checkin", false);
				}
				
				if (!enableARS) {
					sidebar.setVisible("session_ars", false);
				}
				sidebar.parse(CAPTION_CONTEXT);

			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException ( e );
			}

			String sponsorImgUrl = null;
			try {
				String sponsorLinkUrl = null;
				// The schedule's sponsor image and link each win over the session's. The image
				// section is emitted only when an image exists; a link without an image is
				// dropped.
				if (s.getString(12) != null && s.getString(12).trim().length() > 0) {
					sponsorImgUrl = s.getString(12);
				} else if (s.getString(13) != null && s.getString(13).trim().length() > 0) {
					sponsorImgUrl = s.getString(13);
				}

				if (s.getString(14) != null && s.getString(14).trim().length() > 0) {
					sponsorLinkUrl = s.getString(14);
				} else if (s.getString(15) != null && s.getString(15).trim().length() > 0) {
					sponsorLinkUrl = s.getString(15);
				}

				if (sponsorImgUrl != null ) {
					tpl.assign("IMAGEURL", sponsorImgUrl);
					
					if (sponsorLinkUrl != null) {
						tpl.assign("BTNURL", sponsorLinkUrl);
					}
					tpl.parse("main.content.section.item.image_link");
					tpl.parse("main.content.section.item");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException ( e );
			}
						
			try {
				eventTitle = getTranslation("title",s.getString(0));
				tpl.assign ("TEXT", eventTitle);
				tpl.parse ("main.content.section.item.title");
				tpl.parse ("main.content.section.item");
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException ( e );
			}
			// The header class applies only to this first section and is cleared for the ones that
			// follow.
			tpl.assign ("SECTIONHEADERCLASS", "header");
			tpl.parse("main.content.section");
			tpl.assign ("SECTIONHEADERCLASS", "");
			
			// The date is stored in seconds, possibly fractional, and becomes milliseconds here;
			// the duration stays in minutes.
			eventStart = (long)(s.getDouble(1)*1000);
			eventDuration = (long) (s.getDouble(2));
			// Local formatters shadow the timeFormatter field. Both are set to the show's time
			// zone, so the dates shown are in event time rather than device time.
			SimpleDateFormat timeFormatter = Utils.getTimeFormat(activity);
			SimpleDateFormat dateFormatter = Utils.getDateFormat(activity);
			timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));	
			dateFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
			
			Date eventStartDate = new Date (eventStart);
			
			Cursor parentEvent = null;
			try {
				// A subsession gets a "Session:" row linking back to its parent's event URL,
				// opened in the right-hand pane.
				if (s.getString(10) != null) {

					parentEvent = db.rawQuery("SELECT sessions.title FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.serverId = ?", 
							new String [] {s.getString(10)});
					if (parentEvent.moveToFirst()) {
						String parentUrl = SyncEngine.urlscheme(activity)+"://event?event="+s.getString(10) + "&position=right";
						tpl.assign (ATTRIBUTENAME, SyncEngine.localizeString(activity, "Session", "Session", CAPTION_CONTEXT)+ ": ");
						tpl.assign (ATTRIBUTEVALUE, Utils.formatHyperlink( 
								parentUrl,
								parentEvent.getString(0)));
						tpl.parse("main.content.section.item.table.table_row");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException ( e );
			} finally {
				if (parentEvent != null) {
					parentEvent.close ();
				}
			}
			
			try {
				if (location != null && location.trim().length() > 0) {

					// The location becomes a map link only when a booth was matched.
					if (hasLinkableLocation && locationUrl != null ) {
						tpl.assign (ATTRIBUTENAME, SyncEngine.localizeString(activity, "Location", "Location", CAPTION_CONTEXT)+ ": ");
						tpl.assign (ATTRIBUTEVALUE, Utils.formatHyperlink( 
								locationUrl,
								location));
						tpl.parse("main.content.section.item.table.table_row");
					} else {
						tpl.assign (ATTRIBUTENAME, SyncEngine.localizeString(activity, "Location", "Location", CAPTION_CONTEXT)+ ":");
						tpl.assign (ATTRIBUTEVALUE, location);
						tpl.parse("main.content.section.item.table.table_row");
						
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException ( e );
			}
			
			
			StringBuilder dateDescription = new StringBuilder (dateFormatter.format(eventStartDate));
			dateDescription.append(" "+timeFormatter.format(eventStartDate));
			try {
				tpl.assign (ATTRIBUTENAME, SyncEngine.localizeString(activity, "Date", "Date", CAPTION_CONTEXT)+ ":");
				tpl.assign (ATTRIBUTEVALUE, dateDescription.toString ());
				tpl.parse("main.content.section.item.table.table_row");
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException ( e );
			}
			
			try {
				// Zero or negative durations produce no row.
				if (eventDuration> 0) {
					tpl.assign (ATTRIBUTENAME, SyncEngine.localizeString(activity, "Duration", "Duration", CAPTION_CONTEXT)+ ":");
					tpl.assign (ATTRIBUTEVALUE, Utils.getDurationAsString (activity, (int)eventDuration));
					tpl.parse("main.content.section.item.table.table_row");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException ( e );
			}
			
			// Visible schedule attributes become rows. exhibitor_id and abstract_id are resolved
			// to linked names; http, https and mailto values become link rows; anything else is a
			// plain row. A mailto value shows without its seven-character prefix, so "mailto:info"
			// displays "info".
			for (Attribute a : Utils.getAttributes(activity, "schedule", scheduleId)) {
				
				String attribName = a.name;
				String attribValue = a.value;
				if (attribName != null && attribValue != null && attribName.length() > 0 && attribValue.length() > 0) {
					if (attribName.toLowerCase().equals("exhibitor_id")) {
						try {
							final SQLiteDatabase fmdb = FMDatabase.getDatabase(activity);
							Cursor exhibitorRowFromSchedules = fmdb.rawQuery(
									"SELECT rowId, name FROM exhibitors WHERE serverId = ?",
									new String[]{attribValue});
							exhibitorRowFromSchedules.moveToFirst();
							tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(activity, "Exhibitor", "Exhibitor", CAPTION_CONTEXT));
							tpl.assign(ATTRIBUTEVALUE, exhibitorRowFromSchedules.getString(1));
							tpl.assign("BTNURL", "exhibitor://" + exhibitorRowFromSchedules.getString(0));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (attribName.toLowerCase().equals("abstract_id")) {
						try {
							final SQLiteDatabase fmdb = FMDatabase.getDatabase(activity);
							Cursor abstractRowFromSchedules = fmdb.rawQuery(
									"SELECT rowId, name FROM papers WHERE serverId = ?",
									new String[]{attribValue});
							abstractRowFromSchedules.moveToFirst();
							tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(activity, "Abstract", "Abstract", CAPTION_CONTEXT));
							tpl.assign(ATTRIBUTEVALUE, abstractRowFromSchedules.getString(1));
							tpl.assign("BTNURL", "abstract://" + abstractRowFromSchedules.getString(0));
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
					
					else if (attribValue.toLowerCase().startsWith("http://") || attribValue.toLowerCase().startsWith("https://")) {
						tpl.assign(ATTRIBUTENAME, attribName);
						tpl.assign("BTNURL", attribValue);
						tpl.assign(ATTRIBUTEVALUE, attribValue);
						
					} else if (attribValue.toLowerCase().startsWith("mailto:")) {
						
						tpl.assign(ATTRIBUTENAME, attribName);
						tpl.assign("BTNURL", attribValue);
						tpl.assign(ATTRIBUTEVALUE, attribValue.substring (7));
					} else {
								
						tpl.assign (ATTRIBUTENAME, attribName);
						tpl.assign (ATTRIBUTEVALUE, attribValue);
						tpl.parse("main.content.section.item.table.table_row");

						// Plain rows are parsed above, so the link-row parse at the end of the
						// loop is skipped.
						continue;
					}
					tpl.parse("main.content.section.item.table.link_table_row");	
				}
			}
			
			// Session attributes go through the same rules as schedule attributes. The one
			// difference is that abstracts that are missing or still embargoed are skipped
			// entirely.
			for (Attribute a : Utils.getAttributes(activity, "session", sessionId)) {
				
				String attribName = a.name;
				String attribValue = a.value;
				if (attribName != null && attribValue != null && attribName.length() > 0 && attribValue.length() > 0) {
					if (attribName.toLowerCase().equals("exhibitor_id")) {
						try {
							final SQLiteDatabase fmdb = FMDatabase.getDatabase(activity);
							Cursor exhibitorRowFromSchedules = fmdb.rawQuery(
									"SELECT rowId, name FROM exhibitors WHERE serverId = ?",
									new String[]{attribValue});
							exhibitorRowFromSchedules.moveToFirst();
							tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(activity, "Exhibitor", "Exhibitor", CAPTION_CONTEXT));
							tpl.assign(ATTRIBUTEVALUE, exhibitorRowFromSchedules.getString(1));
							tpl.assign("BTNURL", "exhibitor://" + exhibitorRowFromSchedules.getString(0));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (attribName.toLowerCase().equals("abstract_id")) {
						try {
							final SQLiteDatabase fmdb = FMDatabase.getDatabase(activity);
							Cursor abstractRowFromSchedules = fmdb.rawQuery(
									"SELECT rowId, name, embargoDate, embargoType FROM papers WHERE serverId = ?",
									new String[]{attribValue});
							if (abstractRowFromSchedules.moveToFirst() && 
									!AbstractsListFragment.isAbstractEmbargoed (new Date (abstractRowFromSchedules.getLong(2)*1000), abstractRowFromSchedules.getString(3))) {
								tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(activity, "Abstract", "Abstract", CAPTION_CONTEXT));
								tpl.assign(ATTRIBUTEVALUE, abstractRowFromSchedules.getString(1));
								tpl.assign("BTNURL", "abstract://" + abstractRowFromSchedules.getString(0));
							} else {
								// missing or embargoed abstract
								continue;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
					else if (attribValue.toLowerCase().startsWith("http://") || attribValue.toLowerCase().startsWith("https://")) {
						tpl.assign(ATTRIBUTENAME, attribName);
						tpl.assign("BTNURL", attribValue);
						tpl.assign(ATTRIBUTEVALUE, attribValue);
						
					} else if (attribValue.toLowerCase().startsWith("mailto:")) {
						
						tpl.assign(ATTRIBUTENAME, attribName);
						tpl.assign("BTNURL", attribValue);
						tpl.assign(ATTRIBUTEVALUE, attribValue.substring (7));
					} else {
								
						tpl.assign (ATTRIBUTENAME, attribName);
						tpl.assign (ATTRIBUTEVALUE, attribValue);
						tpl.parse("main.content.section.item.table.table_row");

						continue;
					}
					tpl.parse("main.content.section.item.table.link_table_row");
				}
			}
			
			tpl.parse("main.content.section.item.table");
			tpl.parse("main.content.section.item");

			// Each button's class joins css_class and icon with one space. For example, "primary"
			// and "star" give "primary star", while an empty css_class gives just "star".
			ArrayList <ArbitraryButton> arbitraryButtons = getArbitraryButtons();
			boolean hasCustomButtons = false;
			if (!arbitraryButtons.isEmpty()) {
				hasCustomButtons = true;
			}
			for (ArbitraryButton arbitraryButton : arbitraryButtons) {
				StringBuilder btnClass = new StringBuilder ("");
				if (arbitraryButton.css_class != null) {
					btnClass.append(arbitraryButton.css_class);
				}
				if (arbitraryButton.icon != null) {
					if (btnClass.length() > 0) {
						btnClass.append(" ");
					}
					btnClass.append(arbitraryButton.icon);
				}
				// Targets go through localization, so a translation table can swap the URL per
				// language.
				tpl.assign("BTNURL", SyncEngine.localizeString(activity, arbitraryButton.target, arbitraryButton.target, CAPTION_CONTEXT));
				tpl.assign("BTNCLASS", btnClass.toString());
				tpl.assign("BTNTEXT", arbitraryButton.label);
				tpl.parse("main.content.section.item.link");
				tpl.parse("main.content.section.item");								
			}
			tpl.assign("BTNCLASS", "");
			if (hasCustomButtons) {

				// One more item is emitted after the custom buttons when any exist.
				tpl.parse ("main.content.section.item");
			}

			tpl.parse("main.content.section");
			tpl.assign ("SECTIONHEADERCLASS", "");
	
			String description = null;
			
			/* display the description */
			try {
				if (s.getString(5) != null && s.getString(5).trim().length() > 0) {		
					description = s.getString(5);
				}
				
				// The description is translated even when it was empty and therefore null. A
				// translation can supply text for a session that has none.
				description = getTranslation("description", description);
				if (description != null) {
					
					tpl.assign ("SECTIONCLASS", "section-about");
					tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, description, 6));
					tpl.parse("main.content.section.item.paragraph");
					tpl.parse("main.content.section.item");
					tpl.parse ("main.content.section");
					tpl.assign ("SECTIONHEADERCLASS", "");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException ( e );
			}			
			
			
			try{
				/* display any subsessions of this event */
				Cursor subsessions = db.rawQuery( 
						"SELECT schedules.rowid, sessions.title, sessions.rowId, schedules.date, schedules.serverId, schedules.duration FROM schedules INNER JOIN sessions ON sessionId = sessions.rowid WHERE schedules.parentServerId = ? ORDER BY date, sessions.sortText, upper(title) ASC",
						new String[]{s.getString (7)});
						
				
				boolean hasTopics = false;
				
				// The Topics heading and timeline classes are set only when the session has
				// children.
				if (subsessions.getCount()>0) {
					hasTopics = true;
					tpl.assign ("TEXT", SyncEngine.localizeString(activity, "Topics", "Topics", CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.heading");
					tpl.parse("main.content.secton.item");
					tpl.assign ("SECTIONCLASS", "section-timeline");
					tpl.assign ("LISTCLASS", "btn_list-timeline");
				}

				
				while (subsessions.moveToNext()) {

					Calendar subSessionStart = Calendar.getInstance ();
					subSessionStart.setTimeInMillis((long)(subsessions.getDouble(3)*1000));
					int subSessionDuration  = (int)(subsessions.getDouble(5));
					
					tpl.assign("LABEL", timeFormatter.format(subSessionStart.getTime()));
					
					
					tpl.assign("LINEONE", Utils.getSessionTranslation(activity, "title",subsessions.getString(1), language, subsessions.getString(2)));
					
					String serverId = subsessions.getString(4);
					boolean hasAdornments = false;
					if (handoutSubsessions.contains(serverId)) {
						tpl.parse ("main.content.section.item.list.list_item.adornments.pdf");
						hasAdornments = true;
					}
					if (noteSubsessions.contains(serverId)) {
						tpl.parse ("main.content.section.item.list.list_item.adornments.notes");
						hasAdornments = true;
					}
					
					if (hasAdornments) {
						tpl.parse ("main.content.section.item.list.list_item.adornments");
					}
						
					Date now = new Date ();
					// Each child is marked future, present or past. For example, a child starting
					// at 10:00 for 30 minutes is "present" at 10:15 and "past" at 10:31.
					if (subSessionStart.getTimeInMillis() > now.getTime()) {
						tpl.assign ("ITEMCLASS", "future");
					} else {
						Calendar subSessionEnd = subSessionStart;
						subSessionEnd.add(Calendar.MINUTE, subSessionDuration);
						if (subSessionEnd.getTimeInMillis() > now.getTime()) {
							tpl.assign ("ITEMCLASS", "present");
						} else {
							tpl.assign ("ITEMCLASS", "past");
						}
					}

					tpl.assign("ITEMURL", "event://"+Long.toString(subsessions.getLong(0)));
										
					tpl.parse("main.content.section.item.list.list_item.lineone.label");					
					tpl.parse("main.content.section.item.list.list_item.lineone");
					tpl.parse("main.content.section.item.list.list_item");
					
				}
				subsessions.close();
				
				if (hasTopics) {
					tpl.parse("main.content.section.item.list");
					tpl.parse("main.content.section.item");
					tpl.parse ("main.content.section");
					tpl.assign ("SECTIONCLASS", "");
					tpl.assign ("LISTCLASS", "");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}			
			
			/* display speakers of the Event */
			try {
				boolean hasSpeakers = false;
				String defaultRole = SyncEngine.localizeString(activity, "Speaker", "Speaker", CAPTION_CONTEXT);
				// Empty roles become the localized "Speaker" through NULLIF and COALESCE. Speakers
				// are ordered by role and then by sort text, so each role forms a group.
				Cursor c = db.rawQuery(
						"SELECT DISTINCT speakers.name as name, COALESCE(NULLIF(scheduleSpeakers.role,''), ?) AS speakerRole, " +
							"speakers.serverId as _id, speakers.rowid as rowid, speakers.company, speakers.picture " +
							"FROM speakers INNER JOIN scheduleSpeakers on scheduleSpeakers.speakerId = speakers.rowid " +
							"WHERE scheduleSpeakers.scheduleId = ? ORDER BY upper(speakerRole), upper(speakers.sort_text)",
						new String[]{defaultRole, Long.toString(scheduleId)});
				
				if (c.getCount() > 0) {
					hasSpeakers = true;
					if (c.getCount() > 1) {
						tpl.assign("TEXT", SyncEngine.localizeString(activity, "Speakers", "Speakers", CAPTION_CONTEXT));	
					} else {
						tpl.assign("TEXT", SyncEngine.localizeString(activity, "Speaker", "Speaker", CAPTION_CONTEXT));
					}
					tpl.parse("main.content.section.item.heading");
				}
				
				
				while (c.moveToNext()) {

					try {

						String speakerName = c.getString(0);
						String speakerRole = c.getString(1);
						String speakerId = c.getString(2);

						String speakerCompany = c.getString(4);
						String speakerPicture = c.getString(5);

						Uri thumbUri = null;

						// A picture that is not cached yet is only queued for caching, so it shows
						// up on a later load.
						if(speakerPicture != null) {
							thumbUri = ImageCaching.localURLForURL(activity, speakerPicture, false);
							if(thumbUri == null) {
								ImageCaching.cacheURL(activity, speakerPicture, null);
							}
						}

						if(thumbUri != null) {
							tpl.assign ("THUMBURL", thumbUri.toString());
							tpl.parse("main.content.section.item.list.list_item.thumbnail");
						}


						tpl.assign("LINEONE",speakerRole);
						tpl.parse ("main.content.section.item.list.list_item.lineone");
						tpl.assign("LINETWO",speakerName);

						tpl.parse ("main.content.section.item.list.list_item.linetwo");

						if(speakerCompany != null && speakerCompany.length() > 0) {
							tpl.assign("LINETHREE",speakerCompany);
							tpl.parse("main.content.section.item.list.list_item.linethree");
						}

						tpl.assign ("ITEMURL", "speaker://"+speakerId);
						tpl.parse("main.content.section.item.list.list_item");
					} catch (Exception e) {
						e.printStackTrace();
						Rollbar.reportException ( e );
					}
				}
				
				if (hasSpeakers) {
					tpl.assign ("LISTCLASS", "btn_list-accordion");
					tpl.parse("main.content.section.item.list");
					tpl.parse("main.content.section.item");
					tpl.assign ("SECTIONCLASS", "section-about");
					tpl.assign ("SECTIONHEADERCLASS", "");
					tpl.parse ("main.content.section");
				}
				
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException ( e );
			}
			
			
			// Abstracts linked to this session, ordered first by poster number, then sort text,
			// then name. Embargoed ones are left out, and the rest are re-sorted by
			// AbstractComparator.
			List <SessionAbstract> abstracts = new ArrayList <SessionAbstract>();
			/* collect session abstracts */
			try {
				
				Cursor sessionPapers = db.rawQuery(
						"SELECT papers.rowid, papers.name, sessionPapers.posterNumber, embargoDate, papers.serverId, papers.sortText, embargoType FROM papers INNER JOIN sessionPapers ON paperServerId = papers.serverId WHERE sessionId = ? ORDER BY coalesce(upper(sessionPapers.posterNumber),upper(papers.sortText),upper(name))",
						new String[]{Long.toString(sessionId)});
				
				List <String> bookmarkedAbstracts = UserDatabase.getBookmarkedAbstractIds(activity);
				
				
				while (sessionPapers.moveToNext()) {
					SessionAbstract abs = new SessionAbstract();
					abs.rowid = sessionPapers.getLong(0);
					abs.serverId = sessionPapers.getString(4);
					if (!sessionPapers.isNull(sessionPapers.getColumnIndex("embargoDate"))) {
						try {
							abs.embargoDate = new Date (sessionPapers.getLong(sessionPapers.getColumnIndex("embargoDate"))*1000);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					abs.embargoType = sessionPapers.getString(sessionPapers.getColumnIndex("embargoType"));
					// A non-blank poster number is prefixed, so poster "12" and title "Results"
					// display as "12. Results".
					if (!sessionPapers.isNull(2) && sessionPapers.getString(2).trim().length() > 0) {
						abs.displayText = sessionPapers.getString(2)+". "+sessionPapers.getString(1);
					} else {
						abs.displayText = sessionPapers.getString(1);
					}
					
					abs.sortText = sessionPapers.getString(sessionPapers.getColumnIndex("sortText"));
					abs.bookmarked = bookmarkedAbstracts.contains(abs.serverId);

					// check embargo
					if (!AbstractsListFragment.isAbstractEmbargoed (abs.embargoDate, abs.embargoType)) {
						// Each abstract shown here is unlocked in the show database as a side
						// effect.
						FMDatabase.unlockAbstract(activity, sessionPapers.getString(4));
						abstracts.add (abs);
					}
				}
				sessionPapers.close();
				
				if (abstracts.size() > 0) {
					Collections.sort(abstracts, new AbstractComparator (activity));
				}
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException ( e );
			}
			
			boolean hasSessionPapers = false;
			/* display session abstracts */
			try {
				// The bookmark-button setting is only consulted when there are abstracts to show.
				boolean showBookmarkAbstractsButton = true;
				if ( !abstracts.isEmpty() ) {
					showBookmarkAbstractsButton = AbstractDetailFragment.showBookmarkAbstractsButton(activity);
					hasSessionPapers = true;
					tpl.assign("TEXT", SyncEngine.localizeString(activity, "Abstracts", "Abstracts", CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.heading");
				}
				for (SessionAbstract abs : abstracts) {
					if (showBookmarkAbstractsButton) {
						tpl.assign("OBJECTID", abs.serverId);
						tpl.assign("FAVSELECTED", abs.bookmarked ? "selected" : "");
						tpl.assign("OBJECTFAVURL", BOOKMARK_ABSTRACT + "://"+abs.serverId);
						tpl.parse("main.content.section.item.fav_link.favorite");
					}
					tpl.assign ("BTNCLASS", "disclosed");
					tpl.assign("BTNURL", "abstract://"+Long.toString(abs.rowid));
					tpl.assign("BTNTEXT", abs.displayText);
					tpl.parse("main.content.section.item.fav_link");
					tpl.parse ("main.content.section.item");
				}
				if (hasSessionPapers) {
					tpl.parse ("main.content.section");
					tpl.assign ("SECTIONHEADERCLASS", "");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException ( e );
			}
			
			/* display tracks */
			Cursor c = db.rawQuery("SELECT tracks.title as name, tracks.serverId as _id, tracks.rowId, tracks.trackType FROM tracks INNER JOIN trackSessions on trackSessions.trackId = tracks.rowid WHERE trackSessions.sessionId = ? ORDER BY upper(tracks.tracktype), tracks.sortText, upper(tracks.title)",
					new String[]{Long.toString(sessionId)});
			
			boolean trackLabelSet = false;
			
			String currentType = null;
			if(c.getCount() > 0) {
				while (c.moveToNext()) {
					
					boolean prevIsTracks = true;
					if(currentType!= null && !currentType.equalsIgnoreCase("track")) {
						prevIsTracks = false;
					}
					
					
					boolean currentIsTracks = false;
					if(!c.isNull(3) && c.getString(3).length()!=0 && !c.getString(3).equalsIgnoreCase("track")) {
						currentIsTracks = false;
					} else {
						currentIsTracks = true;
					}
					
					
					// start a new section when the track type changes
					if(currentType == null || prevIsTracks!=currentIsTracks || (!currentIsTracks && !currentType.equals(c.getString(3)))) {
						if(currentType!=null) {
							trackLabelSet = false;
							tpl.assign ("SECTIONCLASS", "section-about");
							tpl.assign ("SECTIONHEADERCLASS", "");
							tpl.parse("main.content.section");
						}
					
						currentType = c.getString(3);
						if(currentType == null || currentType.length()==0) 
							currentType = "Track";
						String trackTypePlural = Utils.getTrackTypeTranslation(activity, currentType) + "s";
						
						if(!trackLabelSet) {
							
							tpl.assign ("TEXT", SyncEngine.localizeString(activity, trackTypePlural, trackTypePlural, CAPTION_CONTEXT));
							
							tpl.parse("main.content.section.item.heading");
							tpl.parse("main.content.section.item");
						}
						
					}
					
					
					tpl.assign ("BTNCLASS", "");
					tpl.assign("BTNTEXT", Utils.getTrackTranslation(activity, "title", c.getString(0), language, c.getString(2)));
					
					String trackURL = SyncEngine.urlscheme(activity)+"://events?track="+c.getString(1);
					// Track links carry the session's type, URI-encoded, so the track list can
					// filter by it.
					if (eventType != null && eventType.length() > 0) {
						trackURL = trackURL + "&type="+Uri.encode(eventType);
					}
					tpl.assign("BTNURL", trackURL);
					
					tpl.parse("main.content.section.item.link");		
					tpl.parse("main.content.section.item");
					
				}
				
				tpl.assign ("SECTIONCLASS", "section-about");
				tpl.assign ("SECTIONHEADERCLASS", "");
				tpl.parse("main.content.section");
				
				tpl.assign ("SECTIONHEADERCLASS", "");						
			}
			
		
			c.close();
			
			/* display exhibitor */
			try {
				Cursor exhibitorRow = null;
				
				// The schedule's exhibitor server id wins over the session's.
				if (!s.isNull(11) || !s.isNull(9)) {
					exhibitorRow = db.rawQuery("SELECT rowId, name, serverId FROM exhibitors WHERE serverId = ?",
							new String [] {(!s.isNull(11) ? s.getString(11) : s.getString(9))});
					
					if (exhibitorRow.moveToFirst()) {
						tpl.assign ("TEXT", SyncEngine.localizeString(activity, "Exhibitor", "Exhibitor", CAPTION_CONTEXT));
						tpl.parse("main.content.section.item.heading");
						tpl.assign ("BTNCLASS", "disclosed");
						tpl.assign("BTNURL", SyncEngine.urlscheme(activity)+"://exhibitors?exhibitor="+
								exhibitorRow.getString(2) );
						tpl.assign("BTNTEXT", 
								Utils.getExhibitorTranslation(activity, "name", exhibitorRow.getString(1), language, exhibitorRow.getString(0)));
						tpl.parse("main.content.section.item.link");		
						tpl.parse("main.content.section.item");
						tpl.parse ("main.content.section");
						tpl.assign ("SECTIONHEADERCLASS", "");
					}
					exhibitorRow.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException ( e );
			}
			
			/* handout files */
			
			try {
				Cursor eventHandouts = db.rawQuery(
						"SELECT sessionHandouts.permalink as permalink,sessionHandouts.name as name, sessionHandouts.serverId as id, sessionHandouts.type, sessionHandouts.rowId FROM sessionHandouts WHERE sessionHandouts.sessionId = ? AND (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?) ORDER BY sessionHandouts.sortText, sessionHandouts.name COLLATE NOCASE", 
						new String[] { Long.toString(sessionId), Long.toString(new Date().getTime()/1000), Long.toString(new Date().getTime()/1000) });

				
				boolean hasHandouts = false;
				if (eventHandouts.getCount()> 0) {
					tpl.assign ("BTNCLASS", "");

					hasHandouts = true;
					tpl.assign("TEXT", SyncEngine.localizeString(activity, "Resources", "Resources", CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.heading");
					
					String handoutsTitle = "Handouts";
					
					// The accordion title is singular or plural and shows the count, for example
					// "Handouts (3)".
					if(eventHandouts.getCount() == 1) {
						handoutsTitle = "Handout";
					}
					
					tpl.assign("ACCRDBTNTITLE", SyncEngine.localizeString(activity, handoutsTitle, handoutsTitle, CAPTION_CONTEXT) + " (" + eventHandouts.getCount() + ")");
					
					tpl.parse("main.content.section.item.list_accordion_button");
					tpl.assign("LISTCLASS", "btn_list-accordion");
					
					
					while (eventHandouts.moveToNext()) {
						
						tpl.assign("IID", "handouts");
						tpl.assign("LINEONE", eventHandouts.getString(1));
						
						Cursor handoutDownloaded = UserDatabase.getDatabase(activity).rawQuery("SELECT completed FROM userDownloads WHERE url = ?", 
								new String[] { eventHandouts.getString(0) });
						
						// Any download record, complete or not, marks the item "disclosed"; only
						// items without a record get "download". handleHandouts later refines the
						// button state.
						if (handoutDownloaded.moveToFirst()) {
							tpl.assign ("BTNCLASS", "disclosed");
						} else {
							tpl.assign ("BTNCLASS", "download");
						}
						handoutDownloaded.close();
						
						tpl.assign("ITEMID", eventHandouts.getString(2));
						// Routes back through overrideUrl's "handout" host, with the handout rowid
						// as the rowId parameter.
						tpl.assign("ITEMURL", SyncEngine.urlscheme(activity)+"://handout?type=event&rowId="+eventHandouts.getLong(4));
						
						if (handoutsWithNotes.contains(eventHandouts.getLong(4))) {
							tpl.parse("main.content.section.item.list.list_item.adornments.notes");
							tpl.parse("main.content.section.item.list.list_item.adornments");
						}
						
						tpl.parse("main.content.section.item.list.list_item.lineone");
						tpl.parse("main.content.section.item.list.list_item");
					}
					
					tpl.parse("main.content.section.item.list");
					tpl.parse("main.content.section.item");
				}
				
				if (hasHandouts) {
					tpl.assign ("SECTIONID", "resources");
					tpl.assign ("SECTIONCLASS", "section-resources");
					tpl.parse ("main.content.section");
					tpl.assign ("SECTIONHEADERCLASS", "");
					
					tpl.assign ("SECTIONID", "");
				}			
				eventHandouts.close();
			
				// Hidden survey_id attributes are not shown on the page. The schedule's value is
				// used first, then the session's, and the result feeds the rate link.
				Cursor attribs = db.rawQuery("SELECT value FROM scheduleAttributes WHERE visible = 0 AND name = 'survey_id' AND scheduleId = ?", 
						new String [] { Long.toString(scheduleId)});
				if (attribs.moveToFirst()) {
					surveyId = attribs.getString(0);
				} else {
					attribs = db.rawQuery("SELECT value FROM sessionAttributes WHERE visible = 0 AND name = 'survey_id' AND sessionId = ?", 
							new String [] { Long.toString(sessionId)});
					if (attribs.moveToFirst()) {
						surveyId = attribs.getString(0);
					}
				}
				attribs.close();
				
			} catch (Exception e) {
				e.printStackTrace();
			}			

			s.close();
			tpl.parse("main.content");	
	
			// The theme block is added before the final template pass builds the HTML string.
			return finishParsingTemplate(parseTheme(tpl));
		}

		@Override
		public void onPostExecute(String html) {	
			// When the view was destroyed during loading, the HTML is dropped.
			if (webView != null) {
				try {
					setHasOptionsMenu(true);
					
					// Registers the page's JavaScript bridge under the name "Android" before
					// loading, so the page can call it as soon as it runs.
					webView.addJavascriptInterface( new GenericJavascriptInterface(activity, webView), "Android" );
					webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
					
					// The sidebar, the form and the detail interface are told the template is
					// loaded right after the load request is made.
					sidebar.setTemplateLoaded(activity);
					templateForm.setTemplateLoaded(activity);
					detailInterface.setTemplateLoaded(activity);
					rebuildActionBarMenuItems();
					
				} catch (Exception ex) {
					ex.printStackTrace();					
					Rollbar.reportException ( ex );
				}

			}
		}
		/**
		 * Returns the _id of the first calendar the calendar provider lists, or 0 when there is
		 * none or the query fails.
		 */
		private int getCalendarId ()
		{
			String[] projection = new String[] {
					"_id", "name"
			};

			Uri calendars = Uri.parse("content://com.android.calendar/calendars");
			Cursor managedCursor = activity.managedQuery(calendars, projection, null, null, null);
			if (managedCursor != null) {
				try {

					if (managedCursor.moveToFirst()) {
						return managedCursor.getInt(managedCursor
								.getColumnIndex("_id"));
					}
				} catch (Exception e) {
					System.out.println("ERROR: " + e.toString());
				}
			}
			return 0;
		}

		/**
		 * Sets calendarId as a side effect, and only when it returns true.
		 */
		private boolean isCalendarValid ()
		{
			if (isCalendarInstalled()) {
				int calId = getCalendarId ();
				if (calId > 0) {
					calendarId = calId;
					return true;
				} else {
					return false;

				}
			} else {
				return false;
			}
		}

		/**
		 * Checks for the system calendar provider package by name.
		 */
		public boolean isCalendarInstalled() {
			PackageManager pm = activity.getPackageManager();
			String packageName = "com.android.providers.calendar";
			boolean app_installed = false;
			try {
				pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
				app_installed = true;
			} catch (PackageManager.NameNotFoundException e) {
				app_installed = false;
			}
			return app_installed;
		}
		
		/**
		 * Fills the sponsor block with the image and an optional link, then parses main.sponsor.
		 */
		private void handleSponsorLogo (Template tpl, String sponsorImg, String sponsorUrl) {
			tpl.assign ("SPONSORIMGSRC", sponsorImg);
			if (sponsorUrl != null) {
				tpl.assign ("SPONSORURL", sponsorUrl);
			}
			tpl.parse ("main.sponsor");
		}		
		
		/**
		 * One custom button. Every field comes from the JSON attribute, except the
		 * audience-response button, which is built in code.
		 */
		private class ArbitraryButton {
			public String label;
			public String icon;
			public String css_class;
			public String target;
		}

		/**
		 * Natural order puts a bookmarked abstract before an unbookmarked one. For equal bookmark
		 * states it compares display text when abstractsSortBookmarksFirst is on and returns 0
		 * otherwise. The sort in doInBackground passes AbstractComparator, so this ordering
		 * applies only where natural order is used.
		 */
		class SessionAbstract implements Comparable<SessionAbstract>{
			long rowid;
			String sortText;
			String displayText;
			Date embargoDate;
			String embargoType;
			String serverId;
			boolean bookmarked;
			
			@Override
			public int compareTo ( SessionAbstract another ) {
				int ret = 1;
				if (SyncEngine.isFeatureEnabled(activity, "abstractsSortBookmarksFirst", true) && this.bookmarked == another.bookmarked) {
					ret = HumanComparer.compareStringTo(displayText, another.displayText);
				} else if (another.bookmarked == this.bookmarked) {
					ret = 0;
				} else if (!another.bookmarked ) {
					ret = -1;
				}
				return ret;
			}
			
		}

		/**
		 * The audience-response button always comes first. The rest come from a JSON array in the
		 * item's first scheduleAttributes value that holds one; parse errors leave only the buttons
		 * collected so far. A target without "://" that is not mailto gets the show abbreviation
		 * as its scheme. Every JSON target gets "/arbitrarybutton" appended so overrideUrl can
		 * recognize it. For example, "maps" becomes "<abbreviation>://maps/arbitrarybutton".
		 */
		private ArrayList<ArbitraryButton> getArbitraryButtons() {
			// Only attribute values that start with "[" after trimming can hold a button array,
			// and only the first such row is read.
			Cursor scheduleArbitraryButtons = FMDatabase.getDatabase(activity).rawQuery("SELECT value FROM scheduleAttributes WHERE scheduleId = ? AND trim(value) LIKE '[%'",
					new String[]{Long.toString(scheduleId)});
			ArrayList<ArbitraryButton> arbitraryButtons = new ArrayList<ArbitraryButton>();
			if (enableARS) {
				ArbitraryButton arsButton = new ArbitraryButton();
				arsButton.label = SyncEngine.localizeString(activity, "Audience Response System", "Audience Response System", CAPTION_CONTEXT);
				arsButton.css_class ="ars-btn";
				// This target gets no suffix, so overrideUrl does not log it as a custom button
				// click.
				arsButton.target = SyncEngine.urlscheme(activity)+"://ars?session="+scheduleServerId;
				arbitraryButtons.add(arsButton);
			}
			if (scheduleArbitraryButtons.moveToFirst()) {
				try {
					JSONArray arbitraryButtonsJson = new JSONArray(scheduleArbitraryButtons.getString(0));
					for (int i = 0; i < arbitraryButtonsJson.length(); i++) {
						JSONObject arbitraryButtonJson = arbitraryButtonsJson.getJSONObject(i);
						if (arbitraryButtonJson != null) {
							ArbitraryButton arbitraryButton = new ArbitraryButton();
							arbitraryButton.label = arbitraryButtonJson.optString("label");
							arbitraryButton.icon = arbitraryButtonJson.optString("icon");
							arbitraryButton.css_class = arbitraryButtonJson.optString("css_class");
							String target = arbitraryButtonJson.optString("target");
							if (target != null) {
								if (!target.contains("://") && !target.startsWith("mailto:")) {
									target = SyncEngine.abbreviation(activity)+"://"+target;
								}
								arbitraryButton.target = target + ARBITRARY_BUTTON_APPEND;
							}
							if (arbitraryButton.target == null) {
								arbitraryButton.target = "#";
							}
						  arbitraryButtons.add(arbitraryButton);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			scheduleArbitraryButtons.close();
			return arbitraryButtons;
		}

	}

	/**
	 * Adds the show-wide theme block to the template. It does so only when the show record's
	 * features hold a non-empty themeSettings object and a themeBlock with content. Malformed or
	 * missing JSON is printed and the template is returned unchanged.
	 */
	private Template parseTheme(Template tpl) {
		SQLiteDatabase db = FMDatabase.getDatabase(activity);
		JSONObject showThemeSettings = null;
		try {
			JSONObject showFeatures = SyncEngine.getShowRecord(activity).getJSONObject("features");
			
			if(showFeatures.has("themeSettings")) {
			
				showThemeSettings = showFeatures.getJSONObject("themeSettings");
			}
			
			if (showFeatures.has("themeBlock") && showThemeSettings != null && showThemeSettings.length()>0) { 
				JSONObject showThemeData = showFeatures.getJSONObject("themeBlock");
				if (showThemeData.has("content")) {
					tpl.assign("SHOWTHEMEBLOCK", showThemeData.getString("content"));
					tpl.parse("main.showthemeblock");
				}
			}
	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return tpl;
	}
}
