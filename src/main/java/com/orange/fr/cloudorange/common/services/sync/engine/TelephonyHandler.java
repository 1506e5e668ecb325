/*
 * Handler on the given Looper that registers or unregisters the owner's data-connection listener
 * with TelephonyManager on message codes 2001 and 2002. Doing this inside handleMessage keeps both
 * listen calls, and the creation of the listener, on that looper's thread.
 */
package com.orange.fr.cloudorange.common.services.sync.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.orange.fr.cloudorange.common.MyCo;

class TelephonyHandler extends Handler {

    final SynchroManager owner;

    TelephonyHandler(SynchroManager synchroManager, Looper looper) {
        super(looper);
        this.owner = synchroManager;
    }

    @Override
    public void handleMessage(Message inputMessage) {

        TelephonyManager telephonyManager = (TelephonyManager) MyCo.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);

        switch (inputMessage.what) {
            // MSG_ADD_TELEPHONY_LISTENER
            case 2001:
                SynchroManager.log.error("Handle", "Receive MSG_ADD_TELEPHONY_LISTENER");

                // Create telephony listener
                owner.networkListener = owner. new SynchroNetworkChangedListener();

                // Add telephony listener
                telephonyManager.listen(owner.networkListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
                // The new listener is kept in the owner's shared networkListener field so the 2002
                // case can unregister that same object.
                break;

            // MSG_REMOVE_TELEPHONY_LISTENER
            case 2002:
                SynchroManager.log.error("Handle", "Receive MSG_REMOVE_TELEPHONY_LISTENER");

                // Remove telephony listener
                telephonyManager.listen(owner.networkListener, PhoneStateListener.LISTEN_NONE);
                owner.networkListener = null;
                break;
        }

        // Codes other than 2001 and 2002 fall through to the base handler without any telephony
        // change.
        super.handleMessage(inputMessage);
    }
}
