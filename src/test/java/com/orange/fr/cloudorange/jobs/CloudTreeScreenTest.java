package com.orange.fr.cloudorange.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.activities.DashboardActivity;
import com.orange.fr.cloudorange.common.activities.UniversFragmentActivity;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.services.CacheUpdaterService;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Job 15 through its screen: the dashboard's cloud tile opens the cloud tree, which lists the service's root.
 * In a class of its own, so that the screen starts on a new process's caches (Robolectric keeps the app's
 * singletons from one test to the next).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTreeScreenTest {

    @Test
    public void cloudTileOpensTheTreeListingTheRoot() throws Exception {
        AppHost.prepare();
        Properties account = new Properties();
        try (InputStream in = new FileInputStream("stubs/standin/usso-account.properties")) {
            account.load(in);
        }
        AppHost.serveBinding(CacheUpdaterService.class);
        // Signed in, the terms accepted as CguAcceptTask does, the app in front.
        AppHost.inBackground(() -> {
            SessionManager.getInstance().askExplicitWassupCookie(account.getProperty("ulo"), account.getProperty("password"));
            UserJourneyManager.getInstance().fetchUserStatus();
            SessionManager.getInstance().isCguAccepted();
            SessionManager.getInstance().checkMediationSession(true);
            return UserJourneyManager.getInstance().fetchUserStatus();
        });
        SessionManager.getInstance().saveCurrentUser(account.getProperty("ulo"), true, false);
        PreferencesManager.getInstance().edit().putBoolean(PreferenceKey.WasInBackground, false).commit();

        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // the dashboard's start: the quota, and the cloud root checked
        AppHost.await(() -> PreferencesManager.getInstance().getLong(PreferenceKey.AccountSpaceUsed, -1) >= 0);
        dashboard.findViewById(R.id.tileMyCloud).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UniversFragmentActivity.class.getName(), next.getComponent().getClassName());

        // The tree screen lists the root the service gives: its upload system folder, under the app's name for it.
        String folderName = RuntimeEnvironment.getApplication().getString(R.string.aTrierFolderName);
        Activity tree = Robolectric.buildActivity(UniversFragmentActivity.class, next).setup().get();
        AppHost.await(() -> AppHost.visibleTexts(tree).contains(folderName));
    }
}
