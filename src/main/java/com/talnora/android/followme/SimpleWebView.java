/*
 * Shows one web page in a fragment, with JavaScript and file access on and caching off. The
 * starting URL and title come from the fragment arguments once the activity exists. The inner
 * client keeps links to the starting page's host inside the view and hands app-scheme links and
 * other hosts to PanesURILauncher. It shows a cancelable progress dialog while a page loads, and
 * on finish takes the page title and restores scrollPosition.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.orshow.R;

public class SimpleWebView extends TimedFragment {

	protected WebView webView;

	/**
	 * Vertical offset applied after each page finishes; nothing in this class assigns it, so here
	 * it stays 0.
	 */
	protected int scrollPosition;
	protected ProgressDialog progressDialog;
	/**
	 * Set true once a page finishes or fails; it is not reset when a later page starts.
	 */
	protected boolean fullyLoaded = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parentView = super.onCreateView(inflater, container, savedInstanceState, R.layout.webview);
		webView = (WebView)parentView.findViewById(R.id.webview);
		webView.setBackgroundColor(Color.TRANSPARENT);
		// Page scripts reach GenericJavascriptInterface under the name Android.
		webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
		webView.setWebViewClient(new HTMLViewWebViewClient());
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        Utils.enableWebviewDebugging(activity, webView);
		return parentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // scale text size
        if (SyncEngine.isFeatureEnabled(activity, "scaleScreenTextSize", true)) {
            Configuration c = getResources().getConfiguration();
            float scale = c.fontScale;
            // Only enlarges text: a font scale of 1.3 turns the default zoom of 100 into 130,
            // while scales at or below 1 leave it unchanged.
            if (scale > 1f) {
                webView.getSettings().setTextZoom(Math.round(webView.getSettings().getTextZoom() * scale));
            }
        }

		Bundle extras = getArguments();
		if(extras != null) {
			if(extras.containsKey("title")) {
				defaultBar.setTitle(extras.getString("title"));
			}
			if(extras.containsKey("url")) {
				webView.loadUrl(extras.getString("url"));
			}
		}
	}

	public class HTMLViewWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only pages of the screen's own site load here; app links open their screens, other sites the browser.
			String site = getArguments() != null ? Uri.parse(getArguments().getString("url", "")).getHost() : null;
			if(url.startsWith(SyncEngine.urlscheme(view.getContext())) || site == null || !site.equalsIgnoreCase(Uri.parse(url).getHost())) {
				PanesURILauncher.launchUri(activity, Uri.parse(url), SimpleWebView.this);
			} else {
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			showProgressDialog();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			dismissProgressDialog();

			if(view.getTitle() != null && view.getTitle().length() > 0) {
				setActionBarTitle(view.getTitle());
			}

			fullyLoaded = true;
			webView.scrollTo(0, scrollPosition);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			
			// Marks the page as done even on failure and closes the dialog so it does not stay
			// open.
			fullyLoaded = true;
			dismissProgressDialog();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

	}

	private void showProgressDialog() {
		// Shows at most one dialog at a time; a new dialog replaces the reference only when none
		// is showing.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(activity, ShellUtils.localizeString(activity, "Syncing"), ShellUtils.localizeString(activity, "Please Wait"), true, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
						}
					});
			progressDialog.setCancelable(true);
		}
	}

	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
