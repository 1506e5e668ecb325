/*
 * Discover button on the presentation screen: records a discovery event, opens DiscoverActivity
 * and finishes the presentation so it is not left beneath.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.Intent;
import android.view.View;

import com.orange.fr.cloudorange.common.support.TrackingManager;

class PresentationDiscoverClickListener implements View.OnClickListener {

    final PresentationActivity activity;

    public PresentationDiscoverClickListener(PresentationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TrackingManager.getInstance().trackServiceDiscovery();
        Intent intent = new Intent(this.activity, DiscoverActivity.class);
        this.activity.startActivity(intent);
        this.activity.finish();

    }
}
