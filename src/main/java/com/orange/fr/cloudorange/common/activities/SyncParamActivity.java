package com.orange.fr.cloudorange.common.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.dto.SyncSettingsDto;
import com.orange.fr.cloudorange.common.model.NetworkPolicy;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.DeviceInfo;
import com.orange.fr.cloudorange.common.utilities.PermissionUtils;
import com.orange.sync.fr.types.NetworkMode;

/**
 * Classe abstraite qui représente une activité de paramétrage de la synchronisation par service
 *
 */
public abstract class SyncParamActivity extends BaseActivity {
    /** Pour les logs */
    private static final AppLogger logger = AppLogger.forClass(SyncParamActivity.class);
    /** SharedPreferences stockant les réglages */
    protected PreferencesManager syncSettings;
    /** Liste des paramètres de synchro du service concerné */
    protected SyncSettingsDto syncAccount;
    /** TextView pour l'information précisant l'origine de la sync */
    protected TextView issueFromView;
    /** Layout pour le message d'info */
    protected View informationsLayout;
    /** Bouton pour activer/désactiver la synchronisation automatique */
    private ToggleButton autoSyncToggle;
    /** Radio bouton Wifi */
    private ToggleButton wifiToggle;
    /** Radio bouton WIFI3G */
    private ToggleButton wifi3GToggle;
    /** Label associé au radio bouton Wifi */
    private TextView wifiLabel;
    /** Label associé au radio bouton WIFI3G */
    private TextView wifi3GLabel;
    /** Titre de catégorie du layout synchro */
    private TextView titleView;
    /** Label indiquant de quoi s'agit le toggle de synchro auto */
    private TextView autoSyncLabel;
    /** Texte d'information sur la synchro */
    private TextView webInfoView;
    /** Etat du toggle de synchro auto */
    private boolean synchroEnabled = false;
    /** Mode de connexion choisi */
    private NetworkMode networkMode;
    /** Faux pendant la mise à jour des boutons de mode de connexion */
    private boolean updatingMode = true;
    private boolean syncAllowed = true;
    boolean hasLocalItems = false;
    boolean hasRemoteItems = false;
    SynchroListener listener;

    /**
     * @return Vrai si la synchro peut être lancée
     */
    protected abstract boolean isSyncAllowed();

    protected abstract void loadSyncData();

    /**
     * Définit un listener sur le changement du mode de synchro auto
     *
     * @param listener Le listener
     */
    protected void setListener(SynchroListener listener) {
        this.listener = listener;
    }

    /**
     * Portrait is locked on smartphones before super.onCreate, so the screen is built in portrait
     * from the start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (DeviceInfo.isSmartphone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        configureActionBarDefault();

        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.activity_synchro_params);

        wifiToggle = (ToggleButton) findViewById(R.id.radioParamWifi);
        wifi3GToggle = (ToggleButton) findViewById(R.id.radioParamWifi3G);
        wifiLabel = (TextView) findViewById(R.id.textviewRadioParamWifi);
        wifi3GLabel = (TextView) findViewById(R.id.textviewRadioParamWifi3G);
        titleView = (TextView) findViewById(R.id.titleSynchroSettings);
        autoSyncLabel = (TextView) findViewById(R.id.textViewSynchroAuto);
        webInfoView = (TextView) findViewById(R.id.syncWebInfoId);
        autoSyncToggle = (ToggleButton) findViewById(R.id.toggleSynchroAutoId);
        issueFromView = (TextView) findViewById(R.id.issueFromId);
        informationsLayout = (View) findViewById(R.id.layoutInformationsId);

        // Each toggle gets both a click listener and a checked-change listener, so a programmatic
        // setChecked can also reach the check listeners.
        autoSyncToggle.setOnClickListener(new SyncParamToggleClickListener(this));
        autoSyncToggle.setOnCheckedChangeListener(new SyncParamActivityCheckListener(this));

        wifiToggle.setOnClickListener(new SyncParamActivityEnableClickListener(this));
        wifiToggle.setOnCheckedChangeListener(new SyncParamActivityWifiOnlyCheckListener(this));

        wifi3GToggle.setOnClickListener(new SyncParamActivityDisableClickListener(this));
        wifi3GToggle.setOnCheckedChangeListener(new SyncParamActivityWifiAnd3GCheckListener(this));

        wifiLabel.setOnClickListener(new SyncParamActivityWifiOnlyClickListener(this));
        wifi3GLabel.setOnClickListener(new SyncParamActivityWifiAnd3GClickListener(this));

        // Définit le contenu des différents labels
        titleView.setText(onRefresh());
        autoSyncLabel.setText(onShowControls());
        webInfoView.setText(getWebInfoText());

        // Data loads only once the phone permissions are held. Otherwise loading waits for the
        // answer to request 5.
        if (PermissionUtils.hasAllPermissions(this, PermissionUtils.phonePermissions)) {
            loadSyncData();
        } else {
            PermissionUtils.requestPermissions(this, PermissionUtils.phonePermissions, 5);
        }
    }

    protected abstract String onRefresh();

    protected abstract String onShowControls();

    /**
     * @return Le texte d'information sur la synchro
     */
    protected abstract String getWebInfoText();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Définit le statut du toggle de la synchro automatique pour mettre à jour l'interface utilisateur
     *
     * @param enabled Vrai si doit être activé
     */
    protected void setSynchroEnabled(boolean enabled) {
        // setChecked may fire the check listener before synchroEnabled is updated, so during that
        // callback isSynchroEnabled still returns the previous state.
        if (enabled) {
            autoSyncToggle.setChecked(true);
        } else {
            autoSyncToggle.setChecked(false);
        }
        synchroEnabled = enabled;

        // Clickability depends only on allowsNetworkChoice, never on the auto-sync state.
        if (allowsNetworkChoice()) {
            wifi3GToggle.setClickable(true);
            wifiToggle.setClickable(true);
            wifiLabel.setClickable(true);
            wifi3GLabel.setClickable(true);
        } else {
            wifi3GToggle.setClickable(false);
            wifiToggle.setClickable(false);
            wifiLabel.setClickable(false);
            wifi3GLabel.setClickable(false);
        }
    }

    /**
     * @return Vrai si l'utilisateur peut choisir le mode de connexion de synchro (WIFI/3G)
     */
    protected boolean allowsNetworkChoice() {
        return true;
    }

    /**
     * A partir d'une politique de synchro, met à jour les boutons et le mode actuel
     *
     * @param policy La politique de synchro
     */
    protected void setNetworkMode(NetworkPolicy policy) {
        // updatingMode is false while the toggles are being set, so a nested call triggered by
        // their check listeners does nothing. Any policy other than WifiAnd3G, including null,
        // selects Wi-Fi only.
        if (updatingMode) {
            updatingMode = false;
            if (policy == NetworkPolicy.WifiAnd3G) {
                wifi3GToggle.setChecked(true);
                wifiToggle.setChecked(false);
                networkMode = NetworkMode.ALL;
            } else {
                wifi3GToggle.setChecked(false);
                wifiToggle.setChecked(true);
                networkMode = NetworkMode.WIFI_ONLY;
            }
            updatingMode = true;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public void onResume() {
        super.onResume();
        // Tracking runs on every resume, not once per creation.
        TrackingManager.getInstance().trackSyncOpen(getSyncType(), this);

        // syncSettings is null until the first onResume, so code reached from onCreate must not
        // use it.
        syncSettings = PreferencesManager.getInstance();

        getSupportActionBar().setTitle(getActionBarTitle());
    }

    protected abstract String getActionBarTitle();

    protected abstract SyncScope getSyncType();

    /**
     * Ouvre l'activité de synchronisation
     */
    protected void openSyncActivity() {
        Intent sync = new Intent(this, SyncActivity.class);
        // The sync screen starts a sync on open only when auto-sync is on, there are local or
        // remote items, and the subclass allows it. Otherwise it opens without extras.
        if (synchroEnabled && (hasLocalItems || hasRemoteItems) && isSyncAllowed()) {
            sync.putExtra("start_synchro_on_create", true);
            // The scope is passed as its enum name string.
            sync.putExtra("start_synchro_type", getSyncType().name());
        }
        startActivity(sync);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        // This screen is finished, so back from the sync screen does not return here.
        finish();
    }

    /**
     * @return Vrai si le toggle de synchro auto est activé
     */
    protected boolean isSynchroEnabled() {
        return synchroEnabled;
    }

    /**
     * @return Le mode de connexion actuel
     */
    protected NetworkMode getNetworkMode() {
        return networkMode;
    }

    @Override
    public boolean canGoBack() {
        // Every back request runs the subclass sync action first. The result is always false,
        // whatever that action does.
        runSyncAction();
        return false;
    }

    /**
     * Exécute l'action associée aux toggles de synchro lors du retour
     */
    protected abstract void runSyncAction();

    /**
     * Listener sur le changement du mode de synchro auto
     */
    protected interface SynchroListener {
        void onSynchroChanged(boolean isEnabled);
    }

    @Override
    public void handleTopicMessage(TopicMessage listener) {
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
    }

    /**
     * The activity is not recreated here, so the width is read again from resources for the new
     * configuration and applied to both containers before super runs.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        final LinearLayout synchroLayout = (LinearLayout) findViewById(R.id.synchroAutoId);
        final RelativeLayout screenLayout = (RelativeLayout) findViewById(R.id.screen);
        final int synchroSettingsWidth = getResources().getDimensionPixelSize(R.dimen.synchro_settings_width);
        ViewGroup.LayoutParams listLayoutParams;
        listLayoutParams = synchroLayout.getLayoutParams();
        listLayoutParams.width = synchroSettingsWidth;
        synchroLayout.setLayoutParams(listLayoutParams);
        listLayoutParams = screenLayout.getLayoutParams();
        listLayoutParams.width = synchroSettingsWidth;
        screenLayout.setLayoutParams(listLayoutParams);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request 5 is the phone permission request issued in onCreate. Subclasses forward their
        // other codes here.
        if (requestCode == 5) {
            if (PermissionUtils.allGranted(grantResults)) {
                loadSyncData();
            } else {
                // Without the permission the data cannot load, so the user is sent to the sync
                // screen.
                Toast.makeText(this, getResources().getString(R.string.phone_permission_needed_load_sync), Toast.LENGTH_SHORT).show();
                openSyncActivity();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
