package com.orange.fr.cloudorange.common.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.CursorLoader;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.h.exception.MediationBaseException;
import com.orange.fr.cloudorange.common.api.request.GetUserInformationRequest;
import com.orange.fr.cloudorange.common.dao.FileTransferDao;
import com.orange.fr.cloudorange.common.dao.FileTransferStatusDao;
import com.orange.fr.cloudorange.common.dao.FolderDao;
import com.orange.fr.cloudorange.common.dao.SynchroStatus;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dto.AccountInfo;
import com.orange.fr.cloudorange.common.dto.BrowseSettings;
import com.orange.fr.cloudorange.common.dto.DownloadFolderDto;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.dto.FileTransferPayloadDto;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.dto.UserInformationsDto;
import com.orange.fr.cloudorange.common.login.ActivityTask;
import com.orange.fr.cloudorange.common.login.FileTransferCheckTask;
import com.orange.fr.cloudorange.common.model.BuildEnvironment;
import com.orange.fr.cloudorange.common.model.EventType;
import com.orange.fr.cloudorange.common.model.FolderType;
import com.orange.fr.cloudorange.common.model.ItemOrigin;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.MigrationAction;
import com.orange.fr.cloudorange.common.model.NodeKind;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.RedirectError;
import com.orange.fr.cloudorange.common.model.ReturnSource;
import com.orange.fr.cloudorange.common.model.RoamingType;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.model.UniverseView;
import com.orange.fr.cloudorange.common.model.ViewMode;
import com.orange.fr.cloudorange.common.parsers.ApplicationsDOM;
import com.orange.fr.cloudorange.common.parsers.CloudContentLoader;
import com.orange.fr.cloudorange.common.parsers.MagicDOM;
import com.orange.fr.cloudorange.common.providers.CacheProvider;
import com.orange.fr.cloudorange.common.services.MediaContent;
import com.orange.fr.cloudorange.common.services.manager.AudioServiceManager;
import com.orange.fr.cloudorange.common.services.manager.CacheUpdaterServiceManager;
import com.orange.fr.cloudorange.common.services.manager.FileTransferServiceManager;
import com.orange.fr.cloudorange.common.services.manager.SyncServiceManager;
import com.orange.fr.cloudorange.common.services.sync.engine.SynchroParamsManager;
import com.orange.fr.cloudorange.common.support.ActionStackManager;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.FileTransferManager;
import com.orange.fr.cloudorange.common.support.IntentChooser;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.OfflineFileManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.RoamingDetector;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.support.SortManager;
import com.orange.fr.cloudorange.common.support.SyncStatusManager;
import com.orange.fr.cloudorange.common.support.SynchroStatusManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.dialog.DialogHolder;
import com.orange.fr.cloudorange.common.dialog.DialogListener;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.DateDiffUtils;
import com.orange.fr.cloudorange.common.utilities.DebugUtils;
import com.orange.fr.cloudorange.common.utilities.DeviceInfo;
import com.orange.fr.cloudorange.common.utilities.PermissionUtils;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;
import com.orange.fr.cloudorange.common.views.content.DashboardTileView;
import com.orange.fr.cloudorange.common.views.content.LastContentCloudPlusView;
import com.orange.fr.cloudorange.common.views.content.LastContentCloudView;
import com.orange.fr.cloudorange.common.views.content.LastContentView;

import java.util.Date;
import java.util.Set;

/**
 * Receives popup callbacks through DialogListener; topic messages arrive through the
 * handleTopicMessage override.
 */
public class DashboardActivity extends BaseActivity implements DialogListener {

    /** Logger */
    static final AppLogger LOG = AppLogger.forClass(DashboardActivity.class);

    /**
     * Preferences
     */
    private PreferencesManager preferences;

    /**
     * Last content view
     */
    private LastContentView lastContentView;

    /**
     * Allows one automatic rerun of AsyncCheckMyDiskFolder per resume: onResume sets it true, and
     * the first UPDATE_PATH_ERROR for the last-upload view clears it before retrying, so a second
     * error is only logged.
     */
    boolean canRetryLastContent;

    /**
     * Set true only by onResume when it starts AsyncUpdateApplications, and cleared by the first
     * REQUEST_MAGIC_ERROR, which reruns the task once; later errors are only logged until a resume
     * starts the task again.
     */
    private boolean canRetryApplications;

    /**
     * True while the synchro opt-in popup has been shown after the merge alert and not yet
     * dismissed; saved under BUNDLE_SYNCHRO_POP_VALIDATION so a recreated activity shows the
     * opt-in again when the merge alert is dismissed.
     */
    private boolean synchroPopValidated = false;
    /**
     * Set when onResume starts a FileTransferCheckTask for pending transfers; while it is true,
     * onShowControls is held back until handleTopicMessage receives FILE_TRANSFER_CHECK_IS_DONE,
     * which clears it and runs onShowControls once.
     */
    private boolean waitingForFileCheck = false;

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate so the value is already in place while the base class's
        // creation step runs.
        themeResId = R.style.Myco;

        super.onCreate(savedInstanceState);

        // Phones are locked to portrait; other devices keep the default orientation handling.
        if (DeviceInfo.isSmartphone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_dashboard);

        // Only the synchro popup flag is restored here; the intent chooser's state comes back
        // separately through restoreState.
        if (savedInstanceState != null) {
            synchroPopValidated = savedInstanceState.getBoolean("BUNDLE_SYNCHRO_POP_VALIDATION", false);
        }
        // Get preferences
        preferences = PreferencesManager.getInstance();

        // Last content view
        FrameLayout layout = (FrameLayout) findViewById(R.id.lastContentViewLayout);
        // The panel type depends on whether the user journey has a hub folder; updateOptionButton
        // uses the same check to hide the option buttons.
        if (UserJourneyManager.getInstance().hasHubFolder()) {
            lastContentView = new LastContentCloudPlusView(this);
        } else {
            lastContentView = new LastContentCloudView(this);
        }
        layout.addView(lastContentView, 0);

        // Display account name
        TextView accountNameView = (TextView) findViewById(R.id.accountName);
        // The layout may lack this view, so the text is set only when it exists; with no stored
        // login the formatted empty string is shown.
        if (accountNameView != null) {
            // Set account name
            accountNameView.setText(CloudUtils.formatNumber(preferences.getString(PreferenceKey.UserLogin, "")));
        }
        configureActionBarDefault();
    }

    /**
     * Runs on every return to the screen: background tasks first, then tile updates from local
     * state, then the pending-transfer check, which decides whether onShowControls runs now or
     * after the check's completion message.
     */
    @Override
    protected void onResume() {

        super.onResume();

        TrackingManager.getInstance().trackHomeWithStorage(this);

        // Ask to create the services' connections to update the cache
        CacheUpdaterServiceManager.clearConnection().createConnection();

        // Launch async task
        canRetryLastContent = true;
        // MyDisk root check; its success path loads the last-content panel with backend browsing
        // turned on.
        AsyncTaskManager.getInstance().execute(new AsyncCheckMyDiskFolder(DashboardActivity.this),
            AsyncTaskManager.TaskUniqueness.unique_keep_new);
        // Quota refresh; its pre-execute step redraws the space bar from the stored values before
        // the network call.
        AsyncTaskManager.getInstance().execute(new AsyncRefreshQuota(DashboardActivity.this),
            AsyncTaskManager.TaskUniqueness.unique_keep_new);

        // The applications list reloads only when the loader reports it stale, and only then is a
        // retry on error allowed.
        if (CloudContentLoader.needsUpdate(DashboardActivity.this)) {
            canRetryApplications = true;
            AsyncTaskManager.getInstance().execute(new AsyncUpdateApplications(DashboardActivity.this), AsyncTaskManager.TaskUniqueness.unique_keep_new);
        }

        // Update home tiles
        updateOfflineTile();
        updateSynchroTile();
        updateTransferTile();

        // check if we need to cancel pending transfers
        Bundle extras = getIntent().getExtras();
        // Only for an intent flagged USER_HAS_LOGGED; the extra is not removed, so this check
        // repeats on each resume of that intent.
        if (extras != null && extras.getBoolean("USER_HAS_LOGGED", false)) {
            if (FileTransferManager.getInstance().hasFilesPendingValidation()) {
                // Restricted users cannot keep queued transfers, so all of them are cancelled
                // instead of being size-checked.
                if (UserJourneyManager.getInstance().isUserRestricted()) {
                    LOG.warn("onResume", "User have waiting files to transfer but is restricted => remove all pending transfers");
                    FileTransferManager.getInstance().cancel();
                } else {
                    LOG.info("onResume", "User have waiting files to transfer => launch checkSize");
                    // While a photo or video media thread is still adding files, no check starts
                    // and waitingForFileCheck is left as it was, so onShowControls can run right
                    // below.
                    if (FileTransferManager.getInstance().isMediaThreadAlive(SyncScope.Photo) || FileTransferManager.getInstance().isMediaThreadAlive(SyncScope.Video)) {
                        LOG.debug("onResume", "User is adding existing media file. Do nothing");
                    } else {
                        // Setting the flag before launching the task makes the test below skip
                        // onShowControls; the task's completion message runs it instead.
                        waitingForFileCheck = true;
                        AsyncTaskManager.getInstance().execute(new FileTransferCheckTask(DashboardActivity.this, false), AsyncTaskManager.TaskUniqueness.unique_keep_new);
                    }
                }
            }
        }

        // Runs on every resume; with an empty stored login it throws in debug builds or logs the
        // user out otherwise.
        AsyncTaskManager.getInstance().execute(new AsyncCheckLogin(DashboardActivity.this), AsyncTaskManager.TaskUniqueness.unique_keep_old);

        // Needs preferences from onCreate; it reads isMoreStorage, which AsyncRefreshQuota may
        // rewrite and redraw later.
        updateOptionButton();

        // Either runs the startup controls now or leaves them to handleTopicMessage.
        if (!waitingForFileCheck) {
            onShowControls();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void configureActionBarDefault() {
        setDefaultTitle();
    }

    /**
     * Every call shows the quit popup and answers false, whatever the state of the screen.
     */
    @Override
    public boolean canGoBack() {

        // Open alert dialog
        PopupManager.getInstance().showPopup(this, PopupManager.PopupType.QUIT_DIALOG);

        return false;
    }

    /**
     * Performs one-time startup actions carried by the launching intent, then popups that depend
     * on the user state. The sync launch happens once per intent because DO_LAUNCH_SYNC is
     * rewritten to false first; the subscription popup and the migration step are evaluated on
     * every call, each behind its own checks.
     */
    private void onShowControls() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            // the app has just started => see if we should launch a sync
            if (extras.getBoolean("DO_LAUNCH_SYNC")) {
                LOG.debug("continueOnResume", "Application has started, check if we should launch sync");
                // Clearing the extra on the activity's own intent stops a later resume or deferred
                // call from launching the sync again.
                getIntent().putExtra("DO_LAUNCH_SYNC", false);

                // see for automatic sync - if enabled, it has priority over others
                if (SynchroParamsManager.getInstance().isGlobalActivated()) {
                    // Read up front because the path with no automatic sync decides from this
                    // global state whether a pending or retryable failed sync should restart.
                    SynchroStatus syncStatus = SynchroStatusManager.getInstance().getStatus(SyncScope.Global);
                    Set<SyncScope> automaticSynchros = SynchroParamsManager.getInstance().getSynchronizableTypes(false);
                    LOG.debug("continueOnResume", "Get automatic syncs : " + automaticSynchros);
                    // Automatic sync types take priority: when any exist they are started and
                    // pending syncs are not examined at all.
                    if (automaticSynchros.size() > 0) {
                        RoamingType roamingType = RoamingDetector.getRoamingMode();
                        // International or unknown roaming blocks the automatic launch; no
                        // fallback to pending syncs is tried in that case.
                        if (roamingType == RoamingType.International || roamingType == RoamingType.Unknown) {
                            LOG.info("[continueOnResume] Application is launched, first synchro but roaming mode is " + roamingType + " => Don't launch synchro");
                        } else {
                            LOG.info("[continueOnResume] Application is launched, first synchro => Launch synchro");
                            SyncServiceManager.clearConnection().startSynchro(automaticSynchros);
                        }
                    } else {
                        LOG.debug("continueOnResume", "No automatic sync, check if sync is pending. Sync state = " + syncStatus.getSynchroState());
                        // Restarts only when the last global run is Pending, or Failed with a
                        // retryable cause; a Failed state with a non-retryable cause launches
                        // nothing, and getFailureCause is only read in the Failed case.
                        if (syncStatus.getSynchroState() == SyncStatus.Pending || (syncStatus.getSynchroState() == SyncStatus.Failed && syncStatus.getFailureCause().isRetryable())) {
                            Set<SyncScope> pendingSynchros = SynchroStatusManager.getInstance().getPendingSynchros(false);
                            LOG.debug("continueOnResume", "Syncs in pending state = " + pendingSynchros);
                            // An empty pending set launches nothing even when the global state
                            // qualified.
                            if (pendingSynchros.size() != 0) {
                                if (syncStatus.getSynchroState() == SyncStatus.Pending) {
                                    LOG.info("[continueOnResume] Last synchro state is " + syncStatus.getSynchroState() + " => Launch synchro for " + pendingSynchros);
                                } else {
                                    LOG.info("[continueOnResume] Last synchro state is ERROR and failureCause (" + syncStatus.getFailureCause() + ") can be retried => Launch synchro for " + pendingSynchros);
                                }
                                SyncServiceManager.clearConnection().startSynchro(pendingSynchros);
                            }
                        }
                    }
                } else {
                    LOG.debug("continueOnResume", "Sync is not activated, don't launch sync");
                }
                // Offline downloads and the transfer service connection start whenever
                // DO_LAUNCH_SYNC was set, whether or not sync was activated or launched.
                OfflineFileManager.getInstance().checkAndStartDownload();
                FileTransferServiceManager.clearConnection().createConnection();
            } else {
                LOG.trace("continueOnResume", "DO_LAUNCH_SYNC = false");
            }

            // show merge popup if required
            if (UserJourneyManager.getInstance().isDisplayMergePopup()) {
                // Shown only when the launching intent had extras; dismissing it leads to the
                // synchro opt-in logic in onDialogDismiss.
                PopupManager.getInstance().showPopupWithArgs(DashboardActivity.this, PopupManager.PopupType.ACCOUNT_HAS_MERGE_ALERT, true, true);
            }
        } else {
            LOG.trace("continueOnResume", "Intent extra is null");
        }

        // show suscribe popup if required
        if (UserJourneyManager.getInstance().isUserRestricted() && UserJourneyManager.getInstance().shouldShowSubscribe() && UserJourneyManager.getInstance().getSubscriptionState() == AccountInfo.EligibilityStatus.ELIGIBLE) {
            // All three conditions must hold: restricted user, shouldShowSubscribe true and an
            // ELIGIBLE subscription state; the display is marked before the popup is requested.
            UserJourneyManager.getInstance().markSubscribeDisplayed();
            PopupManager.getInstance().showPopupWithArgs(DashboardActivity.this, PopupManager.PopupType.RESTRICTED_SUBSCRIPTION, true, true);
        }

        // Handle synchro migration if user is not restricted
        if (!UserJourneyManager.getInstance().isUserRestricted()) {
            // Migration is skipped for restricted users; otherwise the state picks between
            // migrating directly and asking through the opt-in popup, and any other state does
            // nothing.
            SynchroParamsManager synchroParamsManager = SynchroParamsManager.getInstance();
            MigrationAction migrateResult = synchroParamsManager.getMigrationState();
            switch (migrateResult) {
                case Migrate:
                    synchroParamsManager.migrate();
                    break;
                case ShowOptin:
                    PopupManager.getInstance().showPopupWithArgs(DashboardActivity.this, PopupManager.PopupType.SYNCHRO_DIALOG, true, true, (String[]) null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles answers for the popups this screen raises, after the base handling: the synchro
     * opt-in, the restricted subscription offer and the two quota popups; other types only get the
     * base behaviour.
     */
    @Override
    public void onDialogButton(DialogHolder dialogHolder, PopupManager.PopupType popupType, PopupManager.ButtonType buttonType) {

        // For all popups, call super implementation
        super.onDialogButton(dialogHolder, popupType, buttonType);

        // A positive answer to the opt-in loads the default synchro parameters; any other button
        // leaves them unchanged.
        if (popupType.equals(PopupManager.PopupType.SYNCHRO_DIALOG)) {
            // Synchro popup
            if (buttonType.equals(PopupManager.ButtonType.POSITIVE)) {
                // Load default
                SynchroParamsManager.getInstance().loadDefaults(true);
            }
        } else if (popupType.equals(PopupManager.PopupType.RESTRICTED_SUBSCRIPTION)) {
            // When the holder's result is true, the SubscriptionOptionRemember preference is
            // written as false.
            if (dialogHolder.getResult()) {
                // Remember me checked - don't display the popup again
                LOG.debug("onPopupButtonClick", "Remember me checked - don't display the popup again");
                PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();
                editor.putBoolean(PreferenceKey.SubscriptionOptionRemember, false);
                editor.commit();
            }
            // The neutral button, not the positive one, opens the premium option screen with
            // FROM_SETTINGS set, the same target updateOptionButton builds for restricted eligible
            // users.
            if (buttonType.equals(PopupManager.ButtonType.NEUTRAL)) {
                // Open premium option subscription
                Intent premiumOptionIntent = new Intent(DashboardActivity.this, PremiumOptionSubscriptionActivity.class);
                premiumOptionIntent.putExtra("FROM_SETTINGS", true);
                startActivity(premiumOptionIntent);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        } else if (popupType.equals(PopupManager.PopupType.QUOTA_FULL) || popupType.equals(PopupManager.PopupType.QUOTA_LIMIT)) {
            // Both quota popups share this handler; the remember preference key is picked from the
            // popup type.
            if (dialogHolder.getResult()) {
                // Remember me checked - don't display the popup again
                LOG.debug("onPopupButtonClick", "Remember me checked - don't display the popup again");
                PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();
                // QUOTA_FULL writes ExtraStorageFullPopupRemember and QUOTA_LIMIT writes
                // ExtraStoragePopupRemember, each as false.
                editor.putBoolean(popupType.equals(PopupManager.PopupType.QUOTA_FULL) ? PreferenceKey.ExtraStorageFullPopupRemember : PreferenceKey.ExtraStoragePopupRemember, false);
                editor.commit();
            }
            // Positive opens the extra storage subscription for both popups; subscribe and cancel
            // tracking are recorded only for QUOTA_FULL.
            if (buttonType.equals(PopupManager.ButtonType.POSITIVE)) {
                // - Positive: Open extra storage popup
                if (popupType.equals(PopupManager.PopupType.QUOTA_FULL)) {
                    TrackingManager.getInstance().trackStorageFullSubscribe();
                }
                startActivity(new Intent(DashboardActivity.this, ExtraStorageSubscriptionActivity.class));
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            } else if (popupType.equals(PopupManager.PopupType.QUOTA_FULL)) {
                TrackingManager.getInstance().trackStorageFullCancel();
            }
        }
    }

    /**
     * No action is taken when a popup appears.
     */
    @Override
    public void onDialogShow(PopupManager.PopupType popupType) {

    }

    /**
     * Chains the synchro opt-in after the merge alert, and clears the pending flag once the opt-in
     * itself closes.
     */
    @Override
    public void onDialogDismiss(PopupManager.PopupType popupType) {

        if (popupType.equals(PopupManager.PopupType.ACCOUNT_HAS_MERGE_ALERT)) {
            /*
             * Display optin popup if:
             * - User is not restricted
             * - Synchro popup not yet shown in session and first connection, or its validation is pending
             */
            if (!UserJourneyManager.getInstance().isUserRestricted()
                    && ((!PopupManager.getInstance().isShownInSession(PopupManager.PopupType.SYNCHRO_DIALOG) && preferences.getBoolean(PreferenceKey.FirstConnect, true)) || synchroPopValidated)) {

                // Marked before showing, so if the activity is recreated before the opt-in is
                // dismissed, the saved flag lets the next merge-alert dismissal show it again even
                // though FirstConnect is now false.
                synchroPopValidated = true;

                // First connection done => set to false
                PreferencesManager.PreferencesEditor editor = preferences.edit();
                editor.putBoolean(PreferenceKey.FirstConnect, false);
                editor.commit();

                // The third argument here is false, while the migration path in onShowControls
                // passes true.
                PopupManager.getInstance().showPopupWithArgs(DashboardActivity.this, PopupManager.PopupType.SYNCHRO_DIALOG, false, true, (String[]) null);
            }
        } else if (popupType.equals(PopupManager.PopupType.SYNCHRO_DIALOG)) {
            // Closing the opt-in ends the pending state whichever button was used.
            synchroPopValidated = false;
        }
    }

    /**
     * The flag saved here is read back in onCreate, while IntentChooser's saved state goes back
     * through restoreState.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("BUNDLE_SYNCHRO_POP_VALIDATION", synchroPopValidated);
        IntentChooser.getInstance().saveState(savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Reacts to events posted by background work, one branch per event type. Any exception thrown
     * inside, such as a failed cast of an unexpected extra, is caught and logged, so one bad
     * message leaves the screen running and skips only the rest of that branch.
     */
    @Override
    public void handleTopicMessage(TopicMessage message) {
        TopicPayload payload = message.getPayload();
        LOG.trace("onReceiveMessage", "Received message "+payload);
        try {
            if (payload.getType() == EventType.FILE_TRANSFER_CHECK_IS_DONE) {
                // Only a completion that arrives while onResume has deferred the controls runs
                // onShowControls; completions of checks started from onActivityResult only redraw
                // the tile.
                if (waitingForFileCheck) {
                    waitingForFileCheck = false;
                    LOG.info("onReceiveMessage", "File transfer check size is done : continue onResume activity ...");
                    onShowControls();
                }
                // Refresh transfer tile status
                updateTransferTile();
            } else if (payload.getType() == EventType.UPDATE_PATH_ERROR) {
                // Errors for other view modes are ignored; only the last-upload view is retried.
                if (((DownloadFolderDto) payload.getExtra()).getSyncMode() == ViewMode.LAST_UPLOAD) {
                    if (canRetryLastContent) {
                        LOG.warn("notify", "Error when updating last content view => retrying");
                        DebugUtils.showDebugToast("Error when updating last content view => retrying", 0, BuildEnvironment.PreProduction);
                        canRetryLastContent = false;
                        // One retry only: the flag is cleared before rerunning, so a second error
                        // falls to the else branch.
                        AsyncTaskManager.getInstance().execute(new AsyncCheckMyDiskFolder(DashboardActivity.this), AsyncTaskManager.TaskUniqueness.unique_keep_new);
                    } else {
                        LOG.error("notify", "Error when updating last content view. Not retry");
                        DebugUtils.showDebugToast("Error when updating last content view. Not retry", 0, BuildEnvironment.PreProduction);
                    }
                }
            } else if (payload.getType() == EventType.UPDATE_REMOTE_PATH_FINISHED) {
                if (((DownloadFolderDto) payload.getExtra()).getSyncMode() == ViewMode.LAST_UPLOAD) {
                    DebugUtils.showDebugToast("Update last content view OK", 0, BuildEnvironment.PreProduction);
                    //Update last content view
                    updateLastContent(false);
                    //Update offline last content view in background
                    AudioServiceManager.clearConnection().updateUniverseOfflinePlaylist(null, Universe.MY_DISK, ReturnSource.fromLastContent);
                }
            } else if (payload.getType() == EventType.THUMBNAIL_DOWNLOADED) {
                // Update thumbnails
                lastContentView.clearTiles();
            } else if (payload.getType() == EventType.SYNCHRO_STATUS_CHANGED) {
                // Synchro status changes also redraw the transfer tile along with the synchro
                // tile.
                updateSynchroTile();
                updateTransferTile();
            } else if (payload.getType() == EventType.REQUEST_MAGIC_ERROR) {
                LOG.debug("notify", "Receive REQUEST_MAGIC_ERROR");
                // Retries once after a resume that started the update, then only logs.
                if (canRetryApplications) {
                    LOG.warn("notify", "Error while getting applications list => retrying");
                    canRetryApplications = false;
                    AsyncTaskManager.getInstance().execute(new AsyncUpdateApplications(DashboardActivity.this), AsyncTaskManager.TaskUniqueness.unique_keep_new);
                } else {
                    LOG.error("notify", "Error while getting applications list. Not retry");
                }
            } else if (payload.getType() == EventType.SYNC_FILE_UPLOADED) {
                // A synced upload schedules a delayed dashboard reload as well as redrawing both
                // tiles.
                scheduleRefresh();
                updateSynchroTile();
                updateTransferTile();
            } else if (payload.getType() == EventType.CURRENT_FILE_TRANSFER_IS_DONE || payload.getType() == EventType.FILE_TRANSFER_IS_DONE) {
                FileTransferPayloadDto payloadDto = (FileTransferPayloadDto) payload.getExtra();
                // Only successful uploads schedule a reload; downloads, failures and a missing
                // extra just redraw the transfer tile.
                if (payloadDto != null && payloadDto.getAction() == TransferCategory.Upload && payloadDto.isSuccess()) {
                    scheduleRefresh();
                }
                // Refresh transfer tile status
                updateTransferTile();
            } else if (payload.getType() == EventType.CLIPBOARD_ACTION_IS_DONE) {
                // A finished clipboard action schedules the same delayed reload as an upload.
                scheduleRefresh();
            } else if (payload.getType() == EventType.FILE_TRANSFER_STATUS_CHANGED) {
                // The extra is optional and only used for logging; the tile is redrawn either way.
                if (payload.getExtra() != null) {
                    FileTransferStatusDao status = (FileTransferStatusDao) payload.getExtra();
                    LOG.trace("[notify] Receive FILE_TRANSFER_STATUS_CHANGED for synchro type "+status.getAction());
                } else {
                    LOG.trace("[notify] Receive FILE_TRANSFER_STATUS_CHANGED");
                }
                updateTransferTile();
            }
        } catch (Exception e) {
            LOG.error("notify", "Error with notification treatment", e);
        }
    }

    /**
     * Posts a DashboardLoadRunnable after the number of milliseconds in the
     * refreshTimerAfterUpload string resource, parsed as an int; a non-numeric value throws
     * NumberFormatException, which handleTopicMessage's catch absorbs. The no-argument Handler
     * binds to the calling thread's Looper, so the caller's thread must have one and the runnable
     * runs there.
     */
    private void scheduleRefresh() {
        int delay = Integer.parseInt(MyCo.getAppContext().getResources().getString(R.string.refreshTimerAfterUpload));
        new Handler().postDelayed(new DashboardLoadRunnable(DashboardActivity.this), delay);
    }

    /**
     * Queries the cache provider for the last uploaded files and binds the cursor to
     * lastContentView; browseFSecure becomes the backend-browse flag, true from
     * AsyncCheckMyDiskFolder and false after UPDATE_REMOTE_PATH_FINISHED.
     */
    private void updateLastContent(boolean browseFSecure) {
        LOG.debug("updateLastContent", "Update last content, browseFSecure=" + browseFSecure);

        // Prepare cursor loader
        Uri uri = CacheProvider.LAST_UPLOAD_URI;
        BrowseSettings browseSettings = new BrowseSettings();
        browseSettings.setSelectionType(NodeKind.File);
        browseSettings.setBrowseBackend(browseFSecure);
        browseSettings.setDownloadThumbnails(true);
        // Sort options for the LastContent view are folded into the same settings before they
        // become query arguments.
        SortManager.applyToCacheProvider(browseSettings, UniverseView.LastContent);
        // Projection, selection and sort order are null; every option travels as selection
        // arguments built by toParameters.
        final CursorLoader loader = new CursorLoader(this, uri, null, null, browseSettings.toParameters(), null);
        // Bind cursor
        Cursor cursor = loader.loadInBackground();
        lastContentView.bindCursor(cursor);
    }

    /**
     * Counterpart of onSaveInstanceState for the intent chooser; the synchro flag is restored in
     * onCreate instead.
     */
    @Override
    protected void restoreState(Bundle savedInstanceState) {
        IntentChooser.getInstance().restoreState(savedInstanceState, this);
    }

    /**
     * Handles a picked file for request code 1 with RESULT_OK: the data URI is parsed as media and
     * queued as a MyDisk upload into the CloudATrier special folder, then a transfer check starts.
     * Any failure on the way, including a null data intent caught as an exception, shows the
     * pickedMediaNotCached toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // See which child activity is calling us back.
        if (resultCode == RESULT_OK) {
            // Check intent
            if (requestCode == 1) {
                try {
                    // Get file URI
                    Uri uri = data.getData();
                    LOG.info("[onActivityResult] Uri = " + uri);
                    // Check that URI is not empty
                    if (uri != null && uri.toString().length() > 0) {

                        // Test file validity
                        MediaContent media = MediaContent.parse(this, uri);

                        // parse may return null; null and invalid media end in the same toast.
                        if (media != null && media.isValid()) {
                            // Get destination folder
                            FolderDao aTrierFolder = CacheManager.getInstance().getSpecialFolder(FolderType.CloudATrier);
                            String aTrierSubFolder = getString(R.string.dashboardUploadSubfolder);
                            // Create new FileTransferDao model
                            FileTransferDao fileTransfer = new FileTransferDao();
                            fileTransfer.setName(media.getName());
                            if (aTrierFolder != null) {
                                if (aTrierSubFolder != null) {
                                    // The subfolder string is appended with no separator, so any
                                    // separator has to be part of the dashboardUploadSubfolder
                                    // resource.
                                    fileTransfer.setDestination(aTrierFolder.getExternalId() + aTrierSubFolder);
                                } else {
                                    fileTransfer.setDestination(aTrierFolder.getExternalId());
                                }
                            }
                            fileTransfer.setAction(TransferCategory.Upload);
                            fileTransfer.setUniverse(Universe.MY_DISK);
                            fileTransfer.setUri(uri.toString());
                            fileTransfer.setSize(media.getSize());
                            fileTransfer.setFileType(MediaType.fromName(media.getMediaType()));
                            // Add file to transfer
                            FileTransferManager.getInstance().addFile(fileTransfer);

                            // waitingForFileCheck is not set here, so this check's completion
                            // message only redraws the transfer tile.
                            AsyncTaskManager.getInstance().execute(new FileTransferCheckTask(DashboardActivity.this, false), AsyncTaskManager.TaskUniqueness.unique_keep_new);
                        } else {
                            LOG.error("onActivityResult", "Unable to parse URI");
                            CloudUtils.showToastResource(R.string.pickedMediaNotCached, Toast.LENGTH_LONG);
                        }
                    } else {
                        LOG.error("onActivityResult", "URI is empty");
                        CloudUtils.showToastResource(R.string.pickedMediaNotCached, Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    LOG.error("onActivityResult", "Unable to add file", e);
                    CloudUtils.showToastResource(R.string.pickedMediaNotCached, Toast.LENGTH_LONG);
                }

            }
        }

    }

    /**
     * Click handler shared by the dashboard tiles; the view id picks the target screen and its
     * tracking event. When an intent is built it is started with a transition and this activity
     * finishes; permission requests and rejected clicks leave the dashboard in place.
     */
    public void dashboardTileViewOnClick(View view) {

        Intent intent = null;

        switch (view.getId()) {

            case R.id.tileMyCloud:
                // Open univers my cloud screen
                TrackingManager.getInstance().trackCloudClick(this);
                intent = new Intent(this, UniversFragmentActivity.class);
                intent.putExtra("BundleCurrentTab", "univers.treeViewCloud");
                // Needs the Root special folder in the cache; its id is passed as the folder to
                // open.
                intent.putExtra("BundleIdFolder", CacheManager.getInstance().getSpecialFolder(FolderType.Root).getId());
                break;

            case R.id.tileMyHub:
                TrackingManager.getInstance().trackHubClick(this);
                // Open univers my hub screen
                if (UserJourneyManager.getInstance().hasFsecureInfo()) {
                    // The hub tree opens only when hub info exists; otherwise the activation
                    // screen opens instead.
                    intent = new Intent(this, UniversFragmentActivity.class);
                    intent.putExtra("BundleCurrentTab", "univers.treeViewHub");
                    intent.putExtra("BundleIdFolder", CacheManager.getInstance().getSpecialFolder(FolderType.RootHub).getId());
                } else {
                    intent = new Intent(this, ActivateHubActivity.class);
                }
                break;

            case R.id.contentTile:
                // Open univers all my cloud screen
                TrackingManager.getInstance().trackAllMyCloudClick();
                intent = new Intent(this, UniversFragmentActivity.class);
                intent.putExtra("BundleIdFolder", CacheManager.getInstance().getSpecialFolder(FolderType.FlatView).getId());
                break;
            case R.id.addFileTile:
                // Open add file screen
                if (PermissionUtils.hasAllPermissions(this, PermissionUtils.storageAccessPermissions)) {
                    // With storage permissions already held, the add flow starts at once;
                    // otherwise it starts from onRequestPermissionsResult with code 7 when every
                    // permission is granted.
                    addFile();
                } else {
                    PermissionUtils.requestPermissions(this, PermissionUtils.storageAccessPermissions,
                            7);
                }
                break;

            case R.id.synchroTile:
                // Disable synchro button if user is restricted
                if (UserJourneyManager.getInstance().isUserRestricted()) {
                    CloudUtils.showToastMessage(getString(R.string.restrictedLimitation), Toast.LENGTH_LONG);
                    return;
                }
                // Open synchro screen and tracking
                if (SynchroParamsManager.getInstance().isGlobalActivated()) {
                    // The branches below only choose a tracking event; SyncActivity opens in every
                    // case that reaches the end of this block.
                    SynchroStatus status = SynchroStatusManager.getInstance().getGlobalStatus();
                    if (status != null) {
                        if (status.getSynchroState() == SyncStatus.InProgress) {
                            TrackingManager.getInstance().trackSyncInProgress();
                        } else if (status.getSynchroState() == SyncStatus.Success) {
                            // The synchroNotificationMoreThanDaysValue string resource is parsed
                            // as the day limit; a gap of at least that many days between now and
                            // the last sync end is tracked as no sync since.
                            int limitDays = Integer.parseInt(getString(R.string.synchroNotificationMoreThanDaysValue));
                            if (DateDiffUtils.daysBetween(new Date(), status.getDateSynchroEnd()) >= limitDays) {
                                TrackingManager.getInstance().trackNoSyncSince();
                            } else {
                                TrackingManager.getInstance().trackLastSyncDone();
                            }
                        } else if (status.getSynchroState() != SyncStatus.Unknown) {
                            // Any state other than InProgress, Success and Unknown is tracked by
                            // failure cause; NetworkNeeded and NetworkInterrupted share one event
                            // and unlisted causes fall to the default event.
                            switch (status.getFailureCause()) {
                                case Unknown:
                                    TrackingManager.getInstance().trackSyncStoppedOther();
                                    break;
                                case BetterNetworkNeeded:
                                    TrackingManager.getInstance().trackSyncLimitation();
                                    break;
                                case CancelByUser:
                                    TrackingManager.getInstance().trackSyncStoppedByUser();
                                    break;
                                case NetworkNeeded:
                                case NetworkInterrupted:
                                    TrackingManager.getInstance().trackSyncNo3G();
                                    break;
                                case WifiNeeded:
                                    TrackingManager.getInstance().trackSyncNoWifi();
                                    break;
                                default:
                                    TrackingManager.getInstance().trackSyncStoppedNetwork();
                                    break;
                            }
                        } else {
                            // Unknown state is tracked as inactive, the same as a sync that is not
                            // globally activated.
                            TrackingManager.getInstance().trackInactiveSync();
                        }
                    }
                } else {
                    TrackingManager.getInstance().trackInactiveSync();
                }
                intent = new Intent(this, SyncActivity.class);
                break;
            case R.id.offlineFilesTile:
                // Open offline files screen and tracking
                TrackingManager.getInstance().trackOfflineClick();
                intent = new Intent(this, OfflineActivity.class);
                break;
            case R.id.transferTile:
                // Open transfer center screen and tracking
                TrackingManager.getInstance().trackTransferClick();
                // Permission matters only when at least one transfer exists; with none, or no
                // status, the transfer center opens directly.
                FileTransferStatusDao transferStatus = SyncStatusManager.getInstance().getGlobalStatus();

                if (transferStatus != null && transferStatus.getTotal() > 0) {

                    // Without read access no intent is built here; onRequestPermissionsResult with
                    // code 1 then opens the transfer center whether or not access was granted.
                    if (PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        intent = new Intent(this, TransferCenterActivity.class);
                    } else {
                        PermissionUtils.requestPermissions(this, PermissionUtils.storagePermissions,
                                1);
                    }

                } else {
                    intent = new Intent(this, TransferCenterActivity.class);
                }
                break;

            case R.id.assistanceTile:
                // Open assistance screen and tracking
                TrackingManager.getInstance().resetAssistance();
                intent = new Intent(this, AssistanceActivity.class);
                break;

            case R.id.settingsTile:
                // Open settings screen and tracking
                TrackingManager.getInstance().trackSettingsClick();
                intent = new Intent(this, SettingsActivity.class);
                break;

            case R.id.accountTile:
                // Open account information screen and tracking
                intent = new Intent(this, AccountInformationActivity.class);
                TrackingManager.getInstance().trackCredentialsClick();
                break;

            default: // Last content
                // Open one file view
                DashboardTileView imageView = (DashboardTileView) view;
                FileDto fileDto = imageView.getFileDto();
                // A tile without a file shows a generic error toast and no intent is built, so the
                // dashboard stays open.
                if (fileDto != null) {
                    TrackingManager.getInstance().trackPreview(imageView.getBadgeCount());
                    intent = new Intent(this, OneFileViewActivity.class);
                    intent.putExtra("BundleFromSearch", false);
                    intent.putExtra("BundleOrigin", ReturnSource.fromLastContent);
                    intent.putExtra("BundleCurrentFileID", fileDto.getId());
                    intent.putExtra("BundleDataSourceType", ItemOrigin.MyCo);
                    intent.putExtra("BundleUniverse", Universe.MY_DISK);
                } else {
                    CloudUtils.showToastResource(R.string.anErrorHasOccuredMessage, Toast.LENGTH_SHORT);
                }
                break;
        }

        // Launch the proper activity and close this activity
        if (intent != null) {
            // Reached only when one of the branches built an intent.
            startActivity(intent);
            // The transfer tile slides in from the bottom with no exit animation; every other
            // screen uses the horizontal push.
            if (view.getId() == R.id.transferTile) {
                // Disappearing by the bottom ONLY for the transfer tile
                overridePendingTransition(R.anim.push_up_in, R.anim.none);
            } else {
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
            // The dashboard finishes after every screen it launches from a tile.
            finish();
        }
    }

    /**
     * Starts the upload-folder task after three checks in order: read-only state, network
     * availability, restricted user; each failed check shows its own toast and starts nothing, and
     * the add-menu tracking fires only once the read-only check passes.
     */
    private void addFile() {
        if (UserJourneyManager.getInstance().isReadOnly(false)) {
            // User is in a read only state
            CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);
        } else {
            TrackingManager.getInstance().trackAddMenu();

            // Check if network is available
            if (!NetworkHelper.isNetworkAvailable()) {
                CloudUtils.showToastMessage(getString(R.string.unavailableFunctionMessage), Toast.LENGTH_LONG);
            } else if (UserJourneyManager.getInstance().isUserRestricted()) {
                CloudUtils.showToastMessage(getString(R.string.restrictedLimitation), Toast.LENGTH_LONG);
            } else {

                // Add file task
                DashboardUploadFolderTask task = new DashboardUploadFolderTask(this, this);

                // Uses unique_keep_old, the same policy as AsyncCheckLogin, while the other
                // dashboard tasks use unique_keep_new.
                AsyncTaskManager.getInstance().execute(task, AsyncTaskManager.TaskUniqueness.unique_keep_old);
            }
        }
    }

    /**
     * Fills the offline tile with the first offline file read from the local cache only: backend
     * browsing, thumbnails and pagination are off and the limit is one row.
     */
    private void updateOfflineTile() {

        // Prepare cursor loader
        Uri uri = CacheProvider.LIST_OFFLINE_URI;
        BrowseSettings browseSettings = new BrowseSettings();
        browseSettings.setSelectionType(NodeKind.File);
        // The current action id is passed only when an action is on the stack.
        if (ActionStackManager.getInstance().getCurrentAction() != null) {
            browseSettings.setIdAction(ActionStackManager.getInstance().getCurrentAction().getId());
        }
        browseSettings.setBrowseLocal(true);
        browseSettings.setBrowseBackend(false);
        browseSettings.setDownloadThumbnails(false);
        browseSettings.setHavePagination(false);
        browseSettings.setResetPagination(false);
        browseSettings.setLimit(1);
        SortManager.applyToCacheProvider(browseSettings, UniverseView.Offline);
        final CursorLoader loader = new CursorLoader(this, uri, null, null, browseSettings.toParameters(), null);

        // Get cursor
        Cursor cursor = loader.loadInBackground();
        if (cursor != null) {
            // Only a single row fills the tile; an empty result leaves whatever the tile already
            // showed.
            if (cursor.getCount() == 1) {
                // Set tile content
                cursor.moveToFirst();
                DashboardTileView offlineTile = (DashboardTileView) findViewById(R.id.offlineFilesTile);
                offlineTile.setFileModeVisible(false);
                // FileDto reads the current row before the cursor is closed below.
                offlineTile.setFileDto(new FileDto(cursor));
                offlineTile.setGradientFilter(true);
            }
            // Closed on both the filled and the empty path.
            cursor.close();
        }
    }

    /**
     * Shows the progress indicator only while the global synchro state is InProgress; every other
     * state hides it.
     */
    private void updateSynchroTile() {
        SynchroStatus status = SynchroStatusManager.getInstance().getStatus(SyncScope.Global);
        LOG.trace("updateSynchroStatus", "Status : " + status);
        DashboardTileView view = (DashboardTileView) findViewById(R.id.synchroTile);
        if (status.getSynchroState() == SyncStatus.InProgress) {
            view.setProgressVisible(true);
        } else {
            view.setProgressVisible(false);
        }
    }

    /**
     * Shows a progress title only when transfers remain and the global state is InProgress or
     * Waiting; otherwise the plain title returns and progress is hidden.
     */
    private void updateTransferTile() {
        FileTransferStatusDao s = SyncStatusManager.getInstance().getGlobalStatus();
        LOG.trace("updateTransferStatus", "Status : " + s);
        // Remaining count is total minus failed minus succeeded; e.g. total 10, failed 2 and
        // succeeded 3 give 5 files still to transfer.
        int nbTotalOfFiles = s.getTotal() - s.getFailed() - s.getSucceeded();
        DashboardTileView view = (DashboardTileView) findViewById(R.id.transferTile);
        if ((s.getState() == SyncStatus.InProgress || s.getState() == SyncStatus.Waiting) && nbTotalOfFiles > 0) {
            view.setProgressVisible(true);
            // The count is passed both to choose the plural form and as the format argument.
            view.setTitle(MyCo.getAppContext().getResources().getQuantityString(R.plurals.dashboardTransferCenterStatusInProgress, nbTotalOfFiles, nbTotalOfFiles));
        } else {
            view.setTitle(MyCo.getAppContext().getString(R.string.dashboardTransferCenter));
            view.setProgressVisible(false);
        }
    }

    /**
     *
     * Update option button label and state according to user status
     */
    private void updateOptionButton() {
        // Builds the option button's target and label, sets its visibility and attaches a
        // DashboardNavigateListener carrying both flags and the target intent.
        Intent intent;
        Button optionButton = (Button) findViewById(R.id.optionButton);
        AccountInfo.EligibilityStatus status = UserJourneyManager.getInstance().getSubscriptionState();
        // Written by AsyncRefreshQuota after a quota refresh; false until one has stored it.
        boolean isMoreStorage = preferences.getBoolean(PreferenceKey.isMoreStorage, false);
        if (optionButton != null) {
            boolean isRestrictedOffer;
            // Restricted users eligible for subscription get the premium option offer; everyone
            // else gets the extra storage offer.
            if (status == AccountInfo.EligibilityStatus.ELIGIBLE && UserJourneyManager.getInstance().isUserRestricted()) {
                intent = new Intent(DashboardActivity.this, PremiumOptionSubscriptionActivity.class);
                intent.putExtra("FROM_SETTINGS", true);
                optionButton.setText(MyCo.getAppContext().getString(R.string.extraStorageRestrictedSettingDashboard));
                isRestrictedOffer = true;
            } else {
                optionButton.setText(MyCo.getAppContext().getString(R.string.extraStorageSubscribeSettingDashboard));
                intent = new Intent(DashboardActivity.this, ExtraStorageSubscriptionActivity.class);
                isRestrictedOffer = false;
            }
            // Visible when the stored quota flag or the restricted offer applies and there is no
            // hub folder; e.g. a restricted eligible user without a hub sees it even when
            // isMoreStorage is false.
            if ((isMoreStorage || isRestrictedOffer) && !UserJourneyManager.getInstance().hasHubFolder()) {
                optionButton.setVisibility(View.VISIBLE);
            } else {
                optionButton.setVisibility(View.GONE);
            }
            optionButton.setOnClickListener(new DashboardNavigateListener(this, isMoreStorage, isRestrictedOffer, intent));
        }

        // The last-content panel's own option button follows only the hub folder rule.
        if (lastContentView != null && ! UserJourneyManager.getInstance().hasHubFolder()) {
            lastContentView.setOptionButtonVisible(true);
        } else {
            lastContentView.setOptionButtonVisible(false);
        }
    }

    /**
     * Code 7 comes from the add-file tile and code 1 from the transfer tile; other codes go to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 7) {

            if (PermissionUtils.allGranted(grantResults)) {
                addFile();
            } else {
                //permission denied
                Toast.makeText(this, getResources().getString(R.string.add_file_permission_needed), Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == 1) {

            // Denial only shows a toast; the transfer center opens in both cases, with the same
            // bottom animation and finish as a direct tile click.
            if (!PermissionUtils.allGranted(grantResults)) {
                // storage permission is needed to display the thumbnails
                Toast.makeText(this, getResources().getString(R.string.storage_permission_needed_thumbnails), Toast.LENGTH_SHORT).show();
            }
            Intent intent = new Intent(this, TransferCenterActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.push_up_in, R.anim.none);

            finish();

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Async task to refresh account quota
     */
    class AsyncRefreshQuota extends ActivityTask<Void, Void, Boolean> {

        /**
         * Async task constructor with host activity
         *
         * @param act
         *            : Host activity
         */
        public AsyncRefreshQuota(Activity act) {
            super(act);
        }

        /**
         * Returns true here, as AsyncCheckMyDiskFolder does, while the login and application tasks
         * return false.
         */
        @Override
        public boolean isCancellable() {
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Redraws the space bar from the values already stored, so older figures show while
            // the request runs.
            if (lastContentView != null) {
                lastContentView.updateSpaceUsed();
            }
        }

        /**
         * Returns true only when the network is available and the request completes without
         * MediationBaseException; the values are committed before true is returned.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = false;
            // Check network connectivity & activity instance
            if (DashboardActivity.this != null && NetworkHelper.isNetworkAvailable()) {
                try {
                    // Get user information from web service
                    UserInformationsDto userInformations = (UserInformationsDto) new GetUserInformationRequest().execute();
                    // Save information in preferences
                    PreferencesManager.PreferencesEditor editor = preferences.edit();
                    // Max and used space are stored as longs and read back by handleResult;
                    // exceptions other than MediationBaseException are not caught here.
                    editor.putLong(PreferenceKey.AccountSpaceMax, userInformations.getMaxSpace());
                    editor.putLong(PreferenceKey.AccountSpaceUsed, userInformations.getUsedSpace());
                    editor.putString(PreferenceKey.UserEmail, userInformations.getEmail());
                    editor.commit();
                    result = true;
                } catch (MediationBaseException e) {
                    LOG.error("doInBackground", "", e);
                    result = false;
                }
            } else {
                result = false;
            }

            return result;
        }

        /**
         * Acts only on a true result: reads back the stored values, requires both to be above
         * zero, picks QUOTA_FULL when used reaches max or QUOTA_LIMIT when usage exceeds the
         * warning percentage, each only if the user journey allows that popup, then stores
         * isMoreStorage, redraws the option button and shows the popup.
         */
        @Override
        protected void handleResult(Boolean result) {
            // Check result
            if (result != null && result) {

                AccountInfo.EligibilityStatus extraStatus = UserJourneyManager.getInstance().getExtraStorageState();
                // Warning threshold as a whole percentage from an integer resource.
                long percentWarning = DashboardActivity.this.getResources().getInteger(R.integer.warningQuotaPopupThreshold);
                // Get storage information
                if (preferences.contains(PreferenceKey.AccountSpaceMax) && preferences.contains(PreferenceKey.AccountSpaceUsed)) {
                    // Defaults of -1 fail the check below, so missing values skip all quota logic.
                    long maxSpace = preferences.getLong(PreferenceKey.AccountSpaceMax, -1);
                    long usedSpace = preferences.getLong(PreferenceKey.AccountSpaceUsed, -1);

                    // A used space of 0 also skips it, leaving the isMoreStorage preference as it
                    // was.
                    if (maxSpace > 0 && usedSpace > 0) {
                        PopupManager.PopupType popupType = null;
                        boolean isMoreStorage = false;

                        // A full quota always sets the flag, even when its popup is not allowed.
                        if (usedSpace >= maxSpace) {
                            isMoreStorage = true;
                            if (UserJourneyManager.getInstance().shouldShowExtraStoragePopup(true)) {
                                TrackingManager.getInstance().trackStorageFullWarning(DashboardActivity.this);
                                popupType = PopupManager.PopupType.QUOTA_FULL;
                                UserJourneyManager.getInstance().markExtraStorageDisplayed(true);
                            }
                        } else {
                            // Integer division truncates before the comparison: with max 1000 and
                            // threshold 80, used 850 gives 85 and sets the flag, while used 809
                            // gives 80 and does not, since the test is strictly greater.
                            isMoreStorage = usedSpace * 100 / maxSpace > percentWarning;
                            if (isMoreStorage) {
                                if (UserJourneyManager.getInstance().shouldShowExtraStoragePopup(false)) {
                                    TrackingManager.getInstance().trackStorageWarning80(DashboardActivity.this);
                                    popupType = PopupManager.PopupType.QUOTA_LIMIT;
                                    UserJourneyManager.getInstance().markExtraStorageDisplayed(false);
                                }
                            }
                        }

                        // The flag survives only for users eligible for extra storage who are not
                        // restricted; e.g. a full quota for a restricted user stores false.
                        isMoreStorage = isMoreStorage && extraStatus == AccountInfo.EligibilityStatus.ELIGIBLE && !UserJourneyManager.getInstance().isUserRestricted();

                        PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();
                        if (isMoreStorage) {
                            editor.putBoolean(PreferenceKey.isMoreStorage, true);
                        } else {
                            editor.putBoolean(PreferenceKey.isMoreStorage, false);
                        }
                        editor.commit();
                        // Redraws the option button from the value just committed.
                        updateOptionButton();

                        // Show quota popup
                        if (popupType != null) {
                            // At most one popup, since QUOTA_FULL and QUOTA_LIMIT come from
                            // exclusive branches; the answer is handled in onDialogButton.
                            PopupManager.getInstance().showPopup(DashboardActivity.this, popupType);
                        }
                    }
                }
                // Redraws the space bar with the refreshed values.
                if (lastContentView != null) {
                    lastContentView.updateSpaceUsed();
                }
            }
        }
    }

    /**
     * Checks that a login is stored; for an empty login, debug builds log the stored values and
     * throw IllegalStateException, and other builds log out with RedirectError.LoginLost.
     */
    public class AsyncCheckLogin extends ActivityTask<Void,Void,Boolean> {


        public AsyncCheckLogin(Activity act) {
            super(act);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String userLogin = PreferencesManager.getInstance().getString(PreferenceKey.UserLogin, "");
            // Whitespace-only logins count as empty because the value is trimmed first.
            if (userLogin.trim().equals("")) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        protected void handleResult(Boolean isLoginAvailable) {
            if (!isLoginAvailable) {
                // Debug builds fail loudly instead of logging out, after logging login, previous
                // login, storage base path and session state.
                if (DebugUtils.getDebugMode() == BuildEnvironment.Debug) {
                    String login = PreferencesManager.getInstance().getString(PreferenceKey.UserLogin, "null");
                    String loginPrevious = PreferencesManager.getInstance().getString(PreferenceKey.UserLoginPrevious, "null");
                    String root = StorageUtils.getBasePath(MyCo.getAppContext());
                    boolean loggedIn = SessionManager.getInstance().isUserLogged();
                    LOG.error("AsyncCheckUserLogin.internalOnPostExecute", "The login is empty. User:" + login + " previousUser:" + loginPrevious
                            + " diskHelperPath:" + root + " isLogged:" + loggedIn);
                    throw new IllegalStateException();
                } else {
                    LOG.error("AsyncCheckUserLogin.internalOnPostExecute", "The login is not available. Do logout.");
                    SessionManager.getInstance().logout(RedirectError.LoginLost);
                }
            }
        }

        @Override
        public boolean isCancellable() {
            return false;
        }
    }

    /**
     * Reloads the applications list: after preloadCache succeeds, the magic description is read
     * and the first file of each archive whose path contains Android/Applications is parsed; true
     * means a list was parsed.
     */
    public class AsyncUpdateApplications extends ActivityTask<Void,Void,Boolean>{


        public AsyncUpdateApplications(Activity act) {
            super(act);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            ApplicationsDOM.applications apps = null;
            try {
                // A false preload ends the task with false before any parsing.
                if (!CloudContentLoader.preloadCache()) {
                    LOG.info("[doInBackground] : Application list is not updated or an error has occured");
                    return result;
                } else {
                    LOG.info("[doInBackground] : update application list");
                    CloudContentLoader loader = new CloudContentLoader();
                    MagicDOM.magic magic = loader.getMagic();
                    if (magic == null) {
                        return result;
                    }
                    // The loop does not stop at a match, so with several matching archives the
                    // last one's first file wins.
                    for (MagicDOM.archive archive : magic.archive) {
                        if (archive.path.contains("Android/Applications")) {
                            // Matching archives with no files are skipped.
                            if (archive.file.size() > 0) {
                                apps = loader.getApplications(archive.file.get(0).__content);
                            }
                        }
                    }
                    // Load applications list
                    if (apps != null) {
                        // The parsed list is not kept here; only whether it exists decides the
                        // result.
                        result = true;
                    } else {
                        result = false;
                        LOG.error("[doInBackground] : Application list is null");
                    }
                }

            } catch (Exception e) {
                // Any exception yields false, logged as a warning.
                LOG.warn("[doInBackground] Error while updating magic", e);
            }
            return result;
        }

        /**
         * Nothing follows on either result; retries happen only through REQUEST_MAGIC_ERROR
         * messages.
         */
        @Override
        protected void handleResult(Boolean isApplicationListUpdated) {
            if (!isApplicationListUpdated) {
                // Nothing to do
            }
        }

        @Override
        public boolean isCancellable() {
            return false;
        }
    }

    class AsyncCheckMyDiskFolder extends ActivityTask<Void, Void, Boolean> {


        /**
         * Async task constructor with host activity
         *
         * @param act Host activity
         */
        public AsyncCheckMyDiskFolder(Activity act) {
            super(act);
        }

        @Override
        public boolean isCancellable() {
            return true;
        }

        /**
         * Empty body, so nothing runs before the background step.
         */
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Success means the cache can resolve the MyDisk root folder; the folder itself is not
            // kept.
            FolderDto folder = CacheManager.getInstance().getRootFolder(Universe.MY_DISK);
            if (folder == null) {
                LOG.error("doInBackground", "Unable to get ID folder of MyDisk");
            }
            return folder != null;
        }

        /**
         * Loads the last-content panel with backend browsing only after a successful root check; a
         * failure loads nothing and starts no retry from here, and errors from the load are caught
         * and logged as warnings.
         */
        @Override
        protected void handleResult(Boolean myDiskRootFolderOk) {
            LOG.error("onPostExecute", "result:" + myDiskRootFolderOk);
            // The null check covers a missing result before it is unboxed.
            if (myDiskRootFolderOk != null && myDiskRootFolderOk) {
                try {
                    LOG.error("onPostExecute", "try updateLastContent");
                    updateLastContent(true);
                } catch (Exception e) {
                    LOG.warn("onPostExecute", "Error on updateLastContent", e);
                }
            }
        }
    }


}
