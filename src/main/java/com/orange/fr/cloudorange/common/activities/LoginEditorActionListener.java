/*
 * Lets the keyboard's done action start a login with the same steps as the connect button: track
 * the click, store the remember-me toggle, commit, then call doLogin.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;

/**
 * Enter have been clicked on the keyboard
 *
 */
class LoginEditorActionListener implements TextView.OnEditorActionListener {
    final LoginActivity activity;

    LoginEditorActionListener(LoginActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Other editor actions, such as next, fall through and return false, which leaves them to
        // the default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            TrackingManager.getInstance().trackConnect();

            PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();

            editor.putBoolean(PreferenceKey.RememberMe, activity.rememberMeToggle.isChecked());

            editor.commit();

            activity.doLogin();

            // Returning true marks the done action as consumed.
            return true;
        }
        return false;
    }

}
