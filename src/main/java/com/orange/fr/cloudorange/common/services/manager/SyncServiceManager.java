package com.orange.fr.cloudorange.common.services.manager;

import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.dao.FileTransferDao;
import com.orange.fr.cloudorange.common.dao.SynchroStatus;
import com.orange.fr.cloudorange.common.model.SyncMode;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.services.SyncService;
import com.orange.fr.cloudorange.common.services.SynchroServiceHandler;
import com.orange.fr.cloudorange.common.services.TransferObserverHandler;
import com.orange.fr.cloudorange.common.services.fileTransfer.ProgressListener;
import com.orange.fr.cloudorange.common.services.sync.engine.SynchroParamsManager;
import com.orange.fr.cloudorange.common.support.SynchroStatusManager;
import com.orange.fr.cloudorange.common.utilities.ProcessUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Client-side proxy for SyncService. Codes are 1 start, 2 stop, 5 launch, 7 cancel upload, 9
 * cancel operations, 10 logout, 12 PIM monitoring, 13 register observer, 14 unregister, 15 reset
 * SDK.
 */
public class SyncServiceManager extends ServiceManager<SyncService> {
    /********************
     * Attributes
     ********************/
    protected static SyncServiceManager instance = null;

    /********************
     * Methods
     ********************/
    public static SyncServiceManager clearConnection() {
        return getInstance();
    }

    public static SyncServiceManager getInstance() {
        // Lazily created on first call.
        if (instance == null) {
            instance = new SyncServiceManager(SyncService.class);
        }
        return instance;
    }

    private SyncServiceManager(Class<SyncService> clazz) {
        super(clazz, 8);
        //START => Manager is called inside the service
        if (ProcessUtils.isCurrentProcessNamed(MyCo.getAppContext(), "com.orange.fr.cloudorange:sync")) {
            //Creates a local messenger
            logger.info("SynchroServiceManager", "Manager is called inside the service, create a local messager to avoid looper");
            // Inside the ":sync" process, commands go to a local SynchroServiceHandler on the main
            // looper, and the manager counts as connected at once.
            messenger = new Messenger(new SynchroServiceHandler(Looper.getMainLooper()));
            connected = true;
        }
    }

    /**
     * Sync with specific types and synchro mode and if it is first sync
     * @param synchrosToStart
     * @param mode
     * @param isFirstSync
     */
    public void startSynchro(Set<SyncScope> synchrosToStart, SyncMode mode, boolean isFirstSync) {
        logger.info("startSynchro", "Start synchro (synchroToStart=" + synchrosToStart + ", mode=" + mode + ")");

        Message message = Message.obtain();
        message.what = 1;
        // The set of scopes travels as one int bit mask built by SyncScope.toBits.
        message.getData().putInt("synchroTypes", SyncScope.toBits(synchrosToStart));
        // mode must not be null, since it is sent as its enum name.
        message.getData().putString("synchroMode", mode.name());
        message.getData().putBoolean("isFirstSync", isFirstSync);
        message.replyTo = null;
        sendMessage(message);
    }

    /**
     * Launch the service to synchronize.
     */
    public void launchSynchro() {
        logger.info("launchSynchro", "Launch synchro");

        Message message = Message.obtain();
        message.what = 5;
        message.replyTo = null;
        sendMessage(message);
    }

    /**
     * If the sync service is running,
     * we stop the service if all type of data are stopped and synchro status is in final state
     */
    public void stopIfIdle() {
        // Does nothing unless SyncService is running. It stops the service only when no type is
        // synchronizable and the global state is Failed, Success or Unknown; any other state keeps
        // it running.
        if (ProcessUtils.isServiceRunning(SyncService.class)) {
            SynchroStatus synchroStatus = SynchroStatusManager.getInstance().getStatus(SyncScope.Global);
            if (SynchroParamsManager.getInstance().getSynchronizableTypes(true).size() == 0 &&
                    (synchroStatus.getSynchroState() == SyncStatus.Failed ||
                            synchroStatus.getSynchroState() == SyncStatus.Success ||
                            synchroStatus.getSynchroState() == SyncStatus.Unknown)) {
                getInstance().stopService();
            }
        }
    }

    /**
     * Do a first synchro on for specific types
     * @param synchrosToStart
     * @param isFirstSync
     */
    public void startSynchro(Set<SyncScope> synchrosToStart, boolean isFirstSync) {
        startSynchro(synchrosToStart, SyncMode.Manual, isFirstSync);
    }

    /**
     * Do a manual synchro on data types
     * @param synchrosToStart
     */
    public void startSynchro(Set<SyncScope> synchrosToStart) {
        startSynchro(synchrosToStart, false);
    }

    /**
     * Sync with specific type and synchro mode and if it is first sync
     * @param syncToStart
     * @param mode
     * @param isFirstSync
     */
    public void startSynchro(SyncScope syncToStart, SyncMode mode, boolean isFirstSync) {
        // Unknown is rejected here with a log only; the Set overloads pass their scopes on
        // unchecked.
        if (syncToStart == SyncScope.Unknown) {
            logger.error("[startSynchro] Synchro not launched because synchro type is Unknown");
        } else {
            Set<SyncScope> synchrosToStart = new HashSet<SyncScope>();
            synchrosToStart.add(syncToStart);
            startSynchro(synchrosToStart, mode, isFirstSync);
        }
    }

    /**
     * Do a first synchro with specific type
     * @param syncToStart
     * @param isFirstSync
     */
    public void startSynchro(SyncScope syncToStart, boolean isFirstSync) {
        startSynchro(syncToStart, SyncMode.Manual, isFirstSync);
    }

    /**
     * Do a manual synchro with specific type
     * @param syncToStart
     */
    public void startSynchro(SyncScope syncToStart) {
        startSynchro(syncToStart, SyncMode.Manual, false);
    }

    /**
     * Do a scheduled synchro
     */
    public void startAutomaticSynchro() {
        // Scheduled synchros always cover the Global scope in Automatic mode.
        startSynchro(SyncScope.Global, SyncMode.Automatic, false);
    }

    /**
     * Cancel current sync operation
     */
    public void cancelOperations() {
        logger.info("cancelOperations", "Cancel current sync operation");
        Message message = Message.obtain();
        message.what = 9;
        message.replyTo = null;
        sendMessage(message);
    }

    /**
     * Cancel a specific upload
     *
     * @param file
     */
    public void cancelUpload(FileTransferDao file) {
        logger.info("cancelUpload", "Cancel upload : " + file);
        Message message = Message.obtain();
        message.what = 7;
        message.getData().putSerializable("file", file);
        message.replyTo = null;
        sendMessage(message);
    }

    /**
     * Stop sync by types
     * @param synchrosToStop
     * @param clearScheduledSynchro
     * @param checkSyncStatus
     */
    public void stopSynchro(Set<SyncScope> synchrosToStop, boolean clearScheduledSynchro, boolean checkSyncStatus) {
        logger.info("stopSynchro", "Stop synchro (synchrosToStop=" + synchrosToStop + ", clearScheduler=" + clearScheduledSynchro + ", checkSyncStatus=" + checkSyncStatus + ")");
        Message message = Message.obtain();
        message.what = 2;
        message.getData().putInt("synchroTypes", SyncScope.toBits(synchrosToStop));
        message.getData().putBoolean("clearScheduler", clearScheduledSynchro);
        message.getData().putBoolean("checkSyncStatus", checkSyncStatus);
        message.replyTo = null;
        sendMessageOrQueue(message, false);

        //Stop if idle
        stopIfIdle();
    }

    /**
     * Stop sync by specific types
     * @param synchrosToStop
     * @param clearScheduledSynchro
     */
    public void stopSynchro(Set<SyncScope> synchrosToStop, boolean clearScheduledSynchro) {
        stopSynchro(synchrosToStop, clearScheduledSynchro, false);
    }

    /**
     * Stop sync by type and clear scheduler
     * @param synchroToStop
     * @param clearScheduledSynchro
     * @param checkSyncStatus
     */
    public void stopSynchro(SyncScope synchroToStop, boolean clearScheduledSynchro, boolean checkSyncStatus) {
        // No Unknown check here: a single scope is wrapped in a set and sent as is.
        Set<SyncScope> synchrosToStop = new HashSet<SyncScope>();
        synchrosToStop.add(synchroToStop);
        stopSynchro(synchrosToStop, clearScheduledSynchro, checkSyncStatus);
    }

    /**
     * Stop sync by type and clear scheduler
     * @param synchroToStop
     * @param clearScheduledSynchro
     */
    public void stopSynchro(SyncScope synchroToStop, boolean clearScheduledSynchro) {
        stopSynchro(synchroToStop, clearScheduledSynchro, false);
    }

    /**
     * Stop sync by type with no clear scheduler
     * @param synchroToStop
     */
    public void stopSynchro(SyncScope synchroToStop) {
        stopSynchro(synchroToStop, false);
    }

    /**
     * Logout
     */
    public void logout() {
        logger.info("[logout] Send logout message to the service");
        Message message = Message.obtain();
        message.what = 10;
        sendMessageOrQueue(message, false);
    }

    /**
     * Reset SDK
     */
    public void resetSdk() {
        logger.info("[logout] Send reset SDK message to the service");
        Message message = Message.obtain();
        message.what = 15;
        sendMessageOrQueue(message, false);
    }

    /**
     * Register a transfer observer
     *
     * @param fileTransferOutgoingObserver
     */
    public void setFileTransferOutgoingObserver(ProgressListener fileTransferOutgoingObserver, boolean isQueued) {
        logger.info("setFileTransferOutgoingObserver", "Set file transfer observer");

        //Check file observer
        if (fileTransferOutgoingObserver == null) {
            logger.error("setFileTransferOutgoingObserver", "fileTransferOutgoingObserver is null");
        } else {
            Message message = Message.obtain();
            message.what = 13;
            // The observer is identified by its hashCode; unregistering needs an object with the
            // same hashCode.
            message.getData().putInt("hashcode", fileTransferOutgoingObserver.hashCode());

            //Set observer as replyTo
            message.replyTo = new Messenger(new TransferObserverHandler(fileTransferOutgoingObserver));

            sendMessageOrQueue(message, isQueued);
        }
    }

    /**
     * Unregister a transfer observer
     *
     * @param fileTransferIncomingObserver
     */
    public void unregisterFileTransferOutgoingObserver(ProgressListener fileTransferIncomingObserver) {
        logger.info("unregisterFileTransferOutgoingObserver", "Set file transfer observer");

        //Check file observer
        if (fileTransferIncomingObserver == null) {
            logger.error("unregisterFileTransferOutgoingObserver", "fileTransferOutgoingObserver is null");
        } else {
            Message message = Message.obtain();
            message.what = 14;
            message.getData().putInt("hashcode", fileTransferIncomingObserver.hashCode());
            sendMessageOrQueue(message, false);
        }
    }

    /**
     * Activate or deactivate monitoring for PIM ContentProviders
     * @param activation activation
     */
    public void setPimMonitoring(SyncScope synchroType, boolean activation) {
        logger.info("[pimMonitoring] Send pim monitoring for synchro '" + synchroType + "' message to the service with activation '" + activation + "'");
        Message message = Message.obtain();
        message.what = 12;
        message.getData().putBoolean("activation", activation);
        // A single scope is sent as its own bit value, not through toBits; synchroType must not be
        // null.
        message.getData().putInt("type", synchroType.getMediaTypeBitValue());
        sendMessage(message);
    }


    @Override
    protected StartMode getStartMode() {
        // StartedAutoUnbind, like the transfer manager.
        return StartMode.StartedAutoUnbind;
    }
}
