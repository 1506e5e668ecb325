package com.orange.fr.cloudorange.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCoAlarmReceiver;
import com.orange.fr.cloudorange.common.activities.AccountInformationActivity;
import com.orange.fr.cloudorange.common.activities.CodePinActivity;
import com.orange.fr.cloudorange.common.activities.DashboardActivity;
import com.orange.fr.cloudorange.common.activities.DiscoverActivity;
import com.orange.fr.cloudorange.common.activities.FromWizardActivity;
import com.orange.fr.cloudorange.common.activities.LoginActivity;
import com.orange.fr.cloudorange.common.activities.LoginImplicitActivity;
import com.orange.fr.cloudorange.common.activities.PremiumOptionSubscriptionActivity;
import com.orange.fr.cloudorange.common.activities.PresentationActivity;
import com.orange.fr.cloudorange.common.activities.RetrievePasswordActivity;
import com.orange.fr.cloudorange.common.activities.SyncFirstParamActivity;
import com.orange.fr.cloudorange.common.activities.TemporaryPasswordActivity;
import com.orange.fr.cloudorange.common.activities.UserJourneySimpleActivity;
import com.orange.fr.cloudorange.common.activities.WassupErrorActivity;
import com.orange.fr.cloudorange.common.dto.AccountInfo;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.providers.WizardProvider;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import standin.StandIns;

/**
 * The session jobs from the launcher on, against the stand-in servers: the version check, the welcome pages, the
 * password login and its recovery page, the terms, the account status and the user journey, remember-me, the
 * background timeout, the PIN lock, logout (from the account screen and relayed from a service process), the wizard
 * login and the sign-on error screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    private Properties account;
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        app = RuntimeEnvironment.getApplication();
        account = AppHost.account();
        StandIns.mediation().reset(account.getProperty("uid"));
        StandIns.mediation().setVersioning(0, null, null);
        // Each test is a new start of the app, but the app's singletons outlive a test here: the session manager
        // would start the screens it redirects to from the first test's application.
        SessionManager.getInstance().context = app;
    }

    // ------------------------------------------------------------------ the host's part

    /** The activities started so far, oldest first. */
    private final List<Activity> started = new ArrayList<>();

    /**
     * Lets the app run, starting each activity it asks for, until it is idle (no screen started, no task of the app
     * running for a second); returns the newest activity that is still open.
     */
    private Activity follow(Activity front) throws Exception {
        if (!started.contains(front)) {
            started.add(front);
        }
        long idleSince = System.currentTimeMillis();
        long deadline = idleSince + 60_000;
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - idleSince < 1_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                started.add(start(next));
                idleSince = System.currentTimeMillis();
            } else if (AsyncTaskManager.getInstance().dumpTasks().containsKey(AsyncTask.Status.RUNNING)) {
                idleSince = System.currentTimeMillis();
            }
        }
        for (int i = started.size() - 1; i >= 0; i--) {
            if (!started.get(i).isFinishing() && !started.get(i).isDestroyed()) {
                return started.get(i);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Closes every screen the app has open, as when the user leaves it. */
    private void closeAll() {
        for (Activity activity : started) {
            activity.finish();
        }
        started.clear();
    }

    /** Starts the app from its launcher intent, as the system does. */
    private Activity launch() throws Exception {
        return follow(start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
    }

    private void onNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private Activity click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        return follow(activity);
    }

    private Activity clickDialog(Activity front, int which) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog shown", dialog);
        dialog.getButton(which).performClick();
        return follow(front);
    }

    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private static PreferencesManager prefs() {
        return PreferencesManager.getInstance();
    }

    /** Presentation → Connect (on Wi-Fi: the login screen) → the stand-in's account and a password. */
    private Activity passwordLogin(String password) throws Exception {
        onNetwork(ConnectivityManager.TYPE_WIFI);
        Activity screen = launch();
        assertEquals(PresentationActivity.class, screen.getClass());
        screen = click(screen, R.id.connect_button);
        assertEquals(LoginActivity.class, screen.getClass());
        ((EditText) screen.findViewById(R.id.autocompleteLogin)).setText(account.getProperty("ulo"));
        ((EditText) screen.findViewById(R.id.editTextPassword)).setText(password);
        return click(screen, R.id.validate);
    }

    /** The user grants what the screen last asked for. */
    private Activity grantRequestedPermissions(Activity screen) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        return follow(screen);
    }

    // ------------------------------------------------------------------ jobs

    /** Jobs 3, 5, 7, 9, 11, 12, 13: a new user logs in, takes the offer, sees it confirmed, the sync opt-in, the dashboard. */
    @Test
    public void newUserLogsInTakesTheOfferAndGoesThroughTheJourneyToTheDashboard() throws Exception {
        Activity screen = passwordLogin(account.getProperty("password"));
        assertEquals(PremiumOptionSubscriptionActivity.class, screen.getClass());
        assertEquals(account.getProperty("ulo"), prefs().getString(PreferenceKey.UserLogin, null));
        assertTrue(SessionManager.getInstance().isUserLogged());

        screen.findViewById(R.id.CheckBox).performClick();
        screen = click(screen, R.id.ButtonValid);
        screen = clickDialog(screen, DialogInterface.BUTTON_POSITIVE);
        assertEquals(UserJourneySimpleActivity.class, screen.getClass());
        assertEquals("END_SUBSCRIBE", screen.getIntent().getStringExtra("USER_STATUS"));
        assertEquals(AccountInfo.EligibilityStatus.SUBSCRIBED, UserJourneyManager.getInstance().getInitMobile().getEligibility());

        screen = click(screen, R.id.continueButon);
        assertEquals(SyncFirstParamActivity.class, screen.getClass());
        screen = grantRequestedPermissions(screen);

        screen = click(screen, R.id.validateSynchroSettingsId);
        assertEquals(DashboardActivity.class, screen.getClass());
        assertTrue(prefs().getBoolean(PreferenceKey.OptinShowed, false));
    }

    /** Job 5: the welcome page, then the "Discover" pages, whose connect button leads to the login. */
    @Test
    public void presentationShowsTheWelcomePageAndTheDiscoverPagesLeadToTheLogin() throws Exception {
        onNetwork(ConnectivityManager.TYPE_WIFI);
        Activity screen = launch();
        assertEquals("file:///android_asset/init_00.html",
                shadowOf((WebView) screen.findViewById(R.id.webViewPresentationId)).getLastLoadedUrl());

        screen = click(screen, R.id.presentation_button);
        assertEquals(DiscoverActivity.class, screen.getClass());
        assertEquals(app.getResources().getStringArray(R.array.urlDiscoverHtml).length,
                ((ViewPager) screen.findViewById(R.id.discover_pager)).getAdapter().getCount());

        assertEquals(LoginActivity.class, click(screen, R.id.connect_button).getClass());
    }

    /** Job 3: the version check offers an update, whose "Install" opens the new version's page in the browser. */
    @Test
    public void splashOffersTheUpdateTheVersionCheckAnnounces() throws Exception {
        StandIns.mediation().setVersioning(2, "Nouvelle version disponible", "http://store.example/myco");
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nouvelle version disponible", message(dialog));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://store.example/myco", browser.getDataString());
    }

    /** Job 9: an account being merged is refused at login: its message, then logout to the presentation. */
    @Test
    public void accountBeingMergedIsRefusedAtLogin() throws Exception {
        StandIns.mediation().setMergeStep(account.getProperty("uid"), "merging");
        Activity screen = passwordLogin(account.getProperty("password"));
        assertEquals(app.getString(R.string.errorAccountMerging), message(ShadowAlertDialog.getLatestAlertDialog()));

        screen = clickDialog(screen, DialogInterface.BUTTON_POSITIVE);

        assertEquals(PresentationActivity.class, screen.getClass());
        assertFalse(SessionManager.getInstance().isUserLogged());
    }

    /** Job 7, wrong password: the error message, no stored login, still on the login screen. */
    @Test
    public void wrongPasswordShowsTheLoginErrorAndLogsNobodyIn() throws Exception {
        Activity screen = passwordLogin("wrong-" + account.getProperty("password"));

        assertEquals(LoginActivity.class, screen.getClass());
        assertEquals(app.getString(R.string.login_error_message), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(null, prefs().getString(PreferenceKey.UserLogin, null));
        assertFalse(SessionManager.getInstance().isUserLogged());
    }

    /** Job 7, empty password: the login screen stays and shows its message. */
    @Test
    public void emptyPasswordShowsTheLoginMessage() throws Exception {
        Activity screen = passwordLogin("");

        assertEquals(LoginActivity.class, screen.getClass());
        assertEquals(app.getString(R.string.error_msg_login), ShadowToast.getTextOfLatestToast());
    }

    /** Job 7, forgotten password: the recovery page opens from the login screen; its closing page brings the login back. */
    @Test
    public void forgottenPasswordPageLeadsBackToTheLogin() throws Exception {
        onNetwork(ConnectivityManager.TYPE_WIFI);
        Activity screen = click(launch(), R.id.connect_button);

        screen = click(screen, R.id.forgottenPasswordButton);
        assertEquals(RetrievePasswordActivity.class, screen.getClass());
        WebView page = (WebView) screen.findViewById(R.id.webview);
        String url = app.getString(R.string.forgottenPasswordUrl);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());

        shadowOf(page).getWebViewClient().onPageStarted(page, url + "?" + app.getString(R.string.wordForgottenPasswordClosed), null);

        assertEquals(LoginActivity.class, follow(screen).getClass());
    }

    /** Job 7, temporary password: the login leads to the sign-on page where that password is to be changed. */
    @Test
    public void temporaryPasswordLeadsToItsChangePage() throws Exception {
        Activity screen = passwordLogin(account.getProperty("temporaryPassword"));

        assertEquals(TemporaryPasswordActivity.class, screen.getClass());
        assertTrue(shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("/password/change"));
        assertFalse(SessionManager.getInstance().isUserLogged());
    }

    /**
     * Jobs 10 and 12: an elected user first gets the terms; accepting them subscribes the user and opens the offer
     * screen, whose cancel logs out.
     */
    @Test
    public void electedUserAcceptsTheTermsSeesTheOfferAndCanLeave() throws Exception {
        StandIns.mediation().setEligibility(account.getProperty("uid"), "ELU");
        Activity screen = passwordLogin(account.getProperty("password"));
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).contains(app.getString(R.string.text_t_and_c)));

        screen = clickDialog(screen, DialogInterface.BUTTON_POSITIVE);

        assertEquals(UserJourneySimpleActivity.class, screen.getClass());
        assertEquals("INTERNET_ELECTED", screen.getIntent().getStringExtra("USER_STATUS"));

        screen = click(screen, R.id.buttonDisconnect);
        assertEquals(PresentationActivity.class, screen.getClass());
        assertFalse(SessionManager.getInstance().isUserLogged());
    }

    /** Job 10, refusal: the user is logged out and the sign-on identity is dropped. */
    @Test
    public void refusingTheTermsLogsOut() throws Exception {
        StandIns.mediation().setEligibility(account.getProperty("uid"), "ELU");
        Activity screen = passwordLogin(account.getProperty("password"));

        clickDialog(screen, DialogInterface.BUTTON_NEGATIVE);

        assertFalse(SessionManager.getInstance().isUserLogged());
        assertEquals(null, SessionManager.getInstance().getWassupCookie());
    }

    /**
     * Job 8: at the next start a remembered login renews its sign-on cookie (over mobile data) and follows the
     * account's status as the server now gives it: here, terms to accept.
     */
    @Test
    public void rememberedLoginRenewsItsCookieAtTheNextStart() throws Exception {
        passwordLogin(account.getProperty("password"));
        assertTrue(prefs().getBoolean(PreferenceKey.RememberMe, false));
        closeAll();
        StandIns.mediation().setEligibility(account.getProperty("uid"), "ELU");
        onNetwork(ConnectivityManager.TYPE_MOBILE);

        launch();

        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).contains(app.getString(R.string.text_t_and_c)));
        for (Activity activity : started) {
            assertFalse(activity instanceof PresentationActivity || activity instanceof LoginActivity);
        }
        assertTrue(SessionManager.getInstance().isUserLogged());
    }

    /** Job 8, offline: the remembered user gets the journey screen of the last account status the app stored. */
    @Test
    public void rememberedLoginOfflineOpensTheJourneyOfTheLastStatus() throws Exception {
        passwordLogin(account.getProperty("password"));
        closeAll();
        // Online, the account would now be asked to accept the terms first.
        StandIns.mediation().setEligibility(account.getProperty("uid"), "ELU");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        Activity screen = launch();

        assertEquals(PremiumOptionSubscriptionActivity.class, screen.getClass());
        assertEquals("INTERNET_ELIGIBLE", prefs().getString(PreferenceKey.LastUserStatus, null));
    }

    /** Jobs 8 and 12, offline: the remembered elected user gets the offer screen with its buttons, without its storage. */
    @Test
    public void rememberedElectedUserOfflineGetsTheOfferScreenWithItsButtons() throws Exception {
        StandIns.mediation().setEligibility(account.getProperty("uid"), "ELU");
        clickDialog(passwordLogin(account.getProperty("password")), DialogInterface.BUTTON_POSITIVE);
        closeAll();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        Activity screen = launch();

        assertEquals(UserJourneySimpleActivity.class, screen.getClass());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.container_layout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.storage_desc).getVisibility());
    }

    /** Job 45: the account screen shows the cloud storage; its logout ends the session and goes back to the presentation. */
    @Test
    public void logoutFromTheAccountScreenGoesBackToThePresentation() throws Exception {
        passwordLogin(account.getProperty("password"));
        Activity screen = follow(start(new Intent(app, AccountInformationActivity.class)));
        assertEquals(app.getString(R.string.loadingCloudOkStockage),
                ((TextView) screen.findViewById(R.id.stockageCloudLibelle)).getText().toString());

        screen = click(screen, R.id.disconnectionButton);
        screen = clickDialog(screen, DialogInterface.BUTTON_POSITIVE);

        assertEquals(PresentationActivity.class, screen.getClass());
        assertFalse(SessionManager.getInstance().isUserLogged());
        assertEquals(null, SessionManager.getInstance().getWassupCookie());
    }

    /** Job 51: a service process's logout request reaches the main process, which logs out. */
    @Test
    public void logoutRequestedByAServiceProcessLogsOut() throws Exception {
        Activity screen = passwordLogin(account.getProperty("password"));

        app.sendBroadcast(new Intent("myco.orange.REQUEST_LOGOUT").putExtra("cause", "Manual"));
        screen = follow(screen);

        assertEquals(PresentationActivity.class, screen.getClass());
        assertFalse(SessionManager.getInstance().isUserLogged());
    }

    /** Job 2: an app left in the background arms the close alarm; when it fires, the activities close. */
    @Test
    public void appLeftInTheBackgroundIsClosedWhenTheTimeoutFires() throws Exception {
        ActivityController<PresentationActivity> controller = Robolectric.buildActivity(PresentationActivity.class).setup();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

        controller.pause().stop();
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MyCoAlarmReceiver.class.getName(), alarm.getComponent().getClassName());

        app.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(controller.get().isFinishing());
    }

    /** Job 48: the wizard's login, its result read back through the wizard's provider. */
    @Test
    public void wizardLoginIsReportedThroughTheProvider() throws Exception {
        Activity screen = follow(start(new Intent(app, FromWizardActivity.class)));
        assertEquals(LoginImplicitActivity.class, screen.getClass());

        click(screen, R.id.continu);

        try (Cursor cursor = app.getContentResolver().query(WizardProvider.contentUri, WizardProvider.projection, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(0));
        }
    }

    /** Job 50: the sign-on error screen, opened over the running app, shows its popup; its button closes it. */
    @Test
    public void wassupErrorScreenClosesOnItsButton() throws Exception {
        launch();
        Activity screen = start(new Intent(app, WassupErrorActivity.class));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        clickDialog(screen, DialogInterface.BUTTON_POSITIVE);

        assertTrue(screen.isFinishing());
    }

    /** Job 4: a PIN set on the PIN screen locks the next start; the right PIN lets the app go on. */
    @Test
    public void pinSetOnceLocksTheNextStartUntilItIsEntered() throws Exception {
        setPin("1234");
        Activity pin = launch();
        assertEquals(CodePinActivity.class, pin.getClass());

        type(pin, "1234");

        assertTrue(pin.isFinishing());
        // The system hands the PIN screen's result to the splash below it, and resumes the splash.
        Activity splash = started.get(0);
        shadowOf(splash).receiveResult(pin.getIntent(), shadowOf(pin).getResultCode(), null);
        new Instrumentation().callActivityOnResume(splash);
        assertEquals(PresentationActivity.class, follow(splash).getClass());
    }

    /** Job 4: three wrong PINs at the start log out to the presentation. */
    @Test
    public void threeWrongPinsLogOut() throws Exception {
        setPin("1234");
        Activity pin = launch();

        type(pin, "9999");
        type(pin, "9999");
        type(pin, "9999");

        assertEquals(PresentationActivity.class, follow(pin).getClass());
        assertTrue(pin.isFinishing());
    }

    /** Sets a PIN on the PIN screen, as from the settings. */
    private void setPin(String digits) throws Exception {
        Activity pin = start(new Intent(app, CodePinActivity.class).putExtra("mode", CodePinActivity.PinMode.ACTIVATE));
        type(pin, digits);
        type(pin, digits);
        assertTrue(pin.isFinishing());
        assertEquals(digits, prefs().getString(PreferenceKey.UserPinCode, ""));
        closeAll();
    }

    private void type(Activity pin, String digits) throws Exception {
        for (char digit : digits.toCharArray()) {
            pin.findViewById(pin.getResources().getIdentifier(digit == '0' ? "code_pin_clav_0" : "code_pin_clav_0" + digit,
                    "id", pin.getPackageName())).performClick();
        }
        follow(pin);
    }
}
