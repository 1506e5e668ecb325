/*
 * Runs on the looper it is given, which OfflineDownloadThread sets to the main looper. On the
 * owner's two message codes it adds or removes the owner's NetworkChangedListener with
 * TelephonyManager. Creating the listener here gives it a looper for its callbacks, which the
 * plain worker thread never prepares.
 */
package com.orange.fr.cloudorange.common.services.cacheUpdater;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.orange.fr.cloudorange.common.MyCo;

class TelephonyHandler extends Handler {
	final OfflineDownloadThread owner;
	
	TelephonyHandler(OfflineDownloadThread owner, Looper looper) {
		super(looper);
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		TelephonyManager telephonyManager = (TelephonyManager) MyCo.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
		switch (msg.what) {
			case OfflineDownloadThread.MSG_ADD_TELEPHONY_LISTENER: {
				OfflineDownloadThread.logger.info("Handle", "Receive MSG_ADD_TELEPHONY_LISTENER");
				owner.networkListener = owner.new NetworkChangedListener();
				// listen for data connection state changes
		        telephonyManager.listen(owner.networkListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		        break;
			}
			case OfflineDownloadThread.MSG_REMOVE_TELEPHONY_LISTENER: {
				OfflineDownloadThread.logger.info("Handle","Receive MSG_REMOVE_TELEPHONY_LISTENER"); //$NON-NLS-1$
		        telephonyManager.listen(owner.networkListener, PhoneStateListener.LISTEN_NONE);
				owner.networkListener = null;
		        break;
			}
		}
	
		// Any other message code only reaches the base Handler call.
		super.handleMessage(msg);
	}
}
