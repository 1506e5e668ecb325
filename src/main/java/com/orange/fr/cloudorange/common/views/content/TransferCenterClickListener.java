/*
 * Handles a click on a transfer center entry by picking one of three outcomes from the read-only
 * state and the transfer's action. The outcome is a toast that refuses the action, a restart of
 * that single file transfer, or a new synchronisation run. Only the transfer held by the owning
 * view is read, and it is read at click time.
 */
package com.orange.fr.cloudorange.common.views.content;

import android.view.View;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.services.manager.FileTransferServiceManager;
import com.orange.fr.cloudorange.common.services.manager.SyncServiceManager;
import com.orange.fr.cloudorange.common.services.sync.engine.SynchroParamsManager;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

import java.util.HashSet;
import java.util.Set;

class TransferCenterClickListener implements View.OnClickListener {

    final TransferCenterView transferCenterView;

    TransferCenterClickListener(TransferCenterView transferCenterView) {
        this.transferCenterView = transferCenterView;
    }

    @Override
    public void onClick(View v) {
        // In read-only mode, uploads and sync actions are refused with a toast. Any other action
        // falls through and is still restarted below.
        if(UserJourneyManager.getInstance().isReadOnly(false)
                && (transferCenterView.transfer.getAction() == TransferCategory.Upload || transferCenterView.transfer.getAction().isSync)) {
            CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);
        } else if (!transferCenterView.transfer.getAction().isSync) {
            TrackingManager.getInstance().trackTransferResume();
            FileTransferServiceManager.clearConnection().restartTransfer(transferCenterView.transfer);
        }
        else{
            // Only the photo and video scopes that are currently activated are passed on. If
            // neither is active, the empty set is still sent.
            Set<SyncScope> scopeModes = new HashSet<SyncScope>();
            if(SynchroParamsManager.getInstance().isSynchroActivated(SyncScope.Photo)){
                scopeModes.add(SyncScope.Photo);
            }
            if(SynchroParamsManager.getInstance().isSynchroActivated(SyncScope.Video)){
                scopeModes.add(SyncScope.Video);
            }
            SyncServiceManager.clearConnection().startSynchro(scopeModes);
        }
    }
}
