/*
 * Routes numbered download commands from the service's message queue to background workers. Single
 * files go to the shared DownloadFileThread queue, thumbnails to ThumbnailDownloader and folders
 * to DownloadThread. Other codes start the offline download, connect TopicBroadcaster to the
 * sender, or clear the StorageUtils base path cache. Command arguments are read from the message's
 * data bundle under fixed keys. When the sender supplies a replyTo messenger, a
 * FileOperationObserverMessenger is attached to the file request so progress and completion can be
 * sent back.
 */
package com.orange.fr.cloudorange.common.services;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.dto.DownloadFileDto;
import com.orange.fr.cloudorange.common.dto.DownloadFolderDto;
import com.orange.fr.cloudorange.common.dto.DownloadThumbnailDto;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.services.cacheUpdater.DownloadFileThread;
import com.orange.fr.cloudorange.common.services.cacheUpdater.DownloadThread;
import com.orange.fr.cloudorange.common.services.cacheUpdater.OfflineDownloadThread;
import com.orange.fr.cloudorange.common.services.cacheUpdater.path.ThumbnailDownloader;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;

/**
 * Class handling offline services commands
 */
public class CacheCommandHandler extends ServiceMessageHandler {

    /**
     * Static logger
     */
    private static final AppLogger logger = AppLogger.forClass(CacheCommandHandler.class);
    final Context context = MyCo.getAppContext();

    /**
     * Every handler shares the one DownloadFileThread singleton. Starting it only when it is not
     * alive keeps a second handler from calling start() on a running thread, which Thread rejects
     * with an IllegalThreadStateException.
     */
    public CacheCommandHandler() {
        super();
        if (!DownloadFileThread.getInstance().isAlive()) {
            DownloadFileThread.getInstance().start();
        }
    }
    /**
     * Same as the default constructor, except that messages are handled on the given looper
     * instead of the calling thread's looper.
     */
    public CacheCommandHandler(Looper looper) {
        super(looper);
        if (!DownloadFileThread.getInstance().isAlive()) {
            DownloadFileThread.getInstance().start();
        }
    }

    @Override
    public void handleServiceMessage(Message msg) {
        String idFile;
        DownloadFileDto.DownloadPriority priority;
        DownloadFileDto.DownloadType type = null;
        boolean forceToDownload;
        DownloadFileDto fileToDownload;
        DownloadThumbnailDto downloadAction;
        DownloadFolderDto downloadFolderAction;

        switch (msg.what) {
            case 1:
                logger.trace("handleMessage", "Receive message MSG_START_DOWNLOAD_FILE");

                // Get file details from event
                idFile = msg.getData().getString("idFile");
                // The enum values travel as Serializable extras; if a key is absent the cast
                // yields null.
                priority = (DownloadFileDto.DownloadPriority) msg.getData().getSerializable("priority");
                type = (DownloadFileDto.DownloadType) msg.getData().getSerializable("type");
                // A missing "forceToDownload" key reads as false.
                forceToDownload = msg.getData().getBoolean("forceToDownload");
                // The listener is only created when the sender gave a replyTo messenger. Without
                // one the request is queued with a null listener and no progress is reported back.
                fileToDownload = new DownloadFileDto(idFile, priority, type, msg.replyTo == null ? null : new FileOperationObserverMessenger(msg), forceToDownload);

                DownloadFileThread.getInstance().addOperation(fileToDownload);

                break;
            case 2:
                logger.trace("handleMessage", "Receive message MSG_STOP_DOWNLOAD_FILE");
                // A stop message with a "type" key removes only the queued operations of that
                // download type; a message without the key empties the whole file queue.
                if (msg.getData().containsKey("type")) {
                    type = (DownloadFileDto.DownloadType) msg.getData().getSerializable("type");
                    DownloadFileThread.getInstance().removeOperationsByView(type);
                } else {
                    DownloadFileThread.getInstance().clear();
                }
                break;
            case 3:
                logger.trace("handleMessage", "Receive message MSG_START_DOWNLOAD_THUMBNAIL");
                downloadAction = (DownloadThumbnailDto) msg.getData().getSerializable(
                        "downloadAction");
                // Thumbnail requests bypass DownloadFileThread and are handed straight to the
                // thumbnail singleton.
                ThumbnailDownloader.getInstance().downloadThumbnail(downloadAction);
                break;
            case 4:
                logger.trace("handleMessage", "Receive message MSG_STOP_DOWNLOAD_THUMBNAILS");
                ThumbnailDownloader.getInstance().clear();
                break;
            case 5:
                logger.trace("handleMessage", "Receive message MSG_START_DOWNLOAD_FOLDER");
                downloadFolderAction = (DownloadFolderDto) msg.getData().getSerializable(
                        "downloadAction");
                DownloadThread.getInstance().addOperation(downloadFolderAction);
                break;
            case 6:
                logger.trace("handleMessage", "Receive message MSG_STOP_DOWNLOAD_FOLDER");
                DownloadThread.getInstance().clear();
                break;
            case 7:
                logger.debug("[handleMessage] Receive MSG_LOGOUT");
                // Codes 7 and 9 have the same effect; 7 additionally logs the logout.
                StorageUtils.clearBasePathCache();
                break;
            case 8:
                // Registers the sender's reply messenger with the shared broadcaster, so that
                // broadcasts can reach that client.
                TopicBroadcaster.getInstance().connect(msg.replyTo);
                break;
            case 9:
                StorageUtils.clearBasePathCache();
                break;
            case 10:
                logger.trace("handleMessage", "Receive message MSG_START_OFFLINE_DOWNLOAD");
                // Failures while starting the offline process are logged rather than thrown, so
                // one bad start does not propagate out of the message handler.
                try {
                    OfflineDownloadThread.startProcess();
                } catch (Exception e) {
                    logger.error("handleMessage", "An error is occured in offline download thread",e);
                }
                break;
            default:
                // Codes not listed here are passed to the base Handler implementation.
                super.handleMessage(msg);
        }
    }
}
