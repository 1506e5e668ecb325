package com.orange.fr.cloudorange.common.activities;

import android.view.KeyEvent;
import android.view.View;

/**
 * Moves the focus to the password field when enter is pressed
 *
 */
class EnterKeyListener implements View.OnKeyListener {
    final LoginActivity activity;

    EnterKeyListener(LoginActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the non-down event of Enter moves the focus. The down event returns false and goes
        // on to the default handling.
        if ((event.getAction() != KeyEvent.ACTION_DOWN) && keyCode == KeyEvent.KEYCODE_ENTER) {
            // the user has entered his mail, switch to password
            activity.passwordField.requestFocus();
            return true;
        }
        return false;
    }
}
