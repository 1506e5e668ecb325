/*
 * Runs the connect action of the login screen. The click is tracked, the current state of the
 * remember-me toggle is written to preferences and committed, and only then does the activity
 * perform its login.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;

import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;

/**
 * The connect button has been clicked
 *
 */
class LoginButtonListener implements View.OnClickListener {

    final LoginActivity activity;

    LoginButtonListener(LoginActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TrackingManager.getInstance().trackConnect();

        PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();

        // The value is read from the toggle itself, so the stored value matches the screen even if
        // no change listener fired.
        editor.putBoolean(PreferenceKey.RememberMe, activity.rememberMeToggle.isChecked());

        editor.commit();

        activity.doLogin();
    }
}
