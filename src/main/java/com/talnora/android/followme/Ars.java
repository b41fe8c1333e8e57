/*
 * Runs the audience-response flow: it finds schedules in the local database whose time window has
 * begun and not yet ended, polls the server for each to learn which have open questions, and sends
 * the user to a question-submission or multiple-choice fragment. Questions and answers go to the
 * server through AsyncTasks that show a progress dialog and report success or a connectivity
 * error. Static state is shared across calls: currentTime is the "now" that every schedule filter
 * uses, and it must be set by updateAvailableSessions, or lazily by getOpenScheduleIds, before
 * filtering.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.WindowManager;
import android.widget.Toast;

import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class Ars {

	/**
	 * Snapshot of "now" used both as the SQL bound and in the end-time comparison; it only changes
	 * when updateAvailableSessions runs, so later queries reuse the same instant.
	 */
	private static Date currentTime;
	/**
	 * Filled asynchronously by poll callbacks, in the order the polls complete; each refresh swaps
	 * in a new list, so a reference taken earlier keeps the old contents.
	 */
	private static ArrayList<String> schedulesWithOpenQuestions;
	/**
	 * Status given to poll listeners when the host cannot be resolved and the connectivity dialog
	 * is suppressed.
	 */
	public static final String NO_NETWORK_CONNECTION = "nonetconnection";
	public static final String POLLING_STATUS_OK = "OK";
	public static final int POLLING_TIMER = 5000;
	/**
	 * Shared by showProgressDialog and dismissProgressDialog; non-null means a dialog is shown or
	 * its creation has been posted to the UI thread.
	 */
	protected static ProgressDialog progressDialog;
	
	static {
		schedulesWithOpenQuestions = new ArrayList<String>();
	}
		
	/**
	 * When true, getOpenScheduleIds drops the date and enabled filters and takes the five newest
	 * schedules.
	 */
	private static boolean arsDebuggingEnabled = false;
		
	/**
	 * All work runs in the connectivity callback. With a serverId, the ongoing-sessions cursor is
	 * scanned for that id and the matching row's flags pick the fragment; without one, the session
	 * list fragment is opened.
	 */
	public static void handleArsFragmentAction(final Activity activity, final Fragment previousFragment, final String serverId){
		final Context context = activity;
	
		ConnectivityCheck.isConnected(context, new ConnectivityCheck.ConnectivityDeterminedListener() {
			@Override
			public void onConnectionEstablished() {
				// Refreshing first resets currentTime, so the cursor below reflects schedules open
				// right now.
				Ars.updateAvailableSessions(context);
				
				//determine which ARS sessions are currently going on
				Cursor openSessions = Ars.getOngoingSessionsCursor(context);
			
				// A null cursor means getOngoingSessionsCursor found no open schedule ids at all.
				if(openSessions == null || openSessions.getCount() == 0){
					AlertDialog.Builder noSessions = new AlertDialog.Builder(context);
					noSessions.setTitle(SyncEngine.localizeString(context, "Audience Response System"));
					noSessions.setMessage(SyncEngine.localizeString(context, "arsNoOpenSessionsMessage")).setCancelable(true)
					.setNeutralButton(SyncEngine.localizeString(context, "OK"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {}
					});
					
					noSessions.create().show();

				}else{
					if(serverId != null && !serverId.isEmpty()){
						openSessions.moveToFirst();
						// Stops on the first row whose id matches ignoring case. Example: rows
						// "A","B" with serverId "b" stop on row 2; with serverId "C", row "A"
						// moves on, row "B" is last and unmatched, so the dialog shows and the
						// method returns.
						while(!openSessions.isAfterLast() && !openSessions.getString(0).equalsIgnoreCase(serverId)){
							if(openSessions.isLast()){
								//the specified id wasn't found among the open sessions
								 AlertDialog.Builder noSessions = new AlertDialog.Builder(context);
									noSessions.setTitle(SyncEngine.localizeString(context, "Audience Response System"));
									noSessions.setMessage(SyncEngine.localizeString(context, "arsNoOpenSessionsMessage")).setCancelable(true)
									.setNeutralButton(SyncEngine.localizeString(context, "OK"), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface arg0, int arg1) {}
									});
									
									noSessions.create().show();
									return;
							}
							
							openSessions.moveToNext();
						}
						
						// Index 6 is questionsEnabled in the select list of
						// getOngoingSessionsCursor, so that column order must be kept.
						boolean questionSubmittal = (openSessions.getInt(6) == 1 ? true : false);
						// Looked up by name, which resolves to index 5 of the same select list.
						boolean responseEnabled = (openSessions.getInt(openSessions.getColumnIndex("audienceResponseEnabled")) == 1);
					
						
						String scheduleId = openSessions.getString(0);
						openSessions.close();
						
						Ars.openArsFragment(activity, previousFragment, scheduleId, questionSubmittal, responseEnabled);
					}else{			
						if(activity != null && activity instanceof FragmentLauncher){
							//launch our AR SESSION list fragment which will handle the rest
							((PanesActivity)activity).addFragment(previousFragment,new ArsSessionListFragment());
						}
					}
				}
			}
		});	
	}
	
	public static void updateAvailableSessions(final Context ctx){
		
		currentTime = new Date();
		refreshOpenQuestions(ctx);
	}
	
	/**
	 * Each pollServer call is asynchronous, so the list starts empty and fills as responses
	 * arrive. A schedule is added only if the transport status is OK and the response JSON has
	 * "status" equal to "OK".
	 */
	public static void refreshOpenQuestions(final Context ctx){
		//poll every schedule that has not yet ended for open questions
		ArrayList<String> openSchedules = getOpenScheduleIds(ctx);
			
		schedulesWithOpenQuestions = new ArrayList<String>();
		
		for(final String schedule : openSchedules){
			ArsPollListener listener = new ArsPollListener() {
				@Override
				public void onPollComplete(String status, JSONObject data){	
					if(status.equals(POLLING_STATUS_OK) && data != null && POLLING_STATUS_OK.equals(data.optString("status"))){
						schedulesWithOpenQuestions.add(schedule);
					}
				}
			};
				
			// The three-argument overload shows the connectivity dialog on an unresolved host
			// instead of calling the listener, so such schedules are never added.
			Ars.pollServer(ctx, listener, schedule); //this will call our listener
		}
	}
	
	public static ArrayList<String> getSchedulesWithOpenQuestions(){
		return schedulesWithOpenQuestions;
	}
	
	/**
	 * Ids come back at once, while schedulesWithOpenQuestions is still being filled by the polls
	 * started here.
	 */
	public static ArrayList<String> getOpenScheduleIdsAfterRefresh(final Context ctx){
		Ars.updateAvailableSessions(ctx);
		return getOpenScheduleIds(ctx);
	}
	
	/**
	 * With exactly one of the two flags set, the matching fragment opens directly. With both set
	 * or both clear, the server is polled first, behind a progress dialog.
	 */
	public static void openArsFragment(final Activity activity, final Fragment prev, 
                                       final String scheduleId, final boolean questionSubmittal,
                                       final boolean responseEnabled) {
		final Bundle args = new Bundle();
		args.putString("scheduleId", scheduleId);
		
		if(!responseEnabled && questionSubmittal){
			Fragment fragment = new ArsSubmitQuestionFragment();
			fragment.setArguments(args);
			PanesURILauncher.launchFragment(activity, fragment, prev);
		}else if(responseEnabled && !questionSubmittal){
			Fragment fragment = new ArsMultipleChoiceFragment();
			fragment.setArguments(args);
			PanesURILauncher.launchFragment(activity, fragment, prev);
		}else{
			showProgressDialog(activity);
			
			Ars.pollServer(activity, new ArsPollListener() {
				@Override
				public void onPollComplete(String status, JSONObject data) {
					// A null body becomes an empty message, so the comparison below cannot fail on
					// it.
					String message = data != null ? data.optString("error") : "";
					
					// Java groups this as (OK and not "No open questions" and responseEnabled) or
					// !questionSubmittal. Both flags clear: !questionSubmittal is true, so
					// multiple choice opens whatever the poll says. Both set: multiple choice
					// opens only when the poll is OK and reports no "No open questions" error;
					// otherwise the submit-question fragment opens.
					if(status.equals(POLLING_STATUS_OK) && !message.equals("No open questions") && responseEnabled || !questionSubmittal){
						Fragment fragment = new ArsMultipleChoiceFragment();
						fragment.setArguments(args);
						PanesURILauncher.launchFragment(activity, fragment, prev);
					}else{
						Fragment fragment = new ArsSubmitQuestionFragment();
						fragment.setArguments(args);
						PanesURILauncher.launchFragment(activity, fragment, prev);
					}
					
					dismissProgressDialog(activity);
				}
			}, scheduleId);
		}
	}
	
	/**
	 * The dismiss is posted to the UI thread because this can be called from poll callbacks.
	 * IllegalArgumentException from a dialog whose window is gone is caught and printed.
	 */
	public static void dismissProgressDialog(Activity a){
		try {
			if (Ars.progressDialog != null
					&& Ars.progressDialog.isShowing()) {
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Ars.progressDialog.dismiss();
					}
				});
				progressDialog = null;
			}
		} catch (IllegalArgumentException exception) {
			exception.printStackTrace();
		}
	}
	
	/**
	 * A dialog is created only when none is recorded. The field is assigned inside the posted
	 * runnable, so it stays null until the UI thread runs it. Cancelable lets the user back out of
	 * the wait.
	 */
	public static void showProgressDialog(final Activity activity){
		if(Ars.progressDialog == null){
			try{
				if (progressDialog == null && activity != null) {
		
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Ars.progressDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Checking For Open Questions")
								, null, true);
							Ars.progressDialog.setCancelable(true);
						}
					});
				
				}
			}catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
			}
		}
	}
			
	public static ArrayList<String> getOpenScheduleIds(final Context ctx){
			
			// Sets the clock lazily. The nested refresh calls back into this method, but by then
			// currentTime is set, so the recursion stops after one level.
			if(Ars.currentTime == null){
				updateAvailableSessions(ctx);
			}
		final Calendar c = Calendar.getInstance();
		ArrayList<String> openScheduleIds = new ArrayList<String>();

		//determine which ARS sessions are currently going on
		Cursor schedules;

		// Dates are stored in seconds, so the millisecond clock is divided by 1000 for the bound.
		// Only schedules that have already started and have questions or audience response enabled
		// are kept, newest first.
		if (!Ars.arsDebuggingEnabled) {
			schedules = FMDatabase
					.getDatabase(ctx)
					.rawQuery(
							"SELECT schedules.date, schedules.duration, schedules.serverId FROM schedules INNER JOIN sessions ON sessions.rowId = schedules.sessionId WHERE date < ? AND (questionsEnabled <> 0 OR audienceResponseEnabled <> 0) ORDER BY DATE desc",
							new String[] { Long.toString(Ars.currentTime
									.getTime() / 1000) }); // for production
		} else {
			schedules = FMDatabase
					.getDatabase(ctx)
					.rawQuery(
							"SELECT schedules.date, schedules.duration, schedules.serverId FROM schedules INNER JOIN sessions ON sessions.rowId = schedules.sessionId ORDER BY DATE desc LIMIT 5",
							null);		
		}

		// End time = start seconds × 1000 plus duration in minutes. Example: date 1000, duration
		// 30 gives 1,000,000 + 1,800,000 = 2,800,000 ms; with currentTime at 2,000,000 ms the
		// schedule is still open.
		while (schedules.moveToNext()) {
			c.setTime(new Date(
					(long) (schedules.getDouble(0) * 1000)));
			c.add(Calendar.MINUTE, schedules.getInt(1));
			if (c.getTimeInMillis() > Ars.currentTime.getTime()) { //this way we will show sessions that have not yet ended in our list
				openScheduleIds.add(schedules.getString(2));
			}
		}
		schedules.close();
		
		return openScheduleIds;
	}
	
	/**
	 * Builds one "schedules.serverId = ?" per open id joined by OR, so three ids give "? OR ? OR
	 * ?" with three bound arguments. Returns null when there are no ids; otherwise the caller must
	 * close the cursor.
	 */
	public static Cursor getOngoingSessionsCursor(final Context ctx) {
		Cursor ongoingSessions = null;
		ArrayList<String> arsScheduleIds = Ars.getOpenScheduleIds(ctx);
				
		if(arsScheduleIds.size() != 0){
			StringBuilder query = new StringBuilder(
				"SELECT schedules.serverId as _id, sessions.title as " +
				"title, sessions.locationDescription, schedules.date, schedules.duration, " +
				"schedules.audienceResponseEnabled, questionsEnabled, " +
				"schedules.rowId " +
				"FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE ");
			
			for(int i = 0; i < arsScheduleIds.size(); i++){
				query.append("schedules.serverId = ? ");
				
				if(i != arsScheduleIds.size()-1){
					query.append(" OR ");
				}
			}
			
			ongoingSessions = FMDatabase.getDatabase(ctx).rawQuery(query.toString() 
			+ " ORDER BY date asc, title", arsScheduleIds.toArray(new String[arsScheduleIds.size()]));
		}
		
		return ongoingSessions;
	}
	
	/**
	 * Same columns as getOngoingSessionsCursor for a single serverId; the caller owns and closes
	 * the cursor.
	 */
	public static Cursor getSessionCursor(final Context ctx, final String sessionId){
			
			StringBuilder query = new StringBuilder(
					"SELECT schedules.serverId as _id, sessions.title as " +
					"title, sessions.locationDescription, schedules.date, schedules.duration, " +
					"schedules.audienceResponseEnabled, questionsEnabled, " +
					"schedules.rowId " +
					"FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.serverId = ?");
			
			return FMDatabase.getDatabase(ctx).rawQuery(query.toString(), new String[] {sessionId});
		}

	/**
	 * Called on the UI thread with OK plus the parsed body, NO_NETWORK_CONNECTION plus null, or
	 * null plus null.
	 */
	public interface ArsPollListener{

		public void onPollComplete(final String status, final JSONObject data);
	}
	
	/**
	 * Defaults to showing the connectivity dialog when the host cannot be resolved.
	 */
	public static void pollServer(final Context ctx, ArsPollListener pollingListener, final String scheduleId){
		Ars.pollServer(ctx, pollingListener, scheduleId, true);
	}
	
	/**
	 * A new task is created for every call because an AsyncTask instance can be executed only
	 * once.
	 */
	public static void pollServer(final Context ctx, ArsPollListener pollingListener, final String scheduleId, boolean sessionStartConnectionError) {
		PollArs p = new PollArs(ctx, pollingListener, scheduleId, sessionStartConnectionError);
		p.execute();
	}

	public static void submitResponse(Context ctx, final String questionId,
			final String response) {
		SubmitArsResponse r = new SubmitArsResponse(ctx, questionId, response);
		r.execute();
	}
	
	private static void showArsConnectionError(Context ctx){
		ConnectivityCheck.showConnectivityRequiredDialog(ctx);
	}
	
	public interface ArsQuestionListener{
		public void onQuestionReceived();
	}

	public static void submitQuestion(Context con, final String scheduleId,
			final String question, ArsQuestionListener listener) {
		SubmitArsQuestion r = new SubmitArsQuestion(con, scheduleId, question, listener);
		r.execute();
	}
	
	/**
	 * Returns the title of the first matching row, or null when no schedule has that serverId.
	 */
	public static String getArsSessionTitle(final Context context, final String scheduleId){
		String title = null;
		
		Cursor session = FMDatabase.getDatabase(context).rawQuery("SELECT sessions.title FROM sessions " +
		"INNER JOIN schedules ON sessions.rowId = schedules.sessionId WHERE schedules.serverId = ?", new String[] { scheduleId });
	
		if(session.moveToFirst()){
			title = session.getString(0);
		}

		session.close();

		return title;
	}
  
  /**
   * Posts a question for a schedule. The reply counts as accepted only when its JSON has "success"
   * set to true; on success a toast is shown and the optional listener is notified.
   */
  public static class SubmitArsQuestion extends AsyncTask<Void, Void, JSONObject> {

		private Context ctx;
		private String question;
		private String fmid;
		private String scheduleId;
		private UnknownHostException connectionError;
		private ArsQuestionListener listener;
		
		ProgressDialog pd;
		
		@Override
		public void onPreExecute(){
			pd = ProgressDialog.show(ctx, SyncEngine.localizeString(ctx, "Submitting Question"), SyncEngine.localizeString(ctx, "Please wait..."), false);
		}

		public SubmitArsQuestion(Context con, final String scheduleId,
				String question, ArsQuestionListener listener) {
			this.ctx = con;
			this.question = question;
			this.scheduleId = scheduleId;
			// The fmid is read once, on the thread that builds the task.
			fmid = SyncEngine.getFmid(ctx);
			this.listener = listener;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject result = null;

			try {
				String url = SyncEngine.getServerUrl(ctx) + "/"
						+ SyncEngine.abbreviation(ctx)
						+ "/ars_ask_question?fmid=" + fmid + "&schedule_id="
						+ scheduleId + "&question=" + Uri.encode(question, "utf-8");
				URL u = new URL(url);
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
				// Ten seconds to connect and sixty to read before the request fails into the
				// generic catch.
				c.setConnectTimeout(10000);
				c.setReadTimeout(60000);
				c.setRequestMethod("POST");
				c.connect();
				StringBuilder sb = new StringBuilder();
				InputStream in = c.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(in,
						"UTF-8"));
				String line;
				// readLine drops line breaks, which JSON parsing tolerates between tokens.
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}

				String value = sb.toString();

				result = new JSONObject(value);

			} catch (UnknownHostException e) {
				connectionError = e;
				
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}
		
		@Override
		protected void onPostExecute(JSONObject queryResult) {
			super.onPostExecute(queryResult);

			// The dialog is checked first because its window may already be gone when the task
			// finishes.
			if(pd != null && pd.isShowing()){
				pd.dismiss();
			}
			
			if(connectionError != null || queryResult == null || !queryResult.optBoolean("success", false)){
				Ars.showArsConnectionError(ctx);
			}else{
				Toast.makeText(ctx, SyncEngine.localizeString(ctx, "arsReceivedQuestionConfirmation", "Your question has been received."), Toast.LENGTH_SHORT).show();
				
				if(listener != null){
					listener.onQuestionReceived();
				}
			}
		}
	}

	/**
	 * Sends the chosen response for a question as a POST, with the same timeouts, parsing and
	 * success rule as SubmitArsQuestion, then shows a confirmation toast.
	 */
	public static class SubmitArsResponse extends AsyncTask<Void, Void, JSONObject> {

		private Context ctx;
		private String response;
		private String questionId;
		private String fmid;
		private UnknownHostException connectionError;

		ProgressDialog pd;
		
		@Override
		public void onPreExecute(){
			pd = ProgressDialog.show(ctx, SyncEngine.localizeString(ctx, "Submitting Answer"), SyncEngine.localizeString(ctx, "Please wait..."), false);
		}
		
		public SubmitArsResponse(Context con, String questionId,
				String response) {
			this.ctx = con;
			this.response = response;
			this.questionId = questionId;
			fmid = SyncEngine.getFmid(ctx);
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject result = null;

			try {
				String url = SyncEngine.getServerUrl(ctx) + "/"
						+ SyncEngine.abbreviation(ctx) + "/ars_submit?fmid="
						+ fmid + "&id=" + questionId + "&response=" + response;
				URL u = new URL(url);
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
				c.setConnectTimeout(10000);
				c.setReadTimeout(60000);
				c.setRequestMethod("POST");
				c.connect();
				StringBuilder sb = new StringBuilder();
				InputStream in = c.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(in,
						"UTF-8"));
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}

				String value = sb.toString();

				result = new JSONObject(value);

			} catch (UnknownHostException e) {
				connectionError = e;
			
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}
		

		@Override
		protected void onPostExecute(JSONObject queryResult) {
			super.onPostExecute(queryResult);
			if(pd != null && pd.isShowing()){
				pd.dismiss();
			}
			if(connectionError != null || queryResult == null || !queryResult.optBoolean("success", false)){
				Ars.showArsConnectionError(ctx);
			}else{
				Toast.makeText(ctx, SyncEngine.localizeString(ctx, "arsReceivedAnswerConfirmation", "Your answer has been onQuestionReceived. You may change your answer while the question remains open."), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Fetches a schedule's poll state with a GET and hands the outcome to the listener.
	 * showConnectionError decides whether an unresolved host produces the dialog or a
	 * NO_NETWORK_CONNECTION callback.
	 */
	private static class PollArs extends AsyncTask<Void, Void, JSONObject> {

		private Context ctx;
		private String fmid;
		private String scheduleId;
		private UnknownHostException connectionError;
		private ArsPollListener listener;
		private boolean showConnectionError;

		public PollArs(Context con, ArsPollListener pollingListener,
				String scheduleId) {
			this.ctx = con;
			this.listener = pollingListener;
			this.scheduleId = scheduleId;
			fmid = SyncEngine.getFmid(ctx);
			// The three-argument constructor defaults to showing the dialog.
			showConnectionError = true;
		}
		
		public PollArs(Context con, ArsPollListener pollingListener,
				String scheduleId, boolean showConErr) {
			this.ctx = con;
			this.listener = pollingListener;
			this.scheduleId = scheduleId;
			fmid = SyncEngine.getFmid(ctx);
			showConnectionError = showConErr;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject result = null;

			try {
				String url = SyncEngine.getServerUrl(ctx) + "/"
						+ SyncEngine.abbreviation(ctx)
						+ "/ars_poll?fmid=" + fmid + "&schedule_id="
						+ scheduleId;
				URL u = new URL(url);
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
				c.setConnectTimeout(10000);
				c.setReadTimeout(60000);
				c.setRequestMethod("GET");
				c.connect();
				StringBuilder sb = new StringBuilder();
				InputStream in = c.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(in,
						"UTF-8"));
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}

				String value = sb.toString();

				result = new JSONObject(value);

			} catch (UnknownHostException e) {
				connectionError = e;
			
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}
		
		@Override
		public void onPostExecute(JSONObject result) {
			try {
				if (connectionError != null) {
					// When the dialog is shown, the listener is not called at all for this poll.
					if(showConnectionError){
						Ars.showArsConnectionError(ctx);
					}else{
						listener.onPollComplete(NO_NETWORK_CONNECTION, null);
					}
				} else {
					// OK only means the host resolved; result is null if the request or JSON
					// parsing failed in another way.
					listener.onPollComplete(POLLING_STATUS_OK, result);
				}
			} catch (Exception e) {
				// Reached if a listener call above throws, in which case the listener is called
				// again with both values null.
				listener.onPollComplete(null,null);
			}
		}
		
	}
}
