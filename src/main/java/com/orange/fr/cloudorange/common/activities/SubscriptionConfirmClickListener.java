/*
 * On a click, tells the subscription activity that subscribing succeeded and then shows the
 * confirmation popup. The success step runs first, so the popup appears after the activity's own
 * handling.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;

import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType;

class SubscriptionConfirmClickListener implements View.OnClickListener {

    final SubscriptionActivity activity;

    SubscriptionConfirmClickListener(SubscriptionActivity p_activity) {
        activity = p_activity;
    }

    @Override
    public void onClick(View v) {
        activity.onSubscriptionSuccess();
        PopupManager.getInstance().showPopup(activity, PopupType.CONFIRM_SUBSCRIPTION);
    }
}
