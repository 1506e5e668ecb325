/*
 * Click handler that, when refresh is set, records a get-more-storage tracking event and then
 * starts the stored intent from the given activity with a right-push transition. Any exception
 * from these steps is caught and logged through the activity's LOG, so a failed launch never
 * leaves onClick.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.Intent;
import android.view.View;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.support.TrackingManager;

/**
 * OnClickListener for connexion activities Intent
 *
 * @see AccountInformationActivity
 */
class AccountIntentClickListener implements View.OnClickListener {
    final AccountInformationActivity activity;
    final boolean refresh;
    final Intent intent;

    AccountIntentClickListener(AccountInformationActivity activity, boolean refresh, Intent intent) {
        this.activity = activity;
        this.refresh = refresh;
        this.intent = intent;
    }

    @Override
    public void onClick(View v) {
        try {
            if (refresh) {
                TrackingManager.getInstance().trackGetMoreStorage();
            }
            activity.startActivity(this.intent);
            // overridePendingTransition must come after startActivity to apply to this launch.
            activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        } catch (Exception e) {
            AccountInformationActivity.LOG.error("onResume", "", e);
        }
    }
}
