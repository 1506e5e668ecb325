/*
 * Shows every file transfer (uploads, downloads and photo/video sync items) in a sectioned list
 * and lets the user stop, restart, cancel or open them. onResume sets selectionPending and calls
 * refreshView, which queues LoadTransfersTask; that task queues UpdateTitleTask before it runs,
 * and its handleResult refills the shared transfers list, creates or notifies the adapter,
 * rebuilds the section headers and then applies the selection once. Topic messages trigger further
 * reloads and a menu rebuild. RestartTransfersTask sets refreshSuspended while it stops a
 * category, so reloads are dropped until it finishes. Permission request codes 1, 7 and 8 are
 * mapped back to startSelectedSync, restartAllTransfers and displayFile in
 * onRequestPermissionsResult.
 */
package com.orange.fr.cloudorange.common.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.adapter.TransferActionListener;
import com.orange.fr.cloudorange.common.adapter.TransferListAdapter;
import com.orange.fr.cloudorange.common.dao.FileTransferDao;
import com.orange.fr.cloudorange.common.login.ActivityTask;
import com.orange.fr.cloudorange.common.model.EventType;
import com.orange.fr.cloudorange.common.model.ItemOrigin;
import com.orange.fr.cloudorange.common.model.ReturnSource;
import com.orange.fr.cloudorange.common.model.SearchScope;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.model.UploadStatus;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.services.MediaContent;
import com.orange.fr.cloudorange.common.services.fileTransfer.ProgressListener;
import com.orange.fr.cloudorange.common.services.fileTransfer.TransferNotification;
import com.orange.fr.cloudorange.common.services.manager.FileTransferServiceManager;
import com.orange.fr.cloudorange.common.services.manager.SyncServiceManager;
import com.orange.fr.cloudorange.common.services.sync.engine.SynchroParamsManager;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager.TaskUniqueness;
import com.orange.fr.cloudorange.common.support.FileTransferManager;
import com.orange.fr.cloudorange.common.support.SynchroStatusManager;
import com.orange.fr.cloudorange.common.support.SyncStatusManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.dialog.DialogHolder;
import com.orange.fr.cloudorange.common.dialog.DialogListener;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager.ButtonType;
import com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.PermissionUtils;
import com.orange.fr.cloudorange.ext.astickyheader.SectionedListAdapter;
import com.orange.fr.cloudorange.ext.astickyheader.StickyHeaderAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Transfers display activity
 */
public class TransferCenterActivity extends BaseActivity implements TransferActionListener, DialogListener {

    private static final AppLogger logger = AppLogger.forClass(TransferCenterActivity.class);

    /**
     * Item ids for the options added in onPrepareOptionsMenu and dispatched in
     * onOptionsItemSelected; ids not in this range go to the superclass.
     */
    private static final int MENU_STOP_ALL_UPLOAD = 1;
    private static final int MENU_STOP_ALL_DOWNLOAD = 2;
    private static final int MENU_STOP_ALL_SYNC = 3;
    private static final int MENU_RESTART_ALL_UPLOAD_DOWNLOAD = 4;
    private static final int MENU_RESTART_ALL_SYNC = 5;

    /**
     * Key under which launchedFromNotifier is written in onSaveInstanceState and read back in
     * restoreState.
     */
    private static final String BUNDLE_TRANSFER_FROM_NOTIFIER = "BundleTransferFromNotifier";

    /**
     * Chooses the exit path in canGoBack: false opens DashboardActivity, true only finishes this
     * activity. In this class it is only set from saved state.
     */
    private boolean launchedFromNotifier = false;

    /**
     * List of all files transfers
     */
    private List<FileTransferDao> transfers;
    /**
     * Activity list view
     */
    private ListView listView;

    /**
     * To suspend status update
     */
    private boolean refreshSuspended = false;

    /**
     * Set on resume so that the selection is applied once the next load has finished
     */
    private boolean selectionPending = false;

    /**
     * Current clicked file transfer item
     */
    private FileTransferDao clickedTransfer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_transfer_center);

        // The list view gets its adapter lazily in LoadTransfersTask.handleResult, not here, so it
        // has none until the first load completes.
        this.listView = (ListView) findViewById(R.id.listview);

        // Get empty view from layout
        final View emptyView = getLayoutInflater().inflate(R.layout.view_transfert_center_empty, null);
        // The empty view fills the container, so the empty message takes the whole area when there
        // are no transfers.
        emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Add empty messages on the top of the list view
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layoutListview);
        // The inflated view has no parent, so it must be attached to the layout before
        // setEmptyView can show it.
        linearLayout.addView(emptyView);

        // ListView shows this view and hides itself whenever its adapter reports no items.
        this.listView.setEmptyView(emptyView);
        this.listView.setBackgroundColor(getResources().getColor(R.color.black));

        configureActionBarDefault();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Track
        TrackingManager.getInstance().trackTransferCenter();

        // refreshView only queues an asynchronous load, so the selection is applied by
        // applySelection once that load has finished.
        this.selectionPending = true;
        // Also runs on each return to the activity, so the list and title are reloaded every time
        // it comes to the foreground.
        refreshView();
    }

    /**
     * Applies the selection requested by the current intent to the loaded transfers.
     */
    private void applySelection() {
        // Extras come from the latest intent, which onNewIntent replaces, so a relaunch with new
        // extras changes the selection.
        Bundle data = getIntent().getExtras();
        // When BundleTransferFromOFV is true, no selection is made and the list keeps its current
        // scroll position.
        if (data == null || !data.getBoolean("BundleTransferFromOFV", false)) {
            final int p;
            if (data != null && data.containsKey("BundleTransferAction")) {
                final TransferCategory action = (TransferCategory) data.getSerializable("BundleTransferAction");
                // With a category given, it selects that category's first in-progress transfer, or
                // else its first transfer, or else position 0.
                p = getFirstTransferPosition(action);
            } else {
                p = getFirstTransferPosition();
            }

            // p is an index into the transfers list and is passed to the list view as it stands.
            this.listView.setSelection(p);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent would still return the first intent and applySelection would use
        // stale extras.
        setIntent(intent);
    }

    @Override
    protected void onPause() {

        // Passing null detaches this screen from progress updates while it is not visible.
        // onDestroy repeats the same three calls.
        FileTransferServiceManager.getInstance().setFileTransferOutgoingObserver(TransferCategory.Download, null, false);
        FileTransferServiceManager.getInstance().setFileTransferOutgoingObserver(TransferCategory.Upload, null, false);
        SyncServiceManager.getInstance().setFileTransferOutgoingObserver((ProgressListener) null, false);

        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Items are added only when their state allows, so each option appears only while it can
        // do something.
        super.onPrepareOptionsMenu(menu);

        // Upload file
        if (FileTransferManager.getInstance().hasFilesByAction(TransferCategory.Upload)) {

            menu.add(Menu.NONE, MENU_STOP_ALL_UPLOAD, Menu.NONE, getString(R.string.transferCenter_menu_stopAll_upload));
        }

        // Download file
        if (FileTransferManager.getInstance().hasFilesByAction(TransferCategory.Download)) {

            menu.add(Menu.NONE, MENU_STOP_ALL_DOWNLOAD, Menu.NONE, getString(R.string.transferCenter_menu_stopAll_download));
        }

        // Synchro File
        boolean isSyncInProgress = SynchroStatusManager.getInstance().getStatus(SyncScope.Photo).getSynchroState() == SyncStatus.InProgress;
        // Video is checked only when photo sync is not in progress; one scope in progress is
        // enough to offer stop all sync.
        if (!isSyncInProgress) {
            isSyncInProgress = SynchroStatusManager.getInstance().getStatus(SyncScope.Video).getSynchroState() == SyncStatus.InProgress;
        }
        if (isSyncInProgress) {

            menu.add(Menu.NONE, MENU_STOP_ALL_SYNC, Menu.NONE, getString(R.string.transferCenter_menu_stopAll_sync));
        }

        // Restart
        boolean isSuccess = FileTransferManager.getInstance().hasUnfinishedFiles(TransferCategory.Upload) || FileTransferManager.getInstance().hasUnfinishedFiles(TransferCategory.Download);
        // Offered when uploads or downloads have unfinished files.
        if (isSuccess) {

            menu.add(Menu.NONE, MENU_RESTART_ALL_UPLOAD_DOWNLOAD, Menu.NONE, getString(R.string.transferCenter_menu_restartAll_upload_download));
        }
        // Restart
        boolean isNoSync = !SynchroStatusManager.getInstance().getStatus(SyncScope.Photo).getSynchroState().visible;
        isSuccess = FileTransferManager.getInstance().hasUnfinishedFiles(TransferCategory.SyncPhoto) && !isNoSync;
        if (!isSuccess) {
            isNoSync = !SynchroStatusManager.getInstance().getStatus(SyncScope.Video).getSynchroState().visible;
            isSuccess = FileTransferManager.getInstance().hasUnfinishedFiles(TransferCategory.SyncVideo) && !isNoSync;
        }
        if (isSuccess) {

            menu.add(Menu.NONE, MENU_RESTART_ALL_SYNC, Menu.NONE, getString(R.string.transferCenter_menu_restartAll_sync));
        }

        // Returning true keeps the menu shown even when no item was added.
        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Stays true for every item handled here; only the default branch asks the superclass.
        boolean isProcessed = true;
        // Handle item selection
        switch (item.getItemId()) {
            case MENU_STOP_ALL_UPLOAD:
                // Cancel upload
                TrackingManager.getInstance().trackTransferStopAll(TransferCategory.Upload);
                // Stop options only show a confirmation popup; the work runs in onDialogButton
                // after a positive answer.
                PopupManager.getInstance().showPopup(this, PopupType.CANCEL_ALL_UPLOADS);
                break;

            case MENU_STOP_ALL_DOWNLOAD:
                // Cancel download
                TrackingManager.getInstance().trackTransferStopAll(TransferCategory.Download);
                PopupManager.getInstance().showPopup(this, PopupType.CANCEL_ALL_DOWNLOADS);
                break;

            case MENU_STOP_ALL_SYNC:
                // Cancel all sync
                TrackingManager.getInstance().trackPauseAllSync();
                PopupManager.getInstance().showPopup(this, PopupType.CANCEL_ALL_SYNC);
                break;

            case MENU_RESTART_ALL_UPLOAD_DOWNLOAD:

                //DCO Reverse - allow restart download and prevent restart upload
                if (UserJourneyManager.getInstance().isReadOnly(false)) {
                    logger.trace("onOptionsItemSelected.MENU_RESTART_ALL_SYNC", "DCO Migration is progress");
                    if(FileTransferManager.getInstance().hasFilesByAction(TransferCategory.Upload)){
                        //Upload to restart -> show toast
                        logger.trace("onOptionsItemSelected.MENU_RESTART_ALL_SYNC", "At least one Upload to restart -> show toast");
                        CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);
                    } else {
                        //No Upload to restart -> do not show toast
                        logger.trace("onOptionsItemSelected.MENU_RESTART_ALL_SYNC", "No upload to restart -> do not show toast");
                    }

                    if(FileTransferManager.getInstance().hasFilesByAction(TransferCategory.Download)){
                        //Download to restart -> restart all file transfer
                        logger.trace("onOptionsItemSelected.MENU_RESTART_ALL_SYNC", "At least one  Download to restart -> start transfer");
                    } else {
                        //No Download to restart -> do not start
                        logger.trace("onOptionsItemSelected.MENU_RESTART_ALL_SYNC", "No download to restart -> do not start transfer");
                        // Leaves the switch with isProcessed still true, so the item counts as
                        // handled without any restart.
                        break;
                    }
                }

                // Storage permission is needed before restarting; code 7 brings the user back here
                // through onRequestPermissionsResult.
                TrackingManager.getInstance().trackNothingTransfer();
                if (PermissionUtils.hasAllPermissions(this, PermissionUtils.storagePermissions))
                    FileTransferServiceManager.getInstance().restartAllTransfers();
                else
                    PermissionUtils.requestPermissions(this, PermissionUtils.storagePermissions, 7);
                break;

            case MENU_RESTART_ALL_SYNC:
                TrackingManager.getInstance().trackRestartAllSync();

                // In read-only mode, restart sync shows a toast and stops; no permission request
                // is made.
                if (UserJourneyManager.getInstance().isReadOnly(false)) {
                    CloudUtils.showToastMessage(getString(R.string.dcoMigrationLimitationToast), Toast.LENGTH_LONG);
                    break;
                }

                // Code 1 is answered in onRequestPermissionsResult by calling startSelectedSync.
                if (PermissionUtils.hasAllPermissions(this, PermissionUtils.storagePermissions))
                    startSelectedSync();
                else
                    PermissionUtils.requestPermissions(this, PermissionUtils.storagePermissions, 1);
                break;

            default:
                isProcessed = super.onOptionsItemSelected(item);
                break;
        }
        return isProcessed;
    }

    /**
     * Builds the scope from the photo and video settings, so only activated scopes restart. If
     * neither is activated, an empty set is passed to startSynchro.
     */
    private void startSelectedSync() {
        final Set<SyncScope> defaultScope = new HashSet<SyncScope>();
        if (SynchroParamsManager.getInstance().isSynchroActivated(SyncScope.Photo))
            defaultScope.add(SyncScope.Photo);
        if (SynchroParamsManager.getInstance().isSynchroActivated(SyncScope.Video))
            defaultScope.add(SyncScope.Video);
        SyncServiceManager.getInstance().startSynchro(defaultScope);
    }



    private int getFirstTransferPosition() {
        return getFirstTransferPosition(null);
    }

    /**
     * Falls back in three steps: first in-progress match, then any match for the category, then 0.
     * Example: [Upload Success, Download InProgress, Download Waiting] with Download gives 1; with
     * Upload it gives 0 from the second search.
     */
    private int getFirstTransferPosition(final TransferCategory action) {

        int result = findPosition(action, SyncStatus.InProgress);
        logger.trace("getFirstTransferPosition", "Search index for action=" + action + ", status=InProgress : " + result);

        if (result == -1) {

            // Math.max turns the -1 for "not found" into 0, so setSelection always gets a valid
            // start index.
            result = Math.max(findPosition(action, null), 0);
            logger.trace("getFirstTransferPosition", "Search index for action=" + action + " : " + result);
        }

        return result;
    }

    /**
     * A null action or null status acts as a wildcard. Returns the index of the first transfer
     * matching both, or -1 when none matches or the list is not loaded yet.
     */
    private int findPosition(final TransferCategory action, final SyncStatus status) {

        if (this.transfers != null) {
            for (final FileTransferDao transfer : this.transfers) {
                if ((action == null || transfer.getAction() == action) && (status == null || transfer.getStatus() == status)) {
                    // indexOf turns the match from the for-each loop back into its list index.
                    return this.transfers.indexOf(transfer);
                }
            }
        }

        return -1;
    }

    private void updateTitle() {

        // Runs from LoadTransfersTask.onPreExecute, so the title is recomputed on every reload.
        AsyncTaskManager.getInstance().execute(new UpdateTitleTask(this), AsyncTaskManager.TaskUniqueness.unique_keep_new);
    }

    /**
     * Reload data and refresh view
     */
    private void refreshView() {

        // Set by RestartTransfersTask while it removes records; reloads asked for during that time
        // are skipped, not queued, and its handleResult calls refreshView once at the end.
        if (this.refreshSuspended) {

            logger.trace("refreshView", "Don't refresh view");
        } else {

            // Only queues the work; the list, sections and pending selection are updated later in
            // LoadTransfersTask.handleResult.
            AsyncTaskManager.getInstance().execute(new LoadTransfersTask(this), AsyncTaskManager.TaskUniqueness.unique_keep_new);
        }
    }

    @Override
    public void handleTopicMessage(TopicMessage message) {
        final TopicPayload payload = message.getPayload();
        logger.debug("onReceiveMessage", "Receive message " + payload + " : refresh view");

        // Only transfer and sync change events cause a reload; other events leave the list as it
        // is.
        if (payload.getType() == EventType.CURRENT_FILE_TRANSFER_IS_DONE
                || payload.getType() == EventType.CURRENT_FILE_TRANSFER_BEGIN
                || payload.getType() == EventType.FILE_TRANSFER_IS_DONE
                || payload.getType() == EventType.FILE_TRANSFER_RESTARTED
                || payload.getType() == EventType.SYNC_FILE_ITEMS_HAS_CHANGED
                || payload.getType() == EventType.SYNC_CURRENT_FILE_STATUS_HAS_CHANGED) {
            refreshView();
        }

        // Runs for every message, so the menu is rebuilt through onPrepareOptionsMenu even when
        // the list is not reloaded.
        supportInvalidateOptionsMenu();
    }

    /**
     * Runs cleanup before leaving the screen and always returns true, so the back action is
     * handled here.
     */
    @Override
    public boolean canGoBack() {

        // Check upload/download
        if (SyncStatusManager.getInstance().getGlobalStatus().getState().visible) { // No files In Progress


            // This branch runs when the global state's visible flag is set.
            logger.info("onInternalBackPressed", "No current transfer in progress ...");

            // Remove all succeeded files
            logger.info("onInternalBackPressed", "Remove all succeeded files for upload & download");
            // Succeeded uploads and downloads, with their notifications, are cleared only in this
            // case; other files stay listed.
            FileTransferManager.getInstance().clearSucceededByAction(TransferCategory.Upload);
            FileTransferManager.getInstance().clearSucceededByAction(TransferCategory.Download);

            // Remove notification
            logger.info("onInternalBackPressed", "Remove upload/download notification");
            TransferNotification.removeNotification(TransferCategory.Upload);
            TransferNotification.removeNotification(TransferCategory.Download);
        }

        // Check sync photo & video
        if (SynchroParamsManager.getInstance().isMediaActivated()) {

            // Each media scope counts as idle when its sync is not activated or its state is
            // visible; succeeded sync items are cleared only when both scopes count as idle.
            boolean isNoFile = !SynchroParamsManager.getInstance().isSynchroActivated(SyncScope.Photo) || SynchroStatusManager.getInstance().getStatus(SyncScope.Photo).getSynchroState().isVisible(); // No files In Progress
            isNoFile = isNoFile && (!SynchroParamsManager.getInstance().isSynchroActivated(SyncScope.Video) || SynchroStatusManager.getInstance().getStatus(SyncScope.Video).getSynchroState().isVisible()); // No files In Progress

            if (isNoFile) {

                logger.info("onInternalBackPressed", "No current media sync in progress ...");

                // Remove all succeeded files
                logger.info("onInternalBackPressed", "Remove all succeeded files for media sync");
                FileTransferManager.getInstance().clearSucceededByAction(TransferCategory.SyncPhoto);
                FileTransferManager.getInstance().clearSucceededByAction(TransferCategory.SyncVideo);

                // Remove notification
                logger.info("onInternalBackPressed", "Remove photo/video sync notification");
                TransferNotification.removeNotification(TransferCategory.SyncPhoto);
                TransferNotification.removeNotification(TransferCategory.SyncVideo);
            }
        }

        logger.info("onInternalBackPressed", "Sync status with transfer items in database");
        // Refreshes the statuses after the removals above, so the global state reflects what is
        // left in storage.
        SyncStatusManager.getInstance().refreshAll();

        if (!this.launchedFromNotifier) {
            logger.debug("onInternalBackPressed", "Activity not launched from notifier, start Dashboard Activity");
            // The dashboard is started before finish, so leaving this screen opens the dashboard
            // instead of just closing.
            startActivity(new Intent(this, DashboardActivity.class));
            overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
            finish();
        } else {
            logger.debug("onInternalBackPressed", "Activity launched from notifier, force finish");
            overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
            // Launched from a notifier, the activity only closes with the same down-push animation
            // and opens nothing new.
            finishActivity(true);
        }

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);

        // Keeps the back behaviour across recreation; restoreState reads it back under the same
        // key.
        saveInstanceState.putBoolean(BUNDLE_TRANSFER_FROM_NOTIFIER, this.launchedFromNotifier);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {

        // The key check keeps the current value when the bundle has no saved flag.
        if (savedInstanceState.containsKey(BUNDLE_TRANSFER_FROM_NOTIFIER)) {
            this.launchedFromNotifier = savedInstanceState.getBoolean(BUNDLE_TRANSFER_FROM_NOTIFIER);
        }
        logger.debug("restoreState", "Activity is launched from notifier : " + this.launchedFromNotifier);
    }

    @Override
    protected void onDestroy() {

        // Same detaching as in onPause, run again as the activity goes away.
        FileTransferServiceManager.getInstance().setFileTransferOutgoingObserver(TransferCategory.Download, null, false);
        FileTransferServiceManager.getInstance().setFileTransferOutgoingObserver(TransferCategory.Upload, null, false);
        SyncServiceManager.getInstance().setFileTransferOutgoingObserver((ProgressListener) null, false);

        super.onDestroy();
    }

    @Override
    public void onCancel(FileTransferDao p) {


        // The item passed in is replaced by a fresh copy looked up by id, so the checks below use
        // the stored state. If the lookup finds nothing, p becomes null and nothing happens.
        FileTransferDao transfer = p;
        if (transfer != null) {
            transfer = FileTransferManager.getInstance().getFileById(transfer.getId());
            p = transfer;
        }


        if (p != null) {

            // An upload in the CompleteInProgress stage is not cancelled; only an information
            // popup is shown.
            if (p.getAction() == TransferCategory.Upload && p.getStage() == UploadStatus.CompleteInProgress) {
                // Direct upload
                PopupManager.getInstance().showPopupWithArgs(this, PopupType.GENERIC, false, false, new String[]{getString(R.string.uploadsTransferCancelCompleteInProgress), getString(R.string.uploadsTransferCancelTitle), getString(R.string.ok), null});
            } else if (p.getStatus() != SyncStatus.Success) {

                // Track
                TrackingManager.getInstance().trackTransferStop();

                // Remove file
                FileTransferManager.getInstance().removeFile(p);

                // Stop internal service
                if (p.getAction() == TransferCategory.Download || p.getAction() == TransferCategory.Upload) {

                    // Cancel private transfer
                    FileTransferServiceManager.getInstance().cancelTransfer(p);
                } else if (p.getAction() == TransferCategory.SyncPhoto || p.getAction() == TransferCategory.SyncVideo) {

                    // Cancel sync upload
                    SyncServiceManager.getInstance().cancelUpload(p);
                }

                // Refresh status
                SyncStatusManager.getInstance().refreshAll();

                // Refresh view
                refreshView();
            }
        }
    }



    /**
     * Clicks on transfers that are not successful media are ignored.
     */
    @Override
    public void onSelect(FileTransferDao p) {

        logger.debug("onTransferClick", "Click on transfer : " + p);

        if (FileTransferManager.isSuccessfulMedia(p)) {
            // Kept in a field so displayFile can still find the item when it runs later, after a
            // permission result with code 8.
            this.clickedTransfer = p;
            if (PermissionUtils.hasAllPermissions(this, PermissionUtils.storagePermissions))
                displayFile();
            else
                PermissionUtils.requestPermissions(this, PermissionUtils.storagePermissions, 8);
        }
    }

    /**
     * Opens the clicked transfer in the one-file viewer when its content can still be resolved;
     * otherwise it shows a toast saying the file does not exist.
     */
    private void displayFile() {

        if (this.clickedTransfer == null) {

            logger.error("displayFile", "Current clicked transfer item is null");
        } else {

            // Parse current clicked transfer uri
            Uri uri = null;
            // Parsing failures are logged and leave uri null, which leads to the toast below.
            try {
                uri = Uri.parse(this.clickedTransfer.getUri());
            } catch (Exception e) {
                logger.error("displayFile", "", e);
            }

            // Check if file exists
            MediaContent file = null;
            if (uri != null)
                file = MediaContent.parse(MyCo.getAppContext(), Uri.parse(Uri.encode(uri.toString())));

            if (file == null || !file.isValid()) {

                // Display warning Toast
                CloudUtils.showToastResource(R.string.transferCenterFileDoesNotExists, Toast.LENGTH_LONG);
            } else {

                // Track
                TrackingManager.getInstance().trackTransferFullscreen();

                // Redirect to one file view
                final Intent intent = new Intent(this, OneFileViewActivity.class);

                // The viewer receives the transfer id as a string, with swiping off and a return
                // source of the transfer center.
                intent.putExtra("BundleDataSourceType", ItemOrigin.FileTransfer);
                intent.putExtra("BundleFromSearch", false);
                intent.putExtra("BundleCurrentFileID", String.valueOf(this.clickedTransfer.getId()));
                intent.putExtra("BundleUniverse", Universe.MY_DISK);
                intent.putExtra("BundleOrigin", ReturnSource.fromTransferCenter);
                intent.putExtra("BundleCanSwipe", false);

                startActivity(intent);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
            // Cleared in both branches, so a later permission result cannot reopen an old item.
            this.clickedTransfer = null;
        }
    }


    @Override
    public void onDialogShow(PopupType type) {
    }

    @Override
    public void onDialogDismiss(PopupType type) {
    }

    /**
     * Only a positive answer acts. Each stop option queues a RestartTransfersTask for its category
     * as not_unique, so repeated confirmations are not merged.
     */
    @Override
    public void onDialogButton(DialogHolder holder, PopupType type, ButtonType button) {

        if (type == PopupType.CANCEL_ALL_DOWNLOADS) {

            if (button == ButtonType.POSITIVE) {

                // Track
                TrackingManager.getInstance().trackTransferStop();

                // Cancel all download
                AsyncTaskManager.getInstance().execute(new RestartTransfersTask(this, TransferCategory.Download), TaskUniqueness.not_unique);
            }
        } else if (type == PopupType.CANCEL_ALL_UPLOADS) {

            if (button == ButtonType.POSITIVE) {

                // Track
                TrackingManager.getInstance().trackTransferStop();

                // Cancel all upload
                AsyncTaskManager.getInstance().execute(new RestartTransfersTask(this, TransferCategory.Upload), TaskUniqueness.not_unique);
            }
        } else if (type == PopupType.CANCEL_ALL_SYNC) {

            // Stop all sync passes SyncPhoto, and RestartTransfersTask handles it through the
            // category's isSync flag.
            if (button == ButtonType.POSITIVE) {

                // Track
                TrackingManager.getInstance().trackTransferStop();

                // Cancel all sync
                AsyncTaskManager.getInstance().execute(new RestartTransfersTask(this, TransferCategory.SyncPhoto), TaskUniqueness.not_unique);
            }
        }
    }

    /**
     * Asynchronous task to load all transfers
     */
    private class LoadTransfersTask extends ActivityTask<Void, Void, List<FileTransferDao>> {

        /**
         * Constructor
         *
         * @param activity associated activity
         */
        public LoadTransfersTask(Activity activity) {
            super(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Update title
            updateTitle();
        }

        @Override
        public boolean isCancellable() {
            return true;
        }

        /**
         * Sorted with the transfers' natural ordering. buildSections depends on it, since a header
         * is added only where the category changes between neighbours.
         */
        @Override
        protected List<FileTransferDao> doInBackground(Void... params) {

            // Returning null when cancelled leaves the transfers loaded earlier in place.
            if (!wasCancelled() && !isCancelled()) {

                // Get all transfers
                final List<FileTransferDao> files = FileTransferManager.getInstance().getAllFiles();
                Collections.sort(files);
                return files;
            }

            return null;
        }

        @Override
        protected void handleResult(List<FileTransferDao> files) {

            // The existing list is refilled in place, not replaced, because the adapter built on
            // the first load holds this same list object; notifyDataSetChanged then shows the new
            // contents.
            if (files != null) {
                if (TransferCenterActivity.this.transfers != null) {
                    TransferCenterActivity.this.transfers.clear();
                    TransferCenterActivity.this.transfers.addAll(files);
                } else {
                    TransferCenterActivity.this.transfers = files;
                }
            }

            // The adapters are built on the first load only: TransferListAdapter wrapped in a
            // SectionedListAdapter that uses the separator layout for headers.
            if (TransferCenterActivity.this.listView.getAdapter() == null) {

                // Set Adapters
                final TransferListAdapter adapter = new TransferListAdapter(TransferCenterActivity.this, transfers, TransferCenterActivity.this);
                final SectionedListAdapter sectionAdapter = new SectionedListAdapter(MyCo.getAppContext(), adapter, R.layout.view_dashboard_item_separator, R.id.text);
                TransferCenterActivity.this.listView.setAdapter(sectionAdapter);
            } else {
                // Refresh data in adapter

                SectionedListAdapter adapter = (SectionedListAdapter) TransferCenterActivity.this.listView.getAdapter();
                adapter.notifyDataSetChanged();
            }

            // Set section headers
            SectionedListAdapter adapter = (SectionedListAdapter) TransferCenterActivity.this.listView.getAdapter();
            // Headers are rebuilt after every load, since their positions follow the new list
            // contents.
            adapter.setSections(buildSections());

            // The flag set in onResume is cleared before use, so the selection is applied once per
            // resume and not after reloads caused by messages.
            if (TransferCenterActivity.this.selectionPending) {
                TransferCenterActivity.this.selectionPending = false;
                applySelection();
            }
        }
    }

    /**
     * Asynchronous task to cancel all transfers of a category
     */
    private class RestartTransfersTask extends ActivityTask<Void, Void, Void> {
        /**
         * Category whose transfers are stopped; it also chooses between the download, upload and
         * sync branches below.
         */
        TransferCategory category;

        /**
         * Constructor
         *
         * @param activity associated activity
         */
        public RestartTransfersTask(Activity activity, TransferCategory category) {
            super(activity);
            this.category = category;
        }

        @Override
        public boolean isCancellable() {
            // Not cancellable, so its handleResult, the only place refreshSuspended is cleared,
            // runs after the work.
            return false;
        }


        /**
         * Shows a loading popup and suspends reloads on the UI thread before the background work
         * starts removing records.
         */
        @Override
        protected void onPreExecute() {
            // Show progress dialog
            PopupManager.getInstance().showPopup(TransferCenterActivity.this, PopupType.LOADING);

            // Update refresh member in order to lock refresh view will threads are running
            refreshSuspended = true;

            super.onPreExecute();
        }

        /**
         * Stops the service for the category first, then removes its waiting, in-progress and
         * failed records for upload and download. For sync categories no records are removed.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (this.category == TransferCategory.Download) {
                FileTransferServiceManager.getInstance().stopDownload(SearchScope.All);
            } else if (category == TransferCategory.Upload) {
                FileTransferServiceManager.getInstance().stopUpload(SearchScope.All);
            } else if (category.isSync) {
                // Stop synchro service
                final Set<SyncScope> defaultScope = new HashSet<SyncScope>();
                if (SynchroParamsManager.getInstance().isSynchroActivated(SyncScope.Photo))
                    defaultScope.add(SyncScope.Photo);
                if (SynchroParamsManager.getInstance().isSynchroActivated(SyncScope.Video))
                    defaultScope.add(SyncScope.Video);
                // Stops only the activated photo/video scopes, in the same way startSelectedSync
                // builds its scope.
                SyncServiceManager.getInstance().stopSynchro(defaultScope, false);
            }

            if (!category.isSync) {

                // Get In Progress and failed files by action
                List<FileTransferDao> files = FileTransferManager.getInstance().getFilesByActionAndStatus(category, SyncStatus.Waiting);
                // The removal list is built from three status queries, so succeeded transfers stay
                // in the list.
                files.addAll(FileTransferManager.getInstance().getFilesByActionAndStatus(category, SyncStatus.InProgress));
                files.addAll(FileTransferManager.getInstance().getFilesByActionAndStatus(category, SyncStatus.Failed));

                // Direct Upload in InProgress should not be removed from DB
                if (category == TransferCategory.Upload) {

                    List<FileTransferDao> toRemove = new ArrayList<>();
                    // Goes through the list and collects in-progress uploads in the
                    // CompleteInProgress stage; removeAll then keeps them out of the removal,
                    // matching the popup shown for them in onCancel.
                    for (int i = files.size() - 1; i >= 0; i--) {

                        FileTransferDao file = files.get(i);
                        if (file.getStatus() == SyncStatus.InProgress && file.getStage() == UploadStatus.CompleteInProgress) {

                            toRemove.add(file);
                        }
                    }
                    files.removeAll(toRemove);
                }

                // Remove
                FileTransferManager.getInstance().removeFiles(files);
            }

            // Update status
            SyncStatusManager.getInstance().refreshAll();
            // Statuses are refreshed after the removals so counts and menu state match storage.
            return null;
        }

        /**
         * Runs after the work: closes the loading popup, lifts the suspension and asks for one
         * fresh reload.
         */
        @Override
        protected void handleResult(Void result) {

            // Close the progress dialog
            PopupManager.getInstance().closePopup(TransferCenterActivity.this, PopupType.LOADING);

            // Update refresh member
            refreshSuspended = false;

            // Refresh view
            refreshView();
        }
    }

    /**
     * Asynchronous task to update activity title
     */
    private class UpdateTitleTask extends ActivityTask<Void, Void, String> {

        /**
         * Both counts are set in doInBackground and read in handleResult; the String result is
         * unused and always null.
         */
        private int fileCount;
        int successCount;

        /**
         * Constructor
         *
         * @param activity associated activity
         */
        public UpdateTitleTask(Activity activity) {
            super(activity);
        }

        @Override
        public boolean isCancellable() {
            return true;
        }

        @Override
        protected String doInBackground(Void... params) {

            this.fileCount = FileTransferManager.getInstance().getFileCount();
            this.successCount = FileTransferManager.getInstance().getCountByStatus(SyncStatus.Success);
            return null;
        }

        @Override
        protected void handleResult(String result) {

            // Update action bar title
            final String strTitle;
            // With no transfers the plain title is used. Otherwise the plural form is chosen by
            // fileCount and formatted with successCount then fileCount, for example 3 and 5 for
            // three succeeded out of five.
            if (this.fileCount == 0) {
                strTitle = getString(R.string.transferCenter_title);
            } else {
                final Resources r = TransferCenterActivity.this.getResources();
                strTitle = r.getQuantityString(R.plurals.transferCenter_title, this.fileCount, this.successCount, this.fileCount);

            }
            TransferCenterActivity.this.setTitle(strTitle);
        }
    }

    /**
     * Builds header entries for the sorted list, each at the index of its first item. Example:
     * [Upload, Upload, Download, SyncPhoto, SyncVideo] gives headers at 0, 2 and 3; SyncVideo gets
     * none because a sync category never opens another header.
     */
    private StickyHeaderAdapter.Section[] buildSections() {

        List<StickyHeaderAdapter.Section> list = new ArrayList<>();
        int position = 0;
        TransferCategory action = null;

        for (final FileTransferDao transfer : this.transfers) {

            // Null entries get no header and do not advance position.
            if (transfer != null) {

                // Once the current category has isSync set, no later category adds a header, so
                // all following items stay under that header.
                if (action == null || (action != transfer.getAction() && !action.isSync)) {
                    // Transition to another part
                    action = transfer.getAction();
                    list.add(new StickyHeaderAdapter.Section(position, action.getTitle()));
                }

                // Transfer item
                position++;
            }
        }



        // An empty list gives an empty array, so the adapter gets no headers when there are no
        // transfers.
        return list.toArray(new StickyHeaderAdapter.Section[0]);
    }

    /**
     * Each request code resumes the action that asked for permission; if any permission is
     * refused, a short toast says storage permission is needed. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1) {
            if (PermissionUtils.allGranted(grantResults))
                startSelectedSync();
            else
                Toast.makeText(this, getResources().getString(R.string.storage_permission_needed), Toast.LENGTH_SHORT).show();
        } else if (requestCode == 7) {
            if (PermissionUtils.allGranted(grantResults))
                FileTransferServiceManager.getInstance().restartAllTransfers();
            else
                Toast.makeText(this, getResources().getString(R.string.storage_permission_needed), Toast.LENGTH_SHORT).show();
        } else if (requestCode == 8) {
            if (PermissionUtils.allGranted(grantResults))
                displayFile();
            else
                Toast.makeText(this, getResources().getString(R.string.storage_permission_needed), Toast.LENGTH_SHORT).show();
        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
