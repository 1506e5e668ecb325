/*
 * Signs an account in, opens the settings screen, then calls
 * SessionManager.checkMediationSession(false) off the main thread twice. The first call runs with
 * the sign-on identity in place: it must return true and replace the streaming token that
 * FileUrlResolver holds. The second call runs after every identity is deleted: it must return
 * false and leave an alert showing the session error message.
 */
package com.orange.fr.cloudorange.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static com.orange.fr.cloudorange.host.AppHost.inBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;

import com.orange.authentication.manager.OLAuthenticationManager;
import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.activities.SettingsActivity;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.support.FileUrlResolver;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Properties;

import standin.StandIns;

/** Job 37: the cloud session is refreshed while the sign-on cookie holds, and its end is told to the user. */
@RunWith(RobolectricTestRunner.class)
public class SessionKeepAliveTest {

    @Test
    public void aLiveSessionIsRefreshedAndAnEndedOneShowsTheSessionError() throws Exception {
        AppHost.prepare();
        Application app = RuntimeEnvironment.getApplication();
        Properties account = AppHost.account();
        StandIns.mediation().reset(account.getProperty("uid"));
        AppHost.signIn(account);
        // Settings opened from another screen of the app (not a return from the background).
        PreferencesManager.getInstance().edit().putBoolean(PreferenceKey.WasInBackground, false).commit();
        // setup() runs the settings screen through its start lifecycle, so the token read next is
        // whatever that start left in FileUrlResolver.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        // This token is the baseline that the first refresh must change.
        String token = FileUrlResolver.getInstance().getDucsInfo().getToken();

        // inBackground runs the call away from the main thread and hands back its boolean result;
        // true means the session was kept or renewed.
        assertTrue(inBackground(() -> SessionManager.getInstance().checkMediationSession(false)));
        assertNotEquals("the streaming token is renewed", token, FileUrlResolver.getInstance().getDucsInfo().getToken());

        // Without the sign-on cookie the service refuses both the refresh and a new session.
        OLAuthenticationManager.getInstance().deleteAllIdentities(app);
        assertFalse(inBackground(() -> SessionManager.getInstance().checkMediationSession(false)));
        // The error dialog is posted to the main looper by the background call, so the looper is
        // idled before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog returns null when no alert was ever shown, which this message
        // names.
        assertNotNull("no session error shown", dialog);
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.wassupErrorPopupMessage), shadowOf(dialog).getMessage().toString());
    }
}
