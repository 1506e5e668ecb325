package com.orange.fr.cloudorange.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.activities.DashboardActivity;
import com.orange.fr.cloudorange.common.activities.OneFileViewActivity;
import com.orange.fr.cloudorange.common.activities.UniversFragmentActivity;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.services.CacheUpdaterService;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.views.content.FileGridView;
import com.orange.fr.cloudorange.common.views.content.FolderView;
import com.orange.fr.cloudorange.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

import standin.StandIns;

/**
 * Job 15 through its screen: the dashboard's cloud tile opens the cloud tree, which lists the service's root; a
 * folder opened from its row lists its files, in list and grid mode, and the all-content tile lists the account's
 * files; a tap on a file opens it.
 * In a class of its own, so that the screen starts on a new process's caches (Robolectric keeps the app's
 * singletons from one test to the next).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTreeScreenTest {

    @Test
    @Config(qualifiers = "sw600dp-large-port")
    public void cloudTreeAndAllContentListTheFilesAndOpenThem() throws Exception {
        AppHost.prepare();
        Properties account = AppHost.account();
        AppHost.serveBinding(CacheUpdaterService.class);
        String uid = account.getProperty("uid");
        String trip = StandIns.mediation().add(uid, "/", "Voyage Lisbonne", null);
        StandIns.mediation().add(uid, trip, "itineraire.pdf", "%PDF-1.4".getBytes(StandardCharsets.UTF_8));
        StandIns.mediation().add(uid, trip, "tram-28.jpg", new byte[3]);
        StandIns.mediation().add(uid, "/", "pasteis.jpg", new byte[3]);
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
        // the root as the service lists it, with its folder (the recent files' pass may have made one from their path)
        AppHost.await(() -> AppHost.row(tree, "Voyage Lisbonne") != null && trip.startsWith(((FolderView) AppHost.row(tree, "Voyage Lisbonne")).getItem().getId()));

        // A subfolder opened from its row lists its files as files; a tap on one opens it.
        AppHost.tapRow(tree, "Voyage Lisbonne");
        AppHost.await(() -> AppHost.visibleTexts(tree).contains("itineraire.pdf"));
        AppHost.tapRow(tree, "itineraire.pdf");
        assertFileOpened();

        // The folder in grid mode (a large screen's menu): a tap on a cell opens its file.
        shadowOf(tree).clickMenuItem(R.id.gallerySwitch);
        AppHost.await(() -> AppHost.row(tree, "tram-28.jpg") instanceof FileGridView);
        AppHost.tapRow(tree, "tram-28.jpg");
        assertFileOpened();

        // "Tous mes contenus": the account's files, in all its folders.
        dashboard.findViewById(R.id.contentTile).performClick();
        Activity flat = Robolectric.buildActivity(UniversFragmentActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        AppHost.await(() -> AppHost.visibleTexts(flat).containsAll(Arrays.asList("itineraire", "tram-28.jpg", "pasteis.jpg")));
        AppHost.tapRow(flat, "pasteis.jpg");
        assertFileOpened();
    }

    private static void assertFileOpened() {
        assertEquals(OneFileViewActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
