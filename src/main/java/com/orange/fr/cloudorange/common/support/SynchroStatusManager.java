/*
 * Keeps one synchronisation status per sync scope in a StatusStore and derives a combined Global
 * status from those rows each time instead of storing one. Writes go through setStatus, which
 * updates or inserts the row and then broadcasts a SYNCHRO_STATUS_CHANGED notification, so
 * listeners see every saved change. At startup, checkStartupSynchroStatus clears the in-progress
 * transfer flags, fails any scope whose state is not visible along with its in-progress photo or
 * video transfers, and asks SynchroManager to restart that scope. getPendingSynchros chooses the
 * scopes worth relaunching from their last state, their failure cause and the current network.
 */
package com.orange.fr.cloudorange.common.support;

import com.orange.fr.cloudorange.common.dao.FileTransferDao;
import com.orange.fr.cloudorange.common.dao.SynchroStatus;
import com.orange.fr.cloudorange.common.model.ConnectionMedium;
import com.orange.fr.cloudorange.common.model.EventType;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.SyncMode;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.model.TransferError;
import com.orange.fr.cloudorange.common.services.sync.engine.SynchroManager;
import com.orange.fr.cloudorange.common.services.sync.engine.SynchroParamsManager;
import com.orange.fr.cloudorange.common.database.StatusStore;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * This class is a singleton managing the Synchro status
 *
 */
public class SynchroStatusManager
{
    private static final AppLogger log = AppLogger.forClass(SynchroStatusManager.class);

    /**
     * Persistent store of per-scope statuses; every read and write of a non-Global status goes
     * through it.
     */
    private StatusStore statusStore;
    private static SynchroStatusManager instance;

    public SynchroStatusManager()
    {
        statusStore = new StatusStore();
    }

    /**
     * Creates the instance lazily on first call; the constructor is public, so other instances
     * with their own StatusStore can also be built.
     */
    public static SynchroStatusManager getInstance()
    {
        if (null == instance)
        {
            instance = new SynchroStatusManager();
        }
        return instance;
    }

    /**
     * Never returns null: Global is recomputed on each call from all scopes, and a scope with no
     * stored row yields a fresh SynchroStatus for that scope.
     */
    public SynchroStatus getStatus(SyncScope scope)
    {
    	SynchroStatus status;
    	// special case
    	if (scope == SyncScope.Global)
    	{
    		status = getGlobalStatus();
    	}
    	else
    	{
    		status = statusStore.findStatus(scope);
    		if (null == status)
    		{
    			// This default is only returned, not persisted; a row appears once setStatus is
    			// called with it.
    			status = new SynchroStatus(scope);
    		}
    	}
        return status;
    }

    public void setStatus(SynchroStatus status)
    {
        if (status.getSynchroType() != SyncScope.Global)
        {
            // An update touching zero rows means the scope has no row yet, so the status is
            // inserted instead.
            if (statusStore.updateStatus(status) == 0)
            {
                log.debug("[setStatus]" + " Create new status [" + status.getSynchroType() + "]");
                statusStore.insertStatus(status);
            }
            else
            {
                log.debug("[setStatus]" + " Update status [" + status.getSynchroType() + "]");
            }
            // The broadcast follows either write and carries the saved status object itself as its
            // payload.
            TopicBroadcaster.getInstance().broadcastMessage(
	            new TopicMessage("notification", new TopicPayload(null, EventType.SYNCHRO_STATUS_CHANGED, status)));
        }
        else
        {
            // Global is always derived by computeGlobalStatus, so a write to it is ignored.
            log.warn("TEST", "You can't set the global status of a sync. Doing nothing");
        }
    }

    public void removeAllStatus()
    {
        log.debug("[removeAllStatus]" + " Delete all status");
        statusStore.deleteAll();
    }

    public void checkStartupSynchroStatus()
    {
        // Synchronisation photo et vidéo
        PreferencesManager.PreferencesEditor prefs = PreferencesManager.getInstance().edit();
        // Clears in-progress markers left by a previous run; the photo and video flags are keyed
        // by the TransferCategory name.
        prefs.putBoolean(PreferenceKey.FileTransferInProgress, TransferCategory.SyncPhoto.name(), false);
        prefs.putBoolean(PreferenceKey.FileTransferInProgress, TransferCategory.SyncVideo.name(), false);
        prefs.putBoolean(PreferenceKey.Pim_Sync_Processing, false);
        prefs.commit();
        log.debug("checkStartupSynchroStatus", "Current transfert is done");

        // Check synchro status of each type
        for (SyncScope cloudSyncType : SyncScope.values())
        {
            // Global is not skipped here, so its computed status is checked too; for it, the
            // setStatus call in failStuckSynchro only logs a warning and no restart is attempted.
            if (cloudSyncType != SyncScope.Unknown)
            {
                failStuckSynchro(cloudSyncType);
            }
        }       
    }

    private void failStuckSynchro(SyncScope cloudSyncType)
    {
    	SynchroStatus status = getStatus(cloudSyncType);
    	
    	log.debug("checkStartupSynchroStatus", "Get sync status for type " + cloudSyncType + " : " + status);

        // A state that is not visible at startup is treated as left over from an interrupted run.
        if (status != null && !status.getSynchroState().isVisible())
        {
            log.warn("[checkStartupSynchroStatus]" + " Check synchro status for '" + cloudSyncType.name() +"' KO : set to failure");
            if (cloudSyncType.listedInStatus)
            {
            	// Only Photo maps to SyncPhoto; any other listed scope is handled as SyncVideo.
            	TransferCategory category = (cloudSyncType == SyncScope.Photo?TransferCategory.SyncPhoto:TransferCategory.SyncVideo);
            	// Each transfer of that category still InProgress is closed as failed with an
            	// unknown cause and the current time as end date, before the scope itself is
            	// failed.
            	for (FileTransferDao fileTransfer : FileTransferManager.getInstance().getFilesByActionAndStatus(category, SyncStatus.InProgress))
            	{
            		fileTransfer.setStatus(SyncStatus.Failed);
            		fileTransfer.setFailureCause(TransferError.Unknown);
            		fileTransfer.setEndDate(new Date());
            		log.debug("checkStartupSynchroStatus", "Update file status to failure : " + fileTransfer);
            		FileTransferManager.getInstance().saveFile(fileTransfer);
            	}
            }          
            status.setSynchroState(SyncStatus.Failed);
            status.setDateSynchroEnd(new Date());
            status.setFailureCause(TransferError.Unknown);

            // Saving also broadcasts the failed status, before the restart below is requested.
            this.setStatus(status);
            
            if (cloudSyncType != SyncScope.Global && cloudSyncType != SyncScope.Unknown)
            {
            	log.debug("checkStartupSynchroStatus", "Try to restart sync for type : " + cloudSyncType);
                Set<SyncScope> schedType = new HashSet<SyncScope>();
                schedType.add(cloudSyncType);
                // Restarts just this one scope, in automatic mode.
                SynchroManager.getInstance().startSynchro(schedType, SyncMode.Automatic, false);
            }
           
        }
        else
        {
            log.info("[checkStartupSynchroStatus]" + " Check synchro status for '" + cloudSyncType.name() +"' OK");
        }
    }

    /**
     * Global and Unknown are never returned; launchAllAutoAndManual widens the check from scopes
     * launched on start to all other scopes.
     */
    public Set<SyncScope> getPendingSynchros(boolean launchAllAutoAndManual)
    {
        Set<SyncScope> synchroToLaunch = new HashSet<SyncScope>();

        ConnectionMedium connectionType = NetworkHelper.getConnectionType();
        boolean isConnected = NetworkHelper.isNetworkAvailable();
        log.info("[getPendingSynchros]" + " Check synchro in PENDING state (Network : " + connectionType + ", isConnected : " + isConnected + ")");
        for (SyncScope cloudSyncType : SyncScope.values())
        {
            if (cloudSyncType != SyncScope.Global && cloudSyncType != SyncScope.Unknown)
            {
            	if (launchAllAutoAndManual || cloudSyncType.launchMode.equals(SyncScope.LaunchMode.LAUNCH_ON_START))
            	{
	                SynchroStatus status = getStatus(cloudSyncType);
	                log.info("getPendingSynchros", "Synchro '" + cloudSyncType + "' has status '" + status + "'");
	                if (status.getSynchroState() == SyncStatus.Pending)
	                {
	                	// For example, a Pending scope with a network-error cause launches only
	                	// when a network is available, while a WifiNeeded cause launches only on
	                	// Wifi, even with a mobile connection up.
	                	log.info("getPendingSynchros", "Synchro '" + cloudSyncType + "' has failure cause '" + status.getFailureCause() + "'");
	                    // Case 1 : Pending because of network error
	                    // If network is back => Launch the sync
	                    if (status.getFailureCause().isNetworkError() && isConnected)
	                    {
	                        synchroToLaunch.add(cloudSyncType);
	                    }
	                    // Case 2 : Pending because better network needed
	                    // If current network is Wifi => Launch the sync
	                    else if ((status.getFailureCause() == TransferError.BetterNetworkNeeded
	                        || status.getFailureCause() == TransferError.WifiNeeded)
	                        && connectionType == ConnectionMedium.Wifi)
	                    {
	                        synchroToLaunch.add(cloudSyncType);
	                    }                  
	                }
	                else if (status.getSynchroState() == SyncStatus.Failed&&status.getFailureCause().isRetryable())
	                {
	                    // Reached for a Failed scope with a retryable cause; no network check is
	                    // made in this case.
	                    synchroToLaunch.add(cloudSyncType);
	                }
            	}
            }
        }

        log.info("[getPendingSynchros]" + " Synchro to launch : " + synchroToLaunch);
        return synchroToLaunch;
    }

    public SynchroStatus getDefaultStatus()
    {
        // Limits the aggregate to the scopes listed in status, whereas getGlobalStatus covers
        // every scope.
        return computeGlobalStatus(SyncScope.getListedScopes());
    }

    public SynchroStatus getGlobalStatus()
    {
    	return computeGlobalStatus(SyncScope.values());
    }
    
    /**
     * Builds a Global status from the given scopes, skipping Global and Unknown: latest begin and
     * end dates, plus the most severe state and cause among activated scopes.
     */
    private SynchroStatus computeGlobalStatus(SyncScope[] list)
    {
        Date globalEndDate = null;
        Date globalBeginDate = null;
        SyncStatus globalStatus = SyncStatus.Unknown;
        TransferError globalCause = TransferError.None;
        SynchroStatus result = new SynchroStatus(SyncScope.Global);
        for (SyncScope currentSynchroType : list)
        {
            if (currentSynchroType != SyncScope.Global && currentSynchroType != SyncScope.Unknown)
            {
                SynchroStatus status = getStatus(currentSynchroType);

                if (status != null)
                {
                    // Retrieve lastest end date
                    if (globalEndDate == null || globalEndDate.before(status.getDateSynchroEnd()))
                    {
                        // Dates come from every scope, deactivated ones included, so the result
                        // spans the latest begin and latest end seen.
                        globalEndDate = status.getDateSynchroEnd();
                    }
                    // Retrieve lastest begin date
                    if (globalBeginDate == null || globalBeginDate.before(status.getDateSynchroBegin()))
                    {
                        globalBeginDate = status.getDateSynchroBegin();
                    }
                    SyncStatus currentStatus = status.getSynchroState();
                    if (currentStatus != null)
                    {
                    	// Only activated scopes affect the combined state and cause.
                    	if(SynchroParamsManager.getInstance().isSynchroActivated(currentSynchroType)){
                    		// Check if it's more grave than previous states
	                        if (currentStatus.ordinal() > globalStatus.ordinal())
	                        {
	                        	// Severity follows enum order: with states of ordinal 2 and 3, the
	                        	// ordinal 3 state wins along with its own cause; with equal
	                        	// states, the cause of higher ordinal wins.
	                        	globalStatus = currentStatus;
	                            globalCause  = status.getFailureCause();
	                        }
	                        else if (currentStatus.ordinal() == globalStatus.ordinal())
	                        {
	                            if (status.getFailureCause().ordinal() > globalCause.ordinal())
	                            {
	                            	globalStatus = currentStatus;
	                                globalCause  = status.getFailureCause();
	                            }
	                        }
                    	} else {
                    		log.info("getGlobalStatus","Synchro "+currentSynchroType+" is desactivated. Won't be used in the process");
                    	}
                    }
                }
            }
        }

        // Set the global status
        result.setSynchroType(SyncScope.Global);
        // If no scope qualifies, the result keeps Unknown state, None cause and null dates.
        result.setDateSynchroEnd(globalEndDate);
        result.setDateSynchroBegin(globalBeginDate);
        result.setSynchroState(globalStatus);
        result.setFailureCause(globalCause);
    
        return result;
    }
}
