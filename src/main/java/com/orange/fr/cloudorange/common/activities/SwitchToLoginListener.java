/*
 * Moves from the implicit login screen to the full login screen, passing on the callback class.
 * With explicitLogin set, the login screen is started for a result with request code 12, and this
 * screen stays open. Otherwise the login screen slides up over this one, which then finishes.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.Intent;
import android.view.View;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.support.TrackingManager;

/**
 * Switch to the login activity
 * 
 *
 */
class SwitchToLoginListener implements View.OnClickListener {

    final LoginImplicitActivity activity;

    SwitchToLoginListener(LoginImplicitActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TrackingManager.getInstance().trackChangeAccount();
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("intentCallBackId", activity.callbackClass);

        if (activity.explicitLogin) {
            activity.startActivityForResult(intent, 12);
        } else {
            activity.startActivity(intent);
            // Open animation
            activity.overridePendingTransition(R.anim.push_up_in, R.anim.none);
            activity.finish();
        }
    }
}
