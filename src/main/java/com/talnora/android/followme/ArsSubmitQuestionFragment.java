package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.talnora.android.followme.Template.Template;

import org.json.JSONObject;

public class ArsSubmitQuestionFragment extends ArsTemplateFragment implements Ars.ArsQuestionListener {

    public static final String TAG = "ArsSubmitQuestionFragment";
    public static final String CAPTION_CONTEXT = "Ars";

    private String currentQuestionId;
    protected String title;
    /**
     * Localized in the background so that submitQuestion can show it on the UI thread without a
     * lookup.
     */
    private String arsEmptyQuestionError;

    WebViewClient client;

    public ArsSubmitQuestionFragment() {
        super();
        fragmentTag = TAG;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("ARS Question View");
        setTimedId(scheduleId);
        init();
        Log.d("debug", "ArsSubmitQuestionFragment");
    }

    private void init() {
        ArsSubmitQuestionInitTask task = new ArsSubmitQuestionInitTask();
        task.execute();
    }

    public void onPollComplete(String status, JSONObject result) {
        currentQuestionId = result.optString("question_id", null);

        if (status == null || status.equals(Ars.NO_NETWORK_CONNECTION)) {
            setConnectivityIndicatiorRed(SyncEngine.localizeString(activity, "Disconnected"));
        } else {
            // Both OK and "No open questions" show green "Accepting Questions". Any other error
            // text turns the indicator red, with that text localized.
            if ("OK".equals(result.optString("status"))) {
                setConnectivityIndicatiorGreen(SyncEngine.localizeString(activity, "Accepting Questions"));
            } else {
                String error = result.optString("error");
                if ("No open questions".equals(error)) {
                    setConnectivityIndicatiorGreen(SyncEngine.localizeString(activity, "Accepting Questions"));
                } else {
                    setConnectivityIndicatiorRed(SyncEngine.localizeString(activity, error));
                }
            }
        }
    }

    /**
     * Both overloads set the indicator directly and do not localize the message.
     */
    public void setConnectivityStatus(boolean status, String message) {
        if (status == true) {
            setConnectivityIndicatiorGreen(message);
        } else {
            setConnectivityIndicatiorRed(message);
        }
    }

    public void setConnectivityStatus(boolean status) {
        if (status == true) {
            setConnectivityIndicatiorGreen("Online");
        } else {
            setConnectivityIndicatiorRed("Disconnected");
        }
    }

    protected class ArsSubmitQuestionInitTask extends AsyncTask<Void, Void, String> {

        @Override
        public void onPreExecute() {
            client = new ArsSubmitQuestionWebViewClient();
            webView.setWebViewClient(client);
            webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
        }

        public String doInBackground(Void... voids) {

            // Without a scheduleId no lookup is made, and the title stays null.
            if (scheduleId != null && scheduleId.length() > 0) {
                Cursor cursor = null;
                try {
                    cursor = Ars.getSessionCursor(activity, scheduleId);

                    if (cursor.moveToFirst()) {
                        // Column 1 of the session cursor is the title; a NULL value there leaves
                        // title null.
                        title = !cursor.isNull(1) ? cursor.getString(1) : null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }
            }

            arsEmptyQuestionError = SyncEngine.localizeString(activity, "arsEmptyQuestionError", "Please enter a question to ask.");

            Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, "ars_question", null);
            tpl.assign("URLSUBMITQUESTION", "submit://");

            return finishParsingTemplate(tpl);
        }

        public void onPostExecute(String html) {
            setActionBarTitle(title != null && title.length() > 0 ? title : SyncEngine.localizeString(activity, "ARS"));

            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            // Requests focus so the form can take input; onPageFinished also opens the soft
            // keyboard.
            webView.requestFocus(View.FOCUS_DOWN);

            helpManager.trigger("ch_tmpl_ars_question");
        }
    }

    private class ArsSubmitQuestionWebViewClient extends HTMLViewWebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
            Uri uri = Uri.parse(urlStr);

            if (uri.getScheme().equals("submit")) {
                String question = uri.getQueryParameter("question");
                submitQuestion(question);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The soft keyboard is requested only when the WebView actually gains focus.
            if (webView.requestFocus()) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    public void onQuestionReceived() {
        clearText();
        popLastFragment();
    }

    private void clearText() {
        // Runs a script in the page that empties the elements with class ars-textarea.
        webView.loadUrl("javascript:$('.ars-textarea').val('')");
    }

    private void submitQuestion(String question) {

        // Text of length zero only shows the toast, while whitespace-only text is still sent.
        if (question.length() == 0) {
            Toast.makeText(activity, arsEmptyQuestionError, Toast.LENGTH_SHORT).show();
        } else {
            // Passes this fragment as the listener, so Ars can call onQuestionReceived back.
            Ars.submitQuestion(activity, scheduleId, question, this);
        }
    }
}
