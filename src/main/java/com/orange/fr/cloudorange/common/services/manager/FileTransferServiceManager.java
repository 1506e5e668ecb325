/*
 * Client-side facade for the file transfer service. Upload and download control, cancel and
 * restart, observer registration and the VLC library download are each sent as a Message with its
 * own what code and any arguments in the data Bundle. The single instance is created lazily under
 * synchronization; inside the fileTransfer process it talks to a local TransferServiceHandler.
 * libVlcListener ties the VLC download to the inherited service connection listeners:
 * startLibVlcDownload registers it, stopDownload() removes it, and onConnected starts that
 * download on each connection. isStartNeeded reads the transfer queues through FileTransferManager
 * to report whether pending work exists.
 */
package com.orange.fr.cloudorange.common.services.manager;

import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.dao.FileTransferDao;
import com.orange.fr.cloudorange.common.model.SearchScope;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.model.TransferError;
import com.orange.fr.cloudorange.common.services.FileTransferService;
import com.orange.fr.cloudorange.common.services.TaskListener;
import com.orange.fr.cloudorange.common.services.TransferObserverHandler;
import com.orange.fr.cloudorange.common.services.TransferServiceHandler;
import com.orange.fr.cloudorange.common.services.fileTransfer.ProgressListener;
import com.orange.fr.cloudorange.common.support.FileTransferManager;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.utilities.ProcessUtils;

public class FileTransferServiceManager extends ServiceManager<FileTransferService> {
    /********************
     * Attributes
     ********************/
    protected static FileTransferServiceManager instance = null;
    /**
     * The listener registered for the current VLC library download, or null when none is
     * registered. Its onError stops a VLC download whose status is still DOWNLOADING.
     */
    private TaskListener libVlcListener;

    /********************
     * Methods
     ********************/
    public static FileTransferServiceManager clearConnection() {
        // Returns the shared instance as getInstance does; nothing is cleared.
        return getInstance();
    }

    /**
     * Synchronized lazy creation, so only one manager exists once construction has happened.
     */
    public static synchronized FileTransferServiceManager getInstance() {
        if (instance == null) {
            instance = new FileTransferServiceManager(FileTransferService.class);
        }
        return instance;
    }

    private FileTransferServiceManager(Class<FileTransferService> clazz) {
        super(clazz, 5);
        //START => Manager is called inside the service
        if (ProcessUtils.isCurrentProcessNamed(MyCo.getAppContext(), "com.orange.fr.cloudorange:fileTransfer")) {
            //Creates a local messenger
            logger.info("FileTransfertServiceManager", "Manager is called inside the service, create a local messager to avoid looper");
            // Inside the fileTransfer process, requests go through a local Messenger to a
            // TransferServiceHandler on the main looper, and the manager is flagged connected from
            // construction.
            messenger = new Messenger(new TransferServiceHandler(Looper.getMainLooper()));
            connected = true;
        }
    }

    /**
     * Start the download of lib Vlc
     */
    public void startLibVlcDownload() {
        logger.info("startLibVlcDownload", "Start download LibVlc");
        // Without a network, no listener is registered and no message is sent; the call only logs
        // a warning.
        if (NetworkHelper.isNetworkAvailable()) {
            // The listener is kept in the field so that stopDownload() can unregister the same
            // object later.
            libVlcListener = new LibVlcDownloadListener(this);
            //Add a service connection listener to stop the download if the service disconnects
            addServiceConnectionListener(libVlcListener);

            logger.info("startLibVlcDownload", "Start download");
            Message message = Message.obtain();
            message.what = 14;
            message.replyTo = null;
            sendMessage(message);
        } else {
            logger.warn("startLibVlcDownload", "Not connected !");
        }
    }

    /**
     * Stop the download lib Vlc
     */
    public void stopDownload() {
        logger.info("stopDownload", "Stop download");

        Message message = Message.obtain();
        message.what = 15;
        message.replyTo = null;
        sendMessage(message);

        // The stop message is sent whether or not a download was started; the listener is removed
        // only if one is registered.
        if (libVlcListener != null) {
            removeServiceConnectionListener(libVlcListener);
            libVlcListener =null;
        }
    }


    /**
     * Start file downloads
     */
    public void startDownload() {
        logger.info("startDownload", "Start download");
        Message message = Message.obtain();
        message.what = 1;
        message.replyTo = null;
        sendMessage(message);
    }

    /**
     * Stop file downloads
     * @param cancelMode
     */
    public void stopDownload(SearchScope cancelMode) {
        logger.info("stopDownload", "Stop download (cancelMode=" + cancelMode + ")");

        Message message = Message.obtain();
        message.what = 2;
        // cancelMode travels as the string from name(), so a null cancelMode throws
        // NullPointerException here before anything is sent.
        message.getData().putString("cancelMode", cancelMode.name());
        message.replyTo = null;
        sendMessageOrQueue(message, false);
    }

    /**
     * Start file uploads
     */
    public void startUpload() {
        logger.info("startUpload", "Start upload");
        
        Message message = Message.obtain();
        message.what = 3;
        message.replyTo = null;
        sendMessage(message);
    }

    /**
     * Stop file uploads
     * @param cancelMode
     */
    public void stopUpload(SearchScope cancelMode) {
        logger.info("stopUpload", "Stop upload (cancelMode=" + cancelMode + ")");

        Message message = Message.obtain();
        message.what = 4;
        // This has the same shape as stopDownload(SearchScope) with its own code, and a null
        // cancelMode fails the same way.
        message.getData().putString("cancelMode", cancelMode.name());
        message.replyTo = null;
        sendMessageOrQueue(message, false);
    }

    /**
     * Cancel a file transfer
     *
     * @param file
     */
    public void cancelTransfer(FileTransferDao file) {
        // A null file is logged and dropped, so no message is sent.
        if (file == null) {
            logger.info("cancelTransfer", "File is null !");
        } else {
            logger.info("cancelTransfer", "Cancel file " + file);

            Message message = Message.obtain();
            message.what = 9;
            // The transfer record is serialized whole into the Bundle under the key file.
            message.getData().putSerializable("file", file);
            message.replyTo = null;
            sendMessage(message);
        }
    }

    /**
     * Restart all file's transfer
     */
    public void restartAllTransfers() {
        logger.info("restartTransfer", "Restart all transfers");

        Message message = Message.obtain();
        message.what = 11;
        message.replyTo = null;
        sendMessage(message);
    }

    /**
     * Restart a file's transfer
     *
     * @param file
     */
    public void restartTransfer(FileTransferDao file) {
        // Uses the same null guard as cancelTransfer; restartAllTransfers, by contrast, takes no
        // file.
        if (file == null) {
            logger.info("restartTransfer", "File is null !");
        } else {
            logger.info("restartTransfer", "Restart transfer " + file);

            Message message = Message.obtain();
            message.what = 8;
            message.getData().putSerializable("file", file);
            message.replyTo = null;
            sendMessage(message);
        }
    }

    /**
     * Register a transfer observer
     *
     * @param action
     * @param fileTransferOutgoingObserver
     */
    public void setFileTransferOutgoingObserver(TransferCategory action, ProgressListener fileTransferOutgoingObserver, boolean isQueued) {
        logger.info("setFileTransferOutgoingObserver", "Set file transfer observer");

        //Check file observer
        if (fileTransferOutgoingObserver == null) {
            logger.error("setFileTransferOutgoingObserver", "fileTransferOutgoingObserver is null");
        } else {
            Message message = Message.obtain();
            message.what = 7;
            message.getData().putSerializable("action", action);
            // The observer is identified only by its hashCode, the same value the unregister
            // method sends. Unregistering therefore needs the same observer, or one with an equal
            // hashCode. The action is not null-checked here.
            message.getData().putInt("hashcode", fileTransferOutgoingObserver.hashCode());

            //Set observer as replyTo
            message.replyTo = new Messenger(new TransferObserverHandler(fileTransferOutgoingObserver));

            // replyTo wraps the observer in a TransferObserverHandler so replies can reach it;
            // isQueued is passed to sendMessageOrQueue unchanged.
            sendMessageOrQueue(message, isQueued);
        }
    }

    /**
     * Unregister a transfer observer
     *
     * @param action
     * @param fileTransferIncomingObserver
     */
    public void unregisterFileTransferOutgoingObserver(TransferCategory action, ProgressListener fileTransferIncomingObserver) {
        // Both action and observer must be non-null here, whereas registration checks only the
        // observer; no replyTo is attached.
        logger.info("unregisterFileTransferOutgoingObserver", "Set file transfer observer");

        //Check file observer
        if ((fileTransferIncomingObserver == null) || (action == null)) {
            logger.error("unregisterFileTransferOutgoingObserver", "fileTransferOutgoingObserver or action is null");
        } else {
            Message message = Message.obtain();
            message.what = 12;
            message.getData().putSerializable("action", action);
            message.getData().putInt("hashcode", fileTransferIncomingObserver.hashCode());

            sendMessageOrQueue(message, false);
        }
    }

    /**
     * Logout
     */
    public void logout() {
        logger.info("[logout] Send logout message to the service");
        Message message = Message.obtain();
        message.what = 6;
        sendMessageOrQueue(message, false);
    }

    public void resetStaticPath() {
        logger.info("[logout] Send resetStaticPath message to the service");
        Message message = Message.obtain();
        message.what = 10;
        sendMessageOrQueue(message, false);
    }

    /**
     * Returns true when the category has any Failed file with cause BetterNetworkNeeded, or any
     * InProgress or Waiting file. For example, 0 in progress, 0 waiting and one such Failed file
     * gives true; the same counts with only other failure causes give false.
     */
    private boolean needsStartFor(TransferCategory category) {
        logger.info("checkIfNeedStated", "Check if uploads are waiting for action " + category);
        //Check if there are files being transferred
        boolean haveInProgress = FileTransferManager.getInstance().getFilesByActionAndStatus(category, SyncStatus.InProgress).size() != 0;
        logger.debug("checkIfNeedStated." + category.name(), "HaveInProgress ("+ haveInProgress + ")");

        //Check if there are remaining files
        int numberOfRemainingFiles = FileTransferManager.getInstance().getFilesByActionAndStatus(category, SyncStatus.Waiting).size();
        logger.info("checkIfNeedStated." + category.name(), numberOfRemainingFiles + " remaining files to transfer");

        //Check if there are files waiting for the connection
        for(FileTransferDao fileTransferDao: FileTransferManager.getInstance().getFilesByActionAndStatus(category, SyncStatus.Failed)) {
            // The loop returns on the first match; Failed files with any other cause are ignored.
            if(fileTransferDao.getFailureCause() == TransferError.BetterNetworkNeeded) {
                logger.info("checkIfNeedStated." + category.name(), "At least one file is waiting for a better connection ==> return true");
                return true;
            }
        }

        //Return if there are remaining files or there are files being transferred
        return haveInProgress  || numberOfRemainingFiles != 0;
    }

    /**
     * Check if files waiting for upload or download
     * @return result
     */
    public boolean isStartNeeded() {
        // Uploads are checked first, so the download queues are queried only when no upload needs
        // a start.
        logger.info("checkIfNeedStated", "Check if uploads are waiting ...");
        try {
            //Check if uploads are waiting
            if(needsStartFor(TransferCategory.Upload)) {
                logger.info("checkIfNeedStated", "Found waiting uploads : Start service");
                return true;
            } else  {
                logger.info("checkIfNeedStated", "No waiting uploads !");
            }

            //Check if downloads are waiting
            logger.info("checkIfNeedStated", "Check if downloads are waiting ...");
            if(needsStartFor(TransferCategory.Download)) {
                logger.info("checkIfNeedStated", "Found waiting downloads : Start service");
                return true;
            } else {
                logger.info("checkIfNeedStated", "No waiting downloads !");
            }
            //Return false
            return false;
        } catch (Exception e) {
            // Any exception from the queue queries is logged and reported as false, meaning no
            // start is needed.
            logger.error("checkIfNeedStated", "Error while checking start", e);
            return false;
        }
    }

    /**
     * This runs on every connection, so each connection reissues the VLC download request when a
     * network is available and replaces libVlcListener.
     */
    @Override
    protected void onConnected() {
        // a start of the transfer service downloads the video library when this user needs it
        startLibVlcDownload();
    }

    @Override
    protected StartMode getStartMode() {
        return StartMode.StartedAutoUnbind;
    }
}
