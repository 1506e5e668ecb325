package com.orange.fr.cloudorange.common.activities;

import android.view.View;

import com.orange.fr.cloudorange.R;

/**
 * When focus change from the email field to something else, the address is updated
 *
 */
class EmailFocusListener implements View.OnFocusChangeListener {

    final LoginActivity activity;

    EmailFocusListener(LoginActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Runs on focus gain and loss alike and re-reads the field each time.
        activity.login = activity.loginField.getText().toString();
        // A login of exactly ten digits, e.g. 0612345678, gets the email_adress string appended.
        // Any other input is kept as typed.
        if (activity.login.matches("[0-9]{10}")) {
            activity.login += activity.getString(R.string.email_adress);
        }
    }
}
