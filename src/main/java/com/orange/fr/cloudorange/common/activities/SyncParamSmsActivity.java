/*
 * Settings screen for SMS synchronization, built on SyncParamPimActivity. At creation it asks for
 * the phone/SMS permissions. It reads the stored interval in loadFromSdk, or sets a fallback in
 * onLoadFailed, turns that interval into a checked radio button in onLoaded, and writes it back
 * with the monitoring state in prepareSave. The period group and network layout are shown or
 * hidden from isSynchroEnabled and, once this activity is registered as listener, from
 * onSynchroChanged. Turning sync on without an implicit login raises a popup, and onDialogButton
 * handles the answer by either disabling sync or revealing the period group.
 */
package com.orange.fr.cloudorange.common.activities;

import android.animation.LayoutTransition;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.BuildEnvironment;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.services.manager.SyncServiceManager;
import com.orange.fr.cloudorange.common.services.sync.engine.SmsSyncController;
import com.orange.fr.cloudorange.common.services.sync.engine.SyncController;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.dialog.DialogHolder;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.DebugUtils;
import com.orange.fr.cloudorange.common.utilities.PermissionUtils;

/**
 * Class Activity for SMS synchronization parameter
 */
public class SyncParamSmsActivity extends SyncParamPimActivity implements SyncParamActivity.SynchroListener {

    private static final AppLogger log = AppLogger.forClass(SyncParamSmsActivity.class);

    private RadioGroup periodRadioGroup ;
    private ImageButton informationsButton ;
    /**
     * Holds -1 until loadFromSdk or onLoadFailed assigns it; onLoaded maps it to a radio button
     * and prepareSave persists it.
     */
    long syncInterval = -1L;

    /**
     * Stays true except around the programmatic check in onLoaded, where it is set false for the
     * duration of that one call.
     */
    boolean suppressCheckListener = true;

    protected android.view.View networkLayout;


    /**
     * Delegates to getSmsSyncController, so both return the same SmsSyncController singleton
     * unless that method is overridden.
     */
    @Override
    protected SyncController createSyncManager() {
        // Always the shared SMS controller instance from getSmsSyncController().
        return getSmsSyncController();
    }

    /**
     * Method onCreate of the synchronization parameter activity of the sms
     * @param savedInstanceState
     */
    //////////// Activity Methods ////////////


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Request code 4 ties this request to the case 4 branch of onRequestPermissionsResult; no
        // request is made when every permission in phoneSmsPermissions is already held.
        if(!PermissionUtils.hasAllPermissions(this,PermissionUtils.phoneSmsPermissions)){
            PermissionUtils.requestPermissions(this, PermissionUtils.phoneSmsPermissions, 4);
        }
        networkLayout = findViewById(R.id.movingNetworkLayout);
        periodRadioGroup = (RadioGroup) findViewById(R.id.radioSmsPeriodicId);
        // The one-minute choice can be picked only in Debug builds; in every other environment its
        // button is hidden.
        if(DebugUtils.getDebugMode()==BuildEnvironment.Debug){
            periodRadioGroup.findViewById(R.id.everyMinute).setVisibility(View.VISIBLE);
        }else{
            periodRadioGroup.findViewById(R.id.everyMinute).setVisibility(View.GONE);
        }
        periodRadioGroup.setOnCheckedChangeListener(new SyncParamSmsIntervalListener(this));
        informationsButton  = (ImageButton) findViewById(R.id.buttonInformationsId);
        informationsButton.setOnClickListener(new SyncParamSmsInfoClickListener(this));
        informationsButton.setVisibility(View.VISIBLE);

        // Sets the initial visibility from the enabled state; onLoaded and onSynchroChanged adjust
        // it again later.
        if(isSynchroEnabled()){
            networkLayout.setVisibility(View.VISIBLE);
        }else{
            networkLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // LayoutTransition needs API 11, hence the guard; below that level, changes inside
        // movingSynchroLayout happen without animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            LinearLayout group = (LinearLayout) findViewById(R.id.movingSynchroLayout);
            LayoutTransition transition=new LayoutTransition();

            // Changing lasts 200, change-appearing 300 and disappearing 100, all with zero start
            // delay; appearing and change-disappearing keep their default durations.
            long duration = 200, durationOut = 300, durationCa = 100;
            int delay = 0;

            transition.setDuration(LayoutTransition.CHANGING,duration );
            transition.setDuration(LayoutTransition.CHANGE_APPEARING,durationOut);
            transition.setDuration(LayoutTransition.DISAPPEARING,durationCa);
            transition.setStartDelay(LayoutTransition.APPEARING, delay);
            transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, delay);
            transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, delay);
            transition.setStartDelay(LayoutTransition.DISAPPEARING, delay);
            transition.setStartDelay(LayoutTransition.CHANGING, delay);

            group.setLayoutTransition(transition);
        }
    }


    //////////// Protected Methods ////////////
    protected SmsSyncController getSmsSyncController() {
        return SmsSyncController.getInstance();
    }

    /**
     * Method loadFromSdk, load the sms synchronization interval from the Sdk
     */
    @Override
    protected void loadFromSdk() {
        // The fallback 3600000 applies when no value is stored, and it matches the everyHour
        // branch in onLoaded.
        syncInterval = PreferencesManager.getInstance().getLong(PreferenceKey.Interval_Sms_Synchronisation, 3600000L);
    }

    /**
     * Method prepareSave, save the sms synchronization interval to the Sdk
     */
    @Override
    protected void prepareSave() {
        // Stores the interval under Interval_Sms_Synchronisation, then tells SyncServiceManager to
        // start or stop SMS monitoring according to the current enabled state.
        PreferencesManager.PreferencesEditor edit = PreferencesManager.getInstance().edit();
        edit.putLong(PreferenceKey.Interval_Sms_Synchronisation, syncInterval);
        edit.commit();

        final SyncServiceManager manager = SyncServiceManager.getInstance();
        manager.setPimMonitoring(SyncScope.Sms, this.isSynchroEnabled());
    }

    /**
     * select item in the period popup when the sdk returns the sms synchronization period
     */
    @Override
    protected void onLoaded() {
        // everyDay stays checked for any interval not listed below, including the initial -1; for
        // example 604800000 checks everyWeek, while 120000 leaves everyDay checked.
        int rbIndex = R.id.everyDay;

        if( this.syncInterval == 60000L){
            rbIndex = R.id.everyMinute;
        }else if( this.syncInterval == 3600000L){
            rbIndex = R.id.everyHour;
        }else if( this.syncInterval == 86400000L){
            rbIndex = R.id.everyDay;
        }else if( this.syncInterval == 604800000L){
            rbIndex = R.id.everyWeek;
        }else if( this.syncInterval == 1296000000L){
            rbIndex = R.id.every15Days;
        }else if( this.syncInterval == 2592000000L){
            rbIndex = R.id.everyMonth;
        }else if( this.syncInterval == 31104000000L){
            rbIndex = R.id.everyYear;
        }

        // The flag is lowered only while check() runs, so the checked-change listener sees it
        // false during this programmatic selection; it is raised again right after.
        suppressCheckListener = false;
        periodRadioGroup.check(rbIndex);
        suppressCheckListener = true;
        if(isSynchroEnabled()){
            periodRadioGroup.setVisibility(View.VISIBLE);
            networkLayout.setVisibility(View.VISIBLE);
        }else{
            periodRadioGroup.setVisibility(View.GONE);
            networkLayout.setVisibility(View.GONE);
        }
        // Registers the listener only after the radio group and layouts reflect the loaded
        // interval and enabled state.
        setListener(this);
    }

    /**
     * Method getActionBarTitle
     * @return the value of title
     */
    @Override
    protected String getActionBarTitle() {
        return getString(R.string.synchroParamMesSmsTitle);
    }

    /**
     * Method onRefresh
     * @return the label of the save button
     */
    @Override
    protected String onRefresh() {
        return getString(R.string.saveTitleLabel);
    }

    @Override
    protected String onShowControls() {
        return getString(R.string.saveAutoLabel);
    }

    /**
     * Method getSyncType
     * @return SyncType of SMS
     */
    @Override
    protected SyncScope getSyncType() {
        return SyncScope.Sms;
    }

    /**
     * Method resetDefaults
     */
    @Override
    protected void resetDefaults() {
        // informationsLayout and issueFromView are inherited views; this method only shows them
        // and sets the SMS label text.
        informationsLayout.setVisibility(View.VISIBLE);
        issueFromView.setText(getResources().getString(R.string.smsSyncParamLabel));
        issueFromView.setVisibility(View.VISIBLE);
    }


    @Override
    public void onDialogButton(DialogHolder holder, PopupManager.PopupType type, PopupManager.ButtonType buttonType) {
        // Base handling runs first; only the SYNC_SMS_TEL_NUMBER_ERROR popup gets extra work here.
        super.onDialogButton(holder, type, buttonType);
        if(type == PopupManager.PopupType.SYNC_SMS_TEL_NUMBER_ERROR){
            // NEGATIVE turns synchronization back off; any other button reveals the period group,
            // which onSynchroChanged left unchanged while the popup was open.
            if(buttonType == PopupManager.ButtonType.NEGATIVE){
                setSynchroEnabled(false);
            }else{
                periodRadioGroup.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Method onSynchroChanged
     * @param enabled true if sms synchronization is enabled, false otherwise
     */
    @Override
    public void onSynchroChanged(boolean enabled) {

        // Without an implicit login, the period group keeps its visibility until the popup is
        // answered; the network layout is shown right away in both branches.
        if(enabled == true){
            //check if bad login
            if (!SessionManager.getInstance().isImplicitLogin()){
                PopupManager.getInstance().showPopupOnUiThread(this, this,
                        PopupManager.PopupType.SYNC_SMS_TEL_NUMBER_ERROR, true,true, false,
                        getResources().getString(R.string.smsBadTelNumberMessage),
                        getResources().getString(R.string.smsBadTelNumberTitle),
                        getResources().getString(R.string.smsBadTelNumberCancel),
                        getResources().getString(R.string.smsBadTelNumberConfirm));
            }else{
                periodRadioGroup.setVisibility(View.VISIBLE);
            }
            networkLayout.setVisibility(View.VISIBLE);
        }else{
            periodRadioGroup.setVisibility(View.GONE);
            networkLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Method getWebInfoText, get field(sms information label) of the resources strings.xml
     * @return smsInfoLabel string
     */
    @Override
    protected String getWebInfoText() {
        return getResources().getString(R.string.smsInfoLabel);
    }

    @Override
    protected void onLoadFailed() {
        // A load failure selects 86400000, the value that onLoaded maps to everyDay.
        syncInterval = 86400000L;
    }


    @Override
    public boolean canGoBack() {
        // Records the cancel before the base class decides whether back is allowed, so tracking
        // happens whatever the result.
        TrackingManager.getInstance().trackSmsCancel();
        return super.canGoBack();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 4: {
                // If any permission is refused, a toast is shown and openSyncActivity is called;
                // the break stops case 4 from reaching the base handler, which only receives other
                // request codes.
                if (!PermissionUtils.allGranted(grantResults)) {
                    Toast.makeText(this, getResources().getString(R.string.sms_permission_needed), Toast.LENGTH_SHORT).show();
                    openSyncActivity();
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

}
