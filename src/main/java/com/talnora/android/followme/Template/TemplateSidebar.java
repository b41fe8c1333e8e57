/*
 * Renders a template page's sidebar. The constructor loads the page type's button definitions from
 * the theme, and callers then set URL variables and per-button title, class, URL and visibility
 * overrides. parse writes one "main.sidebar.button" block per visible button into the shared
 * Template, then closes "main.sidebar". The overrides are read only inside parse, so they must all
 * be set before it runs, and buttons come out in the iteration order of the map the theme
 * returned.
 */
package com.talnora.android.followme.Template;

import android.content.Context;
import android.webkit.WebView;

import com.talnora.android.followme.FMTemplateTheme;
import com.talnora.android.followme.SyncEngine;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The sidebar buttons of a template page. The buttons are the theme's defaults.sidebarbuttons
 * that list the page type in "default-types"; each button object gives "title", "title-toggled"
 * (the title while toggled on, e.g. bookmarked), "url" (may hold {VARIABLE}s set with
 * setUrlVariable) and "class". parse renders each visible button into block
 * "main.sidebar.button" ({SIDEBARID}, {SIDEBARTITLE}, {SIDEBARURL}, {SIDEBARCLASS}) and then
 * "main.sidebar".
 */
public class TemplateSidebar extends TemplateInterface {

	private final Context ctx;
	private final Template tpl;
	/**
	 * Keyed by button name; only names in this map are ever rendered, so an override for any other
	 * name has no effect.
	 */
	private final Map<String, JSONObject> buttons;
	private final Map<String, String> urlVariables = new HashMap<String, String>();
	private final Map<String, String> titleOverrides = new HashMap<String, String>();
	private final Map<String, String> classOverrides = new HashMap<String, String>();
	private final Map<String, String> urlOverrides = new HashMap<String, String>();
	/**
	 * Only an explicit false hides a button; a name never passed to setVisible stays visible.
	 */
	private final Map<String, Boolean> visible = new HashMap<String, Boolean>();

	public TemplateSidebar(Context ctx, Template tpl, String type, WebView webview) {
		super(webview);
		this.ctx = ctx;
		this.tpl = tpl;
		this.buttons = FMTemplateTheme.getSidebarButtons(ctx, tpl, type);
	}

	public void setUrlVariable(String name, String value) {
		urlVariables.put(name, value);
	}

	public void addTitleOverride(String button, String title) {
		titleOverrides.put(button, title);
	}

	public void addClassOverride(String button, String cssClass) {
		classOverrides.put(button, cssClass);
	}

	public void setUrlOverride(String button, String url) {
		urlOverrides.put(button, url);
	}

	public void setVisible(String button, boolean isVisible) {
		visible.put(button, isVisible);
	}

	/** The localized title of the button, its toggled title when toggled. */
	public String getButtonTitle(String button, boolean toggled, String captionContext) {
		JSONObject json = buttons.get(button);
		// Falls back to the button's own name when the theme has no definition or no "title" key;
		// a "bookmark" button without a title starts from "bookmark".
		String title = button;
		if (json != null) {
			title = json.optString("title", button);
			if (toggled) {
				title = json.optString("title-toggled", title);
			}
		}
		return SyncEngine.localizeString(ctx, title, title, captionContext);
	}

	public void parse(String captionContext) {
		boolean any = false;
		for (Map.Entry<String, JSONObject> entry : buttons.entrySet()) {
			String name = entry.getKey();
			if (Boolean.FALSE.equals(visible.get(name))) {
				continue;
			}
			// A URL override replaces the whole URL and skips variable substitution, so any {NAME}
			// inside it stays literal.
			String url = urlOverrides.get(name);
			if (url == null) {
				url = entry.getValue().optString("url", "");
				// Every "{NAME}" occurrence is replaced, and a null value becomes an empty string.
				// With url "event?id={ID}" and ID set to "42", the result is "event?id=42"; a
				// placeholder with no variable set stays in the URL.
				for (Map.Entry<String, String> v : urlVariables.entrySet()) {
					url = url.replace("{" + v.getKey() + "}", v.getValue() != null ? v.getValue() : "");
				}
			}
			String title = titleOverrides.get(name);
			String cssClass = classOverrides.get(name);
			// All four values are assigned again for every button before its block is parsed, so
			// no value from the previous button carries over.
			tpl.assign("SIDEBARID", name);
			tpl.assign("SIDEBARTITLE", title != null ? title : getButtonTitle(name, false, captionContext));
			tpl.assign("SIDEBARURL", url);
			tpl.assign("SIDEBARCLASS", cssClass != null ? cssClass : entry.getValue().optString("class", ""));
			tpl.parse("main.sidebar.button");
			any = true;
		}
		// The outer block is parsed only when at least one button was rendered, so an empty or
		// fully hidden button set leaves no sidebar markup.
		if (any) {
			tpl.parse("main.sidebar");
		}
	}
}
