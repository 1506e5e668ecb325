/*
 * Reacts to the synchronisation switch. It flips the activity's hasLocalItems flag and applies the
 * new checked state through setSynchroEnabled. It then passes that state to the activity's
 * listener, but only if one is set.
 */
package com.orange.fr.cloudorange.common.activities;

import android.widget.CompoundButton;

class SyncParamActivityCheckListener implements CompoundButton.OnCheckedChangeListener {
    final SyncParamActivity activity;

    SyncParamActivityCheckListener(final SyncParamActivity activity) {
        this.activity = activity;
    }

    @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    activity.hasLocalItems = !activity.hasLocalItems;
                    activity.setSynchroEnabled(isChecked);

                    if (activity.listener != null) {
                        activity.listener.onSynchroChanged(isChecked);
                    }
                }
            }
