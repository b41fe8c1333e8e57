/*
 * Shows a full-screen lock screen whose styled dialog asks for a username and password before the
 * app can be used. Captions and colors come from a "lockdata" JSON object, which onCreate loads
 * first: from the current show's data when a show slug is set, or else from a bundled asset.
 * localizeString and getColor read that object. The login button and a silent server check started
 * at the end of onCreate both run UnlockTask, which calls the server's unlock endpoint and, on a
 * "result" of "OK", restarts LaunchScreen with an "unlocked" extra. Cancel is offered only when a
 * slug is set; it deactivates the show and restarts LaunchScreen without that extra.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.talnora.android.followme.ConnectivityCheck.ConnectivityDeterminedListener;
import com.talnora.android.followme.orshow.R;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class UnlockActivity extends Activity {
    
    EditText code;
    TextView help;
    TextView cancel;
    TextView login;
    EditText username;
    ImageView logo;
    
    View innerView;
    Bitmap logoImage;
    AlertDialog dialog;
    
    /**
     * Lock-screen settings read by getUnlockConfig. It stays null when nothing could be loaded, in
     * which case captions fall back to their default text and colors to the defaults passed to
     * getColor.
     */
    JSONObject config;
    
    private static final float LOGO_HEIGHT = 125f;
    private static final float LOGO_WIDTH = 256f;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.unlock_dialog);
        
        // Must run before any localizeString call and before setStyles, since both read config.
        getUnlockConfig();
        
        innerView = LayoutInflater.from(this).inflate(R.layout.unlock_innerview, null);
        
        logo = (ImageView) innerView.findViewById(R.id.logo);
        username = (EditText) innerView.findViewById(R.id.username);
        username.setHint(localizeString("Username"));
        code = (EditText) innerView.findViewById(R.id.unlock_code);
        code.setHint(localizeString("Password"));
        code.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The password field submits on IME_NULL or on action id 6, the same as the login
                // button. Returning false leaves the event to the default handling.
                if (actionId == EditorInfo.IME_NULL || actionId == 6) {
                    checkForUserUnlock();
                }
                return false;
            }
        });
        cancel = (TextView) innerView.findViewById(R.id.cancel_button);
        login = (TextView) innerView.findViewById(R.id.login_button);
        help = (TextView) innerView.findViewById(R.id.help_button);
        
        // Not cancelable, so back or an outside touch cannot dismiss the dialog and skip the lock.
        dialog = new AlertDialog.Builder(this).setCancelable(false).setView(innerView).create();
        
        // Needs dialog to exist already, because it restyles the dialog's window.
        setStyles();
        
        // Cancel is only offered when a show slug is set, since cancel() deactivates the show.
        if (SyncEngine.slug(this).length() > 0) {
            cancel.setVisibility(View.VISIBLE);
            cancel.setText(localizeString("Cancel"));
            cancel.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    cancel();
                }
            });
        }
        
        
        login.setText(localizeString("Login"));
        login.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                checkForUserUnlock();
            }
        });
        help.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                displayInfo();
            }
        });
        // The dialog's soft keyboard is asked to open only if the username field actually takes
        // focus.
        if (username.requestFocus()) {
            dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
        
        // Runs after the dialog is shown. If the server answers OK to the "check_for_lock" code,
        // the app unlocks with no user input; if it fails, no error is shown.
        checkForServerUnlock();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The ImageView's reference is cleared before recycle, so the view never draws the
        // recycled bitmap.
        if (logoImage != null && !logoImage.isRecycled())
        {
            logo.setImageBitmap(null);
            logoImage.recycle();
            logoImage = null;
        }
        // Dismissing here keeps the dialog's window from outliving the activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
    
    /**
     * Sends the request only when online and not IP-blocked; otherwise nothing happens and the
     * user must log in.
     */
    private void checkForServerUnlock() {
        ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            @Override
            public void onConnectionDetermined(boolean isOnLine, boolean ipBlocking) {
                if (isOnLine && !ipBlocking) {
                    new UnlockTask("check_for_lock", null, false).execute();
                }
            }
        });
    }

    /**
     * Reads both fields once a connection is established. A null code makes UnlockTask return
     * false at once and show the error dialog. An empty code is still sent, giving a path that
     * ends in "/unlock/".
     */
    private void checkForUserUnlock() {
        ConnectivityCheck.isConnected(this, new ConnectivityDeterminedListener() {
            @Override
            public void onConnectionEstablished() {
                String userCode, uname;
                if (code.getText() != null) {
                    userCode = code.getText().toString();
                } else {
                    userCode = null;
                }
                if (username.getText() != null) {
                    uname = username.getText().toString();
                } else {
                    uname = null;
                }
                new UnlockTask(userCode, uname, true).execute();
            }
        });
    }
    
    private void displayInfo() {
        
        Builder dialog = new AlertDialog.Builder(this);
        // Placeholder tokens between %% pairs are resolved by localizeString.
        dialog.setMessage(localizeString("Information Message", "Access to this app requires a %%username%% and %%password%% provided by the event organizers."));
        dialog.setCancelable(true);
        dialog.setPositiveButton(localizeString("OK"), new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }
    
    private void displayError() {
        Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(localizeString("Error Title", "Error"));
        dialog.setMessage(localizeString("Error Message", "You have entered an incorrect %%username%% and %%password%%."));
        dialog.setCancelable(true);
        dialog.setPositiveButton(localizeString("OK"), new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    /**
     * Asks the server whether a code unlocks the current show. doInBackground makes the request
     * off the UI thread, and onPostExecute acts on the result on the UI thread. Setting
     * errorEnabled to false keeps failed background checks silent.
     */
    private class UnlockTask extends AsyncTask<Void, Void, Boolean> {
        
        String code;
        String username;
        boolean errorEnabled = true;
        
        public UnlockTask(String code, String username, boolean errorEnabled) {
            this.code = code;
            this.username = username;
            this.errorEnabled = errorEnabled;
        }

        public Boolean doInBackground(Void... unused) {
            if (code == null) 
                return false;
            
            DefaultHttpClient client = new DefaultHttpClient();
            // Built as server URL + "/" + abbreviation + "/unlock/" + percent-encoded code, with
            // the encoded username added as a query parameter when one is given.
            String url = SyncEngine.getServerUrl(UnlockActivity.this) + "/" + SyncEngine.abbreviation(UnlockActivity.this) + "/unlock/" + Uri.encode(code);
            if (username != null) {
                url += "?username=" + Uri.encode(username);
            }
            try {
                HttpGet method = new HttpGet(new URI(url));
                HttpResponse response = client.execute(method);
                InputStream in = response.getEntity().getContent();
                StringBuilder sb = new StringBuilder();
                byte[] buffer = new byte[1024];
                // Each byte read is appended as one char, and the text is then parsed as a JSON
                // object.
                for (int len1 = 0; (len1 = in.read(buffer)) > 0;) {
                    for (int i = 0; i < len1; i++) {
                        int ch = buffer[i];
                        sb.append((char) ch);
                    }
                }
                String value = sb.toString();
                JSONObject json = new JSONObject(value);
                String result = json.optString("result");
                // Only a "result" of exactly "OK" unlocks. A missing key gives "" from optString,
                // and any network or parse exception falls through to false.
                if (result.equals("OK")) {
                    return true;
                }
            } catch(Exception exception) {
                FMApplication.handleSilentException(exception);
                exception.printStackTrace();
            }
            return false;
        }

        public void onPostExecute(final Boolean results) {
            
            if (results)
            {
                // unlocked() starts LaunchScreen with the "unlocked" extra before the dialog is
                // dismissed and this activity finishes.
                unlocked();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                finish();
            } else
            {
                if (errorEnabled)
                    displayError();
            }
        }

    }
    
    /**
     * Leaves the lock screen without unlocking: the show is deactivated and LaunchScreen is
     * restarted without the "unlocked" extra.
     */
    private void cancel() {
        SettingsListFragment.deactivateShow(this);
        reload(false);
    }
    
    private String localizeString(String key) {
        return localizeString(key, key);
    }
    
    /**
     * Looks up "{Lockscreen}" + key in config's "captions", falling back to target, then expands
     * %%TOKEN%% placeholders. Splitting on "%%" puts literal text at even indices and tokens at
     * odd ones: "a %%username%% and %%password%%." gives ["a ", "username", " and ", "password",
     * "."]. SCHEME and SHOWNAME become the app's URL scheme and show name. Other tokens are looked
     * up as captions themselves, defaulting to the token text. Without captions, the markers are
     * simply removed, giving "a username and password.".
     */
    private String localizeString(String key, String target)
    {
        String results = "";
        if (config != null && config.has("captions"))
        {
            results = config.optJSONObject("captions").optString("{Lockscreen}" + key, target);
            String[] stringParts = results.split("%%");
            // A length of 1 means no "%%" occurred, so the caption is returned unchanged.
            if (stringParts.length != 1)
            {
                StringBuilder sb = new StringBuilder();
                for (int i=0; i < stringParts.length; i++)
                {
                    sb.append(stringParts[i]);
                    // The index also advances inside the loop, so each pass handles one literal
                    // and the token after it. The bounds check covers text that ends on a literal.
                    i++;
                    if (i < stringParts.length) {
                        if ("SCHEME".equals(stringParts[i]))
                        {
                            sb.append(SyncEngine.urlscheme(this));
                        } else if ("SHOWNAME".equals(stringParts[i]))
                        {
                            sb.append(SyncEngine.getShowName(this));
                        } else
                        {
                            sb.append(config.optJSONObject("captions").optString("{Lockscreen}" + stringParts[i], stringParts[i]));
                        }
                    }
                }
                results = sb.toString();
            }
        } else
        {
            results = target.replaceAll("%%", "");
        }
        return results;
    }
    
    /**
     * Parses the color string stored under key, such as "#FF0000". A null config, a missing key,
     * or a string that Color.parseColor rejects leaves defaultColor.
     */
    private int getColor(String key, int defaultColor)
    {
        int ret = defaultColor;
        try {
            String colorStr =  null;
            if (config != null) {
                colorStr = config.optString(key, null);
                if (colorStr != null)
                {
                    ret = Color.parseColor(colorStr);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        return ret;
    }

    /**
     * With a slug set, reads the "lockdata" object from the show's stored data; otherwise parses
     * the bundled cache/lockdata.json. Any failure leaves config null.
     */
    private void getUnlockConfig() {
        if (SyncEngine.slug(this).length() > 0) {
            JSONObject data = ShellUtils.getShowData(this, SyncEngine.abbreviation(this));
            if (data != null) {
                config = data.optJSONObject("lockdata");
            }
        } else {
            BufferedReader reader;
            try {
                reader = new BufferedReader(
                        new InputStreamReader(getAssets().open("cache/lockdata.json"), "UTF-8"));
    
                // read the bundled lock data line by line
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                    sb.append('\n');
                }
                reader.close();
                config = new JSONObject(sb.toString());
            } catch (java.io.FileNotFoundException fnex) {
                fnex.printStackTrace();
            } catch (Exception ex)  
            { 
                FMApplication.handleSilentException(ex);
                ex.printStackTrace();
            } 
        }
    }
    
    /**
     * Decodes the lock-screen logo from the show's files directory when a slug is set, or from the
     * bundled asset otherwise. Returns null when the show's file is absent, the image cannot be
     * decoded, or an exception occurs. The finally block closes any stream it opened.
     */
    private Bitmap fetchLogo()
    {
        InputStream in = null;
        try
        {
            if (SyncEngine.slug(this).length() > 0) {
                String logoPath = ShellUtils.getShellFilesDir(this) +
                                "/" + SyncEngine.abbreviation(this) + 
                                "_lockscreenlogo.png";
                File logoFile = new File(logoPath);
                if (logoFile.exists())
                    in = new FileInputStream(new File(logoPath));
            } else{
                in = getAssets().open("cache/lockscreenlogo.png");
            }
            if (in == null)
                return null;
            
            Bitmap logoImage = BitmapFactory.decodeStream(in);
            return logoImage;
        }
        catch (java.io.FileNotFoundException fnex)
        {   
            fnex.printStackTrace();
        }catch (Exception ignore)
        {   
            ignore.printStackTrace();
            FMApplication.handleSilentException(ignore);
        }
        finally {
            if (in != null)
                IoUtils.closeSilently(in);
        }
        return null;
    }
    
    /**
     * Opens the same logo source as fetchLogo but hands the open stream to the caller, who must
     * close it. Returns null when the show's logo file does not exist.
     */
    private InputStream getLogoStream() throws FileNotFoundException, IOException
    {
        InputStream in = null;
        if (SyncEngine.slug(this).length() > 0) {
            String logoPath = ShellUtils.getShellFilesDir(this) +
                            "/" + SyncEngine.abbreviation(this) + 
                            "_lockscreenlogo.png";
            File logoFile = new File(logoPath);
            if (logoFile.exists())
                in = new FileInputStream(new File(logoPath));
        } else{
            in = getAssets().open("cache/lockscreenlogo.png");
        }
        return in;
    }

    private void unlocked() {
        reload(true);
    }
    
    /**
     * FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing LaunchScreen in the task.
     * "no_delay" is always set; "unlocked" is set only after a successful unlock.
     */
    private void reload(boolean isUnlocked)
    {
        Intent intent = new Intent(this, LaunchScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("no_delay", true);
        if (isUnlocked) {
            intent.putExtra("unlocked", true);
        }
        startActivity(intent);
        finish();
    }
    
    private void setStyles() {
        findViewById(R.id.background).setBackgroundColor(getColor("background_color", 0xFFFFFFFF));
        // A transparent, undimmed dialog window lets only innerView's rounded, bordered drawable
        // show over the activity's background color.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        logoImage = fetchLogo();
        // The logo view is made visible only when a logo was decoded.
        if (logoImage != null) {
            logo.setVisibility(View.VISIBLE);
            logo.setImageBitmap(logoImage);
        }
        
        GradientDrawable dialogDraw = new GradientDrawable();
        dialogDraw.setColor(getColor("view_color", 0xFFFFFFFF));
        dialogDraw.setCornerRadius(Utils.dpToPx(this, 10));
        dialogDraw.setStroke(Utils.dpToPx(this, 2), getColor("border_color", 0xFF000000));
        innerView.setBackgroundDrawable(dialogDraw);

        GradientDrawable editTextDrawer = new GradientDrawable();
        editTextDrawer.setColor(Color.WHITE);
        editTextDrawer.setStroke(1, Color.BLACK);
        editTextDrawer.setCornerRadius(Utils.dpToPx(this, 10));
        
        username.setBackgroundDrawable(editTextDrawer);
        code.setBackgroundDrawable(editTextDrawer);
        
        // Fill and stroke both use the button color, so the 1 px border blends into the fill. This
        // one drawable is set on all three buttons.
        GradientDrawable buttonDrawer = new GradientDrawable();
        buttonDrawer.setColor(getColor("button_color", 0xFF000000));
        buttonDrawer.setStroke(1, getColor("button_color", 0xFF000000));
        
        help.setTextColor(getColor("button_text_color", 0xFFFFFFFF));
        help.setBackgroundDrawable(buttonDrawer);
        
        login.setTextColor(getColor("button_text_color", 0xFFFFFFFF));
        login.setBackgroundDrawable(buttonDrawer);
        
        cancel.setTextColor(getColor("button_text_color", 0xFFFFFFFF));
        cancel.setBackgroundDrawable(buttonDrawer);
    }
}
