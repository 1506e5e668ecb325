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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCoAlarmReceiver;
import com.orange.authentication.manager.OLAuthenticationManager;
import com.orange.fr.cloudorange.common.activities.AccountInformationActivity;
import com.orange.fr.cloudorange.common.activities.CodePinActivity;
import com.orange.fr.cloudorange.common.activities.DashboardActivity;
import com.orange.fr.cloudorange.common.activities.FromWizardActivity;
import com.orange.fr.cloudorange.common.activities.LoginActivity;
import com.orange.fr.cloudorange.common.activities.LoginImplicitActivity;
import com.orange.fr.cloudorange.common.activities.PremiumOptionSubscriptionActivity;
import com.orange.fr.cloudorange.common.activities.PresentationActivity;
import com.orange.fr.cloudorange.common.activities.SyncFirstParamActivity;
import com.orange.fr.cloudorange.common.activities.UserJourneySimpleActivity;
import com.orange.fr.cloudorange.common.activities.WassupErrorActivity;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.providers.WizardProvider;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import standin.StandIns;

/**
 * Session jobs against the stand-in servers: the password login's error path and the background timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    private final Properties account = new Properties();
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        app = RuntimeEnvironment.getApplication();
        try (InputStream in = new FileInputStream("stubs/standin/usso-account.properties")) {
            account.load(in);
        }
        StandIns.mediation().reset(account.getProperty("uid"));
    }

    // ------------------------------------------------------------------ the host's part

    /** The activities started so far, oldest first. */
    private final List<Activity> started = new ArrayList<>();

    /**
     * Lets the app run, starting each activity it asks for, until it is idle; returns the newest activity that is
     * still open.
     */
    private Activity follow(Activity front) throws Exception {
        if (!started.contains(front)) {
            started.add(front);
        }
        long idleSince = System.currentTimeMillis();
        long deadline = idleSince + 60_000;
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - idleSince < 3_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                started.add(start(next));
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

    /** Starts the app from its launcher intent, as the system does. */
    private Activity launch() throws Exception {
        return follow(start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
    }

    private void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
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
        onWifi();
        Activity screen = launch();
        assertEquals(PresentationActivity.class, screen.getClass());
        screen = click(screen, R.id.connect_button);
        assertEquals(LoginActivity.class, screen.getClass());
        ((EditText) screen.findViewById(R.id.autocompleteLogin)).setText(account.getProperty("ulo"));
        ((EditText) screen.findViewById(R.id.editTextPassword)).setText(password);
        return click(screen, R.id.validate);
    }

    // ------------------------------------------------------------------ jobs

    /** Job 7, wrong password: the error message, no stored login, still on the login screen. */
    @Test
    public void wrongPasswordShowsTheLoginErrorAndLogsNobodyIn() throws Exception {
        Activity screen = passwordLogin("wrong-" + account.getProperty("password"));

        assertEquals(LoginActivity.class, screen.getClass());
        assertEquals(app.getString(R.string.login_error_message), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(null, prefs().getString(PreferenceKey.UserLogin, null));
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
}
