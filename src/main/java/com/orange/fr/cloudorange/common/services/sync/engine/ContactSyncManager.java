/*
 * Manages contact sync settings, the choice of contact sources and contact change monitoring as a
 * single shared instance built on SyncController. Its fields hold the chosen sources: the phone,
 * Orange and a list of third-party accounts, alongside the inherited autoSync and networkMode.
 * readPrefs loads them from a ContactPref and writePrefs stores them. Both then recompute
 * Contact_Sync_Status, which isSyncAllowed later reads to decide whether a sync may start.
 * startMonitoring registers one observer on the contacts table, and the query helpers ask
 * getSync(), some catching errors and some letting them through.
 */
package com.orange.fr.cloudorange.common.services.sync.engine;

import android.accounts.Account;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.ContactsContract;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.model.ContentSource;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.services.sync.SyncChangeObserver;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.sync.fr.extra.BadSequenceException;
import com.orange.sync.fr.factory.ContactPrefFactory;
import com.orange.sync.fr.factory.ContactSyncFactory;
import com.orange.sync.fr.interfaces.ContactSync;
import com.orange.sync.fr.interfaces.Sync;
import com.orange.sync.fr.prefs.ContactPref;
import com.orange.sync.fr.prefs.Pref;

import java.util.ArrayList;
import java.util.List;

public class ContactSyncManager extends SyncController
{

    private static final AppLogger logger = AppLogger.forClass(ContactSyncManager.class);

    private static ContactSyncManager instance;

    /**
     * Written to the pref by writePrefs, but readPrefs does not load it, so it keeps its in-memory
     * value across a read.
     */
    protected boolean phoneImport = false;
    /**
     * Both source flags start true, so hasSyncSource is true before any preferences are read.
     */
    protected boolean phoneSync = true;
    protected boolean orangeSync = true;
    /**
     * May be null. Null and an empty list both mean that no third-party source is selected. The
     * setter and readPrefs store the list reference they are given.
     */
    private ArrayList<Account> thirdPartyAccounts;

    protected ContentObserver contactsObserver = null;

    @Override
    protected int getItemCount(Sync sync)
    {
        // For contacts, this counts SIM contacts. The argument is ignored and getSync() is
        // used.
        return countSimContacts((ContactSync) sync);
    }

    @Override
    protected void readFromPref(Pref pref) throws SyncException
    {
        // The cast assumes the ContactPref kind of Pref that createPref returns; any other Pref
        // subtype fails here with a ClassCastException.
        readPrefs((ContactPref) pref);
    }

    @Override
    protected void writeToPref(Pref pref) throws SyncException
    {
        writePrefs((ContactPref) pref);
    }

    @Override
    public Pref createPref()
    {
        return getContactPref();
    }

    @Override
    public Sync createSync()
    {
        return getContactSync();
    }

    private ContactSyncManager()
    {
        super(logger);
    }

    public static synchronized ContactSyncManager getInstance()
    {
        // Because the method is synchronized, two threads cannot both see null here and build two
        // managers.
        if (instance == null)
        {
            instance = new ContactSyncManager();
        }
        return instance;
    }

    // ------------------------- Getter and Setter -------------------------

    public ContactSync getContactSync()
    {
        return ContactSyncFactory.getInstance();
    }

    public ContactPref getContactPref()
    {
        return ContactPrefFactory.getInstance();
    }

    protected void writePrefs(ContactPref contactPref) throws SyncException
    {
        try
        {
            // All six values are set before the status is recomputed; any exception is logged and
            // rethrown as SyncException.
            contactPref.setPhoneImport(phoneImport);
            contactPref.setPhoneSync(phoneSync);
            contactPref.setAuto(autoSync);
            contactPref.setNetworkMode(networkMode);
            contactPref.setOrangeSync(orangeSync);
            contactPref.setThirdPartyAccounts(thirdPartyAccounts);
            updateContactSyncStatus();
            logger.info("savePrefSynchro", "Try to save contact synchronisation preferences : ");
            logger.trace("savePrefSynchro", "phoneImport : " + phoneImport);
            logger.trace("savePrefSynchro", "phoneSync : " + phoneSync);
            logger.trace("savePrefSynchro", "isAuto : " + autoSync);
            logger.trace("savePrefSynchro", "networkMode : " + networkMode);
            // The list is null until an account list has been set or read.
            if (thirdPartyAccounts != null)
            {
                for (Account account : thirdPartyAccounts)
                {
                    logger.trace("savePrefSynchro", "Account : " + account.name);
                }
            }
            logger.trace("savePrefSynchro", "orangeSync : " + orangeSync);
        } catch (Exception e)
        {
            logger.error("savePrefSynchro", "Error while saving contact synchronisation preferences", e);
            throw new SyncException(e);
        }
    }

    /**
     * Only one of three states is written, followed by a single commit. These states are what
     * isSyncAllowed later compares with OK.
     */
    private void updateContactSyncStatus()
    {
        PreferencesManager.PreferencesEditor prefEditor = PreferencesManager.getInstance().edit();
        // Example: phoneSync false, orangeSync false and an empty list gives NO_SOURCE_SELECTED.
        // With any source selected, the shown canSyncThirdParty returns true, so the second test
        // passes and OK is written.
        if (!hasSyncSource())
        {
            logger.trace("canSync", "Can't launch sync on contacts because no source selected");
            prefEditor.putSerializable(PreferenceKey.Contact_Sync_Status, SyncState.NO_SOURCE_SELECTED);
        } else if (getThirdPartyAccounts() != null && getThirdPartyAccounts().size() != 0 || canSyncThirdParty() || !isOtherProfileDetected())
        {
            logger.trace("canSync", "Can launch sync on contacts");
            prefEditor.putSerializable(PreferenceKey.Contact_Sync_Status, SyncState.OK);
        } else
        {
            logger.trace("canSync", "Can't launch sync on contacts because carddav detected");
            prefEditor.putSerializable(PreferenceKey.Contact_Sync_Status, SyncState.OTHER_PROFILE_DETECTED);
        }

        prefEditor.commit();
    }

    protected void readPrefs(ContactPref contactPref) throws SyncException
    {
        try
        {
            // thirdPartyAccounts must be assigned before updateContactSyncStatus runs, because
            // hasSyncSource reads it.
            phoneSync = contactPref.getPhoneSync();
            autoSync = contactPref.getAuto();
            networkMode = contactPref.getNetworkMode();
            orangeSync = contactPref.getOrangeSync();
            thirdPartyAccounts = contactPref.getThirdPartyAccounts();
            if (thirdPartyAccounts != null)
            {
                for (Account thirdAccount : thirdPartyAccounts)
                {
                    logger.trace("loadPrefSynchro", "Third remote Account => " + thirdAccount);
                }
            }
            // The status is recomputed from the values just loaded, so a stale status left by
            // earlier settings is replaced.
            updateContactSyncStatus();

            logger.trace("loadPrefSynchro", "phoneSync : " + phoneSync);
            logger.trace("loadPrefSynchro", "isAuto : " + autoSync);
            logger.trace("loadPrefSynchro", "networkMode : " + networkMode);
            logger.trace("loadPrefSynchro", "orangeSync : " + orangeSync);

            if (thirdPartyAccounts != null)
            {
                for (Account account : thirdPartyAccounts)
                {
                    logger.trace("loadPrefSynchro", "Account : " + account.name);
                }
            }

        } catch (Exception e)
        {
            logger.error("", "", e);
            logger.info("loadPrefSynchro", "Error while loading contact synchronisation preferences");
            throw new SyncException(e);
        }
    }

    // ------------------------- Monitoring methods ------------------------

    @Override
    protected SyncScope getDataType()
    {
        return SyncScope.Contact;
    }

    @Override
    public boolean isSyncAllowed()
    {
        boolean isSyncAllowed = true;
        try
        {
            // An absent key leaves sync allowed. A stored value that is missing or unreadable
            // falls back to UNKOWN, which is not OK, so sync is refused. An exception is only
            // logged and leaves the result true.
            if (PreferencesManager.getInstance().contains(PreferenceKey.Contact_Sync_Status))
            {
                if (PreferencesManager.getInstance().getSerializable(PreferenceKey.Contact_Sync_Status, SyncState.UNKOWN) == SyncState.OK)
                {
                    isSyncAllowed = true;
                } else
                {
                    isSyncAllowed = false;
                }
            }
        } catch (Exception e)
        {
            logger.error("", "", e);
        }
        return isSyncAllowed;
    }

    public List<Account> getLocalThirdPartyAccounts()
    {
        List<Account> localThirdPartyAccounts = null;

        try
        {
            // Returns null both when the query throws and when the sync layer returns null, so
            // callers must check for null.
            localThirdPartyAccounts = ((ContactSync) getSync()).listLocalThirdPartyAccounts();

            if (localThirdPartyAccounts != null)
            {
                for (Account account : localThirdPartyAccounts)
                {
                    logger.trace("getLocalThirdPartyAccount", "Local third Account => " + account);
                }
            }
        } catch (Exception e)
        {
            logger.error("getLocalThirdPartyAccount", "Error when getting local third party accounts", e);
            localThirdPartyAccounts = null;
        }

        return localThirdPartyAccounts;
    }

    public ArrayList<Account> getThirdPartyAccounts()
    {
        return thirdPartyAccounts;
    }

    public boolean isPhoneSourceAvailable()
    {
        boolean hasPhoneSource = false;
        try
        {
            // Only BadSequenceException is caught and reported as false; any other exception
            // reaches the caller.
            hasPhoneSource = ((ContactSync) getSync()).hasPhoneSource();
        } catch (BadSequenceException e)
        {
            logger.error("", "", e);
        }
        return hasPhoneSource;
    }

    public boolean isOtherProfileDetected()
    {
        boolean hasOtherProfileDetected = false;
        try
        {
            // Errors are logged and reported as no other profile.
            hasOtherProfileDetected = ((ContactSync) getSync()).hasOtherProfile();
            logger.trace("hasOtherProfileDetected", "Has other profile : " + hasOtherProfileDetected);
        } catch (Exception e)
        {
            logger.error("hasOtherProfileDetected", "hasOtherProfileDetected", e);
            hasOtherProfileDetected = false;
        }
        return hasOtherProfileDetected;
    }

    public boolean isOrangeSourceAvailable()
    {
        // No exception handling, so failures from the sync layer reach the caller.
        return ((ContactSync) getSync()).hasOrangeSource();
    }

    public boolean hasSyncSource()//has at least one of the 3 sources allowed
    {
        // Example: phoneSync false, orangeSync true and a null list gives true; all false with an
        // empty list gives false.
        return phoneSync || orangeSync || (thirdPartyAccounts != null && thirdPartyAccounts.size() > 0);
    }

    public void setThirdPartyAccounts(final ArrayList<Account> thirdPartyAccountsIn)
    {
        // Only replaces the reference. The stored sync status is not refreshed until the next
        // writePrefs or readPrefs.
        thirdPartyAccounts = thirdPartyAccountsIn;
    }

    // ------------------------- OTHER USEFUL METHODS ----------------------

    public int importSimContacts()
    {
        // Unlike getSimContactsCount, errors from the import are not caught here.
        return ((ContactSync) getSync()).doSimContactsImport();
    }

    public int getSimContactsCount()
    {
        int simContactsNb = 0;
        try
        {
            // Reports 0 when the query throws.
            simContactsNb = ((ContactSync) getSync()).getSimContactsNb();
        } catch (Exception e)
        {
            logger.error("getNbContactsOnSim", "Error when getting contacts count", e);
        }

        return simContactsNb;
    }

    public boolean canSyncThirdParty()
    {
        return true;
    }

    public void initSyncSdk(boolean isPhoneSyncEnabled)
    {
        // Only sets the in-memory flag. It is neither persisted nor reflected in the stored status
        // until writePrefs runs.
        phoneSync = isPhoneSyncEnabled;

    }

    public boolean canSyncOrange()
    {
        return true;
    }

    public void setOrangeSync(boolean orangeSync)
    {
        // Only sets the in-memory flag, like initSyncSdk. It is persisted when writePrefs runs.
        this.orangeSync = orangeSync;
    }

    /**
     * Start observing contact data changes
     */
    @SuppressWarnings ("deprecation")
    public void startMonitoring()
    {
        // Unregistering first means a second startMonitoring call does not leave the observer
        // registered twice.
        stopMonitoring();
        logger.info("startMonitoring", "Start monitoring contact");
        if (contactsObserver == null)
        {
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one, such as the main thread.
            contactsObserver = new SyncChangeObserver(new Handler(), SyncScope.Contact, ContentSource.Contacts);
        }
        logger.debug("startMonitoring", "Register contact observer");
        MyCo.getAppContext()
                .getContentResolver()
                .registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, contactsObserver);
    }

    /**
     * Stop observing contact data changes
     */
    public void stopMonitoring()
    {

        logger.info("stopMonitoring", "Stop monitoring contact");
        // The observer is unregistered but not cleared, so the next startMonitoring reuses it.
        if (contactsObserver != null)
        {
            MyCo.getAppContext()
                    .getContentResolver()
                    .unregisterContentObserver(contactsObserver);
        }
    }

    protected int countSimContacts(ContactSync contactSync)
    {
        // The parameter is not used. Unlike getSimContactsCount, exceptions from the query reach
        // the caller.
        return ((ContactSync) getSync()).getSimContactsNb();
    }
}
