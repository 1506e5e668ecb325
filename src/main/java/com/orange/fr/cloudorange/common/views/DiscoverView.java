/*
 * Shows a title above a web view that loads one fixed URL, given at construction, only when asked.
 * The constructor inflates the layout, finds both child views, sets the title and turns on
 * JavaScript, DOM storage and automatic pop-up windows. Later calls to loadOrReload either make
 * the first load or reload the page already in the view, and stopLoading stops the page and hides
 * the web view.
 */
package com.orange.fr.cloudorange.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orange.fr.cloudorange.R;

/**
 * DiscoverView displays a titled web page loaded from a given URL.
 * 
 */
public class DiscoverView extends RelativeLayout {

    final WebView webView;

    private String url;

    /**
     * Becomes true on the first loadOrReload call, so a second call reloads the page instead of
     * loading the URL again.
     */
    private boolean loaded = false;

    private TextView titleView;

    public DiscoverView(Context context, AttributeSet attrs, String url, String title) {
        super(context, attrs);
        this.url = url;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_discover, this, true);

        webView = (WebView) findViewById(R.id.discover_web_view_id);
        titleView = (TextView) findViewById(R.id.discoverTitleId);
        titleView.setText(title);

        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLightTouchEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);

        webView.setWebViewClient(new DiscoverWebViewClient(this));
        webView.setBackgroundColor(getResources().getColor(R.color.activity_background));
    }

    /**
     * A caller can use this one method for both the first show and later refreshes, because the
     * loaded flag picks between loadUrl and reload.
     */
    public void loadOrReload() {
        if(!loaded) {
            loaded = true;
            webView.loadUrl(url);
        } else {
            webView.reload();
        }
    }

    /**
     * Hides the web view with INVISIBLE, so it keeps its place in the layout.
     */
    public void stopLoading() {
        webView.stopLoading();
	    webView.setVisibility(View.INVISIBLE);
    }
}
