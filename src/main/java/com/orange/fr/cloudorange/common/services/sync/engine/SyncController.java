/*
 * Base class for server synchronisation of one data type, generic over the SDK's sync object E and
 * preference object F, which subclasses create. It sets both up against the current user session,
 * runs a sync, and saves or loads the auto-sync flag and network mode. Each of these operations
 * makes up to three attempts and redoes setup after an authentication error or a
 * BadSequenceException. A persisted processing flag, shared by all subclasses, stops two syncs
 * from overlapping. As Observer of the sync object, it turns progress notifications into calls on
 * registered SyncListeners, starting with a logging one.
 */
package com.orange.fr.cloudorange.common.services.sync.engine;

import com.orange.authentication.manager.OLUssoCookieIdentity;
import com.orange.authentication.manager.OLUssoIdentityType;
import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.sync.fr.extra.BadSequenceException;
import com.orange.sync.fr.interfaces.Sync;
import com.orange.sync.fr.prefs.Pref;
import com.orange.sync.fr.types.Environment;
import com.orange.sync.fr.types.NetworkMode;
import com.orange.sync.fr.types.ResultType;

import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import lombok.SneakyThrows;

/**
 * Must be instanced as a singleton
 */
public abstract class SyncController<E extends Sync, F extends Pref> implements Observer
{
    // ===========================================================
    // Interface
    // ===========================================================

    public interface SyncListener
    {
        /**
         * Called on progress
         * @param innerProgress progress in % of one specific data type
         * @param dataType synchronised data type
         *
         * @see SyncListener#onProgress
         */
        void onProgressPercent(int innerProgress, SyncScope dataType);

        /**
         * Called on progress
         * @param total total to reach
         * @param progress progress through total
         */
        void onProgress(int total, int progress, SyncScope dataType);
    }

    public enum SyncState
    {
        OK,
        OTHER_PROFILE_DETECTED,
        NO_SOURCE_SELECTED,
        UNKOWN
    }

    // ===========================================================
    // Variables
    // ===========================================================

    AppLogger log = AppLogger.forClass(SyncController.class);

    /**
     * In-memory preference values; the setters change only these, and subclasses copy them into F
     * before pref.save and back out after pref.load.
     */
    protected boolean autoSync = false;
    protected NetworkMode networkMode = NetworkMode.ALL;

    /**
     * Set to true only when both setups and the observer registration in initSyncSdk succeed. It
     * is cleared by resetSetup and after a BadSequenceException in the preference paths, and is
     * checked before each first attempt.
     */
    private boolean setupDone = false;

    private E sync = null;
    private F pref = null;

    /**
     * Never null once constructed, and addListener drops nulls, so iteration needs no element
     * checks.
     */
    private List<SyncListener> listeners;

    // ===========================================================
    // Constructors
    // ===========================================================

    public SyncController(AppLogger log) {
        // createSync and createPref are abstract and run here, before subclass field initialisers,
        // so implementations can use only static state. The default logger from the field
        // initialiser is replaced right after.
        this.sync = createSync();
        this.pref = createPref();
        this.log = log;

        listeners = new LinkedList<SyncController.SyncListener>();
        // Every controller starts with a logging listener, so progress is traced even when no
        // other listener is added.
        addListener(new LoggingSyncListener(this));
    }

    public abstract F createPref();

    public abstract E createSync();

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    public boolean isAuto() {
        return autoSync;
    }

    public void setAuto(boolean isAuto) {
        autoSync = isAuto;
    }

    public NetworkMode getNetworkMode() {
        return networkMode;
    }

    public void setNetworkMode(NetworkMode mode) {
        networkMode = mode;
    }

    // ===========================================================
    // Synchronization
    // ===========================================================

    public ResultType launch() {
        // Returns the SDK result of the last attempt, or BACKEND_ERROR once three attempts have
        // been used.
        return launchWithRetry(0);
    }

    /**
     * Reset setup with sync servers.
     * The setup is done again on the next synchronisation or preferences access.
     */
    public void resetSetup() {
        // Reset sync setup
        setupDone = false;
    }

    /**
     * Recursive retry in which nbTry counts attempts from 0, and the branch below runs for 0, 1
     * and 2. Setup is redone on every retry, and on the first attempt if it has never succeeded.
     * Example: three AUTHENTICATION_ERROR results in a row lead to a call with nbTry 3, which
     * returns BACKEND_ERROR, and that value passes back up through the earlier calls.
     */
    private ResultType launchWithRetry(int nbTry) {
        log.debug("launchSynchro", "Try to launch synchro (nb try = " + nbTry + ")");

        ResultType result = null;

        // Max 3 tries
        if (nbTry <= 2) {
            // If manual retry or sdk not setup, re-setup synch sdk
            if (nbTry > 0 || setupDone == false) {
                log.debug("launchSynchro", "Sync sdk not init, init it (nbTry = '" + nbTry + "' and setupDone = '" + setupDone + "')");

                // Setup failures are only logged inside initSyncSdk, so the sync is still
                // attempted with whatever setup state exists.
                initSyncSdk(true);
            }

            // Call pre sync action
            log.info("launchSynchro", "Launch presync");
            // Runs before every attempt, retries included.
            onPreSync();

            try {
                // Launch pim synchronisation
                result = doSync();
            }
            catch (BadSequenceException bse) {
                // Setup has associated sync object, so we have to retry
                log.info("launchSynchro", "BadSequence detected, retry sync ");

                // A BadSequenceException means setup must be redone; the next attempt has nbTry
                // above 0, which forces initSyncSdk.
                return launchWithRetry(nbTry+1);
            }

            log.info("launchSynchro", "Result = " + result);

            // If result is "authenticate error", retry
            if (result == ResultType.AUTHENTICATION_ERROR) {
                log.info("launchSynchro", "Authent error, retry sync ");
                result = launchWithRetry(nbTry+1);
            }
        }
        // Too much try, return error
        else {
            log.info("launchSynchro", "Too much authenticate error, sync failed");
            result = ResultType.BACKEND_ERROR;
        }

        return result;
    }

    /**
     * Reads the current identity from SessionManager, so a session must be open, and maps its type
     * with toIdentityCode. The environment resource must name an Environment constant, since
     * valueOf is applied to it. The sync and preference objects get the same environment, package,
     * version name and session cookie, and this controller registers as observer of the sync
     * object to receive progress.
     */
    private void initSyncSdk(boolean async) {

        OLUssoCookieIdentity myIdentity = SessionManager.getInstance().getCurrentIdentity();
        int identityType = toIdentityCode(myIdentity.getUserIdentityType());


        // SetupEnvironment
        final String environment = MyCo.getAppContext().getString(R.string.syncPimEnvironment);
        log.info("initSyncSdk", "Environment string used => " + environment);
        log.info("initSyncSdk", "Environment enum used => " + Environment.valueOf(environment));

        // SetupAppPackage
        final String appPackage = MyCo.getAppContext().getPackageName();

        // SetupClient
        final String userAgent = CloudUtils.getAppVersionName();

        // setupGoogleIdSender
        String googleIdSender = MyCo.getAppContext().getString(R.string.synchroGcmIdSender);

        // Login is the identity's email, falling back to the MSISDN when the email is null or
        // empty.
        String login = myIdentity.getEmail();
        if ( (login == null) || (login.equals("")) ) {
            login = myIdentity.getMsisdn();
        }

        // On any exception here, setupDone keeps its previous value and the error is logged, not
        // rethrown.
        try {
            sync.setup(Environment.valueOf(environment), MyCo.getAppContext(), appPackage, userAgent, myIdentity.getWassupCookie(), login, identityType, myIdentity.getMsisdn());
            sync.addObserver(this);

            pref.setup(Environment.valueOf(environment), MyCo.getAppContext(), appPackage, userAgent, myIdentity.getWassupCookie(), googleIdSender, identityType);

            // Before sync, be sure that setup is executed with success
            setupDone = true;
        }
        catch (Exception ex) {
            log.error("initSyncSdk", "Error when setup SDK", ex);
        }
    }


    public void savePrefs() {
        savePrefsWithRetry(0);
    }

    @SneakyThrows
    private void savePrefsWithRetry(int nbTry) {
        ResultType result = null;

        log.debug("savePrefSynchro", "Try to save preference (Nb try = " + nbTry + ")");

        try {
            // Max 3 tries
            if (nbTry <= 2) {
                // If manual retry or sdk not setup, re-setup synch sdk
                if (nbTry > 0 || setupDone == false) {
                    log.debug("savePrefSynchro", "Sync sdk not init, init it (nbTry = '" + nbTry + "' and setupDone = '" + setupDone + "')");
                    initSyncSdk(true);
                }

                // Inject preferences in pim prefs
                writeToPref(pref);

                result = pref.save();
                log.info("savePrefSynchro", "Result = " + result);

                // If result is "authenticate error", retry
                if (result == ResultType.AUTHENTICATION_ERROR) {
                    savePrefsWithRetry(nbTry+1);
                }
                // Else if result is not OK, throw SyncException
                else if (result != ResultType.OK && result != ResultType.PUSH_ERROR) {
                    throw new SyncException("Can't save synchronisation preferences (Server response = '" + result + "')", result);
                }
            }
            // Too much try, throw SyncException
            else {
                // A fourth attempt throws with BACKEND_ERROR, which the SyncException catch below
                // passes up unchanged through every recursion level.
                throw new SyncException("Save pref retry count retrieve", ResultType.BACKEND_ERROR);
            }
        }
        catch (BadSequenceException bse) {
            log.error("", "", bse);
            log.info("savePrefSynchro", "BadSequence detected, sdk setup must be done");
            // Forces setup again; the retry would redo it anyway, because nbTry will then be above
            // 0.
            setupDone = false;

            // Setup has associated sync object, so we have to retry
            savePrefsWithRetry(nbTry+1);
        }
        // If it's sync exception, just reput it in stack
        catch (SyncException se) {
            // A separate catch, so that SyncExceptions, including those from deeper retries, are
            // not wrapped by the generic catch below.
            throw se;
        }
        // If it's an another exception, wrap it with the result type
        catch (Exception e) {
            log.error("", "", e);
            log.info("savePrefSynchro", "Error while saving synchronisation preferences");
            // result is null when the failure came before pref.save returned.
            throw new SyncException(e, result);
        }
    }

    protected abstract void writeToPref(F pref) throws SyncException;

    public void loadPrefs() throws SyncException {
        loadPrefsWithRetry(0);
    }


    /**
     * Mirror of savePrefsWithRetry for pref.load; on OK or PUSH_ERROR, readFromPref copies the
     * loaded values into memory. There is no separate catch for SyncException, so one thrown in
     * the try block is caught by the generic catch and wrapped again with this level's result.
     * This covers the throws below, readFromPref and deeper retries. Example: after three
     * authentication errors, the innermost BACKEND_ERROR exception is wrapped with a null result,
     * then each outer level wraps it with AUTHENTICATION_ERROR, so BACKEND_ERROR is found only by
     * following the causes.
     */
    private void loadPrefsWithRetry(int nbTry) throws SyncException {
        ResultType result = null;

        log.debug("loadPrefSynchro", "Try to load preference (Nb try = " + nbTry + ")");

        try {
            // Max 3 tries
            if (nbTry <= 2) {
                // If manual retry or sdk not setup, re-setup synch sdk
                if (nbTry > 0 || setupDone == false) {
                    log.debug("loadPrefSynchro", "Sync sdk not init, init it (nbTry = '" + nbTry + "' and setupDone = '" + setupDone + "')");
                    initSyncSdk(true);
                }

                log.info("loadPrefSynchro", "Try to load synchronisation preferences : ");

                result = pref.load();
                log.info("loadPrefSynchro", "Result = " + result);

                // If result is "authenticate error", retry
                if (result == ResultType.AUTHENTICATION_ERROR) {
                    loadPrefsWithRetry(nbTry+1);
                }
                else if (result == ResultType.OK) {
                    readFromPref(pref);
                }
                else if (result == ResultType.PUSH_ERROR) {
                    readFromPref(pref);
                }
                // Else result is not OK, throw SyncException
                else {
                    throw new SyncException("Can't load synchronisation preferences, '" + result + "' return by sync sdk", result);
                }
            }
            // Too much try, throw SyncException
            else {
                throw new SyncException("Load pref retry count retrieve", ResultType.BACKEND_ERROR);
            }
        }
        catch (BadSequenceException bse) {
            log.error("", "", bse);
            log.info("loadPrefSynchro", "BadSequence detected, sdk setup must be done");
            setupDone = false;

            // Setup has associated sync object, so we have to retry
            loadPrefsWithRetry(nbTry+1);
        }
        catch (Exception e) {
            log.error("", "", e);
            log.info("loadPrefSynchro", "Error while loading synchronisation preferences");

            // Public exception with result type
            throw new SyncException(e, result);
        }
    }

    protected abstract void readFromPref(F pref) throws SyncException;

    protected abstract SyncScope getDataType();

    /**
     * Return true if sync is allowed
     */
    public boolean isSyncAllowed() {
        return true;
    }

    /**
     * Action to call before start synchronisation process
     */
    protected void onPreSync() {
    }

    /**
     * Do synchronization
     * @throws BadSequenceException if the sdk setup must be done again
     */
    private ResultType doSync() throws BadSequenceException {
        // Returns BUSY without syncing when the processing flag is set and the session is not new,
        // so in a new session a leftover flag is ignored. The flag is one preference key shared by
        // every subclass, so controllers of different data types block each other. Returns OK
        // without syncing when isSyncAllowed is false.
        ResultType result = null;

        // Another synchronisation is already processing
        if (isProcessing() && !SessionManager.getInstance().isNewSession()) {
            result = ResultType.BUSY;
        }
        else {
            final PreferencesManager.PreferencesEditor edit = PreferencesManager.getInstance().edit();

            // Try to do synchronisation
            try
            {
                if (isSyncAllowed()) {
                    log.info("doSync", "Launch synchronisation");

                    // Tag as processing
                    log.info("doSync", "Tag pim synchronisation as processing");

                    // Committed before the SDK call so that other controllers see the sync as
                    // running; the finally block clears the flag on every exit from the try,
                    // including the return below and the rethrown BadSequenceException.
                    edit.putBoolean(PreferenceKey.Pim_Sync_Processing, true);
                    edit.commit();

                    result = sync.doSync();

                    log.info("doSync", "Synchro status return by server = " + result);
                    log.info("doSync", "getSyncNbLocalAddItems = " + sync.getSyncNbLocalAddItems());
                    log.info("doSync", "getSyncNbLocalUpdateItems = " + sync.getSyncNbLocalUpdateItems());
                    log.info("doSync", "getSyncNbLocalDeleteItems = " + sync.getSyncNbLocalDeleteItems());
                    log.info("doSync", "getSyncNbServerAddItems = " + sync.getSyncNbServerAddItems());
                    log.info("doSync", "getSyncNbServerUpdateItems = " + sync.getSyncNbServerUpdateItems());
                    log.info("doSync", "getSyncNbServerDeleteItems = " + sync.getSyncNbServerDeleteItems());

                    return result;
                }

                log.warn("doSync", "Sync is not authorized to processed");

                return ResultType.OK;
            }
            // If it's an authent error, BadSequence is throw
            // So we need to put it in stack
            catch (BadSequenceException bse) {
                log.error("", "", bse);
                log.info("doSync", "BadSequence detected, sdk setup must be done");

                // Rethrown so that launchWithRetry can redo setup and try again.
                throw bse;
            }
            // If it's an another exception, synchronisation failed
            catch (Exception e) {
                log.error("doSync", "Pim synchronisation failed");
                log.error("", "", e);

                // Any other failure becomes BACKEND_ERROR, which launchWithRetry does not retry.
                result = ResultType.BACKEND_ERROR;
            }
            finally {
                // Tag as processed
                log.info("doSync", "Tag pim synchronisation as processed");

                edit.putBoolean(PreferenceKey.Pim_Sync_Processing, false);
                edit.commit();
            }
        }

        return result;
    }

    /**
     * Called by the sync object; getItemCount runs before the null check on observable. With a
     * count of 0 or more, listeners get onProgress and then onProgressPercent with 0, since
     * syncPourcentage stays 0 on that path. With a negative count and non-null data, data must be
     * an Integer percentage, and listeners get it twice. Example: an SMS count of -1 and data 40
     * give each listener two onProgressPercent(40) calls; with neither condition met, they get one
     * onProgressPercent(0).
     */
    @Override
    public void update(Observable observable, Object data) {
        // Default values : pourcentage is 0
        int syncPourcentage = 0;
        int innerProgress;
        int totalItem = getItemCount((E) observable);

        // If possible, update items count
        if (observable != null && totalItem >= 0) {
            innerProgress = ((E) observable).getProgress();

            log.info("update", "Do " + innerProgress + "/" + totalItem + " elements imported");

            // Update listener
            if (listeners != null) {
                for (SyncListener listener : listeners) {
                    listener.onProgress(totalItem, innerProgress, getDataType());
                }
            }
        }
        // Else update data sent, that takes data in argument
        else if (data != null) {
            syncPourcentage = (Integer) data;
            log.info("update", syncPourcentage + " % imported");

            // Update listener
            if (listeners != null) {
                for (SyncListener listener : listeners) {
                    listener.onProgressPercent(syncPourcentage, getDataType());
                }
            }
        }

        log.info("update", "Update " + syncPourcentage + " %");

        // Update listener
        if (listeners != null) {
            for (SyncListener listener : listeners) {
                listener.onProgressPercent(syncPourcentage, getDataType());
            }
        }
    }

    protected abstract int getItemCount(E sync);

    /**
     * Sum of the six local and server add, update and delete counters kept by the sync object from
     * its last run.
     */
    public int getTotalChangedItems() throws com.orange.sync.fr.extra.BadSequenceException {
        return (sync.getSyncNbLocalAddItems()+sync.getSyncNbLocalUpdateItems()+sync.getSyncNbLocalDeleteItems()+
                sync.getSyncNbServerAddItems()+sync.getSyncNbServerUpdateItems()+sync.getSyncNbServerDeleteItems());

    }

    public void addListener(SyncListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(SyncListener listener) {
        listeners.remove(listener);
    }

    /**
     * Static and read straight from preferences, so it reflects any controller's sync, and a flag
     * left set stays stored until a doSync finally block clears it.
     */
    public static boolean isProcessing() {
        // Get processing from preference
        return PreferencesManager.getInstance().getBoolean(PreferenceKey.Pim_Sync_Processing, false);
    }

    // ===========================================================
    // Utility
    // ===========================================================

    protected int toIdentityCode(OLUssoIdentityType type) {
        // Maps the identity type by enum name: INTERNET to 1, MOBILE to 2, MERGED to 3, NSRU to 0
        // and any other name to -1. The type must be non-null.
        int identityCode = -1;
        if (type.name().equals("INTERNET")) {
            identityCode = 1;
        }
        else if (type.name().equals("MOBILE")) {
            identityCode = 2;
        }
        else if (type.name().equals("MERGED")) {
            identityCode = 3;
        }
        else if (type.name().equals("NSRU")) {
            identityCode = 0;
        }

        return identityCode;
    }

    // ===========================================================
    // Getters and setters
    // ===========================================================

    protected E getSync()
    {
        return sync;
    }
}
