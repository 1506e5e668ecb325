/*
 * Sums the transfer rows of one category into a status record, then stores it and broadcasts a
 * change notification. computeStatus is the entry point that stores and broadcasts.
 * getGlobalStatus instead recomputes both categories, merges them, and neither stores nor
 * broadcasts. The single instance holds one status store, which every save and clear uses.
 */
package com.orange.fr.cloudorange.common.support;

import com.orange.fr.cloudorange.common.dao.FileTransferDao;
import com.orange.fr.cloudorange.common.dao.FileTransferStatusDao;
import com.orange.fr.cloudorange.common.database.FileTransfertStatusDao;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.model.EventType;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

/**
 * Status of the upload and download transfers, computed from the transfer rows: in progress while
 * a file waits or runs, failed when one failed, success otherwise. A status computed for one
 * category is stored and broadcast; the global status, read by the screens, only adds upload and
 * download up.
 */
public class SyncStatusManager {
    private static final AppLogger log = AppLogger.forClass(SyncStatusManager.class);

    private static SyncStatusManager instance = null;

    private final FileTransfertStatusDao statusStore = new FileTransfertStatusDao();

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized SyncStatusManager getInstance() {
        if (instance == null) {
            instance = new SyncStatusManager();
        }
        return instance;
    }

    public FileTransferStatusDao computeStatus(TransferCategory action) {
        // The record is built before it is saved, so the caller gets the same record that was
        // stored and broadcast.
        FileTransferStatusDao status = compute(action);
        saveStatus(status);
        return status;
    }

    private FileTransferStatusDao compute(TransferCategory action) {
        FileTransferStatusDao status = new FileTransferStatusDao(action);
        int succeeded = 0;
        int failed = 0;
        boolean running = false;
        // An empty list leaves total and position at 0, and the state ends as Success.
        for (FileTransferDao file : FileTransferManager.getInstance().getFilesByAction(action)) {
            if (file.getStatus() == SyncStatus.Success) {
                succeeded++;
            } else if (file.getStatus() == SyncStatus.Failed) {
                failed++;
                // When several files failed, the cause of the last one in list order is kept.
                status.setFailureCause(file.getFailureCause());
            } else if (file.getStatus() == SyncStatus.Waiting || file.getStatus() == SyncStatus.InProgress) {
                running = true;
            }
            // Keeps the latest end date seen; rows with no end date are skipped.
            if (file.getEndDate() != null && file.getEndDate().after(status.getEndDate())) {
                status.setEndDate(file.getEndDate());
            }
            status.setTotal(status.getTotal() + 1);
        }
        status.setSucceeded(succeeded);
        status.setFailed(failed);
        // Position counts finished files, succeeded or failed. For example, 3 succeeded, 1 failed
        // and 2 waiting gives position 4 of total 6, with state InProgress.
        status.setPosition(succeeded + failed);
        // A running file outranks failures, and failures outrank success.
        status.setState(running ? SyncStatus.InProgress : failed > 0 ? SyncStatus.Failed : SyncStatus.Success);
        return status;
    }

    public void saveStatus(FileTransferStatusDao status) {
        log.debug("saveStatus", "Save status " + status);
        // Updates first and inserts only when the update touched no row, so each category keeps a
        // single stored record.
        if (statusStore.updateTransfertStatus(status) == 0) {
            statusStore.insertTransfertStatus(status);
        }
        TopicBroadcaster.getInstance().broadcastMessage(
                new TopicMessage("notification", new TopicPayload(null, EventType.FILE_TRANSFER_STATUS_CHANGED, status)));
    }

    public void refreshAll() {
        // Upload is stored and broadcast before download.
        computeStatus(TransferCategory.Upload);
        computeStatus(TransferCategory.Download);
    }

    /**
     * Upload and download together: counts are added, and the state is in progress, failed or
     * success in that order of precedence.
     */
    public FileTransferStatusDao getGlobalStatus() {
        // Uses compute rather than computeStatus, so reading the global status stores and
        // broadcasts nothing.
        FileTransferStatusDao upload = compute(TransferCategory.Upload);
        FileTransferStatusDao download = compute(TransferCategory.Download);
        FileTransferStatusDao global = new FileTransferStatusDao(null);
        global.setTotal(upload.getTotal() + download.getTotal());
        global.setSucceeded(upload.getSucceeded() + download.getSucceeded());
        global.setFailed(upload.getFailed() + download.getFailed());
        global.setPosition(upload.getPosition() + download.getPosition());
        // When both dates are equal, the download date is taken.
        global.setEndDate(upload.getEndDate().after(download.getEndDate()) ? upload.getEndDate() : download.getEndDate());
        if (upload.getState() == SyncStatus.InProgress || download.getState() == SyncStatus.InProgress) {
            global.setState(SyncStatus.InProgress);
        } else if (upload.getState() == SyncStatus.Failed || download.getState() == SyncStatus.Failed) {
            global.setState(SyncStatus.Failed);
            // When both categories failed, the upload cause is reported.
            global.setFailureCause(upload.getState() == SyncStatus.Failed ? upload.getFailureCause() : download.getFailureCause());
        }
        return global;
    }

    public void removeAllStatus() {
        log.debug("removeAllStatus", "Delete all status");
        // Only stored records are cleared, with no broadcast; getGlobalStatus still reflects the
        // transfer rows because it recomputes from them.
        statusStore.clearTransfertStatus();
    }
}
