/*
 * Moves on from the simple user-journey screen. It clears the FirstElectedMessage preference and
 * records a cancel-subscription tracking event. It then opens SyncFirstParamActivity if the opt-in
 * screen has not been shown, or otherwise the dashboard with a sync launch requested, and finally
 * finishes itself.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;

class UserJourneySimpleNextListener implements View.OnClickListener {

    final private UserJourneySimpleActivity activity;
    final private Bundle bundle;

    UserJourneySimpleNextListener(UserJourneySimpleActivity activity, Bundle bundle) {
        this.activity = activity;
        this.bundle = bundle;
    }

    public void onClick(View v) {
        Intent intent = null;

        //Reset the first elected message flag
        PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();
        // The flag is committed before the next screen starts, so later reads see false.
        editor.putBoolean(PreferenceKey.FirstElectedMessage, false);
        editor.commit();

        //Check whether the opt-in screen was already shown
        boolean optinShowed = PreferencesManager.getInstance().getBoolean(PreferenceKey.OptinShowed, false);

        if (intent == null) {
            TrackingManager.getInstance().trackCancelSubscription();

            if (!optinShowed) {
                intent = new Intent(activity, SyncFirstParamActivity.class);
            } else {
                //Move to dashboard if the user has already seen this
                intent = new Intent(activity, DashboardActivity.class);
                // The dashboard receives DO_LAUNCH_SYNC as true, and USER_HAS_LOGGED copied from
                // this screen's bundle, defaulting to false when the key is absent.
                intent.putExtra("DO_LAUNCH_SYNC", true);
                intent.putExtra("USER_HAS_LOGGED", bundle.getBoolean("USER_HAS_LOGGED", false));
            }
        }

        activity.startActivity(intent);

        //Finish current activity
        activity.finish();
    }
}
