/*
 * Builds themed HTML pages from theme data and shows them in a WebView activity. onCreate sets up
 * the WebView and loads a Template through the legacy JSON theme path. Subclasses fill in the
 * template and then call finishParsingTemplate, which renders the "main" block into the view, so
 * it must run after onCreate. The nested client shows a progress dialog for each page load,
 * restores the saved scroll position when loading ends, and routes clicked links through
 * shouldOverrideUrlLoading. The static getTemplate and getTemplateFromString variants fetch
 * template and CSS through SyncEngine, replace [[name]] resource markers, and assign display
 * variables for layout and device.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.JsonReader;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.orshow.R;
import com.rollbar.android.Rollbar;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FMTemplateTheme extends TimedDualPaneActivity {

	/**
	 * Set in onCreate; the legacy getTemplate returns null on a JSON error, and
	 * finishParsingTemplate then cannot use it.
	 */
	protected Template tpl;
	protected ProgressDialog progressDialog;
	/**
	 * Saved in onPause and reapplied in onPageFinished, so a reloaded page returns to where the
	 * user was.
	 */
	protected int scrollPosition;
	/**
	 * Only ever increments, once per createUniqueImageName call on this instance.
	 */
	private int imgCounter;
	/**
	 * Becomes true when a page finishes or fails to load, and is never reset here.
	 */
	protected boolean fullyLoaded = false;
	/** The WebView of this instance's own layout, set in onCreate. */
	protected WebViewMod webView;
    /**
     * Process-wide cache filled by the first getDeviceIdString call.
     */
    private static String deviceIdString;
    protected String src;

    protected void finishParsingTemplate() {
		tpl.parse("main");
		String data = tpl.out();
		// Needs webView and tpl from onCreate; the page is given no base URL.
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
	}
	public void onCreate(Bundle savedInstanceState, String tplName) {
    	onCreate(savedInstanceState, tplName, null);
    }

	/**
	 * captionContext picks context-specific theme data and localization; null or empty uses the
	 * default theme data.
	 */
	public void onCreate(Bundle savedInstanceState, String tplName, String captionContext) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_no_actionbar);
		webView = (WebViewMod) findViewById(R.id.webview);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setWebViewClient(new HTMLViewWebViewClient());
		webView.setWebChromeClient(new MyWebChromeClient());
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setBuiltInZoomControls(true);
		// setAllowFileAccessFromFileURLs exists from API 16 and setDisplayZoomControls from API
		// 11. Hiding the display controls keeps pinch zoom without on-screen buttons.
		if (Utils.apiLevelCheck(Build.VERSION_CODES.JELLY_BEAN)) {
			webView.getSettings().setAllowFileAccessFromFileURLs(true);
		}
		if (Utils.apiLevelCheck(Build.VERSION_CODES.HONEYCOMB)) {
			webView.getSettings().setDisplayZoomControls(false);
		}
		webView.getSettings().setSupportZoom(true);
		// tplName is a key in the theme JSON "templates" object, and that template is wrapped in
		// the theme header and footer.
		tpl = getTemplate(this, tplName, true, captionContext);
    }

	protected void pageFinishedLoading(WebView view, String url) {
		// Do nothing; meant to be overridden
	}

	@Override
	protected void onPause() {
		super.onPause();
		scrollPosition = webView.getScrollY();
	}

	/**
	 * src is ignored; names run img1, img2, … in call order, so the third call returns "img3".
	 */
	protected String createUniqueImageName(String src) {
    	imgCounter++;
    	return "img" + Integer.toString(imgCounter);
    }

    protected void scrollToBottom() {
    	webView.pageDown(true);
    }

    protected void updateImageWithSrcURL(String id, String src) {
    	// Looks up the named element in the document and sets its src through a javascript: URL,
    	// so the image changes without reloading the page.
    	webView.loadUrl("javascript:document['" + id + "'].src='" + src + "';");
    }

    public class HTMLViewWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The activity's routing decides first; true stops the WebView from loading the URL
			// itself.
			return FMTemplateTheme.this.shouldOverrideUrlLoading(view, url) ? true : super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favIcon) {
			// ProgressDialog.show throws BadTokenException when the activity window is no longer
			// valid; it is caught so loading continues without a dialog.
			try {
				progressDialog = ProgressDialog.show(FMTemplateTheme.this, SyncEngine.localizeString(FMTemplateTheme.this, "Loading..."), null, true);
				progressDialog.setCancelable(true);
			} catch (WindowManager.BadTokenException e) { e.printStackTrace(); }
		    super.onPageStarted(view, url, favIcon);
		}

		public void dismissProgressDialog() {
			// Nulling the field after dismissal makes repeated calls no-ops. dismiss can throw
			// IllegalArgumentException when the dialog's window is already detached.
			try {
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			} catch (IllegalArgumentException e) { e.printStackTrace(); }
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			dismissProgressDialog();
		    super.onPageFinished(view, url);
		    // The flag and scroll restore come before the hook, so an override sees fullyLoaded
		    // true and the restored position.
		    fullyLoaded = true;
		    webView.scrollTo(0, scrollPosition);
		    pageFinishedLoading(view, url);
		}
	    @Override
	    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
	    	dismissProgressDialog();
	    	// A failed load also counts as finished, and its dialog is closed.
	    	fullyLoaded = true;
	    	super.onReceivedError(webView, errorCode, description, failingUrl);
	    }
	}
	
	/**
	 * Returns true when the WebView must not load the URL itself, and only file: URLs return
	 * false. Links with no scheme and the schedule, speaker, exhibitor, event, exhibitorcategory
	 * and attendee schemes are consumed with no action. The app's own scheme and any unlisted
	 * scheme go to FMUriLauncher, and mailto becomes a send intent.
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean result = true;
		Uri clickUri = Uri.parse(url);
		// The first test handles a null scheme, so the later getScheme().equals calls never see
		// null.
		if (clickUri.getScheme() == null || clickUri.getScheme().equals("schedule") || 
				clickUri.getScheme().equals("speaker") || clickUri.getScheme().equals("exhibitor") || 
				clickUri.getScheme().equals("event")) ;
		else if (url.startsWith(SyncEngine.urlscheme(this))) {
			// The app-scheme prefix is tested before file: and mailto.
			FMUriLauncher.launchUri(this, Uri.parse(url), getSecondaryId());
		}
		else if (url.startsWith("file:")) {
			result = false;
		}
		else if (clickUri.getScheme().equals("mailto")) {
	    	// MailTo splits the link into recipient, subject and body, which go into a plain-text
	    	// ACTION_SEND intent.
	    	final MailTo mt = MailTo.parse(clickUri.toString());
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, mt.getSubject());
			i.putExtra(android.content.Intent.EXTRA_TEXT, mt.getBody());
			startActivity(i);
		}
		else if (clickUri.getScheme().equals("exhibitorcategory")) ;
		else if (clickUri.getScheme().equals("attendee")) ;
		else
			FMUriLauncher.launchUri(this, Uri.parse(url), getSecondaryId());
		return result;
	}
	
	private class MyWebChromeClient extends WebChromeClient {
	    @Override
	    public boolean onConsoleMessage(ConsoleMessage cm) {
	        // Messages go to standard output; returning true marks them handled.
	        System.out.println(cm.message());
	        return true;
	    }
	}

    public static Template getTemplate(Context ctx, String captionContext) {
    	// Uses the "primary" template, object CSS for a null id, and no background.
    	return getTemplate(ctx, captionContext, null, null);
    }

    /**
     * Replaces each [[name]], where name uses only letters, digits, '_', '-' and '.', with
     * SyncEngine.getThemeResourceUrl; other text is copied unchanged. For "a[[logo]]b" it appends
     * "a", then the URL for "logo", then "b". For "[[x y]]" the scan stops at the space, and the
     * whole text is copied unchanged.
     */
    private static String replaceResourceAndVariables(Context ctx, String orig, String idString) {
    	StringBuilder result = new StringBuilder();
    	int pos = 0;
    	int nextl = 0;
    	while (pos < orig.length()) {
    		nextl = orig.indexOf("[[", pos);
    		if (nextl >= 0) {
    			result.append(orig.substring(pos, nextl));
    		} else {
    			result.append(orig.substring(pos, orig.length()));
    			break;
    		}
    		int closei = nextl + 2;
    		boolean valid = false;
    		// Keeps room for both closing brackets, so a "[[" too near the end is copied as text.
    		while (closei + 1 < orig.length()) {
    			char c = orig.charAt(closei);
    			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c=='_' || c=='-' || c=='.') ;
    			else {
    				if (c == ']') {
        				if (orig.charAt(closei + 1) == ']')
        					valid = true;
    				}
    				break;
    			}
    			closei++;
    		}
    		if (valid) {
    			String variable = orig.substring(nextl + 2, closei);
    			String resourceURL = SyncEngine.getThemeResourceUrl(ctx, variable, idString);
    			result.append(resourceURL);
    			pos = closei + 2;
    		} else {
    			// Scanning resumes at the character that stopped it, so in "[[[[a]]" the first
    			// "[[" is copied and the inner "[[a]]" is still replaced.
    			result.append(orig.substring(nextl, closei));
    			pos = closei;
    		}
    	}
    	return result.toString();
    }

    public static Template getTemplate(Context ctx, String captionContext, String templateName, String idString) {
        return getTemplate(ctx, captionContext, templateName, idString, false);
    }

    /**
     * A null templateName means "primary". Any exception is reported to Rollbar and null is
     * returned. Only the template is localized; markers are replaced after localization, in both
     * template and CSS.
     */
    public static Template getTemplate(Context ctx, String captionContext, String templateName, String idString, boolean includeBackground) {
    	Template result = null;
    	
    	if (templateName == null) {
    		templateName = "primary";
    	}
    	
    	try {
	
	    	String tpl = SyncEngine.getThemeTemplate(ctx, templateName);
	    	if (captionContext != null && captionContext.length() > 0) {
	    		tpl = SyncEngine.localizeTemplate(ctx, tpl, captionContext);
	    	}
	
	    	String css = SyncEngine.getObjectThemeCss(ctx, idString);
	
	    	tpl = replaceResourceAndVariables(ctx, tpl, idString);
	    	css = replaceResourceAndVariables(ctx, css, idString);

	    	result = new Template(tpl);
	    	result.assign("CSS", css);
            if (Utils.isBlackBerry(ctx)) {
                result.assign("ISBLACKBERRY", "true");
            }
	    	setTemplateDisplay(ctx, result, includeBackground);
	    	
    	} catch (Exception e) {
    		e.printStackTrace();
    		Rollbar.reportException(e);
    	}
    	
    	return result;

    }

    public static Template getTemplateFromString(Context ctx, String captionContext, String tpl, String additionalCss) {
        return getTemplateFromString(ctx, captionContext, tpl, additionalCss, false);
    }

    public static Template getTemplateFromString(Context ctx, String captionContext, String tpl, String additionalCss, boolean includeBackground) {
        return getTemplateFromString(ctx, captionContext, tpl, additionalCss, includeBackground, true);
    }

    /**
     * Takes the template text directly. CSS is the default theme CSS when includeDefaultStyles is
     * set, with additionalCss appended. Resource lookups use a null id, and any exception is
     * reported and gives null.
     */
    public static Template getTemplateFromString(Context ctx, String captionContext, String tpl, String additionalCss, boolean includeBackground, boolean includeDefaultStyles) {
    	Template result = null;
    	
    	try {

	    	if (captionContext != null && captionContext.length() > 0) {
	    		tpl = SyncEngine.localizeTemplate(ctx, tpl, captionContext);
	    	}

	    	String css = "";
            if (includeDefaultStyles) {
                css = SyncEngine.getDefaultThemeCss(ctx);
            }
	    	if (additionalCss != null) {
	    		css = css + additionalCss;
	    	}

	    	tpl = replaceResourceAndVariables(ctx, tpl, null);
	    	css = replaceResourceAndVariables(ctx, css, null);

	    	result = new Template(tpl);
	    	result.assign("CSS", css);
	    	setTemplateDisplay(ctx, result, includeBackground);
	    	
    	} catch (Exception e) {
    		e.printStackTrace();
    		Rollbar.reportException(e);
    	}
    	
    	return result;
    }

    /**
     * Walks the theme JSON at defaults.sidebarbuttons and keeps, in file order, each button whose
     * default-types contains templateName and whose visible is not false. "toggle-help" is set
     * aside, and only if its default-types is non-empty, since it is caught inside that loop. An
     * exception is reported and whatever was collected so far is returned.
     */
    public static Map<String, JSONObject> getSidebarButtons(Context ctx, Template tpl, String templateName) {
    	Map<String, JSONObject> result = new LinkedHashMap<String, JSONObject>();

    	JsonReader r = SyncEngine.getThemeJson(ctx);

    	try {
    		r.beginObject();
    		JsonParser.moveToKey(r, "defaults");
    		r.beginObject();
    		JsonParser.moveToKey(r, "sidebarbuttons");
	    	r.beginObject();

	    	JSONObject helpButton = null;
	    	String helpName = null;

	    	while (r.hasNext()) {
	    		String name = r.nextName();
	    		JSONObject button = JsonParser.getObject(r);
	    		JSONArray allowedContext = button.getJSONArray("default-types");
	    		for (int i = 0; i < allowedContext.length(); i++) {
	    			if ("toggle-help".equals(name)) {
		    			helpButton = button;
		    			helpName = name;
	    			}
	    			else {
		    			String typeString = allowedContext.getString(i);
		    			if (templateName.equals(typeString)) {
		    				if (button.optBoolean("visible", true)) {
			        			result.put(name, button);
		    				}
		    				break;
		    			}
	    			}
	    		}
	    	}

	    	// The help button goes last, and only when some other button matched.
	    	if (result.size() > 0 && helpButton != null && helpButton.optBoolean("visible", true)) {
	    		result.put(helpName, helpButton);
	    	}

    	} catch (Exception e) {
    		e.printStackTrace();
    		Rollbar.reportException(e);
    	}

    	return result;
    }

    /**
     * For example, a tablet 1200 px wide with a 300 px message center gets MAINNAVPIXELSIZE
     * (1200−300)/2 = 450 and, without theme overrides, both percentages "0.25". Off tablets
     * MAINNAVPIXELSIZE is the full width.
     */
    private static void setTemplateDisplay(Context ctx, Template result, boolean includeBackground) {
    	DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
    	String webviewPercentWidth;
    	String mcPercentWidth;
    	boolean setTabletWidth = Utils.isPanesTablet(ctx);
    	int messageCenterWidth = 0;
    	
    	messageCenterWidth = MessageCenterFragment.getMessageCenterWidth(ctx);

    	float mainNavWidth = dm.widthPixels;
    	if (setTabletWidth) {
        	mainNavWidth = (dm.widthPixels - messageCenterWidth) / 2f;
    	}
    	
    	if (SyncEngine.getThemeVariable(ctx, "mc-view-width-tablet-pcnt") != null) {
    		mcPercentWidth = SyncEngine.getThemeVariable(ctx, "mc-view-width-tablet-pcnt").value;
    	} else {
    		mcPercentWidth = Float.toString(messageCenterWidth / (float)dm.widthPixels);
    	}
    	
    	if (SyncEngine.getThemeVariable(ctx, "mc-view-width-pcnt") != null) {
    		webviewPercentWidth = SyncEngine.getThemeVariable(ctx, "mc-view-width-pcnt").value;
    	} else {
    		webviewPercentWidth = Float.toString(messageCenterWidth / (float)dm.widthPixels);
    	}
    	
    	result.assign("MCTABLETPCNT", mcPercentWidth);
    	result.assign("MCSCREENPCNT", webviewPercentWidth);

		// With background excluded, the html and body class variables get "no_bg".
		if (!includeBackground) {
	        result.assign("TMPLHTMLCLASS", "no_bg");
	        result.assign("TMPLHTMLBODYCLASS", "no_bg");
	        result.assign("TMPLBODYCLASS", "no_bg");
		}
    	
    	result.assign("ANDROIDTYPE", !setTabletWidth ? "android" : "android-split");
    	result.assign("ANDROIDSCREENDENSITY", Integer.toString(dm.densityDpi));
    	result.assign("MAINNAVPIXELSIZE", Integer.toString(Math.round(mainNavWidth)));
    	result.assign("DEVICEIDSTRING", getDeviceIdString());
    }
    
    /**
     * Builds "brand,model,sdk" once and then reuses the cached value.
     */
    private static String getDeviceIdString() {
    	String result = "";
	    	
    	if (deviceIdString != null) {
    		result = deviceIdString;
    	} else {
        	result += SyncEngine.getDeviceBrand();
        	result += "," + SyncEngine.getDeviceModel();
        	result += "," + android.os.Build.VERSION.SDK_INT;
        	deviceIdString = result;
    	}
    	
    	return result;
    }
    
    public static Template getTemplate(Context ctx, String tpl, boolean addHeaderFooter, String captionContext) {
    	Template result = null;
    	
    	try {
	    	JSONObject templateJson = null;
	    	if (captionContext != null && captionContext.length() > 0) { 
	    		templateJson = new JSONObject(SyncEngine.getThemeData(ctx, captionContext));
	    	} else {
	    		templateJson = new JSONObject(SyncEngine.getThemeData(ctx));
	    	}
	    	String footer = templateJson.getString("footer");
	    	String css = SyncEngine.getThemeCSS(ctx);
	    	JSONObject templates = templateJson.getJSONObject("templates");
	    	String header = templateJson.getString("header");
	    	String tplHtml = templates.getString(tpl);
	    	// Header and footer are joined before localization, so they are localized too.
	    	if (addHeaderFooter) {
	    		tplHtml = header + tplHtml + footer;
	    	}
	    	if (captionContext != null && captionContext.length() > 0) {
	    		tplHtml  = SyncEngine.localizeTemplate(ctx, tplHtml, captionContext);
	    	}
	    	JSONObject resource = templateJson.getJSONObject("resources");
	    	Iterator<String> iter = resource.keys();
	    	while (iter.hasNext()) {
	    		String key = iter.next();
	    		String newUrl = SyncEngine.getThemeResourceUrlLegacy(ctx, key);
	    		newUrl = "file:///" + newUrl;
	    		tplHtml = tplHtml.replace("[[" + key + "]]", newUrl);
	    		// The theme CSS may be null, and then only the template is rewritten.
	    		if (css != null)
	    			css = css.replace("[[" + key + "]]", newUrl);
	    	}
	    	result = new Template(tplHtml);
	    	result.assign("CSS", css);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	
    	return result;
    }

}
