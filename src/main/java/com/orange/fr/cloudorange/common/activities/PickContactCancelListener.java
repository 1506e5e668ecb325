/*
 * Cancel button: finishes the contact picker with RESULT_CANCELED and no data, so the caller gets
 * no selected contacts.
 */
package com.orange.fr.cloudorange.common.activities;

import android.app.Activity;
import android.view.View;

class PickContactCancelListener implements View.OnClickListener {
    final PickContactActivity activity;

    PickContactCancelListener(PickContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
