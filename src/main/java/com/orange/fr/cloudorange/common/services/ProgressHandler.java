/*
 * Receives progress and completion messages (codes 5 and 6) sent by FileOperationObserverMessenger
 * and replays them on a local DownloadProgressListener. The handler runs on the given looper, or
 * on the creating thread's looper if none is given.
 */
package com.orange.fr.cloudorange.common.services;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.orange.fr.cloudorange.common.dto.DownloadFileDto;
import com.orange.fr.cloudorange.common.services.cacheUpdater.DownloadProgressListener;

public class ProgressHandler extends Handler {

	protected DownloadProgressListener observer = null;

	public ProgressHandler(Looper looper, DownloadProgressListener observer) {
		super(looper);
		this.observer = observer;
	}

	public ProgressHandler(DownloadProgressListener observer) {
		this.observer = observer;
	}


	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 5:
				if (observer != null) {
					observer.onProgress(msg.getData().getLong("size"),
							msg.getData().getLong("totalSize"));
				}
				break;

			case 6:
				if (observer != null) {
					observer.onFinished(msg.getData().getString("idFile"),
							DownloadFileDto.DownloadStatus.valueOf(msg.getData().getString("b")));
					// Dropping the listener after the finish callback makes any later messages to
					// this handler do nothing.
					observer = null;
				}
				break;

			default:
				super.handleMessage(msg);
		}
	}
}
