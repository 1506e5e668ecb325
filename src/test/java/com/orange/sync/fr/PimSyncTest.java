/*
 * Drives the PIM sync library end to end in Robolectric. setUp starts a local backend and
 * registers SqlProvider tables under the contacts, calendar and sms authorities. Each sync test
 * then sets up, loads and saves a Pref before calling setup and doSync on the matching sync
 * object. The tests cover a first and then an incremental contact sync, the cleanup on account
 * removal, moving a phone contact to the sync account through its vCard, the vCalendar items a
 * calendar sync sends, SMS syncs that send only new messages, and BadSequenceException on calls
 * made out of order.
 */
package com.orange.sync.fr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.orange.sync.fr.authenticator.OrangeAccountAuthenticator;
import com.orange.sync.fr.contact.ContactProviderUtils;
import com.orange.sync.fr.conf.SyncConfig;
import com.orange.sync.fr.extra.BadSequenceException;
import com.orange.sync.fr.factory.CalendarPrefFactory;
import com.orange.sync.fr.factory.CalendarSyncFactory;
import com.orange.sync.fr.factory.ContactPrefFactory;
import com.orange.sync.fr.factory.ContactSyncFactory;
import com.orange.sync.fr.factory.SmsPrefFactory;
import com.orange.sync.fr.factory.SmsSyncFactory;
import com.orange.sync.fr.interfaces.CalendarSync;
import com.orange.sync.fr.interfaces.ContactSync;
import com.orange.sync.fr.interfaces.SmsSync;
import com.orange.sync.fr.prefs.ContactPref;
import com.orange.sync.fr.prefs.Pref;
import com.orange.sync.fr.source.pim.calendar.CalendarChangesTracker;
import com.orange.sync.fr.source.pim.calendar.CalendarSettings;
import com.orange.sync.fr.source.pim.calendar.CalendarSource;
import com.orange.sync.fr.source.pim.contact.ContactsVCardWriter;
import com.orange.sync.fr.types.Environment;
import com.orange.sync.fr.types.NetworkMode;
import com.orange.sync.fr.types.ResultType;
import com.orange.sync.fr.xms.SmsSyncTask;
import com.orange.sync.fr.xms.WebXmsPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import standin.SyndaStandIn;

/**
 * The PIM sync library as the app's sync managers drive it (SyncController: pref setup, load and
 * save, then sync setup and doSync), against the Synda stand-in and test providers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PimSyncTest {

    private static final String APP = "com.orange.fr.cloudorange";
    private static final String VERSION = "1.0";
    private static final String COOKIE = "wassup-cookie";
    /**
     * The sync account's name. Contacts created under it with SYNC_TYPE as their account type are
     * the ones the contact sync picks up.
     */
    private static final String LOGIN = "user@mail.example";
    private static final String SYNC_TYPE = "com.orange.sync.fr";

    private Context context;
    /**
     * Started afresh in each setUp; tests read its lock state and the messages it received to see
     * what a sync sent.
     */
    private SyndaStandIn synda;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        synda = SyndaStandIn.start();
        // Each registration creates a new provider whose onCreate builds an empty in-memory
        // database, so every test starts with no contacts, events or messages.
        Robolectric.setupContentProvider(SqlProvider.Contacts.class, "com.android.contacts");
        Robolectric.setupContentProvider(SqlProvider.Calendar.class, "com.android.calendar");
        Robolectric.setupContentProvider(SqlProvider.Sms.class, "sms");
    }

    /** What the settings screen does before a first sync: load the prefs, allow mobile data, save. */
    private void savePrefs(Pref pref) throws Exception {
        // The order is setup, then load, then save. callsBeforeTheirSetupOrLoadThrowBadSequence
        // checks that save without a prior load throws BadSequenceException.
        pref.setup(Environment.DEV, context, APP, VERSION, COOKIE, null, 1);
        pref.load();
        pref.setNetworkMode(NetworkMode.ALL);
        assertEquals(ResultType.OK, pref.save());
    }

    /**
     * Inserts one raw contact in the given account plus two data rows, a structured name and a
     * mobile number, and returns the raw contact id that those rows point to.
     */
    private long contact(String accountName, String accountType, String given, String family, String phone) {
        ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_NAME, accountName);
        raw.put(RawContacts.ACCOUNT_TYPE, accountType);
        // parseId reads the id that SqlProvider.insert appended to the table URI; the data rows
        // below need it as their raw_contact_id.
        long id = ContentUris.parseId(context.getContentResolver().insert(RawContacts.CONTENT_URI, raw));
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, id);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.DISPLAY_NAME, given + " " + family);
        name.put(StructuredName.GIVEN_NAME, given);
        name.put(StructuredName.FAMILY_NAME, family);
        context.getContentResolver().insert(Data.CONTENT_URI, name);
        ContentValues number = new ContentValues();
        number.put(Data.RAW_CONTACT_ID, id);
        number.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        number.put(Phone.NUMBER, phone);
        number.put(Phone.TYPE, Phone.TYPE_MOBILE);
        context.getContentResolver().insert(Data.CONTENT_URI, number);
        return id;
    }

    /**
     * Adds one data row of any mime type with only DATA1 and DATA2 set, for example an email with
     * its type or a note with 0.
     */
    private void data(long rawId, String mimeType, String data1, int data2) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, mimeType);
        values.put(Data.DATA1, data1);
        values.put(Data.DATA2, data2);
        context.getContentResolver().insert(Data.CONTENT_URI, values);
    }

    @Test
    public void contactSyncSendsTheSelectedAccountsContactsThenOnlyTheirChanges() throws Exception {
        ContactPref pref = ContactPrefFactory.getInstance();
        pref.setup(Environment.DEV, context, APP, VERSION, COOKIE, null, 1);
        pref.load();
        pref.setNetworkMode(NetworkMode.ALL);
        // Unlike savePrefs, this path also calls setOrangeSync(true) before saving.
        pref.setOrangeSync(true);
        assertEquals(ResultType.OK, pref.save());

        ContactSync sync = ContactSyncFactory.getInstance();
        assertEquals(ResultType.OK, sync.setup(Environment.DEV, context, APP, VERSION, COOKIE, LOGIN, 1, "0612345678"));
        long john = contact(LOGIN, SYNC_TYPE, "John", "Doe", "+33612345678");
        contact(LOGIN, SYNC_TYPE, "Jane", "Roe", "+33698765432");
        // This contact belongs to another account and account type, and the first sync must leave
        // it out.
        contact("someone@other.example", "com.other", "Not", "Selected", "+33600000000");

        // first sync (the backend's lock says so): every contact of the sync account
        assertEquals(ResultType.OK, sync.doSync());
        // 201 is the mode the library reports for this first run. The add count of 2 shows that
        // only the two sync-account contacts were sent.
        assertEquals(201, sync.getActualSyncMode());
        assertEquals(2, sync.getSyncNbServerAddItems());
        // The backend lock, keyed on "contact", the device id and the app, is released by the time
        // doSync returns.
        assertFalse(synda.isLocked("contact/" + new com.orange.sync.fr.extra.DeviceInfo(context).getDeviceId() + "/" + APP));

        // then only what changed: one contact edited (the provider raises its version), one deleted
        ContentValues edited = new ContentValues();
        // SqlProvider does not raise version on its own, so the test writes version 2 itself; the
        // library counts that as one update.
        edited.put(RawContacts.VERSION, 2);
        context.getContentResolver().update(ContentUris.withAppendedId(RawContacts.CONTENT_URI, john), edited, null, null);
        // Removes every sync-account raw contact other than john, which here is only Jane, and
        // leaves the other account's contact untouched.
        context.getContentResolver().delete(RawContacts.CONTENT_URI, RawContacts._ID + " != ? AND " + RawContacts.ACCOUNT_TYPE + " = ?",
                new String[] {String.valueOf(john), SYNC_TYPE});
        assertEquals(ResultType.OK, sync.doSync());
        // The second run reports mode 200 and sends just the one update and the one delete, with
        // no adds.
        assertEquals(200, sync.getActualSyncMode());
        assertEquals(0, sync.getSyncNbServerAddItems());
        assertEquals(1, sync.getSyncNbServerUpdateItems());
        assertEquals(1, sync.getSyncNbServerDeleteItems());
    }

    @Test
    public void removingTheSyncAccountDropsTheUsersSyncState() throws Exception {
        ContactPref pref = ContactPrefFactory.getInstance();
        pref.setup(Environment.DEV, context, APP, VERSION, COOKIE, null, 1);
        pref.load();
        pref.setNetworkMode(NetworkMode.ALL);
        pref.setOrangeSync(true);
        pref.save();
        ContactSync sync = ContactSyncFactory.getInstance();
        sync.setup(Environment.DEV, context, APP, VERSION, COOKIE, LOGIN, 1, "0612345678");
        contact(LOGIN, SYNC_TYPE, "John", "Doe", "+33612345678");
        assertEquals(ResultType.OK, sync.doSync());
        // After a sync, both the user's contact database and the source_config1_user preference
        // exist; account removal must delete both.
        assertTrue(Arrays.asList(context.databaseList()).contains("gallavio.db_contacts_vc1_user"));
        assertTrue(context.getSharedPreferences("orange_sdk_sync", 0).contains("source_config1_user"));

        // The response argument is null. Only the side effect of dropping the sync state is
        // checked, not the returned value.
        new OrangeAccountAuthenticator(context).getAccountRemovalAllowed(null, new Account(LOGIN, SYNC_TYPE));
        assertFalse(Arrays.asList(context.databaseList()).contains("gallavio.db_contacts_vc1_user"));
        assertFalse(context.getSharedPreferences("orange_sdk_sync", 0).contains("source_config1_user"));
    }

    @Test
    public void phoneContactsMoveToTheSyncAccountThroughTheirVCards() throws Exception {
        // The contact starts in a phone account, and the migration below is given that same
        // account through SyncConfig.
        long zoe = contact("Phone", "local.phone", "Zoé", "Martin", "0611223344");
        data(zoe, Email.CONTENT_ITEM_TYPE, "zoe@example.com", Email.TYPE_WORK);
        data(zoe, Note.CONTENT_ITEM_TYPE, "Café le matin", 0);

        ByteArrayOutputStream vcard = new ByteArrayOutputStream();
        ContactsVCardWriter writer = new ContactsVCardWriter(context);
        // getItem is keyed by the raw contact id as a string and writes the card in the writer's
        // own format.
        writer.getItem(String.valueOf(zoe)).write(vcard, writer.getFormat());
        String text = vcard.toString("UTF-8");
        // Card lines end in CRLF. The N line, unlike TEL and EMAIL, is written as quoted-printable
        // with a charset.
        assertTrue(text, text.startsWith("BEGIN:VCARD\r\nVERSION:2.1\r\n"));
        assertTrue(text, text.contains("\r\nN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:Martin;Zo=C3=A9;;;\r\n"));
        assertTrue(text, text.contains("\r\nTEL;CELL:0611223344\r\n"));
        assertTrue(text, text.contains("\r\nEMAIL;INTERNET;WORK:zoe@example.com\r\n"));
        assertTrue(text, text.contains("\r\nX-SYNCACCOUNT-ID:0\r\nEND:VCARD\r\n"));

        // the phone import of a contact sync: the phone account is the one setup found
        SyncConfig.loggingEnabled = true;
        SyncConfig.debugMode = true;
        // These must match the account name and type of zoe's raw contact, since that is the phone
        // account being migrated.
        SyncConfig.phoneAccountName = "Phone";
        SyncConfig.phoneAccountType = "local.phone";
        assertTrue(ContactProviderUtils.migrateContactsAccount(context, LOGIN));

        // Afterwards exactly one raw contact of the sync type must exist, owned by LOGIN; its id
        // leads to the copied data rows.
        Cursor raw = context.getContentResolver().query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID, RawContacts.ACCOUNT_NAME},
                RawContacts.ACCOUNT_TYPE + " = ?", new String[] {SYNC_TYPE}, null);
        assertTrue(raw.moveToFirst());
        long copy = raw.getLong(0);
        assertEquals(LOGIN, raw.getString(1));
        assertEquals(1, raw.getCount());
        raw.close();
        // Rows are keyed by mime type, one per kind, with DATA1, DATA2 and DATA3 joined by a bar;
        // a null column shows as the text null.
        Map<String, String> rows = new HashMap<>();
        Cursor data = context.getContentResolver().query(Data.CONTENT_URI, new String[] {Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3},
                Data.RAW_CONTACT_ID + " = ?", new String[] {String.valueOf(copy)}, null);
        while (data.moveToNext()) {
            rows.put(data.getString(0), data.getString(1) + "|" + data.getString(2) + "|" + data.getString(3));
        }
        data.close();
        // The name keeps its display, given and family parts, the phone and email keep their type
        // codes, and the note keeps only its text.
        assertEquals("Zoé Martin|Zoé|Martin", rows.get(StructuredName.CONTENT_ITEM_TYPE));
        assertEquals("0611223344|" + Phone.TYPE_MOBILE + "|null", rows.get(Phone.CONTENT_ITEM_TYPE));
        assertEquals("zoe@example.com|" + Email.TYPE_WORK + "|null", rows.get(Email.CONTENT_ITEM_TYPE));
        assertEquals("Café le matin|null|null", rows.get(Note.CONTENT_ITEM_TYPE));
        // The original raw contact is gone and the copy has its own id, so the move is a copy
        // followed by a delete, not an in-place change of account.
        Cursor original = context.getContentResolver().query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, zoe), null, null, null, null);
        assertEquals(0, original.getCount());
        original.close();
    }

    @Test
    public void calendarSyncSendsTheSyncAccountsCalendarAndEventAsVCalendars() throws Exception {
        savePrefs(CalendarPrefFactory.getInstance());
        CalendarSync sync = CalendarSyncFactory.getInstance();
        assertEquals(ResultType.OK, sync.setup(Environment.DEV, context, APP, VERSION, COOKIE, LOGIN, 1, "0612345678"));

        ContentValues calendar = new ContentValues();
        // _sync_id comes out as the UID of both the calendar item and the event item. dirty = 1 on
        // both rows marks them as still to be sent.
        calendar.put("_sync_id", "cal-7");
        calendar.put("account_name", LOGIN);
        calendar.put("account_type", SYNC_TYPE);
        calendar.put("calendar_displayName", "Perso");
        // The color is stored as ARGB, and the calendar item carries only its lower six hex digits
        // in lower case, 3366cc.
        calendar.put("calendar_color", 0xFF3366CC);
        calendar.put("dirty", 1);
        long calendarId = ContentUris.parseId(context.getContentResolver().insert(Uri.parse("content://com.android.calendar/calendars"), calendar));
        ContentValues event = new ContentValues();
        event.put("calendar_id", calendarId);
        event.put("title", "Dentist");
        event.put("eventLocation", "Paris");
        event.put("dtstart", 1767603600000L); // 2026-01-05 09:00 UTC
        event.put("dtend", 1767607200000L);
        event.put("dirty", 1);
        Uri eventUri = context.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), event);

        // the items the calendar source reads for the client
        SyncConfig.accountName = LOGIN;
        // The source is built by hand, with its own tracker store in test.db, so its items can be
        // read directly rather than through doSync.
        CalendarSource source = new CalendarSource(new com.gallavio.syncml.spds.SourceConfig("./CalendarEvent", "text/x-vcalendar", "./CalendarEvent"),
                new CalendarChangesTracker(context, new com.gallavio.storage.SQLiteKeyValueStore(context, "test.db", "tracker")), context, new CalendarSettings(context));
        // beginSync takes 201, the mode a first run reports; getNextItem then returns items until
        // it returns null.
        source.beginSync(201);
        Map<String, String> items = new HashMap<>();
        for (com.gallavio.sync.SyncItem item = source.getNextItem(); item != null; item = source.getNextItem()) {
            items.put(item.key, new String(item.content, "UTF-8"));
        }
        // Item keys are event_ or calendar_ followed by the provider's row id.
        String vevent = items.get("event_" + ContentUris.parseId(eventUri));
        assertTrue(vevent, vevent.startsWith("BEGIN:VCALENDAR\nVERSION:1.0\nBEGIN:VEVENT\n"));
        assertTrue(vevent, vevent.contains("\nSUMMARY;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:Dentist\n"));
        assertTrue(vevent, vevent.contains("\nLOCATION;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:Paris\n"));
        // The two epoch-millisecond values are written as UTC basic-format times, 3,600,000 ms or
        // one hour apart.
        assertTrue(vevent, vevent.contains("\nDTSTART:20260105T090000Z\nDTEND:20260105T100000Z\n"));
        assertTrue(vevent, vevent.contains("\nX-VCAL-UID:cal-7\n"));
        String description = items.get("calendar_" + calendarId);
        assertTrue(description, description.contains("X-NAME;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:Perso\nX-COLOR:3366cc\nUID:cal-7\n"));

        assertEquals(ResultType.OK, sync.doSync());
        // Two adds, the calendar item and the event item; after them the event row's dirty flag is
        // back to 0.
        assertEquals(2, sync.getSyncNbServerAddItems());
        Cursor sent = context.getContentResolver().query(eventUri, new String[] {"dirty"}, null, null, null);
        assertTrue(sent.moveToFirst());
        assertEquals("the event sent is no longer dirty", 0, sent.getInt(0));
        sent.close();
    }

    /**
     * Type 1 is inserted through the inbox URI and any other type through sent. SqlProvider.Sms
     * keeps both in one table, and the type column decides which path sees a row.
     */
    private void sms(int type, String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("read", 1);
        context.getContentResolver().insert(Uri.parse(type == 1 ? "content://sms/inbox" : "content://sms/sent"), values);
    }

    @Test
    public void smsSyncSendsOnlyTheMessagesNotSentBefore() throws Exception {
        sms(1, "+33611111111", "Hello", 1000L);
        sms(1, "+33622222222", "See you", 2000L);
        sms(2, "+33611111111", "Hi back", 3000L);
        savePrefs(SmsPrefFactory.getInstance());
        SmsSync sync = SmsSyncFactory.getInstance();
        sync.setup(Environment.DEV, context, APP, VERSION, COOKIE, "0612345678", 1, "0612345678");
        final ArrayList<Object> progress = new ArrayList<>();
        // Collects every progress notification from the observable sync; the last one must be 100.
        sync.addObserver((observable, data) -> progress.add(data));

        assertEquals(ResultType.OK, sync.doSync());
        // On the first run all three messages, inbox and sent alike, are new.
        assertEquals(3, sync.getSyncNbServerAddItems());
        assertEquals(3, synda.messages().size());
        assertEquals(100, progress.get(progress.size() - 1));

        sms(1, "+33633333333", "New one", 4000L);
        assertEquals(ResultType.OK, sync.doSync());
        // Only the message added after the first run is sent, and the backend now holds four with
        // the newest last.
        assertEquals(1, sync.getSyncNbServerAddItems());
        assertEquals(4, synda.messages().size());
        // The folder comes from the URI path the message was stored under.
        assertEquals("inbox", synda.messages().get(3).getString("folder"));
        assertEquals("TmV3IG9uZQ==", synda.messages().get(3).getJSONObject("content").getString("text"));
    }

    @Test
    public void callsBeforeTheirSetupOrLoadThrowBadSequence() throws Exception {
        try {
            new SmsSyncTask().doSync();
            fail("doSync before setup");
        } catch (BadSequenceException expected) {
        }
        WebXmsPrefs prefs = new WebXmsPrefs();
        // setup alone is not enough: save still needs load to have run first.
        prefs.setup(Environment.DEV, context, APP, VERSION, COOKIE, null, 1);
        try {
            prefs.save();
            fail("save before load");
        } catch (BadSequenceException expected) {
        }
    }
}
