/*
 * Shows one row per synchronization category (photos, videos, contacts, calendar, and SMS when the
 * device can send SMS), each combining stored settings with the latest sync status, and opens a
 * per-category settings screen once that row's permissions are held. On creation it can start a
 * sync requested through intent extras. On every resume it rebuilds the list and, until the
 * phone-state permission request has been answered, loads contact, calendar and SMS preferences
 * through SyncPrefsLoadTask, which rebuilds the list again when done. The itemsByType map filled
 * by displayListView is shared with applyStatus and onRequestPermissionsResult, so both rely on
 * displayListView having run first.
 */
package com.orange.fr.cloudorange.common.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.dao.SynchroStatus;
import com.orange.fr.cloudorange.common.dto.SyncSettingsDto;
import com.orange.fr.cloudorange.common.dto.ViewHolder;
import com.orange.fr.cloudorange.common.login.ActivityTask;
import com.orange.fr.cloudorange.common.model.DeepLinkTarget;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TransferError;
import com.orange.fr.cloudorange.common.services.manager.SyncServiceManager;
import com.orange.fr.cloudorange.common.services.sync.engine.CalendarSyncManager;
import com.orange.fr.cloudorange.common.services.sync.engine.ContactSyncManager;
import com.orange.fr.cloudorange.common.services.sync.engine.SmsSyncController;
import com.orange.fr.cloudorange.common.services.sync.engine.SyncException;
import com.orange.fr.cloudorange.common.services.sync.engine.SynchroParamsManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.RoamingDetector;
import com.orange.fr.cloudorange.common.support.SynchroStatusManager;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.DeviceInfo;
import com.orange.fr.cloudorange.common.utilities.PermissionUtils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Provides possibility for the user to launch a synchronization of a types of
 * content.
 *
 */
public class SyncActivity extends BaseDeepLinkActivity {

    /**
     * Log6 logger instance.
     */
    private static final AppLogger LOG = AppLogger.forClass(SyncActivity.class);
    
    /** Whether the phone state permission request has been answered. */
    private boolean phoneStatePermissionHandled = false;

    /**
     * List of SyncItem.
     */
    private List<BaseSyncItem> syncItems;

    /**
     * Map items to their type.
     */
    private Map<SyncScope, SyncItemView> itemsByType;

    /**
     * Synchronization item list.
     */
    private ListView listView;

    /**
     * TextView to display the user Id.
     */
    private TextView accountLabel;

    /**
     * State of the status with globals details.
     */
    private TextView syncStatusLabel;

    /** The pim mode. */
    private static int phonePimMode = -1;

    /** Whether contact permissions have been requested. */
    boolean contactPrefsLoaded = false;
    
    /** Whether calendar permissions have been requested. */
    boolean calendarPrefsLoaded = false;
    
    /** Whether SMS permissions have been requested. */
    boolean smsPrefsLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs the base deep-link setup with the Synchro target; the layout, title and header are
        // set up on this activity afterwards.
        super.onDeepLinkCreate(savedInstanceState, DeepLinkTarget.Synchro);

        // Specific View
        setContentView(R.layout.activity_listview);
        setTitle(getString(R.string.synchroParamTitle));

        // Get bundle info
        if (getIntent().getBooleanExtra("start_synchro_on_create", false)) {
            // The start_synchro_on_create extra asks for a sync to start as the screen opens;
            // start_synchro_type must then hold the exact name of a SyncScope constant.
            LOG.info("We found the START_SYNCHRO_ON_CREATE extra => Launching a new sync.");
            // Enum.valueOf throws IllegalArgumentException for a name that matches no SyncScope
            // constant and NullPointerException when the type extra is absent, so a caller that
            // sets the boolean extra must also set the type.
            SyncScope type = SyncScope.valueOf(getIntent().getStringExtra("start_synchro_type"));

            // Do not sync if the type is Calendar and the choice to synchronize is deactivated.
            if (type == SyncScope.Calendar && !CalendarSyncManager.getInstance().isSyncAllowed()) {
                // Calendar and contact syncs are skipped here when their sync managers report that
                // sync is not allowed; the screen still opens and only a warning is logged.
                LOG.warn("onCreate", "Sync calendars but sync is not authorized");
            } else if (type == SyncScope.Contact && !ContactSyncManager.getInstance().isSyncAllowed()) {
                LOG.warn("onCreate", "Sync contacts but sync is not authorized");
            } else {
                // All other scopes, and calendar or contact when allowed, start at once through a
                // freshly cleared service connection.
                SyncServiceManager.clearConnection().startSynchro(type, true);
            }
        } else {
            // Without the start extra, the cleared connection receives stopIfIdle instead of a
            // start call.
            SyncServiceManager.clearConnection().stopIfIdle();
        }

        // List View
        listView = (ListView) findViewById(R.id.listview);

        // Header
        accountLabel = (TextView) findViewById(R.id.txtViewLoginAccount);
        // Both header labels are forced to VISIBLE whatever their state in the layout.
        accountLabel.setVisibility(View.VISIBLE);
        syncStatusLabel = (TextView) findViewById(R.id.titleSyncStatusId);
        syncStatusLabel.setVisibility(View.VISIBLE);

        // When no login is stored, the placeholder "???" is passed to formatNumber instead.
        final String userLogin =
                PreferencesManager.getInstance().getString(PreferenceKey.UserLogin, "???");
        accountLabel.setText(CloudUtils.formatNumber(userLogin));

        // Writes the PIM mode preference through the static helper, which acts only while the
        // static field still holds -1.
        initPhonePimMode(this);

        // Smartphones are locked to portrait; other devices keep the default orientation handling.
        if (DeviceInfo.isSmartphone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        configureActionBarDefault();
    }

    /**
     * Nothing is restored from the bundle: the list and its statuses are rebuilt from the managers
     * in each onResume.
     */
    @Override
    protected void restoreState(Bundle savedInstanceState) {

    }

    /**
     * A refresh request closes this screen, and false is returned.
     */
    @Override
    protected boolean onRefresh() {
        // close this activity
        finish();
        return false;
    }

    /**
     * When the base class allows going back, the dashboard is opened with a left-push animation
     * and this screen is finished; false is returned in both cases.
     */
    @Override
    public boolean canGoBack() {
        if (super.canGoBack()) {
            // return to the dashboard activity
            startActivity(new Intent(this, DashboardActivity.class));
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            finish();
        }
        return false;
    }

    @Override
    public void handleTopicMessage(TopicMessage topicMessage) {
        // The payload is wrapped in a SyncStatusRunnable bound to this activity and run on the UI
        // thread, the only thread where list views and adapters may be changed.
        TopicPayload payload = topicMessage.getPayload();
        runOnUiThread(new SyncStatusRunnable(this, payload));
    }

    /**
     * Initializes the personal information manager preference.
     *
     * @param context Application's context
     */
    public static void initPhonePimMode(Context context) {
        // Stores the static phonePimMode under PhonePimMode only while that field holds -1, the
        // value it starts with; the value written is the field itself.
        if (phonePimMode == -1) {
            final PreferencesManager.PreferencesEditor prefsEditor = PreferencesManager.getInstance().edit();
            prefsEditor.putInt(PreferenceKey.PhonePimMode, phonePimMode);
            prefsEditor.commit();
        }
    }

    @Override
    public void onResume() {
        // Tracking is sent on every resume, before any list or permission work.
        TrackingManager.getInstance().trackSynch(this);
        
        // The list is built first from the current managers so rows appear at once;
        // SyncPrefsLoadTask rebuilds it again after preferences are loaded.
        displayListView();
        
        // load the synchronization preferences.
        if (!phoneStatePermissionHandled) {
            // Preferences are loaded only when READ_PHONE_STATE is held. Once request code 5 has
            // been answered, this whole block is skipped for the rest of this activity instance,
            // whether the answer was a grant or a denial.
            if (PermissionUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
                SyncPrefsLoadTask loadTask = new SyncPrefsLoadTask(this);
                // unique_keep_old is the uniqueness policy passed to AsyncTaskManager; the grant
                // path in onRequestPermissionsResult submits the same task with the same policy.
                AsyncTaskManager.getInstance().execute(loadTask, AsyncTaskManager.TaskUniqueness.unique_keep_old);
            } else {
                // Request code 5 is handled in onRequestPermissionsResult, which starts the same
                // load task on a grant.
                PermissionUtils.requestPermissions(this, PermissionUtils.phonePermissions, 5);
            }
        }

        // The base onResume runs only after the list and permission logic above.
        super.onResume();
    }

    /**
     * Rebuilds both the item list and the scope map from scratch and installs a new adapter, so a
     * SyncItemView kept from an earlier call is no longer reachable through itemsByType. Rows
     * appear in a fixed order: photos, videos, contacts, calendar, then SMS when present. Each row
     * pairs settings with defaults from SynchroParamsManager, an intent for its settings activity
     * and a status snapshot from getSyncStatus.
     */
    private void displayListView() {
        LOG.debug("[displayListView] Update display");
        // Create item list
        syncItems = new LinkedList<SyncActivity.BaseSyncItem>();
        itemsByType = new HashMap<SyncScope, SyncActivity.SyncItemView>();

        // Photos

        Intent intent = new Intent(this, SyncParamPhotoActivity.class);
        new Bundle();
        SyncSettingsDto info = SynchroParamsManager.getInstance().getItemParameterWithDefaults(SyncScope.Photo);
        intent = new Intent(this, SyncParamPhotoActivity.class);
        ViewHolder photoStatus = getSyncStatus(SyncScope.Photo);
        // Each item is added both to the list for display and to itemsByType for later lookups by
        // scope.
        SyncItemView photo = new SyncItemView(this, info, intent, photoStatus);
        syncItems.add(photo);
        itemsByType.put(SyncScope.Photo, photo);

        // Videos
        intent = new Intent(this, SyncParamVideoActivity.class);
        ViewHolder videoStatus = getSyncStatus(SyncScope.Video);
        info = SynchroParamsManager.getInstance().getItemParameterWithDefaults(SyncScope.Video);
        photo = new SyncItemView(this, info, intent, videoStatus);
        syncItems.add(photo);
        itemsByType.put(SyncScope.Video, photo);

        // Contacts
        ViewHolder contactStatus = getSyncStatus(SyncScope.Contact);
        intent = new Intent(this, SyncParamContactActivity.class);
        info = SynchroParamsManager.getInstance().getItemParameterWithDefaults(SyncScope.Contact);
        photo = new SyncItemView(this, info, intent, contactStatus);
        syncItems.add(photo);
        itemsByType.put(SyncScope.Contact, photo);

        // My diary
        ViewHolder calendarStatus = getSyncStatus(SyncScope.Calendar);
        intent = new Intent(this, SyncParamCalendarActivity.class);
        info = SynchroParamsManager.getInstance().getItemParameterWithDefaults(SyncScope.Calendar);
        photo = new SyncItemView(this, info, intent, calendarStatus);
        syncItems.add(photo);
        itemsByType.put(SyncScope.Calendar, photo);

        // Store the SMS entry only if the device can send SMS
        if (RoamingDetector.canSendSms()) {
            // Sms
            ViewHolder photoStatustMessage = getSyncStatus(SyncScope.Sms);
            intent = new Intent(this, SyncParamSmsActivity.class);
            info = SynchroParamsManager.getInstance().getItemParameterWithDefaults(SyncScope.Sms);
            photo = new SyncItemView(this, info, intent, photoStatustMessage);
            syncItems.add(photo);
            // Without SMS support the map has no Sms key, so status updates and request code 4
            // results for SMS find no item to change.
            itemsByType.put(SyncScope.Sms, photo);
        }

        // The new adapter wraps the list just built and keeps that same list reference.
        listView.setAdapter(new SyncItemAdapter(syncItems));
    }

    /**
     * Returns the SynchroStatus of the specified SyncScope.
     *
     * @param scope the SyncScope concerned by the SynchroStatus
     * @return ViewHolder the View holder containing the SynchroStatus.
     */
    private ViewHolder getSyncStatus(SyncScope scope) {
        // Each call takes the current status from SynchroStatusManager and wraps it in a new
        // ViewHolder whose views are bound only later, in bindStatusView.
        final SynchroStatus synchroStatus =
                SynchroStatusManager.getInstance().getStatus(scope);

        return new ViewHolder(synchroStatus);
    }

    /**
     * Updates the status of synchronization of the list of items.
     */
    void applyStatus(SynchroStatus status) {
        // A null status is only logged; no row is touched and the adapter is not notified.
        if (status == null) {
            LOG.error("updateListView", "New status is null");
        } else {

            final ViewHolder viewHolderStatus = new ViewHolder(status);

            // A type with no row, such as a scope left out of the list, gives null here, and only
            // the adapter refresh below runs.
            SyncItemView syncItem = this.itemsByType.get(status.getSynchroType());

            // The type may have no item in the list
            if (syncItem != null) {
                syncItem.setStatus(viewHolderStatus);
            }

            // The cast expects the SyncItemAdapter installed by displayListView, so this must run
            // only after the list has been built; notifyDataSetChanged makes every visible row
            // call getView again, which rebinds the new holder.
            SyncItemAdapter adapter = (SyncItemAdapter) listView.getAdapter();
            adapter.notifyDataSetChanged();
        }

    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request codes map as follows: 5 is phone state for preference loading; 11 and 12 are
        // storage for the photo and video settings screens; 2, 3 and 4 are contacts, calendar and
        // SMS for their settings screens; 9 and 10 are contacts and calendar for starting a sync.
        if (requestCode == 5) {
            // Set before the result is checked, so a denial also stops onResume from requesting
            // phone state again.
            phoneStatePermissionHandled = true;
            if (PermissionUtils.allGranted(grantResults)) {
                // load the synchronization preferences.
                SyncPrefsLoadTask loadTask = new SyncPrefsLoadTask(this);
                AsyncTaskManager.getInstance().execute(loadTask, AsyncTaskManager.TaskUniqueness.unique_keep_old);
            } else {
                // On denial only a short toast is shown; preferences are not loaded and the list
                // keeps its first build.
                Toast.makeText(this, getResources().getString(R.string.phone_permission_needed_load_sync),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 11) {
            if (PermissionUtils.allGranted(grantResults)) {
                // Opening the settings screen finishes this activity; a missing map entry leaves
                // the grant without effect.
                SyncItemView syncItemView = itemsByType.get(SyncScope.Photo);
                if (syncItemView != null) {
                    syncItemView.startTargetActivity();
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.storage_permission_needed),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 12) {
            if (PermissionUtils.allGranted(grantResults)) {
                // Same handling as code 11, for the video row, which shares the storage
                // permissions but has its own code.
                SyncItemView syncItemView = itemsByType.get(SyncScope.Video);
                if (syncItemView != null) {
                    syncItemView.startTargetActivity();
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.storage_permission_needed),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 2) {
            if (PermissionUtils.allGranted(grantResults)) {
                // Code 2 opens the contact settings screen once contact permissions are granted.
                SyncItemView syncItemView = itemsByType.get(SyncScope.Contact);
                if (syncItemView != null) {
                    syncItemView.startTargetActivity();
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.contact_permission_needed),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 3) {
            if (PermissionUtils.allGranted(grantResults)) {
                // Code 3 opens the calendar settings screen once calendar permissions are granted.
                SyncItemView syncItemView = itemsByType.get(SyncScope.Calendar);
                if (syncItemView != null) {
                    syncItemView.startTargetActivity();
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.calendar_permission_needed),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 4) {
            if (PermissionUtils.allGranted(grantResults)) {
                // The SMS entry exists only when canSendSms was true at the last displayListView,
                // so otherwise a grant opens nothing.
                SyncItemView syncItemView = itemsByType.get(SyncScope.Sms);
                if (syncItemView != null) {
                    syncItemView.startTargetActivity();
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.sms_permission_needed),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 9) {
            if (PermissionUtils.allGranted(grantResults)) {
                // Code 9 starts a contact sync directly once granted, using the one-argument
                // startSynchro rather than the two-argument form used in onCreate.
                SyncServiceManager.clearConnection().startSynchro(SyncScope.Contact);
            } else {
                Toast.makeText(this, getResources().getString(R.string.contact_permission_needed),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 10) {
            if (PermissionUtils.allGranted(grantResults)) {
                // Code 10 starts a calendar sync the same way.
                SyncServiceManager.clearConnection().startSynchro(SyncScope.Calendar);
            } else {
                Toast.makeText(this, getResources().getString(R.string.calendar_permission_needed),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            // Codes not listed above, including the code used by requestPermissionsDefaultCode if
            // it differs from all of them, are passed to the base activity.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //// Nested classes
    /**
     * Adapter for the list of synchronization settings and status.
     */
    private class SyncItemAdapter extends BaseAdapter {
        /**
         * Holds the activity's syncItems list itself, so getCount follows that list; a rebuild in
         * displayListView creates a new list and a new adapter.
         */
        private final List<BaseSyncItem> items;

        public SyncItemAdapter(List<BaseSyncItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            // Nothing to do
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // A single view type works because both item classes inflate the same row layout, so a
            // row recycled from any position can be reused by any item.
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each item renders its own row and receives the recycled view when the list supplies
            // one.
            return this.items.get(position).getView(position, convertView, parent);
        }
    }

    /**
     * Base data class for any synchronization item (line in the list).
     */
    static class BaseSyncItem {

        /**
         * Base items have no title or intent, so a plain BaseSyncItem row shows no title text.
         */
        public String getTitle() {
            return null;
        }

        public Intent getIntent() {
            return null;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused as it is; only a missing one is inflated, with no parent,
            // so it is not attached here.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.view_simple_list_item_1_chevron_syncho, null);
            }

            TextView view = (TextView) convertView.findViewById(R.id.synchroListItemTitle);
            // The title view is looked up on each call and written only when the layout contains
            // it.
            if (view != null) {
                view.setText(getTitle());
            }

            return convertView;
        }
    }

    /**
     * Data class for a synchronization item view.
     */
    static class SyncItemView extends BaseSyncItem {
        /**
         * Intent of the settings activity opened by startTargetActivity; when it is null, nothing
         * is opened.
         */
        private final Intent intent;
        /**
         * Settings for this row; getAccount gives the scope used for the title and for the choice
         * of permissions.
         */
        private final SyncSettingsDto syncInfo;
        /**
         * Status holder replaced by applyStatus through setStatus and read on every getView.
         */
        private ViewHolder status;
        /**
         * Activity used for strings, permission requests and starting the settings screen.
         */
        final BaseActivity activity;

        public SyncItemView(final BaseActivity activity, SyncSettingsDto syncInfo, Intent intent, ViewHolder status) {
            this.intent = intent;
            this.syncInfo = syncInfo;
            this.status = status;
            this.activity = activity;
        }

        /**
         * Picks a string per scope from getAccount; for example, Contact gives
         * synchroParamMesContacts. A null settings object or activity gives the empty string, and
         * scopes with no case, such as Global, keep it empty. If getAccount returned null, the
         * switch on it would throw NullPointerException.
         */
        @Override
        public String getTitle() {
            String title = "";
            if (this.syncInfo == null || this.activity == null) {
                return title;
            }

            switch (this.syncInfo.getAccount()) {
                case Photo:
                    title = this.activity.getString(R.string.synchroParamMesPhotos);
                    break;
                case Video:
                    title = this.activity.getString(R.string.synchroParamMesVideos);
                    break;
                case Sms:
                    title = this.activity.getString(R.string.synchroParamMesSms);
                    break;
                case Contact:
                    title = this.activity.getString(R.string.synchroParamMesContacts);
                    break;
                case Calendar:
                    title = this.activity.getString(R.string.synchroParamMonAgenda);
                    break;
                default: // Do no change the title
                    break;
            }

            return title;
        }

        /**
         * Only replaces the holder; the row changes on screen at the next getView, which
         * applyStatus triggers with notifyDataSetChanged.
         */
        public void setStatus(ViewHolder status) {
            this.status = status;
        }

        @Override
        public Intent getIntent() {
            return this.intent;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.view_simple_list_item_1_chevron_syncho, null);
            }

            TextView view = (TextView) convertView.findViewById(R.id.synchroListItemTitle);
            if (view != null) {
                view.setText(getTitle());
            }

            if (status != null) {
                // Binds the holder's progress bar to this row's view before it is read, because a
                // recycled row may have been bound for another position.
                status.bindProgressBar(convertView, R.id.synchroProgressBar);
                if (status.getProgressBar() != null) {
                    if (status.getSynchroState() == SyncStatus.InProgress) {
                        status.getProgressBar().setVisibility(View.VISIBLE);
                    } else {
                        status.getProgressBar().setVisibility(View.GONE);
                    }
                }
            }

            bindItemView(convertView);
            // A new listener replaces any listener set on a recycled row, so a click always refers
            // to the item currently shown.
            final SyncRetryClickListener clickListener = new SyncRetryClickListener(this);
            convertView.setOnClickListener(clickListener);

            return convertView;
        }

        /**
         * Opens the settings screen directly when the scope's permission group is already held;
         * otherwise it requests the group with a code that onRequestPermissionsResult maps back to
         * the same scope. The codes are 11 for photos and 12 for videos, both storage, then 2 for
         * contacts, 3 for calendar and 4 for SMS. Photos and videos need separate codes so that a
         * grant opens the right screen. Other scopes and a null syncInfo do nothing.
         */
        final void requestPermissionAndStart() {
            if (syncInfo != null) {
                if (syncInfo.getAccount() == SyncScope.Photo) {
                    if (PermissionUtils.hasAllPermissions(this.activity, PermissionUtils.storagePermissions)) {
                        startTargetActivity();
                    } else {
                        PermissionUtils.requestPermissions(this.activity, PermissionUtils.storagePermissions, 11);
                    }
                } else if (syncInfo.getAccount() == SyncScope.Video) {
                    if (PermissionUtils.hasAllPermissions(this.activity, PermissionUtils.storagePermissions)) {
                        startTargetActivity();
                    } else {
                        PermissionUtils.requestPermissions(this.activity, PermissionUtils.storagePermissions, 12);
                    }
                } else if (syncInfo.getAccount() == SyncScope.Contact) {
                    if (PermissionUtils.hasAllPermissions(this.activity, PermissionUtils.contactsPermissions)) {
                        startTargetActivity();
                    } else {
                        PermissionUtils.requestPermissions(this.activity, PermissionUtils.contactsPermissions, 2);
                    }
                } else if (syncInfo.getAccount() == SyncScope.Calendar) {
                    if (PermissionUtils.hasAllPermissions(this.activity, PermissionUtils.calendarPermissions)) {
                        startTargetActivity();
                    } else {
                        PermissionUtils.requestPermissions(this.activity, PermissionUtils.calendarPermissions, 3);
                    }
                } else if (syncInfo.getAccount() == SyncScope.Sms) {
                    if (PermissionUtils.hasAllPermissions(this.activity, PermissionUtils.phoneSmsPermissions)) {
                        startTargetActivity();
                    } else {
                        PermissionUtils.requestPermissions(this.activity, PermissionUtils.phoneSmsPermissions, 4);
                    }
                }
            }
        }

        public void startTargetActivity() {
            // Launches the settings screen with a right-push animation and finishes this activity,
            // so leaving the settings screen does not return to this instance; without an intent
            // nothing happens.
            if (getIntent() != null) {
                activity.startActivity(getIntent());
                activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                activity.finish();
            }
        }

        private void bindItemView(View root) {

            // Binds the row against this item's own holder and activity.
            bindStatusView(root, this.status, this.activity);
        }

        private boolean isSyncUnavailable(final ViewHolder mStatus) {
	    // Returns true only for Contact or Calendar when the matching manager disallows sync; for
	    // example, Calendar with sync not allowed gives true, and every other scope gives false.
	    boolean unavailable = true;
	    if (mStatus.getSynchroType() == SyncScope.Contact) {
	        if (ContactSyncManager.getInstance().isSyncAllowed()) {
	            unavailable = false;
                }
            } else if (mStatus.getSynchroType() == SyncScope.Calendar) {
                if (CalendarSyncManager.getInstance().isSyncAllowed()) {
                    unavailable = false;
                }
            } else {
	        unavailable = false;
            }
            return unavailable;
        }
        
        /**
         * @param root View
         * @param mStatus View Holder of SynchroStatus
         * @param context Context of the application
         */
        protected void bindStatusView(View root, final ViewHolder mStatus, Context context) {
            // The scope comes from the holder, not from syncInfo, so the settings read here are
            // those of the holder's scope.
            final SyncSettingsDto syncSettingsDto = SynchroParamsManager.getInstance().getItemParameterWithDefaults(mStatus.getSynchroType());

            // isRunning decides between the activated branch and the not-activated branch below.
            Boolean isActive = syncSettingsDto.isRunning();

            // Bind all different views
            mStatus.bindLabelText(root, R.id.synchroListItemTitle);
            // All seven views are bound inside this root by id before the getters below use them,
            // so the same holder always works on the row being drawn.
            mStatus.bindStatusText(root, R.id.synchroState);
            mStatus.bindActionButton(root, R.id.synchroIcon);
            mStatus.bindProgressBar(root, R.id.synchroProgressBar);
            mStatus.bindDetailText(root, R.id.synchroSubtitle);
            mStatus.bindSizeText(root, R.id.nbItemSyncId);
            mStatus.bindTimeText(root, R.id.pimProgressTextView);
            // Set title
            mStatus.setLabelText(mStatus.getSynchroType().getLabel());

            // True when active and either the scope is listed in status or automatic sync is on;
            // for example, an active row whose scope has listedInStatus false and automatic sync
            // off gives false.
            boolean isSyncSettingsEnabled = isActive && (mStatus.getSynchroType().listedInStatus || syncSettingsDto.isAutomaticSync());

            // Bind subtitle information using current status
            mStatus.setDetailText(getStatusText(mStatus.getSynchroStatus(), isSyncSettingsEnabled));
            LOG.info("setImgButtonStatusItem", "Sync state for type '" + mStatus.getSynchroType() + "' = " + mStatus.getSynchroState());

            // Bind tag information

            if (isActive) {
                // Scopes listed in status show the plain activated tag; the others show whether
                // automatic sync is on or off.
                if (mStatus.getSynchroType().listedInStatus) {
                    mStatus.setStatusText(activity.getString(R.string.statusItemsSyncItemsActivated));
                } else {
                    if (syncSettingsDto.isAutomaticSync()) {
                        mStatus.setStatusText(activity.getString(R.string.synchroParamSynchroAutoActivated));
                    } else {
                        mStatus.setStatusText(activity.getString(R.string.synchroParamSynchroAutoDesactivated));
                    }
                }

                // For in-progress rows, the action button's image level is chosen by scope: 2 for
                // Photo, 3 for Video, 5 for Sms and 4 for the rest. For those remaining scopes,
                // the button is also disabled and made unclickable.
                if (mStatus.getSynchroState() == SyncStatus.InProgress) {
                    if (mStatus.getSynchroType() == SyncScope.Photo) {
                        mStatus.getActionButton().setImageLevel(2);
                    } else if (mStatus.getSynchroType() == SyncScope.Video) {
                        mStatus.getActionButton().setImageLevel(3);
                    } else if (mStatus.getSynchroType() == SyncScope.Sms) {
                        mStatus.getActionButton().setImageLevel(5);
                    } else {
                        mStatus.getActionButton().setImageLevel(4);
                        mStatus.getActionButton().setEnabled(false);
                        mStatus.getActionButton().setClickable(false);
                    }
                    if (mStatus.getProgressBar().getVisibility() != View.VISIBLE) {
                        mStatus.getProgressBar().setVisibility(View.VISIBLE);
                    }
                    // With both count and position at zero, no progress has been reported yet, so
                    // the size text is hidden and the time text keeps the state the row already
                    // had.
                    if (mStatus.getSynchroStatus().getSynchroItemCount() == 0
                            && mStatus.getSynchroStatus().getSynchroItemPosition() == 0) {
                        //waiting
                        mStatus.getSizeText().setVisibility(View.GONE);
                    } else if (mStatus.getSynchroType().syncable) {
                        // For syncable scopes the position is shown as a percentage; for example,
                        // position 40 gives "(40%)". The count is written into the size text only
                        // when it is above zero.
                        mStatus.getTimeText().setText("(" + String.valueOf(mStatus.getSynchroStatus().getSynchroItemPosition()) + "%)");
                        mStatus.getTimeText().setVisibility(View.VISIBLE);
                        mStatus.getSizeText().setVisibility(View.GONE);
                        if (mStatus.getSynchroStatus().getSynchroItemCount() > 0) {
                            mStatus.getSizeText().setText("(" + String.valueOf(mStatus.getSynchroStatus().getSynchroItemCount()) + ")");
                        } else {
                            mStatus.getSizeText().setVisibility(View.GONE);
                        }
                    } else {
                        mStatus.getTimeText().setVisibility(View.GONE);
                        mStatus.getSizeText().setVisibility(View.VISIBLE);
                        // Other scopes show position over count; for example, 3 and 10 give
                        // "(3/10)". The text is hidden again when the count is zero, such as
                        // position 5 with count 0.
                        mStatus.getSizeText().setText("("
                                + mStatus.getSynchroStatus().getSynchroItemPosition() + "/"
                                + mStatus.getSynchroStatus().getSynchroItemCount() + ")");
                        if (mStatus.getSynchroStatus().getSynchroItemCount() == 0) {
                            //waiting
                            mStatus.getSizeText().setVisibility(View.GONE);
                        } else {
                            mStatus.getSizeText().setVisibility(View.VISIBLE);
                        }
                    }
                } else if (mStatus.getSynchroState() == SyncStatus.Waiting) {
                    // Waiting rows hide progress and size and use the same image levels as
                    // in-progress rows, disabling the button for the remaining scopes.
                    mStatus.getProgressBar().setVisibility(View.GONE);
                    mStatus.getSizeText().setVisibility(View.GONE);
                    if (mStatus.getSynchroType() == SyncScope.Photo) {
                        mStatus.getActionButton().setImageLevel(2);
                    } else if (mStatus.getSynchroType() == SyncScope.Video) {
                        mStatus.getActionButton().setImageLevel(3);
                    } else if (mStatus.getSynchroType() == SyncScope.Sms) {
                        mStatus.getActionButton().setImageLevel(5);
                    } else {
                        mStatus.getActionButton().setImageLevel(4);
                        mStatus.getActionButton().setEnabled(false);
                        mStatus.getActionButton().setClickable(false);
                    }

                } else if (mStatus.getSynchroState() == SyncStatus.Unknown) {

                    // In the Unknown state, Contact and Calendar buttons are enabled only when
                    // isSyncUnavailable is false, so a scope whose manager disallows sync cannot
                    // be tapped.
                    if (mStatus.getSynchroType() == SyncScope.Photo) {
                        mStatus.getActionButton().setImageLevel(2);
                    } else if (mStatus.getSynchroType() == SyncScope.Video) {
                        mStatus.getActionButton().setImageLevel(3);
                    } else if (mStatus.getSynchroType() == SyncScope.Sms) {
                        mStatus.getActionButton().setImageLevel(5);
                    } else {
                        if (isSyncUnavailable(mStatus)) {
                            //If sync Pim is deactivated
                            mStatus.getActionButton().setEnabled(false);
                            mStatus.getActionButton().setClickable(false);
                        } else {
                            mStatus.getActionButton().setEnabled(true);
                            mStatus.getActionButton().setClickable(true);
                        }
                        mStatus.getActionButton().setImageLevel(4);
                    }

                    mStatus.getProgressBar().setVisibility(View.GONE);
                    mStatus.getSizeText().setVisibility(View.GONE);
                } else {
                    // Every other active state, such as Success or a failure, follows the Unknown
                    // rules and also hides the time text.
                    if (mStatus.getSynchroType() == SyncScope.Photo) {
                        mStatus.getActionButton().setImageLevel(2);
                    } else if (mStatus.getSynchroType() == SyncScope.Video) {
                        mStatus.getActionButton().setImageLevel(3);
                    } else if (mStatus.getSynchroType() == SyncScope.Sms) {
                        mStatus.getActionButton().setImageLevel(5);
                    } else {
                        if (isSyncUnavailable(mStatus)) {
                            //If sync Pim is deactivated
                            mStatus.getActionButton().setEnabled(false);
                            mStatus.getActionButton().setClickable(false);
                        } else {
                            mStatus.getActionButton().setEnabled(true);
                            mStatus.getActionButton().setClickable(true);
                        }
                        mStatus.getActionButton().setImageLevel(4);

                    }
                    mStatus.getTimeText().setVisibility(View.GONE);
                    mStatus.getProgressBar().setVisibility(View.GONE);
                    mStatus.getSizeText().setVisibility(View.GONE);
                }
            } else {
                // Inactive rows show the not-activated tag; only Photo, Video and Sms get an image
                // level here, and Contact and Calendar keep the level and enabled state the view
                // already had.
                mStatus.setStatusText(activity.getString(R.string.statusItemsSyncItemsNotActivatedFem));

                if (mStatus.getSynchroType() == SyncScope.Photo) {
                    mStatus.getActionButton().setImageLevel(2);
                } else if (mStatus.getSynchroType() == SyncScope.Video) {
                    mStatus.getActionButton().setImageLevel(3);
                } else if (mStatus.getSynchroType() == SyncScope.Sms) {
                    mStatus.getActionButton().setImageLevel(5);
                }
                mStatus.getProgressBar().setVisibility(View.GONE);
                mStatus.getSizeText().setVisibility(View.GONE);
            }

            // The action button's listener receives the active flag and holder from this bind and
            // replaces the listener from any earlier bind of the same view.
            final SyncItemClickListener clickListener = new SyncItemClickListener(this, isActive, mStatus);
            mStatus.getActionButton().setOnClickListener(clickListener);

        }

        /**
         * Builds the subtitle by checking, in order: contact sync not allowed while not in
         * progress, calendar sync not allowed in any state, then the sync state, and for states
         * not named here, the failure cause. A null status gives the empty string, as do
         * combinations with no matching case, such as WaitingFirstSync for an activated PIM scope.
         */
        private String getStatusText(SynchroStatus status, boolean syncSettingEnabled) {
            String text = "";
            if (status != null) {
                // The formatters use the default locale and time zone: the date is the day and
                // month as two digits each, joined by a slash, and the time is 24-hour hours and
                // minutes joined by a colon.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM");
                SimpleDateFormat hoursFormat = new SimpleDateFormat("HH':'mm");
                SyncScope type = status.getSynchroType();
                SyncStatus state = status.getSynchroState();
                TransferError step = status.getFailureCause();

                // The end date is formatted on every path, before the state is known, so
                // getDateSynchroEnd must not return null or SimpleDateFormat.format throws.
                String dateText = dateFormat.format(status.getDateSynchroEnd());
                String hoursText = hoursFormat.format(status.getDateSynchroEnd());
                if (state != SyncStatus.InProgress && type == SyncScope.Contact && !ContactSyncManager.getInstance().isSyncAllowed()) {
                    // The contact text depends on whether a sync source is chosen: the CardDav
                    // text when there is one, and a no-source text otherwise.
                    if (ContactSyncManager.getInstance().hasSyncSource()) {
                        text = activity.getString(R.string.statusItemsSyncItemContactCardDav);
                    } else {
                        text = activity.getString(R.string.statusItemsSyncItemContactNoSourceSelected);
                    }
                } else if (type == SyncScope.Calendar && !CalendarSyncManager.getInstance().isSyncAllowed()) {
                    text = activity.getString(R.string.statusItemsSyncItemCalendarCalDav);
                } else if (state == SyncStatus.InProgress) {
                    if (type.listedInStatus) {
                        text = activity.getString(R.string.statusItemsSyncItemsEnCoursMedia);
                    } else {
                        text = activity.getString(R.string.statusItemsSyncItemsEnCoursPim);
                    }
                } else if (state == SyncStatus.Success) {
                    // A successful Global status shows the short activated text with the date
                    // only.
                    if (type == SyncScope.Global) {
                        text = activity.getString(R.string.statusItemsSyncItemsActivatedShort, dateText);
                    } else {
                        if (type.listedInStatus) {
                            // Media scopes with zero items show a nothing-to-sync text for Photo
                            // or Video; otherwise they show the long text with date and time.
                            if (status.getSynchroItemCount() == 0) {
                                if (type == SyncScope.Photo) {
                                    text = activity.getString(R.string.statusItemsSyncItemsNothingToSyncPhoto);
                                } else if (type == SyncScope.Video) {
                                    text = activity.getString(R.string.statusItemsSyncItemsNothingToSyncVideo);
                                }
                            } else {
                                text = activity.getString(R.string.statusItemsSyncItemsActivatedLongMedia, dateText, hoursText);
                            }
                        } else {
                            if (status.getSynchroItemCount() == 0) {
                                if (type == SyncScope.Calendar) {
                                    text = activity.getString(R.string.statusItemsSyncItemsNothingToSyncCalendar);
                                } else if (type == SyncScope.Contact) {
                                    text = activity.getString(R.string.statusItemsSyncItemsNothingToSyncContact);
                                } else if (type == SyncScope.Sms) {
                                    text = activity.getString(R.string.statusItemsSyncItemsNothingToSyncSMS);
                                }
                            } else {
                                // Sms with a position below 100 shows the partial text; for
                                // example, 80 gives the partial text and 100 gives the full
                                // success text with date and time.
                                if (type == SyncScope.Sms && status.getSynchroItemPosition() < 100) {
                                    text = activity.getString(R.string.statusItemsSyncItemsPartialSyncSMS, dateText, hoursText);
                                } else {
                                    text = activity.getString(R.string.statusItemsSyncItemsActivatedLongPim, dateText, hoursText);
                                }
                            }
                        }
                    }
                } else if (state == SyncStatus.Waiting) {
                    text = activity.getString(R.string.statusItemsSyncItemsEnAttente);
                } else if (state == SyncStatus.WaitingFirstSync) {
                    // For a first sync, Photo and Video get their own activated text when the
                    // scope is activated; a scope that is not activated gets the no-sync media
                    // text whatever its kind.
                    if (SynchroParamsManager.getInstance().isSynchroActivated(type)) {
                        if (type == SyncScope.Photo) {
                            text = activity.getString(R.string.statusItemsSyncItemsActivatedFirstSyncPhotos);
                        } else if (type == SyncScope.Video) {
                            text = activity.getString(R.string.statusItemsSyncItemsActivatedFirstSyncVideos);
                        }
                    } else {
                        text = activity.getString(R.string.statusItemsSyncItemNoSyncMedia);
                    }
                } else if (state == SyncStatus.Unknown) {
                    if (type.listedInStatus) {
                        text = activity.getString(R.string.statusItemsSyncItemNoSyncMedia);
                    } else if (type == SyncScope.Calendar || type == SyncScope.Contact) {
                        text = activity.getString(R.string.statusItemsSyncItemNoSyncPim);
                    } else {
                        text = activity.getString(R.string.statusItemsSyncItemNoSyncSms);
                    }
                } else {
                    // The remaining states use the failure cause; a null cause would make this
                    // switch throw NullPointerException.
                    switch (step) {
                        case Unknown:
                            text = activity.getString(R.string.statusItemsSyncItemsErrorOther);
                            break;
                        case FileSizeExceedMax:
                            text = activity.getString(R.string.statusItemsSyncItemsSuspendedTooBig);
                            break;
                        case CancelByUser:
                            if (type == SyncScope.Photo || type == SyncScope.Video) {
                                text = activity.getString(R.string.statusItemsSyncItemsSuspendedUserMedia);
                            } else if (type == SyncScope.Calendar || type == SyncScope.Contact) {
                                text = activity.getString(R.string.statusItemsSyncItemsSuspendedUserPim);
                            }
                            break;
                        case PimSyncAlreadyProcessing:
                            text = activity.getString(R.string.statusItemsSyncItemsAlreadySync);
                            break;
                        case NetworkNeeded:
                            text = activity.getString(R.string.statusItemsSyncItemsSuspended3g);
                            break;
                        case BetterNetworkNeeded:
                            text = activity.getString(R.string.statusItemsSyncItemsSuspendedBetterNetwork);
                            break;
                        case WifiNeeded:
                            text = activity.getString(R.string.statusItemsSyncItemsSuspendedWifi);
                            break;
                        case NetworkInterrupted:
                            // Remaining items are count minus position; for example, 50 and 20
                            // give 30. With a count of zero or below, the value stays 0 and is
                            // still shown for Photo and Video.
                            int synchroItemRemaining = 0;
                            if (status.getSynchroItemCount() > 0) {
                                synchroItemRemaining = status.getSynchroItemCount() - status.getSynchroItemPosition();
                            }
                            LOG.trace("getStatusItemText", "Compute remaining items count for sync " + type + " (SynchroItemCount=" + status.getSynchroItemCount() + ", SynchroItemPosition=" + status.getSynchroItemPosition() + ") : " + synchroItemRemaining);

                            switch (type) {
                                case Photo:
                                    text = activity.getString(R.string.statusItemsSyncNbPhotoWaiting, synchroItemRemaining);
                                    break;
                                case Video:
                                    text = activity.getString(R.string.statusItemsSyncNbVideoWaiting, synchroItemRemaining);
                                    break;
                                case Contact:
                                case Calendar:
                                case Sms:
                                    text = activity.getString(R.string.statusItemsSyncItemsSuspended3g);
                                    break;
                                default:
                                    text = "";
                                    break;
                            }
                            break;
                        case AuthenticationError:
                            text = activity.getString(R.string.statusItemsSyncItemsSessionExpired);
                            break;
                        case QuotaError:
                            // Only PIM scopes get a type label; for other scopes the empty label
                            // is inserted into the full-account text.
                            String typeLabel = "";
                            switch (type) {
                                case Calendar:
                                    typeLabel = activity.getString(R.string.statusItemsSyncTypeCalendar);
                                    break;
                                case Contact:
                                    typeLabel = activity.getString(R.string.statusItemsSyncTypeContact);
                                    break;
                                case Sms:
                                    typeLabel = activity.getString(R.string.statusItemsSyncTypeSms);
                                    break;
                                default:
                                    break;
                            }
                            text = String.format(activity.getString(R.string.statusItemsSyncItemsFullAccount), typeLabel);
                            break;
                        case RemoteOverQuota:
                            // Over-quota text is specific to Contact, Calendar and Sms and generic
                            // for every other scope.
                            if (type == SyncScope.Contact) {
                                text = activity.getString(R.string.statusItemsSyncItemsErrorOverQuotaContacts);
                            } else if (type == SyncScope.Calendar) {
                                text = activity.getString(R.string.statusItemsSyncItemsErrorOverQuotaAgenda);
                            } else if (type == SyncScope.Sms) {
                                text = activity.getString(R.string.statusItemsSyncItemsErrorOverQuotaSMS);
                            } else {
                                text = activity.getString(R.string.statusItemsSyncItemsErrorOverQuota);
                            }
                            break;
                        case PushError:
                            text = activity.getString(R.string.statusItemsSyncItemsPushError);
                            break;
                        default:
                            // Unmatched causes give a no-sync text for media and PIM scopes; Sms
                            // and any other scope keep the empty string.
                            if (type == SyncScope.Photo || type == SyncScope.Video) {
                                text = activity.getString(R.string.statusItemsSyncItemNoSyncMedia);
                            } else if (type == SyncScope.Calendar || type == SyncScope.Contact) {
                                text = activity.getString(R.string.statusItemsSyncItemNoSyncPim);
                            }
                    }
                }
            }

            return text;
        }
    }

    /**
     * Loads the contact, calendar and SMS synchronization preferences while a loading popup is shown.
     */
    private class SyncPrefsLoadTask extends ActivityTask<Void, Void, Void> {

        /**
         * The task is tied to this activity through ActivityTask and reaches the activity's flags,
         * popup and list through SyncActivity.this.
         */
        public SyncPrefsLoadTask(Activity activity) {
            super(activity);
        }

        @Override
        protected void onPreExecute() {
            // Missing permissions are requested first, and then the loading popup is shown, on
            // each run of the task.
            super.onPreExecute();
            requestMissingPermissions();
            // The loading popup opens after the permission requests and is closed in
            // handleResult.
            PopupManager.getInstance().showPopupOnUiThread(SyncActivity.this, this, PopupManager.PopupType.LOADING, false,
                    true, false);
        }

        /**
         * Each permission group is requested at most once per activity instance: the flag is set
         * right after the request, whatever the user answers, and the flags start false again only
         * in a new activity. The three requests are issued back to back with the default request
         * code.
         */
        private void requestMissingPermissions() {
            if (!SyncActivity.this.contactPrefsLoaded) {
                PermissionUtils.requestPermissionsDefaultCode(SyncActivity.this,
                        PermissionUtils.contactsPermissions);
                contactPrefsLoaded = true;
            }
            if (!SyncActivity.this.calendarPrefsLoaded) {
                PermissionUtils.requestPermissionsDefaultCode(SyncActivity.this,
                        PermissionUtils.calendarPermissions);
                calendarPrefsLoaded = true;
            }
            if (!SyncActivity.this.smsPrefsLoaded) {
                PermissionUtils.requestPermissionsDefaultCode(SyncActivity.this,
                        PermissionUtils.phoneSmsPermissions);
                smsPrefsLoaded = true;
            }
        }

        @Override
        protected void handleResult(Void result) {
            // The loading popup opened in onPreExecute is closed first; then the list is rebuilt
            // so the rows reflect the preferences copied in doInBackground.
            PopupManager.getInstance().closePopup(SyncActivity.this, PopupManager.PopupType.LOADING);
            displayListView();
        }

        @Override
        public boolean isCancellable() {
            return false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each group has its own try block, so a SyncException from contacts does not stop the
            // calendar or SMS loads. loadPrefs runs only when the group's permissions are held,
            // but fromSynchro is called either way and copies whatever that manager holds into
            // SynchroParamsManager.
            try {
                //Load Pref Contacts
                if (PermissionUtils.hasAllPermissions(SyncActivity.this, PermissionUtils.contactsPermissions)) {
                    LOG.info("doInBackground", "Load pref for contact from sync sdk");
                    ContactSyncManager.getInstance().loadPrefs();
                } else {
                    LOG.warn("doInBackground", "Need contact permission to load pref");
                }
                SynchroParamsManager.getInstance().fromSynchro(ContactSyncManager.getInstance());
            } catch (SyncException e) {
                LOG.error("doInBackground", "", e);
            }
            try {

                //Load Pref Calendar
                if (PermissionUtils.hasAllPermissions(SyncActivity.this, PermissionUtils.calendarPermissions)) {
                    LOG.info("doInBackground", "Load pref for calendar from sync sdk");
                    // Calendar preferences follow the same pattern with the calendar permission
                    // group and CalendarSyncManager.
                    CalendarSyncManager.getInstance().loadPrefs();
                } else {
                    LOG.warn("doInBackground", "Need calendar permission to load pref");
                }
                SynchroParamsManager.getInstance().fromSynchro(CalendarSyncManager.getInstance());
            } catch (SyncException e) {
                LOG.error("doInBackground", "", e);
            }
            try {

                //Load Pref Sms
                if (PermissionUtils.hasAllPermissions(SyncActivity.this, PermissionUtils.phoneSmsPermissions)) {
                    LOG.info("doInBackground", "Load pref for sms from sync sdk");
                    // SMS preferences use SmsSyncController with the phone and SMS permission
                    // group, the same group requested in requestMissingPermissions.
                    SmsSyncController.getInstance().loadPrefs();
                } else {
                    LOG.warn("doInBackground", "Need SMS permission to load pref");
                }
                SynchroParamsManager.getInstance().fromSynchro(SmsSyncController.getInstance());
            } catch (SyncException e) {
                LOG.error("doInBackground", "", e);
            }
            // For a Void task, null is the only possible result, and handleResult does not read
            // it.
            return null;
        }

    }
}
