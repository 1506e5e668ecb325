/*
 * On a click, retries one synchronisation row through requestPermissionAndStart, the same path
 * SyncItemClickListener takes for listed, Sms or non-context rows.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;

class SyncRetryClickListener implements View.OnClickListener {
    final SyncActivity.SyncItemView holder;

    SyncRetryClickListener(SyncActivity.SyncItemView p_holder) {
        holder = p_holder;
    }

    @Override
    public void onClick(View v) {
        holder.requestPermissionAndStart();
    }
}
