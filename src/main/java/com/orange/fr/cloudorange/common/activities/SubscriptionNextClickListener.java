/*
 * On a click, advances the subscription activity by calling onProceed and then onShowControls, in
 * that order.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;

class SubscriptionNextClickListener implements View.OnClickListener {

    final SubscriptionActivity activity;

    SubscriptionNextClickListener(SubscriptionActivity p_activity) {
        activity = p_activity;
    }

    @Override
    public void onClick(View v) {
        activity.onProceed();
        activity.onShowControls();
    }
}
