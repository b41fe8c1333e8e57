/*
 * Holds a WebView and sends scripts to it as javascript: URLs, with a pending list that both
 * execute methods share under the object's lock. Until setTemplateLoaded, scripts are only queued.
 * It then sets the flag, empties the queue under the lock and posts each queued script to the UI
 * thread outside it.
 */
package com.talnora.android.followme.Template;

import android.app.Activity;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs JavaScript in a template page from Java. Calls made before setTemplateLoaded are kept and
 * run, in order, once the page is marked loaded.
 */
public class TemplateInterface {

	protected WebView webView;
	private boolean templateLoaded = false;
	private final List<String> pending = new ArrayList<String>();

	public TemplateInterface(WebView webview) {
		this.webView = webview;
	}

	public void setWebview(WebView webview) {
		this.webView = webview;
	}

	public void setTemplateLoaded(Activity activity) {
		List<String> queued;
		synchronized (this) {
			templateLoaded = true;
			// Copying before running keeps the lock out of runOnUiThread, and since the flag is
			// now set, each queued script is posted straight away.
			queued = new ArrayList<String>(pending);
			pending.clear();
		}
		for (String js : queued) {
			executeUiJavascript(activity, js);
		}
	}

	/** May be called from any thread; the script runs on the UI thread. */
	public void executeUiJavascript(Activity activity, final String js) {
		synchronized (this) {
			if (!templateLoaded) {
				pending.add(js);
				return;
			}
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				load(js);
			}
		});
	}

	/** For the UI thread. */
	public void executeJavascript(String js) {
		synchronized (this) {
			if (!templateLoaded) {
				pending.add(js);
				return;
			}
		}
		load(js);
	}

	private void load(String js) {
		// Without a WebView the script is dropped, not queued.
		if (webView != null) {
			webView.loadUrl("javascript:" + js);
		}
	}

	/**
	 * A JavaScript string literal holding s, e.g. it's "x" becomes 'it\'s \"x\"'; null gives null.
	 */
	public static String escapeParameter(String s) {
		if (s == null) {
			// Unquoted, so the page receives the JavaScript null value.
			return "null";
		}
		StringBuilder sb = new StringBuilder("'");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			default: sb.append(c);
			}
		}
		return sb.append('\'').toString();
	}
}
