/*
 * Drives calendar synchronization for one account on top of AbstractSync. setup runs the base
 * setup, detects a local phone calendar account, creates the sync account when neither it nor a
 * competing profile exists, and marks the instance initialized. Many public calls begin with
 * checkSetup. doSync loads the calendar preferences, checks the allowed network, takes a backend
 * calendar lock, runs a SyncSession and frees the lock afterwards. doPhoneCalendarsImport moves
 * local phone calendars and their events onto the sync account and reports progress to observers.
 */
package com.orange.sync.fr.calendar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;

import com.gallavio.syncml.spds.SyncReport;
import com.orange.sync.fr.AbstractSync;
import com.orange.sync.fr.SyncHelper;
import com.orange.sync.fr.SyncSession;
import com.orange.sync.fr.authenticator.AccountGeneral;
import com.orange.sync.fr.conf.SyncConfig;
import com.orange.sync.fr.extra.BadSequenceException;
import com.orange.sync.fr.extra.DeviceInfo;
import com.orange.sync.fr.factory.CalendarPrefFactory;
import com.orange.sync.fr.interfaces.CalendarSync;
import com.orange.sync.fr.prefs.CalendarPref;
import com.orange.sync.fr.proxy.synda.SyndaService;
import com.orange.sync.fr.source.pim.calendar.CalendarProviderHelper;
import com.orange.sync.fr.types.Environment;
import com.orange.sync.fr.types.ResultType;
import com.orange.sync.fr.types.WarningType;

import java.util.ArrayList;
import java.util.Observer;

public final class CalendarSyncImpl extends AbstractSync implements CalendarSync {

	private String phoneAccountType = null;
    private String phoneAccountName = null;
    private String accountType = null;
    private boolean hasPhoneCalendars = false;
    private String syncToken = "";
    private int progress = 0;
	/**
	 * The observer is registered with the base class and also kept here, so doSync can hand it to
	 * the SyncSession as its listener.
	 */
	private Observer observer = null;
    
	@Override
	public void addObserver(Observer o) {
		super.addObserver(o);
		observer = o;
	}

	@Override
	public ArrayList checkBeforeSync() throws BadSequenceException {

		checkSetup();
		
		boolean maxDeviceLimitReached;
		final ArrayList warnings = new ArrayList();
		
		final DeviceInfo deviceInfo = new DeviceInfo(context);
		
		// Refreshes the server key and pim key from the session cookie before asking the backend
		// whether this device exceeds the device limit. With no limit reached, the returned list
		// is empty.
		SyncConfig.serverKey = SyndaService.getUloEncrypted(sessionCookie);
        syncToken = SyndaService.getPimKey(sessionCookie);
        maxDeviceLimitReached = SyndaService.getMaxDev(sessionCookie, syncToken, appId, deviceInfo.getDeviceKey());
        
        if (maxDeviceLimitReached) {
        	warnings.add(WarningType.MAX_DEVICE_LIMIT_REACHED);
        }        
        
		return warnings;
	}

	@Override
	public int doPhoneCalendarsImport() throws BadSequenceException {

		checkSetup();

		Cursor c;
		
		int count = 0;
		
    	final CalendarProviderHelper provider = new CalendarProviderHelper(context);
    	final ContentResolver contentResolver = context.getContentResolver();
    	
    	final String[] CALENDAR_ID_PROJECTION = new String[] {
    	        provider.calendarSchema.getIdColumn()
    	    };
    	
    	// Only the id column of calendars whose account type equals the schema's local account
    	// type is read.
    	c = contentResolver.query(
    			provider.calendarSchema.getContentUri(),
    			CALENDAR_ID_PROJECTION,
    			provider.calendarSchema.getAccountTypeColumn() + " = ?",
    			new String[] {provider.calendarSchema.getLocalAccountType()},
    			null);
    	
        // move each phone calendar and its events to the sync account
        while (c.moveToNext()) {

            // CALLER_IS_SYNCADAPTER=true, together with the account name and type parameters, is
            // what lets the calendar provider accept changes to sync-adapter columns such as
            // account name and type.
            final Uri calendar_uri = provider.calendarSchema.getContentUri().buildUpon()
            		.appendQueryParameter(provider.calendarSchema.getAccountNameColumn(), accountName)
            		.appendQueryParameter(provider.calendarSchema.getAccountTypeColumn(), AccountGeneral.ACCOUNT_TYPE)
                    .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER,"true")
                    .build();
            
            final android.content.ContentValues values = new ContentValues();
            values.put(provider.calendarSchema.getAccountNameColumn(), accountName);
            values.put(provider.calendarSchema.getAccountTypeColumn(), AccountGeneral.ACCOUNT_TYPE);
            // Each moved calendar gets a fresh sync id, becomes visible and synced, and is owned
            // by the sync account with owner access.
            values.put(provider.calendarSchema.getSyncIdColumn(), CalendarProviderHelper.generateSyncId());
            values.put(provider.calendarSchema.getVisibleColumn(), 1);
            values.put(provider.calendarSchema.getSyncEventsColumn(), 1);
            values.put(provider.calendarSchema.getOwnerAccountColumn(), accountName);
            values.put(provider.calendarSchema.getAccessLevelColumn(), android.provider.CalendarContract.Calendars.CAL_ACCESS_OWNER);
                        
            final String where = provider.calendarSchema.getIdColumn() + " = ?";
            final String[] whereArgs = new String[] {""+c.getInt(0)};
            
            contentResolver.update(calendar_uri, values, where, whereArgs);
            
            
            final Uri event_uri = provider.eventSchema.getContentUri().buildUpon()
            		.appendQueryParameter(provider.calendarSchema.getAccountNameColumn(), accountName)
            		.appendQueryParameter(provider.calendarSchema.getAccountTypeColumn(), AccountGeneral.ACCOUNT_TYPE)
                    .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER,"true")
                    .build();
            
            final android.content.ContentValues eventValues = new ContentValues();
            // Events of the same calendar, matched by calendar id through the same whereArgs, get
            // the account name as organizer.
            eventValues.put(provider.eventSchema.getOrganizerColumn(), accountName);
            
            contentResolver.update(event_uri, eventValues, provider.eventSchema.getCalendarIdColumn() + " = ?", whereArgs);
                   
            // progress tracks how many calendars have been processed. For three phone calendars,
            // observers see 1, 2 and 3, and the method returns 3.
            count++;
            progress = count;
            notifyChanged();
        }
        
        c.close();

		return count;
	}
	
	@Override
	public ResultType doSync() throws BadSequenceException  {

		checkSetup();

		
		ResultType result = ResultType.OK;
		
		// Cleared so a failed or skipped sync leaves no report from an earlier run.
		syncReport = null;
		
		boolean lockInfo[];
		
		final CalendarPref calendarPref = CalendarPrefFactory.getInstance();
		// The null sender id leaves SyncConfig.gcmSenderId unchanged.
		calendarPref.setup(environment, context, appId, appVersion, sessionCookie, null, identityType);
		
        // The sync token is read from SyncConfig after the preference setup, not from
        // checkBeforeSync.
        syncToken = SyncConfig.pimKey;	
		
		result = calendarPref.load();
		
		// Only BACKEND_ERROR and AUTHENTICATION_ERROR stop the sync here. EMPTY_PREF continues
		// like OK.
		if ((result == ResultType.BACKEND_ERROR) || (result == ResultType.AUTHENTICATION_ERROR)) {
			return result;
		}
		
		if (!isNetworkAvailable(calendarPref.getNetworkMode())) {
			return ResultType.NETWORK_ERROR;
		}
		
        final DeviceInfo deviceInfo = new DeviceInfo(context);		
        lockInfo = SyndaService.getCalendarLock(sessionCookie, syncToken, deviceInfo.getDeviceKey(), appId);
	
        // lockInfo[0] true returns BUSY without syncing; otherwise lockInfo[1] selects a full sync.
        if (lockInfo[0]) {
        	result = ResultType.BUSY;
        } else {    
    		SyncSession sSession = new SyncSession(2,
    				appId,
    				sessionCookie,
    				accountName,
    				identityType,
    				msisdn,
    				context,
    				null,
    				phoneAccountType,
    				phoneAccountName);
    		
    		sSession.listener = observer;
    		
    		try {
    			sSession.fullSync = lockInfo[1];
    			final SyncReport report = sSession.performSync();
    			// A null report leaves syncReport null, as it was cleared at the start.
    			if (report != null) {
    				syncReport = report;
    			}
    		}  
    		catch (Exception e) {
    			e.printStackTrace();
    		}
    		finally {
    	        // The lock is released even when performSync throws. In that case the exception is
    	        // only printed and the result comes from the session state through getResultType.
    	        SyndaService.freeCalendarLock(sessionCookie, syncToken, deviceInfo.getDeviceKey(), appId);
    		}
    		actualSyncMode = sSession.syncState;
    		result = getResultType();
        }

		return result;
	}
	
	@Override
	public int getPhoneCalendarsNb() {

		int calendarsNb = 0;
		
		if (hasPhoneCalendars) {
	    	final CalendarProviderHelper provider = new CalendarProviderHelper(context);
			// Returns 0 unless setup found a local phone account.
			calendarsNb = provider.countCalendars();
		}
		return calendarsNb;
	}

	@Override
	public int getProgress() {
		return progress;
	}

	@Override
	public int getSyncNbLocalAddItems() throws BadSequenceException {
		checkSetup();
		return super.getSyncNbLocalAddItems();
	}

	@Override
	public int getSyncNbLocalDeleteItems() throws BadSequenceException {
		checkSetup();
		return super.getSyncNbLocalDeleteItems();
	}

	@Override
	public int getSyncNbLocalUpdateItems() throws BadSequenceException {
		checkSetup();
		return super.getSyncNbLocalUpdateItems();
	}

	@Override
	public boolean hasOrangeSource() {
		return isAccountRegistered();
	}

	@Override
	public boolean hasOtherProfile() {
		
		boolean found = false;
		
		final String[] accountNameParts = accountName.split("@");

		if (accountNameParts != null && !accountNameParts[0].isEmpty()) {
			if (ContentResolver.getMasterSyncAutomatically()) {
				AccountManager accountManager = AccountManager.get(context);
				Account[] accounts = accountManager.getAccounts();
		        // The first account type is checked only when its package is installed. A match
		        // needs calendar auto-sync on and syncable greater than 0, and the loops do not
		        // stop at the first match.
		        if (SyncHelper.isPackageInstalled(context, "org.dmfs.caldav.lib")) {
			        for (int i = 0; i < accounts.length; i++) {
			        	if (accounts[i].type.equals("org.dmfs.caldav.account") &&
			        			accounts[i].name.contains(accountNameParts[0])) {
			        		if (ContentResolver.getSyncAutomatically(accounts[i], "com.android.calendar") && 
									ContentResolver.getIsSyncable(accounts[i], "com.android.calendar") > 0) {
			        			found = true;
			        		}		
			        	}   
			        }		        	
		        }
		        
		        for (int i = 0; i < accounts.length; i++) {
		    		if (accounts[i].type.equals("com.android.exchange") &&
		        			accounts[i].name.contains(accountNameParts[0])) {
		        		if (ContentResolver.getSyncAutomatically(accounts[i], "com.android.calendar") && 
								ContentResolver.getIsSyncable(accounts[i], "com.android.calendar") > 0) {
		        			found = true;
		        		}		
		        	}   
		        }
			}
		}
		
		return found;
	}

	@Override
	public boolean hasPhoneSource() throws BadSequenceException {
		checkSetup();
		return hasPhoneCalendars;
	}

	@Override
	public ArrayList listCalendars() throws BadSequenceException {
		
		checkSetup();
		
		Cursor c;
		int id;
		
		final ArrayList calendarIds = new ArrayList();
		
    	final CalendarProviderHelper provider = new CalendarProviderHelper(context);
    	final ContentResolver contentResolver = context.getContentResolver();
    	
    	// Returns the ids of calendars owned by the sync account type and this account name, in
    	// ascending _id order.
    	c = contentResolver.query(
    			provider.calendarSchema.getContentUri(),
    			null,
    			"account_type=? AND account_name=?",
    			new String[] {AccountGeneral.ACCOUNT_TYPE, accountName},
    			"_id ASC");
    	
        while (c.moveToNext()) {
     
        	id = (c.getInt(c.getColumnIndex("_id")));
            calendarIds.add(id);
        }
        c.close();
                
        return calendarIds;		
	}

	@Override
	public ResultType setup(Environment environment, Context context, String appId,
			String appVersion, String sessionCookie, String accountName,	int identityType, String msisdn) {
		ResultType result = ResultType.OK;
		
		try {
			super.setup(environment, context, appId, appVersion, sessionCookie, accountName, identityType, msisdn);
			
            // Element 0 holds the local account name and element 1 its type. A null type means
            // there are no phone calendars.
            final String[] localAccount = SyncHelper.getLocalAccountInfo(this.context);
            phoneAccountName = localAccount[0];
            phoneAccountType = localAccount[1];
            // Phone calendars are taken to exist whenever a local account type came back.
            hasPhoneCalendars = phoneAccountType == null ? false : true;
            // The sync account type is used when there is no phone account; otherwise the phone
            // account type is used.
            accountType = !hasPhoneCalendars ? AccountGeneral.ACCOUNT_TYPE : phoneAccountType;
            SyncConfig.debugMode = hasPhoneCalendars;
            // The account is created only when it is not registered yet and no other profile
            // already syncs calendars for this user.
            if (!isAccountRegistered()) {
            	if (!hasOtherProfile()) {
                    createAccount();
            	}
            }
            
            // When identityType is 3, an existing sync account named by the msisdn is removed.
            if (this.identityType == 3 && hasAccount(AccountGeneral.ACCOUNT_TYPE, msisdn)) {
            	removeAccount(msisdn);
            }
            
            initialized = true;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			result = ResultType.GRANT_ERROR;
		} catch (Exception e) {
			e.printStackTrace();
			result = ResultType.BACKEND_ERROR;
		}
		
		return result;
	}

}
