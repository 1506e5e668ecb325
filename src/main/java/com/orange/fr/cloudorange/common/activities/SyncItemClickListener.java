/*
 * Handles the action button of one synchronisation row, choosing whether to start, pause or refuse
 * a sync from network availability, the row's scope and its current state. Without a network only
 * a toast is shown. When context is false, or the scope is listed in status or is Sms, the
 * holder's permission-and-start path is used. Otherwise an InProgress or Waiting sync is stopped,
 * and any other state is started after read-only, restriction and other-profile checks. The row's
 * button image level and progress bar are updated before the sync service is called.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.dto.ViewHolder;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.services.manager.SyncServiceManager;
import com.orange.fr.cloudorange.common.services.sync.engine.CalendarSyncManager;
import com.orange.fr.cloudorange.common.services.sync.engine.ContactSyncManager;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.PermissionUtils;

/**
 * Each listener is tied to one row through its holder and item.
 */
class SyncItemClickListener implements View.OnClickListener {
    final SyncActivity.SyncItemView holder;

    /**
     * A Boolean that is unboxed in onClick, so it must not be null.
     */
    final Boolean context;
    final ViewHolder item;

    SyncItemClickListener(SyncActivity.SyncItemView p_holder, Boolean p_context, ViewHolder p_item) {
        holder = p_holder;
        context = p_context;
        item = p_item;
    }

    @Override
    public void onClick(View view) {
    	// The network is checked first, so offline clicks never reach the permission, pause or
    	// start logic.
    	if (!NetworkHelper.isNetworkAvailable()) {
    		CloudUtils.showToastMessage(MyCo.getAppContext().getString(R.string.unavailableFunctionMessage), Toast.LENGTH_LONG);
    	} else if (!context || item.getSynchroType().listedInStatus || item.getSynchroType() == SyncScope.Sms) {
            // Check while starting if the required permission are enabled
            holder.requestPermissionAndStart();
        } else {
            // An active sync is paused: the button goes back to level 0 and the progress bar stays
            // visible while the service stops the sync.
            if (item.getSynchroState() == SyncStatus.InProgress) {
                TrackingManager.getInstance().trackSyncPause(item.getSynchroType());
                item.getActionButton().setImageLevel(0);
                item.getProgressBar().setVisibility(View.VISIBLE);
                // Stop this synchronisation now
                SyncServiceManager.getInstance().stopSynchro(item.getSynchroType());
            } else if (item.getSynchroState() == SyncStatus.Waiting) {
                TrackingManager.getInstance().trackSyncPause(item.getSynchroType());
                item.getActionButton().setImageLevel(0);
                // Do not show the progress bar, there is no progress
                item.getProgressBar().setVisibility(View.GONE);
                // Stop this synchronisation now
                SyncServiceManager.getInstance().stopSynchro(item.getSynchroType());
                // Unlike the InProgress branch, the Waiting branch also hides the size text.
                item.getSizeText().setVisibility(View.GONE);
            } else {
            	
            	// Track start of syncro
                TrackingManager.getInstance().trackSyncPlay(item.getSynchroType());
                
            	boolean isDCOMigrationInProgress = UserJourneyManager.getInstance().isReadOnly(false);
            	
            	if (item.getSynchroType().listedInStatus && isDCOMigrationInProgress) {
            		Toast.makeText(holder.activity, R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG).show();
            	} else if (UserJourneyManager.getInstance().isUserRestricted()) {
                    Toast.makeText(holder.activity, R.string.restrictedLimitation, Toast.LENGTH_LONG).show();
                } else if (item.getSynchroType() == SyncScope.Contact && ContactSyncManager.getInstance().isOtherProfileDetected()) {
                	// A detected other profile blocks the contact sync and shows an error popup on
                	// the UI thread instead.
                	PopupManager.getInstance().showPopupOnUiThread(holder.activity, holder.activity, PopupType.SYNC_CONTACT_ERROR, true, true, false, holder.activity.getResources().getString(R.string.agendaErrorCaldavMessage), holder.activity.getResources().getString(R.string.agendaErrorCaldavTitle), holder.activity.getResources().getString(R.string.agendaErrorCaldavOk), null);
                } else if (item.getSynchroType() == SyncScope.Calendar && CalendarSyncManager.getInstance().isOtherProfileDetected()) {
                	// The calendar scope gets the same check against its own sync manager, with a
                	// calendar-specific popup type but the same texts.
                	PopupManager.getInstance().showPopupOnUiThread(holder.activity, holder.activity, PopupType.SYNC_CALENDAR_ERROR, true, true, false, holder.activity.getResources().getString(R.string.agendaErrorCaldavMessage), holder.activity.getResources().getString(R.string.agendaErrorCaldavTitle), holder.activity.getResources().getString(R.string.agendaErrorCaldavOk), null);
                } else {    
	                if (item.getSynchroType().listedInStatus) {
	                    item.getActionButton().setImageLevel(1);
	                } else {
	                    item.getActionButton().setImageLevel(4);
	                }
	                // Do not show the progress bar, there is no progress
	                item.getProgressBar().setVisibility(View.GONE);
	                // Start this synchronisation now if allowed
	                if (item.getSynchroType() == SyncScope.Contact) {
	                    // The button level and progress bar were changed before this check, so
	                    // they change even when only permissions get requested.
	                    if (PermissionUtils.hasAllPermissions(holder.activity, PermissionUtils.contactsPermissions)) {
	                        SyncServiceManager.getInstance().startSynchro(item.getSynchroType());
	                    } else {
	                        // Request code 9 is for contacts and the calendar request below uses
	                        // 10, so a permission result can tell the two apart; in both cases the
	                        // sync is not started here.
	                        PermissionUtils.requestPermissions(holder.activity, PermissionUtils.contactsPermissions, 9);
	                    }
	                } else if (item.getSynchroType() == SyncScope.Calendar) {
	                    if (PermissionUtils.hasAllPermissions(holder.activity, PermissionUtils.calendarPermissions)) {
	                        SyncServiceManager.getInstance().startSynchro(item.getSynchroType());
	                    } else {
	                        PermissionUtils.requestPermissions(holder.activity, PermissionUtils.calendarPermissions, 10);
	                    }
	                } else {
	                    // Every other scope starts at once, with no permission check here.
	                    SyncServiceManager.getInstance().startSynchro(item.getSynchroType());
	                }
                }
            }
        }
    }
}
