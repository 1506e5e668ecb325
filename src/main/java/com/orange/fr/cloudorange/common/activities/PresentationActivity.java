/*
 * Welcome screen shown before login. It locks smartphones to portrait, hides the action bar, and
 * shows a bundled HTML page in a web view with JavaScript, DOM storage and pop-up windows enabled.
 * Two buttons hand off to click listeners, one to connect and one to discover the presentation.
 * Each resume records a welcome page view, resets the discover button label and reloads the page.
 * Back shows a quit confirmation instead of leaving.
 */
package com.orange.fr.cloudorange.common.activities;

import static com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType.QUIT_DIALOG;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.DeviceInfo;

public class PresentationActivity extends BaseActivity {

    private final static AppLogger logger = AppLogger
            .forClass(PresentationActivity.class);

    private Button connectButton;
    private Button presentationButton;
    private WebView webView;

    PreferencesManager preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both flags are set on the base activity right after super.onCreate.
        checkStatusOnResume = false;
        setKillable(false);
        logger.debug("[onCreate] Create Activity");
        preferences = PreferencesManager.getInstance();

        // force portrait mode on smartphones
        if (DeviceInfo.isSmartphone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_presentation);
        findButtons();
        setListeners();
        ActionBar actionBar = getSupportActionBar();
        // The page takes the whole screen, so the action bar is hidden.
        actionBar.hide();

        webView = (WebView) findViewById(R.id.webViewPresentationId);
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

        webView.setBackgroundColor(getResources().getColor(R.color.activity_background));
        // The page comes from the app's own assets, not from the network.
        webView.loadUrl("file:///android_asset/init_00.html");
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // on recupere avec getIntent le nouvel intent recupere via onNewIntent
        if (intent.getExtras() != null) {

            logger.debug("onNewIntent",
                    "Receive new Intent with extras : " + intent.getExtras());
            // The stored intent is replaced only when the new one carries extras; otherwise
            // getIntent still returns the earlier intent.
            setIntent(intent);
        }

        restoreState(getIntent().getExtras());
    }

    @Override
    protected void onResume() {
        // Track Page Welcome
        TrackingManager.getInstance().trackWelcome();

        // Restores the discover label on each return, in case it was changed while the screen was
        // away.
        presentationButton.setText(R.string.presentation_discover);
        webView.reload();
        super.onResume();
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
    }

    private final void findButtons() {
        connectButton = (Button) findViewById(R.id.connect_button);
        presentationButton = (Button) findViewById(R.id.presentation_button);
    }

    @Override
    public boolean canGoBack() {
        // Returning false keeps the default back handling from running; the quit popup decides
        // instead.
        PopupManager.getInstance().showPopup(this, QUIT_DIALOG);
        return false;
    }

    private final void setListeners() {
        connectButton.setOnClickListener(new PresentationStartClickListener(this));
        presentationButton.setOnClickListener(new PresentationDiscoverClickListener(this));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void handleTopicMessage(TopicMessage topic) {
    }
}
