/*
 * Drives AppGardenAgent under Robolectric against an in-process AppGardenStandIn service, then
 * polls that service until the expected session, device details or crash event appear. Each test
 * gets a new service and activity. tearDown clears the static AsyncRequestQueue and AppGardenAgent
 * singletons so the next test starts from scratch. It also restores the default uncaught exception
 * handler, which the crash test relies on the agent having replaced. Every check on the service
 * goes through waitFor, because requests reach it from the queue's consumer rather than from the
 * calling thread.
 */
package net.alremex.appgarden.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;

import net.alremex.appgarden.asyncqueue.AndroidFilePersistentQueue;
import net.alremex.appgarden.asyncqueue.PersistentQueue;
import net.alremex.appgarden.requestqueue.AsyncRequest;
import net.alremex.appgarden.requestqueue.AsyncRequestQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.AppGardenStandIn;

/** The agent as the app drives it, against the stand-in AppGarden service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppGardenAgentTest {

    /**
     * Upper bound in milliseconds for one waitFor: at 100 ms between checks, this is roughly 400
     * checks before it fails.
     */
    private static final long TIMEOUT = 40000L;

    private AppGardenStandIn service;
    private Thread.UncaughtExceptionHandler previousHandler;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Saved so tearDown can put it back and a handler installed by the agent in one test does
        // not carry into the next.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        service = AppGardenStandIn.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Both singletons are static, so without clearing them the next test's startSchoolYear
        // would find this test's agent and queue.
        dropQueue();
        AppGardenAgent.instance = null;
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    @Test
    public void startSchoolYearOpensSessionOnceWebClipGivesDeviceId() throws Exception {
        // No device id is stored yet, so the agent launches the web clip activity for a result to
        // learn the id.
        AppGardenAgent.startSchoolYear(activity, "app-key");

        // Robolectric only records the started activity. The test plays the web clip's answer
        // itself, passing RESULT_OK and an intent whose action is the id "device-42".
        Intent webClip = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("net.alremex.appgarden.webclip.GetUdidActivity", webClip.getComponent().getClassName());
        AppGardenAgent.onActivityResult(AppGardenAgent.REQUEST_CODE_UDID, Activity.RESULT_OK, new Intent("device-42"));

        // The session reaches the service asynchronously, so the test polls until one carries this
        // device id.
        JSONObject session = waitFor(() -> {
            for (JSONObject s : service.sessions().values()) {
                if ("device-42".equals(s.optString("deviceId"))) {
                    return s;
                }
            }
            return null;
        });
        assertEquals("app-key", session.getString("appHashkey"));
        // The service asked for the device's details; the agent answered with INFOS.
        JSONObject infos = waitFor(() -> service.deviceInfo("device-42"));
        assertEquals("Android", infos.getString("os"));
    }

    @Test
    public void deviceInfoOfARememberedDeviceListsItsSystemFeatures() throws Exception {
        // Storing "dId" in the agent's preferences makes the device known, and this test expects
        // device info without any web-clip step.
        activity.getSharedPreferences("APPGARDEN_DEVICE_INFO_PREFS", Context.MODE_PRIVATE).edit()
                .putString("dId", "device-9").commit();
        FeatureInfo camera = new FeatureInfo();
        camera.name = "android.hardware.camera";
        // Registers exactly one system feature, so the features string the agent sends is
        // predictable.
        shadowOf(activity.getPackageManager()).addSystemAvailableFeature(camera);
        AppGardenAgent.startSchoolYear(activity, "app-key");

        JSONObject infos = waitFor(() -> service.deviceInfo("device-9"));
        // With one feature, the string is that name in double quotes.
        assertEquals("\"android.hardware.camera\"", infos.getString("features"));
    }

    @Test
    public void crashQueuedWhileServiceIsDownSurvivesRestartAndIsSent() throws Exception {
        activity.getSharedPreferences("APPGARDEN_DEVICE_INFO_PREFS", Context.MODE_PRIVATE).edit()
                .putString("dId", "device-7").commit();
        // While the service does not answer, requests stay in the persistent queue instead of
        // being sent.
        service.setAnswering(false);
        AppGardenAgent.startSchoolYear(activity, "app-key");
        // Calls the default handler directly, as an uncaught exception would. The cause's message
        // "disk full" comes back later as the crash's reason.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("boom", new IOException("disk full")));

        // The queue file now holds the session request and the crash.
        PersistentQueue stored = waitFor(() -> {
            // A fresh reader of the same file shows what was persisted, not the queue in memory.
            // The test waits for exactly two entries.
            PersistentQueue reread = new AndroidFilePersistentQueue("/appgarden.queue");
            return reread.size() == 2 ? reread : null;
        });
        // The session request was queued before the crash, so it stays at the head.
        assertEquals(AsyncRequest.Type.NEW_SESSION, ((AsyncRequest) stored.peek()).getType());

        // Simulates a process restart: the old queue is stopped and forgotten, the service answers
        // again, and getInstance builds a new queue from the file.
        dropQueue();
        service.setAnswering(true);
        AsyncRequestQueue.getInstance();

        // The crash is looked up under the session made for device-7, so the session id is found
        // first.
        String sessionId = waitFor(() -> {
            for (Map.Entry<String, JSONObject> s : service.sessions().entrySet()) {
                if ("device-7".equals(s.getValue().optString("deviceId"))) {
                    return s.getKey();
                }
            }
            return null;
        });
        JSONObject crash = waitFor(() -> {
            for (JSONObject event : service.events(sessionId)) {
                if ("crash".equals(event.optString("event"))) {
                    return event;
                }
            }
            return null;
        });
        // errorName is the exception's toString. reason is the cause's message. stacktrace is
        // Base64 of UTF-8 text, and it must mention "boom".
        assertEquals("java.lang.IllegalStateException: boom", crash.getString("errorName"));
        assertEquals("disk full", crash.getString("reason"));
        String trace = new String(Base64.getDecoder().decode(crash.getString("stacktrace")), StandardCharsets.UTF_8);
        assertTrue(trace, trace.contains("boom"));
    }

    /** Stops the request queue's consumer and forgets the queue, as a restart of the process would. */
    private static void dropQueue() throws Exception {
        // The field is private and static, hence setAccessible and get(null).
        Field field = AsyncRequestQueue.class.getDeclaredField("instance");
        field.setAccessible(true);
        AsyncRequestQueue queue = (AsyncRequestQueue) field.get(null);
        // The field is null when no queue was created since the last reset.
        if (queue != null) {
            queue.stop();
        }
        field.set(null, null);
    }

    /**
     * Calls check at least once, even after the deadline, and returns its first non-null result.
     * An exception thrown by check is not retried but ends the wait at once.
     */
    private static <T> T waitFor(Callable<T> check) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (true) {
            T value = check.call();
            if (value != null) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(100);
        }
    }
}
