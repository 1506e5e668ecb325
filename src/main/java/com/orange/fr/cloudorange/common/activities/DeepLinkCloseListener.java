/*
 * Dialog button listener that finishes the deep-link activity whichever button is clicked, since
 * the button index is ignored.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.DialogInterface;

class DeepLinkCloseListener implements DialogInterface.OnClickListener {

    final private DeepLinkActivity activity;

    DeepLinkCloseListener(DeepLinkActivity activity) {
        this.activity =activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.activity.finish();
    }
}
