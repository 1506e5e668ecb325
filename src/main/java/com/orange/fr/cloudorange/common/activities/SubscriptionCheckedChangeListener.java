/*
 * Keeps the subscription screen's validate button enabled exactly while the watched checkbox is
 * checked, so the user cannot validate before ticking it.
 */
package com.orange.fr.cloudorange.common.activities;

import android.widget.CompoundButton;

class SubscriptionCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    final SubscriptionActivity activity;

    SubscriptionCheckedChangeListener(SubscriptionActivity p_activity) {
        activity = p_activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.validButton.setEnabled(isChecked);
    }
}
