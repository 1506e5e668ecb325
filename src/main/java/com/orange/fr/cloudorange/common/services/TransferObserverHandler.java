/*
 * Replays transfer progress (code 1) and reset (code 2) messages, as sent by
 * TransferObserverMessenger, on a local ProgressListener. The bundle keys read here match the ones
 * that sender writes.
 */
package com.orange.fr.cloudorange.common.services;

import android.os.Handler;
import android.os.Message;

import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.services.fileTransfer.ProgressListener;

/**
 * Class handling observer messages
 */
public class TransferObserverHandler extends Handler {

	private ProgressListener observer;

	public TransferObserverHandler(ProgressListener observer) {
		this.observer = observer;
	}

	@Override
	public void handleMessage(Message msg) {
		TransferCategory action;
		long size;
		long totalSize;

		switch (msg.what) {
		case 1:
			if (observer != null) {
				action = (TransferCategory) msg.getData().getSerializable("action");
				size = msg.getData().getLong("size");
				totalSize = msg.getData().getLong("totalSize");
				observer.onProgress(action, size, totalSize);
			}
			break;

		case 2:
			if (observer != null) {
				observer.onReset();
				// After a reset the listener is dropped, so later progress messages for this
				// handler are ignored.
				observer = null; 
			}
			break;

		default:
			super.handleMessage(msg);
		}
	}
}
