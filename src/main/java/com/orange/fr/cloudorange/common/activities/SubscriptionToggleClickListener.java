/*
 * Flips the activity's cguChecked flag on each click and pushes the new value to the checkbox,
 * keeping the field and the widget in agreement.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;

class SubscriptionToggleClickListener implements View.OnClickListener {
    final SubscriptionActivity activity;

    SubscriptionToggleClickListener(SubscriptionActivity p_activity) {
        activity = p_activity;
    }

    @Override
    public void onClick(View v) {
        // Toggle the checkbox state
        activity.cguChecked = !activity.cguChecked;
        activity.cguCheckBox.setChecked(activity.cguChecked);
    }
}
