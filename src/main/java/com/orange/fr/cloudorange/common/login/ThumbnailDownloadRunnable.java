/*
 * Downloads one thumbnail and, if it is the last of a batch, announces that all are done. It
 * shares ThumbnailDownloader.queuedCount with the code that queues the runnables. Each run
 * decrements the counter once after its download, and the run that brings it to zero broadcasts
 * THUMBNAILS_DOWNLOAD_FINISHED.
 */
package com.orange.fr.cloudorange.common.login;

import com.orange.fr.cloudorange.common.dto.DownloadThumbnailDto;
import com.orange.fr.cloudorange.common.model.EventType;
import com.orange.fr.cloudorange.common.services.cacheUpdater.path.ThumbnailDownloader;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.FileDownloader;

/**
 * Runnable that loads a thumbnail
 */
public class ThumbnailDownloadRunnable implements Runnable {
    private static final AppLogger logger = AppLogger.forClass(ThumbnailDownloadRunnable.class);

    protected String fileId;

    /**
     * Only the file id is kept from the dto.
     */
    public ThumbnailDownloadRunnable(DownloadThumbnailDto dto) {
        fileId = dto.getIdFile();
    }

    @Override
    public void run() {
        logger.debug("starting thmb download file id:" + this.fileId);
        FileDownloader.getInstance().downloadThumbnail(fileId);
        logger.debug("download finished file id:" + this.fileId);
        // decrementAndGet is atomic, so two finishing runs cannot both read the same value. The
        // counter must be raised once per queued runnable for zero to mean the batch is finished.
        if (ThumbnailDownloader.queuedCount.decrementAndGet() == 0){
            // Terminated
            logger.info("run", "No more thumbnails to download => send THUMBNAILS_DOWNLOAD_FINISHED");
            TopicMessage checkTopicMessage = new TopicMessage("notification", new TopicPayload(null, EventType.THUMBNAILS_DOWNLOAD_FINISHED));
            TopicBroadcaster.getInstance().broadcastMessage(checkTopicMessage);
        }
    }
}
