/*
 * Stores the debug network connection type picked in a dialog, then refreshes the network info.
 */
package com.orange.fr.cloudorange.common.utilities;

import android.content.DialogInterface;

import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.support.NetworkLimitationManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager;

final class NetworkTypeListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which indexes NetworkType.values(), so the dialog items must follow the enum's
        // declaration order; the constant's name is committed before the dialog closes and
        // startNetworkInfoTask runs.
        PreferencesManager.getInstance().edit()
                .putString(PreferenceKey.DebugNetworkConnectionType,
                        NetworkLimitationManager.NetworkType.values()[which].name()).commit();
        dialog.dismiss();
        DebugUtils.startNetworkInfoTask();
    }
}
