/*
 * Drives contact synchronization for one signed-in account. Setup must succeed first, since most
 * public methods call checkSetup. Setup records the device's local phone account, chooses the
 * account type for imports and sets SyncConfig.debugMode, which later gates contact migration.
 * checkBeforeSync fetches the server key and session token. doSync loads preferences, checks the
 * network, takes a remote lock, builds the account list and runs a SyncSession, then frees the
 * lock. doSimContactsImport matches entries from ContactProviderUtils against one account's
 * contacts and advances progress, which observers read through getProgress.
 */
package com.orange.sync.fr.contact;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.gallavio.syncml.spds.SyncReport;
import com.orange.sync.fr.AbstractSync;
import com.orange.sync.fr.SyncHelper;
import com.orange.sync.fr.SyncSession;
import com.orange.sync.fr.conf.SyncConfig;
import com.orange.sync.fr.extra.BadSequenceException;
import com.orange.sync.fr.extra.DeviceInfo;
import com.orange.sync.fr.factory.ContactPrefFactory;
import com.orange.sync.fr.interfaces.ContactSync;
import com.orange.sync.fr.prefs.ContactPref;
import com.orange.sync.fr.proxy.synda.SyndaService;
import com.orange.sync.fr.types.Environment;
import com.orange.sync.fr.types.ResultType;
import com.orange.sync.fr.types.WarningType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observer;

/**
 * Manage contact synchronization.
 */
public final class ContactSyncImpl extends AbstractSync implements ContactSync {
	private String phoneAccountType = null;
	private String phoneAccountName = null;
	private String accountType = null;
	private boolean phoneSourceEnabled = false;

	/**
	 * Empty until checkBeforeSync or doSync fills it. The whitelist, remote account, lock and
	 * backup history calls all send it to the server.
	 */
	private String sessionToken = "";

    /**
     * Counts entries handled by the running import and is reset to 0 when an import starts.
     */
    private int progress = 0;
	/**
	 * Holds the last observer added, so that doSync can hand it to the SyncSession as its
	 * listener.
	 */
	private Observer observer = null;

	/**
	 * Returns device accounts whose type is on the server whitelist and which own at least one raw
	 * contact. The local phone account type is left out, and so is this app's own account for
	 * accountName; accounts of the app's type under other names stay eligible.
	 */
	@Override
	public ArrayList listLocalThirdPartyAccounts() throws BadSequenceException {
		checkSetup();
		
		ArrayList whiteListTypes = SyndaService.getAccountsWhitelist(sessionCookie, sessionToken, context);
		ArrayList<Account> list = new ArrayList<Account>();
		Account account;

		Account[] accounts = AccountManager.get(context).getAccounts();
		for (int i = 0; i < accounts.length; i++) {
			if (!accounts[i].type.equals(phoneAccountType)) 
				if (!(accounts[i].type.equals("com.orange.sync.fr") && accounts[i].name.equals(accountName))) {
					account = accounts[i];
					Cursor c = context.getContentResolver().query(
							RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
							RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.ACCOUNT_NAME	+ "=?", 
							new String[] {account.type, account.name }, null);
					// moveToFirst only tests whether the query returned any row.
					boolean hasContact = c.moveToFirst();
					c.close();
	
					if (hasContact && whiteListTypes.contains(accounts[i].type)) 
						list.add(accounts[i]);
				}
		}
		return list;
	}
	
	@Override
	public ArrayList listRemoteThirdPartyAccounts() throws BadSequenceException {
		checkSetup();
		
		return SyndaService.listRemoteThirdPartyAccounts(sessionCookie, sessionToken);
	}
	
	@Override
	public boolean hasOrangeSource() {
		return isAccountRegistered();
	}

	@Override
	public boolean hasOtherProfile() {
		boolean found = false;
		// For example, an accountName of "abc@x" gives "abc", which is then searched for inside
		// the names of other accounts.
		String username = accountName.split("@")[0];
		
		Account[] accounts;
		
		// An empty accountName, or global auto-sync being off, answers false without looking at
		// any account.
		if (username == null || accountName.isEmpty() || !ContentResolver.getMasterSyncAutomatically())
			return false;

		accounts = AccountManager.get(context).getAccounts();
		
		/* Search for contact synchronization on CardDav accounts, when the aDAV app is installed */
		if (SyncHelper.isPackageInstalled(context, "org.dmfs.carddav.sync")) {
			for (int i = 0; i < accounts.length; i++) {
				if (accounts[i].type.equals("org.dmfs.carddav.account") && accounts[i].name.contains(username) 
						&& ContentResolver.getSyncAutomatically(accounts[i], ContactsContract.AUTHORITY) 
						&& ContentResolver.getIsSyncable(accounts[i], ContactsContract.AUTHORITY) > 0)
							found = true;
			}
		}

		/* Search for contact synchronization on Exchange accounts */
		for (int i = 0; i < accounts.length; i++) {
			// Both loops apply the same test: the name contains the username, contacts sync is
			// automatic and the syncable state is above 0. A hit in either loop makes the result
			// true.
			if (accounts[i].type.equals("com.android.exchange") && accounts[i].name.contains(username) 
					&& ContentResolver.getSyncAutomatically(accounts[i], ContactsContract.AUTHORITY) 
					&& ContentResolver.getIsSyncable(accounts[i], ContactsContract.AUTHORITY) > 0) 
						found = true;
		}
		return found;
	}

	@Override
	public void addObserver(Observer o) {
		super.addObserver(o);
		observer = o;
	}
	
	@Override
	public ResultType setup(Environment environment, Context context, String appId, String appVersion,
			String sessionCookie, String accountName, int identityType, String msisdn)  {
		ResultType result;
		
		try {
			// perform general setup
			super.setup(environment, context, appId, appVersion, sessionCookie, accountName, identityType, msisdn);
			// The first element is taken as the local phone account name and the second as its
			// type. A null type means there is no phone source, and the app's own account type is
			// used for imports instead.
			String[] account = SyncHelper.getLocalAccountInfo(this.context);
			phoneAccountName = account[0];
			phoneAccountType = account[1];
			phoneSourceEnabled = (phoneAccountType == null) ? false : true;
			accountType = (phoneSourceEnabled ? phoneAccountType : "com.orange.sync.fr");
			// This flag gates ContactProviderUtils.migrateContactsAccount, so migration is
			// possible only when a phone account was found.
			SyncConfig.debugMode = phoneSourceEnabled;
			// create an Orange account if none exists
			if (!isAccountRegistered() && !hasOtherProfile()) 
					createAccount();
			// With identity type 3, an account of the app's type named after the msisdn is removed
			// after the own account has been handled.
			if (this.identityType == 3 && hasAccount("com.orange.sync.fr", msisdn)) removeAccount(msisdn);
			initialized = true;
			result = ResultType.OK;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			result = ResultType.GRANT_ERROR;
		} catch (Exception e) {
			e.printStackTrace();
			result = ResultType.BACKEND_ERROR;
		}
		return result;
	}

	@Override
	public ResultType doSync() throws BadSequenceException {
		checkSetup();
		DeviceInfo info;
		// Cleared so that a report from an earlier run is never counted for this one.
		syncReport = null;
		ResultType result;
		// read preferences
		ContactPref contactPref = ContactPrefFactory.getInstance();
		contactPref.setup(
				environment, context, appId, appVersion, sessionCookie, null, identityType);
		// sessionToken is replaced with the PIM key stored in SyncConfig, before the preference
		// load and every server call below.
		sessionToken = SyncConfig.pimKey;
		// load preference
		ResultType loaded = contactPref.load();
		
		// Backend and authentication errors from the load are returned as they are, before the
		// network check. A failed network check yields NETWORK_ERROR without touching the lock.
		if (loaded == ResultType.BACKEND_ERROR || loaded == ResultType.AUTHENTICATION_ERROR)
			return loaded;
		else if (!isNetworkAvailable(contactPref.getNetworkMode()))
			result = ResultType.NETWORK_ERROR;
		else {
			if (contactPref.getPhoneImport()) ContactProviderUtils.migrateContactsAccount(context, accountName);
			// check if the app is not busy for this appId on this device
			info = new DeviceInfo(context);
			// A true first flag returns BUSY without syncing. The second flag becomes the
			// session's fullSync setting.
			boolean[] lockInfo = SyndaService.getContactLock(sessionCookie, sessionToken, info.getDeviceId(), appId);
			if (lockInfo[0])
				result = ResultType.BUSY;
			else {
				new StringBuilder("APPISNOTBUSY : ").append(appId);
				// The preference account list is edited in place before it is read again for the
				// session.
				adjustAccountList(contactPref.getThirdPartyAccounts(), contactPref.getPhoneSync(), contactPref.getOrangeSync());
				// initialize sync session
				SyncSession session = new SyncSession(
						1, appId, sessionCookie, 
						accountName, identityType, 
						msisdn, context, contactPref.getThirdPartyAccounts(), phoneAccountType, phoneAccountName);
				session.listener = observer;
				// perform actual synchronization
				try {
					// Exceptions from the session are only printed, and the lock is freed in
					// finally either way. The result still comes from getResultType, with
					// syncReport left null when no report was produced.
					session.fullSync = lockInfo[1];
					SyncReport report = session.performSync();
					if (report != null) syncReport = report;
					} catch (Exception e) {
						e.printStackTrace();
					}
				finally {
					SyndaService.freeContactLock(sessionCookie, sessionToken, info.getDeviceId(), appId);
				} 
				actualSyncMode = session.syncState;
				result = getResultType();
			}
		}
		return result;
	}
	
	/**
	 * Accounts of the app's type under another name are swapped for the read-only type. The PHONE
	 * pseudo-account and the own account are added only when their sync flag is on and they are
	 * not already listed, since Account equality compares name and type.
	 */
	private void adjustAccountList(ArrayList<Account> accountList, boolean phoneSync, boolean orangeSync) {
		for (int i = 0; i < accountList.size(); i++) {
			if (accountList.get(i).type.equals("com.orange.sync.fr") && !accountList.get(i).name.equals(accountName))
				accountList.set(i, new Account(accountList.get(i).name, "com.orange.readonly.sync.fr"));
		}
		if (phoneSourceEnabled && phoneSync) {
			Account account = new Account("PHONE", "PHONE");
			if (!accountList.contains(account)) accountList.add(account);
		}
		// The own account is left out whenever hasOtherProfile finds a CardDAV or Exchange account
		// syncing the same user's contacts.
		if (!hasOtherProfile() && orangeSync) {
			Account account = new Account(accountName, "com.orange.sync.fr");
			if (!accountList.contains(account)) accountList.add(account);
		}
	}

	@Override
	public ArrayList<WarningType> checkBeforeSync() throws BadSequenceException {
		ArrayList<WarningType> warnings = new ArrayList<WarningType>();
		checkSetup();
		
		Account[] accounts = AccountManager.get(context).getAccounts();
		int orangeAccountCount = 0;
		
		for (int i = 0; i < accounts.length; i++) 
			if (accounts[i].type.equals("com.orange.sync.fr"))
				orangeAccountCount++;

		// A second account of the app's type is enough to trigger the warning.
		if (orangeAccountCount > 1) 
			warnings.add(WarningType.SEVERAL_ORANGE_ACCOUNTS);

		// retrieve the server authentication key
		DeviceInfo info = new DeviceInfo(context);
		// Stores the server key in SyncConfig and a fresh session token, which the account listing
		// and backup history calls reuse.
		SyncConfig.serverKey = SyndaService.getUloEncrypted(sessionCookie);
		sessionToken = SyndaService.getPimKey(sessionCookie);
		
		if (SyndaService.getMaxDev(sessionCookie, sessionToken, appId, info.getDeviceId())) 
			warnings.add(WarningType.MAX_DEVICE_LIMIT_REACHED);

		return warnings;
	}

	@Override
	public int doSimContactsImport() {
		int totalNumberOfContactsImported = 0;
		
		// Imports go to the local phone account when setup found one, and otherwise to accountName
		// under the chosen account type.
		Account account;
		if (phoneSourceEnabled)
			account = new Account(phoneAccountName, phoneAccountType);
		else
			account = new Account(accountName, accountType);

		progress = 0;

		List simContacts = ContactProviderUtils.listSimContacts(context);
		// Read once before the loop, so contacts created during this run are not matched against
		// later entries.
		List phoneContacts = ContactProviderUtils.listAccountContacts(context, account);
		List matches;
		List updates;
		List blockers;

		int state = 0;
		
		for (Iterator simIterator = simContacts.iterator(); simIterator.hasNext();) {
			ContactKey simContact = (ContactKey) simIterator.next();

			updates = new ArrayList();
			matches = new ArrayList();
			blockers = new ArrayList();
			for (Iterator phoneIterator = phoneContacts.iterator(); phoneIterator.hasNext();) {
				RawContactRecord phoneContact = (RawContactRecord) phoneIterator.next();
				// A 17 or a 1 result against any record skips the entry. Otherwise all records
				// that returned 16 are updated together, and if there are none a new raw contact
				// is created. For example, results 16 and 0 against two records update only the
				// first record.
				state = simContact.compareKeys(phoneContact);
				new StringBuilder().append(simContact).append(" + ").append(
						phoneContact).append(" = ").append(state);
				switch (state) {
				case 17:
					blockers.add(phoneContact);
					break;

				case 16:
					updates.add(phoneContact);
					break;

				case 1:
					matches.add(phoneContact);
					break;
				}
			}

			if (blockers.size() > 0 || matches.size() > 0) {
				// skip existing contact
			} 
			else {
				if (updates.size() > 0) {
					if (ContactProviderUtils.updateRawContacts(context, simContact, updates)) {
						// An entry counts once however many records were updated. A successful
						// update notifies observers, and the progress step then notifies them
						// again.
						totalNumberOfContactsImported++;
						super.notifyChanged();}
				} else {
					if (ContactProviderUtils.createRawContact(context, simContact, account)) {
						totalNumberOfContactsImported++; }
				}
			}
			// Progress advances for every entry, including skipped and failed ones, so it ends
			// equal to the number of entries.
			progress++;
			super.notifyChanged();
		}
		return totalNumberOfContactsImported;
	}

	@Override
	public boolean hasPhoneSource()
		throws BadSequenceException  {
		checkSetup();
		
		return phoneSourceEnabled;
	}

	@Override
	public boolean hasPhoneBackupHistory()
		throws BadSequenceException  {
		checkSetup();
		return SyndaService.hasPhoneBackupHistory(sessionCookie, sessionToken);
	}
	
	@Override
	public int getProgress() {
		return progress;
	}

	@Override
	public int getSimContactsNb() {
		// Queries the provider again on each call.
		return ContactProviderUtils.listSimContacts(context).size();
	}

	/**
	 * Each counter getter checks setup before returning the parent's value.
	 */
	@Override
	public int getSyncNbLocalAddItems() throws BadSequenceException  {
		checkSetup();
		return super.getSyncNbLocalAddItems();
	}

	@Override
	public int getSyncNbLocalUpdateItems() throws BadSequenceException  {
		checkSetup();
		return super.getSyncNbLocalUpdateItems();
	}

	@Override
	public int getSyncNbLocalDeleteItems() throws BadSequenceException  {
		checkSetup();
		return super.getSyncNbLocalDeleteItems();
	  }
}
