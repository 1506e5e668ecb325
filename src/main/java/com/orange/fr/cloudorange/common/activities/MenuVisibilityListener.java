/*
 * Auto-hide of the viewer's bars is scheduled only while the menu is closed and file info is
 * hidden; otherwise scheduling is cancelled.
 */
package com.orange.fr.cloudorange.common.activities;

import android.support.v7.app.ActionBar;

/**
 * Part of the {@link OneFileViewActivity} class
 */
class MenuVisibilityListener implements ActionBar.OnMenuVisibilityListener {
    final OneFileViewActivity activity;

    MenuVisibilityListener(OneFileViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMenuVisibilityChanged(boolean isVisible) {
        activity.scheduleAutoHide(!isVisible && !activity.isFileInfoVisible());
    }
}
