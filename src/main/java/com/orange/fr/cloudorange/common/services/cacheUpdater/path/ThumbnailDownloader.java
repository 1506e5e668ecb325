/*
 * Queues thumbnail downloads on a fixed pool of five threads. Each job is a
 * ThumbnailDownloadRunnable built from a DownloadThumbnailDto. downloadThumbnail skips null
 * requests and files that CacheManager already reports as downloaded. clear drops pending and
 * running work by shutting the pool down and starting a fresh one. queuedCount is static, so all
 * instances share it; it is raised once per accepted request and reset to zero on clear.
 */
package com.orange.fr.cloudorange.common.services.cacheUpdater.path;

import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dto.DownloadThumbnailDto;
import com.orange.fr.cloudorange.common.login.ThumbnailDownloadRunnable;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Task responsible to preload thumbnails
 * In fact, the download is doing by {@link ThumbnailDownloadRunnable}
 */
public class ThumbnailDownloader {
    private static final AppLogger logger = AppLogger.forClass(ThumbnailDownloader.class);
    /**
     * Public and static, so other classes can read or change it; this class only adds to it and
     * resets it.
     */
    public static final AtomicInteger queuedCount = new AtomicInteger(0);

    private static ThumbnailDownloader instance = null;

    private ExecutorService executor;

    /**
     * Synchronized so two threads calling at once cannot each create an instance.
     */
    public static synchronized ThumbnailDownloader getInstance(){
        if (instance == null) {
            instance = new ThumbnailDownloader();
        }

        return instance;
    }

    public ThumbnailDownloader(){
        executor = Executors.newFixedThreadPool(5);
    }

    /**
     * Cancel all download
     */
    public void clear(){
        logger.debug("clear","Clear download queue");
        queuedCount.set(0);
        // shutdownNow interrupts running jobs and discards queued ones, and a pool that has been
        // shut down cannot take new work, so a new pool replaces it.
        executor.shutdownNow();
        executor = Executors.newFixedThreadPool(5);
    }

    /**
     * Add a {@link DownloadThumbnailDto} operation to the waiting download queue
     * @param threadDto the operation to do
     * @return true unless the operation is null or the thumbnail is already downloaded
     */
    public boolean downloadThumbnail(DownloadThumbnailDto threadDto){
        boolean saved = false;

        if (threadDto == null){
            logger.error("downloadThumbnail",  "Operation is null");
        } else if (CacheManager.getInstance().isThumbnailDownloaded(threadDto.getIdFile())){
            logger.info("downloadThumbnail", "Thumnail is already downloaded : " + threadDto);
        } else {
            queuedCount.addAndGet(1);
            try {
                executor.execute(new ThumbnailDownloadRunnable(threadDto));
            } catch (RejectedExecutionException e){
                logger.error("downloadThumbnail", "Download rejected => retry");
                // Retries by calling itself, which checks the cache again and submits to whatever
                // executor the field holds at that moment.
                downloadThumbnail(threadDto);
            } catch (Exception e){
                logger.error("downloadThumbnail", "Error while add download operation", e);
            }
            saved = true;
        }

        return saved;
    }
}
