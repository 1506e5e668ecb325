package com.orange.sync.fr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.gallavio.syncml.spds.SyncReport;
import com.orange.sync.fr.conf.SyncConfig;
import com.orange.sync.fr.extra.BadSequenceException;
import com.orange.sync.fr.extra.DeviceInfo;
import com.orange.sync.fr.interfaces.Sync;
import com.orange.sync.fr.types.Environment;
import com.orange.sync.fr.types.NetworkMode;
import com.orange.sync.fr.types.ResultType;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Observable base for a sync: it keeps the account data given to setup and tells observers about
 * changes through notifyChanged.
 */
public abstract class AbstractSync extends Observable implements Sync {

    /* Account Data */

    public String appId;

    public String appVersion;

    public String sessionCookie;

    public String accountName;

    public int identityType;

    public String msisdn;

    /** Context */
    public Context context;

    /** Target environment */
    public Environment environment;

    /** Report of the last sync */
    public SyncReport syncReport;

    /** Current sync mode */
    public int actualSyncMode = 0;

    /**
     * Some data has to be initialized in a certain order. This {@code boolean} determines whether initialization of all
     * data has successfully finished. Only if this is set to {@code true} you may start a sync.
     * 
     * The status of this flag is checked by {@link #checkSetup()}.
     */
    public boolean initialized = false;

    /**
     * Checks if all attributes which are required for the sync are initialized properly.
     * 
     * @throws BadSequenceException
     *             in case this sync was not properly initialized.
     */
    public final void checkSetup() throws BadSequenceException {
        // Only this flag is checked, so any sync entry point that calls this method depends on
        // whoever sets initialized to true.
        if (!this.initialized)
            throw new BadSequenceException();
    }

    /**
     * Removes the account for the passed accountName.
     * 
     * @param accountName
     *            name of the account (username)
     */
    public final void removeAccount(String accountName) {
        AccountManager accountManager = AccountManager.get(this.context);
        // The account type must be the same string that createAccount and isAccountRegistered use,
        // or no account will match.
        Account selectedAccount = new Account(accountName, "com.orange.sync.fr");
        // Both callbacks are null, so removal finishes asynchronously and its result is never
        // read.
        accountManager.removeAccount(selectedAccount, null, null);
    }

    /**
     * Evaluates if there is a network connection This method returns true if a network connection is available (WLAN or
     * nation wide). <br/>
     * * Checks State object like this:<br/>
     * * UNKNOWN, CONNECTING, CONNECTED, SUSPENDED, DISCONNECTING, DISCONNECTED.
     * 
     * @param networkMode
     *            defines whether a mobile connection counts as available
     */
    public final boolean isNetworkAvailable(final NetworkMode networkMode) {
        ConnectivityManager conMgr = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State mobile = NetworkInfo.State.UNKNOWN;
        // Mobile info can be null on devices without a mobile radio, so it stays UNKNOWN and counts
        // as unavailable.
        if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {
            mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
        }
        NetworkInfo.State wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        boolean isWifiOrNation = wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING;
        // && binds tighter than ?:, so a mobile connection counts only in NetworkMode.ALL; in any
        // other mode the Wi-Fi state alone decides. Example: mobile CONNECTED, Wi-Fi DISCONNECTED,
        // mode not ALL gives false.
        return (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) && networkMode == NetworkMode.ALL ? true : isWifiOrNation;
    }

    /**
     * Checks if the account name exists
     * 
     * @param accountType
     *            is the type of the Account
     * @param accountName
     *            is the name of the Account
     * @return true if the account name is registered on the phone
     */
    public final boolean hasAccount(String accountType, String accountName) {
        AccountManager manager = AccountManager.get(this.context);
        Account[] accounts = manager.getAccounts();
        for (int i = 0; i < accounts.length; ++i) {
            // Type and name must both match exactly (case-sensitive).
            if (accounts[i].type.equals(accountType)) {
                if (accounts[i].name.equals(accountName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the actual sync mode.
     */
    @Override
    public int getActualSyncMode() {
        return actualSyncMode;
    }

    @Override
    public void addObserver(Observer o) {
        super.addObserver(o);
    }

    /**
     * Checks if account name exists
     * 
     * @return true if the account name exists
     */
    public final boolean isAccountRegistered() {
        AccountManager accountManager = AccountManager.get(this.context);
        Account[] accounts = accountManager.getAccounts();
        for (int i = 0; i < accounts.length; ++i) {
            if (accounts[i].type.equals("com.orange.sync.fr")) {
                if (accounts[i].name.equals(this.accountName)) {
                    // This also sets the global logging flag: it is on only while the account
                    // exists.
                    SyncConfig.loggingEnabled = true;
                    return true;
                }
            }
        }
        SyncConfig.loggingEnabled = false;
        return false;
    }

    /**
     * Creates the account for the current account name and makes its ungrouped contacts visible.
     */
    public final void createAccount() {

        // Create the account type and default account
        final Account newAccount = new Account(this.accountName, "com.orange.sync.fr");
        final AccountManager accountManager = AccountManager.get(this.context);
        // The password is null. If the account already exists, the boolean result is ignored and
        // the Settings step below still runs.
        accountManager.addAccountExplicitly(newAccount, null, new Bundle());
        // This stops the system from scheduling automatic contact syncs for this account.
        ContentResolver.setSyncAutomatically(newAccount, "com.android.contacts", false);

        ContentResolver resolver = this.context.getContentResolver();
        Cursor c = resolver.query(ContactsContract.Settings.CONTENT_URI, new String[] { ContactsContract.Settings.UNGROUPED_VISIBLE },
                ContactsContract.Settings.ACCOUNT_NAME + " =?  AND " + ContactsContract.Settings.ACCOUNT_TYPE + "=?", new String[] {
                        newAccount.name, newAccount.type }, null);

        // The Settings row for the account may not exist yet. If it does, it is updated; otherwise
        // it is inserted as the sync adapter.
        if (c != null && c.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, true);
            resolver.update(ContactsContract.Settings.CONTENT_URI, values,
                    ContactsContract.Settings.ACCOUNT_NAME + " =?  AND " + ContactsContract.Settings.ACCOUNT_TYPE + "=?", new String[] {
                            newAccount.name, newAccount.type });
        } else {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Settings.ACCOUNT_NAME, newAccount.name);
            values.put(ContactsContract.Settings.ACCOUNT_TYPE, newAccount.type);
            values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, true);
            resolver.insert(ContactsContract.Settings.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
                    values);
        }
        // The cursor is closed after either branch. A null cursor leads to an insert.
        if (c != null) {
            c.close();
        }
    }

    @Override
    public ArrayList checkBeforeSync() throws BadSequenceException {
        return null;
    }

    /**
     * @return the current status of the sync
     */
    public final ResultType getResultType() {
        // A missing report maps to -1, which falls to default. Any code not listed is
        // BACKEND_ERROR, so only 128 yields OK.
        switch (this.syncReport != null ? this.syncReport.status : -1) {

            case 140:
            case 141:
                return ResultType.BACKEND_ERROR;

            /* Authentication status */
            case 129:
                return ResultType.AUTHENTICATION_ERROR;

            case 139:
                return ResultType.BUSY;

            case 128:
                return ResultType.OK;

            default:
                return ResultType.BACKEND_ERROR;
        }
    }

    /**
     * Notifies all observers about an event.
     */
    public final void notifyChanged() {
        // java.util.Observable ignores notifyObservers unless setChanged was called first.
        this.setChanged();
        notifyObservers();
    }

    @Override
    public int getProgress() {
        return 0;
    }

    @Override
    public int getSyncNbLocalAddItems() throws BadSequenceException {
        // These counters return 0 instead of failing when there is no report.
        return this.syncReport != null ? this.syncReport.getLocalAdds() : 0;
    }

    @Override
    public int getSyncNbLocalDeleteItems() throws BadSequenceException {
        return this.syncReport != null ? this.syncReport.getLocalDeletes() : 0;
    }

    @Override
    public int getSyncNbLocalUpdateItems() throws BadSequenceException {
        return this.syncReport != null ? this.syncReport.getLocalUpdates() : 0;
    }

    @Override
    public int getSyncNbServerAddItems() throws BadSequenceException {
        return this.syncReport != null ? this.syncReport.getServerAdds() : 0;
    }

    @Override
    public int getSyncNbServerDeleteItems() throws BadSequenceException {
        return this.syncReport != null ? this.syncReport.getServerDeletes() : 0;
    }

    @Override
    public int getSyncNbServerReceivedItemsInError() throws BadSequenceException {
        return this.syncReport != null ? this.syncReport.getReceivedInError() : 0;
    }

    @Override
    public int getSyncNbServerSentItemsInError() throws BadSequenceException {
        return this.syncReport != null ? this.syncReport.getSentInError() : 0;
    }

    @Override
    public int getSyncNbServerUpdateItems() throws BadSequenceException {
        return this.syncReport != null ? this.syncReport.getServerUpdates() : 0;
    }

    @Override
    public ResultType setup(Environment environment, Context context, String appId, String appVersion, String sessionCookie, String accountName,
            int identityType, String msisdn) {
        // If one of the main input information is missing we must forbid the sync launch
        if (context == null || appId == null || appVersion == null || sessionCookie == null || accountName == null || identityType < 0) {
            // Missing input is reported as an authentication error. environment and msisdn
            // are not checked and may be null.
            return ResultType.AUTHENTICATION_ERROR;
        }
        this.appId = appId;
        this.appVersion = appVersion;
        this.sessionCookie = sessionCookie;
        // Names without "@" get a fixed domain appended, so the stored account name always
        // contains "@".
        this.accountName = accountName != null && accountName.contains("@") == false ? accountName + "@mail.example" : accountName;
        this.identityType = identityType;
        this.msisdn = msisdn;
        this.context = context;
        this.environment = environment;

        /*
         * Assign all device information
         */
        DeviceInfo deviceInfo = new DeviceInfo(context);
        // These SyncConfig fields are static, so each setup call overwrites them for every
        // instance.
        SyncConfig.identityType = String.valueOf(identityType);
        SyncConfig.appId = appId;
        SyncConfig.appVersion = appVersion;
        SyncConfig.deviceId = deviceInfo.getDeviceId();

        // set environment
        SyncConfig.setEnvironment(environment);

        return ResultType.OK;
    }
}
