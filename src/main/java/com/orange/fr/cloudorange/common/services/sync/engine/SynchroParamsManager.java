/*
 * Keeps one stored settings row per sync scope and turns each into a SyncSettingsDto. Missing rows
 * are filled with per-scope defaults from string-array resources, chosen by the user's current
 * network offer: index 0 for 3G or any other offer, index 1 for 4G. Saving a setting writes the
 * row and then updates the sync services: a stopped scope has its synchro stopped and its sync
 * files deleted, and syncable scopes get their monitoring flag refreshed. A stored Global row
 * marks old-format settings, which getMigrationState inspects and migrate rewrites and removes.
 * All callers share one lazily created instance and its DAO.
 */
package com.orange.fr.cloudorange.common.services.sync.engine;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.dao.SyncSettingsDao;
import com.orange.fr.cloudorange.common.database.SynchroParametersDao;
import com.orange.fr.cloudorange.common.dto.AccountInfo;
import com.orange.fr.cloudorange.common.dto.SyncSettingsDto;
import com.orange.fr.cloudorange.common.model.BuildEnvironment;
import com.orange.fr.cloudorange.common.model.MigrationAction;
import com.orange.fr.cloudorange.common.model.NetworkPolicy;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.SyncMode;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.services.manager.SyncServiceManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.DebugUtils;
import com.orange.sync.fr.interfaces.Sync;
import com.orange.sync.fr.prefs.Pref;
import com.orange.sync.fr.types.NetworkMode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Manages the synchronization parameters of each synchro type.
 */
public class SynchroParamsManager {

    private static final AppLogger logger = AppLogger.forClass(SynchroParamsManager.class);

    /**
     * Database access for the settings rows; every read and write in this class goes through this
     * one DAO.
     */
    private SynchroParametersDao store = new SynchroParametersDao();

    private static SynchroParamsManager instance = null;

    /**
     * Created on the first call and reused afterwards, so every caller works against the same
     * store.
     */
    public static SynchroParamsManager getInstance() {
        if (instance == null) {
            instance = new SynchroParamsManager();
        }
        return instance;
    }

    /**
     * Deletes every stored row. After this, getItemParameter returns defaults or null, depending
     * on pLoadDefaults.
     */
    public void reset(){
        store.deleteAll();
    }

    /**
     * Returns the parameters of the given type, loading the defaults when none are stored.
     */
    public SyncSettingsDto getItemParameterWithDefaults(final SyncScope pItemType) {
        return getItemParameter(pItemType, true);
    }

    /**
     * A stored row always wins. With no row, pLoadDefaults true builds defaults from the resources
     * and false returns null. Global is not a per-scope setting: debug builds throw, others log
     * and return a bare DTO. A failing lookup also yields a bare DTO rather than throwing to the
     * caller.
     */
    public SyncSettingsDto getItemParameter(final SyncScope pItemType, boolean pLoadDefaults){
        SyncSettingsDto vSync = null;
        if (pItemType == SyncScope.Global) {
            if (DebugUtils.getDebugMode() == BuildEnvironment.Debug) {
                throw new IllegalArgumentException("Illegal synchro type : Global");
            } else {
                logger.error("getItemParameter", "Illegal synchro type : Global");
                vSync = new SyncSettingsDto(pItemType);
            }
        } else {
            try {
                SyncSettingsDao vItem = store.findByType(pItemType);
                if (vItem == null) {
                    if (pLoadDefaults) {
                        logger.trace("getItemParameter", "Preferences not founded for type " + pItemType + ", load default");
                        vSync = new SyncSettingsDto(pItemType);
                        // Defaults come from the three resource helpers below, so they follow the
                        // network offer current at the time of the call.
                        vSync.setRunning(isDefaultActivated(pItemType));
                        vSync.setSyncMode(getDefaultAutomaticMode(pItemType));
                        vSync.setNetworkMode(getDefaultMode(pItemType));
                    }
                } else {
                    logger.trace("getItemParameter", "Preferences founded for type " + pItemType);
                    vSync = new SyncSettingsDto(vItem);
                }
            } catch (Exception e) {
                logger.error("[getItemParameter] Error while getting synchro item parameters", e);
                vSync = new SyncSettingsDto(pItemType);
            }
        }

        return vSync;
    }

    /**
     * Reads the scope's two-entry array; Boolean.parseBoolean treats anything other than "true"
     * (ignoring case) as false. Example: entries {"false","true"} give true on 4G and false for
     * any other offer. A null scope or a scope without an array gives false.
     */
    public boolean isDefaultActivated(SyncScope pScope){
        boolean vRet = false;
        int vArrayId = 0;
        if (pScope != null) {
            switch (pScope) {
                case Photo: vArrayId = R.array.defaultPhotoActivated; break;
                case Video: vArrayId = R.array.defaultVideoActivated; break;
                case Calendar: vArrayId = R.array.defaultAgendaActivated; break;
                case Sms: vArrayId = R.array.defaultSmsActivated; break;
                case Contact: vArrayId = R.array.defaultContactActivated; break;
            }
        }

        if (vArrayId != 0) {
            final String[] offers = MyCo.getAppContext().getResources().getStringArray(vArrayId);
            switch (UserJourneyManager.getInstance().getCurrentNetworkOffer()) {
                case OFFER_4G:
                    vRet = Boolean.parseBoolean(offers[1]);
                    break;
                case OFFER_3G:
                default:
                    vRet = Boolean.parseBoolean(offers[0]);
                    break;
            }
        }
        return vRet;
    }

    /**
     * Only the exact text "WifiAnd3G" maps to WifiAnd3G. Any other text, a scope without an array,
     * or an offer that is neither 3G nor 4G ends in WifiOnly.
     */
    public NetworkPolicy getDefaultMode(SyncScope pScope){
        String vNetwork = null;
        int vArrayId = 0;
        if (pScope != null) {
            switch (pScope) {
                case Photo: vArrayId = R.array.defaultPhotoMode; break;
                case Video: vArrayId = R.array.defaultVideoMode; break;
                case Calendar: vArrayId = R.array.defaultAgendaMode; break;
                case Sms: vArrayId = R.array.defaultSmsMode; break;
                case Contact: vArrayId = R.array.defaultContactMode; break;
            }
        }

        if (vArrayId != 0) {
            final String[] offers = MyCo.getAppContext().getResources().getStringArray(vArrayId);
            // This switch has no default branch, so an offer other than 3G or 4G leaves vNetwork
            // null and falls through to WifiOnly.
            switch (UserJourneyManager.getInstance().getCurrentNetworkOffer()) {
                case OFFER_4G:
                    vNetwork = offers[1];
                    break;
                case OFFER_3G:
                    vNetwork = offers[0];
                    break;
            }
        }

        if (vNetwork != null) {
            if (vNetwork.equals("WifiAnd3G")) {
                return NetworkPolicy.WifiAnd3G;
            }else if (vNetwork.equals("WifiOnly")) {
                return NetworkPolicy.WifiOnly;
            } else {
                return NetworkPolicy.WifiOnly;
            }

        }else {
            return NetworkPolicy.WifiOnly;
        }
    }

    /**
     * Covers every scope except Global, Unknown included. No entry is null, because defaults are
     * always loaded.
     */
    public List<SyncSettingsDto> getAllItemParameters() {
        List<SyncSettingsDto> status = new ArrayList<SyncSettingsDto>();
        for (SyncScope vScope : SyncScope.values()) {
            if (vScope != SyncScope.Global) {
                SyncSettingsDto dto = getItemParameterWithDefaults(vScope);
                status.add(dto);
            }
        }
        return status;
    }

    /**
     * Copies a controller's state into settings and saves them, so all of saveItemParameter's side
     * effects happen here too. The result is always marked running.
     */
    public SyncSettingsDto fromSynchro(SyncController<? extends Sync, ? extends Pref> pSynchro){
        SyncSettingsDto vSync = new SyncSettingsDto(pSynchro.getDataType());
        vSync.setRunning(true);
        vSync.setSyncMode(pSynchro.isAuto() ? SyncMode.Automatic : SyncMode.Manual);
        vSync.setNetworkMode(pSynchro.getNetworkMode() == NetworkMode.WIFI_ONLY ? NetworkPolicy.WifiOnly : NetworkPolicy.WifiAnd3G);
        saveItemParameter(vSync);
        return vSync;
    }

    /**
     * Stores the given parameters and updates the synchro services accordingly.
     */
    public void saveItemParameter(final SyncSettingsDto pItem) {
        // Instanciate the synchronization parameters object

        SyncSettingsDao vStore = new SyncSettingsDao();
        // The network mode is stored through setMode and the sync mode through setPolicy.
        // getMigrationState and migrate read the sync mode back through getPolicy.
        vStore.setEnabled(pItem.isRunning());
        vStore.setCategory(pItem.getAccount());
        vStore.setMode(pItem.getNetworkMode());
        vStore.setPolicy(pItem.getSyncMode());
        vStore.setCreationDate(pItem.getStartDate());
        vStore.setUpdateDate(pItem.getEndDate());

        // Save parameters into database based storage system
        store.saveOrInsert(vStore);

        // For a stopped scope, after the row is saved, this stops its running synchro, refreshes
        // its last item date from the database and deletes its sync files, in that order.
        if (!pItem.isRunning()){
            SyncServiceManager.clearConnection().stopSynchro(pItem.getAccount());
            MediaSync.getInstance().updateLastItemDateFromDatabase(pItem.getAccount());
            MediaSync.getInstance().deleteSyncFilesByType(pItem.getAccount());
        }

        // Only syncable scopes trigger updateServices. It re-reads every scope from the store, so
        // it already sees the row saved above.
        if (pItem.getAccount().syncable){
            updateServices();
        }
    }

    /**
     * Returns false for null, and for any scope when no scope is running, before pType is
     * examined; past that check Global is true. Other scopes are read without defaults, so a scope
     * with no stored row counts as not activated even if its default would be on.
     */
    public boolean isSynchroActivated(SyncScope pType){
        boolean vResult = false;

        if (pType != null) {
            if (!isGlobalActivated()) {
                logger.info("[synchroIsActivated] Global synchro is not activated => " + pType.name() + " synchro is not activated");
            } else {
                if (pType == SyncScope.Global){
                    vResult = isGlobalActivated();
                } else {
                    SyncSettingsDto vSettings = getItemParameter(pType, false);
                    if (vSettings == null) {
                        logger.info("[synchroIsActivated] " + pType.name() + " synchro is not defined");
                    } else if (!vSettings.isRunning()) {
                        logger.info("[synchroIsActivated] " + pType.name() + " synchro is not activated");
                    } else {
                        vResult = true;
                    }
                }

            }
        }

        return vResult;
    }

    /**
     * Wipes all rows, then writes a fresh one for every scope except Global. Example: with
     * pAutomaticMode false only syncable scopes run; with true, scopes whose resource default is
     * on run too. Scopes listedInStatus are forced to Automatic. Each save runs saveItemParameter
     * in full, so stopped scopes also get their synchro stopped and files deleted.
     */
    public void loadDefaults(boolean pAutomaticMode){
        reset();
        for (SyncScope vScope : SyncScope.values()) {
            if (vScope != SyncScope.Global) {
                SyncSettingsDto vSync = new SyncSettingsDto(vScope);
                vSync.setRunning(vScope.syncable || (pAutomaticMode && isDefaultActivated(vScope)));
                vSync.setNetworkMode(getDefaultMode(vScope));
                vSync.setSyncMode(vScope.listedInStatus ? SyncMode.Automatic : getDefaultAutomaticMode(vScope));
                saveItemParameter(vSync);
            }
        }
    }

    /**
     * Uses index 1 of the scope's array on 4G and index 0 otherwise. A null scope or a scope
     * without an array gives Manual.
     */
    public SyncMode getDefaultAutomaticMode(SyncScope pScope){
        boolean vIsAuto = false;
        int vArrayId = 0;
        if (pScope != null) {
            switch (pScope) {
                case Photo: vArrayId = R.array.defaultPhotoAutomaticMode; break;
                case Video: vArrayId = R.array.defaultVideoAutomaticMode; break;
                case Calendar: vArrayId = R.array.defaultAgendaAutomaticMode; break;
                case Sms: vArrayId = R.array.defaultSmsAutomaticMode; break;
                case Contact: vArrayId = R.array.defaultContactAutomaticMode; break;
            }
        }

        if (vArrayId != 0) {
            final String[] offers = MyCo.getAppContext().getResources().getStringArray(vArrayId);
            vIsAuto = UserJourneyManager.getInstance().getCurrentNetworkOffer() == AccountInfo.OfferType.OFFER_4G ? Boolean.parseBoolean(offers[1]) : Boolean.parseBoolean(offers[0]);
        }
        return vIsAuto ? SyncMode.Automatic : SyncMode.Manual;
    }

    /**
     * Unstored Photo or Video settings count through their defaults.
     */
    public boolean isMediaActivated() {
        return getItemParameterWithDefaults(SyncScope.Photo).isRunning() ||
                getItemParameterWithDefaults(SyncScope.Video).isRunning();
    }

    /**
     * @return true, if is global synchro activated
     */
    public boolean isGlobalActivated() {
        // True as soon as one of the five scopes is running, using defaults for unstored ones.
        // Evaluation stops at the first running scope, and each check is a separate store lookup.
        return getItemParameterWithDefaults(SyncScope.Photo).isRunning() ||
                getItemParameterWithDefaults(SyncScope.Video).isRunning() ||
                getItemParameterWithDefaults(SyncScope.Calendar).isRunning() ||
                getItemParameterWithDefaults(SyncScope.Contact).isRunning() ||
                getItemParameterWithDefaults(SyncScope.Sms).isRunning();
    }


    /**
     * Collects scopes that are both automatic and running, leaving out Global and Unknown. Contact
     * and Calendar also need their sync managers to allow syncing. With pAll false only
     * LAUNCH_ON_START scopes are kept; with true all qualifying scopes are kept.
     */
    public Set<SyncScope> getSynchronizableTypes(boolean pAll){
        Set<SyncScope> vTypes = new HashSet<SyncScope>();

        for (SyncScope vScope : SyncScope.values()) {
            if (vScope != SyncScope.Global && vScope != SyncScope.Unknown) {
                SyncSettingsDto vSettings = getItemParameterWithDefaults(vScope);

                if ((vScope != SyncScope.Contact || ContactSyncManager.getInstance().isSyncAllowed())
                        && (vScope != SyncScope.Calendar || CalendarSyncManager.getInstance().isSyncAllowed())) {

                    if (vSettings.isAutomaticSync() && vSettings.isRunning() && (pAll || vScope.launchMode.equals(SyncScope.LaunchMode.LAUNCH_ON_START))) {
                        vTypes.add(vScope);
                    }
                }
            }
        }
        return vTypes;
    }

    /**
     * Reports only whether the scope's sync mode is automatic, with defaults for unstored scopes;
     * the running flag is not consulted.
     */
    public boolean isItemActive(SyncScope pScope) {
        SyncSettingsDto vSettings = getItemParameterWithDefaults(pScope);
        return vSettings.isAutomaticSync();
    }

    /**
     * Recomputes PIM monitoring for each syncable scope: it is on only when the scope is both
     * automatic and running.
     */
    public void updateServices(){

        List<SyncSettingsDto> vSynchroParamsList = getInstance().getAllItemParameters();
        for (SyncSettingsDto vSynchroParams : vSynchroParamsList) {
            if (vSynchroParams.getAccount().syncable) {
                boolean vMonitoring = getItemParameterWithDefaults(vSynchroParams.getAccount()).isAutomaticSync() && vSynchroParams.isRunning();
                SyncServiceManager.clearConnection().setPimMonitoring(vSynchroParams.getAccount(), vMonitoring);
            }
        }
    }

    /**
     * No Photo row gives ShowOptin. A Photo row without a Global row gives Nothing. A Global row
     * whose policy is Manual gives ShowOptin. Otherwise the result is Migrate when any scope is
     * running and ShowOptin when none is.
     */
    public MigrationAction getMigrationState(){
        MigrationAction vAction = MigrationAction.Nothing;
        SyncSettingsDao vOldSetting = store.findByType(SyncScope.Global);
        SyncSettingsDao vSetting = store.findByType(SyncScope.Photo);

        if (vSetting == null) {
            vAction = MigrationAction.ShowOptin;
        } else {
            if (vOldSetting == null) {
                vAction = MigrationAction.Nothing;
            } else if (vOldSetting.getPolicy() == SyncMode.Manual) {
                vAction = MigrationAction.ShowOptin;
            } else if (isGlobalActivated() ) {
                vAction = MigrationAction.Migrate;
            } else {
                vAction = MigrationAction.ShowOptin;
            }
        }

        return vAction;
    }

    /**
     * Rewrites each stored row in place. listedInStatus scopes become Automatic. Other syncable
     * scopes turn their old on/off state into the policy (enabled gives Automatic, disabled gives
     * Manual) and are then marked enabled. The Global row is removed last, after which
     * getMigrationState returns Nothing while a Photo row exists.
     */
    public void migrate(){
        logger.info("migrate","Migrating the synchro parameters");
        for (SyncScope vType : SyncScope.values()) {
            SyncSettingsDao vOldStore = store.findByType(vType);
            if (vOldStore != null) {
                if (vType.listedInStatus) {
                    vOldStore.setPolicy(SyncMode.Automatic);
                } else if (vType.syncable) {
                    if (vOldStore.isEnabled()) {
                        vOldStore.setPolicy(SyncMode.Automatic);
                    } else {
                        vOldStore.setPolicy(SyncMode.Manual);
                    }
                    // This must stay after the policy is derived from isEnabled; reversing the two
                    // steps would make every syncable scope Automatic.
                    vOldStore.setEnabled(true);
                }

                store.update(vOldStore);
            }
        }
        store.deleteGlobal();
    }

    /**
     * Persists a preference flag; nothing in this class sets it back to false.
     */
    public void setUserHasChanged(){
        logger.debug("setUserHasChanged", "User has changed !");
        PreferencesManager.PreferencesEditor vEditor = PreferencesManager.getInstance().edit();
        vEditor.putBoolean(PreferenceKey.SyncUserHasChanged, true);
        vEditor.commit();
    }

    /**
     * Reads the same flag, which is false when it was never written.
     */
    public boolean userHasChanged(){
        boolean vHasChanged = PreferencesManager.getInstance().getBoolean(PreferenceKey.SyncUserHasChanged, false);
        logger.debug("userHasChanged", "User has changed : " + vHasChanged);
        return vHasChanged;
    }
}
