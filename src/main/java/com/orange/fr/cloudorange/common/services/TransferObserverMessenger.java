/*
 * Forwards transfer progress and reset events to a remote client as messages 1 and 2 through the
 * reply messenger of the message that registered it. TransferObserverHandler decodes these on the
 * client side.
 */
package com.orange.fr.cloudorange.common.services;

import android.os.Message;
import android.os.RemoteException;

import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.services.fileTransfer.ProgressListener;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

public class TransferObserverMessenger implements ProgressListener {

	private static final AppLogger logger = AppLogger.forClass(TransferObserverMessenger.class);

	protected Message replyMessage = null;

	public TransferObserverMessenger(Message msg) {
		// Copying the message keeps replyTo after the Looper recycles the original message.
		this.replyMessage = Message.obtain(msg);
	}

	@Override
	public void onProgress(TransferCategory action, long size, long totalSize) {
		if (replyMessage.replyTo != null) {
			Message msg = Message.obtain();
			msg.what = 1;
			msg.getData().putSerializable("action", action);
			msg.getData().putLong("size", size);
			msg.getData().putLong("totalSize", totalSize);
			try {
				// A failed send is logged and the transfer goes on.
				replyMessage.replyTo.send(msg);
			} catch (RemoteException e) {
				logger.error("", "", e);
			}
		}
	}

	@Override
	public void onReset() {
		if (replyMessage.replyTo != null) {
			Message msg = Message.obtain();
			msg.what = 2;
			try {
				replyMessage.replyTo.send(msg);
			} catch (RemoteException e) {
				logger.error("","",e);
			}
		}
	}
}
