/*
 * Settings screen for the usage-tracking toggle, the offline cache allowance, and clearing the
 * cache. onCreate reads the tracking preference and the current offline cache size and step from
 * OfflineFileManager, wires the listeners, and renders the cache texts. While resumed, it observes
 * the "offline" topic so that downloads and deletions refresh the usage text. Clearing goes
 * through a confirmation popup, after which ClearCacheTask stops audio and clears storage in the
 * background behind a loading dialog. Back restarts offline downloads, then opens the screen
 * recorded in openSource.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.model.OpenSource;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.services.manager.AudioServiceManager;
import com.orange.fr.cloudorange.common.support.OfflineFileManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.dialog.DialogHolder;
import com.orange.fr.cloudorange.common.dialog.DialogListener;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.DeviceInfo;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;
import com.orange.fr.cloudorange.common.utilities.dialog.LoadingDialog;

/**
 * Activity that manages the tracking setting and the offline cache.
 */
public class GlobalSettingActivity extends BaseActivity implements DialogListener{


    static final AppLogger logger = AppLogger.forClass(GlobalSettingActivity.class);
    private PreferencesManager preferences;
    private LoadingDialog loadingDialog;
    /**
     * Screen to return to on back; it is read from and written to saved state under the key
     * FINISH_ONLY.
     */
    private OpenSource openSource;

    //offline cache size step
    long offlineCacheSize;
    int cacheSizeStep;
    /**
     * Evaluated at construction through the application context, so that context must already
     * exist when the activity is instantiated.
     */
    final long cacheSizeStepLow = MyCo.getAppContext().getResources().getInteger(R.integer.offlineCacheSizeStepLow);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DeviceInfo.isSmartphone()) {
            // The portrait lock applies only to smartphones; other devices keep free rotation.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_global_setting);




        this.preferences = PreferencesManager.getInstance();

        boolean send = this.preferences.getBoolean(PreferenceKey.SendTraking, true);
        PreferencesManager p = this.preferences;
        ToggleButton toggleButton = (ToggleButton)findViewById(R.id.toggleButton);
        Button clearCacheButton = (Button) findViewById(R.id.clearCashButton);
        // The initial state is set before the listener is attached, so loading the saved
        // preference does not fire a change callback.
        toggleButton.setChecked(send);
        toggleButton.setOnCheckedChangeListener(new SendTrackingCheckListener(this, p));
        clearCacheButton.setOnClickListener(new ClearOfflineClickListener(this));
        configureActionBarDefault();

        ImageButton less = (ImageButton) findViewById(R.id.offlineCacheLessButton);
        ImageButton more = (ImageButton) findViewById(R.id.offlineCacheMoreButton);
        OfflineFileManager offlineFileManager = OfflineFileManager.getInstance();
        offlineCacheSize = offlineFileManager.getOfflineCacheSize();
        // The step index is derived from the current size so that the less/more buttons start from
        // the matching position.
        cacheSizeStep = offlineFileManager.getCacheSizeStep(offlineCacheSize);
        less.setOnClickListener(new OfflineLessClickListener(this, offlineFileManager));
        more.setOnClickListener(new OfflineMoreClickListener(this, offlineFileManager));
        updateCacheViews();

    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackingManager.getInstance().trackGlobalSettings();
        // Registration in onResume is paired with removal in onPause, so cache refreshes happen
        // only while the screen is in the foreground.
        TopicBroadcaster.getInstance().addObserver("offline", this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TopicBroadcaster.getInstance().removeObserver("offline", this);

    }

    final void updateCacheViews() {
        TextView offlineCacheAllocated = (TextView) findViewById(R.id.offlineCacheAllocated);
        TextView offlineCacheStatus = (TextView) findViewById(R.id.offlineCacheStatus);
        // A zero allowance is shown as the literal "0Mo" instead of going through the size
        // formatter.
        String formatedCacheSize = offlineCacheSize == 0L? "0Mo": StorageUtils.formatFileSize(offlineCacheSize);
        offlineCacheAllocated.setText(formatedCacheSize);
        long offlineFileSize = OfflineFileManager.getInstance().getUsedCacheSize();
        // With nothing cached, the status shows the whole allowance as available; otherwise it
        // shows the space in use.
        if (OfflineFileManager.getInstance().getUsedCacheSize() == 0) {
            offlineCacheStatus.setText(getResources().getString(R.string.offlineCacheAvailable, formatedCacheSize));
        } else {
            offlineCacheStatus.setText(getResources().getString(R.string.offlineCacheUsed, StorageUtils.formatFileSize(offlineFileSize)));
        }
    }

    @Override
    public void handleTopicMessage(TopicMessage msg) {
        TopicPayload payload = msg.getPayload();
        // Only download and delete events refresh the views; other payload types on the topic are
        // ignored.
        switch (payload.getType()) {
            case OFFLINE_FILE_DOWNLOADED:
            case OFFLINE_FILE_DELETED:
                updateCacheViews();
                return;
        }
    }

    @Override
    public boolean canGoBack() {


        // Pending offline downloads are resumed even when no destination matches and false is
        // returned.
        OfflineFileManager.getInstance().checkAndStartDownload();
      Intent intent;
        switch (openSource) {
            case fromSettings:
                intent = new Intent(this, SettingsActivity.class);
                break;
            case fromUniversFragment:
                intent = new Intent(this,UniversFragmentActivity.class);
                break;
            case fromOneFileView:
                intent = new Intent(this, OneFileViewActivity.class);
                break;
            default:
                return false;
        }

        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        finish();
        return true;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // Restores the back destination written by onSaveInstanceState under the same key.
        if ((savedInstanceState != null) && savedInstanceState.containsKey("FINISH_ONLY"))
            openSource = (OpenSource) savedInstanceState.getSerializable("FINISH_ONLY");

    }

    final void showClearCacheDialog() {
        PopupManager.getInstance().showPopup(this, PopupManager.PopupType.CLEAR_CACHE_DIALOG);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            savedInstanceState.putSerializable("FINISH_ONLY", openSource);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onDialogShow(PopupManager.PopupType popupType) {

    }

    @Override
    public void onDialogDismiss(PopupManager.PopupType popupType) {

    }

    @Override
    public void onDialogButton(DialogHolder dialogHolder, PopupManager.PopupType dialogType, PopupManager.ButtonType button) {
        // Only the clear-cache popup is handled: the positive button tracks and starts the clear,
        // and any other button is tracked as a cancel.
        if (dialogType.equals(PopupManager.PopupType.CLEAR_CACHE_DIALOG)) {
            if (button.equals(PopupManager.ButtonType.POSITIVE)) {
                TrackingManager.getInstance().trackEmptyCacheOk();
                new ClearCacheTask().execute();
            } else {
                TrackingManager.getInstance().trackEmptyCacheCancel();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cache space is released before the base class tears the activity down.
        CacheManager.getInstance().freeCacheSpace();
        super.onDestroy();
    }

    public class ClearCacheTask extends AsyncTask<Void, Void, Void> {

        @Override

        protected void onPreExecute() {
            // Kept in the outer field so onPostExecute can dismiss it after the background work.
            loadingDialog = new LoadingDialog(GlobalSettingActivity.this);
            loadingDialog.showMessage(R.string.clearCachePopupChargement);
            loadingDialog.showTitle(R.string.clearCachePopupTitle);
            loadingDialog.show();

            super.onPreExecute();
        }

        /**
         * Clear application cache.
         */
        @Override
        protected Void doInBackground(Void... params) {

            // Playback is stopped before the cache is cleared on the background thread.
            AudioServiceManager.getInstance().stopMusic();

            StorageUtils.clearCache(false);
            return null;
        }

        /**
         * task is done
         */
        @Override
        protected void onPostExecute(Void result) {
            // A failing dismiss is only logged, so the completion toast is still shown.
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
                logger.error("onPostExecute", "Error when hide loading dialog", e);
            }
            CloudUtils.showToastMessage(getString(R.string.clearCachePopupFinishMessage), Toast.LENGTH_LONG);
        }
    }

}
