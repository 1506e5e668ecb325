/*
 * Toggles the login field's account dropdown on each click, opening it when closed and closing it
 * when open; every click is first reported to the tracking singleton.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;

import com.orange.fr.cloudorange.common.support.TrackingManager;

/**
 * When the "other account" menu is clicked
 *
 */
class AccountDropdownListener implements View.OnClickListener {
    final LoginActivity activity;

    AccountDropdownListener(LoginActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void onClick(View arg0) {
        TrackingManager.getInstance().trackSelectOtherAccount();

        // Checks the popup state at click time, so two clicks in a row open and then close the
        // list.
        if (activity.loginField.isPopupShowing()) {
            activity.loginField.dismissDropDown();
        } else {
            activity.loginField.showDropDown();
        }
    }
}
