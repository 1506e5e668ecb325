/*
 * Sends the share when its menu item is tapped, and returns true to mark the click as consumed so
 * no other handling runs.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.MenuItem;

class ShareMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
    final ShareActivity activity;

    ShareMenuItemClickListener(ShareActivity p_activity) {
        activity = p_activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        activity.sendShare();
        return true;
    }
}
