/*
 * Each test drives one sync-group job under Robolectric: it builds the activity or service, or
 * calls a receiver's onReceive directly, then checks what the app started through the shadow
 * application's queues of started activities and services. Tests that need a user first set the
 * logged-in flag in the PreferencesManager singleton through logIn. Where the app starts its next
 * component asynchronously, a test polls the queue while idling the main looper. A test that needs
 * more state seeds it itself, such as cache folders, the FAQ cache or the stored login.
 */
package com.orange.fr.cloudorange.jobs;

import static com.orange.fr.cloudorange.host.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import android.accounts.AccountManager;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.comscore.analytics.comScore;
import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.NotificationReceiver;
import com.orange.fr.cloudorange.common.activities.FaqsActivity;
import com.orange.fr.cloudorange.common.activities.GlobalSettingActivity;
import com.orange.fr.cloudorange.common.activities.RestartActivity;
import com.orange.fr.cloudorange.common.activities.SettingsActivity;
import com.orange.fr.cloudorange.common.parsers.CloudContentLoader;
import com.orange.sync.fr.authenticator.OrangeAuthenticatorActivity;
import com.orange.sync.fr.authenticator.OrangeAuthenticatorService;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import com.orange.fr.cloudorange.common.services.SyncService;
import com.orange.fr.cloudorange.common.services.gcm.SyncGcmIntentService;
import com.orange.fr.cloudorange.common.services.sync.OnBootReceiver;
import com.orange.fr.cloudorange.common.activities.DeepLinkActivity;
import com.orange.fr.cloudorange.common.activities.SyncActivity;
import com.orange.fr.cloudorange.common.activities.TransferCenterActivity;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs of the sync group (jobs list, section 1): settings, FAQ, deep links, crash recovery, notifications, push and boot sync triggers, account authenticator. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    /**
     * The Robolectric application, through which components are started and the started-activity
     * and started-service queues are read.
     */
    private Application app;

    /**
     * AppHost.prepare runs before the application is read, so every test starts from the host's
     * prepared state.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Writes only the UserIsLogged flag; no login, cookie or account is stored, so tests that need
     * more add it themselves.
     */
    private void logIn() {
        PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();
        editor.putBoolean(PreferenceKey.UserIsLogged, true);
        editor.commit();
    }

    /** Job 47: a deep link opens its target for a logged-in user, marked as coming from the link. */
    @Test
    public void deepLinkOpensItsTarget() throws Exception {
        logIn();
        // The path names the sync screen as the link's target.
        Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("myco://open/synchro"))).setup();
        // The target may be started later, so this idles the main looper and sleeps 50 ms up to 50
        // times (about 2.5 s), stopping as soon as an activity is queued. peek leaves the intent
        // in the queue for the read below.
        for (int i = 0; i < 50 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // getNextStartedActivity removes the intent from the queue; null here means nothing was
        // started within the wait.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SyncActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("from_deep_link", false));
    }

    /** Job 47: a link with no target closes its see-through screen and opens nothing. */
    @Test
    public void deepLinkWithoutTargetClosesItsScreen() {
        logIn();
        // Nothing follows "open/", so the link has no target.
        DeepLinkActivity link = Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("myco://open/"))).setup().get();
        assertTrue(link.isFinishing());
        // The queue is read right after setup without idling; null means setup started no
        // activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Job 52: a tap on a transfer notification opens the transfer center. */
    @Test
    public void notificationClickOpensItsScreen() {
        logIn();
        // The extra holds the Class object itself, stored as a Serializable.
        Intent click = new Intent("myco.orange.REQUEST_NOTIFICATION").putExtra("classToRedirect", TransferCenterActivity.class);
        // The receiver is called directly, so no registration or intent filter is involved.
        new NotificationReceiver().onReceive(app, click);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(TransferCenterActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Job 49: a normal build leaves a crash to the system; the restart screen a debug build schedules asks to restart. */
    @Test
    public void crashRecoveryIsForDebugBuildsAndAsksToRestart() {
        // A null default handler shows that the application's start installed no crash handler in
        // this build.
        assertEquals(null, Thread.getDefaultUncaughtExceptionHandler());
        Intent restart = new Intent(app, RestartActivity.class).putExtra("crashError", "Unknown")
                .putExtra("throwable", new IllegalStateException("boom"));
        // The launch extras carry the crash cause string and the throwable, which is passed as a
        // Serializable.
        Robolectric.buildActivity(RestartActivity.class, restart).setup();
        // getLatestDialog covers any Dialog, not only AlertDialog.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }

    /** Job 43: a contacts push for the logged-in user starts the sync service. */
    @Test
    public void pushForTheLoggedUserStartsTheSyncService() throws Exception {
        logIn();
        PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();
        // The stored login equals the push's accountid, so the push is for the logged-in user.
        editor.putString(PreferenceKey.UserLogin, "user@mail.example");
        editor.commit();
        // The push is the com.google.android.c2dm.intent.RECEIVE broadcast, with the app's package
        // as its category; the sync extra is passed as a JSON array string.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("sync", "[\"AB\"]").putExtra("accountid", "user@mail.example");
        // An ordered broadcast with no receiver permission; idling the looper lets the receivers
        // run before the service queue is read.
        app.sendOrderedBroadcast(push, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver forwards the push with startService; that queued intent is then reused to
        // run the service.
        Intent gcm = shadowOf(app).getNextStartedService();
        assertEquals(SyncGcmIntentService.class.getName(), gcm.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1. The service may start the sync later,
        // hence the polling below: up to 50 rounds of 50 ms.
        Robolectric.buildService(SyncGcmIntentService.class, gcm).create().startCommand(0, 1);
        for (int i = 0; i < 50 && shadowOf(app).peekNextStartedService() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent sync = shadowOf(app).getNextStartedService();
        assertNotNull(sync);
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
    }

    /** Job 42: at boot the sync service of a logged-in user starts again. */
    @Test
    public void bootRestartsTheSyncServiceOfALoggedUser() {
        logIn();
        // The read right after onReceive, with no idling, requires the receiver to start the
        // service synchronously.
        new OnBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Job 40 (and 53): turning tracking off in the global settings stores it and stops page tracking. */
    @Test
    public void trackingToggleStopsAnalytics() {
        logIn();
        GlobalSettingActivity settings = Robolectric.buildActivity(GlobalSettingActivity.class).setup().get();
        // The count after the first settings screen is the baseline; that screen's start must have
        // recorded at least one page event.
        int events = comScore.getEvents().size();
        assertTrue("the settings page was tracked", events > 0);
        ToggleButton toggle = (ToggleButton) settings.findViewById(R.id.toggleButton);
        assertTrue(toggle.isChecked());
        // setChecked fires the toggle's listener synchronously. The read uses true as its default,
        // so a key that was never stored fails the assertion.
        toggle.setChecked(false);
        assertEquals(false, PreferencesManager.getInstance().getBoolean(PreferenceKey.SendTraking, true));
        int afterOff = comScore.getEvents().size();
        // A second settings screen opened with tracking off must add no event, leaving the count
        // at afterOff.
        Robolectric.buildActivity(GlobalSettingActivity.class).setup();
        assertEquals(afterOff, comScore.getEvents().size());
    }

    /** Job 40: "clear cache" in the global settings, confirmed, drops the cached cloud folders when no file is kept offline. */
    @Test
    public void clearCacheDropsTheCachedFolders() throws Exception {
        logIn();
        // Seeds the cache with one folder whose path and external id are both "Vacances/" in
        // MY_DISK, and confirms it can be found before the clear.
        CacheManager.getInstance().getOrCreateFolderId("Vacances/", "Vacances/", Universe.MY_DISK);
        assertNotNull(CacheManager.getInstance().findFolderByExternalId("Vacances/"));
        GlobalSettingActivity settings = Robolectric.buildActivity(GlobalSettingActivity.class).setup().get();
        // The click only asks for confirmation; the looper is idled so the dialog exists before
        // its positive button is pressed.
        settings.findViewById(R.id.clearCashButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The loading dialog, taken right after the confirmation, shows while the clearing runs;
        // await blocks until it is dismissed, and only then is the folder checked.
        Dialog loading = ShadowDialog.getLatestDialog();
        await(() -> !loading.isShowing());
        assertNull(CacheManager.getInstance().findFolderByExternalId("Vacances/"));
    }

    /** Job 54: a normal build (debugMode None) adds no debug menu to the screens' options menu. */
    @Test
    public void normalBuildHidesTheDebugMenu() {
        logIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // getOptionsMenu is null when the screen never built a menu, so both a null menu and one
        // without item 10000 pass.
        android.view.Menu menu = shadowOf(settings).getOptionsMenu();
        assertTrue(menu == null || menu.findItem(10000) == null);
    }

    /** Job 55: the system's "add account" for the sync account type opens the app's authenticator screen. */
    @Test
    public void addAccountOpensTheAuthenticatorScreen() throws Exception {
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // Binds the authenticator service with the AccountAuthenticator action and wraps the
        // returned binder, so addAccount is called as the system's AccountManager would call it.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(OrangeAuthenticatorService.class).create().get().onBind(new Intent("android.accounts.AccountAuthenticator")));
        final Bundle[] result = new Bundle[1];
        // Only onResult's bundle is kept, in a one-element array that the anonymous class can
        // write to. If the answer comes through onError or later, result[0] stays null and the
        // read below throws.
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle value) { result[0] = value; }
            public void onRequestContinued() {}
            public void onError(int code, String message) {}
        }, "com.orange.sync.fr", null, null, new Bundle());
        // KEY_INTENT holds the intent the system would start to let the user add the account.
        Intent add = result[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(OrangeAuthenticatorActivity.class.getName(), add.getComponent().getClassName());
    }

    /** Job 46: the FAQ cached from the cloud content lists its questions. */
    @Test
    public void faqListsTheCachedQuestions() {
        logIn();
        // preloadCache must report success, since the FAQ screen builds its list from that cache.
        assertTrue(CloudContentLoader.preloadCache());
        FaqsActivity faqs = Robolectric.buildActivity(FaqsActivity.class).setup().get();
        ListView list = (ListView) faqs.findViewById(R.id.listview);
        // Two rows are expected. getView with a null convertView inflates a fresh first row, whose
        // text1 holds the question.
        assertEquals(2, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Comment ajouter des fichiers ?", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
    }
}
