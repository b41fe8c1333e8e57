/*
 * Shows the profile form in a web view, reads the submitted values back, stores them and then
 * sends them. The form submits with GET to the app's own URL scheme. shouldOverrideUrlLoading
 * catches that URL and asks the TemplateForm to check completeness, and onCompleteCheck saves the
 * query parameters and starts PublishProfileTask. The static helpers read whichever store holds a
 * profile, while the editor writes to the store picked by the "sharedProfile" argument.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateForm;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's profile form, built from the theme's "my_profile" template (the form blocks that
 * TemplateForm fills). The fields are kept in the "Prefs" preferences as "profile_" + field name:
 * the show's own, or with the "sharedProfile" argument (shell settings) the shell's, shared by
 * every show of the group. Saving sends the user's information to the server; the profile is
 * published ("profilePublished") once the server has taken it.
 */
public class MyProfileFragment extends FMTemplateFragment implements TemplateForm.JavascriptCallbacks {
	public static final String TAG = "MyProfileFragment";
	private static final String CAPTION_CONTEXT = "My Profile";
	private static final String KEY_PREFIX = "profile_";
	private static final String PUBLISHED = "profilePublished";
	/** name, label, input type, required */
	private static final String[][] FIELDS = {
		{ "firstName", "First Name", "text", "required" },
		{ "lastName", "Last Name", "text", "required" },
		{ "email", "Email Address", "email", "required" },
		{ "company", "Company", "text", "" },
		{ "jobTitle", "Title", "text", "" },
	};

	private TemplateForm templateForm;
	private String submitUrl;

	public MyProfileFragment() {
		fragmentTag = TAG;
	}

	/** The show's profile when it has one, otherwise the shell's shared profile. */
	private static SharedPreferences profilePrefs(Context ctx) {
		SharedPreferences show = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		// The show's store counts as holding a profile once it has the firstName key, even with an
		// empty value; otherwise the shell's store is read.
		return show.contains(KEY_PREFIX + FIELDS[0][0]) ? show : ShellUtils.getShellSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
	}

	/** True when every required field has a value. */
	public static boolean profileFilledOut(Context ctx) {
		SharedPreferences prefs = profilePrefs(ctx);
		for (String[] field : FIELDS) {
			// Fields without the required marker are skipped, so a blank company or job title
			// still counts as filled out.
			if (field[3].length() > 0 && prefs.getString(KEY_PREFIX + field[0], "").length() == 0) {
				return false;
			}
		}
		return true;
	}

	/** The profile's fields by name once every required one is filled out, else null. */
	public static JSONObject getProfile(Context ctx) throws JSONException {
		if (!profileFilledOut(ctx)) {
			return null;
		}
		JSONObject profile = new JSONObject();
		for (String[] field : FIELDS) {
			profile.put(field[0], profilePrefs(ctx).getString(KEY_PREFIX + field[0], ""));
		}
		return profile;
	}

	public static boolean isProfilePublished(Context ctx) {
		return profilePrefs(ctx).getBoolean(PUBLISHED, false);
	}

	private SharedPreferences editedPrefs() {
		Bundle args = getArguments();
		// No arguments, or no true "sharedProfile" flag, means the show's own store is edited.
		return args != null && args.getBoolean("sharedProfile")
				? ShellUtils.getShellSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE)
				: ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("My Profile");
		setActionBarTitle(SyncEngine.localizeString(activity, "My Profile"));
		new InitializeProfileTask().execute();
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Only the submit URL, whose host is submitForm, is intercepted. Because the form method
		// is GET, its query carries the field values.
		if ("submitForm".equals(Uri.parse(url).getHost())) {
			submitUrl = url;
			// The answer arrives later through onCompleteCheck, which reads the submitUrl stored
			// here.
			templateForm.checkFormComplete();
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void onCompleteCheck(boolean complete) {
		// A check with no stored submit URL also gets the warning, since there are no values to
		// save.
		if (!complete || submitUrl == null) {
			Toast.makeText(activity, SyncEngine.localizeString(activity, "myProfileRequiredFields",
					"Please fill out every required field."), Toast.LENGTH_LONG).show();
			return;
		}
		try {
			JSONObject params = TemplateForm.getQueryParams(submitUrl);
			SharedPreferences.Editor e = editedPrefs().edit();
			for (String[] field : FIELDS) {
				e.putString(KEY_PREFIX + field[0], params.optString(field[0], "").trim());
			}
			// Published is reset to false before sending, so a send that never completes leaves
			// the profile marked unpublished.
			e.putBoolean(PUBLISHED, false).commit();
		} catch (JSONException ex) {
			ex.printStackTrace();
			return;
		} finally {
			// Cleared on every path, so a later completeness check without a new submit is not
			// taken for one.
			submitUrl = null;
		}
		new PublishProfileTask().execute();
	}

	private class PublishProfileTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Context and store are captured when the task is built on the main thread, so
		 * onPostExecute writes to the same store the values went into.
		 */
		private final Context ctx = activity;
		private final SharedPreferences prefs = editedPrefs();

		@Override
		public void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		public Boolean doInBackground(Void... params) {
			return SyncEngine.sendUserInformation(ctx);
		}

		@Override
		public void onPostExecute(Boolean sent) {
			dismissProgressDialog();
			// Records the send's outcome: true only when sendUserInformation reported success.
			prefs.edit().putBoolean(PUBLISHED, sent).commit();
			Toast.makeText(ctx, sent ? SyncEngine.localizeString(ctx, "myProfileSaved", "Your profile has been saved.")
					: SyncEngine.localizeString(ctx, "myProfileNotSent", "Your profile was saved but could not be sent. Please try again when online."),
					Toast.LENGTH_LONG).show();
			// Leaves the screen only after a successful send and only while the fragment is still
			// attached; after a failure the form stays open for another try.
			if (sent && isAdded()) {
				onBackPressed(false);
			}
		}
	}

	private class InitializeProfileTask extends AsyncTask<Void, Void, String> {
		private TemplateForm form;

		@Override
		public String doInBackground(Void... args) {
			Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, "my_profile", null);
			form = new TemplateForm(activity, tpl);
			form.setFormMethod("get");
			form.setFormAction(SyncEngine.urlscheme(activity) + "://submitForm");
			// The form is prefilled from the edited store when it holds a profile, otherwise from
			// profilePrefs, so a new show profile starts from the shell's values.
			SharedPreferences prefs = editedPrefs().contains(KEY_PREFIX + FIELDS[0][0]) ? editedPrefs() : profilePrefs(activity);
			for (String[] field : FIELDS) {
				// Each label is localized with itself as the default, and the last argument marks
				// the required fields.
				form.createSingleline(field[0], field[2], SyncEngine.localizeString(activity, field[1], field[1], CAPTION_CONTEXT),
						prefs.getString(KEY_PREFIX + field[0], ""), field[3].length() > 0);
			}
			form.createSubmitButton(SyncEngine.localizeString(activity, "Save"));
			return finishParsingTemplate(tpl);
		}

		@Override
		public void onPostExecute(String body) {
			// A null webView means the fragment's view is gone, so the form built in the
			// background is dropped.
			if (webView == null) {
				return;
			}
			// templateForm is set here, before the page loads, so it exists by the time a submit
			// URL can be intercepted.
			templateForm = form;
			templateForm.setWebview(webView);
			templateForm.setCallbacks(MyProfileFragment.this);
			webView.loadDataWithBaseURL(null, body, "text/html", "UTF-8", null);
			templateForm.setTemplateLoaded(activity);
		}
	}
}
