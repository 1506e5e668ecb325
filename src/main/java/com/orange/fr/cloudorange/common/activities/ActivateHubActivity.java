/*
 * Hosts a web view that loads the Hub activation page, whose URL comes from a string resource, and
 * hides a progress view when a page finishes loading. Before loading, history, form data and cache
 * are cleared and caching and saving of forms and passwords are turned off. Back steps through the
 * web history and, once none is left, returns to the dashboard; the action bar's home button
 * returns to the dashboard directly. Certificate errors are accepted only in the Debug build
 * environment.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.BuildEnvironment;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.DebugUtils;
import com.orange.fr.cloudorange.common.views.CustomWebView;

public class ActivateHubActivity extends BaseActivity {
	private static final AppLogger LOG = AppLogger.forClass(ActivateHubActivity.class);

    private CustomWebView webView;

    /*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Tracking
        TrackingManager.getInstance().trackHubActivation(this);

		// layout
		setContentView(R.layout.activity_activate_hub);

		// set title
        getSupportActionBar().setTitle(R.string.activate_hub_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = (CustomWebView)findViewById(R.id.webview);
        View progressBar = findViewById(R.id.progressBar);

        HubWebViewClient webViewClient = new HubWebViewClient(progressBar);

        webView.setWebViewClient(webViewClient);
		// Clearing history, form data and cache, together with the settings below, means each
		// visit loads the page fresh and keeps no entries from earlier visits.
		webView.clearHistory();
		webView.clearFormData();
		webView.clearCache(true);
		WebSettings webSettings = webView.getSettings();
		webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // JavaScript is enabled for the activation page.
        webView.getSettings().setJavaScriptEnabled(true);

        String url = getResources().getString(R.string.activateHubUrl);
        webView.loadUrl(url);

        configureActionBarDefault();
	}

    /**
     * Lance le tracking de la page.
     */
	@Override
	protected void onResume() {
		// The page view is tracked before the base class resumes.
		TrackingManager.getInstance().trackNothing();
		super.onResume();
	}
	
	@Override
	protected boolean canGoBack() {
		// back on webview
		if (webView.canGoBack()) {
            try {
                webView.goBack();
            }
            catch (IllegalStateException e){
                // A failed goBack is logged and otherwise ignored, so the user stays on the
                // current page.
                LOG.warn("onKeyDown", "could not go back", e);
            }
		}
		else {
            onShowControls();
		}
		return false;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //if this item is selected return true
    	boolean found = true;
        // Home leads to the dashboard, and any other item is handed to the debug menu handler,
        // whose answer becomes the return value.
        switch (item.getItemId()) {
            case android.R.id.home:
                LOG.debug("onOptionsItemSelected", "ActionBar Home pressed : goto dashboard");
                onShowControls();
                break;
            default:
            	found = false;
                break;
        }
        
        if(!found){
        	found = DebugUtils.onDebugMenuItemSelected(item, this);
        }

        return found;
    }

    /**
     * Starts the dashboard with a slide-left transition and finishes this activity.
     */
    private void onShowControls() {
        startActivity(new Intent(this, DashboardActivity.class));
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        finish();
    }

    @Override
    public void handleTopicMessage(TopicMessage mTopicMessage) {
        // nothing
    }

	@Override
	protected void restoreState(Bundle state) {
		// nothing
		
	}

	@Override
	protected void onDestroy() {
        // stop loading
		if (webView != null) {
			// Loading about:blank stops the current page before the reference is dropped.
			webView.loadUrl("about:blank");
			webView = null;
		}

        super.onDestroy();
	}

    private class HubWebViewClient extends WebViewClient {

        /**
         * May be null; onPageFinished checks it before hiding it.
         */
        private View progressView;

        public HubWebViewClient(View progressView) {
            this.progressView = progressView;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Only the Debug build environment proceeds past certificate errors. In other builds
            // the load is cancelled.
            if(DebugUtils.getDebugMode() == BuildEnvironment.Debug){
                handler.proceed();
            } else {
                handler.cancel();
            }
        }

        /**
         * A la fin du chargement de la page, on masque la barre de progression
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            LOG.trace("onPageFinished", "Url = " + url);
            // le chargement est termine, on supprime la progress progressBar
            if(progressView != null){
                // The progress view is hidden after every page load, including redirects inside
                // the web view.
                progressView.setVisibility(View.GONE);
            }
            super.onPageFinished(view, url);
        }
    }
}
