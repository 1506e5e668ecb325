/*
 * Redirects a click on the view it is attached to into the login screen's validate button, so both
 * trigger the handler of that button through performClick.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;

/**
 * On click, forwards to the connect button
 *
 */
class ForwardClickListener implements View.OnClickListener {

    final LoginActivity activity;

    ForwardClickListener(LoginActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.validateButton.performClick();
    }
}
