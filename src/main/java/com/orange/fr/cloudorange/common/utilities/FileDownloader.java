/*
 * Downloads a file's content or its thumbnail over HTTP into local cache storage and keeps the
 * file's database record in step with the outcome. downloadFile checks the record's state and the
 * caller's constraints and opens a stream from the hub, from a backend URL (through
 * downloadFromBackend) or from a cloud stream request. It then copies that stream in chunks into
 * the cache, reporting progress and honouring cancellation, and either marks the record downloaded
 * or clears it through resetDownloadedFile. downloadThumbnail stores a thumbnail, broadcasts a
 * notification and retries itself within the counter kept by canRetryDownloadThumbnail. In both
 * download paths, a backend request answered with 403 is sent once more after the mediation
 * session is checked.
 */
package com.orange.fr.cloudorange.common.utilities;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dao.FileDao;
import com.orange.fr.cloudorange.common.dto.DownloadFileDto.DownloadStatus;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.exceptions.FlaggedRuntimeException;
import com.orange.fr.cloudorange.common.exceptions.IllegalParameterException;
import com.orange.fr.cloudorange.common.h.exception.MediationBaseException;
import com.orange.fr.cloudorange.common.h.param.FileIdParams;
import com.orange.fr.cloudorange.common.api.request.DownloadStreamRequest;
import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.CacheResult;
import com.orange.fr.cloudorange.common.model.DownloadState;
import com.orange.fr.cloudorange.common.model.EventType;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.ThumbnailState;
import com.orange.fr.cloudorange.common.model.TransferError;
import com.orange.fr.cloudorange.common.model.TransferStatus;
import com.orange.fr.cloudorange.common.services.cacheUpdater.DownloadConstraints;
import com.orange.fr.cloudorange.common.services.cacheUpdater.DownloadFileThread;
import com.orange.fr.cloudorange.common.services.cacheUpdater.DownloadProgressListener;
import com.orange.fr.cloudorange.common.support.FileUrlResolver;
import com.orange.fr.cloudorange.common.support.HttpDownloader;
import com.orange.fr.cloudorange.common.support.HubHttpFetcher;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.OfflineFileManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Singleton that downloads file content and thumbnails into the local cache, updates their records
 * in com.orange.fr.cloudorange.common.database.FileDao and reports the outcome as a DownloadStatus.
 */
public class FileDownloader {

    private static final AppLogger LOG = AppLogger.forClass(FileDownloader.class);

    /**
     * Lazily created by getInstance; every caller shares this one object, and with it the
     * progressPercent field below.
     */
    private static FileDownloader instance = null;

    /**
     * Last logged progress percent of stream download.
     * Used to log the progress only every 10 %.
     */
    private int progressPercent = 0;

    /**
     * Synchronized so that two threads calling this at the same moment cannot each create an
     * instance.
     */
    public static synchronized FileDownloader getInstance() {
        if (instance == null)
            instance = new FileDownloader();
        return instance;
    }

    /**
     * Carries an opened download to the copy loop in downloadFile. stream is the body to read.
     * contentLength is the announced size, or 0 when the size is unknown. client is set only on
     * the backend path, and the finally block of downloadFile closes it together with the stream.
     */
    private static class DownloadSession {
        private InputStream stream;
        private long contentLength;
        private DefaultHttpClient client;
    }

    /**
     * The backend URL of a photo, music or video file; null for any other media type.
     */
    private static String backendFileUrl(FileDao f, boolean forceDownload, DownloadConstraints constraints) throws MediationBaseException {
        // Photos take the caller's forceDownload flag. Music takes no flag. Videos pass false as
        // the second argument and, as the third, whether the constraints allow a retry, so null
        // constraints give false.
        if (f.getMimeType() == MediaType.Photo) {
            return FileUrlResolver.getInstance().getDownloadFileUrl(f.getId(), forceDownload);
        } else if (f.getMimeType() == MediaType.Music) {
            return FileUrlResolver.getInstance().getMusicUrl(f.getId());
        } else if (f.getMimeType() == MediaType.Video) {
            boolean isForceEnabled = constraints != null && constraints.isRetryAllowed();
            return FileUrlResolver.getInstance().getVideoUrl(f.getId(), false, isForceEnabled);
        }
        return null;
    }

    /**
     * Opens a GET on the file's backend URL and returns a session that owns the open client and
     * stream; the caller must close both. Every failure leaves as a DownloadException:
     * DownloadStatus codes raised here pass through unchanged, and any other exception becomes
     * GENERIC_ERROR. The strict-mode exception below is raised before the try block, so it escapes
     * as is.
     */
    private DownloadSession downloadFromBackend(FileDao f, DownloadConstraints constraints) throws Exception {
        LOG.trace("downloadFileByBackend", "Download file '" + f + "'");

        // Network work must not run on the UI thread. Strict mode makes the call fail, and
        // otherwise it is only logged and the download goes ahead.
        if (ProcessUtils.isMainThread()) {
            if (DebugUtils.isStrictModeEnabled()) {
                throw new IllegalParameterException("Request must not be called in UI Thread.");
            } else {
                LOG.error("downloadFileByBackend", "Request must not be called in UI Thread.");
            }
        }

        // Without a network the download fails before any URL is resolved.
        if (!NetworkHelper.isNetworkAvailable()) {
            LOG.error("downloadFileByBackend", "Not connected to internet !");
            throw new DownloadException(DownloadStatus.GENERIC_ERROR);
        } else {
            try {
                boolean connectResult = false;
                InputStream stream = null;
                // Always true here, so photo URLs are always requested with the force flag set.
                boolean forceDownload = true;
                long lgth = 0;
                DefaultHttpClient httpClient = null;

                // Only for videos, and only when the constraints allow background work: if
                // transcoding is not done, the record is refreshed from the server and read again,
                // because the URL would not serve an untranscoded video. A status that is still
                // not done ends as NOT_FOUNDED, which downloadFile turns into a FileNotTranscoded
                // failure for offline files.
                if (f.getMimeType() == MediaType.Video) {
                    if (constraints != null && constraints.isBackgroundAllowed() && f.getTranscodingStatus() != TransferStatus.done) {
                        LOG.debug("downloadFileByBackend", "Transcoding status is " + f.getTranscodingStatus() + ", refresh file info");
                        CacheManager.getInstance().updateFileInfos(f.getId());
                        // The variable now points at the newly read record, so the URL below is
                        // built from the refreshed data.
                        f = com.orange.fr.cloudorange.common.database.FileDao.getInstance().getFileById(f.getId());

                        if (f.getTranscodingStatus() != TransferStatus.done) {
                            LOG.error("downloadFileByBackend", "Transcoding status is " + f.getTranscodingStatus() + ", stop download file process");
                            throw new DownloadException(DownloadStatus.NOT_FOUNDED);
                        }
                    }
                }

                String fileUrl = backendFileUrl(f, forceDownload, constraints);

                if (fileUrl == null) {
                    LOG.error("downloadFileByBackend", "Download URL is null");
                    throw new DownloadException(DownloadStatus.GENERIC_ERROR);
                } else {

                    LOG.info("downloadFileByBackend", "Get backend file Url from type " + f.getMimeType() + " : " + fileUrl);

                    httpClient = (DefaultHttpClient) HttpClientFactory.createHttpClient();

                    HttpResponse response = httpClient.execute(new HttpGet(fileUrl));

                    // A 403 marks the request for one retry after the session check. A 404 closes
                    // the client and ends as NOT_FOUNDED. Any other code falls through to the
                    // status test below.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
                        connectResult = true;
                    } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                        HttpClientFactory.closeHttpClient(httpClient);
                        throw new DownloadException(DownloadStatus.NOT_FOUNDED);
                    }

                    // The first client is closed before the retry. If the mediation session cannot
                    // be confirmed, response still holds the 403, so the status test below closes
                    // the client and throws GENERIC_ERROR.
                    if (connectResult) {
                        HttpClientFactory.closeHttpClient(httpClient);

                        SessionManager sessionManager = SessionManager.getInstance();
                        if (sessionManager.checkMediationSession(false)) {
                            // The URL is resolved again because it may depend on the renewed
                            // session.
                            fileUrl = backendFileUrl(f, forceDownload, constraints);
                            httpClient = (DefaultHttpClient) HttpClientFactory.createHttpClient();
                            response = httpClient.execute(new HttpGet(fileUrl));
                        }
                    }

                    // Only a 200 yields a stream; every other final status closes the client and
                    // fails with GENERIC_ERROR.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        if (response.getEntity() != null) {
                            lgth = response.getEntity().getContentLength();
                        }
                        LOG.debug("downloadFileByBackend", "getContentLength: " + lgth);
                        // The entity reports a negative length when the size is unknown. It is
                        // stored as 0, which downloadFile reads as unknown and later replaces with
                        // the counted byte total.
                        if (lgth < 0) {
                            LOG.warn("downloadFileByBackend", "Content-length is empty");
                            LOG.debug("downloadFileByBackend", "Headers : " + response.getAllHeaders());
                            lgth = 0;
                        }
                        stream = response.getEntity().getContent();
                    } else {
                        LOG.error("downloadFileByBackend", "(Ducs) Error while downloading file (ID " + f.getId() + ") : " + response.getStatusLine().getStatusCode());
                        HttpClientFactory.closeHttpClient(httpClient);
                        throw new DownloadException(DownloadStatus.GENERIC_ERROR);
                    }

                    DownloadSession session = new DownloadSession();
                    session.stream = stream;
                    session.contentLength = lgth;
                    session.client = httpClient;
                    return session;
                }
            } catch (DownloadException e) {
                throw e;
            } catch (Exception e) {
                LOG.error("downloadFileByBackend", "Error when downloading file", e);
                throw new DownloadException(DownloadStatus.GENERIC_ERROR);
            }
        }
    }

    /**
     * Downloads one file record into the cache and returns the outcome as a status, not as an
     * exception. The steps are: check constraints against the known size, open a stream from the
     * record's source, check the constraints again against the announced size, copy the stream to
     * the cache output, then update the record. Each early return after the try begins still runs
     * the finally block, which shuts the request, client, hub connection and stream.
     */
    public DownloadStatus downloadFile(final String fileId, final DownloadProgressListener progressListener, final DownloadConstraints constraints) {
        LOG.info("downloadFile", "Download file : ID = " + fileId);

        DownloadSession session = null;
        DownloadStatus ret = DownloadStatus.OK;

        FileDao file = null;
        OutputStream fileOutput = null;

        com.orange.fr.cloudorange.common.database.FileDao fileDao = com.orange.fr.cloudorange.common.database.FileDao.getInstance();
        file = fileDao.getFileById(fileId);

        if (file != null) {
            DownloadStreamRequest request = null;
            HttpDownloader hubDownloader = null;

            try {

                // A record in any state other than NotDownloaded is skipped, and the method
                // reports OK.
                if (file.getStatus() != DownloadState.NotDownloaded) { // If the file is transmitted, we do not download it again
                    LOG.warn("downloadFile", "File ID " + fileId + " is already downloaded");
                } else {
                    LOG.debug("downloadFile", "File (ID " + fileId + ") is not downloaded => download");
                    LOG.debug("downloadFile", "If file is offline ? " + file.isOfflineMode());

                    LOG.info("downloadFile", "Download file : " + file);

                    // When a size is already stored, storage and network limits are checked before
                    // any connection is opened. Each refusal persists the record and returns its
                    // own status.
                    if (file.getCacheFileSize() != 0 && constraints != null) {
                        if (!constraints.checkAvailableStorage(file, file.getCacheFileSize())) {
                            LOG.error("downloadFile", "No more space left");
                            fileDao.updateFile(file);
                            return DownloadStatus.NOT_ENOUGHT_SPACE;
                        }
                    }

                    if (file.getCacheFileSize() != 0 && constraints != null) {
                        if (!constraints.checkNetworkLimitations(file, file.getCacheFileSize())) {
                            LOG.error("downloadFile", "File exceeds network limitations");
                            fileDao.updateFile(file);
                            return DownloadStatus.FILE_SIZE_LIMIT_EXCEEDED;
                        }
                    }

                    // Offline files are marked in progress with no failure cause before the
                    // transfer starts, so the record reflects the running download.
                    if (file.isOfflineMode()) {
                        file.setOfflineTransferStatus(SyncStatus.InProgress);
                        file.setOfflineTransferFailureCause(TransferError.None);
                        fileDao.updateFile(file);
                    }

                    long requestStart = Calendar.getInstance().getTimeInMillis();

                    // A fresh session is filled in place by the hub and cloud branches, while the
                    // backend branch replaces it with the session that downloadFromBackend
                    // returns.
                    session = new DownloadSession();

                    // If the file is located in the library, we download it on the cloud, else on the HUB
                    if (file.getSource() != Backend.CLOUD) {
                        try {
                            LOG.trace("downloadFile", "Download file '" + file.getExternalId() + "' on hub");

                            hubDownloader = new HubHttpFetcher();
                            String downloadUrl = FileUrlResolver.getInstance().getDownloadFileUrl(file.getId(), true);

                            session.stream = hubDownloader.openStream(downloadUrl);
                            session.contentLength = hubDownloader.getContentLength();

                        } catch (FileNotFoundException fe) {
                            LOG.info("", fe);
                            return DownloadStatus.NOT_FOUNDED_ON_HUB;
                        } catch (FlaggedRuntimeException re) {
                            LOG.info("", re);
                            if (re.isRecoverable()) {
                                return DownloadStatus.HUB_UNREACHABLE;
                            }
                            return DownloadStatus.HUB_SESSION_ERROR;
                        } catch (Exception e) {
                            LOG.info("", e);
                            return DownloadStatus.GENERIC_ERROR;
                        }
                    } else if (file.getMimeType().isPreviewable()) {
                        session = downloadFromBackend(file, constraints);
                    } else {
                        LOG.trace("downloadFile", "Download file '" + file.getExternalId() + "' on cloud");
                        request = new DownloadStreamRequest();
                        request.setParameter(FileIdParams.fileId, file.getExternalId());


                        // The request's returned stream and content length fill the session, and
                        // the finally block shuts the request down.
                        session.stream = request.abortHttpRequest();
                        session.contentLength = request.getContentLength();
                    }


                    long requestEnd = Calendar.getInstance().getTimeInMillis();
                    LOG.trace("downloadFile", "Download file : Request execution Time = '" + (requestEnd - requestStart) + "' ms");

                    // The same checks as above, repeated with the size the server announced. This
                    // covers records that stored no size, which skipped the first checks, and
                    // records whose stored size differs from the real one.
                    if (constraints != null && !constraints.checkAvailableStorage(file, session.contentLength)) {
                        LOG.error("downloadFile", "No more space left");
                        fileDao.updateFile(file);

                        return DownloadStatus.NOT_ENOUGHT_SPACE;
                    }

                    if (constraints != null && !constraints.checkNetworkLimitations(file, session.contentLength)) {
                        LOG.error("downloadFile", "File exceeds network limitations");
                        fileDao.updateFile(file);
                        return DownloadStatus.FILE_SIZE_LIMIT_EXCEEDED;
                    }

                    // Reload the file before opening its local output stream
                    file = fileDao.getFileById(file.getId());

                    fileOutput = CacheManager.getInstance().getLocalFileOutputStream(file, session.contentLength);
                    file = fileDao.refreshFile(file);

                    // A null output means the cache could not provide a destination. That case
                    // marks offline files Failed/Unknown and raises GENERIC_ERROR, which the
                    // handler below turns into a reset of the record.
                    if (fileOutput != null) {
                        int len = 0;

                        Thread.yield();

                        byte[] bytes = new byte[4096];
                        long downloadStartTime = Calendar.getInstance().getTimeInMillis();

                        //to know if download is cancelled
                        boolean isCancelled = false;
                        // loadSize counts the bytes copied so far. It drives progress reporting
                        // and replaces an unknown content length at the end.
                        long loadSize = 0;
                        //to reset for each new instance of downloadFile
                        progressPercent = 0;
                        // A missing stream is handled like a cancellation, so the record is reset
                        // and STOPPED is returned without any read.
                        if (session.stream == null) {
                            isCancelled = true;
                        }
                        // The loop checks for cancellation after each read, and the chunk read at
                        // that moment is not written. The listener is called while holding the
                        // DownloadFileThread instance's lock, so its progress callbacks are
                        // serialized with other code that synchronizes on that instance.
                        while (!isCancelled && (len = session.stream.read(bytes)) > 0) {
                            if (constraints != null) {
                                isCancelled = constraints.isCancelled();
                            }
                            if (!isCancelled) {
                                Thread.yield();
                                loadSize += len;
                                reportProgress(loadSize, session.contentLength);

                                synchronized (DownloadFileThread.getInstance()) {
                                    if (progressListener != null) {
                                        progressListener.onProgress(loadSize, session.contentLength);
                                    }
                                }
                                fileOutput.write(bytes, 0, len);
                            }
                        }
                        if (fileOutput != null) {
                            fileOutput.flush();
                            fileOutput.close();
                        }

                        long downloadEndTime = Calendar.getInstance().getTimeInMillis();
                        LOG.trace("downloadFile", "Download file : Download Time = '" + (downloadEndTime - downloadStartTime) + "' ms");


                        // A cancelled download leaves a partial file behind. resetDownloadedFile
                        // deletes it and sets the record back to NotDownloaded.
                        if (isCancelled) {
                            LOG.info("downloadFile", "Download file (" + file.getId() + ") is cancelled");
                            Thread.yield();
                            resetDownloadedFile(file);
                            Thread.yield();
                            return DownloadStatus.STOPPED;
                        } else {

                            LOG.info("downloadFile", "File ID " + fileId + " is downloaded, update meta");
                            file.setStatus(DownloadState.Downloaded);

                            // When the announced size was unknown (0), the counted bytes become
                            // the cached size. For example, 52,000 bytes read with no
                            // Content-Length stores 52,000.
                            if (session.contentLength == 0 && loadSize != 0) {
                                LOG.info("downloadFile", "Content-Length is null, set file downloaded size (" + loadSize + ")");
                                file.setCacheFileSize(loadSize);
                            }

                            // check remaining offline space
                            if (file.isOfflineMode()) {
                                ThumbnailState offlineStatus = OfflineFileManager.getInstance().getOfflineStatus(file);
                                if (offlineStatus == ThumbnailState.Ok) {
                                    LOG.debug("downloadFile", "Offline file status is OK, check cache size");
                                    CacheResult cacheStatus = OfflineFileManager.getInstance().checkSpaceForFile(file.getCacheFileSize() + file.getThumbSize());
                                    if (cacheStatus == CacheResult.Ok) {
                                        LOG.debug("downloadFile", "Offline file status is OK, set transfer status to Success");
                                        file.setOfflineTransferStatus(SyncStatus.Success);
                                        file.setOfflineTransferFailureCause(TransferError.None);
                                    } else {
                                        LOG.warn("downloadFile", "Offline file status is OK but not enough space on cache, set transfer status to Failed/CacheOverQuota");
                                        file.setOfflineTransferStatus(SyncStatus.Failed);
                                        file.setOfflineTransferFailureCause(TransferError.CacheOverQuota);
                                    }
                                } else {
                                    LOG.debug("downloadFile", "Offline file status is " + offlineStatus + ", set transfer status to Waiting");
                                    file.setOfflineTransferStatus(SyncStatus.Waiting);
                                    file.setOfflineTransferFailureCause(TransferError.None);
                                }
                            }

                            fileDao.updateFile(file);
                        }

                    } else {
                        LOG.error("downloadFile", "Error during download of :" + fileId + " cause : OutputStream is null");
                        if (file.isOfflineMode()) {
                            file.setOfflineTransferStatus(SyncStatus.Failed);
                            file.setOfflineTransferFailureCause(TransferError.Unknown);
                            fileDao.updateFile(file);
                        }
                        throw new DownloadException(DownloadStatus.GENERIC_ERROR);
                    }
                }
            } catch (DownloadException e) {
                LOG.error("downloadFile", "Error during download of :" + fileId, e);
                FileDao fd = resetDownloadedFile(file);
                if (e.errorCode == DownloadStatus.NOT_FOUNDED && fd.isOfflineMode()) {
                    fd.setOfflineTransferStatus(SyncStatus.Failed);
                    fd.setOfflineTransferFailureCause(TransferError.FileNotTranscoded);
                    fileDao.updateFile(fd);
                }
                return e.errorCode;
            } catch (Exception e) {
                if (fileOutput != null) {
                    try {
                        fileOutput.flush();
                        fileOutput.close();
                    } catch (IOException e1) {
                        LOG.info("", e1);
                    }
                }
                LOG.error("downloadFile", "Error during download of :" + fileId, e);
                resetDownloadedFile(file);
                if (!NetworkHelper.isNetworkAvailable() && file.isOfflineMode()) {
                    file.setOfflineTransferStatus(SyncStatus.Failed);
                    file.setOfflineTransferFailureCause(TransferError.NetworkInterrupted);
                    fileDao.updateFile(file);
                }
                return DownloadStatus.GENERIC_ERROR;
            } finally {
                if (request != null) {
                    request.shutdown();
                }
                if (session != null && session.client != null) {
                    // Close connection and release all resources
                    HttpClientFactory.closeHttpClient(session.client);
                }
                // The existing order of the finally steps matters: the hub connection is
                // disconnected before the stream is closed.
                if (hubDownloader != null) {
                    // Shut the hub client first, or closing its stream reads the rest of the body
                    hubDownloader.disconnect();
                }
                if (session != null && session.stream != null) {
                    try {
                        session.stream.close();
                    } catch (IOException e) {
                        LOG.info("", e);
                    }
                }
            }
        } else {
            LOG.error("downloadFile", "File ID " + fileId + " not found");
        }
        LOG.info("downloadFile", "Download success : File ID " + fileId);
        return ret;
    }

    /**
     * Logs progress only when the tens digit of the percentage changes, or when it reaches 100.
     * With contentLength 1000: 250 bytes gives 25, which is logged when the previous value was 19;
     * 290 bytes gives 29, which is not logged, since 29 and 25 share the digit 2. The percentage
     * is computed in long arithmetic before rounding, so it is truncated toward zero.
     */
    private void reportProgress(long loadSize, long contentLength) {
        if (contentLength <= 0) {
            // Unknown total size: no percentage to report
            return;
        }
        int newProgressPercent = Math.round(100 * loadSize / contentLength);
        if (progressPercent / 10 != newProgressPercent / 10 || newProgressPercent == 100) {
            progressPercent = newProgressPercent;
            LOG.trace("downloadFile", "Download progress : " + progressPercent + " %");
        }
    }

    /**
     * Deletes the cached file under the storage base path and sets the record back to
     * NotDownloaded. It clears the local file name and timestamp, sets an offline file back to
     * Waiting with no failure cause, and persists the record. A failed delete is only logged. A
     * null record is logged and returned as null.
     */
    private FileDao resetDownloadedFile(FileDao file) {
        if (file == null) {
            LOG.error("resetDownloadedFile", "File is null");
        } else {
            File f = new File(StorageUtils.getBasePath(MyCo.getAppContext()) + "/" + file.getLocalFile());
            LOG.debug("resetDownloadedFile", "Remove file '" + f + "'");
            if (!f.delete()) {
                LOG.error("resetDownloadedFile", "Error while removing file '" + f + "'");
            }
            file.setLocalFile(null);
            file.setFileTimestamp(0);
            file.setStatus(DownloadState.NotDownloaded);
            if (file.isOfflineMode()) {
                file.setOfflineTransferStatus(SyncStatus.Waiting);
                file.setOfflineTransferFailureCause(TransferError.None);
            }
            LOG.info("resetDownloadedFile", "Set file '" + file.getName() + "('" + file.getId() + "')' status to not downloaded");
            com.orange.fr.cloudorange.common.database.FileDao.getInstance().updateFile(file);
        }
        return file;
    }

    /**
     * Allows a thumbnail retry while the stored counter is below 3, and increments and persists
     * the counter on each allowed retry. Counts 0, 1 and 2 are allowed, so a record gets at most
     * three retries. The counter is never lowered here. A missing record is never retried.
     */
    public boolean canRetryDownloadThumbnail(String fileId) {
        com.orange.fr.cloudorange.common.database.FileDao fileDao = com.orange.fr.cloudorange.common.database.FileDao.getInstance();
        boolean retry = false;
        FileDao f = fileDao.getFileById(fileId);
        if (f != null && f.getRetryDownloadThumbnail() < 3) {
            retry = true;
            LOG.warn("canRetryDownloadThumbnail", "Retry downloading thumbnail, retry count = " + f.getRetryDownloadThumbnail());
            f.setRetryDownloadThumbnail(f.getRetryDownloadThumbnail() + 1);
            fileDao.updateFile(f);
        } else if (f != null) {
            LOG.warn("canRetryDownloadThumbnail", "Don't retry downloading thumbnail : max retry count reached");
        } else {
            LOG.error("canRetryDownloadThumbnail", "Don't retry downloading thumbnail : meta is null");
        }
        return retry;
    }


    /**
     * Fetches a thumbnail into the cache and returns a status. The main-thread check runs outside
     * the try block, so in strict mode its exception reaches the caller. Every other failure after
     * the URL is resolved is caught and mapped to GENERIC_ERROR or NOT_FOUNDED.
     */
    public DownloadStatus downloadThumbnail(String fileId) {

        if (ProcessUtils.isMainThread()) {
            if (DebugUtils.isStrictModeEnabled()) {
                throw new IllegalParameterException("Request must not be called in UI Thread.");
            } else {
                LOG.error("downloadThumbnail", "Request must not be called in UI Thread.");
            }
        }

        DownloadStatus ret = DownloadStatus.OK;
        com.orange.fr.cloudorange.common.database.FileDao fileDao = com.orange.fr.cloudorange.common.database.FileDao.getInstance();
        // The cache manager's copy of the file serves here only as an existence check and as the
        // notification payload when no fresher record is found.
        FileDto fileTO = CacheManager.getInstance().getFileById(fileId);

        if (fileTO == null) {
            LOG.error("downloadThumbnail", "No file found for ID '" + fileId + "'");
            ret = DownloadStatus.GENERIC_ERROR;
        } else {
            LOG.debug("downloadThumbnail", "Download thumbnail for file id '" + fileId + "'");

            if (!NetworkHelper.isNetworkAvailable()) {
                LOG.error("downloadThumbnail", "Not connected to internet !");
                return DownloadStatus.GENERIC_ERROR;
            } else {

                String thumbnailUrl = null;
                try {
                    // A resolution failure is only logged. It leaves the URL null, which returns
                    // GENERIC_ERROR below.
                    thumbnailUrl = FileUrlResolver.getInstance().getDownloadThumbnailUrl(fileId);
                } catch (MediationBaseException e1) {
                    LOG.info("downloadThumbnail", e1);
                }
                LOG.info("downloadThumbnail", "Url used for file '" + fileId + "' = " + thumbnailUrl);

                if (thumbnailUrl == null) {
                    return DownloadStatus.GENERIC_ERROR;
                }

                DefaultHttpClient httpClient = null;
                // Generate request
                try {
                    httpClient = (DefaultHttpClient) HttpClientFactory.createHttpClient();

                    HttpResponse response = httpClient.execute(new HttpGet(thumbnailUrl));

                    // A 403 is retried once after the mediation session check, with a newly
                    // resolved URL and a new client. If the session is not confirmed, the 403
                    // response reaches the status test below and is handled as an error.
                    boolean connectResult = response.getStatusLine().getStatusCode() == 403;
                    if (connectResult) {
                        HttpClientFactory.closeHttpClient(httpClient);

                        SessionManager sessionManager = SessionManager.getInstance();
                        if (sessionManager.checkMediationSession(false)) {
                            thumbnailUrl = FileUrlResolver.getInstance().getDownloadThumbnailUrl(fileId);
                            httpClient = (DefaultHttpClient) HttpClientFactory.createHttpClient();
                            response = httpClient.execute(new HttpGet(thumbnailUrl));
                        }
                    }

                    if (response.getStatusLine().getStatusCode() == 200) {
                        long lgth = 0;
                        if (response.getEntity() != null) {
                            lgth = response.getEntity().getContentLength();
                        }
                        // The body is copied in 1 KB chunks. The inner finally closes the output
                        // even when a read or write fails.
                        InputStream is = response.getEntity().getContent();
                        OutputStream fileOutput = null;

                        FileDao f = fileDao.getFileById(fileDao.getFileById(fileId).getId());

                        fileOutput = CacheManager.getInstance().getLocalThumbOutputStream(f, lgth);

                        long loadSize = 0;
                        if (fileOutput != null) {

                            int len = 0;
                            byte[] bytes = new byte[1024];
                            try {
                                while ((len = is.read(bytes)) > 0) {
                                    loadSize += len;
                                    fileOutput.write(bytes, 0, len);
                                }
                                fileOutput.flush();
                            } finally {
                                fileOutput.close();
                            }
                            LOG.debug("downloadThumbnail", "Finish downloaded thumbnail from FSecure for file id '" + fileId + "'");

                        } else {
                            // With no destination the method returns without retrying and without
                            // sending a notification.
                            LOG.error("downloadThumbnail", "fileOutput is null, don't retry");
                            return DownloadStatus.GENERIC_ERROR;
                        }
                        is.close();

                        if (f != null) {
                            f = fileDao.getFileById(f.getId());
                            if (f != null) {

                                // Only a reported length of exactly 0 makes the counted bytes the
                                // stored thumbnail size.
                                if (lgth == 0) { // If thumbnail size is unknown, we get it
                                    f.setThumbSize(loadSize);
                                    fileDao.updateFile(f);
                                }
                                fileTO = new FileDto(f);
                            }
                        }

                        // Listeners on the notification topic receive a thumbnail-downloaded event
                        // that carries the file DTO.
                        TopicBroadcaster.getInstance().broadcastMessage(new TopicMessage("notification", new TopicPayload(null, EventType.THUMBNAIL_DOWNLOADED, fileTO)));

                    } else {
                        LOG.error("downloadThumbnail", "(Ducs) Bad error code received : " + response.getStatusLine().getStatusCode() + " for file id=" + fileTO.getCHubId());
                        // A 404 is final and gives NOT_FOUNDED. Any other status triggers a nested
                        // call of this method when the retry counter allows it, but this call
                        // returns GENERIC_ERROR whatever the nested call achieves.
                        if (response.getStatusLine().getStatusCode() != 404) {
                            if (canRetryDownloadThumbnail(fileId)) {
                                downloadThumbnail(fileId);
                            }
                            ret = DownloadStatus.GENERIC_ERROR;
                        } else {
                            ret = DownloadStatus.NOT_FOUNDED;
                        }
                    }

                } catch (Exception e) {
                    LOG.info("[downloadThumbnail] Error while downloading thumbnail", e);
                    // When the network is down no retry is tried. Otherwise the same
                    // counter-limited nested retry runs, and this call still returns
                    // GENERIC_ERROR.
                    if (!NetworkHelper.isNetworkAvailable()) {
                        LOG.error("downloadThumbnail", "Not connected to internet !");
                        ret = DownloadStatus.GENERIC_ERROR;
                    } else {
                        if (canRetryDownloadThumbnail(fileId)) {
                            downloadThumbnail(fileId);
                        }
                        ret = DownloadStatus.GENERIC_ERROR;
                    }
                } finally {
                    // Runs on every path after the try starts, including the early return for a
                    // null output.
                    HttpClientFactory.closeHttpClient(httpClient);
                }
            }
        }
        return ret;
    }

    /**
     * Carries a DownloadStatus out of the download steps. The handler in downloadFile returns that
     * status as its result after resetting the record.
     */
    private static class DownloadException extends Exception {

        private DownloadStatus errorCode;

        private DownloadException(DownloadStatus errorCode) {
            this.errorCode = errorCode;
        }
    }
}
