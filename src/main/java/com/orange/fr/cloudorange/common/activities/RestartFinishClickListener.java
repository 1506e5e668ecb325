/*
 * Dialog button that just closes the restart screen, whichever button was pressed.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.DialogInterface;

class RestartFinishClickListener implements DialogInterface.OnClickListener {
    final RestartActivity activity;

    RestartFinishClickListener(RestartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.finish();
    }
}
