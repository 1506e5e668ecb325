package com.orange.fr.cloudorange.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.activities.DashboardActivity;
import com.orange.fr.cloudorange.common.dao.FileTransferDao;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.services.FileTransferService;
import com.orange.fr.cloudorange.common.support.FileTransferManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import standin.MediationStandIn;
import standin.StandIns;

/**
 * The transfer jobs of a signed-in user (uploads, downloads, the transfer center, offline files), run through the
 * app's own activities, managers and services against the cloud service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest {

    private final Properties account = new Properties();
    private Application app;
    private MediationStandIn cloud;
    private String uid;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        app = RuntimeEnvironment.getApplication();
        cloud = StandIns.mediation();
        try (InputStream in = new FileInputStream("stubs/standin/usso-account.properties")) {
            account.load(in);
        }
        uid = account.getProperty("uid");
        // The transfer service runs in its own process; here its binder is handed to whoever binds it.
        AppHost.serveBinding(FileTransferService.class);
        inBackground(() -> {
            assertEquals(SessionManager.CookieResult.OK,
                    SessionManager.getInstance().askExplicitWassupCookie(account.getProperty("ulo"), account.getProperty("password")));
            UserJourneyManager.getInstance().fetchUserStatus();
            return null;
        });
        SessionManager.getInstance().saveCurrentUser(account.getProperty("ulo"), true, false);
    }

    /** Job 23: a file picked from the dashboard's "Add file" lands in the upload subfolder with its bytes. */
    @Test
    public void uploadFromTheDashboardStoresTheFile() throws Exception {
        String name = "notes-" + System.nanoTime() + ".txt";
        byte[] bytes = "holiday notes\n".getBytes(StandardCharsets.UTF_8);
        File local = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(local.toPath(), bytes);

        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(dashboard).callOnActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(local)));

        await(() -> status(name) == SyncStatus.Success || status(name) == SyncStatus.Failed);
        assertEquals(String.valueOf(FileTransferManager.getInstance().getFilesByAction(TransferCategory.Upload)),
                SyncStatus.Success, status(name));
        assertArrayEquals(bytes, cloud.data(uid, "/__upload" + app.getString(R.string.dashboardUploadSubfolder) + "/" + name));
    }

    // ------------------------------------------------------------------ the host's part and look-ups

    private static SyncStatus status(String name) {
        List<FileTransferDao> files = FileTransferManager.getInstance().getAllFiles();
        for (FileTransferDao file : files) {
            if (name.equals(file.getName())) {
                return file.getStatus();
            }
        }
        return null;
    }

    /** Lets the app run (main looper and background threads) until the condition holds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!Boolean.TRUE.equals(condition.call())) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle();
            Thread.sleep(50);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Runs work off the main thread, as the app's tasks do, while the main looper keeps running. */
    private static <T> T inBackground(Callable<T> work) throws Exception {
        Future<T> result = Executors.newSingleThreadExecutor().submit(work);
        await(result::isDone);
        return result.get();
    }
}
