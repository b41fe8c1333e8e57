/*
 * Shows an online-profile login form in a web view and links the device to the user's server
 * account. InitializeOPLTask builds the form from the online_profile_login template and loads it.
 * The page's submit and help buttons navigate to the app's own URL scheme, and
 * shouldOverrideUrlLoading intercepts those links. A submit stores its URL and asks the form to
 * check the required fields; the form answers through onCompleteCheck, which then starts
 * OnlineProfileLoginTask. On success the credentials are saved, rows that came from the server are
 * deleted, and the app restarts at LaunchScreen with a forced sync.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateForm;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.rollbar.android.Rollbar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class OPLFragment extends FMTemplateFragment implements TemplateForm.JavascriptCallbacks  {
  private static final String CAPTION_CONTEXT = "Online Profile Login";
  public static final String TAG = "OPLFragment";

  /**
   * Assigned on the UI thread in InitializeOPLTask.onPostExecute. The submit link only exists in
   * the page loaded in that same step, so onSubmitClick finds the form already set.
   */
  private TemplateForm templateForm = null;
  /**
   * Set by a submit click and cleared after every completion check, so it is non-null only while a
   * check started by onSubmitClick is pending. A completion callback that arrives without it shows
   * the required-field error instead of logging in.
   */
  private String submitUrl = null;

  public OPLFragment(){
    super();
  }

  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  	setTimedAction("Online Profile Login");
    init();  	
  }

  @Override
  protected boolean shouldOverrideUrlLoading(WebView view, String url) {
    // Returns true for the two in-app hosts so the web view does not try to load them; any other
    // host is left to the base class.
    boolean retval = true;
    Uri uri = Uri.parse(url);
    String host = uri.getHost();
    if ("submitForm".equals(host)) {
      onSubmitClick(url);
    }
    else if ("oplHelp".equals(host)) {
      onHelpClick();
    }
    else {
      retval = super.shouldOverrideUrlLoading(view, url);
    }
    return retval;
  }

  @Override
  public void onCompleteCheck(boolean complete) {
    try {
      if (complete && submitUrl != null)
        login(submitUrl);
      else
        Toast.makeText(activity, SyncEngine.localizeString(activity,
                   "OnlineProfileRequiredFieldError", "You must supply an email address and a password."), Toast.LENGTH_LONG).show();
      // Cleared on both branches, so every later login needs a fresh submit click.
      submitUrl = null;
    }
    catch (Exception ex) {
      Rollbar.reportException(ex);
      ex.printStackTrace();
    }
  }
  
  /**
   * Triggers the ch_tmpl_opl help hint each time a page in the web view finishes loading.
   */
  public void onLoadFinished(WebView view, String url) {
	  helpManager.trigger("ch_tmpl_opl");
  }
    
  private void init() {
    new InitializeOPLTask().execute();
  }
  
  private void onHelpClick() {
    // Uses a locally stored help screen named onlineProfileLoginHelp, rendered by
    // ScreenRendererFragment. If the screens table has no such row, it falls back to a hosted help
    // page in an HTMLViewFragment, whose path includes the app's abbreviation.
    Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId FROM screens WHERE name = ?", new String[] {"onlineProfileLoginHelp"});
    Fragment fragment;
    Bundle b = new Bundle();
    if (c.moveToFirst()) {
      b.putString("name", "onlineProfileLoginHelp");
      fragment = new ScreenRendererFragment();
    }
    else {
      b.putString("url", "http://www.appvendor.example/" + SyncEngine.abbreviation(activity) + "/iphone/loginhelp.html");
      b.putString("title", SyncEngine.localizeString(activity, "Help"));
      fragment = new HTMLViewFragment();
    }
    fragment.setArguments(b);
    c.close();
    // The help pane is added only when the host activity can launch fragments; otherwise the click
    // has no visible effect.
    if (activity!= null && activity instanceof FragmentLauncher) {
      ((PanesActivity)activity).addFragment(this, fragment);
    }
  }
  
  private void onSubmitClick(String url) {
    submitUrl = url;
    templateForm.checkFormComplete();
  }
  
  private void login(String url) {
    String email = "";
    String pass = "";
    try {
      // The form submits with method get, so the fields arrive as query parameters of the
      // intercepted URL. If parsing fails, both values stay empty and the login request is still
      // sent.
      JSONObject params = TemplateForm.getQueryParams(url);
      email = params.optString("email", "");
      pass = params.optString("password", "");
    }
    catch (JSONException jex) {
      jex.printStackTrace();
    }
    new OnlineProfileLoginTask(activity, email, pass).execute();
  }
  
  /**
   * Posts the credentials to the server's linkAccount endpoint off the UI thread and reports the
   * outcome in a dialog. The Boolean result is an error flag: true means failure.
   */
  private class OnlineProfileLoginTask extends AsyncTask<Void, Void, Boolean> {
    private Context ctx;
    private ProgressDialog pd;
    private String emailAddress;
    private String password;
    
    private String url;
    private String body;
    
    public OnlineProfileLoginTask(Context ctx, String emailAddress, String password) {
      this.ctx = ctx;
      this.emailAddress = emailAddress;
      this.password = password;

      // Device and install ids go in the query string, while the credentials go percent-encoded in
      // the form body. For example, the email "a b@x" becomes a%20b%40x.
      url = SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx)
          + "/android/linkAccount?device_id=" + SyncEngine.getDeviceId(ctx)
          + "&install_id=" + Installation.id(ctx);
      body = "username=" + Uri.encode(emailAddress)
          + "&password=" + Uri.encode(password);
    }
    
    public void onPreExecute() {
      pd = ProgressDialog.show(ctx,
          ShellUtils.localizeString(ctx, "Loading..."),
          ShellUtils.localizeString(ctx, "Please Wait"));
    }

    @Override
    public Boolean doInBackground(Void... args) {
      try {
        URL server = new URL(url);
        HttpURLConnection connection = (HttpURLConnection)server.openConnection();
        // Waits up to 30 seconds to connect and 60 seconds for each read.
        connection.setConnectTimeout(30 * 1000);
        connection.setReadTimeout(60 * 1000);
        connection.setRequestMethod("POST");
        connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.connect();
        connection.getOutputStream().write(body.getBytes("UTF-8"));
        
        StringBuilder response = new StringBuilder();
        BufferedReader r = new BufferedReader(
            new InputStreamReader(connection.getInputStream(), "UTF-8"));
        String oneLine = null;
        while ((oneLine = r.readLine()) != null) {
          response.append(oneLine);
          response.append('\n');
        }
        System.out.println(response.toString());
        // The whole response is read as UTF-8 text and parsed as JSON. A missing error key counts
        // as failure, so only an explicit error false reports success.
        return new JSONObject(response.toString()).optBoolean("error", true);
      }
      catch (Exception e) {
        SyncEngine.filterExceptions(e);
      }
      // Any exception, including an HTTP error status or a body that is not JSON, ends here and is
      // reported as failure.
      return true;
    }
    @Override
    public void onPostExecute(final Boolean error) {
      if (pd != null && pd.isShowing()) pd.dismiss();
      if (!error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(SyncEngine.localizeString(ctx, "onlineLoginSuccessTitle",
            "Account linked successfully"));
        builder.setMessage(SyncEngine.localizeString(ctx, "onlineLoginSuccessMessage",
            "Your account has been linked successfully.  This app will now download your profile."));
        // Because the dialog cannot be cancelled, leaving it always runs the OK handler that
        // restarts the app.
        builder.setCancelable(false);
        builder.setPositiveButton(SyncEngine.localizeString(ctx, "OK", "OK"), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            Intent i = new Intent(ctx, LaunchScreen.class);
            i.putExtra("force_sync", true);
            i.putExtra("no_delay", true);
            
            // Saves the credentials for later syncs and to prefill the email field next time, and
            // resets the SSI and EI values to 0.
            SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("OnlineUsername", emailAddress);
            prefsEditor.putString("OnlinePassword", password);
            prefsEditor.putInt("SSI", 0);
            prefsEditor.putInt("EI", 0);
            prefsEditor.commit();
            
            // Removes only schedule, exhibitor tag and visit rows marked as coming from the
            // server; rows with isFromServer 0 are kept.
            UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userScheduleItems WHERE isFromServer <> 0");
            UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userExhibitorTags WHERE isFromServer <> 0");
            UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userExhibitorVisits WHERE isFromServer <> 0");
            // Finishes the current activity before starting LaunchScreen with force_sync and
            // no_delay set.
            activity.finish();
            ctx.startActivity(i);
          }
        });
        builder.show();
      }
      else {
        new AlertDialog.Builder(ctx)
        .setTitle(SyncEngine.localizeString(ctx, "Profile Not Found"))
        .setMessage(SyncEngine.localizeString(ctx, "ProfileNotFound", 
            "Please check your email address and password and try again. If your online profile is empty, "
          + "you will not be able to use this feature. "
          + "If you initially created your profile on the show website within the past 24 hours, "
          + "please try again later."
        )).setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null).create().show();
      }
    }
  }

  /**
   * Builds the login form's HTML in the background and hands the form to the fragment on the UI
   * thread.
   */
  private class InitializeOPLTask extends AsyncTask<Void, Void, String> {
    TemplateForm form = null;
        
    @Override
    public String doInBackground(Void... args) {

      setActionBarTitle(SyncEngine.localizeString(activity, CAPTION_CONTEXT));

      final Template tpl = FMTemplateTheme.getTemplate(activity, null, "online_profile_login", null);
      
      this.form = new TemplateForm(activity, tpl);
      form.setFormMethod("get");
      // The action targets the app's own scheme with host submitForm, which is what
      // shouldOverrideUrlLoading catches.
      form.setFormAction(SyncEngine.urlscheme(activity) + "://submitForm");

      form.createParagraph(Utils.convertPlainTextToHtml(activity, SyncEngine.localizeString(activity, "onlineProfileExplanation", 
        "This allows your online schedule and exhibitors to be imported. Changes on the show's website can take up to 24 hours to be imported."), 2));

      // Prefills the email with the username saved by an earlier successful link; the password
      // field always starts empty.
      String email = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).getString("OnlineUsername", null);
      form.createSingleline("email", "text", SyncEngine.localizeString(activity, "onlineProfileUsername", "Email Address"), email, true);
      form.createSingleline("password", "password", SyncEngine.localizeString(activity, "onlineProfilePassword", "Password"), null, true);
      form.createSubmitButton(SyncEngine.localizeString(activity, "Submit"));
      
      // The help button is shown unless the onlineProfileShowHelpButton feature is turned off. Its
      // link uses the oplHelp host that shouldOverrideUrlLoading handles.
      if (SyncEngine.isFeatureEnabled(activity, "onlineProfileShowHelpButton", true)) {
        tpl.assign("BUTTONURL", SyncEngine.urlscheme(activity) + "://oplHelp");
        tpl.parse("main.helpbutton");
      }
    
      return finishParsingTemplate(tpl);
    }

    @Override
    public void onPostExecute(String body) {
      // The form is published to the fragment and wired to the web view and to this fragment's
      // callbacks before the page loads, so submit clicks and completion checks find it ready.
      templateForm = form;
      templateForm.setWebview(webView);
      templateForm.setCallbacks(OPLFragment.this);

      webView.loadDataWithBaseURL(null, body, "text/html", "UTF-8", null);
      this.form.setTemplateLoaded(activity);
    }
  }
}
