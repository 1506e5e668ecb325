/*
 * Click handler that closes the eligible-terms screen by finishing its activity, with no tracking
 * and no result set.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;

class UserJourneyEligibleCguCloseListener implements View.OnClickListener {

    final private UserJourneyEligibleCGUActivity activity;

    UserJourneyEligibleCguCloseListener(UserJourneyEligibleCGUActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.finish();
    }
}
