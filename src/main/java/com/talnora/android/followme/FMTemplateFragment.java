package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateInterface;
import com.talnora.android.followme.orshow.R;

/**
 * A screen that shows a page built from a theme template in its WebView (id "webview" in
 * R.layout.webview, or in the layout a subclass passes to onCreateView).
 *
 * Link taps go to the URLListener when one is set (its answer decides), otherwise to
 * shouldOverrideUrlLoading. onLoadFinished runs when the page has loaded.
 */
public class FMTemplateFragment extends TimedFragment {

	public interface URLListener {
		/** True when the WebView must not load url itself. */
		boolean overrideUrl(WebView view, String url);
	}

	protected WebView webView;
	/** True when the screen is shown in the message-center sidebar. */
	protected boolean inSidebar = false;
	/** showLoadingDialog shows the dialog only while this is true. */
	protected boolean showProgressDialog = true;
	private ProgressDialog progressDialog;
	private URLListener urlListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.webview);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layout) {
		View view = super.onCreateView(inflater, container, savedInstanceState, layout);
		webView = (WebView) view.findViewById(R.id.webview);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.setWebViewClient(new TemplateWebViewClient());
		return view;
	}

	@Override
	public void onDestroyView() {
		// Code posted earlier checks webView for null before touching the page.
		webView = null;
		dismissProgressDialog();
		super.onDestroyView();
	}

	public void setURLListener(URLListener listener) {
		urlListener = listener;
	}

	/** Parses the "main" block and returns the page. */
	protected String finishParsingTemplate(Template tpl) {
		tpl.parse("main");
		return tpl.out();
	}

	/**
	 * file: URLs load in the WebView; mailto: opens the mail app; every other URL is handed to
	 * PanesURILauncher. Returns true when the WebView must not load the URL.
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		if ("file".equals(scheme)) {
			return false;
		}
		if ("mailto".equals(scheme)) {
			startActivity(new Intent(Intent.ACTION_SENDTO, uri));
		} else if (scheme != null) {
			PanesURILauncher.launchUri(activity, uri, this);
		}
		return true;
	}

	/** Called when the page has loaded; closes the loading dialog. */
	protected void onLoadFinished(WebView view, String url) {
		dismissProgressDialog();
	}

	protected void showLoadingDialog() {
		if (showProgressDialog && (progressDialog == null || !progressDialog.isShowing())) {
			progressDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."), null, true, true);
		}
	}

	protected void dismissProgressDialog() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	public void setConnectivityIndicatiorGreen(String message) {
		setConnectivityIndicator("green", message);
	}

	public void setConnectivityIndicatiorYellow(String message) {
		setConnectivityIndicator("yellow", message);
	}

	public void setConnectivityIndicatiorRed(String message) {
		setConnectivityIndicator("red", message);
	}

	/** Shows message in the page's element with id "connectivity_indicator", with the color as its class. */
	private void setConnectivityIndicator(String color, String message) {
		if (webView != null) {
			webView.loadUrl("javascript:(function(){var e=document.getElementById('connectivity_indicator');"
					+ "if(e){e.className=" + TemplateInterface.escapeParameter(color)
					+ ";e.textContent=" + TemplateInterface.escapeParameter(message) + ";}})()");
		}
	}

	/** Tells the user the feature needs a filled-out profile and offers to open it. */
	protected void displayMyProfileRequiredDialog() {
		new AlertDialog.Builder(activity)
		.setTitle(SyncEngine.localizeString(activity, "Your Profile"))
		.setMessage(SyncEngine.localizeString(activity, "myProfileRequired", "Please fill out your profile first."))
		.setPositiveButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				addFragment(new MyProfileFragment());
			}
		})
		.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), null)
		.show();
	}

	private class TemplateWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (urlListener != null) {
				return urlListener.overrideUrl(view, url);
			}
			return FMTemplateFragment.this.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			onLoadFinished(view, url);
		}
	}
}
