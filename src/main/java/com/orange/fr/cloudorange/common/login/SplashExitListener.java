/*
 * Dialog click handler that exits the splash screen by finishing the SplashscreenActivity,
 * whichever dialog or button raised the click.
 */
package com.orange.fr.cloudorange.common.login;

import android.content.DialogInterface;

import com.orange.fr.cloudorange.common.activities.SplashscreenActivity;

class SplashExitListener implements DialogInterface.OnClickListener {

    final SplashscreenActivity activity;
    final InitTask parent;

    SplashExitListener(InitTask parent, SplashscreenActivity activity) {
        this.parent = parent;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
