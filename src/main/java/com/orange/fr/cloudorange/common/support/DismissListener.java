/*
 * Clears the SortManager's sort state whenever the sort popup is dismissed, with no tracking;
 * dismissal also follows button clicks, so clearing can repeat harmlessly.
 */
package com.orange.fr.cloudorange.common.support;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnDismissListener {

    final SortManager manager;

    DismissListener(final SortManager manager) {
        this.manager = manager;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Sort is clear on dismiss.
        manager.clearSortSettings();
    }
}
