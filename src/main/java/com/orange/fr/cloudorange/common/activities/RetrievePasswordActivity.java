/*
 * Shows the forgotten-password web page in an embedded web view and returns to the login screen
 * when the user leaves it. onCreate sets up the web view with the nested client, clears its stored
 * data and loads the URL held in resources. The client checks every page start, and a URL that
 * contains the configured closing word stops loading and calls onShowControls. onShowControls
 * starts LoginActivity, passes on any callback class from the launching intent, and finishes this
 * activity. canGoBack and the action bar Up button take the same exit once the web view has no
 * history left.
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
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.DebugUtils;
import com.orange.fr.cloudorange.common.views.CustomWebView;

public class RetrievePasswordActivity extends BaseActivity {

    private static final AppLogger logger = AppLogger.forClass(RetrievePasswordActivity.class);

    private CustomWebView webView;

    /**
     * Stays null unless the launching intent carries an "intentCallBackId" extra, which
     * onShowControls reads just before passing it on to LoginActivity.
     */
    private Class<?> callBackClass = null;

    /**
     * Handles page events for the web view: it hides the progress view when a page finishes and
     * leaves the screen when the closing page starts.
     */
    private class PasswordWebViewClient extends WebViewClient {

        /**
         * May be null, which is why onPageFinished checks it before hiding it.
         */
        private View progressView;

        public PasswordWebViewClient(View theprogressView) {
            this.progressView = theprogressView;
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            // Loading continues past an SSL error only when the debug mode reports the Debug build
            // environment; in any other mode the load is cancelled.
            if (DebugUtils.getDebugMode() == BuildEnvironment.Debug) {
                handler.proceed();
            } else {
                handler.cancel();
            }
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            logger.trace("onPageStarted", "Url = " + url);
            // A substring match, so any URL that contains the closing word ends the flow, query
            // strings included. It runs at page start, so the closing page is stopped before it
            // loads, and the null check covers a web view already released by onDestroy.
            if (url.contains(RetrievePasswordActivity.this.getResources().getString(R.string.wordForgottenPasswordClosed))) {
                if (RetrievePasswordActivity.this.webView != null) {
                    RetrievePasswordActivity.this.webView.stopLoading();
                }
                onShowControls();
            }
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            logger.trace("onPageFinished", "Url = " + url);
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            super.onPageFinished(view, url);
        }

    }

    @Override
    protected boolean shouldCheckUserStatus() {
        // Returns false, so the base activity's check that depends on this flag is skipped for
        // this screen.
        return false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrieve_password);

        getSupportActionBar().setTitle(R.string.retrieve_password_title);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = (CustomWebView) findViewById(R.id.webview);
        View loading = findViewById(R.id.progressBar);
        webView.setWebViewClient(new PasswordWebViewClient(loading));
        // History, form data and cache are cleared, and caching plus form and password saving are
        // turned off, so the web view keeps nothing typed on the page between visits.
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        WebSettings settings = webView.getSettings();
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        String url = getResources().getString(R.string.forgottenPasswordUrl);
        webView.loadUrl(url);
        this.configureActionBarDefault();
    }

    @Override
    protected void onResume() {
        TrackingManager.getInstance().trackNothing();
        super.onResume();
    }

    @Override
    protected boolean canGoBack() {
        // Always returns false. It either steps the web view back one page or, with no history
        // left, leaves for the login screen. If goBack throws IllegalStateException, the error is
        // logged and the current page stays.
        if (webView.canGoBack()) {
            try {
                webView.goBack();
            } catch (IllegalStateException e) {
                logger.warn("onKeyDown", "could not go back", e);
            }
        } else {
            onShowControls();
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                logger.debug("onOptionsItemSelected", "ActionBar Home pressed : goto login");
                this.onShowControls();
                handled = true;
                break;
            default:
                handled = DebugUtils.onDebugMenuItemSelected(item, this);
        }
        return handled;
    }

    private void onShowControls() {
        // The extra is read only when it is present, so without it callBackClass keeps its current
        // value, null on first use. The cast expects the extra to hold a Class.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().get("intentCallBackId") != null) {
            callBackClass = (Class<?>) getIntent().getExtras().getSerializable("intentCallBackId");
        }

        Intent loginScreenIntent = new Intent(RetrievePasswordActivity.this, LoginActivity.class);
        loginScreenIntent.putExtra("intentCallBackId", callBackClass);
        this.startActivity(loginScreenIntent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        // Finishing here means the login screen is not left with this screen behind it on the back
        // stack.
        finish();
    }

    @Override
    public void handleTopicMessage(TopicMessage topicMessage) {

    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Loading about:blank replaces the current page before the reference is dropped; the
            // client's onPageStarted checks this field for null after that.
            webView.loadUrl("about:blank");
            webView = null;
        }
        super.onDestroy();
    }

}
