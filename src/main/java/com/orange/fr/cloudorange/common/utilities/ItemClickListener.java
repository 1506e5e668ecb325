/*
 * Handles a pick from a list dialog: it stores the chosen string as the user's network offer
 * option, closes the dialog, then starts the network info task.
 */
package com.orange.fr.cloudorange.common.utilities;

import android.content.DialogInterface;

final class ItemClickListener implements DialogInterface.OnClickListener {

    final String[] items;

    ItemClickListener(String[] list){
        items = list;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        DebugUtils.setUserNetworkOfferOption(items[item]);
        dialog.dismiss();
        DebugUtils.startNetworkInfoTask();
    }
}
