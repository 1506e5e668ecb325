/*
 * Builds the network offer information off the calling thread and publishes it as a long toast
 * through CloudUtils.
 */
package com.orange.fr.cloudorange.common.utilities;

import android.widget.Toast;

final class NetworkInfoThread extends Thread {
    @Override
    public void run() {
        CharSequence text = DebugUtils.buildNetworkOfferInfo();
        CloudUtils.showToastMessage("** Read Network infos **\n"+text, Toast.LENGTH_LONG);
    }
}
