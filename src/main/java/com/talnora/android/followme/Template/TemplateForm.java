/*
 * Builds an HTML form into a shared Template and asks the loaded page whether it is complete. Each
 * create call assigns its sub-block's variables, then parses that sub-block and "main.form",
 * adding one form-body copy per element. requiredFields collects names for checkFormComplete,
 * whose script answers through the Bridge that setWebview registers.
 */
package com.talnora.android.followme.Template;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A form in a template page. The page wraps block "main.form" in
 * <form method="{FORMMETHOD}" action="{FORMACTION}">; every create call renders one element in
 * call order through its sub-block and then "main.form":
 * "main.form.paragraph" ({TEXT}, HTML), "main.form.singleline" ({FIELDNAME}, {FIELDTYPE},
 * {FIELDLABEL}, {FIELDVALUE} attribute-encoded, {FIELDREQUIRED} "required" or "") and
 * "main.form.submit" ({BTNTEXT}).
 * checkFormComplete asks the page whether every required field has a value and answers
 * JavascriptCallbacks.onCompleteCheck on the UI thread.
 */
public class TemplateForm extends TemplateInterface {

	public interface JavascriptCallbacks {
		void onCompleteCheck(boolean complete);
	}

	private final Context ctx;
	private final Template tpl;
	private final List<String> requiredFields = new ArrayList<String>();
	private JavascriptCallbacks callbacks;

	public TemplateForm(Context ctx, Template tpl) {
		super(null);
		this.ctx = ctx;
		this.tpl = tpl;
	}

	/** Also adds the page's "TemplateForm" JavaScript object, so call it before loading the page. */
	@Override
	public void setWebview(WebView webview) {
		super.setWebview(webview);
		// The name must match the TemplateForm.onCompleteCheck call in the script that
		// checkFormComplete injects.
		webview.addJavascriptInterface(new Bridge(), "TemplateForm");
	}

	public void setCallbacks(JavascriptCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	public void setFormMethod(String method) {
		tpl.assign("FORMMETHOD", method);
	}

	public void setFormAction(String action) {
		tpl.assign("FORMACTION", action);
	}

	public void createParagraph(String html) {
		tpl.assign("TEXT", html);
		tpl.parse("main.form.paragraph");
		// Variables keep their values, so each create call reassigns every variable of its own
		// sub-block. Sub-blocks not parsed this time render empty in this copy of main.form.
		tpl.parse("main.form");
	}

	public void createSingleline(String name, String type, String label, String value, boolean required) {
		tpl.assign("FIELDNAME", name);
		tpl.assign("FIELDTYPE", type);
		tpl.assign("FIELDLABEL", label);
		// Only the value is encoded, while name, type and label are inserted as given.
		tpl.assign("FIELDVALUE", value != null ? TextUtils.htmlEncode(value) : "");
		tpl.assign("FIELDREQUIRED", required ? "required" : "");
		tpl.parse("main.form.singleline");
		tpl.parse("main.form");
		if (required) {
			requiredFields.add(name);
		}
	}

	public void createSubmitButton(String text) {
		tpl.assign("BTNTEXT", text);
		tpl.parse("main.form.submit");
		tpl.parse("main.form");
	}

	public void checkFormComplete() {
		StringBuilder names = new StringBuilder();
		for (String name : requiredFields) {
			if (names.length() > 0) names.append(',');
			names.append(escapeParameter(name));
		}
		// With no required fields the array is empty and the page reports true. A missing element
		// or an empty value reports false. Before the page is marked loaded, the script waits in
		// the queue.
		executeJavascript("(function(){var n=[" + names + "],ok=true;for(var i=0;i<n.length;i++){"
				+ "var e=document.getElementsByName(n[i])[0];if(!e||!e.value)ok=false;}"
				+ "TemplateForm.onCompleteCheck(ok);})()");
	}

	/**
	 * The query parameters of url as strings, e.g. "x://submitForm?email=a%40b.c" gives
	 * {"email":"a@b.c"}.
	 */
	public static JSONObject getQueryParams(String url) throws JSONException {
		JSONObject params = new JSONObject();
		Uri uri = Uri.parse(url);
		// getQueryParameter decodes the value and, for a repeated name, gives the first one. A URL
		// without a query gives an empty object.
		for (String name : uri.getQueryParameterNames()) {
			params.put(name, uri.getQueryParameter(name));
		}
		return params;
	}

	private class Bridge {
		@JavascriptInterface
		public void onCompleteCheck(final boolean complete) {
			if (callbacks != null) {
				// WebView calls bridge methods on a background thread, so the answer is posted to
				// the main looper. With no callbacks set, it is dropped.
				new Handler(ctx.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callbacks.onCompleteCheck(complete);
					}
				});
			}
		}
	}
}
