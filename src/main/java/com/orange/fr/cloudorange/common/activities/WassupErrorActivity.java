/*
 * Shows a translucent screen whose only content is the Wassup error popup. A WassupErrorListener
 * is built and registered before the base onCreate runs, and it is removed in onDestroy. The
 * splash screen is turned off and back navigation is refused. restoreState and topic messages do
 * nothing.
 */
package com.orange.fr.cloudorange.common.activities;

import android.os.Bundle;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.dialog.DialogListener;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

/**
 * Class to use when starting CloudOrange with Wassup and there is an error in Wassup response
 *
 */
public class WassupErrorActivity extends BaseActivity {

    /**
     * Logger
     */
    private static final AppLogger log = AppLogger.forClass(WassupErrorActivity.class);

    private DialogListener callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Kept in a field so that the same instance can be removed in onDestroy.
        callback = new WassupErrorListener(this);

        addListener(callback);

        // The theme and the splash flag are set before super.onCreate, so they are already
        // assigned when the base onCreate runs.
        themeResId = R.style.Myco_Transluscent;

        // disable splashscreen
        this.showSplashscreen = false;
        super.onCreate(savedInstanceState);

        PopupManager.getInstance().showPopup(this, PopupManager.PopupType.WASSUP_ERROR);
    }

    @Override
    protected boolean canGoBack() {
        return false;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // Nothing to recreate
    }

    @Override
    public void handleTopicMessage(TopicMessage message) {
        // Nothing to handle here
    }

    @Override
    protected void onDestroy() {
        removeListener(callback);
        super.onDestroy();
    }

}
