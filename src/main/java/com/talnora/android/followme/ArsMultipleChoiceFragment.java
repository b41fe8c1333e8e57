package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import com.talnora.android.followme.Template.Template;

import org.json.JSONObject;

public class ArsMultipleChoiceFragment extends ArsTemplateFragment implements FMTemplateFragment.URLListener {

	public static final String TAG = "ArsMultipleChoiceFragment";
	public static final String CAPTION_CONTEXT = "Ars";
	
	/**
	 * Scheme of the answer links; the letter after :// is read back as the URI host in
	 * overrideUrl.
	 */
	private static final String MULTIPLE_CHOICE_URLSCHEME = "arsmulti";
	
	/**
	 * Question id from the latest poll result. It is null before any poll or when the result has
	 * no question_id, and then submitResponse sends nothing.
	 */
	private String currentQuestionId;
	protected String title;
	protected String statusMessage;
	/**
	 * True only after a poll reports status OK; while it is false, overrideUrl refuses answers
	 * unless the arsProfileRequired feature is on.
	 */
	boolean isLive;
	
	public ArsMultipleChoiceFragment() {
		super();
		fragmentTag = TAG;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("ARS Clicker View");
		setTimedId(scheduleId);
		// Registers this fragment as the URL listener, so the answer and ask-question links come
		// to overrideUrl.
		setURLListener(this);
		init();
	}
	
	private void init() {
		InitializeArsMultipleChoiceTask task = new InitializeArsMultipleChoiceTask();
		task.execute();
	}
	
	private class InitializeArsMultipleChoiceTask extends AsyncTask<Void, Void, String> {
		/**
		 * Set in the background when the ask button is parsed, and read in onPostExecute to pick
		 * the help topic.
		 */
		private boolean hasQuestion = false;
		
		@Override
		protected String doInBackground(Void... params) {
			String html = null; 
			Cursor cursor = null;
			try {
				Template tpl = null;
				try {
					// Selected columns: 0 is the title, 1 the location, 2 questionsEnabled and 3
					// audienceResponseEnabled; only 0 and 2 are read here.
					cursor = FMDatabase.getDatabase(activity).rawQuery("SELECT sessions.title, sessions.locationDescription, questionsEnabled, audienceResponseEnabled FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.serverId = ?", new String[]{scheduleId});
		
					if (cursor.moveToFirst()) {
						title = cursor.getString(0);
						
						tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, "ars_multichoice", null);
						tpl.assign("URLA", MULTIPLE_CHOICE_URLSCHEME+"://A");
						tpl.assign("LABELA", "A");
						tpl.assign("URLB", MULTIPLE_CHOICE_URLSCHEME+"://B");
						tpl.assign("LABELB", "B");
						tpl.assign("URLC", MULTIPLE_CHOICE_URLSCHEME+"://C");
						tpl.assign("LABELC", "C");
						tpl.assign("URLD", MULTIPLE_CHOICE_URLSCHEME+"://D");
						tpl.assign("LABELD", "D");
						tpl.assign("URLE", MULTIPLE_CHOICE_URLSCHEME+"://E");
						tpl.assign("LABELE", "E");
						tpl.assign("URLF", MULTIPLE_CHOICE_URLSCHEME+"://F");
						tpl.assign("LABELF", "F");
						
						boolean questionsEnabled = cursor.getInt(2)!=0;
						if (questionsEnabled) {
							tpl.assign("ASKQUESTIONURL", "askquestion://");
							// Assigns the link first, then parses the main.askbutton block, so the
							// button is emitted only when questions are enabled.
							tpl.parse("main.askbutton");
							hasQuestion = true;
						}
					}
					
					html = finishParsingTemplate(tpl);
				} catch (Exception e) {
					// Any failure is only logged; html stays null, and onPostExecute then loads
					// nothing.
					e.printStackTrace();
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
			return html;
		}
		
		@Override
		public void onPostExecute(String html) {
			// Falls back to the localized "ARS" label when the session title is null or empty.
			setActionBarTitle(title != null && title.length() > 0 ? title : SyncEngine.localizeString(activity, "ARS"));
			
			if (webView != null) {
				// The JavaScript bridge is added even when html is null, but the page is loaded
				// only when the template rendered.
				webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
				if (html != null)
					webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			}
			
			if (hasQuestion) {
				helpManager.trigger("ch_tmpl_ars_mult_question");
			} else {
				helpManager.trigger("ch_tmpl_ars_mult");
			}
		}
		
	}

	/**
	 * Always returns true, so the WebView never loads these URLs itself, and schemes other than
	 * the two handled are ignored.
	 */
	public boolean overrideUrl(WebView view, String urlStr) {
		Uri uri = Uri.parse(urlStr);
		
		if (uri.getScheme().equals(MULTIPLE_CHOICE_URLSCHEME)) {
			// When arsProfileRequired is on, only a filled-out profile is checked and isLive is
			// not. When it is off, a tap while not live shows an error dialog instead of
			// submitting.
			if (SyncEngine.isFeatureEnabled(activity, "arsProfileRequired", false)) {
				if (!MyProfileFragment.profileFilledOut(activity)) {
					displayMyProfileRequiredDialog();
					return true;
				}
			} else {
				if (!isLive) {
					// Shows the last poll status, such as "Waiting for question", or the generic
					// connection error when no status has been set yet.
					String message = statusMessage;
					if (message == null || message.length() < 1) 
						message = SyncEngine.localizeString(activity, "arsConnectionError", "Error connecting to server.  Please check your internet connection.");
					
                    AlertDialog.Builder b = new AlertDialog.Builder(activity);
                    b.setTitle(SyncEngine.localizeString(activity, "Error"))
                        .setMessage(message)
                        .setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .setCancelable(true)
                        .create().show();
					
					return true;
				}
			}
			
			String response = uri.getHost();
			submitResponse(response);
		} else if (uri.getScheme().equals("askquestion")) {
			ArsSubmitQuestionFragment f = new ArsSubmitQuestionFragment();
			f.setArguments(getArguments());
			addFragment(f);
		}
		return true;
	}

	public void onPollComplete(String status, JSONObject result) {
		try {
			// Reset on every poll, so an id from an earlier result is not kept when the new result
			// has none.
			currentQuestionId = result != null ? result.optString("question_id", null) : null;
			
			// A null status counts as disconnected, the same as "nonetconnection".
			if (status == null || status.equals(Ars.NO_NETWORK_CONNECTION)) {
				statusMessage = SyncEngine.localizeString(activity, "Disconnected");
				setConnectivityIndicatiorRed(statusMessage);
				isLive = false;
			} else {
				// An OK status turns the indicator green and live. "No open questions" after being
				// live turns it yellow. Any other error, or that same message while not live,
				// turns it red.
				if ("OK".equals(result.optString("status"))) {
					statusMessage = SyncEngine.localizeString(activity, "Question Available");
					setConnectivityIndicatiorGreen(statusMessage);
					isLive = true;
				} else {
					String error = "No open questions";
					if (result != null)
						error = result.optString("error");
					
					// Example: while live, an error of "No open questions" gives yellow "Waiting
					// for question". The next identical poll, now not live, gives red with that
					// message localized.
					if (isLive && error.equals("No open questions")) {
						statusMessage = SyncEngine.localizeString(activity, "Waiting for question");
						setConnectivityIndicatiorYellow(statusMessage);
						isLive = false;
					} else {
						statusMessage = SyncEngine.localizeString(activity, error);
						setConnectivityIndicatiorRed(statusMessage);
						isLive = false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets only the indicator, with fixed unlocalized text. It leaves the isLive field and
	 * statusMessage unchanged, and its isLive parameter shadows the field.
	 */
	public void setConnectivityStatus(boolean status, boolean isLive) {
		if (status == true) {
			if (isLive) {
				setConnectivityIndicatiorGreen("Question Available");
			} else {
				setConnectivityIndicatiorYellow("Waiting for question");
			}
		} else {
			setConnectivityIndicatiorRed("Disconnected");
		}
	}

	/**
	 * An answer is silently dropped when no question id is known.
	 */
	private void submitResponse(String answer) {
		if (currentQuestionId != null && currentQuestionId.length() > 0) {
			Ars.submitResponse(activity, currentQuestionId, answer);
		}
	}
}
