/*
 * Runs one synchronisation session whose kind is chosen by syncType: an account sync followed by a
 * contacts sync, a calendar sync, or an SMS backup of the inbox and outbox. performSync dispatches
 * to each path. Each SyncML path builds connection settings, a source config loaded from stored
 * settings under a per-type suffix, and a SyncClient carrying the headers from buildHeaders, then
 * keeps the client's report. The account sync must come first for contacts, because it supplies
 * the serverIds and sessionId the contacts client reuses. The constructor only stores settings,
 * and no network work starts before performSync.
 */
package com.orange.sync.fr;

import android.content.Context;
import android.os.Build;

import com.gallavio.platform.PlatformSetup;
import com.gallavio.sync.ConnectionSettings;
import com.gallavio.syncml.protocol.PropParam;
import com.gallavio.syncml.protocol.Property;
import com.gallavio.syncml.protocol.SourceRef;
import com.gallavio.syncml.protocol.SyncCap;
import com.gallavio.syncml.protocol.SyncType;
import com.gallavio.syncml.spds.SyncClient;
import com.gallavio.syncml.spds.SyncReport;
import com.gallavio.util.SyncLog;
import com.orange.sync.fr.conf.SyncConfig;
import com.orange.sync.fr.extra.AccountSyncSource;
import com.orange.sync.fr.extra.DeviceInfo;
import com.orange.sync.fr.proxy.sms.SmsBackupSync;
import com.orange.sync.fr.source.pim.calendar.CalendarChangesTracker;
import com.orange.sync.fr.source.pim.calendar.CalendarSettings;
import com.orange.sync.fr.source.pim.calendar.CalendarSource;
import com.orange.sync.fr.source.pim.contact.ContactSource;
import com.orange.sync.fr.source.pim.contact.ContactStore;
import com.orange.sync.fr.source.pim.contact.ContactsVCardWriter;
import com.orange.sync.fr.source.pim.contact.VCardWriter;
import com.orange.sync.fr.xms.SmsCacheHelper;
import com.orange.sync.fr.xms.SmsIdReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Observer;
import java.util.Vector;

public final class SyncSession
{
	private Context context;
	protected String cookie;
	private String userAddress;
	private String appId;
	
	private int identityType;
	/**
	 * Given as is to the account source; the contacts path hands order-preserving de-duplicated
	 * copies to the vCard writer and the contact store.
	 */
	private ArrayList selectedItems;
	
	private String msisdn;
	/**
	 * 1 runs account then contacts, 2 runs calendar, 3 runs SMS; any other value makes performSync
	 * return syncResult without syncing.
	 */
	private int syncType;
	
	/**
	 * Replaced by each SyncML path, so after the account path runs contacts it holds the contacts
	 * client, not the account client.
	 */
	private SyncClient syncClient;
	private ContactSource contactSource;
	private CalendarSource calendarSource;
	/**
	 * Sum of the counts SmsBackupSync returns for inbox and outbox; only the SMS path adds to it
	 * and nothing shown resets it.
	 */
	public int syncedCount;

	/**
	 * Filled from the account client's serverIds and passed to the contacts vCard writer; null
	 * until the account sync has run.
	 */
	private HashMap serverIds;
	/**
	 * Session id of the account client; when set, syncContacts appends it to the server URL so
	 * contacts continue that session.
	 */
	private String sessionId;
	private AccountSyncSource accountSource;
	/**
	 * Returned by performSync. The SMS path never assigns it, so a session that only runs SMS
	 * returns null.
	 */
	private SyncReport syncResult;
	private DeviceInfo deviceInfo;
	
	/**
	 * Handed to the contacts and calendar clients as progressObserver and to SmsBackupSync; the
	 * account client gets no observer.
	 */
	public Observer listener;
	/**
	 * Chooses the mode passed to syncContacts and syncCalendar: 201 when true, 200 otherwise.
	 */
	public boolean fullSync;
	/**
	 * Set from the last client's syncMode after a contacts or calendar sync; stays 0 otherwise.
	 */
	public int syncState;

	public SyncSession(int syncType,String appId, String cookie, String userAddress, int identityType, String msisdn, Context context, ArrayList selectedItems, String phoneAccountType, String phoneAccountName)
	{
		syncedCount = 0;
		fullSync = false;
		sessionId = null;
		syncState = 0;

		this.syncType = syncType;
		// Built once here and reused for the device config of every SyncML path; syncSms builds
		// its own DeviceInfo.
		deviceInfo = new DeviceInfo(context);
		this.appId = appId;
		this.cookie = cookie;
		this.userAddress = userAddress;
		this.identityType = identityType;
		this.msisdn = msisdn;
		this.selectedItems = selectedItems;
		this.syncState = 0;

		// These SyncConfig fields are static, so they are shared by every session and the last
		// session constructed wins.
		SyncConfig.phoneAccountName = phoneAccountName;
		SyncConfig.phoneAccountType = phoneAccountType;
		this.context = context;
		SyncConfig.accountName = this.userAddress;

		// Runs on every construction, so creating several sessions initialises the log each time.
		SyncLog.init();
	}

	/**
	 * Returns the number SmsBackupSync reports for one folder, after dropping ids already in the
	 * local SMS cache.
	 */
	private int syncSms(String folderName,int totalProgress) throws Exception
	{
		SmsCacheHelper smsIdStore = SmsCacheHelper.getInstance(context);
		ArrayList smsToSync = new ArrayList();

		ArrayList allSms = SmsIdReader.queryIds(context.getContentResolver(), folderName);

		smsIdStore.open();

		ArrayList syncedSms = smsIdStore.getPhoneIds();

		// Only messages not synced before are sent
		for(Iterator it = allSms.iterator(); it.hasNext();)
		{
			Long id = (Long)it.next();
			// ArrayList.contains compares with equals, so an id only counts as synced when the
			// cache holds an equal Long; each check scans the whole cached list.
			if(!syncedSms.contains(id))
			{
				smsToSync.add(id);
			}
		}

		// The cache database is closed before the network sync starts, so it is not held open
		// during the upload.
		smsIdStore.database.close();

		DeviceInfo deviceInfo = new DeviceInfo(context);

		// userAddress must contain '@', or indexOf returns -1 and substring throws; for
		// "user@host" the phone number is "user".
		String phoneNumber = userAddress.substring(0, userAddress.indexOf("@"));

		String currentSourceName = "default";
		
		// On another device than the account's line, the source is named after the device model and its line number
		if(!phoneNumber.equals(deviceInfo.telephonyManager.getLine1Number()))
		{
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			currentSourceName = (model.startsWith(manufacturer) ? DeviceInfo.capitalize(model)
					: DeviceInfo.capitalize(manufacturer) + " " + model)
					+ (deviceInfo.telephonyManager.getLine1Number() != null && !deviceInfo.telephonyManager.getLine1Number().isEmpty()
					? "_" + deviceInfo.telephonyManager.getLine1Number() : "");
		}

		return SmsBackupSync.syncSms(smsToSync, context, cookie, folderName, currentSourceName, listener, totalProgress);
	}
	
	/**
	 * Builds and runs the contacts SyncML sync, leaving the contacts client in syncClient and its
	 * report in syncResult; it relies on serverIds and sessionId from the account sync.
	 */
	private void syncContacts(int syncMode) throws Exception
	{
		ConnectionSettings connectionSettings = SyncHelper.createSyncConfig(SyncConfig.environmentName);
		com.gallavio.syncml.spds.DeviceConfig deviceConfig = deviceInfo.getDeviceConfig();
		com.gallavio.syncml.spds.SourceConfig contactSourceConfig = new com.gallavio.syncml.spds.SourceConfig("./Address", "text/x-vcard", "./Address");

		contactSourceConfig.anchor = new com.gallavio.syncml.spds.SyncAnchor();
		contactSourceConfig.encoding = "none";

		// The leading "1" keeps the contacts config name and storage table apart from calendar
		// ("2") and account ("3") under the same database name.
		String sourceSuffix = "1"+SyncHelper.buildDatabaseName("");

		SyncHelper.loadSourceConfig(context, "source_config"+sourceSuffix, contactSourceConfig);
		// Set after loading, so the requested mode replaces any mode loadSourceConfig wrote into
		// the config.
		contactSourceConfig.syncMode = syncMode;

		// The database is ensured before the key-value store is opened on the same gallavio.db
		// file.
		PlatformSetup.getInstance().ensureDatabase(context, "gallavio.db");

		com.gallavio.storage.SQLiteKeyValueStore contactsStorage = new com.gallavio.storage.SQLiteKeyValueStore(context, "gallavio.db", "contacts_vc"+sourceSuffix);

		VCardWriter vCardWriter = new ContactsVCardWriter(context);
		vCardWriter.setServerIds(serverIds);

		// LinkedHashSet drops duplicates while keeping first-seen order: [a, b, a] becomes [a, b].
		// A null selectedItems throws here.
		vCardWriter.selectedItems = new ArrayList(new LinkedHashSet(selectedItems));
		vCardWriter.userAddress = userAddress;

		ContactStore contactStore = new ContactStore(contactsStorage, context, vCardWriter);
		contactStore.selectedItems = new ArrayList(new LinkedHashSet(selectedItems));

		contactSource = new ContactSource(contactSourceConfig, contactStore, context, vCardWriter);

		// Static, so the suffix set here applies to every ContactSource until another call changes
		// it.
		ContactSource.setSourceSuffix(sourceSuffix);

		// Reuse the session opened by the account sync
		if(sessionId != null)
		{
			connectionSettings.serverUrl = SyncConfig.baseUrl+"/syncml;jsessionid="+sessionId;
		}

		syncClient = new SyncClient(connectionSettings, deviceConfig);

		syncClient.setHeaders(buildHeaders());
		syncClient.progressObserver = this.listener;

		com.gallavio.syncml.protocol.DataStore accountMapping = SyncHelper.buildMappingRequest("./SyncAccount", "application/sync-account+wbxml", "1.0");
		com.gallavio.syncml.protocol.DataStore vcardMapping = SyncHelper.buildVCardRequest("./Address", "text/x-vcard", "2.1");
		// Announces both the account and vCard stores, the same pair the account sync sends.
		syncClient.dataStores = new com.gallavio.syncml.protocol.DataStore[] {accountMapping,vcardMapping};
		syncClient.sync(contactSource);

		syncResult = syncClient.getReport();
	}
	
	/**
	 * Inbox runs before outbox with totalProgress 0 and 50. If inbox throws, nothing is added and
	 * outbox is skipped; if outbox throws, the inbox count is already added.
	 */
	private synchronized void syncInboxAndOutbox() throws Exception
	{
		syncedCount += syncSms("inbox", 0);
		syncedCount += syncSms("outbox", 50); 
	}
	
	/**
	 * Builds the calendar SyncML sync, leaving the client in syncClient; unlike syncContacts it
	 * does not store the report, which performSync reads afterwards.
	 */
	private void syncCalendar(int syncMode) throws Exception
	{
		ConnectionSettings connectionSettings = SyncHelper.createSyncConfig(SyncConfig.environmentName);
		com.gallavio.syncml.spds.DeviceConfig deviceConfig = deviceInfo.getDeviceConfig();
		com.gallavio.syncml.spds.SourceConfig calendarSourceConfig = new com.gallavio.syncml.spds.SourceConfig("./CalendarEvent", "text/x-vcalendar", "./CalendarEvent");

		calendarSourceConfig.anchor = new com.gallavio.syncml.spds.SyncAnchor();
		calendarSourceConfig.encoding = "none";

		String sourceSuffix = "2"+SyncHelper.buildDatabaseName("");
		
		SyncHelper.loadSourceConfig(context, "source_config"+sourceSuffix, calendarSourceConfig);
		calendarSourceConfig.syncMode = syncMode;

		PlatformSetup.getInstance().ensureDatabase(context,"gallavio.db");

		com.gallavio.storage.SQLiteKeyValueStore storage = new com.gallavio.storage.SQLiteKeyValueStore(context, "gallavio.db","calendars_events_c"+sourceSuffix);

		CalendarChangesTracker calendarTracker = new CalendarChangesTracker(context, storage);

		CalendarSettings calendarSettings = new CalendarSettings(context);
		
		calendarSource = new CalendarSource(calendarSourceConfig, calendarTracker, context, calendarSettings);

		CalendarSource.setSourceSuffix(sourceSuffix);

		syncClient = new SyncClient(connectionSettings, deviceConfig);
		syncClient.setHeaders(buildHeaders());
		// Only the calendar client sets this flag.
		syncClient.c_3 = true;
		syncClient.progressObserver = this.listener;

		com.gallavio.syncml.protocol.DataStore baseVCalendarMapping = new com.gallavio.syncml.protocol.DataStore();

		SourceRef sourceRef = SourceRef.newInstance();
		sourceRef.setValue("./CalendarEvent");

		baseVCalendarMapping.setSourceRef(sourceRef);

		com.gallavio.syncml.protocol.ContentType rxPref = new com.gallavio.syncml.protocol.ContentType();
		rxPref.setType("text/x-vcalendar");
		rxPref.setVersion("1.0");
		baseVCalendarMapping.setRxPref(rxPref);

		com.gallavio.syncml.protocol.ContentType txPref = new com.gallavio.syncml.protocol.ContentType();
		txPref.setType("text/x-vcalendar");
		txPref.setVersion("1.0");

		baseVCalendarMapping.setTxPref(txPref);
		baseVCalendarMapping.displayName = "calendarEvent";

		SyncCap syncCap = new SyncCap();
		Vector syncTypes = new Vector();
		// The data store advertises all six sync types, whatever syncMode was requested.
		syncTypes.addElement(SyncType.TWO_WAY);
		syncTypes.addElement(SyncType.SLOW);
		syncTypes.addElement(SyncType.ONE_WAY_FROM_CLIENT);
		syncTypes.addElement(SyncType.REFRESH_FROM_CLIENT);
		syncTypes.addElement(SyncType.ONE_WAY_FROM_SERVER);
		syncTypes.addElement(SyncType.REFRESH_FROM_SERVER);
		syncCap.setSyncTypes(syncTypes);
		baseVCalendarMapping.syncCap = syncCap;

		// Announced maximum GUID size for this data store.
		baseVCalendarMapping.setMaxGuidSize(255L);

		// vCalendar properties announced to the server
		Vector properties = new Vector();
		// vCalendar 1.0 properties placed in the CTCap below; BEGIN and END carry "VCALENDAR" and
		// VERSION carries "1.0" as values.
		properties.addElement(new Property("BEGIN", new String[] {"VCALENDAR"}, new PropParam[] {}));
		properties.addElement(new Property("TZ", new String[] {}, new PropParam[] {}));
		properties.addElement(new Property("DTSTART", new String[] {}, new PropParam[] {}));
		properties.addElement(new Property("ATTENDEE", new String[] {}, new PropParam[] {}));
		properties.addElement(new Property("CLASS", new String[] {}, new PropParam[] {}));
		properties.addElement(new Property("X-VCAL-UID", new String[] {}, new PropParam[] {}));
		properties.addElement(new Property("EXDATE", new String[] {}, new PropParam[] {}));
		properties.addElement(new Property("SUMMARY", new String[] {}, new PropParam[] {}));
		properties.addElement(new Property("VERSION", new String[] {"1.0"}, new PropParam[] {}));
		properties.addElement(new Property("X-GALLAVIO-ALLDAY", new String[] {}, new PropParam[] {}));
		properties.addElement(new Property("RRULE", new String[] {}, new PropParam[] {}));
		properties.addElement(new Property("LAST-MODIFIED", new String[] {}, new PropParam[] {}));
		properties.addElement(new Property("DALARM", new String[] {}, new PropParam[] {}));
		properties.addElement(new Property("AALARM", new String[] {}, new PropParam[] {}));
		properties.addElement(new Property("END", new String[] {"VCALENDAR"}, new PropParam[] {}));
		properties.addElement(new Property("X-COLOR", new String[] {}, new PropParam[] {}));
		properties.addElement(new Property("DTEND", new String[] {}, new PropParam[] {}));
		properties.addElement(new Property("LOCATION", new String[] {}, new PropParam[] {}));
		properties.addElement(new Property("UID", new String[] {}, new PropParam[] {}));
		properties.addElement(new Property("DESCRIPTION", new String[] {}, new PropParam[] {}));
		properties.addElement(new Property("X-NAME", new String[] {}, new PropParam[] {}));
		
		Vector ctCaps = new Vector();

		com.gallavio.syncml.protocol.CTCap defaultVCalendar = new com.gallavio.syncml.protocol.CTCap();
		defaultVCalendar.ctType = new com.gallavio.syncml.protocol.ContentType("text/x-vcalendar", "1.0");
		defaultVCalendar.setProperties(properties);
		
		ctCaps.addElement(defaultVCalendar);
		baseVCalendarMapping.setCtCaps(ctCaps);

		syncClient.dataStores = new com.gallavio.syncml.protocol.DataStore[] {baseVCalendarMapping};

		try
		{
			syncClient.sync(calendarSource);
		}
		catch(Exception ex)
		{
			// Exceptions from sync are printed and not rethrown, so performSync still reads
			// syncMode and the report from this client.
			ex.printStackTrace();
			System.out.println(ex.getMessage());
		}
	}

	/**
	 * Hashtable rejects null values, so appId, the Build fields and the SyncConfig values must all
	 * be non-null or put throws NullPointerException. cookie and SyncConfig.serverKey must also be
	 * non-null for the checks below.
	 */
	private Hashtable buildHeaders()
	{
		Hashtable headers = new Hashtable();

		// An empty cookie sends no Cookie header; cookie "abc" gives "Cookie: wassup=abc".
		if(!cookie.equals(""))
		{
			headers.put("Cookie", "wassup="+cookie);
		}

		headers.put("appid", appId);

		headers.put("x-syn-db", android.os.Build.BRAND);
		headers.put("x-syn-dm", android.os.Build.MODEL);
		headers.put("x-syn-tc", SyncConfig.deviceId);

		headers.put("x-syn-ot", SyncConfig.platform);
		headers.put("x-syn-ov", android.os.Build.VERSION.RELEASE);
		headers.put("x-syn-an", SyncConfig.appId);
		headers.put("x-syn-av", SyncConfig.appVersion);
		headers.put("x-syn-ut", SyncConfig.identityType);

		// x-syn-ec is sent only when serverKey is non-empty.
		if(!SyncConfig.serverKey.isEmpty())
		{
			headers.put("x-syn-ec", SyncConfig.serverKey);
		}

		return headers;
	}

	/**
	 * Runs the path chosen by syncType. Exceptions in the account/contacts or calendar paths
	 * become a cancelled report with status 148; SMS exceptions propagate to the caller.
	 */
	public final SyncReport performSync() throws Exception
	{
		switch(this.syncType)
		{
			// Account sync, followed by the contacts sync
			case 1:
			{
		
		try
		{
			ConnectionSettings connectionSettings = SyncHelper.createSyncConfig(SyncConfig.environmentName);
			com.gallavio.syncml.spds.DeviceConfig deviceConfig = deviceInfo.getDeviceConfig();
			com.gallavio.syncml.spds.SourceConfig accountSourceConfig = new com.gallavio.syncml.spds.SourceConfig("./SyncAccount", "application/sync-account+wbxml", "./SyncAccount");

			accountSourceConfig.anchor = new com.gallavio.syncml.spds.SyncAnchor();
			accountSourceConfig.encoding = "none";
			// Mode 203 is set on the config before loading and again on the source after it is
			// built.
			accountSourceConfig.syncMode = 203;

			String sourceSuffix = "3"+SyncHelper.buildDatabaseName("");

			SyncHelper.loadSourceConfig(this.context, "source_config"+sourceSuffix, accountSourceConfig);

			PlatformSetup.getInstance().ensureDatabase(this.context, "gallavio.db");
			this.accountSource = new AccountSyncSource(accountSourceConfig, this.context, this.selectedItems);
			accountSource.syncMode = 203;
			AccountSyncSource.configure(sourceSuffix);

			this.syncClient = new SyncClient(connectionSettings, deviceConfig);
			// The account phase reports no progress to listener; only the later contacts phase
			// does.
			this.syncClient.progressObserver = null;

			syncClient.setHeaders(buildHeaders());

			com.gallavio.syncml.protocol.DataStore accountMapping = SyncHelper.buildMappingRequest("./SyncAccount", "application/sync-account+wbxml", "1.0");
			com.gallavio.syncml.protocol.DataStore contactMapping = SyncHelper.buildVCardRequest("./Address", "text/x-vcard", "2.1");

			syncClient.dataStores = new com.gallavio.syncml.protocol.DataStore[] {accountMapping,contactMapping};

			syncClient.sync(this.accountSource);

			syncResult = syncClient.getReport();
			// These server ids are later handed to the contacts vCard writer. They must be read from
			// this client before syncContacts replaces syncClient.
			serverIds = syncClient.serverIds;
			// Both values are taken before syncContacts replaces syncClient with a new client.
			sessionId = syncClient.getSessionId();

			// Contacts are only synced when the account sync returned server ids and result code 128.
			// Otherwise the account client's result is returned and contacts are skipped.
			if(serverIds != null && syncResult.status == 128)
			{
				if(this.fullSync)
				{
					syncContacts(201);
				}
				else
				{
					syncContacts(200);
				}
				// syncClient is now the contacts client, so syncState and syncResult both come
				// from the contacts sync.
				syncState = syncClient.syncMode;
			}
			else
			{
				// Same report already stored in syncResult; contacts are not attempted.
				return syncClient.getReport();
			}
		}
		catch(Exception ex)
		{
			// Any exception from the account or contacts sync ends here, so the caller gets a
			// report and not an exception.
			SyncReport cancelled = new SyncReport("CANCELLED");
			cancelled.setCancelled(true);
			cancelled.setStatus(148);
			return cancelled;
		}
			
	
		break;}
		
		
		// Calendar sync
		case 2:
			{
		
		try
		{
			if (this.fullSync)
		      syncCalendar(201);
		    else {
		      syncCalendar(200);
		    }
			
			  // After syncCalendar, syncClient is the calendar client, even when its sync failed
			  // and was only printed.
			  syncState = syncClient.syncMode;
			syncResult = syncClient.getReport();
		}
		catch(Exception ex)
		{
			SyncReport cancelled = new SyncReport("CANCELLED");
		      cancelled.setCancelled(true);
		      cancelled.setStatus(148);
		      return cancelled;
		}
			
	
		break;}
		// SMS sync
		case 3:
		{
			// Not wrapped in try, so failures propagate; syncResult is left unchanged.
			this.syncInboxAndOutbox(); 
		}	
		}
		
		// Holds the contacts or calendar report after those paths; null after the SMS path or an
		// unknown syncType on a fresh session.
		return syncResult;
	}
}
