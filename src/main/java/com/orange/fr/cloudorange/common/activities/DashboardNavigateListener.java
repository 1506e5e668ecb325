/*
 * Click handler that starts a prebuilt intent from the dashboard with a push-right transition.
 * Before that, it records a tracking event when the link is flagged as get-more-storage or
 * upgrade-account.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.Intent;
import android.view.View;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.support.TrackingManager;

class DashboardNavigateListener implements View.OnClickListener {

    final private DashboardActivity activity;

    final private boolean upgradeAccount;
    final private boolean getMoreStorage;
    final private Intent intent;

    /**
     * The constructor takes getMoreStorage before upgradeAccount, the reverse of the field order.
     */
    DashboardNavigateListener(DashboardActivity activity, boolean getMoreStorage, boolean upgradeAccount, Intent intent) {
        this.activity = activity;

        this.getMoreStorage = getMoreStorage;
        this.upgradeAccount = upgradeAccount;
        this.intent = intent;
    }

    @Override
    public void onClick(View v) {
        try {
            // The flags are checked in order, so getMoreStorage wins when both are true, and
            // nothing is tracked when neither is.
            if (getMoreStorage) {
                TrackingManager.getInstance().trackGetMoreStorage();
            } else if (upgradeAccount) {
                TrackingManager.getInstance().trackUpgradeAccount();
            }

            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        } catch (Exception e) {
            DashboardActivity.LOG.error("onClick", "", e);
        }
    }
}
