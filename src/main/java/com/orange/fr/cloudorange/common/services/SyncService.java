/*
 * Synchronization service. On creation it registers itself as the SynchroManager listener, starts
 * the media observers, enables calendar, contact and SMS sync according to each saved setting,
 * then checks the startup synchro status. onSyncDone stops the service once the global synchro has
 * ended and no automatic synchro remains. onDestroy stops the observers and disables the three
 * syncs before the base class ends the process.
 */
package com.orange.fr.cloudorange.common.services;

import android.os.Handler;
import android.os.Messenger;

import com.orange.fr.cloudorange.common.dao.SynchroStatus;
import com.orange.fr.cloudorange.common.dto.SyncSettingsDto;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.services.sync.SyncCallback;
import com.orange.fr.cloudorange.common.services.sync.engine.MediaSync;
import com.orange.fr.cloudorange.common.services.sync.engine.SynchroManager;
import com.orange.fr.cloudorange.common.services.sync.engine.SynchroParamsManager;
import com.orange.fr.cloudorange.common.support.SynchroStatusManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

public class SyncService extends BaseService implements SyncCallback {
    // loggers
    private static final AppLogger logger = AppLogger.forClass(SyncService.class);

    protected Messenger messenger3 = null;

    @Override
    public Handler createHandler() {
        return createSyncHandler();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.info("onCreate", "Service is starting, start media observer");

        SynchroManager.getInstance().setSynchroListener(this);

        MediaSync.getInstance().startMediaObservers();

        // A scope is enabled only when it is active in the parameters and also marked running;
        // scopes other than calendar, contact and SMS are skipped here.
        for (SyncSettingsDto syncSettingsDto : SynchroParamsManager.getInstance().getAllItemParameters()) {
            SyncScope userSyncScope = syncSettingsDto.getAccount();
            boolean li_enabled = SynchroParamsManager.getInstance().isItemActive(userSyncScope) && syncSettingsDto.isRunning();

            if (userSyncScope == SyncScope.Calendar) {
                SynchroManager.getInstance().setCalendarSyncEnabled(li_enabled);
            } else if (userSyncScope == SyncScope.Contact) {
                SynchroManager.getInstance().setContactSyncEnabled(li_enabled);
            } else if (userSyncScope == SyncScope.Sms) {
                SynchroManager.getInstance().setSmsSyncEnabled(li_enabled);
            }
        }

        SynchroStatusManager.getInstance().checkStartupSynchroStatus();
    }

    @Override
    public void onDestroy() {
        logger.info("onDestroy", "Stop all observers ...");
        // Done before super.onDestroy, because super exits the process.
        MediaSync.getInstance().stopMediaObservers();
        SynchroManager.getInstance().setCalendarSyncEnabled(false);
        SynchroManager.getInstance().setContactSyncEnabled(false);
        SynchroManager.getInstance().setSmsSyncEnabled(false);
        super.onDestroy();
    }

    public SynchroServiceHandler createSyncHandler(){
        return new SynchroServiceHandler();
    }

    @Override
    public String getProcessName() {
        return "com.orange.fr.cloudorange:sync";
    }



    /**
     * Called through the SyncCallback registered with SynchroManager in onCreate.
     */
    @Override
    public void onSyncDone() {
        logger.info("fireAllSynchroFinished", "All synchro are finished...");
        // The global status is read once. For example, with no automatic types and a global state
        // of Success the service stops, while a state outside Failed, Success and Unknown keeps it
        // running.
        SynchroStatus synchroStatus = SynchroStatusManager.getInstance().getStatus(SyncScope.Global);

        // stop the service when no automatic synchro is set and the global synchro is over
        if ((SynchroParamsManager.getInstance().getSynchronizableTypes(true).size() == 0) && (synchroStatus.getSynchroState() == SyncStatus.Failed || synchroStatus.getSynchroState() == SyncStatus.Success || synchroStatus.getSynchroState() == SyncStatus.Unknown)) {
            logger.info("fireAllSynchroFinished", "All synchro are finished and no synchro auto, finished sync service");
            stopSelf();
        }
    }
}
