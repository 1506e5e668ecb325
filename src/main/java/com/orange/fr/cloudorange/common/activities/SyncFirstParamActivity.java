/*
 * Runs the first-time sync settings screen, with one toggle row each for photos, videos, contacts
 * and calendar, plus SMS when RoamingDetector.canSendSms() allows it. onCreate builds the SyncItem
 * models and their rows. onResume then either asks for phone-state permission or starts
 * LoadSyncTask, which asks the runtime permissions that enabled items need, loads each item's
 * state and repaints the toggles. Toggle changes and permission results update the items through
 * the shared syncItems and itemViews lists and the permission flags. SaveSyncTask writes every
 * item back, queues existing local media for upload, and opens the dashboard.
 */
package com.orange.fr.cloudorange.common.activities;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.dto.SyncSettingsDto;
import com.orange.fr.cloudorange.common.model.DeepLinkTarget;
import com.orange.fr.cloudorange.common.model.MediaFilter;
import com.orange.fr.cloudorange.common.model.NetworkPolicy;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.SyncMode;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.FileTransferManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager.PreferencesEditor;
import com.orange.fr.cloudorange.common.support.RoamingDetector;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.dialog.DialogHolder;
import com.orange.fr.cloudorange.common.dialog.DialogListener;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager.ButtonType;
import com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.dao.SynchroStatus;
import com.orange.fr.cloudorange.common.providers.MediaItemProvider;
import com.orange.fr.cloudorange.common.services.sync.engine.CalendarSyncManager;
import com.orange.fr.cloudorange.common.services.sync.engine.ContactSyncManager;
import com.orange.fr.cloudorange.common.services.sync.engine.SmsSyncController;
import com.orange.fr.cloudorange.common.services.sync.engine.SyncController;
import com.orange.fr.cloudorange.common.services.sync.engine.SyncException;
import com.orange.fr.cloudorange.common.services.sync.engine.SynchroParamsManager;
import com.orange.fr.cloudorange.common.login.ActivityTask;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.DeviceInfo;
import com.orange.fr.cloudorange.common.utilities.PermissionUtils;
import com.orange.sync.fr.interfaces.Sync;
import com.orange.sync.fr.prefs.Pref;
import com.orange.sync.fr.types.NetworkMode;

import java.util.ArrayList;
import java.util.List;

public class SyncFirstParamActivity extends BaseDeepLinkActivity implements DialogListener {

    private static final AppLogger log = AppLogger.forClass(SyncFirstParamActivity.class);

    /**
     * Receives one inflated row per item, added in syncItems order.
     */
    private LinearLayout itemContainer;

    private Button validateButton;

    /**
     * Display order of the items; index i here must match index i in itemViews, because
     * onShowControls pairs them by position.
     */
    ArrayList<SyncItem> syncItems;

    /**
     * Row views parallel to syncItems, built once in onCreate.
     */
    private ArrayList<View> itemViews;

    /**
     * Set to true by every toggle change in SyncToggleListener.
     */
    boolean settingsChanged = false;

    /**
     * Set by any service item whose loadFromSdk succeeded.
     */
    boolean sdkParamsLoaded = false;

    /**
     * Set by any item that took its state from previously saved parameters.
     */
    boolean oldPrefParamsLoaded = false;

    boolean initialFlag = true;

    boolean firstRunFlag = true;

    private MediaSyncItem photoItem;

    private MediaSyncItem videoItem;

    private ContactSyncItem contactItem;

    private CalendarSyncItem calendarItem;

    private SmsSyncItem smsItem;

    /**
     * Becomes true when the storage request (code 1) is refused. After that, onResume no longer
     * reloads, and turning a media toggle on asks for storage again.
     */
    boolean storagePermissionDenied = false;

    /**
     * This flag and the next three are set when the result of their request (codes 2, 3, 4 and 5)
     * arrives. Once any of them is true, onResume stops starting a new load, so toggle states
     * chosen after a permission dialog are not overwritten.
     */
    boolean contactPermissionAsked = false;

    boolean calendarPermissionAsked = false;

    boolean smsPermissionAsked = false;

    boolean phonePermissionAsked = false;

    /**
     * Limits the storage request in checkPermissions to the first enabled listedInStatus item,
     * once per activity instance.
     */
    boolean smsPermissionHandled = false;

    /**
     * Records which media toggle changed last, so a grant of request code 1 activates only that
     * item. Both start true, so a grant that follows checkPermissions, before any toggle is
     * touched, can activate both items.
     */
    boolean videoSyncFlag = true;

    boolean photoSyncFlag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        themeResId = R.style.Myco;
        // Runs the base-class deep-link setup with target Synchro before the content view is set.
        super.onDeepLinkCreate(savedInstanceState, DeepLinkTarget.Synchro);
        setContentView(R.layout.activity_synchro_settings);
        itemContainer = (LinearLayout) findViewById(R.id.mainListContainer);
        validateButton = (Button) findViewById(R.id.validateSynchroSettingsId);
        validateButton.setOnClickListener(new SyncFirstParamClickListener(this));
        // Phones are locked to portrait; other devices keep their rotation.
        if (DeviceInfo.isSmartphone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        syncItems = new ArrayList<SyncItem>();
        // Each item starts from its stored parameters with defaults filled in. Media items take
        // their first enabled value from isRunning, service items from their manager's isAuto.
        SyncSettingsDto photoSettings = SynchroParamsManager.getInstance().getItemParameterWithDefaults(SyncScope.Photo);
        photoItem = new MediaSyncItem(this, R.drawable.ico_synchro_auto_photos, R.string.firstItemsSyncMesPhotos, photoSettings.isRunning(), photoSettings);
        syncItems.add(photoItem);
        SyncSettingsDto videoSettings = SynchroParamsManager.getInstance().getItemParameterWithDefaults(SyncScope.Video);
        videoItem = new MediaSyncItem(this, R.drawable.ico_synchro_auto_videos, R.string.firstItemsSyncMesVideos, videoSettings.isRunning(), videoSettings);
        syncItems.add(videoItem);
        contactItem = new ContactSyncItem(this, R.drawable.ico_synchro_auto_contacts,
                R.string.firstItemsSyncMesContacts, ContactSyncManager.getInstance(),
                SynchroParamsManager.getInstance().getItemParameterWithDefaults(SyncScope.Contact));
        syncItems.add(contactItem);
        calendarItem = new CalendarSyncItem(this, R.drawable.ico_synchro_auto_agenda, R.string.firstItemsSyncMonAgenda,
                CalendarSyncManager.getInstance(), SynchroParamsManager.getInstance().getItemParameterWithDefaults(SyncScope.Calendar));
        syncItems.add(calendarItem);
        // When this is false, smsItem stays null. The SMS paths below are reached only through the
        // SMS row's toggle or its permission request.
        if (RoamingDetector.canSendSms()) {
            smsItem = new SmsSyncItem(this, R.drawable.ico_synchro_auto_sms, R.string.firstItemsSyncMesSms,
                SmsSyncController.getInstance(), SynchroParamsManager.getInstance().getItemParameterWithDefaults(SyncScope.Sms));
            syncItems.add(smsItem);
        }
        itemViews = new ArrayList<View>();
        // pos indexes both lists at once, which keeps row i bound to item i.
        int pos = 0;
        for (final SyncItem item : syncItems) {
            itemViews.add(createItemView(pos));
            itemContainer.addView(itemViews.get(pos));
            pos++;
        }
    }

    /**
     * Commits OptinShowed first, then opens the dashboard with extras asking it to start sync, and
     * finishes so back does not return here.
     */
    private void launchDashboard() {
        final PreferencesEditor prefsEditor = PreferencesManager.getInstance().edit();
        prefsEditor.putBoolean(PreferenceKey.OptinShowed, true);
        prefsEditor.commit();
        final Intent dashBoardIntent = new Intent(this, DashboardActivity.class);
        dashBoardIntent.putExtra("DO_LAUNCH_SYNC", true);
        dashBoardIntent.putExtra("USER_HAS_LOGGED", true);
        startActivity(dashBoardIntent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        finish();
    }

    @Override
    public void onDialogButton(DialogHolder diagHolder, PopupType type, ButtonType button) {
        if (type == PopupType.SYNC_SMS_TEL_NUMBER_ERROR) {
            if (button == ButtonType.POSITIVE)
                smsItem.enabled = true;
            else
                smsItem.enabled = false;
            onShowControls();
        } else if (type == PopupType.SYNC_CONTACT_ERROR || type == PopupType.SYNC_CALENDAR_ERROR) {
            //Do nothing
        } else {
            launchDashboard();
        }
    }

    @Override
    public void handleTopicMessage(TopicMessage topicMessage) {
        // The payload is handled by SyncFirstParamStatusRunnable, posted through runOnUiThread.
        final TopicPayload payload = topicMessage.getPayload();
        runOnUiThread(new SyncFirstParamStatusRunnable(this, payload));
    }

    @Override
    public void onResume() {
        super.onResume();
        TrackingManager.getInstance().trackSyncPopup(this);
        // Loads only while no permission flag is set. Example: after contacts are turned on,
        // request 2 returns and sets contactPermissionAsked, so later resumes keep the current
        // toggles instead of reloading stored values.
        if(!storagePermissionDenied && !contactPermissionAsked && !calendarPermissionAsked && !smsPermissionAsked && !phonePermissionAsked) {
            displayListView();
        }
    }

    private void displayListView(){
        log.info("[displayListView] Update display");
        // Phone-state permission comes first. If it is missing and was not asked yet, request code
        // 5 is sent, and its result starts the load. On refusal that result calls back here, where
        // phonePermissionAsked is now true, so this path goes straight to the load.
        if(!phonePermissionAsked && !PermissionUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
            PermissionUtils.requestPermissions(this, PermissionUtils.phonePermissions, 5);
        }
        else {
            LoadSyncTask loadTask = new LoadSyncTask(this, syncItems);
            // LoadSyncTask asks permissions, shows the loading popup, runs load() on every item
            // and repaints the toggles.
            AsyncTaskManager.getInstance().execute(loadTask, AsyncTaskManager.TaskUniqueness.unique_keep_new);
        }
    }

    /**
     * Inflates a row for syncItems[position] without a parent; onCreate attaches it. The listener
     * is bound to the item itself, not to the position.
     */
    public View createItemView(int position) {
        View listItemView = LayoutInflater.from(MyCo.getAppContext()).inflate(R.layout.view_item_synchro_settings,
                null);
        ToggleButton toogleButton = (ToggleButton) listItemView.findViewById(R.id.toogleSynchroStateId);
        ImageView imageView = (ImageView) listItemView.findViewById(R.id.synchroLogoId);
        TextView titleTextView =  (TextView) listItemView.findViewById(R.id.itemSynchroTitleId);
        imageView.setImageDrawable(syncItems.get(position).getIcon());
        titleTextView.setText(syncItems.get(position).getTitle());
        log.info("createView", "Set '" + syncItems.get(position).settings.getAccount() + "' listener for position " + position);
        toogleButton.setOnCheckedChangeListener(new SyncToggleListener(syncItems.get(position)));
        return listItemView;
    }

    /**
     * Pushes each item's enabled value onto its toggle. setChecked calls the toggle's listener
     * when the state actually changes, so a repaint can re-enter SyncToggleListener for items
     * whose toggle differs, with its tracking and permission requests.
     */
    public void onShowControls() {
        for (int pos = 0; pos < syncItems.size(); pos++) {
            ToggleButton toogleButton = (ToggleButton) itemViews.get(pos).findViewById(R.id.toogleSynchroStateId);
            toogleButton.setChecked(syncItems.get(pos).enabled);
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // Do nothing
    }

    @Override
    public boolean canGoBack() {
        return false;
    }

    /**
     * A null status is only logged. Any non-null status repaints the toggles from the items; its
     * content is not read here.
     */
    void updateListView(SynchroStatus newSynchroStatus){
        if(newSynchroStatus == null){
            log.error("updateListView", "New status is null");
        }
        else {
            onShowControls();
        }
    }

    /**
     * The popup appears only when login was not implicit and the logged-in user does not match the
     * number read from the SIM. Its buttons are handled in onDialogButton under
     * SYNC_SMS_TEL_NUMBER_ERROR. Otherwise nothing happens and SMS keeps its toggled state.
     */
    private void validateSmsNumber(){
        String simPhone = CloudUtils.getPhoneNumber();
        if(!SessionManager.getInstance().isImplicitLogin() && !SessionManager.getInstance().isUserLoggedSameAsSimCard(simPhone)){
            PopupManager.getInstance().showPopupOnUiThread(this, this, PopupType.SYNC_SMS_TEL_NUMBER_ERROR, true,
                    true, false, getResources().getString(R.string.smsBadTelNumberMessage), getResources()
                            .getString(R.string.smsBadTelNumberTitle), getResources().getString(
                            R.string.smsBadTelNumberCancel), getResources().getString(R.string.smsBadTelNumberConfirm));
        }
    }

    /**
     * One listener per row, tied to that row's item.
     */
    private class SyncToggleListener implements CompoundButton.OnCheckedChangeListener {

        private SyncItem item;

        public SyncToggleListener(SyncItem item) {
            super();
            this.item = item;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            SyncScope syncScope = item.settings.getAccount();
            TrackingManager.getInstance().trackSyncOptinParam(isChecked, syncScope);
            settingsChanged = true;
            log.debug("onCheckedChanged", "==>" + item.title + " = " + isChecked);
            // update control
            item.setEnabled(isChecked);
            if (item.settings.getAccount().listedInStatus) {
                // Storage is asked for here only after an earlier refusal. The first request comes
                // from checkPermissions.
                if(isChecked && storagePermissionDenied){
                    //special case - push button and storage permission is denied
                    PermissionUtils.requestPermissions(SyncFirstParamActivity.this, new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                }
                // Example: turning video on sets videoSyncFlag true and photoSyncFlag false. A
                // later grant of code 1 then calls activate on videoItem only, and only if it is
                // enabled.
                if (item.settings.getAccount() == SyncScope.Video) {
                    videoSyncFlag = true;
                    photoSyncFlag = false;
                } else {
                    photoSyncFlag = true;
                    videoSyncFlag = false;
                }
            } else if (item.settings.getAccount() == SyncScope.Contact) {
                // Turning contacts on always sends request 2; turning it off asks nothing.
                // Calendar below works the same with request 3.
                if (isChecked) {
                    PermissionUtils.requestPermissions(SyncFirstParamActivity.this,
                            PermissionUtils.contactsPermissions, 2);
                }
            } else if (item.settings.getAccount() == SyncScope.Calendar) {
                if (isChecked) {
                    PermissionUtils.requestPermissions(SyncFirstParamActivity.this,
                            PermissionUtils.calendarPermissions, 3);
                }
            } else if (item.settings.getAccount() == SyncScope.Sms){
                if (isChecked) {
                    // When phone/SMS permissions are already held, the number is checked now.
                    // Otherwise request 4 is sent, and its grant performs the check.
                    if (PermissionUtils.hasAllPermissions(SyncFirstParamActivity.this, PermissionUtils.phoneSmsPermissions)) {
                        validateSmsNumber();
                    } else {
                        PermissionUtils.requestPermissions(SyncFirstParamActivity.this, PermissionUtils.phoneSmsPermissions, 4);
                    }
                }
            }
        }
    }

    /**
     * Row model holding display data plus the enabled and networkMode values, which load() fills
     * and saveSettings() writes back into settings.
     */
    private abstract class SyncItem {
        private Drawable icon;

        private String title;

        /**
         * Desired on/off state, mirrored onto the toggle by onShowControls.
         */
        protected boolean enabled;

        /**
         * Null until load() runs. saveSettings maps every value other than WIFI_ONLY, null
         * included, to WifiAnd3G.
         */
        protected NetworkMode networkMode;

        protected SyncSettingsDto settings;

        public SyncItem(Activity activity, int iconId, int titleId, boolean enabled, SyncSettingsDto settings) {
            icon = activity.getResources().getDrawable(iconId);
            title = activity.getResources().getString(titleId);
            this.enabled = enabled;
            this.settings = settings;
        }

        public String getTitle() {
            return title;
        }

        public Drawable getIcon() {
            return icon;
        }

        protected void setEnabled(final boolean newState) {
            enabled = newState;
        }

        /**
         * Persists only when validate() returns true. A false return makes saveAll deactivate the
         * item and report failure.
         */
        protected boolean saveSettings() {
            boolean status = false;
            if (validate()) {
                settings.setNetworkMode(networkMode == NetworkMode.WIFI_ONLY ? NetworkPolicy.WifiOnly : NetworkPolicy.WifiAnd3G);
                SynchroParamsManager.getInstance().saveItemParameter(settings);
                status = true;
            }
            return status;
        }

        protected abstract boolean validate();

        protected abstract void load();

        public abstract void deactivate();
    }

    /**
     * Item backed by a SyncController; its first enabled value is the manager's isAuto() at
     * construction.
     */
    private class ServiceSyncItem<E extends SyncController> extends SyncItem {

        protected E manager;

        public ServiceSyncItem(Activity activity, int iconId, int titleId, E manager, SyncSettingsDto settings) {
            super(activity, iconId, titleId, manager.isAuto(), settings);
            this.manager = manager;
        }

        @Override
        public void deactivate() {
            log.info("desactivateSynchro", "Desactivate synchronisation for '" + settings.getAccount() + "'");
            settings.setSyncMode(SyncMode.Manual);
            SynchroParamsManager.getInstance().saveItemParameter(settings);
        }

        /**
         * Marks the item running and persists it; the sync mode is not changed here, because
         * validate sets it from enabled at save time.
         */
        public void activate() {
            log.info("activateSynchro", "Activate synchronisation for '" + settings.getAccount() + "'");
            settings.setRunning(true);
            SynchroParamsManager.getInstance().saveItemParameter(settings);
        }

        @Override
        protected boolean validate() {
            boolean status = false;
            try {
                settings.setRunning(true);
                settings.setSyncMode(enabled ? SyncMode.Automatic : SyncMode.Manual);
                manager.setAuto(enabled);
                manager.setNetworkMode(networkMode);
                manager.savePrefs();
                status = true;
            } catch (Exception e) {
                log.error("validateSyncParam", "", e);
            }
            return status;
        }

        @Override
        protected void load() {
            if (SynchroParamsManager.getInstance().userHasChanged()) {
                log.info("load", "User has changed : sync is deactivated");
                try {
                    manager.loadPrefs();
                } catch (SyncException e) {
                    log.error("load", "", e);
                }
                enabled = false;
                networkMode =  NetworkMode.WIFI_ONLY;
            } else {
                // Short-circuit order: old preferences are tried only when the SDK load fails, and
                // defaults only when both fail.
                if (loadFromSdk() == false && loadFromOldPref() == false) {
                    loadDefault();
                }
            }
        }

        /**
         * On success the manager's auto flag and network mode are copied in. On SyncException the
         * fields keep their earlier values and false is returned.
         */
        protected boolean loadFromSdk() {
            boolean status = true;
            log.debug("loadFromSdk", "Try load params from SDK");
            try {
                manager.loadPrefs();
                enabled = manager.isAuto();
                networkMode = manager.getNetworkMode();
                sdkParamsLoaded = true;
                log.info("loadFromSdk", "Params loaded from SDK");
            } catch (SyncException e) {
                log.error("loadFromSdk", "", e);
                status = false;
                log.debug("loadFromSdk", "Params not loaded from SDK");
            }
            return status;
        }

        /**
         * Reads the stored parameters for this scope; null means none are stored, and false is
         * returned. enabled follows isAutomaticSync, and network mode WifiAnd3G maps to ALL,
         * anything else to WIFI_ONLY.
         */
        private boolean loadFromOldPref() {
            boolean status = false;
            log.debug("loadFromOldSynchroPref", "Try load params from old pref");
            SyncSettingsDto params = SynchroParamsManager.getInstance().getItemParameter(settings.getAccount(), false);
            if (params != null) {
                enabled = params.isAutomaticSync();
                networkMode = params.getNetworkMode() == NetworkPolicy.WifiAnd3G ? NetworkMode.ALL : NetworkMode.WIFI_ONLY;
                oldPrefParamsLoaded = true;
                log.info("loadFromOldSynchroPref", "Params\u00ef\u00bf\u00bdloaded from old pref");
                status = true;
            } else {
                log.debug("loadFromOldSynchroPref", "Params not loaded from old pref");
            }
            return status;
        }

        /**
         * Per-scope defaults from SynchroParamsManager, with the same WifiAnd3G-to-ALL mapping.
         */
        protected void loadDefault() {
            enabled = SynchroParamsManager.getInstance().isDefaultActivated(settings.getAccount());
            networkMode = SynchroParamsManager.getInstance().getDefaultMode(settings.getAccount()) == NetworkPolicy.WifiAnd3G ? NetworkMode.ALL : NetworkMode.WIFI_ONLY;
            log.info("loadDefault", "Params\u00ef\u00bf\u00bdloaded from default");
        }
    }

    private class CalendarSyncItem extends ServiceSyncItem<CalendarSyncManager> {

        /**
         * Filled in loadFromSdk; while it is true the item cannot be switched off.
         */
        private boolean otherProfileDetected = false;

        public CalendarSyncItem(Activity activity, int iconId, int titleId, CalendarSyncManager manager, SyncSettingsDto settings) {
            super(activity, iconId, titleId, manager, settings);
        }

        @Override
        protected void setEnabled(boolean newState) {
            if(otherProfileDetected && !newState){
                PopupManager.getInstance().showPopupOnUiThread(SyncFirstParamActivity.this, SyncFirstParamActivity.this, PopupType.SYNC_CALENDAR_ERROR, true,
                        true, false, getResources().getString(R.string.agendaErrorCaldavMessage), getResources()
                                .getString(R.string.agendaErrorCaldavTitle), getResources().getString(
                                R.string.agendaErrorCaldavOk), null);
                super.setEnabled(true);
                onShowControls();
            }
            else{
                super.setEnabled(newState);
            }
        }

        @Override
        protected boolean loadFromSdk() {
            boolean status = super.loadFromSdk();
            otherProfileDetected = manager.isOtherProfileDetected();
            enabled |= otherProfileDetected;
            return status;
        }
    }


    private class SmsSyncItem extends ServiceSyncItem<SmsSyncController> {

        public SmsSyncItem(Activity activity, int iconId, int titleId, SmsSyncController manager, SyncSettingsDto settings) {
            super(activity, iconId, titleId, manager, settings);
        }

        @Override
        protected void loadDefault() {
            enabled = false;
            networkMode = NetworkMode.ALL;
            final PreferencesEditor prefsEditor = PreferencesManager.getInstance().edit();
            prefsEditor.putLong(PreferenceKey.Interval_Sms_Synchronisation, 60*60*1000);
            prefsEditor.commit();
        }

        @Override
        protected void setEnabled(boolean newState) {
            super.setEnabled(newState);
            onShowControls();
        }

    }


    private class ContactSyncItem extends ServiceSyncItem<ContactSyncManager> {

        /**
         * Copied from the manager in loadFromSdk; it stays null when the manager returns null or
         * no SDK load ran, for example after a user change.
         */
        private ArrayList<Account> thirdPartyAccounts;

        /**
         * Source availability is captured in loadFromSdk and used by validate; both flags stay
         * false when no SDK load ran.
         */
        private boolean nativeSourceAvailable = false;

        private boolean orangeSourceAvailable = false;

        private boolean otherProfileDetected = false;

        public ContactSyncItem(Activity activity, int iconId, int titleId, ContactSyncManager manager, SyncSettingsDto settings) {
            super(activity, iconId, titleId, manager, settings);
        }

        @Override
        protected void setEnabled(boolean newState) {
            if(otherProfileDetected && !newState){
                PopupManager.getInstance().showPopupOnUiThread(SyncFirstParamActivity.this, SyncFirstParamActivity.this, PopupType.SYNC_CONTACT_ERROR, true,
                        true, false, getResources().getString(R.string.contactErrorCardavMessage), getResources()
                                .getString(R.string.contactErrorCardavTitle), getResources().getString(
                                R.string.contactErrorCardavOk), null);
                super.setEnabled(true);
                onShowControls();
            }
            else{
                super.setEnabled(newState);
            }
        }

        @Override
        protected boolean loadFromSdk() {
            boolean status = super.loadFromSdk();
            otherProfileDetected = manager.isOtherProfileDetected();
            enabled |= otherProfileDetected;
            List<Account> accounts = manager.getLocalThirdPartyAccounts();
            if (accounts != null) {
                thirdPartyAccounts = new ArrayList<Account>(accounts);
            }
            nativeSourceAvailable = manager.isPhoneSourceAvailable();
            orangeSourceAvailable = manager.isOrangeSourceAvailable();
            return status;
        }

        @Override
        protected boolean validate() {
            if (enabled) {
                log.debug("validateSyncParam", "Synchro contact activated");
                if (nativeSourceAvailable) {
                    log.debug("validateSyncParam", "Activate native source");
                    manager.initSyncSdk(true);
                }
                if (orangeSourceAvailable) {
                    log.debug("validateSyncParam", "Activate orange source");
                    manager.setOrangeSync(true);
                }
                if (thirdPartyAccounts != null) {
                    log.debug("validateSyncParam", "Activate third source (nb = " + thirdPartyAccounts.size() + ")");
                    manager.setThirdPartyAccounts(thirdPartyAccounts);
                }
            }
            return super.validate();
        }
    }

    /**
     * Item with no controller; its state lives only in settings' running flag.
     */
    private class MediaSyncItem extends SyncItem {

        public MediaSyncItem(Activity activity, int iconId, int titleId, boolean enabled, SyncSettingsDto settings) {
            super(activity, iconId, titleId, enabled, settings);
        }

        @Override
        protected boolean validate() {
            settings.setRunning(enabled);
            return true;
        }

        @Override
        public void deactivate() {
            log.info("desactivateSynchro", "Desactivate synchronisation for '" + settings.getAccount() + "'");
            settings.setRunning(false);
            SynchroParamsManager.getInstance().saveItemParameter(settings);
        }

        public void activate() {
            log.info("activateSynchro", "Activate synchronisation for '" + settings.getAccount() + "'");
            settings.setRunning(true);
            SynchroParamsManager.getInstance().saveItemParameter(settings);
        }

        @Override
        protected void load() {
            if (!loadFromOldPref()) {
                loadDefault();
            }
        }

        private void loadDefault() {
            enabled = SynchroParamsManager.getInstance().isDefaultActivated(settings.getAccount());
            networkMode = SynchroParamsManager.getInstance().getDefaultMode(settings.getAccount()) ==
                    NetworkPolicy.WifiAnd3G ? NetworkMode.ALL : NetworkMode.WIFI_ONLY;
            log.info("loadDefault", "Params loaded from default");
        }

        private boolean loadFromOldPref() {
            boolean status = false;
            log.debug("loadFromOldSynchroPref", "Try load params from old pref for " + settings.getAccount());
            SyncSettingsDto params = SynchroParamsManager.getInstance().getItemParameter(settings.getAccount(), false);
            if (params != null) {
                // enabled comes from isRunning here, not from isAutomaticSync as for service
                // items.
                enabled = params.isRunning();
                log.info("loadFromOldSynchroPref", "isActivated = " + enabled);
                networkMode = params.getNetworkMode() == NetworkPolicy.WifiAnd3G ? NetworkMode.ALL : NetworkMode.WIFI_ONLY;
                log.info("loadFromOldSynchroPref", "networkMode = " + networkMode);
                oldPrefParamsLoaded = true;
                log.info("loadFromOldSynchroPref", "Params loaded from old pref");
                status = true;
            } else {
                log.debug("loadFromOldSynchroPref", "Params not loaded from old pref");
            }
            return status;
        }
    }

    /**
     * Loads every item's state while a loading popup is shown, then repaints the toggles.
     */
    private class LoadSyncTask extends ActivityTask {

        private ArrayList<SyncItem> items;

        private LoadSyncTask(BaseActivity activity, ArrayList<SyncItem> items) {
            super(activity);
            this.items = items;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            checkPermissions();
            PopupManager.getInstance().showPopup(SyncFirstParamActivity.this, PopupType.LOADING);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // loadAll runs load() on every item in order.
            return loadAll((Void[]) params);
        }

        @Override
        protected void handleResult(Object result) {
            onLoadFinished((Boolean) result);
        }

        @Override
        public boolean isCancellable() {
            return false;
        }

        /**
         * The result is ignored; the popup is closed and the toggles show the loaded values.
         */
        protected void onLoadFinished(Boolean result) {
            PopupManager.getInstance().closePopup(SyncFirstParamActivity.this, PopupType.LOADING);
            onShowControls();
        }

        /**
         * Always returns true, because failures inside load() are caught per item.
         */
        protected Boolean loadAll(Void... params) {
            boolean status = true;
            for (SyncItem item : items) {
                item.load();
            }
            return status;
        }

        /**
         * Requests, for each enabled item, the permissions its scope needs. Storage is asked at
         * most once; with photo and video both enabled, only the first one triggers request 1.
         * Contacts, calendar and SMS have no such guard and are asked on every load. SMS also
         * requires canSendSms().
         */
        private void checkPermissions(){
            for (int position = 0; position < items.size(); position++) {
                if (items.get(position).enabled) {
                    if (items.get(position).settings.getAccount().listedInStatus && !smsPermissionHandled){
                        PermissionUtils.requestPermissions(SyncFirstParamActivity.this, new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                        smsPermissionHandled = true;
                    }
                    else if (items.get(position).settings.getAccount() == SyncScope.Contact){
                        PermissionUtils.requestPermissions(SyncFirstParamActivity.this, PermissionUtils.contactsPermissions, 2);
                    }
                    else if (items.get(position).settings.getAccount() == SyncScope.Calendar){
                        PermissionUtils.requestPermissions(SyncFirstParamActivity.this, PermissionUtils.calendarPermissions, 3);
                    }
                    else if (items.get(position).settings.getAccount() == SyncScope.Sms) {
                        if (RoamingDetector.canSendSms()) {
                            PermissionUtils.requestPermissions(SyncFirstParamActivity.this, PermissionUtils.phoneSmsPermissions, 4);
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves every item, then decides whether existing media is uploaded and which screen follows.
     */
    class SaveSyncTask extends ActivityTask {

        private ArrayList<SyncItem> items;


        SaveSyncTask(BaseActivity activity, ArrayList<SyncItem> items) {
            super(activity);
            this.items = items;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PopupManager.getInstance().showPopup(SyncFirstParamActivity.this, PopupType.LOADING);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // saveAll writes each item and returns the overall status.
            return saveAll((Void[]) params);
        }

        @Override
        protected void handleResult(Object result) {
            onSaveFinished((Boolean) result);
        }

        @Override
        public boolean isCancellable() {
            return false;
        }

        protected void onSaveFinished(Boolean saved) {
            // Check if existing local media must be added to the cloud
            log.info("SynchroValidateAsyncTask.internalOnPostExecute", "Check if we need upload local media to the Cloud for account : " +
                    PreferencesManager.getInstance().getString(PreferenceKey.UserLogin, "?"));
            // The resource must hold a decimal integer, or Integer.valueOf throws
            // NumberFormatException.
            int maxFileCount = Integer.valueOf(getString(R.string.filesUploadMax));
            boolean isAddPhotos = false;
            if (photoItem != null && photoItem.enabled) {
                log.debug("SynchroValidateAsyncTask.internalOnPostExecute", "Photo sync is activated, add photos");
                final int photoCount = MediaItemProvider.getInstance().countItems(MediaFilter.Photo);
                log.debug("SynchroValidateAsyncTask.internalOnPostExecute", "Get local photo count : " + photoCount);
                isAddPhotos = (photoCount <= maxFileCount);
                if (isAddPhotos) {
                    log.info("SynchroValidateAsyncTask.internalOnPostExecute", "Upload " + photoCount + " photos to Cloud");
                } else {
                    log.warn("SynchroValidateAsyncTask.internalOnPostExecute", "Photo count exceed max files");
                }

                if(UserJourneyManager.getInstance().isUserRestricted() || UserJourneyManager.getInstance().isReadOnly(false)){
                    log.warn("SynchroValidateAsyncTask.internalOnPostExecute",
                            "On read only or in restricted mode - don't add existing media");
                    isAddPhotos = false;
                }
            } else {
                log.debug("SynchroValidateAsyncTask.internalOnPostExecute", "Photo sync is not activated");
            }
            boolean isAddVideos = false;
            if (videoItem != null && videoItem.enabled) {
                log.debug("SynchroValidateAsyncTask.internalOnPostExecute", "Video sync is activated, add videos");
                final int videoCount = MediaItemProvider.getInstance().countItems(MediaFilter.Video);
                log.debug("SynchroValidateAsyncTask.internalOnPostExecute", "Get local video count : " + videoCount);
                isAddVideos = (videoCount <= maxFileCount);
                if (isAddVideos) {
                    log.info("SynchroValidateAsyncTask.internalOnPostExecute", "Upload " + videoCount + " videos to Cloud");
                } else {
                    log.warn("SynchroValidateAsyncTask.internalOnPostExecute", "Video count exceed max files");
                }

                if(UserJourneyManager.getInstance().isUserRestricted() || UserJourneyManager.getInstance().isReadOnly(false)){
                    log.warn("SynchroValidateAsyncTask.internalOnPostExecute",
                            "On read only or in restricted mode - don't add existing media");
                    isAddVideos = false;
                }
            } else {
                log.debug("SynchroValidateAsyncTask.internalOnPostExecute", "Video sync is not activated");
            }
            // Called whether or not the save succeeded; with both flags false, no existing media
            // qualified.
            FileTransferManager.getInstance().addExistingMediaTransfers(isAddPhotos, isAddVideos, null, null);
            PopupManager.getInstance().closePopup(SyncFirstParamActivity.this, PopupType.LOADING);
            // On failure the error popup is shown, and dismissing it reaches onDialogButton's
            // default branch, which still opens the dashboard.
            if (saved == false) {
                TrackingManager.getInstance().trackSyncPopupError(SyncFirstParamActivity.this);
                PopupManager.getInstance().showPopupOnUiThread(SyncFirstParamActivity.this, SyncFirstParamActivity.this, PopupType.ERROR_ALERT,
                        true, false, false, getResources().getString(R.string.savingSyncParamErrorMessage), null);
            } else {
                launchDashboard();
            }
        }

        protected Boolean saveAll(Void... params) {
            // Every item is attempted even after a failure. A failing item is deactivated (Manual
            // mode for services, not running for media) and the result turns false; the other
            // items are still saved.
            boolean status = true;
            for (SyncItem item : items) {
                if (!item.saveSettings()) {
                    log.error("doInBackground", "Failed save synchronisation preferences for type '" + item.getTitle() + "'");
                    item.deactivate();
                    status = false;
                }
            }
            return status;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1) {
            // A grant activates only the flagged media items that are enabled. A refusal persists
            // both media items as not running, turns them off and records the denial.
            if (PermissionUtils.allGranted(grantResults)) {
                if(photoSyncFlag && photoItem.enabled){
                    photoItem.activate();
                }
                if(videoSyncFlag && videoItem.enabled){
                    videoItem.activate();
                }
            }
            else{
                storagePermissionDenied = true;
                photoItem.deactivate();
                photoItem.setEnabled(false);
                videoItem.deactivate();
                videoItem.setEnabled(false);
                Toast.makeText(this, getResources().getString(R.string.storage_permission_needed), Toast.LENGTH_SHORT).show();
            }
            onShowControls();
        } else if (requestCode == 2) {
            // The flag is set whatever the outcome. On refusal, if another profile was detected,
            // ContactSyncItem.setEnabled keeps the item on and shows its error popup instead.
            contactPermissionAsked = true;
            if (PermissionUtils.allGranted(grantResults)) {
                contactItem.activate();
                contactItem.setEnabled(true);
                onShowControls();
            }
            else{
                contactItem.deactivate();
                contactItem.setEnabled(false);
                onShowControls();
                Toast.makeText(this, getResources().getString(R.string.contact_permission_needed), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 3) {
            // Same as contacts, with the calendar item and its own error-popup rule.
            calendarPermissionAsked = true;
            if (PermissionUtils.allGranted(grantResults)) {
                calendarItem.activate();
                calendarItem.setEnabled(true);
                onShowControls();
            }
            else{
                calendarItem.deactivate();
                calendarItem.setEnabled(false);
                onShowControls();
                Toast.makeText(this, getResources().getString(R.string.calendar_permission_needed), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 4) {
            smsPermissionAsked = true;
            if (PermissionUtils.allGranted(grantResults)) {
                // The number check may open a popup, but the item is activated and enabled right
                // away; the popup's answer later decides enabled in onDialogButton.
                validateSmsNumber();
                smsItem.activate();
                smsItem.setEnabled(true);
                onShowControls();
            } else {
                smsItem.deactivate();
                smsItem.setEnabled(false);
                onShowControls();
                Toast.makeText(this, getResources().getString(R.string.sms_permission_needed), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 5) {
            // Both outcomes end in a load. A grant starts it directly. A refusal calls
            // displayListView, which skips the request now that phonePermissionAsked is true.
            phonePermissionAsked = true;
            if (PermissionUtils.allGranted(grantResults)) {
                 LoadSyncTask loadTask = new LoadSyncTask(SyncFirstParamActivity.this, syncItems);
                 AsyncTaskManager.getInstance().execute(loadTask, AsyncTaskManager.TaskUniqueness.unique_keep_new);
            }
            else{
                Toast.makeText(this, getResources().getString(R.string.phone_permission_needed_load_sync), Toast.LENGTH_SHORT).show();
                displayListView();
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected boolean onRefresh() {
        finish();
        return false;
    }

}
