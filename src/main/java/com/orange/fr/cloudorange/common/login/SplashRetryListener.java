/*
 * Dialog click handler that retries by calling the splash activity's onRefresh on any button
 * press, keeping that activity open.
 */
package com.orange.fr.cloudorange.common.login;

import android.content.DialogInterface;

import com.orange.fr.cloudorange.common.activities.SplashscreenActivity;

class SplashRetryListener implements DialogInterface.OnClickListener {

    final SplashscreenActivity activity;
    final InitTask parent;

    SplashRetryListener(InitTask parent, SplashscreenActivity activity) {
        this.parent = parent;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.onRefresh();
    }
}
