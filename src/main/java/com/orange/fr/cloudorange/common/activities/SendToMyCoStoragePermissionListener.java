/*
 * Dialog button that continues once storage access is granted: with every permission in
 * storageAccessPermissions held it calls onShowControls, otherwise it requests them with code 7.
 * That code must match the one the activity checks in its permission result callback.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.Context;
import android.content.DialogInterface;

import com.orange.fr.cloudorange.common.utilities.PermissionUtils;

class SendToMyCoStoragePermissionListener implements DialogInterface.OnClickListener {
    final SendToMyCoActivity activity;

    SendToMyCoStoragePermissionListener(SendToMyCoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (PermissionUtils.hasAllPermissions((Context) this.activity, PermissionUtils.storageAccessPermissions)) {
            this.activity.onShowControls();
        } else {
            PermissionUtils.requestPermissions(this.activity, PermissionUtils.storageAccessPermissions, 7);
        }
    }
}
