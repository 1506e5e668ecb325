/*
 * Restyles the sort popup's two buttons when the dialog is shown, giving both white text and the
 * same selector background taken from the activity's resources.
 */
package com.orange.fr.cloudorange.common.support;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.Button;

import com.orange.fr.cloudorange.R;

class ShowListener implements DialogInterface.OnShowListener {

    final SortManager manager;
    final Activity activity;

    ShowListener(final SortManager manager,
                 final Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onShow(final DialogInterface dialog) {

        // The dialog's buttons exist only once it is shown, which is why styling happens here; the
        // cast requires the dialog to be an AlertDialog.
        final Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
        final Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

        // Buttons text color
        positiveButton.setTextColor(activity.getResources().getColor(R.color.white));
        negativeButton.setTextColor(activity.getResources().getColor(R.color.white));

        // Buttons background
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // setBackgroundDrawable is kept for versions below API 16, where setBackground does
            // not exist.
            positiveButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.selector_button_sort_popup));
            negativeButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.selector_button_sort_popup));
        } else {
            positiveButton.setBackground(activity.getResources().getDrawable(R.drawable.selector_button_sort_popup));
            negativeButton.setBackground(activity.getResources().getDrawable(R.drawable.selector_button_sort_popup));
        }

        // Forces a redraw so the new colors and backgrounds appear at once.
        negativeButton.invalidate();
        positiveButton.invalidate();
    }
}
