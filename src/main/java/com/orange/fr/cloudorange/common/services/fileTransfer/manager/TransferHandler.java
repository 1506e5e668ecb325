/*
 * Runs the manager's telephony-listener registration on the looper it is given. An add message
 * creates a NetworkChangedListener and subscribes it to data-connection-state changes. A remove
 * message unsubscribes the stored listener and clears the field. Other codes are ignored.
 */
package com.orange.fr.cloudorange.common.services.fileTransfer.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.orange.fr.cloudorange.common.MyCo;

class TransferHandler extends Handler {

	final TransferManager manager;

	TransferHandler(TransferManager transferManager, Looper mainLooper) {
		super(mainLooper);
		manager = transferManager;
	}

	@Override
	public void handleMessage(Message msg) {
		final TelephonyManager tm = (TelephonyManager) MyCo.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
		switch (msg.what) {
			case MSG_ADD_TELEPHONY_LISTENER:
				TransferManager.logger.info("Handle", "Receive MSG_ADD_TELEPHONY_LISTENER");
				// add network listener
				manager.networkListener = manager.new NetworkChangedListener();
				// The instance stays in the manager's field so a later remove message can
				// unsubscribe that same listener.
				tm.listen(manager.networkListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
				break;
			case MSG_REMOVE_TELEPHONY_LISTENER:
				TransferManager.logger.info("Handle", "Receive MSG_REMOVE_TELEPHONY_LISTENER");
				// remove network listener
				tm.listen(manager.networkListener, PhoneStateListener.LISTEN_NONE);
				// Clearing the field lets onStop, which posts an add only while this field is
				// null, register a fresh listener later.
				manager.networkListener = null;
				break;
			default:
				break;
		}
		super.handleMessage(msg);
	}
	
	public static final int MSG_REMOVE_TELEPHONY_LISTENER     = 2002;
	public static final int MSG_ADD_TELEPHONY_LISTENER        = 2001;
}
