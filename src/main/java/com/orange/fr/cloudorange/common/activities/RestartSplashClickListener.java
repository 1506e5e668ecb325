/*
 * Dialog button that opens SplashscreenActivity and then finishes the restart screen, so it is not
 * left beneath the splash.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.DialogInterface;
import android.content.Intent;

class RestartSplashClickListener implements DialogInterface.OnClickListener {
    final RestartActivity activity;

    RestartSplashClickListener(RestartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(this.activity, SplashscreenActivity.class);
        this.activity.startActivity(intent);
        this.activity.finish();

    }
}
