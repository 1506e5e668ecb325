/*
 * Runs one background thread that takes folder download requests from a priority queue and hands
 * each one to PathUpdater.updatePath in turn. Unlike DownloadFileThread, getInstance starts the
 * thread itself. The loop catches every Throwable and keeps going, so a failing request does not
 * stop later ones.
 */
package com.orange.fr.cloudorange.common.services.cacheUpdater;

import com.orange.fr.cloudorange.common.dto.DownloadFolderDto;
import com.orange.fr.cloudorange.common.services.cacheUpdater.path.PathUpdater;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * Thread consuming folder download operations
 */
public class DownloadThread extends Thread {

	private static final AppLogger logger = AppLogger.forClass(DownloadThread.class);
	private static DownloadThread instance = null;
	/**
	 * Ordering comes from DownloadFolderDto itself; 1 is only the initial capacity.
	 */
	private PriorityBlockingQueue<DownloadFolderDto> queue = new PriorityBlockingQueue<DownloadFolderDto>(1);

	// Singleton
	public static DownloadThread getInstance() {
		if (instance == null) {
			instance = new DownloadThread();
			instance.setName("downloadThread");
			instance.setPriority(4);
			instance.start();
		}
		return instance;
	}

	public void clear() {
		logger.info("[clear] Clear download queue");
		queue.clear();
	}

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		while (true) {
			try {
				if(this.queue != null){		
					DownloadFolderDto dto = queue.take();
					consumeOperation(dto);
				}
			}
			catch (Throwable t) {
				logger.error("","",t);
			}
		}
	}

	void consumeOperation(DownloadFolderDto operation) {
		logger.info("[consume] consume operation :" + operation + " in thread ID "+Thread.currentThread().getId());
		PathUpdater.getInstance().updatePath(operation);
	}

	public void addOperation(DownloadFolderDto operation) {

		// A request flagged isBrowseFSecure first drops every pending folder request, leaving
		// itself as the only one waiting; the one in progress is not stopped.
		if(operation.isBrowseFSecure()){
			// clear download folder tasks list
			queue.clear();
		}

		logger.info("[addDownloadOperation] add operation :" + operation);
		queue.add(operation);
		logger.info("[addDownloadOperation] number of items in the queue :" + queue.size());
	}

}
