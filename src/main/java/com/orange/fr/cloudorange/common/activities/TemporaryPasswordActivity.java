/*
 * Shows the temporary password web page in a WebView and leads the user back to LoginActivity when
 * the flow is done. The URL comes from the launching intent's "key_intent_url" extra. Before it
 * loads, history, form data and cache are cleared, and caching plus form and password saving are
 * turned off. ProgressWebViewClient hides the progress view when a page finishes, and opens the
 * login screen once a page URL contains the wordForgottenPasswordClosed string. The home button,
 * and back with no web history left, also return to login.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.Intent;
import android.graphics.Bitmap;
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

/**
 * Temporary password activity class
 */
public class TemporaryPasswordActivity extends BaseActivity {

    private static final AppLogger log = AppLogger.forClass(TemporaryPasswordActivity.class);

    private CustomWebView webView;

    @Override
    protected boolean shouldCheckUserStatus() {
        // Turns the base user-status check off for this screen.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_temporary_password);

        // set title
        getSupportActionBar().setTitle(R.string.temporary_password_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // init webView
        webView = (CustomWebView) findViewById(R.id.webview);
        View progressBar = findViewById(R.id.progressBar);
        webView.setWebViewClient(new ProgressWebViewClient(progressBar));
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);

        // get url to load into the webview
        String url = getIntent().getExtras().getString("key_intent_url");
        log.info("onCreate", "Url used = " + url);
        webView.loadUrl(url);

        configureActionBarDefault();
    }

    /**
     * Action on activity resuming
     */
    @Override
    protected void onResume() {
        TrackingManager.getInstance().trackNothing();
        super.onResume();
    }

    /**
     * Action on activity back button pressed
     */
    @Override
    protected boolean canGoBack() {
        // Returns false on both paths: back either steps through the web page history or, with
        // none left, goes to the login screen. An IllegalStateException from goBack is only
        // logged, and the current page stays.
        if (webView.canGoBack()) {
            try {
                webView.goBack();
            } catch (IllegalStateException exception) {
                log.warn("onKeyDown", "could not go back", exception);
            }
        }else{
            returnToLogin();
        }
        return false;
    }

    /**
     * Action on item menu selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                log.debug("onOptionsItemSelected", "ActionBar Home pressed : goto login");
                returnToLogin();
                done = true;
                break;
            default:
                // Other items go to the debug menu handler, and its result becomes the return
                // value.
                done = DebugUtils.onDebugMenuItemSelected(item, this);
                break;
        }
        return done;
    }


    /**
     * Go back to the login screen and close this activity
     */
    private void returnToLogin() {
        // finish removes this activity after login starts, so going back from login does not
        // return to this page.
        final Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        finish();
    }

    /**
     * On receipt of a topic message
     */
    @Override
    public void handleTopicMessage(final TopicMessage message) {
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
    }

    /**
     * WebViewClient which display progress
     */
    private class ProgressWebViewClient extends WebViewClient {
        private View progressBar;

        public ProgressWebViewClient(View progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Certificate errors are allowed through only in Debug builds; otherwise the load is
            // cancelled and the progress view is hidden.
            if(DebugUtils.getDebugMode() == BuildEnvironment.Debug){
                handler.proceed() ;
            } else {
                handler.cancel();
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            log.trace("onPageStarted", "Url = " +url);
            // Check if we have to finish
            if(url.contains(getResources().getString(R.string.wordForgottenPasswordClosed))){
                if(webView != null) {
                    webView.stopLoading();
                }
                returnToLogin();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            log.trace("onPageFinished", "Url = " +url);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            super.onPageFinished(view, url);
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Loads about:blank before dropping the reference, so the view sits on an empty page
            // while the activity is destroyed.
            webView.loadUrl("about:blank");
            webView = null;
        }
        super.onDestroy();
    }

}
