/*
 * Client-side facade for the cache updater service. Each public method packs one request into an
 * Android Message, tagged with its own numeric what code, with any arguments in the message's data
 * Bundle. It then hands the message to the inherited sendMessage or sendMessageOrQueue. One lazily
 * created instance is shared through getInstance, and inside the cacheUpdater process the
 * constructor wires a local Messenger to the command handler. downloadNextAndPreviousImage is the
 * only method with logic of its own: it inspects the cursor rows around a file and turns those
 * that qualify into downloadFile requests.
 */
package com.orange.fr.cloudorange.common.services.manager;

import android.database.Cursor;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.dao.FileDao;
import com.orange.fr.cloudorange.common.dto.DownloadFileDto;
import com.orange.fr.cloudorange.common.dto.DownloadFolderDto;
import com.orange.fr.cloudorange.common.dto.DownloadThumbnailDto;
import com.orange.fr.cloudorange.common.model.DownloadState;
import com.orange.fr.cloudorange.common.model.FileAttribute;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.providers.DataSource;
import com.orange.fr.cloudorange.common.services.CacheCommandHandler;
import com.orange.fr.cloudorange.common.services.CacheUpdaterService;
import com.orange.fr.cloudorange.common.services.ProgressHandler;
import com.orange.fr.cloudorange.common.services.cacheUpdater.DownloadProgressListener;
import com.orange.fr.cloudorange.common.utilities.ProcessUtils;

public class CacheUpdaterServiceManager extends ServiceManager<CacheUpdaterService> {
    /********************
     * Attributes
     ********************/
    protected static CacheUpdaterServiceManager instance = null;

    /********************
     * Methods
     ********************/
    public static CacheUpdaterServiceManager clearConnection() {
        // Returns the shared instance exactly as getInstance does; no connection state is reset
        // here.
        return getInstance();
    }

    /**
     * Synchronized so that concurrent first calls cannot build two managers; after the first call
     * the same instance is returned every time.
     */
    public static synchronized CacheUpdaterServiceManager getInstance() {
        if (instance == null) {
            instance = new CacheUpdaterServiceManager(CacheUpdaterService.class);
        }
        return instance;
    }

    private CacheUpdaterServiceManager(Class<CacheUpdaterService> clazz) {
        super(clazz, 8);
        //START => Manager is called inside the service
        if(ProcessUtils.isCurrentProcessNamed(MyCo.getAppContext(), "com.orange.fr.cloudorange:cacheUpdater")) {
            //Creates a local messenger
            logger.info("UploadDownloadServiceManager", "Manager is called inside the service, create a local messager to avoid looper");
            // Inside the cacheUpdater process, requests go through a local Messenger to a
            // CacheCommandHandler on the main looper, and the manager is flagged connected from
            // construction.
            messenger = new Messenger(new CacheCommandHandler(Looper.getMainLooper()));
            connected = true;
        }
        //END => Manager is called inside the service
    }

    /**
     * Download the previous and next images of a file
     *
     * @param cursor
     * @param idFile
     * @param updaterListener
     */
    public void downloadNextAndPreviousImage(Cursor cursor, String idFile, DownloadProgressListener updaterListener) {
        // The empty string marks "no neighbour to fetch"; the download steps below compare against
        // it rather than against null.
        String previousId = "";
        String nextId = "";

        // With a null cursor nothing is fetched and the method only logs.
        if (cursor == null) {
            logger.fatal("[downloadNextAndPreviousImage] Cursor is null (File ID : " + idFile + ") !");
        } else {
            //Get current position
            int position = DataSource.findFilePosition(cursor, idFile);
            // A position of -1 fails both neighbour checks below and also skips the final cursor
            // restore, so the cursor is not moved at all.
            logger.verbose("downloadNextAndPreviousImage", "Found file (ID : " + idFile + ") position in cursor : " + position);

            // Fully qualified because this database FileDao returns records of the imported
            // dao.FileDao type, and the two simple names would clash.
            final com.orange.fr.cloudorange.common.database.FileDao dao = com.orange.fr.cloudorange.common.database.FileDao.getInstance();

            // Get the previous image
            if (cursor.getCount() > 0 && position > 0 && position < cursor.getCount()) {
                // The previous row exists only for position > 0. For example, with 5 rows,
                // position 0 has no previous row and position 4 reads row 3.
                cursor.moveToPosition(position - 1);

                // The column index is the enum ordinal, so this relies on the cursor's column
                // order matching FileAttribute's declaration order.
                String idPreviousFile = cursor.getString(FileAttribute._id.ordinal());
                final FileDao previousFile = dao.getFileById(idPreviousFile);
                if (previousFile != null) {
                    if (previousFile.getMimeType() == MediaType.Photo) {
                        // A photo counts as already cached only when its status is not
                        // NotDownloaded and it has a non-empty local path; any other photo is
                        // queued for download.
                        if ((previousFile.getStatus() != DownloadState.NotDownloaded && previousFile.getLocalFile() != null && !previousFile.getLocalFile().equals(""))) {
                            logger.verbose("downloadNextAndPreviousImage", "Previous image (ID : " + idPreviousFile + ") (of File ID : " + idFile + ") is already downloaded");
                        } else {
                            previousId = previousFile.getId();
                            logger.verbose("downloadNextAndPreviousImage", "Found previous image (of File ID : " + idFile +") : " + previousId);
                        }
                    } else {
                        logger.verbose("downloadNextAndPreviousImage", "Previous item (ID : " + idPreviousFile + ") (of File ID : " + idFile +") is not an image");
                    }
                } else {
                    logger.verbose("downloadNextAndPreviousImage", "Previous item (ID : " + idPreviousFile + ") (of File ID : " + idFile +") is not found");
                }
            }

            // Get the next image
            if (cursor.getCount() > 0 && position >= 0 && position + 1 < cursor.getCount()) {
                // The next row exists only for position + 1 < count. For example, with 5 rows,
                // position 4 has no next row and position 0 reads row 1.
                cursor.moveToPosition(position + 1);

                String idNextFile = cursor.getString(FileAttribute._id.ordinal());
                final FileDao nextFile = dao.getFileById(idNextFile);
                if (nextFile != null) {
                    if (nextFile.getMimeType() == MediaType.Photo) {
                        if ((nextFile.getStatus() != DownloadState.NotDownloaded && nextFile.getLocalFile() != null && !nextFile.getLocalFile().equals(""))) {
                            logger.verbose("downloadNextAndPreviousImage", "Next image (ID : " + idNextFile + ") (of File ID : " + idFile +") is already downloaded");
                        } else {
                            nextId = nextFile.getId();
                            logger.verbose("downloadNextAndPreviousImage", "Found next image (of File ID : " + idFile +") : " + nextId);
                        }
                    } else {
                        logger.verbose("downloadNextAndPreviousImage", "Next item (ID : " + idNextFile + ") (of File ID : " + idFile +") is not an image");
                    }
                } else {
                    logger.verbose("downloadNextAndPreviousImage", "Next item (ID : " + idNextFile + ") (of File ID : " + idFile +") is not found");
                }
            }

            // Start the download of next image
            if(!"".equals(nextId)) {
                // The next image is requested before the previous one; both use LOW priority and
                // the SINGLE_FILE_VIEW type, and they share the caller's listener.
                downloadFile(new DownloadFileDto(nextId, DownloadFileDto.DownloadPriority.LOW, DownloadFileDto.DownloadType.SINGLE_FILE_VIEW,
                        updaterListener));
            }

            // Start the download of previous image
            if(!"".equals(previousId)) {
                downloadFile(new DownloadFileDto(previousId, DownloadFileDto.DownloadPriority.LOW, DownloadFileDto.DownloadType.SINGLE_FILE_VIEW,
                        updaterListener));
            }

            //Go back to the current position
            if (position != -1){
                // Puts the cursor back on the current file's row after the neighbour lookups moved
                // it away.
                cursor.moveToPosition(position);
            }
        }
    }

    /**
     * Download current File
     * @param downloadFileDto
     */
    public void downloadFile(DownloadFileDto downloadFileDto) {
        logger.debug("downloadFile", "Download file : " + downloadFileDto);
        // The request is flattened into the Bundle: the id as a string, priority and type as
        // Serializable values, and a boolean flag.
        Message message = Message.obtain();
        message.what = 1;
        message.getData().putString("idFile", downloadFileDto.idFile);
        message.getData().putSerializable("priority", downloadFileDto.priority);
        message.getData().putSerializable("type", downloadFileDto.type);
        // forceToDownload carries the DTO's isCancelExistingDownloading flag.
        message.getData().putBoolean("forceToDownload", downloadFileDto.isCancelExistingDownloading());
        // Progress is wired only when the DTO has an updater; otherwise replyTo is left null and
        // no replies can come back.
        if (downloadFileDto.updater != null) {
            //Create a local listener
            ProgressHandler progressHandler = ProcessUtils.isMainThread() ?
                    new ProgressHandler(downloadFileDto.updater) :
                    new ProgressHandler(Looper.getMainLooper(), downloadFileDto.updater);
            // The ProgressHandler is wrapped in a Messenger so replies reach the updater. Off the
            // main thread the main looper is passed explicitly; on the main thread the
            // single-argument constructor is used.
            message.replyTo = new Messenger(progressHandler);
        } else {
            message.replyTo = null;
        }
        sendMessage(message);
    }

    /**
     * Download  Thumbnail
     * @param downloadThumbnailDto
     */
    public void downloadThumbnail(DownloadThumbnailDto downloadThumbnailDto) {
        logger.debug("downloadThumbnail", "Download thumnail : " + downloadThumbnailDto);
        Message message = Message.obtain();
        message.what = 3;
        // The whole thumbnail DTO is serialized into the Bundle under downloadAction rather than
        // split into fields.
        message.getData().putSerializable("downloadAction", downloadThumbnailDto);
        sendMessage(message);
    }

    /**
     * Download a folder
     * @param downloadFolderDto
     */
    public void downloadFolder(DownloadFolderDto downloadFolderDto) {
        logger.debug("downloadFolder", "Download folder : " + downloadFolderDto);
        Message message = Message.obtain();
        message.what = 5;
        // This uses the same downloadAction key as downloadThumbnail; only the what code tells the
        // two requests apart.
        message.getData().putSerializable("downloadAction", downloadFolderDto);
        sendMessage(message);
    }

    /**
     * Stop thumbnails download
     */
    public void stopDownloadThumbnails() {
        logger.debug("stopDownloadThumbnails", "Clear thumbnails download");
        Message message = Message.obtain();
        message.what = 4;
        // Stop requests, logout and resetStaticPath go through sendMessageOrQueue with false,
        // whereas download and start requests use sendMessage.
        sendMessageOrQueue(message, false);
    }

    /**
     * Stop files download by type
     * @param type
     */
    public void stopDownloadFiles(DownloadFileDto.DownloadType type) {
        logger.debug("stopDownloadFiles", "Clear file download : type = " + type);
        Message message = Message.obtain();
        message.what = 2;
        // Only the download type is sent, as a Serializable, so the request names a category of
        // downloads rather than single files.
        message.getData().putSerializable("type", type);
        sendMessageOrQueue(message, false);
    }

    /**
     * Logout
     */
    public void logout() {
        logger.info("[logout] Send logout message to the service");
        Message message = Message.obtain();
        message.what = 7;
        sendMessageOrQueue(message, false);
    }

    public void resetStaticPath() {
        logger.info("[logout] Send resetStaticPath message to the service");
        Message message = Message.obtain();
        message.what = 9;
        sendMessageOrQueue(message, false);
    }

    public void startOfflineDownload() {
        logger.debug("startOfflineDownload", "Start offline download process");
        Message message = Message.obtain();
        message.what = 10;
        // The request has no payload; the what code is the entire request.
        sendMessage(message);
    }

    @Override
    protected StartMode getStartMode() {
        // Started here, whereas the transfer and sync managers return StartedAutoUnbind.
        return StartMode.Started;
    }
}
