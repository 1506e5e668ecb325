package com.orange.fr.cloudorange.jobs;

import static com.orange.fr.cloudorange.host.AppHost.await;
import static com.orange.fr.cloudorange.host.AppHost.inBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.activities.SyncActivity;
import com.orange.fr.cloudorange.common.activities.SyncParamCalendarActivity;
import com.orange.fr.cloudorange.common.activities.SyncParamContactActivity;
import com.orange.fr.cloudorange.common.activities.SyncParamPhotoActivity;
import com.orange.fr.cloudorange.common.activities.SyncParamSmsActivity;
import com.orange.fr.cloudorange.common.services.SyncService;
import com.orange.fr.cloudorange.common.services.manager.SyncServiceManager;
import com.orange.fr.cloudorange.common.services.sync.engine.CalendarSyncManager;
import com.orange.fr.cloudorange.common.services.sync.engine.ContactSyncManager;
import com.orange.fr.cloudorange.common.services.sync.engine.MediaSync;
import com.orange.fr.cloudorange.common.services.sync.engine.SmsSyncController;
import com.orange.fr.cloudorange.common.services.sync.engine.SynchroManager;
import com.orange.fr.cloudorange.host.AppHost;
import com.orange.sync.fr.SqlProvider;
import com.orange.sync.fr.extra.DeviceInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;

import standin.StandIns;
import standin.SyndaStandIn;

/**
 * The backup jobs of a signed-in user (photo and video, contacts, calendar, SMS, the sync screen), run from their
 * settings screens, the sync screen and the SMS alarm through the sync service, against the sync backend stand-in
 * and test contacts, calendar and SMS providers.
 */
@RunWith(RobolectricTestRunner.class)
public class PimSyncJobsTest {

    private Properties account;
    private Application app;
    private SyndaStandIn synda;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        app = RuntimeEnvironment.getApplication();
        synda = StandIns.synda();
        synda.reset();
        account = AppHost.account();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_SMS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(SqlProvider.Contacts.class, "com.android.contacts");
        Robolectric.setupContentProvider(SqlProvider.Calendar.class, "com.android.calendar");
        Robolectric.setupContentProvider(SqlProvider.Sms.class, "sms");
        Robolectric.setupContentProvider(Sim.class, "icc");
        Robolectric.setupContentProvider(Media.class, "media");
        StandIns.mediation().reset(account.getProperty("uid"));
        // The sync service runs in its own process; here its binder is handed to whoever binds it.
        AppHost.serveBinding(SyncService.class);
        AppHost.signIn(account);
    }

    /**
     * The app's processes end with each test. Their singletons live on in this JVM, where the next test's start
     * would find them bound to this test's service and system services: they go, as with a process.
     */
    @After
    public void tearDown() throws Exception {
        // a sync run holds its manager to its end (report, next alarm)
        SynchroManager synchro = SynchroManager.getInstance();
        inBackground(() -> {
            synchronized (synchro) {
                return null;
            }
        });
        SyncServiceManager.getInstance().stopService();
        for (Class<?> singleton : new Class<?>[] {SyncServiceManager.class, SynchroManager.class, ContactSyncManager.class,
                CalendarSyncManager.class, SmsSyncController.class, MediaSync.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * Job 35: with photo backup on (by default) and allowed on mobile networks, a photo the camera takes is seen by
     * the sync service, which uploads it to the cloud when its alarms ring, and reports it.
     */
    @Test
    public void photoBackupUploadsANewPhotoAndReportsIt() throws Exception {
        Activity settings = open(SyncParamPhotoActivity.class);
        assertTrue(((CompoundButton) settings.findViewById(R.id.toggleSynchroAutoId)).isChecked());
        settings.findViewById(R.id.radioParamWifi3G).performClick();
        leave(settings);

        File photo = new File(app.getExternalFilesDir(null), "DCIM/Camera/IMG_" + System.nanoTime() + ".jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[2048]);
        ContentValues row = new ContentValues();
        row.put("_display_name", photo.getName());
        row.put("_data", photo.getAbsolutePath());
        row.put("_size", photo.length());
        row.put("mime_type", "image/jpeg");
        row.put("date_added", System.currentTimeMillis() / 1000 + 1);
        row.put("bucket_id", "Camera");
        app.getContentResolver().insert(Uri.parse("content://media/external/images/media"), row);

        ring("myco.orange.action.ACTION_SYNC_ADD_ITEMS");
        ring("myco.orange.notifier.LAUNCH_SYNCHRO");
        String uid = account.getProperty("uid");
        await(() -> StandIns.mediation().tree(uid).toString().contains(photo.getName()));
        await(() -> StandIns.mediation().records(uid).toString().contains("\"image\":{\"OK\":1"));
    }

    /** Job 36: contacts backup switched on in its settings is saved on the backend, and the sync it starts sends the contacts. */
    @Test
    public void contactBackupSavesItsSettingsAndSendsTheContacts() throws Exception {
        contact(account.getProperty("ulo"), "com.orange.sync.fr", "John", "Doe");
        Intent next = saveSettings(SyncParamContactActivity.class);
        JSONObject saved = synda.prefs().get("contact/" + new DeviceInfo(app).getDeviceId());
        assertTrue(saved.getBoolean("auto"));
        assertEquals("ALL", saved.getString("nm"));

        // the sync screen, opened with the contacts sync to start, shows it done once the sync service has sent the contact
        Activity sync = Robolectric.buildActivity(SyncActivity.class, next).setup().get();
        await(() -> statusOf(sync, R.string.synchroParamMesContacts).startsWith("Synchronisé le "));
        assertEquals(1, ContactSyncManager.getInstance().getTotalChangedItems());
        assertTrue(StandIns.mediation().records(account.getProperty("uid")).contains("statPIMSynchro CONTACT"));
    }

    /** Job 36: the SIM's contacts are imported into the synced address book, once, from the contacts settings. */
    @Test
    public void simContactsAreImportedOnce() throws Exception {
        ContentValues sim = new ContentValues();
        sim.put("name", "Zoé Martin");
        sim.put("number", "0611223344");
        app.getContentResolver().insert(Uri.parse("content://icc/adn"), sim);
        Activity settings = open(SyncParamContactActivity.class);
        View importButton = settings.findViewById(R.id.btnImportContactId);
        assertEquals(View.VISIBLE, importButton.getVisibility());

        importButton.performClick();
        await(() -> importButton.getVisibility() == View.GONE);
        try (Cursor names = app.getContentResolver().query(Data.CONTENT_URI, new String[] {StructuredName.DISPLAY_NAME},
                Data.MIMETYPE + " = ?", new String[] {StructuredName.CONTENT_ITEM_TYPE}, null)) {
            assertTrue(names.moveToFirst());
            assertEquals("Zoé Martin", names.getString(0));
            assertEquals(1, names.getCount());
        }
        assertEquals(View.GONE, open(SyncParamContactActivity.class).findViewById(R.id.btnImportContactId).getVisibility());
    }

    /** Job 38: calendar sync switched on in its settings is saved on the backend, and the sync it starts sends the calendar and its event. */
    @Test
    public void calendarSyncSavesItsSettingsAndSendsTheEvents() throws Exception {
        Uri event = calendarEvent("Dentist");

        Intent next = saveSettings(SyncParamCalendarActivity.class);
        JSONObject saved = synda.prefs().get("calendar/" + new DeviceInfo(app).getDeviceId());
        assertTrue(saved.getBoolean("auto"));

        Activity sync = Robolectric.buildActivity(SyncActivity.class, next).setup().get();
        await(() -> statusOf(sync, R.string.synchroParamMonAgenda).startsWith("Synchronisé le "));
        assertFalse("the event sent is no longer to send", isDirty(event));
    }

    /** Job 38: the phone's calendars, imported into the synced calendar once confirmed, leave no loading popup on screen. */
    @Test
    public void phoneCalendarsImportClosesItsLoadingPopup() throws Exception {
        ShadowBuild.setManufacturer("Sony"); // its phone keeps contacts and calendars in a local account
        ContentValues phone = new ContentValues();
        phone.put("account_type", "LOCAL");
        phone.put("calendar_displayName", "Téléphone");
        app.getContentResolver().insert(Uri.parse("content://com.android.calendar/calendars"), phone);
        Activity settings = open(SyncParamCalendarActivity.class);
        View importBlock = settings.findViewById(R.id.layoutCalendarMove);
        assertEquals(View.VISIBLE, importBlock.getVisibility());

        settings.findViewById(R.id.btnMoveCalendar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the phone's calendar moves to the synced account, so the import block goes
        await(() -> importBlock.getVisibility() == View.GONE);
        assertFalse("the loading popup is still shown", ShadowDialog.getLatestDialog().isShowing());
    }

    /** Job 39: SMS backup switched on every hour arms its alarm; when it rings, the sync service backs the messages up. */
    @Test
    public void smsBackupArmsItsAlarmWhichBacksTheMessagesUp() throws Exception {
        sms(1, "+33611111111", "Hello", 1000L);
        sms(2, "+33622222222", "Hi back", 2000L);
        Activity settings = open(SyncParamSmsActivity.class);
        settings.findViewById(R.id.toggleSynchroAutoId).performClick();
        // the backup is of this phone's messages: a login by e-mail asks to confirm
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.radioParamWifi3G).performClick();
        settings.findViewById(R.id.everyHour).performClick();
        leave(settings);
        assertTrue(synda.prefs().get("sms/" + new DeviceInfo(app).getDeviceId()).getBoolean("auto"));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertNotNull("no alarm armed", alarm);
        assertEquals(3600000L, alarm.getIntervalMs());
        Intent ring = shadowOf(alarm.operation).getSavedIntent();
        app.sendBroadcast(ring);
        await(() -> synda.messages().size() == 2);
        assertEquals("SGVsbG8=", synda.messages().get(0).getJSONObject("content").getString("text"));
    }

    /** Job 39: the SMS settings' information popup, closed with its button, shows again on the next tap. */
    @Test
    public void smsInformationPopupShowsAgainAfterItIsClosed() throws Exception {
        Activity settings = open(SyncParamSmsActivity.class);
        settings.findViewById(R.id.buttonInformationsId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        settings.findViewById(R.id.buttonInformationsId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(second != first && second.isShowing());
        leave(settings);
    }

    /** On a mobile network, a contacts sync kept to Wi-Fi waits for Wi-Fi, and sends nothing. */
    @Test
    public void wifiOnlySyncWaitsForWifiOnAMobileNetwork() throws Exception {
        contact(account.getProperty("ulo"), "com.orange.sync.fr", "John", "Doe");
        Activity settings = open(SyncParamContactActivity.class);
        settings.findViewById(R.id.toggleSynchroAutoId).performClick();
        settings.findViewById(R.id.radioParamWifi).performClick();
        Intent next = leave(settings);
        assertEquals("WIFI_ONLY", synda.prefs().get("contact/" + new DeviceInfo(app).getDeviceId()).getString("nm"));

        Activity sync = Robolectric.buildActivity(SyncActivity.class, next).setup().get();
        await(() -> statusOf(sync, R.string.synchroParamMesContacts).equals(sync.getString(R.string.statusItemsSyncItemsSuspendedWifi)));
        assertFalse(StandIns.mediation().records(account.getProperty("uid")).contains("statPIMSynchro CONTACT"));
    }

    /** SMS backup of a login by e-mail: refusing the number check keeps the backup off, and no alarm is armed. */
    @Test
    public void smsBackupRefusedAtTheNumberCheckStaysOff() throws Exception {
        Activity settings = open(SyncParamSmsActivity.class);
        settings.findViewById(R.id.toggleSynchroAutoId).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((CompoundButton) settings.findViewById(R.id.toggleSynchroAutoId)).isChecked());
        leave(settings);

        assertFalse(synda.prefs().get("sms/" + new DeviceInfo(app).getDeviceId()).getBoolean("auto"));
        assertEquals(null, shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    /** Job 41: on the sync screen, a sync's start button syncs it now, and its row opens its settings. */
    @Test
    public void syncScreenStartsASyncAndOpensItsSettings() throws Exception {
        Uri event = calendarEvent("Dentist");
        // calendar sync kept manual: leaving its settings opens the sync screen without starting it
        Activity settings = open(SyncParamCalendarActivity.class);
        settings.findViewById(R.id.radioParamWifi3G).performClick();
        Intent next = leave(settings);
        assertFalse(next.hasExtra("start_synchro_on_create"));
        Activity sync = Robolectric.buildActivity(SyncActivity.class, next).setup().get();
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(sync.getString(R.string.synchroParamSynchroAutoDesactivated), rowOf(sync, R.string.synchroParamMonAgenda)
                .<TextView>findViewById(R.id.synchroState).getText().toString());

        rowOf(sync, R.string.synchroParamMonAgenda).findViewById(R.id.synchroIcon).performClick();
        await(() -> !isDirty(event));

        rowOf(sync, R.string.synchroParamMesContacts).performClick();
        assertNotNull(awaitActivity(SyncParamContactActivity.class));
    }

    // ------------------------------------------------------------------ helpers

    /** The SIM phone book (content://icc/adn), empty, which a device's telephony provides. */
    public static final class Sim extends SqlProvider {
        @Override
        protected String[] schema() {
            return new String[] {"CREATE TABLE adn (_id INTEGER PRIMARY KEY, name TEXT, number TEXT)"};
        }
    }

    /** Opens a sync's settings screen and waits until it has loaded them (its loading popup closed). */
    private Activity open(Class<? extends Activity> screen) throws Exception {
        Activity settings = Robolectric.buildActivity(screen).setup().get();
        await(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        return settings;
    }

    /** Leaves a settings screen (which saves them) and returns the sync screen it opens. */
    private Intent leave(Activity settings) throws Exception {
        Thread.sleep(700); // a back press in the opening animation is ignored
        settings.onBackPressed();
        return awaitActivity(SyncActivity.class);
    }

    /** Switches automatic sync on over Wi-Fi and mobile networks in a PIM sync's settings and leaves them. */
    private Intent saveSettings(Class<? extends Activity> screen) throws Exception {
        Activity settings = open(screen);
        settings.findViewById(R.id.toggleSynchroAutoId).performClick();
        settings.findViewById(R.id.radioParamWifi3G).performClick();
        return leave(settings);
    }

    /** Waits for the app to arm an alarm that broadcasts that action, and rings it. */
    private void ring(String action) throws Exception {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        Intent[] found = new Intent[1];
        await(() -> {
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
                if (intent != null && action.equals(intent.getAction())) {
                    app.getSystemService(AlarmManager.class).cancel(alarm.operation);
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        app.sendBroadcast(found[0]);
    }

    /** The status the sync screen's row of that title shows. */
    private static String statusOf(Activity sync, int title) {
        return ((TextView) rowOf(sync, title).findViewById(R.id.synchroSubtitle)).getText().toString();
    }

    /** The sync screen's row of that title, as its list shows it. */
    private static View rowOf(Activity sync, int title) {
        ListView list = (ListView) sync.findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.synchroListItemTitle)).getText().toString().equals(sync.getString(title))) {
                return row;
            }
        }
        throw new AssertionError("no row " + sync.getString(title));
    }

    /** The device's media store: images and videos, content://media/external/{images|video}/media[/id]. */
    public static final class Media extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            for (String table : new String[] {"images", "video"}) {
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _display_name TEXT, _data TEXT, orientation INTEGER,"
                        + " _size INTEGER, mime_type TEXT, date_added INTEGER, datetaken INTEGER, bucket_id TEXT,"
                        + " bucket_display_name TEXT, width INTEGER, height INTEGER, duration INTEGER)");
            }
            return true;
        }

        private static String where(Uri uri, String selection) {
            String id = uri.getLastPathSegment();
            String where = selection == null || selection.isEmpty() ? "1" : "(" + selection + ")";
            return id.matches("[0-9]+") ? where + " AND _id = " + id : where;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query(uri.getPathSegments().get(1), projection, where(uri, selection), args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri inserted = ContentUris.withAppendedId(uri, db.insertOrThrow(uri.getPathSegments().get(1), null, values));
            getContext().getContentResolver().notifyChange(uri, null);
            return inserted;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(uri.getPathSegments().get(1), values, where(uri, selection), args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(uri.getPathSegments().get(1), where(uri, selection), args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** A new event in a new calendar of the sync account. */
    private Uri calendarEvent(String title) {
        ContentValues calendar = new ContentValues();
        calendar.put("account_name", account.getProperty("ulo"));
        calendar.put("account_type", "com.orange.sync.fr");
        calendar.put("calendar_displayName", "Perso");
        calendar.put("dirty", 1);
        long calendarId = ContentUris.parseId(app.getContentResolver().insert(Uri.parse("content://com.android.calendar/calendars"), calendar));
        ContentValues event = new ContentValues();
        event.put("calendar_id", calendarId);
        event.put("title", title);
        event.put("dtstart", 1767603600000L);
        event.put("dtend", 1767607200000L);
        event.put("dirty", 1);
        return app.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), event);
    }

    private boolean isDirty(Uri event) {
        try (Cursor row = app.getContentResolver().query(event, new String[] {"dirty"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            return row.getInt(0) != 0;
        }
    }

    private void sms(int type, String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("read", 1);
        app.getContentResolver().insert(Uri.parse(type == 1 ? "content://sms/inbox" : "content://sms/sent"), values);
    }

    private long contact(String accountName, String accountType, String given, String family) {
        ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_NAME, accountName);
        raw.put(RawContacts.ACCOUNT_TYPE, accountType);
        long id = ContentUris.parseId(app.getContentResolver().insert(RawContacts.CONTENT_URI, raw));
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, id);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.DISPLAY_NAME, given + " " + family);
        name.put(StructuredName.GIVEN_NAME, given);
        name.put(StructuredName.FAMILY_NAME, family);
        app.getContentResolver().insert(Data.CONTENT_URI, name);
        return id;
    }

    /** The next start of that activity (the journey's screens, which a return from background may start, are passed). */
    private Intent awaitActivity(Class<? extends Activity> type) throws Exception {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent next = shadowOf(app).getNextStartedActivity(); next != null && found[0] == null; next = shadowOf(app).getNextStartedActivity()) {
                found[0] = next.getComponent().getClassName().equals(type.getName()) ? next : null;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
