/*
 * Handles the trash screen's cancel button. It restores the activity's controls first, then
 * finishes the action mode if one is open; when actionMode is null, only the controls change.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;

class TrashActivityCancelClickListener implements View.OnClickListener {
    final TrashActivity activity;

    TrashActivityCancelClickListener(final TrashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        // annulation de la selection
        activity.onShowControls();
        if (activity.actionMode != null) {
            activity.actionMode.finish();
        }
    }
}
