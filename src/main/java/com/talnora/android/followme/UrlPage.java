/*
 * A pager page that shows a web address in a WebView, optionally with back, reload and forward
 * controls. initView builds the view and loads target, so webview is null until it runs, and
 * goBack, goForward, reload and loadUrl depend on it. The action bar shows either the fixed title
 * or, with usePageTitle set, the loaded page's title; onShow and each finished page load both
 * refresh it. Links that use the app's own URL scheme go to the parent controller instead of
 * loading in the WebView.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.orshow.R;

public class UrlPage extends Page {

    protected WebView webview;
    protected View webnav;

    protected String title;
    protected String target;
    protected boolean usePageTitle;
    protected boolean enableWebNav;
    
    public UrlPage(ParentController parentController, String title, String target, boolean enableWebNav) {
        super(parentController);
        this.title = title;
        this.target = target;
        this.enableWebNav = enableWebNav;
        
        // when true, the action bar shows the loaded page's title instead of the given title
        usePageTitle = false;
    }
    
    public void setUsePageTitle(boolean usePageTitle) {
        this.usePageTitle = usePageTitle;
    }
    
    public void loadUrl(String url) {
        webview.loadUrl(url);
    }
    
    @Override
    protected View initView(Context ctx) {
    	View rootView = LayoutInflater.from(ctx).inflate(R.layout.navigable_webview, null);
        webview = (WebView) rootView.findViewById(R.id.webview);
        webview.setWebViewClient(new SocialUrlWebViewClient());
        webview.setWebChromeClient(new WebChromeClient());
        // Pinch zoom stays on with the on-screen zoom buttons hidden. Wide viewport with overview
        // mode fits wide pages to the screen width when they first load.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDisplayZoomControls(false);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        // A null target leaves the page blank until loadUrl is called.
        if (target != null) {
            webview.loadUrl(target);
        }
      
        webnav = rootView.findViewById(R.id.webnav);
        
        // Unless navigation is enabled here, the webnav bar keeps the visibility set in the
        // layout.
        if (enableWebNav) {
            webnav.setVisibility(View.VISIBLE);
            initWebNav();
        }
        
        return rootView;
    }
    
    @Override
    public void update() {
        // Nothing to do -- content doesn't change
    }
    
    /**
     * With usePageTitle set, this shows whatever title the WebView has so far; onPageFinished
     * updates it once loading completes.
     */
    @Override
    public void onShow() {
        if (mParentController != null) {
            if (!usePageTitle) {
                mParentController.updateActionBar(title);
            } else {
                mParentController.updateActionBar(webview.getTitle());
            }
        }
    }
    
    public void goBack() {
        // Back and forward do nothing when the history has no entry in that direction.
        if (webview.canGoBack()) {
            webview.goBack();
        }
    }
    
    public void goForward() {
        if (webview.canGoForward()) {
            webview.goForward();
        }
    }
    
    public void reload() {
    	webview.reload();
    }
    
    protected void initWebNav() {
        ImageView back = (ImageView) webnav.findViewById(R.id.back);
        back.setImageResource(R.drawable.back_small_white_2x);
        back.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        
        ImageView reload = (ImageView) webnav.findViewById(R.id.reload);
        reload.setImageResource(R.drawable.sync_ab);
        reload.setOnClickListener(new OnClickListener() {
                
            @Override
            public void onClick(View v) {
                reload();
            }
        });
        
        ImageView forward = (ImageView) webnav.findViewById(R.id.forward);
        forward.setImageResource(R.drawable.forward_small_white_2x);
        forward.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                goForward();
            }
        });
    }
    
    public class SocialUrlWebViewClient extends WebViewClient {

        /**
         * Returning true stops the WebView from loading the URL itself. That happens only for URLs
         * whose scheme equals the app's scheme, and only when a parent controller exists to handle
         * them. Every other URL returns false and loads normally.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            boolean urlHandled = false;
            
            if (mParentController != null) {
                if (SyncEngine.urlscheme(view.getContext()).equals(uri.getScheme())) {
                    mParentController.handleUrl(url);
                    urlHandled = true;
                }
            }
            return urlHandled;
        }
        
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
        
        /**
         * Refreshes the action bar after each load, including later navigations inside the
         * WebView.
         */
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (usePageTitle && mParentController != null) {
                mParentController.updateActionBar(webview.getTitle());
            }
        }
        
        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Load errors are only logged under the tag "UrlPage".
            Log.w("UrlPage", "Error:  " + failingUrl + " " + errorCode + " " + description);
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            super.onReceivedSslError(view, handler, error);
            Log.d("UrlPage", "SSL Error: " + error.toString() );
        }
    }
}
