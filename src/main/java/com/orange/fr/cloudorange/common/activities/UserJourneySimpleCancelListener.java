/*
 * Cancel click handler that logs the user out through SessionManager with the UserJourneyCancelled
 * reason, then finishes the journey screen.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;

import com.orange.fr.cloudorange.common.model.RedirectError;
import com.orange.fr.cloudorange.common.support.SessionManager;

class UserJourneySimpleCancelListener implements View.OnClickListener {

    final private UserJourneySimpleActivity activity;

    UserJourneySimpleCancelListener(UserJourneySimpleActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        // Logout comes first, so the session is ended before the screen goes away.
        SessionManager.getInstance().logout(RedirectError.UserJourneyCancelled);
        activity.finish();
    }
}
