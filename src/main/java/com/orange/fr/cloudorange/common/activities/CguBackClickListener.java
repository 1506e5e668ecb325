/*
 * Click listener that routes a view click to the activity's onBackPressed, so it gets the same
 * handling as the system back action.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;

class CguBackClickListener implements View.OnClickListener {

    final private CGUOrLegalInformationActivity activity;

    CguBackClickListener(CGUOrLegalInformationActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.onBackPressed();
    }
}
