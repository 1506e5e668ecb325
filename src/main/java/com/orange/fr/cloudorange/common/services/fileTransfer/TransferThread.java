/*
 * Runs through the queue of pending transfers of one category. It asks the shared
 * FileTransferManager singleton for the next file, hands it to a new per-file executor, then saves
 * the outcome and broadcasts a per-file notification. Other threads steer it through the volatile
 * cancelMode and currentExecutor fields: Current affects one file, while All and NoConnection fail
 * the rest of the queue and end the loop. Executor progress arrives through onProgress, which
 * feeds getTotalTransferred and the optional ProgressListener. A preference flag marks the
 * category busy for the length of run, and getFinalStatus afterwards merges every file stamped
 * with this thread's ID into one worst result.
 */
package com.orange.fr.cloudorange.common.services.fileTransfer;

import com.orange.fr.cloudorange.common.dao.FileTransferDao;
import com.orange.fr.cloudorange.common.dto.FileTransferPayloadDto;
import com.orange.fr.cloudorange.common.dto.FileTransferResultDto;
import com.orange.fr.cloudorange.common.model.EventType;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.SearchScope;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.model.TransferError;
import com.orange.fr.cloudorange.common.model.UploadStatus;
import com.orange.fr.cloudorange.common.support.FileTransferManager;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;

import java.util.Date;
import java.util.List;

/**
 * Thread responsible for processing the transfer of one type of file information (ie. Upload, Download)
 */
public class TransferThread extends Thread implements FileProgressListener {

    // LOGGER for LOGGING
    private static final AppLogger logger = AppLogger.forClass(TransferThread.class);

    // Current file transfer information
    private FileTransferDao currentFile;
    /**
     * File handled in the previous loop iteration. Its status is checked at the start of the next
     * iteration and once more after the loop, so successCount trails by one file until run ends.
     */
    private FileTransferDao previousFile;

    // Position of item to transfer
    private int position;

    // Transfer executor
    private volatile com.orange.fr.cloudorange.common.utilities.FileTransferManager currentExecutor;
    /**
     * Optional UI listener. listenerId lets releaseProgressListener ignore a release request from
     * a caller that has since been replaced by a newer one.
     */
    private ProgressListener progressListener;
    private int listenerId;

    // Report counter for a file
    private int successCount = 0;
    /**
     * completedBytes sums the sizes of files that finished successfully. currentProgress and
     * currentTotal hold the last executor report for the file in flight, and currentProgress is
     * reset to 0 between files.
     */
    private long completedBytes = 0;
    private long currentProgress = 0;
    private long currentTotal = 0;

    // Action
    private volatile SearchScope cancelMode = SearchScope.None;
    private long threadId = 0;

    // Listener
    private TransferStateListener listener;

    // Availability
    private Long smallestWaitingSize = null;

    /**
     * fileSuffix is the lower-cased category name with a leading dot, for example ".upload" for
     * Upload, and is appended to log tags.
     */
    private TransferCategory type;
    private String fileSuffix;

    /**
     * Constructor of thread
     */
    public TransferThread(TransferCategory type, TransferStateListener listener) {
        this.type = type;
        this.fileSuffix = "." + this.type.name().toLowerCase();
        this.listener = listener;
        // Creation time in milliseconds. It is stamped on each file this thread handles, so
        // getFinalStatus and failFilesByAction can select this thread's files later.
        this.threadId = new Date().getTime();

        // Any file of this category still marked InProgress when the thread is built is passed to
        // resetFiles before run starts, so that state is not carried into the new loop.
        List<FileTransferDao> oldInProgressFiles = FileTransferManager.getInstance().getFilesByActionAndStatus(type, SyncStatus.InProgress);
        if (oldInProgressFiles.size() != 0) {
            logger.debug("FileTransferThread" + fileSuffix, "Old in progress files exists ... reset it (" + oldInProgressFiles.size() + ")");
            FileTransferManager.getInstance().resetFiles(oldInProgressFiles);
        }
    }

    public long getThreadId() {
        return threadId;
    }

    public void setProgressListener(ProgressListener listener, int listenerId) {
        this.progressListener = listener;
        this.listenerId = listenerId;
        if (this.progressListener != null) {
            // Pushes the last known values at once, so a newly attached listener shows the current
            // state without waiting for the next report. Before any transfer, both values are 0.
            this.progressListener.onProgress(this.type, currentProgress, currentTotal);
        }
    }

    public void releaseProgressListener(int listenerId) {
        // The release only takes effect when the ID matches the one last given to
        // setProgressListener. The listener receives onReset before its reference is dropped.
        if (this.listenerId == listenerId) {
            if (this.progressListener != null) {
                this.progressListener.onReset();
            }
            this.progressListener = null;
        }
    }

    /**
     * Cancel task for transfer thread
     */
    public void cancel(SearchScope mode) {
        logger.info("cancel", "Cancel transfer : " + mode);
        // The mode is stored before the executor is cancelled, so by the time transfer() returns,
        // the loop already sees the new mode. With None, only the mode is stored.
        this.cancelMode = mode;
        
        // Stop currently executing task in the transfer executor
        if (mode != SearchScope.None && this.currentExecutor != null) {
        	this.currentExecutor.cancel();
        } 

    }

    /**
     * Return final status
     *
     * @return Final status;
     */
    public FileTransferResultDto getFinalStatus() {
        // Starts from Success/None and keeps the file with the highest status ordinal, breaking
        // ties by the highest failure-cause ordinal, so the result follows enum declaration order.
        // With no files for this thread, Success/None is returned.
        FileTransferResultDto finalStatus = new FileTransferResultDto(SyncStatus.Success, TransferError.None);

        List<FileTransferDao> fileList = FileTransferManager.getInstance().getFilesByThread(this.threadId);
        logger.debug("getFinalStatus", "Found " + fileList.size() + " files for thread ID " + this.threadId);

        for (FileTransferDao fileTransferInformation : fileList) {
            if (fileTransferInformation.getStatus().ordinal() > finalStatus.status.ordinal()) {
                logger.debug("getFinalStatus", "Update old finalStatus (" + finalStatus
                        + ") with file status (" + fileTransferInformation.getStatus() + "/" + fileTransferInformation.getFailureCause() + ")");
                finalStatus.status =  fileTransferInformation.getStatus();
                finalStatus.error = fileTransferInformation.getFailureCause();
            } else if (fileTransferInformation.getStatus().ordinal() == finalStatus.status.ordinal()
                    && fileTransferInformation.getFailureCause().ordinal() > finalStatus.error.ordinal()) {
                logger.debug("getFinalStatus", "Update old finalStatus (" + finalStatus
                        + ") with file status (" + fileTransferInformation.getStatus() + "/" + fileTransferInformation.getFailureCause() + ")");
                finalStatus.error = fileTransferInformation.getFailureCause();
            }
        }

        logger.debug("getFinalStatus", "Final status : " + finalStatus);
        return finalStatus;
    }

    /**
     * Return the number of correct transferred files
     *
     * @return Number of correct transferred files
     */
    public int getSuccessCount() {
        return successCount;
    }

    /**
     * Return total size transferred
     *
     * @return progress in bytes
     */
    public long getTotalTransferred() {
        // Bytes of successfully finished files plus progress on the current one. For example, two
        // 10 MB files done and 3 MB into a third gives 23 MB. Failed files add nothing once
        // progress is reset.
        return completedBytes + currentProgress;
    }

    /**
     * Return current file to transfer
     *
     * @return Current file to transfer
     */
    public FileTransferDao getCurrentFile() {
        return currentFile;
    }

    /**
     * Main method of thread
     */
    @Override
    public void run() {
        logger.info("run" + fileSuffix, "Transfer waiting files ...");

        // Inform listener about start of thread
        if (this.listener != null) {
            this.listener.onStart(type);
        }

        {
            // The flag is set to true here and cleared after the loop.
            PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();
            editor.putBoolean(PreferenceKey.FileTransferInProgress, type.name(), true);
            editor.commit();
        }

        // Start with first file to transfer
        while ((this.currentFile = FileTransferManager.getInstance().getNextFileForTransfer(this.type)) != null) {
            // Counts the previous file now that its final status has been saved by the last
            // iteration.
            if (previousFile != null && previousFile.getStatus() == SyncStatus.Success) {
                successCount++;
            }
            previousFile = currentFile;
            // One-based index of the current file, used only in logs.
            this.position++;
            currentProgress = 0;

            logger.trace("run" + fileSuffix, "cancelMode = " + cancelMode);

            // The thread ID is stamped before any branch, so files failed without a transfer are
            // still found by getFinalStatus.
            currentFile.setThreadId(threadId);
            // Branch order: an already Failed file is left as is; no network fails it with
            // NetworkInterrupted; None transfers it; All or NoConnection fail it with the matching
            // cause. Under Current no branch runs and the file is saved with its existing status.
            if (currentFile.getStatus() == SyncStatus.Failed) {
                logger.info("run" + fileSuffix, "Nothing to do : file is already in error");
            } else if (!NetworkHelper.isNetworkAvailable()) {
                currentFile.setStatus(SyncStatus.Failed);
                currentFile.setFailureCause(TransferError.NetworkInterrupted);
                currentFile.setStage(UploadStatus.None);
                currentFile.setEndDate(new Date());

                logger.info("run" + fileSuffix, "Not connected : update file status : " + currentFile);
            } else if (cancelMode == SearchScope.None) {
                logger.info("run" + fileSuffix, "Transfer current file : " + currentFile + ", position : " + position);

                currentFile.setStatus(SyncStatus.InProgress);
                FileTransferManager.getInstance().saveFile(currentFile);

                // A new executor is created per file and kept in the volatile field so cancel()
                // can reach it from another thread. This thread is passed in as the progress
                // listener.
                this.currentExecutor = new com.orange.fr.cloudorange.common.utilities.FileTransferManager(type);
                FileTransferResultDto resultDto = this.currentExecutor.transfer(this.currentFile, true, this);

                // Status treatment
                if (resultDto.status == SyncStatus.Success) {
                    // The file's full size is added, not the bytes reported by onProgress.
                    completedBytes += currentFile.getSize();
                    currentFile.setStatus(SyncStatus.Success);
                    currentFile.setStage(UploadStatus.None);
                } else {
                    currentFile.setStatus(SyncStatus.Failed);
                    currentFile.setFailureCause(resultDto.error);
                    currentFile.setStage(UploadStatus.None);

                    // Keeps the smallest remaining size among files waiting for a better network.
                    // setSizeToTransfer is called only on a file that lowers the minimum. For
                    // remaining sizes of 50, 20 and 30 MB, the minimum becomes 20 and the third
                    // file is not updated.
                    if (resultDto.error == TransferError.BetterNetworkNeeded) {
                        long remainingSize = com.orange.fr.cloudorange.common.utilities.FileTransferManager.getRemainingSize(currentFile);
                        if (smallestWaitingSize == null || remainingSize < smallestWaitingSize) {
                            logger.trace("run" + fileSuffix,
                                            "New smallest file size for the file waiting for better network : "
                                                    + StorageUtils.formatFileSize(remainingSize));
                            smallestWaitingSize = remainingSize;
                            currentFile.setSizeToTransfer(remainingSize);
                        }
                    }
                    // A failed download has its URI cleared before the record is saved.
                    if (type == TransferCategory.Download) {
                        currentFile.setUri((String) null);
                    }
                }

                currentFile.setEndDate(new Date());
                FileTransferPayloadDto payload = new FileTransferPayloadDto();
                payload.setAction(type);
                // Only uploads carry a destination folder ID in the payload.
                if (type == TransferCategory.Upload) {
                    payload.setFolderId(currentFile.getDestination());
                }
                payload.setSuccess(currentFile.getStatus() == SyncStatus.Success);
                payload.setFileType(currentFile.getFileType());
                payload.setFile(currentFile);
                // This per-file broadcast is sent only for files that reached the transfer branch.
                TopicMessage message = new TopicMessage("notification", new TopicPayload(null, EventType.CURRENT_FILE_TRANSFER_IS_DONE, payload));
                TopicBroadcaster.getInstance().broadcastMessage(message);
            } else if (cancelMode == SearchScope.All || cancelMode == SearchScope.NoConnection) {
                if (cancelMode == SearchScope.NoConnection) {
                    currentFile.setStatus(SyncStatus.Failed);
                    currentFile.setFailureCause(TransferError.NetworkInterrupted);
                    currentFile.setStage(UploadStatus.None);
                } else {
                    currentFile.setStatus(SyncStatus.Failed);
                    currentFile.setFailureCause(TransferError.CancelByUser);
                    currentFile.setStage(UploadStatus.None);
                }

                currentFile.setEndDate(new Date());
            }

            // Current is one-shot: it is cleared after a single iteration, so the next file is
            // processed normally.
            if (cancelMode == SearchScope.Current) {
                cancelMode = SearchScope.None;
            }

            // Each file is saved here, whichever branch ran, so its thread ID and final state are
            // persisted.
            FileTransferManager.getInstance().saveFile(currentFile);
            currentProgress = 0;
            if (this.listener != null) {
                // Both callbacks fire after every file, not only on completion or cancellation.
                this.listener.onComplete(type);
                this.listener.onCancel(type);
            }

            // Test cancel mode
            if (cancelMode == SearchScope.NoConnection) {
                // For NoConnection and All, the remaining queued files of this category are failed
                // in bulk with the matching cause, and the loop stops.
                FileTransferManager.getInstance().failFilesByAction(type, TransferError.NetworkInterrupted, threadId);
                break;
            }

            if (cancelMode == SearchScope.All) {
                FileTransferManager.getInstance().failFilesByAction(type, TransferError.CancelByUser, threadId);
                break;
            }
        }

        // Count in consideration the last file received
        if (previousFile != null && previousFile.getStatus() == SyncStatus.Success) {
            // The last file handled has no following iteration to count it, so it is counted here.
            successCount++;
        }
        
        // Inform observer about the end of the full transfer of current thread
        TopicMessage message = new TopicMessage("notification", new TopicPayload(null, EventType.FILE_TRANSFER_IS_DONE));
        // Sent once, however the loop ended.
        TopicBroadcaster.getInstance().broadcastMessage(message);

        // Stop type
        {
            PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();
            editor.putBoolean(PreferenceKey.FileTransferInProgress, type.name(), false);
            editor.commit();
        }

        // Terminate
        logger.info("run" + fileSuffix, "No new files are waiting : finish thread");

        logger.info("run" + fileSuffix, "Clear created folder list");

        if (this.listener != null) {
            this.listener.onStop(type);
        }
    }

    /**
     * Listener to update progress
     *
     * @param current Transferred bytes
     * @param total   Total size
     */
    @Override
    public void onProgress(long current, long total) {
        // Stores the latest report, used by getTotalTransferred and by a later setProgressListener
        // call. The state listener's onCancel is also called on every report.
        this.currentProgress = current;
        this.currentTotal = total;

        if (this.listener != null) {
            this.listener.onCancel(this.type);
        }

        // The field is read once into a local, so the null check and the call use the same
        // reference even if a release happens in between.
        ProgressListener progressListener = this.progressListener;
        if (progressListener != null) {
            progressListener.onProgress(type, current, total);
        }
    }

    /**
     * Returns null until some file fails with BetterNetworkNeeded.
     */
    public Long getSmallestWaitingSize() {
        return this.smallestWaitingSize;
    }

}
