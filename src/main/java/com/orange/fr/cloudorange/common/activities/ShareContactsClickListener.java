/*
 * On a click, opens the contact picker if read access to contacts is already granted. Otherwise it
 * asks for the whole contacts permission group under request code 2 and does not pick.
 */
package com.orange.fr.cloudorange.common.activities;

import android.Manifest;
import android.view.View;

import com.orange.fr.cloudorange.common.utilities.PermissionUtils;

class ShareContactsClickListener implements View.OnClickListener {
    final ShareActivity activity;

    ShareContactsClickListener(ShareActivity p_activity) {
        activity = p_activity;
    }

    @Override
    public void onClick(View view) {
        // Check for required permission
        boolean hasContactPermission = PermissionUtils.hasPermission(activity, Manifest.permission.READ_CONTACTS);
        if (hasContactPermission) {
            activity.pickContacts();
        } else {
            PermissionUtils.requestPermissions(activity, PermissionUtils.contactsPermissions, 2);
        }
    }
}
