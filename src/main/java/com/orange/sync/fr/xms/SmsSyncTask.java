/*
 * Runs one SMS sync against the server and keeps its outcome for later queries. Every public
 * method except setup and addObserver calls checkSetup first, so setup must come before them.
 * doSync loads remote preferences, checks the network mode, takes a server-side SMS lock, runs a
 * SyncSession and then frees the lock. The ResultType of each run is kept in the result field for
 * checkSyncResult. Only the server-add count is tracked; every other counter returns zero.
 */
package com.orange.sync.fr.xms;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.gallavio.syncml.spds.SyncReport;
import com.orange.sync.fr.AbstractSync;
import com.orange.sync.fr.SyncSession;
import com.orange.sync.fr.conf.SyncConfig;
import com.orange.sync.fr.extra.BadSequenceException;
import com.orange.sync.fr.extra.DeviceInfo;
import com.orange.sync.fr.factory.SmsPrefFactory;
import com.orange.sync.fr.interfaces.SmsSync;
import com.orange.sync.fr.prefs.SmsPref;
import com.orange.sync.fr.proxy.synda.SyndaService;
import com.orange.sync.fr.types.Environment;
import com.orange.sync.fr.types.ResultType;
import com.orange.sync.fr.types.WarningType;

import java.util.ArrayList;
import java.util.Observer;

public final class SmsSyncTask extends AbstractSync implements SmsSync {
    /**
     * Null until doSync has run, so checkSyncResult returns null before the first sync.
     */
    private ResultType result;
    private int serverAddCount = 0;
    /**
     * Copied from SyncConfig once preferences are set up, then used as the key for both taking and
     * freeing the lock.
     */
    private String pimKey = "";
    private int retryCount = 0;
    /**
     * Holds the last observer added; doSync hands it to the SyncSession as its listener.
     */
    private Observer observer = null;

    @Override
    public final void addObserver(Observer o) {
        super.addObserver(o);
        this.observer = o;
    }

    @Override
    public final ArrayList checkBeforeSync() throws BadSequenceException {
        ArrayList warnings = new ArrayList<>();
        checkSetup();

        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccounts();
        int counter = 0;

        // Counts accounts of this app's account type; more than one only adds a warning and does
        // not block the sync.
        for (int i = 0; i < accounts.length; i++) {
            if (accounts[i].type.equals("com.orange.sync.fr")) {
                counter++;
            }
        }

        if (counter > 1) {
            warnings.add(WarningType.SEVERAL_ORANGE_ACCOUNTS);
        }

        DeviceInfo deviceInfo = new DeviceInfo(context);

        // Keeps the part before the first @, so abc@host gives abc. A name without @ makes indexOf
        // return -1, and substring then throws.
        String accountNumber = accountName.substring(0, accountName.indexOf("@"));

        String phoneNumber = deviceInfo.telephonyManager.getLine1Number();

        // The comparison is an exact string match, so a null line number or a number written in
        // another format still triggers the warning.
        if (!accountNumber.equals(phoneNumber)) {
            warnings.add(WarningType.SMS_DIFFERENT_PHONENUMBER);
        }
        // As a side effect, refreshes the shared server key from the session cookie.
        SyncConfig.serverKey = SyndaService.getUloEncrypted(sessionCookie);
        return warnings;
    }

    @Override
    public final ResultType checkSyncResult() throws BadSequenceException {
        checkSetup();
        return this.result;
    }

    @Override
    public final ResultType doSync() throws BadSequenceException {
        checkSetup();

        // Cleared so a failed run does not expose the report from an earlier run.
        this.syncReport = null;
        ResultType result;

        SmsPref smsPref = SmsPrefFactory.getInstance();

        try {
            // A null sender id keeps the configured one. Any exception from setup or load ends the run
            // as BACKEND_ERROR.
            smsPref.setup(environment, context, appId, appVersion, sessionCookie, null, identityType);
            // Read from SyncConfig at this point and reused unchanged for both the lock and the
            // free call.
            this.pimKey = SyncConfig.pimKey;
            result = smsPref.load();

            // Stored in this.result before returning, so checkSyncResult gives this run's
            // value.
            if (result == ResultType.BACKEND_ERROR || result == ResultType.AUTHENTICATION_ERROR)
                return this.result = result;
        } catch (Exception e1) {
            this.result = ResultType.BACKEND_ERROR;
            return this.result;
        }

        // The network mode comes from the preferences loaded just above, so load must succeed
        // first.
        if (!isNetworkAvailable(smsPref.getNetworkMode())) {
            this.result = ResultType.NETWORK_ERROR;
            return this.result;
        }

        DeviceInfo deviceInfo = new DeviceInfo(context);

        // When the first returned flag is true, the run ends as BUSY before the try block, so the
        // free call in its finally block is never made.
        if (SyndaService.getSmsLock(sessionCookie, this.pimKey, deviceInfo.getClientId(), appId)[0]) {
            this.result = ResultType.BUSY;
            return this.result;
        }

        // Passes 3 as the first argument, the same value WebXmsPrefs passes to its service calls.
        SyncSession syncSession = new SyncSession(3, appId, sessionCookie, accountName, identityType, msisdn, context, null, null, null);

        syncSession.listener = observer;

        try {
            SyncReport report = syncSession.performSync();

            // A null report leaves syncReport null, as it was cleared at the start.
            if (report != null) {
                this.syncReport = report;
            }

            this.result = ResultType.OK;
            this.serverAddCount = syncSession.syncedCount;
        } catch (Exception e1) {
            // Failures are classified by exact exception message. Any other message, including
            // null, maps to BACKEND_ERROR.
            if ("WEBXMS_AUTHENTICATION_ERROR".equals(e1.getMessage())) {
                this.result = ResultType.AUTHENTICATION_ERROR;
            } else if ("WEBXMS_OVERQUOTA_ERROR".equals(e1.getMessage())) {
                this.result = ResultType.QUOTA_ERROR;
            } else {
                e1.getMessage();
                this.result = ResultType.BACKEND_ERROR;
            }

            StringBuilder sb = new StringBuilder("ERROR_MESSAGE :");
            sb.append(e1.getMessage());
            e1.printStackTrace();
        } finally {
            // Runs after both success and failure, so a lock taken above is freed on every path
            // that reached the session.
            SyndaService.freeSmsLock(sessionCookie, this.pimKey, deviceInfo.getClientId(), appId);
        }

        // Returns the result just stored, after one more checkSetup call.
        return checkSyncResult();
    }

    @Override
    public final int getSyncNbLocalAddItems() throws BadSequenceException {
        checkSetup();
        // This count, like the other zero-returning counters, is not tracked; only the setup check
        // runs.
        return 0;
    }

    @Override
    public final int getSyncNbLocalDeleteItems() throws BadSequenceException {
        checkSetup();
        return 0;
    }

    @Override
    public final int getSyncNbLocalUpdateItems() throws BadSequenceException {
        checkSetup();
        return 0;
    }

    @Override
    public final int getSyncNbServerAddItems() throws BadSequenceException {
        checkSetup();
        // Set only when a sync succeeds, so a failed run leaves the count from the last successful
        // run, or zero.
        return serverAddCount;
    }

    @Override
    public final int getSyncNbServerDeleteItems() throws BadSequenceException {
        checkSetup();
        return 0;
    }

    @Override
    public final int getSyncNbServerReceivedItemsInError() throws BadSequenceException {
        checkSetup();
        return 0;
    }

    @Override
    public final int getSyncNbServerSentItemsInError() throws BadSequenceException {
        checkSetup();
        return 0;
    }

    @Override
    public final int getSyncNbServerUpdateItems() throws BadSequenceException {
        checkSetup();
        return 0;
    }

    @Override
    public final ResultType setup(Environment environment, Context context, String appId, String appVersion, String sessionCookie, String accountName, int identityType, String msisdn) {
        super.setup(environment, context, appId, appVersion, sessionCookie, accountName, identityType, msisdn);
        // Sets the inherited initialized flag without validating anything, and always reports OK.
        this.initialized = true;
        return ResultType.OK;
    }

}
