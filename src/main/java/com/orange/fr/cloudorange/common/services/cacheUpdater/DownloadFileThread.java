/*
 * Runs one background thread that takes file download requests from a priority queue and downloads
 * them one at a time through FileDownloader. LocalStorageConstraints lets a running download be
 * aborted through the cancelled flag. addOperation is called from other threads and compares each
 * request with the one in progress. A high-priority single-file view either takes over the running
 * download's observer or cancels that download and queues itself, while any other request is just
 * queued. Progress reaches the current updater through DownloadProgressForwarder.
 */
package com.orange.fr.cloudorange.common.services.cacheUpdater;

import com.orange.fr.cloudorange.common.dto.DownloadFileDto;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.FileDownloader;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * Thread to download files
 */
public class DownloadFileThread extends Thread {
	static final AppLogger logger = AppLogger.forClass(DownloadFileThread.class);
	
	private static DownloadFileThread instance = null;
	
	/**
	 * Operation being downloaded, or null when idle; addOperation may swap its updater
	 * mid-download, and the progress forwarder reads it on every update.
	 */
	DownloadFileDto currentOperation = null;
	/**
	 * Polled through LocalStorageConstraints.isCancelled; reset when each operation starts.
	 */
	boolean cancelled;
	/**
	 * No comparator is given, so DownloadFileDto's own ordering picks the next request; 1 is only
	 * the initial capacity and the queue grows as needed.
	 */
	private PriorityBlockingQueue<DownloadFileDto> queue = new PriorityBlockingQueue<DownloadFileDto>(1);
	private	DownloadConstraints constraints = new LocalStorageConstraints(this);
	
	// Singleton
    public static synchronized DownloadFileThread getInstance() {
        // Creates and names the thread without starting it; the queue is drained only after
        // start() is called on it.
        if (instance == null) {
        	instance = new DownloadFileThread();
            instance.setName("downloadFileThread");
            instance.setPriority(4);
        }
        return instance;
	}
	
    /* (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    @Override
	public void run() {
		while(true) {
			try {
				DownloadFileDto dto = queue.take();
				consumeOperation(dto);
			} 
			catch (InterruptedException e) {
				logger.error("","",e);
				return;
			}
		}
	}
    
	void consumeOperation(DownloadFileDto operation) {
		logger.info("[consume] consume operation : " + operation.idFile + " with priority : " + operation.priority);

	// Update the current being used operation.
		currentOperation = operation;
		// Reset before downloading so a cancel aimed at the previous request does not abort this
		// one.
		cancelled = false;

		DownloadProgressForwarder downloadForwarder = new DownloadProgressForwarder(this);
        DownloadFileDto.DownloadStatus status = FileDownloader.getInstance().downloadFile(operation.idFile, downloadForwarder,  constraints);
		// The updater is read only after downloadFile returns, so an observer attached by
		// addOperation during the download still gets onFinished with the final status.
		if(currentOperation.updater != null) {
			currentOperation.updater.onFinished(currentOperation.idFile, status);
		}
		currentOperation = null;
	}
	
	/**
     * Add a download operation in the stack.
     *
     * @param operation the operation
     */
    public synchronized void addOperation(DownloadFileDto operation) {
    	
		logger.info("[addDownloadFileOperationInternal] Add operation :" + operation + " (obs : " + operation.updater + ")");
		logger.info("[addDownloadFileOperationInternal] Current operation :" + currentOperation);
		
		if(currentOperation != null 
				&& operation.idFile != null 
				&& operation.idFile.equals(currentOperation.idFile)
				&& operation.priority == DownloadFileDto.DownloadPriority.HIGH
				&& operation.type == DownloadFileDto.DownloadType.SINGLE_FILE_VIEW) {
			
			if(operation.isCancelExistingDownloading()){
				logger.debug("addDownloadFileOperationInternal", "Download already running, cancel it and relaunch it " + currentOperation.idFile);
				
				// The running download stops once FileDownloader sees isCancelled, and the new
				// request is queued to fetch the same file again.
				cancelled = true;
				queue.add(operation);
				
			}
			else {
				// Keeps the running download going and points its progress and completion
				// callbacks at the new caller.
				currentOperation.updater = operation.updater;
				currentOperation.priority = operation.priority;
				
				logger.info("[addDownloadFileOperationInternal] Download already running, change obs. File : " + currentOperation.idFile);
			}
		}
		else if(currentOperation != null && operation.priority == DownloadFileDto.DownloadPriority.HIGH 
				&& operation.type == DownloadFileDto.DownloadType.SINGLE_FILE_VIEW){
			
			if (operation.idFile != null && operation.idFile.equals(currentOperation.idFile)) 
				logger.info("[addDownloadFileOperationInternal] Added and current operations are save => do nothing !");
		
			else {
				// A high-priority view of another file preempts the running download: it is
				// cancelled and the new request is queued.
				logger.info("[addDownloadFileOperationInternal] Cancel download file : " + currentOperation.idFile);
				cancelled = true;

				logger.info("[addDownloadFileOperationInternal] Add download file : " + operation.idFile);
				queue.add(operation);
			}
		}
		else {
			logger.info("[addDownloadFileOperationInternal] Add download file : " + operation.idFile);
			queue.add(operation);			
		}

		logger.info("[addDownloadFileOperationInternal] number of items in the queue :" + queue.size());
	}
    
    /**
     * Clear.
     */
    public void clear() {
    	logger.debug("clear", "Clear download queue");
    	queue.clear();
    	cancelled = true;
    }
    
    /**
     * Remove queued operations of the given type.
     *
     * @param type the type
     */
    public void removeOperationsByView(DownloadFileDto.DownloadType type) {
		// PriorityBlockingQueue iterates over a snapshot, so removing entries inside this loop
		// does not throw ConcurrentModificationException.
		for (DownloadFileDto download : queue) {
			if (download.type == type) {
				queue.remove(download);				
			}
		}
	}
}
