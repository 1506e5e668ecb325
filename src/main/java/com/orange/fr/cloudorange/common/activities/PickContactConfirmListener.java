/*
 * Confirm button: returns selectedContacts under the "dataBundle" extra with RESULT_OK and closes
 * the picker; setResult must come before finish for the caller to receive it.
 */
package com.orange.fr.cloudorange.common.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

class PickContactConfirmListener implements View.OnClickListener {
    final PickContactActivity activity;

    PickContactConfirmListener(PickContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent data = new Intent();
        data.putParcelableArrayListExtra("dataBundle", activity.selectedContacts);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}
