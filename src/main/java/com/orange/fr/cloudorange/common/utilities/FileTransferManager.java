/*
 * Runs one file transfer at a time, either an upload or a download, and turns each outcome into a
 * FileTransferResultDto holding a SyncStatus and a TransferError. transfer() checks network limits
 * and size caps, then sends uploads through a resumable chunked protocol and downloads into a
 * resumable ".part" file. An upload runs in this order: open or resume a session, reconcile its
 * chunk rows, send the waiting parts, then call complete. Progress lives in chunk rows and file
 * rows saved through the support FileTransferManager singleton, so a later call can resume. The
 * fields hold whatever request is in flight, so cancel() can abort it while transfer() is running.
 */
package com.orange.fr.cloudorange.common.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.StatFs;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.h.exception.MediationBaseException;
import com.orange.fr.cloudorange.common.h.exception.MediationException;
import com.orange.fr.cloudorange.common.h.param.FileStreamParams;
import com.orange.fr.cloudorange.common.h.param.FolderRenameParams;
import com.orange.fr.cloudorange.common.h.param.IdParams;
import com.orange.fr.cloudorange.common.h.param.ObjectUploadTranscoParams;
import com.orange.fr.cloudorange.common.h.param.UploadIdentifierParams;
import com.orange.fr.cloudorange.common.h.param.UploadPartParams;
import com.orange.fr.cloudorange.common.api.request.CompleteUploadMediation;
import com.orange.fr.cloudorange.common.api.request.DownloadFileRequest;
import com.orange.fr.cloudorange.common.api.request.GetFileInformationRequest;
import com.orange.fr.cloudorange.common.api.request.InitUploadRequest;
import com.orange.fr.cloudorange.common.api.request.ListUploadRequest;
import com.orange.fr.cloudorange.common.api.request.UploadPartMediation;
import com.orange.fr.cloudorange.common.api.upload.task.CompleteUploadTask;
import com.orange.fr.cloudorange.common.dao.ChunkUploadDao;
import com.orange.fr.cloudorange.common.dao.FileTransferDao;
import com.orange.fr.cloudorange.common.dto.ChunkFileUpload;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.dto.FileTransferPayloadDto;
import com.orange.fr.cloudorange.common.dto.FileTransferResultDto;
import com.orange.fr.cloudorange.common.dto.NameDto;
import com.orange.fr.cloudorange.common.dto.StringPair;
import com.orange.fr.cloudorange.common.dto.UploadSession;
import com.orange.fr.cloudorange.common.exceptions.ErrorCodeException;
import com.orange.fr.cloudorange.common.exceptions.FlaggedRuntimeException;
import com.orange.fr.cloudorange.common.media.ThumbnailResolver;
import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.ConnectionMedium;
import com.orange.fr.cloudorange.common.model.EventType;
import com.orange.fr.cloudorange.common.model.MediaSize;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TaskState;
import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.model.TransferError;
import com.orange.fr.cloudorange.common.model.UploadResult;
import com.orange.fr.cloudorange.common.model.UploadStatus;
import com.orange.fr.cloudorange.common.services.MediaContent;
import com.orange.fr.cloudorange.common.services.fileTransfer.FileProgressListener;
import com.orange.fr.cloudorange.common.support.FileUrlResolver;
import com.orange.fr.cloudorange.common.support.HttpDownloader;
import com.orange.fr.cloudorange.common.support.HubHttpFetcher;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.NetworkLimitationManager;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class FileTransferManager {
    private static final AppLogger logger = AppLogger.forClass(FileTransferManager.class);
    private static final ContentResolver contentResolver = MyCo.getAppContext().getContentResolver();

    /**
     * Fixed at construction; it picks the upload or download branch in transfer() and is checked
     * together with currentFile's stage in cancel().
     */
    private TransferCategory transferType;
    /**
     * The row being transferred, set by transfer(). It is the same object that the upload methods
     * mark as CompleteInProgress, which lets cancel() see that stage.
     */
    private FileTransferDao currentFile;
    /**
     * Each in-flight request is held here only while it runs, and set back to null after a
     * response, so that cancel() aborts just the live ones.
     */
    private DownloadFileRequest downloadRequest;
    private InitUploadRequest initUploadRequest;
    private UploadPartMediation uploadPartRequest;
    private CompleteUploadMediation completeUploadRequest;
    /**
     * objectKey and uploadId name the upload session that cancel() hands to CompleteUploadTask.
     * They are cleared once complete succeeds or once that task is launched.
     */
    private String objectKey;
    private String uploadId;
    /**
     * Used only for non-CLOUD downloads; it is kept so cancel() can stop the stream.
     */
    private HttpDownloader downloader;
    /**
     * Set by cancel() and cleared at the start of transfer(). The upload and download paths read
     * it at several checkpoints to report CancelByUser instead of a generic failure.
     */
    private boolean cancelled;

    public FileTransferManager(final TransferCategory type) {
        transferType = type;
    }

    /**
     * Stops the current transfer by setting the flag and aborting every request still referenced
     * by a field. An upload whose row is already in CompleteInProgress is left running, because
     * only the warning branch runs then.
     */
    public void cancel() {
        logger.info("cancel", "Cancel current operation : " + transferType + ", currentFile : " + currentFile);
        // launchCompleteUpload saves this stage on currentFile before sending complete, so from
        // that point on a cancel only logs and the complete request is never aborted.
        if (transferType == TransferCategory.Upload && currentFile != null && currentFile.getStage() == UploadStatus.CompleteInProgress)
            logger.warn("cancel", "We can't cancel an upload file in onComplete step");
        else {
            // The flag is set before the aborts so that code woken by an aborted request already
            // sees the cancellation when it maps its failure.
            cancelled = true;
            boolean cancel = false;
            if (initUploadRequest != null) {
                cancel = true;
                logger.debug("cancel", "Cancel initUpload operation");
                initUploadRequest.abort();
            }
            if (uploadPartRequest != null) {
                cancel = true;
                logger.debug("cancel", "Cancel uploadPart operation");
                uploadPartRequest.abort();
            }
            if (completeUploadRequest != null) {
                cancel = true;
                logger.debug("cancel", "Cancel completeUpload operation");
                completeUploadRequest.abort();
            }

            // The CompleteUploadTask is started only when one of the three upload requests was
            // live, using the key and id saved by initUpload, uploadParts or launchCompleteUpload.
            // Both fields are then cleared so a second cancel does not start it again.
            if (cancel) {
                logger.debug("cancel", "Launch abortUpload request");
                new CompleteUploadTask(objectKey, uploadId).execute();
                objectKey = uploadId = null;
            }

            // The download branches are independent of the upload ones and also run when no upload
            // request was live.
            if (downloadRequest != null) {
                logger.debug("cancel", "Cancel downloadFile operation");
                downloadRequest.abort();
            }

            if (downloader != null)
                downloader.cancel();
        }
    }

    /**
     * Runs one transfer synchronously and returns its result; it does not throw for transfer
     * failures. The order is: reset the cancel flag, broadcast the begin event, apply the network
     * limitation, then run the size checks and the upload or download. Example: with the limit
     * refused and 600 bytes remaining, the result is BetterNetworkNeeded unless 600 bytes exceeds
     * the configured cap.
     */
    public FileTransferResultDto transfer(final FileTransferDao fileTransfer, final boolean renameIfExist, final FileProgressListener progressListener) {
        // Reset here so a cancel from a previous transfer on this instance does not stop the new
        // one.
        cancelled = false;
        FileTransferResultDto resultDto;

        logger.info("processTransfer", "Transfer (" + transferType + ") file {" + fileTransfer + "}");
        // Must be set before any request starts, because cancel() reads its stage.
        currentFile = fileTransfer;
        FileTransferPayloadDto transferPayloadDto = new FileTransferPayloadDto();
        transferPayloadDto.setAction(transferType);
        transferPayloadDto.setFile(currentFile);
        // Listeners get the begin event before the limitation check, so they receive it even when
        // the transfer is then refused.
        TopicBroadcaster.getInstance().broadcastMessage(new TopicMessage("notification", new TopicPayload(null, EventType.CURRENT_FILE_TRANSFER_BEGIN, transferPayloadDto)));

        logger.info("processTransfer", "File need check network limitation");
        // The limitation is refreshed before isWithinLimit, and the check uses the remaining bytes
        // rather than the full size, so a resumed transfer is judged only on what is left.
        NetworkLimitationManager.getInstance().updateLimitation();
        long remainingSize = FileTransferManager.getRemainingSize(fileTransfer);
        boolean canTransfer = NetworkLimitationManager.getInstance().isWithinLimit(
                fileTransfer.getAction() == TransferCategory.Download ? NetworkLimitationManager.LimitationType.download : NetworkLimitationManager.LimitationType.upload,
                remainingSize);

        logger.info("processTransfer", "Can transfer : " + canTransfer);
        if (canTransfer)
            if (transferType == TransferCategory.Upload) {
                //Check the size of file if connection type is wifi
                if (NetworkHelper.getConnectionType() == ConnectionMedium.Wifi) {
                    // The resource value is a count of gibibytes; it is multiplied by 1024³ in
                    // long arithmetic. If it held 4, the cap would be 4,294,967,296 bytes, and a
                    // larger file fails with FileSizeExceedMax without any request being sent.
                    // This cap is applied only on Wifi.
                    long fileSizeMax = MyCo.getAppContext().getResources().getInteger(R.integer.fileTransferSizeMax);
                    if (fileTransfer.getSize() > fileSizeMax * 1024L * 1024L * 1024L) {
                        resultDto = new FileTransferResultDto(SyncStatus.Failed, TransferError.FileSizeExceedMax);
                    } else {
                        resultDto = uploadFile(fileTransfer, renameIfExist, progressListener);
                    }
                } else {
                    resultDto = uploadFile(fileTransfer, renameIfExist, progressListener);
                }
            } else {
                // Only the download branch is timed; the log shows elapsed milliseconds.
                long startDownloadTime = Calendar.getInstance().getTimeInMillis();
                resultDto = downloadFile(fileTransfer, progressListener);
                long startUploadTime = Calendar.getInstance().getTimeInMillis();
                logger.info("processTransfer", "Download File : Execution Time = '" + (startUploadTime - startDownloadTime) + "' ms");
            }
        else {
            // Check the size of file with remaining size
            long fileSizeMax = MyCo.getAppContext().getResources().getInteger(R.integer.fileTransferSizeMax);
            // When the limitation refuses the transfer, the same gibibyte cap decides the error:
            // it is compared against the remaining size, not the full size.
            if (remainingSize > fileSizeMax * 1024L * 1024L * 1024L) {
                resultDto = new FileTransferResultDto(SyncStatus.Failed, TransferError.FileSizeExceedMax);
            } else {
                resultDto = new FileTransferResultDto(SyncStatus.Failed, TransferError.BetterNetworkNeeded);
            }
        }
        return resultDto;
    }

    /**
     * Estimates how many bytes a transfer still needs. A download uses the full size minus the
     * length of the partial local file, so a 1000-byte file with 400 bytes on disk gives 600. An
     * upload with a session uses the summed sizes of its waiting chunks, and the full size
     * otherwise.
     */
    public static long getRemainingSize(final FileTransferDao fileTransfer) {
        long remainingSize = fileTransfer.getSize();
        if (fileTransfer.getAction() == TransferCategory.Download) {
            if (fileTransfer.getLocalPath() != null) {
                File file = new File(fileTransfer.getLocalPath());
                // A local path that is null or points nowhere leaves the full size, which matches
                // a download that has not started.
                if (file.exists())
                    remainingSize = fileTransfer.getSize() - file.length();
            }
        } else {
            if (fileTransfer.getUploadId() != null) {
                // The support FileTransferManager shares this class's simple name, so it must be
                // written fully qualified.
                List<ChunkUploadDao> chunks = com.orange.fr.cloudorange.common.support.FileTransferManager.getInstance().getWaitingChunks(fileTransfer.getUploadId());
                // If no chunk is waiting, the full file size is kept rather than zero. For
                // example, two waiting chunks of 4 MB and 2 MB give 6 MB.
                if (chunks.size() > 0) remainingSize = 0;
                for (ChunkUploadDao chunk : chunks)
                    remainingSize += chunk.getSize();
            }
        }
        return remainingSize;
    }

    /**
     * Opens a new upload session and records it before any bytes are sent. The name and every
     * entry of the map become request parameters, the key and upload id from the response are
     * saved on the row, and the file is then split into chunk rows that uploadParts will read as
     * waiting.
     */
    private void initUpload(FileTransferDao fileTransfer, final Map<FolderRenameParams, String> folderRenameParamsMap) throws ErrorCodeException, MediationBaseException {
        String chunkParentFolderName = MediaContent.getDataPath(Uri.parse(fileTransfer.getUri()));
        initUploadRequest = new InitUploadRequest();
        initUploadRequest.setParameter(FolderRenameParams.name, fileTransfer.getName());
        for(FolderRenameParams key : folderRenameParamsMap.keySet())
            initUploadRequest.setParameter(key, folderRenameParamsMap.get(key));
        // The response is a StringPair: the first value is the object key and the second is the
        // upload id.
        StringPair object = (StringPair) initUploadRequest.abortHttpRequest();
        initUploadRequest = null;
        // The key and id are written both to the row and to the fields, so cancel() can target the
        // session as soon as it exists.
        fileTransfer.setObjectKey(object.getFirst());
        objectKey = object.getFirst();
        fileTransfer.setUploadId(object.getSecond());
        uploadId = object.getSecond();
        // The row is saved before the chunks are inserted, so a resumed startUpload finds the key
        // and id and takes the resume branch.
        com.orange.fr.cloudorange.common.support.FileTransferManager.getInstance().saveFile(fileTransfer);
        // Chunk rows are keyed by the new upload id; getWaitingChunks and getChunksById look them
        // up with that id.
        List<ChunkFileUpload> chunks = splitFileIntoChunks(chunkParentFolderName, fileTransfer.getUploadId());
        for (ChunkFileUpload chunk : chunks)
            com.orange.fr.cloudorange.common.support.FileTransferManager.getInstance().insertChunk(chunk.toChunkUploadDao());
    }

    /**
     * Picks the part size used by splitFileIntoChunks. Files under 2 MiB go in one part, very
     * large files are split by 100, and files in between use the byte limit of the current network
     * level.
     */
    private long getChunkSize(final long fileSize) {
        long sizeChunk;
        if (fileSize < 2L * 1024 * 1024) {
            logger.debug("getSizeChunkTransfertLimitation", "File less than 2 Mb, only one part");
            sizeChunk = fileSize;
        } else if (fileSize > 2L * 1024 * 1000 * 1024) {
            // The threshold is 2 × 1024 × 1000 × 1024 = 2,097,152,000 bytes. Integer division can
            // leave a remainder: 3,000,000,050 bytes gives a 30,000,000-byte chunk, and
            // splitFileIntoChunks then makes 101 parts, the last one 50 bytes long.
            logger.debug("getSizeChunkTransfertLimitation", "File more than 2 Gb, 100 part");
            int partCounter = 100;
            sizeChunk = fileSize / partCounter;
        } else {
            logger.debug("getSizeChunkTransfertLimitation", "File more than 2 Mb and less than 2Gb");
            logger.debug("getSizeChunkTransfertLimitation", "Connectivity = " + NetworkHelper.getConnectionType());
            // In this range the size follows the current connection, so the same file can be split
            // differently on a later upload.
            sizeChunk = NetworkHelper.getNetworkLevel().getLimitBytes();
        }
        logger.info("getSizeChunkTransfertLimitation", "Size of chunk founded for file size '" + fileSize + "' is '" + sizeChunk + "'");
        return sizeChunk;
    }

    /**
     * Sends every chunk still marked waiting for this upload id, one at a time, copying each into
     * a temporary file first. Each finished part is marked DONE with its returned name before the
     * next one starts, so an interrupted upload resumes from the first unsent part.
     */
    private void uploadParts(final FileTransferDao fileTransfer, final FileProgressListener progressListener) throws ErrorCodeException, MediationBaseException {
        String chunkParentFolderName = MediaContent.getDataPath(Uri.parse(fileTransfer.getUri()));

        // The bytes of all waiting chunks are summed first; ChunkProgressListener uses this total
        // to turn progress within a chunk into progress over the whole file.
        List<ChunkUploadDao> chunks = com.orange.fr.cloudorange.common.support.FileTransferManager.getInstance().getWaitingChunks(fileTransfer.getUploadId());
        long remainingBytes = 0L;
        for (ChunkUploadDao chunk : chunks)
            remainingBytes += chunk.getSize();

        // The counter starts at 1 and is compared with the number of waiting chunks, so the "last
        // chunk" flag goes to the last chunk of this run, not necessarily to the file's highest
        // part number.
        int nbChuckMax = chunks.size(), currentNbChuck = 1;
        ChunkFileUpload chunkFileUpload;
        for (ChunkUploadDao chunk : chunks) {
            try {
                logger.error("initUpload", "Chunk to upload : " + chunk);
                chunkFileUpload = createChunkFile(chunkParentFolderName, chunk.getSeekBegin(),
                        chunk.getPartNumber(), fileTransfer.getUploadId(), chunk.getSize());
                // A new listener is built for each chunk with the current remainingBytes, so its
                // baseline counts every chunk already finished in this run.
                ChunkProgressListener chunkProgressListener = new ChunkProgressListener(fileTransfer.getSize(), remainingBytes, progressListener);

                // Refreshing objectKey and uploadId here lets cancel() start the abort task for a
                // session resumed without initUpload.
                uploadPartRequest = new UploadPartMediation(chunkProgressListener, chunkFileUpload.getSize());
                uploadPartRequest.setParameter(UploadPartParams.objectKey, fileTransfer.getObjectKey());
                objectKey = fileTransfer.getObjectKey();
                uploadPartRequest.setParameter(UploadPartParams.uploadId, fileTransfer.getUploadId());
                uploadId = fileTransfer.getUploadId();
                uploadPartRequest.setParameter(UploadPartParams.partNumber, String.valueOf(chunkFileUpload.getPartNumber()));
                uploadPartRequest.setParameter(UploadPartParams.partSize, String.valueOf(chunkFileUpload.getSize()));
                // Only the last chunk is flagged as the last one
                if (currentNbChuck == nbChuckMax)
                    uploadPartRequest.setParameter(UploadPartParams.isLastChunk, "true");
                else
                    uploadPartRequest.setParameter(UploadPartParams.isLastChunk, "false");
                currentNbChuck += 1;
                // The MD5 is computed over the temporary chunk file, the same bytes that are
                // streamed next.
                String md5Part = TextUtilities.computeFileMd5(chunkFileUpload.getPath());
                InputStream chunkFileUploadStream = new FileInputStream(chunkFileUpload.getPath());
                uploadPartRequest.uploadStream(chunkFileUploadStream, md5Part);
                // The response's name is stored as the part's etag, and getPartEtags later sends
                // it in the complete request.
                NameDto partNameDto = (NameDto) uploadPartRequest.abortHttpRequest();
                uploadPartRequest = null;

                // Update the chunk in database
                chunk.setEpart(partNameDto.getName());
                // Persisting DONE right away keeps this part out of getWaitingChunks if the upload
                // is interrupted later.
                chunk.setStatus(TaskState.DONE);
                com.orange.fr.cloudorange.common.support.FileTransferManager.getInstance().updateChunk(chunk);
                // Subtracted only after success, so the next chunk's listener starts from the
                // right base.
                remainingBytes -= chunk.getSize();

                //Clean the temporary file
                try {
                    // A failed delete is only logged; createChunkFile also removes a leftover file
                    // with the same name before writing.
                    File fileToDelete = new File(chunkFileUpload.getPath());
                    if (!fileToDelete.delete())
                        logger.error("launchUploadPart", "Can't remove temporary file '" + chunkFileUpload.getPath() + "'");
                } catch (Exception e) {
                    logger.error("", "", e);
                }
            } catch (FileNotFoundException e) {
                // A vanished temporary or source file is reported as FileDoesntExist, which
                // uploadFile returns as a failed result.
                throw new ErrorCodeException(TransferError.FileDoesntExist);
            }
        }
    }

    /**
     * Builds the part-number-to-etag map for the complete request from every chunk row of the
     * upload, keeping the order returned by getChunksById. If two rows share a part number, the
     * later row's etag wins.
     */
    private Map<Integer, String> getPartEtags(final String fileId) {
        Map<Integer, String> map = new LinkedHashMap<>();
        List<ChunkUploadDao> chunkList = com.orange.fr.cloudorange.common.support.FileTransferManager.getInstance().getChunksById(fileId);
        for (ChunkUploadDao chunk : chunkList)
            map.put(chunk.getPartNumber(), chunk.getEpart());
        return map;
    }

    /**
     * Drops the current session so the next startUpload opens a new one through initUpload. The
     * old chunk rows are set back to WAITING, and the row is saved with no key, no id and stage
     * None.
     */
    private void resetUpload(FileTransferDao fileTransfer) {
        List<ChunkUploadDao> chunks = com.orange.fr.cloudorange.common.support.FileTransferManager.getInstance().getChunksById(fileTransfer.getUploadId());
        for (ChunkUploadDao chunkUploadDao : chunks) {
            chunkUploadDao.setStatus(TaskState.WAITING);
            com.orange.fr.cloudorange.common.support.FileTransferManager.getInstance().updateChunk(chunkUploadDao);
        }
        fileTransfer.setObjectKey(null);
        fileTransfer.setUploadId(null);
        fileTransfer.setStage(UploadStatus.None);
        com.orange.fr.cloudorange.common.support.FileTransferManager.getInstance().saveFile(fileTransfer);
    }

    /**
     * Uploads the file end to end, resuming the recorded session when the row has both a key and
     * an upload id, and calling initUpload otherwise. A resumed session is reconciled against the
     * server's part list: parts the server has are DONE and all others WAITING. It then sends the
     * parts, completes the upload and deletes the chunk rows. Some failure paths call this method
     * again after a reset or a timed wait.
     */
    private void startUpload(FileTransferDao fileTransfer, final FileProgressListener progressListener, final Map<FolderRenameParams, String> folderRenameParamsMap, final String forceTranscoding) throws ErrorCodeException, MediationBaseException {
        if (fileTransfer.getUploadId() != null && fileTransfer.getObjectKey() != null) {
            logger.info("startUpload", "Upload started for file " + fileTransfer);
            // Lists the parts the server already holds for this session; the answer drives the
            // reconciliation below.
            ListUploadRequest listUploadRequest = new ListUploadRequest();
            listUploadRequest.setParameter(UploadIdentifierParams.objectKey, fileTransfer.getObjectKey());
            listUploadRequest.setParameter(UploadIdentifierParams.uploadId, fileTransfer.getUploadId());
            UploadSession session = null;
            try {
                session = (UploadSession) listUploadRequest.abortHttpRequest();
            } catch (Exception e) {
                // A failure caused by cancel() is reported as CancelByUser before the other error
                // checks run.
                if (cancelled) {
                    logger.info("startUpload", "Upload is cancelled by user");
                    throw new ErrorCodeException(TransferError.CancelByUser);
                }
                // The server reports that complete is already running for this session. The row is
                // marked CompleteInProgress so cancel() will not interrupt it, progress is
                // reported as 100%, and the method waits for the configured retry timer before
                // calling itself again.
                if (e instanceof MediationException && ((MediationException) e).getErrorType() == MediationException.MediationErrorCode.COMPLETE_UPLOAD_ONGOING) {
                    logger.debug("startUpload", "Complete in progress : retry later !");
                    if (fileTransfer.getStage() != UploadStatus.CompleteInProgress) {
                        fileTransfer.setStage(UploadStatus.CompleteInProgress);
                        com.orange.fr.cloudorange.common.support.FileTransferManager.getInstance().saveFile(fileTransfer);
                    }
                    if (progressListener != null)
                        progressListener.onProgress(fileTransfer.getSize(), fileTransfer.getSize());
                    try {
                        Thread.sleep(MyCo.getAppContext().getResources().getInteger(R.integer.uploadCompleteInProgressRetryTimer));
                    } catch (Exception e1) {
                        logger.info("", e1);
                    }
                    logger.debug("startUpload", "Retrying upload");
                    startUpload(fileTransfer, progressListener, folderRenameParamsMap, forceTranscoding);
                } else {
                    // Without a network, the session's state cannot be checked, so the error is
                    // reported rather than starting over.
                    if (!NetworkHelper.isNetworkAvailable())
                        throw new ErrorCodeException(TransferError.NetworkInterrupted);
                    else {
                        // The listing failed, so the object key is looked up directly. If the file
                        // exists, the upload counts as finished, and uploadFile turns
                        // UploadAlreadyTerminated into a success.
                        GetFileInformationRequest getFileInformationRequest = new GetFileInformationRequest();
                        getFileInformationRequest.setParameter(IdParams.id, fileTransfer.getObjectKey());
                        try {
                            FileDto fileDto = (FileDto) getFileInformationRequest.abortHttpRequest();
                            if (fileDto != null)
                                throw new ErrorCodeException(TransferError.UploadAlreadyTerminated);
                            else {
                                // No file is found under the key, so the session is dropped and
                                // the upload restarts from a fresh session.
                                resetUpload(fileTransfer);
                                startUpload(fileTransfer, progressListener, folderRenameParamsMap, forceTranscoding);
                                return;
                            }
                        } catch (ErrorCodeException e1) {
                            throw e1;
                        } catch (Exception e1) {
                            // Any other lookup error is treated the same way as a missing file:
                            // reset and start over.
                            logger.error("", "", e1);
                            resetUpload(fileTransfer);
                            startUpload(fileTransfer, progressListener, folderRenameParamsMap, forceTranscoding);
                            return;
                        }
                    }
                }
            }
            // Part numbers reported by the server are collected here; any local chunk not in this
            // list is resent.
            List<Integer> doneChunkList = new ArrayList<>();
            if (session != null) {
                for (UploadSession.Part part : session.getParts()) {
                    doneChunkList.add(part.getPartNumber());
                    ChunkUploadDao chunk = com.orange.fr.cloudorange.common.support.FileTransferManager.getInstance().getChunk(fileTransfer.getUploadId(), part.getPartNumber());
                    boolean isNew = chunk != null;
                    // When no local row exists for the part number, a new row is built from the
                    // server's data. A row that was found is updated, and a new one is inserted,
                    // both as DONE with the server's etag and size.
                    if (chunk == null)
                        chunk = new ChunkUploadDao();

                    chunk.setStatus(TaskState.DONE);
                    chunk.setEpart(part.getEtag());
                    chunk.setPartNumber(part.getPartNumber());
                    chunk.setSize(part.getSize());
                    chunk.setFileId(fileTransfer.getUploadId());
                    if (isNew)
                        com.orange.fr.cloudorange.common.support.FileTransferManager.getInstance().updateChunk(chunk);
                    else
                        com.orange.fr.cloudorange.common.support.FileTransferManager.getInstance().insertChunk(chunk);
                }
            }
            // Local chunks the server does not hold go back to WAITING with their etag cleared, so
            // uploadParts resends them and getPartEtags does not report a stale etag.
            List<ChunkUploadDao> chunkList = com.orange.fr.cloudorange.common.support.FileTransferManager.getInstance().getChunksById(fileTransfer.getUploadId());
            for (ChunkUploadDao chunk : chunkList) {
                if (!doneChunkList.contains(chunk.getPartNumber())) {
                    chunk.setStatus(TaskState.WAITING);
                    chunk.setEpart(null);
                    com.orange.fr.cloudorange.common.support.FileTransferManager.getInstance().updateChunk(chunk);
                }
            }
        } else {
            logger.info("startUpload", "No upload start for file " + fileTransfer);
            // initUpload saves the new key and id and inserts the chunk rows that uploadParts
            // reads next.
            initUpload(fileTransfer, folderRenameParamsMap);
        }

        // When this line runs, every chunk row for the upload id is either DONE with an etag or
        // WAITING.
        uploadParts(fileTransfer, progressListener);

        // Progress is reported as exactly 100% before complete, because chunk progress may not add
        // up to the full size.
        if (progressListener != null)
            progressListener.onProgress(fileTransfer.getSize(), fileTransfer.getSize());

        launchCompleteUpload(fileTransfer, progressListener, folderRenameParamsMap, forceTranscoding);

        // The chunk rows are removed only after complete returns normally; on an exception they
        // stay, so a later call can resume.
        com.orange.fr.cloudorange.common.support.FileTransferManager.getInstance().deleteChunksById(fileTransfer.getUploadId());
    }

    /**
     * Asks the server about the session and sorts the answer into an UploadResult. A successful
     * listing means the session is still open (UploadNotTerminated). A failure is sorted into
     * complete-in-progress, no network, file present, file absent, or lookup error.
     */
    private UploadResult getRemoteUploadedFileStatus(final FileTransferDao fileTransfer) {
        ListUploadRequest listUploadRequest = new ListUploadRequest();
        listUploadRequest.setParameter(UploadIdentifierParams.objectKey, fileTransfer.getObjectKey());
        listUploadRequest.setParameter(UploadIdentifierParams.uploadId, fileTransfer.getUploadId());
        try {
            // Only whether this call throws matters here; the returned session is ignored.
            listUploadRequest.abortHttpRequest();
        } catch (Exception e) {
            if (e instanceof MediationException && ((MediationException) e).getErrorType() == MediationException.MediationErrorCode.COMPLETE_UPLOAD_ONGOING) {
                logger.debug("getRemoteUploadedFileStatus", "Complete in progress");
                return UploadResult.CompleteInProgress;
            } else if (!NetworkHelper.isNetworkAvailable()) {
                logger.debug("getRemoteUploadedFileStatus", "No network connection");
                return UploadResult.NetworkInterrupted;
            } else {
                GetFileInformationRequest getFileInformationRequest = new GetFileInformationRequest();
                getFileInformationRequest.setParameter(IdParams.id, fileTransfer.getObjectKey());
                try {
                    FileDto fileDto = (FileDto) getFileInformationRequest.abortHttpRequest();
                    if (fileDto == null) {
                        logger.debug("getRemoteUploadedFileStatus", "File not found on backend");
                        return UploadResult.FileDoesNotExists;
                    } else {
                        logger.debug("getRemoteUploadedFileStatus", "File exists");
                        return UploadResult.UploadAlreadyTerminated;
                    }
                } catch (Exception error) {
                    logger.error("getRemoteUploadedFileStatus", "Error when getting file info", error);
                    return UploadResult.Error;
                }
            }
        }
        // This result means the listing itself succeeded.
        logger.debug("getRemoteUploadedFileStatus", "File upload is in progress");
        return UploadResult.UploadNotTerminated;
    }

    /**
     * Sends the complete request with the etag of every part. If it fails, the remote state
     * decides the outcome: wait and run the whole of startUpload again, or throw an
     * ErrorCodeException that uploadFile maps to a result.
     */
    private void launchCompleteUpload(final FileTransferDao fileTransfer, final FileProgressListener progressListener, final Map<FolderRenameParams, String> folderRenameParamsMap, final String forceTranscoding) throws ErrorCodeException, MediationBaseException {
        // Saved before the request so that cancel() refuses to abort the upload from here on.
        fileTransfer.setStage(UploadStatus.CompleteInProgress);
        com.orange.fr.cloudorange.common.support.FileTransferManager.getInstance().saveFile(fileTransfer);
        // getPartEtags reads every chunk row of the upload, so all parts must be DONE with an etag
        // by this point.
        Map<Integer, String> map = getPartEtags(fileTransfer.getUploadId());
        completeUploadRequest = new CompleteUploadMediation(map);
        completeUploadRequest.setParameter(ObjectUploadTranscoParams.objectKey, fileTransfer.getObjectKey());
        objectKey = fileTransfer.getObjectKey();
        completeUploadRequest.setParameter(ObjectUploadTranscoParams.uploadId, fileTransfer.getUploadId());
        uploadId = fileTransfer.getUploadId();
        // forceTranscoding is sent only when it is non-null.
        if (forceTranscoding != null)
            completeUploadRequest.setParameter(ObjectUploadTranscoParams.forceTransco, forceTranscoding);
        try {
            // Only MediationBaseException is handled here; any other exception goes straight to
            // uploadFile.
            completeUploadRequest.abortHttpRequest();
        } catch (MediationBaseException e) {
            UploadResult uploadResult = getRemoteUploadedFileStatus(fileTransfer);
            // Complete is already running on the server, so the method waits for the configured
            // timer and restarts startUpload. The resumed listing then decides whether to wait
            // again or treat the file as done.
            if (uploadResult == UploadResult.CompleteInProgress) {
                logger.debug("launchCompleteUpload", "Complete in progress : retry later !");
                if (fileTransfer.getStage() != UploadStatus.CompleteInProgress) {
                    fileTransfer.setStage(UploadStatus.CompleteInProgress);
                    com.orange.fr.cloudorange.common.support.FileTransferManager.getInstance().saveFile(fileTransfer);
                }
                try {
                    Thread.sleep(MyCo.getAppContext().getResources().getInteger(R.integer.uploadCompleteInProgressRetryTimer));
                } catch (Exception e1) {
                    logger.info("", e1);
                }
                logger.debug("launchCompleteUpload", "Retrying upload");
                startUpload(fileTransfer, progressListener, folderRenameParamsMap, forceTranscoding);
            } else {
                // UploadAlreadyTerminated means the file already exists remotely; uploadFile turns
                // this error into a success.
                if (uploadResult == UploadResult.UploadAlreadyTerminated) {
                    logger.debug("launchCompleteUpload", "File is already downloaded");
                    throw new ErrorCodeException(TransferError.UploadAlreadyTerminated);
                } else if (uploadResult == UploadResult.NetworkInterrupted) {
                    logger.debug("launchCompleteUpload", "Not connected to Internet !");
                    throw new ErrorCodeException(TransferError.NetworkInterrupted);
                } else if (cancelled) {
                    logger.debug("launchCompleteUpload", "Upload cancelled by user");
                    throw new ErrorCodeException(TransferError.CancelByUser);
                }
                logger.debug("launchCompleteUpload", "An error is occurred when check (status=" + uploadResult + ")");
                throw new ErrorCodeException(TransferError.Unknown);
            }
        }
        // Cleared only on success, so a later cancel() does not start the abort task for a
        // finished session.
        objectKey = uploadId = null;
        completeUploadRequest = null;
    }

    /**
     * Prepares and runs an upload, mapping every outcome to a result. It normalizes and saves the
     * destination, builds the request parameters (folder, transcoding sizes, rename flag), checks
     * the source's size, then calls startUpload. Exceptions are translated here, and
     * UploadAlreadyTerminated counts as success.
     */
    private FileTransferResultDto uploadFile(final FileTransferDao fileTransfer, final boolean renameIfExist, final FileProgressListener progressListener) {
        // A missing network or an earlier cancel fails the upload before the destination is
        // changed or saved.
        if (!NetworkHelper.isNetworkAvailable()) {
            logger.error("uploadFile", "No network connection");
            return new FileTransferResultDto(SyncStatus.Failed, TransferError.NetworkInterrupted);
        } else if (cancelled) {
            logger.error("uploadFile", "Upload cancelled by user");
            return new FileTransferResultDto(SyncStatus.Failed, TransferError.CancelByUser);
        }

        String realDestinationFolderId = "";
        try {
            // removeColon drops the last ':', and the '/' right after it when the part before ends
            // with one: "abc/:/photos" and "abc:/photos" both become "abc/photos", "abc:photos"
            // becomes "abcphotos", and a value with no colon is unchanged.
            realDestinationFolderId = removeColon(fileTransfer.getDestination());
            // The destination rewritten by removeColon is saved on the row before the upload, so a
            // retry starts from the rewritten value.
            if (realDestinationFolderId == null) {
                logger.error("uploadFile", "Upload canceled because the createFolder failed");
                return new FileTransferResultDto(SyncStatus.Failed, TransferError.Unknown);
            }
            fileTransfer.setDestination(realDestinationFolderId);
            com.orange.fr.cloudorange.common.support.FileTransferManager.getInstance().saveFile(fileTransfer);
        } catch (NumberFormatException e) {
            logger.error("uploadFile", "Unable to parse destination folder ID (" + fileTransfer.getDestination() + ")", e);
            return new FileTransferResultDto(SyncStatus.Failed, TransferError.Unknown);
        } catch (MediationException mediationException) {
            // Error code 1031 is reported as FolderAlreadyExist.
            if (mediationException.getErrorType().matches(1031)) {
                return new FileTransferResultDto(SyncStatus.Failed, TransferError.FolderAlreadyExist);
            }
        } catch (MediationBaseException e) {
            logger.error("uploadFile", "Unable to parse destination folder ID (" + fileTransfer.getDestination() + ")", e);
            return new FileTransferResultDto(SyncStatus.Failed, TransferError.Unknown);
        }
        logger.debug("uploadFile", "Original destination folder ID : " + realDestinationFolderId);
        logger.debug("uploadFile", "Real destination folder ID : " + realDestinationFolderId);
        try {
            // The folder id always gets a trailing slash, and a bare slash becomes empty. An empty
            // destination turns into "/" and then "", while "abc/photos" becomes "abc/photos/".
            if(!realDestinationFolderId.endsWith("/")){
                realDestinationFolderId += "/";
            }
            if(realDestinationFolderId.equals("/"))
                realDestinationFolderId = "";
            Map<FolderRenameParams, String> folderRenameParamsMap = new HashMap<>();
            // This map feeds initUpload, which copies every entry into the init request;
            // forceTranscoding is also passed separately to the complete request.
            folderRenameParamsMap.put(FolderRenameParams.folderId, realDestinationFolderId);

            MediaType type = fileTransfer.getFileType();

            // The thumbnail resolution for the media type is always requested. Photos with known
            // dimensions also get a screen-sized entry appended after a comma.
            String forceTranscoding = ThumbnailResolver.getBestThumbnailResolution(type).toString();
            Uri uri = null;
            try {
                uri = Uri.parse(fileTransfer.getUri());
            } catch (Exception e) {
                logger.error("uploadFile", "Unable to parse Uri : " + fileTransfer.getUri(), e);
                return new FileTransferResultDto(SyncStatus.Failed, TransferError.Unknown);
            }

            MediaContent mediaContent = MediaContent.parse(MyCo.getAppContext(), uri);

            long fileSize;
            if (mediaContent == null) {
                logger.error("uploadFile", "Error when getting file informations");
                return new FileTransferResultDto(SyncStatus.Failed, TransferError.Unknown);
            } else if (!mediaContent.isValid()) {
                logger.error("uploadFile", "File doesnt exist");
                return new FileTransferResultDto(SyncStatus.Failed, TransferError.FileDoesntExist);
            } else {
                fileSize = mediaContent.getSize();
            }

            if (fileSize == 0) {
                logger.error("uploadFile", "File size is null");
                return new FileTransferResultDto(SyncStatus.Failed, TransferError.FileSizeIsNull);
            } else if (type == MediaType.Photo && mediaContent.getWidth() != 0 && mediaContent.getHeight() != 0) {
                MediaSize fileMediaSize = ThumbnailResolver.getBestSizeForScreen(mediaContent.getWidth(), mediaContent.getHeight(), false, false);
                if (fileMediaSize != null)
                    forceTranscoding += "," + fileMediaSize.toString();
            }

            // renameIfExist is sent as "true" or "false" through String.valueOf.
            if (forceTranscoding != null) {
                folderRenameParamsMap.put(FolderRenameParams.forceTransco, forceTranscoding);
            }
            folderRenameParamsMap.put(FolderRenameParams.renameIfExist, String.valueOf(renameIfExist));
            // The last cancel check before any upload request is sent; after this point, cancels
            // are noticed through aborted requests.
            if (cancelled) {
                logger.error("uploadFile", "Upload cancelled by user");
                return new FileTransferResultDto(SyncStatus.Failed, TransferError.CancelByUser);
            } else {
                startUpload(fileTransfer, progressListener, folderRenameParamsMap, forceTranscoding);
            }

            logger.info("uploadFile", "Upload finished !");
            return new FileTransferResultDto(SyncStatus.Success, TransferError.None);

        } catch (MediationException e) {
            // Over-quota errors get their own result; other mediation errors go through
            // buildFailureResult, which decides between network loss, cancel and Unknown.
            if (e.getErrorType() == MediationException.MediationErrorCode.OVER_QUOTA)
                return new FileTransferResultDto(SyncStatus.Failed, TransferError.RemoteOverQuota);
            return buildFailureResult();
        } catch (MediationBaseException e) {
            logger.error("uploadFile", "Exception " + e);
            return buildFailureResult();
        } catch (ErrorCodeException e) {
            logger.error("", "", e);
            // ErrorCodeExceptions carry their own TransferError, which becomes the result
            // directly. UploadAlreadyTerminated is the one exception: it is reported as Success
            // with no error.
            return e.getErrorCode() == TransferError.UploadAlreadyTerminated ? new FileTransferResultDto(SyncStatus.Success, TransferError.None) : new FileTransferResultDto(SyncStatus.Failed, e.getErrorCode());
        } catch (Exception e) {
            logger.error("", "", e);
            return buildFailureResult();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Classifies a generic upload failure. When the network still looks available, it waits one
     * second and checks again, so an aborted request or a dropping link is reported as
     * NetworkInterrupted or CancelByUser rather than Unknown.
     */
    private FileTransferResultDto buildFailureResult() {
        try {
            if (NetworkHelper.isNetworkAvailable()) {
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            logger.info("", e);
        }
        // Network loss is checked before cancellation, so a cancel during an outage reports
        // NetworkInterrupted.
        if (!NetworkHelper.isNetworkAvailable()) {
            logger.error("uploadFile", "No network connection");
            return new FileTransferResultDto(SyncStatus.Failed, TransferError.NetworkInterrupted);
        } else if (cancelled) {
            return new FileTransferResultDto(SyncStatus.Failed, TransferError.CancelByUser);
        }
        return new FileTransferResultDto(SyncStatus.Failed, TransferError.Unknown);
    }

    /**
     * Computes the chunk layout for the file at the given path and returns it without copying any
     * bytes. Parts are numbered from 1, start at multiples of the chunk size, and the last part
     * takes whatever remains.
     */
    private List<ChunkFileUpload> splitFileIntoChunks(final String chunkParentFolderName, final String fileId) throws ErrorCodeException {
        List<ChunkFileUpload> chunkFileList = new LinkedList<>();
        long fileSize, chunkSize;
        RandomAccessFile bigFile = null;
        try {
            bigFile = new RandomAccessFile(chunkParentFolderName, "r");
            fileSize = bigFile.getChannel().size();
            // getChunkSize(0) returns 0; the zero check below runs before the division, so an
            // empty file raises FileSizeIsNull instead of dividing by zero.
            chunkSize = getChunkSize(fileSize);

            if (fileSize == 0)
                throw new ErrorCodeException(TransferError.FileSizeIsNull);
            // nbPart becomes the zero-based index of the last part. For 10 MB with 4 MB chunks it
            // is 2, giving parts at 0, 4 and 8 MB of sizes 4, 4 and 2. For 8 MB it is 2 − 1 = 1,
            // giving two full parts.
            long nbPart = fileSize / chunkSize;
            if (fileSize % chunkSize == 0)
                nbPart--;
            logger.info("getChunkInFile", "Nb part for file is " + (nbPart + 1));

            // Files under 2 MiB get chunkSize equal to fileSize, so nbPart is 1 − 1 = 0 and they
            // take this single-part branch.
            if (nbPart == 0) {//One part
                ChunkFileUpload chunkFileUpload = new ChunkFileUpload();
                chunkFileUpload.setSeekBegin(0L);
                chunkFileUpload.setSize(fileSize);
                chunkFileUpload.setPartNumber(1);
                chunkFileUpload.setFileId(fileId);
                chunkFileList.add(chunkFileUpload);
            } else {
                for (int i = 0; i <= nbPart; i++) {
                    ChunkFileUpload chunkFileUpload = new ChunkFileUpload();
                    // The multiplication is done in long because chunkSize is long, so offsets
                    // past 2 GiB do not overflow.
                    chunkFileUpload.setSeekBegin(i * chunkSize);
                    // The last part's size is whatever follows its offset; in the 10 MB example
                    // that is 10 − 8 = 2 MB.
                    if (i == nbPart) { //The last part of mutli part
                        chunkFileUpload.setSize(fileSize - chunkFileUpload.getSeekBegin());
                    } else {
                        chunkFileUpload.setSize(chunkSize);
                    }
                    // The part number must be initialised to 1 and not 0
                    chunkFileUpload.setPartNumber(i + 1);
                    chunkFileUpload.setFileId(fileId);
                    chunkFileList.add(chunkFileUpload);
                }
            }
        } catch (FileNotFoundException e) {
            logger.error("", "", e);
            throw new ErrorCodeException(TransferError.FileDoesntExist);
        } catch (IOException e) {
            logger.error("", "", e);
            throw new ErrorCodeException(TransferError.Unknown);
        } finally {
            if (bigFile != null) {
                try {
                    bigFile.close();
                } catch (IOException e) {
                    logger.error("", "", e);
                }
            }
        }
        return chunkFileList;
    }

    /**
     * Writes the stream into the file starting at byte offset pass, which lets a resumed download
     * continue an existing partial file. The listener is called after every read with the running
     * byte count and the total, so it must not be null here.
     */
    private void appendStreamToFile(final InputStream inputStream, final String filePath, final FileProgressListener progressListener, final long pass, final long fileSize) throws IOException {
        long passedByteCount = pass;
        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(filePath, "rw");
            // Seeking to pass overwrites from that offset and keeps the bytes before it; mode "rw"
            // does not truncate the file.
            randomAccessFile.seek(passedByteCount);
            // The 4 MiB buffer sets the largest write and the progress granularity.
            byte[] streamBuffer = new byte[4 * 1024 * 1024];
            int byteCount;
            byte[] realBytes;
            while ((byteCount = inputStream.read(streamBuffer)) >= 0) {
                // A short read is copied into an exact-size array so that unused buffer bytes are
                // never written.
                if (byteCount < streamBuffer.length) {
                    realBytes = new byte[byteCount];
                    for (int i = 0; i < byteCount; i++)
                        realBytes[i] = streamBuffer[i];
                    randomAccessFile.write(realBytes);
                } else
                    randomAccessFile.write(streamBuffer);

                passedByteCount += byteCount;
                progressListener.onProgress(passedByteCount, fileSize);
            }
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    logger.error("", "", e);
                }
            }
        }
    }

    /* Copies one chunk of the source file into a temporary file in the external cache directory */
    private ChunkFileUpload createChunkFile(final String fileName, final long seekBegin, final int numPart, String fileId, long chunkSize) throws ErrorCodeException {
        // The copy stops at chunkSize bytes or at end of file, whichever comes first. The returned
        // size is the number of bytes actually copied, which uploadParts then declares as the part
        // size.
        ChunkFileUpload readChunkedFileUpload = null;
        RandomAccessFile randomAccessFileSource = null;
        RandomAccessFile randomAccessFileChunk = null;
        try {
            randomAccessFileSource = new RandomAccessFile(fileName, "r");
            // An empty source is rejected before any temporary file is created.
            if (randomAccessFileSource.length() == 0)
                throw new ErrorCodeException(TransferError.FileSizeIsNull);
            randomAccessFileSource.seek(seekBegin);
            readChunkedFileUpload = new ChunkFileUpload();
            readChunkedFileUpload.setSeekBegin(seekBegin);

            // The temporary file is named after the upload id and part number, with every ':'
            // turned into '_', so each part of a session gets its own path.
            String chunkUploadFilePath = (MyCo.getAppContext().getExternalCacheDir() + "/" + fileId + "_" + numPart).replaceAll(":", "_");
            logger.debug("getChunkInFile", "Get temporary file : " + chunkUploadFilePath);
            try {
                // An old file at the same path is deleted first; mode "rw" does not truncate, so
                // leftover bytes could otherwise remain past the new content.
                File fileToDelete = new File(chunkUploadFilePath);
                if (fileToDelete.exists()) {
                    if (!fileToDelete.delete())
                        logger.error("getChunkInFile", "Can't remove temporary file '" + chunkUploadFilePath + "'");
                }
            } catch (Exception e) {
                logger.error("", "", e);
            }

            randomAccessFileChunk = new RandomAccessFile(chunkUploadFilePath, "rw");
            // The buffer is 4 MiB, reduced to the source length when chunkSize exceeds it, or to
            // chunkSize when that is smaller. The buffer never holds more than one chunk.
            int bufferSize = 4 * 1024 * 1024;//4MB
            if (chunkSize > randomAccessFileSource.length())
                bufferSize = (int) randomAccessFileSource.length();
            else if (chunkSize < bufferSize)
                bufferSize = (int) chunkSize;

            byte[] bytes = new byte[bufferSize];
            long sizeReadFile = 0;
            int bufferRead;
            // The loop ends once chunkSize bytes are copied or the source reaches end of file.
            while (sizeReadFile < chunkSize && ((bufferRead = randomAccessFileSource.read(bytes)) >= 0)) {
                // The last read is cut so the chunk never goes past chunkSize. With a 5 MB chunk
                // and a 4 MB buffer, the first read writes 4 MB; the second reads 4 MB but writes
                // only 5 − 4 = 1 MB.
                if (bufferRead < bytes.length || (bufferRead + sizeReadFile) > chunkSize) {
                    if ((bufferRead + sizeReadFile) > chunkSize) {
                        bufferRead = (int) (chunkSize - sizeReadFile);
                    }
                    byte[] realBytes = new byte[bufferRead];
                    for (int i = 0; i < bufferRead; i++)
                        realBytes[i] = bytes[i];
                    randomAccessFileChunk.write(realBytes);
                    sizeReadFile += realBytes.length;
                } else {
                    randomAccessFileChunk.write(bytes);
                    sizeReadFile += bufferRead;
                }
            }

            readChunkedFileUpload.setPartNumber(numPart);
            readChunkedFileUpload.setSize(sizeReadFile);
            readChunkedFileUpload.setPath(chunkUploadFilePath);
        } catch (FileNotFoundException e) {
            logger.error("", "", e);
            throw new ErrorCodeException(TransferError.FileDoesntExist);
        } catch (IOException e) {
            logger.error("", "", e);
            throw new ErrorCodeException(TransferError.Unknown);
        } finally {
            try {
                if (randomAccessFileSource != null)
                    randomAccessFileSource.close();
                if (randomAccessFileChunk != null)
                    randomAccessFileChunk.close();
            } catch (Exception e) {
                logger.error("", "", e);
            }
        }
        return readChunkedFileUpload;
    }

    /**
     * Delegates to mediateDownload with renameIfExist set to true.
     */
    private FileTransferResultDto downloadFile(final FileTransferDao fileTransfer, final FileProgressListener progressListener) {
        return mediateDownload(fileTransfer, progressListener, true);
    }

    /**
     * Returns 0 when nothing exists at the path, so a fresh download starts at offset 0.
     */
    private long getLocalFileSize(final String localPath) {
        File localFile = new File(localPath);
        if (localFile.exists())
            return localFile.length();
        return 0;
    }

    /**
     * Downloads a file into a ".part" file inside the destination folder, then moves it to its
     * final name, adding " (n)" if that name is taken. The partial path is saved on the row before
     * any bytes arrive, so getRemainingSize and the CLOUD range request can resume from it. Both
     * the partial and final paths are checked to stay inside the destination folder.
     */
    private FileTransferResultDto mediateDownload(FileTransferDao fileTransfer, final FileProgressListener progressListener, boolean renameIfExist) {
        logger.info("downloadFileMediation", "Download file : " + fileTransfer);

        long size = fileTransfer.getSize();
        String folderDestination = fileTransfer.getDestination();
        // The name is joined onto the folder, so a name containing ".." or separators could
        // resolve elsewhere. Both the final and ".part" paths must stay under the folder, or the
        // download fails with Unknown before anything is created.
        if (!isInsideFolder(folderDestination, folderDestination + "/" + fileTransfer.getName())
                || !isInsideFolder(folderDestination, folderDestination + "/" + fileTransfer.getName() + ".part")) {
            logger.error("downloadFileMediation", "File name leads outside of the destination folder : " + fileTransfer.getName());
            return new FileTransferResultDto(SyncStatus.Failed, TransferError.Unknown);
        }
        // mkdirs creates missing parent folders too; its result is not checked here.
        if (!new File(folderDestination).exists())
            new File(folderDestination).mkdirs();
        // A path already saved on the row is reused, so a resumed download appends to the same
        // partial file.
        String localPath = folderDestination + "/" + fileTransfer.getName() + ".part";
        if (fileTransfer.getLocalPath() != null)
            localPath = fileTransfer.getLocalPath();
        else {
            // For a new download, a taken name gets a number: "name.part" becomes "name.part1",
            // then "name.part2", until a free path is found.
            if (new File(localPath).exists()) {
                //A destination file with the same name exist, rename it(name.partN)
                int nb = 1;
                while (new File(localPath).exists()) {
                    localPath = folderDestination + "/" + fileTransfer.getName() + ".part" + nb;
                    nb++;
                }
                logger.info("downloadFileMediation", "A destination file with the same name exist, rename it to: " + localPath);
            }
        }
        // The path is set and saved before the network checks, so a later getRemainingSize sees it
        // even when this call fails early.
        fileTransfer.setLocalPath(localPath);

        String finalLocalPath = folderDestination + "/" + fileTransfer.getName();
        com.orange.fr.cloudorange.common.support.FileTransferManager.getInstance().saveFile(fileTransfer);
        // The row's uri is set to the final name, and it is not updated if the move below picks a
        // " (n)" name.
        String uri = "file://" + finalLocalPath;
        fileTransfer.setUri(uri);
        Context context = MyCo.getAppContext();
        if (!NetworkHelper.isNetworkAvailable()) {
            logger.error("downloadFileMediation", "No network connection");
            return new FileTransferResultDto(SyncStatus.Failed, TransferError.NetworkInterrupted);
        } else if (cancelled) {
            logger.error("downloadFileMediation", "Download cancelled by user");
            return new FileTransferResultDto(SyncStatus.Failed, TransferError.CancelByUser);
        }

        try {
            // The full file size, not the remaining part, is compared with the free space;
            // equality also fails with LocalOverQuota.
            StatFs stat = new StatFs(folderDestination);
            double sdAvailSize = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize();
            logger.trace("downloadFileMediation", "Available space left in '" + folderDestination + "' : " + sdAvailSize);
            if (size >= sdAvailSize) {
                logger.error("downloadFileMediation", "Not enough space : File size=" + size + ", available=" + sdAvailSize);
                return new FileTransferResultDto(SyncStatus.Failed, TransferError.LocalOverQuota);
            }

            long passedBytes = 0;
            InputStream inputStream;
            // Retrieve the stream of file content
            if (fileTransfer.getSource() == Backend.CLOUD) {
                // Only CLOUD sources resume: the range starts at the current partial length and
                // ends at size − 1. For a 1000-byte file with 400 bytes on disk, the range is
                // "400-999".
                downloadRequest = new DownloadFileRequest();
                downloadRequest.setParameter(FileStreamParams.fileId, fileTransfer.getFileId());

                passedBytes = getLocalFileSize(fileTransfer.getLocalPath());
                downloadRequest.setParameter(FileStreamParams.range, passedBytes + "-" + (fileTransfer.getSize() - 1));
                inputStream = downloadRequest.abortHttpRequest();
            } else {
                try {
                    // Other sources always stream from the start, and passedBytes stays 0, so
                    // appendStreamToFile writes from offset 0.
                    downloader = new HubHttpFetcher();
                    String hubUrl = FileUrlResolver.getInstance().getDownloadFileUrl(fileTransfer.getFileId(), false);
                    inputStream = downloader.openStream(hubUrl);
                } catch (FileNotFoundException e) {
                    return new FileTransferResultDto(SyncStatus.Failed, TransferError.FileDoesntExist);
                } catch (FlaggedRuntimeException error) {
                    // A recoverable flagged error becomes HubUnreachableError; any other becomes
                    // HubSessionError.
                    return new FileTransferResultDto(SyncStatus.Failed, error.isRecoverable() ? TransferError.HubUnreachableError : TransferError.HubSessionError);
                } catch (Exception error) {
                    logger.info("", error);
                    return new FileTransferResultDto(SyncStatus.Failed, TransferError.Unknown);
                }
            }
            try {
                // The stream is closed in finally even when the write fails, and the partial file
                // keeps every byte written before the failure.
                appendStreamToFile(inputStream, fileTransfer.getLocalPath(), progressListener, passedBytes, fileTransfer.getSize());
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.error("", "", e);
                }
            }

            //Rename the file if file exist
            finalLocalPath = folderDestination + "/" + fileTransfer.getName();
            // If the final name is taken, it is numbered with the extension split off. For
            // example, with "photo" and "jpg" it tries "photo (1).jpg", then "photo (2).jpg",
            // until a free name is found.
            if (new File(finalLocalPath).exists()) {
                String extension = StorageUtils.getFileExtension(fileTransfer.getName());
                String name = StorageUtils.removeFileExtension(fileTransfer.getName());
                finalLocalPath = folderDestination + "/" + fileTransfer.getName();
                //A destination file with the same name exist, rename it(name (1).ext)
                int nb = 1;
                while (new File(finalLocalPath).exists()) {
                    finalLocalPath = folderDestination + "/" + name + " (" + nb + ")." + extension;
                    nb++;
                }
                logger.info("downloadFileMediation", "A destination file with the same name exist, rename it to: " + finalLocalPath);
                // The numbered name is checked again for containment, since it is built from parts
                // of the file name.
                if (!isInsideFolder(folderDestination, finalLocalPath)) {
                    logger.error("downloadFileMediation", "File name leads outside of the destination folder : " + finalLocalPath);
                    return new FileTransferResultDto(SyncStatus.Failed, TransferError.Unknown);
                }
            }
            // The move from the partial path to the final path happens before the cancel check; a
            // cancel noticed afterwards deletes the moved file.
            FileUtils.moveFile(new File(fileTransfer.getLocalPath()), new File(finalLocalPath));
            downloadRequest = null;
            downloader = null;

            // A late cancel removes the finished file. It is still reported as NetworkInterrupted
            // when the network is gone, and CancelByUser otherwise.
            if (cancelled) {
                logger.error("downloadFileMediation", "Remove file " + finalLocalPath);
                File file = new File(finalLocalPath);
                if (file.exists())
                    file.delete();
                if (!NetworkHelper.isNetworkAvailable()) {
                    logger.error("downloadFileMediation", "No network connection");
                    return new FileTransferResultDto(SyncStatus.Failed, TransferError.NetworkInterrupted);
                } else {
                    logger.error("downloadFileMediation", "Download cancelled by user");
                    return new FileTransferResultDto(SyncStatus.Failed, TransferError.CancelByUser);
                }
            } else {
                // Only a finished, uncancelled download is passed to the media scan.
                CloudUtils.scanMediaFile(context, finalLocalPath);
                return new FileTransferResultDto(SyncStatus.Success, TransferError.None);
            }

        } catch (Exception e) {
            // After one second, the file at finalLocalPath is removed if present. The partial file
            // at the saved local path is left alone, which allows a later resume.
            logger.error("downloadFileMediation", "Error downloading file", e);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                logger.error("", "", e1);
            }
            logger.error("downloadFileMediation", "Remove file " + finalLocalPath);
            File file = new File(finalLocalPath);
            if (file.exists())
                file.delete();
            if (!NetworkHelper.isNetworkAvailable()) {
                logger.error("downloadFileMediation", "No network connection");
                return new FileTransferResultDto(SyncStatus.Failed, TransferError.NetworkInterrupted);
            } else
                return new FileTransferResultDto(SyncStatus.Failed, TransferError.Unknown);
        }
    }

    /**
     * Resolves both paths to canonical form, which removes ".." and follows symlinks, and checks
     * that the target lies strictly under the folder. The separator is appended so that
     * "/data/dl2/x" does not count as inside "/data/dl". Paths that cannot be resolved count as
     * outside.
     */
    private static boolean isInsideFolder(final String folder, final String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            logger.error("isInsideFolder", "Unable to resolve path " + path, e);
            return false;
        }
    }

    private String removeColon(String destination) throws MediationBaseException {
        String newDest = destination;
        // Only the last colon is handled; earlier colons stay, so "a:b:c" becomes "a:bc".
        int index = newDest.lastIndexOf(":");
        if (index != -1) {
            String left = newDest.substring(0, index);
            String right = newDest.substring(index + 1);
            if (right.startsWith("/") && left.endsWith("/"))
                right = right.substring(1);
            newDest = left + right;
        }
        return newDest;
    }

    /**
     * Adapts progress within one chunk into progress over the whole file for the caller's
     * listener, using the bytes still remaining when the chunk started. A null listener makes it
     * do nothing.
     */
    private class ChunkProgressListener implements FileProgressListener {
        private long fileSize;
        private long remainingBytes;
        private FileProgressListener listener;

        private ChunkProgressListener(long fileSize, long remainingBytes, FileProgressListener listener) {
            this.fileSize = fileSize;
            this.remainingBytes = remainingBytes;
            this.listener = listener;
        }

        /**
         * Reports fileSize − remainingBytes + progress out of fileSize. For a 10 MB file with 6 MB
         * remaining at the start of the chunk and 1 MB of the chunk sent, the listener gets 5 MB
         * of 10 MB. The chunk's own total is ignored.
         */
        @Override
        public void onProgress(long progress, long total) {
            if (listener != null)
                listener.onProgress(fileSize - remainingBytes + progress, fileSize);
        }
    }
}
