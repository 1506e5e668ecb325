/*
 * Runs a copy and a move through SelectionManager and checks the request that reaches the service.
 * setUp installs UssoStandIn, starts StubHost and signs on with the account from the properties
 * file. It then starts an HttpServer on loopback port 8080 that answers every request with an
 * empty error list and queues the JSON body of each moveOrCopyContents call. paste creates source
 * and destination folders in the cache, selects one photo, pastes it and takes the recorded call
 * from the queue. Each test then only compares the action field.
 */
package com.orange.fr.cloudorange.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dto.CloudItem;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.model.ViewOrigin;
import com.orange.fr.cloudorange.common.support.SelectionManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.support.SelectionManager.SelectionAction;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StubHost;
import standin.UssoStandIn;

/**
 * Pasting the clipboard into another folder asks the cloud service to copy or to move the
 * selected items there. The user signs on at the sign-on stand-in; the service's side is a
 * recorder on the mediation address of the settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PasteTest {

    private HttpServer mediation;
    /**
     * The server's handler thread adds to this queue and the test thread polls it, so it must be
     * thread-safe.
     */
    private final BlockingQueue<JSONObject> moveOrCopyCalls = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws IOException {
        MyCo.appContext = RuntimeEnvironment.getApplication();
        UssoStandIn.install();
        StubHost.start();
        Properties account = new Properties();
        try (InputStream in = new FileInputStream("stubs/standin/usso-account.properties")) {
            account.load(in);
        }
        // The sign-on is asserted in setUp, so a sign-on failure shows up here rather than as a
        // missing call later.
        assertEquals(SessionManager.CookieResult.OK,
                SessionManager.getInstance().askExplicitWassupCookie(account.getProperty("ulo"), account.getProperty("password")));
        // A backlog of 0 lets the system choose its default queue length.
        mediation = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
        mediation.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Only moveOrCopyContents bodies are recorded; every other call is answered and
            // otherwise ignored.
            if (exchange.getRequestURI().getPath().endsWith("Cloud/moveOrCopyContents")) {
                try {
                    moveOrCopyCalls.add(new JSONObject(body));
                } catch (JSONException e) {
                    // The handler may throw only IOException, so a body that is not JSON is
                    // wrapped in one.
                    throw new IOException(e);
                }
            }
            // Every request gets 200 with an empty errors array, so each service call made during
            // the paste sees success.
            byte[] answer = "{\"errors\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The body length is known in advance, so it is sent as a fixed Content-Length before
            // the body is written.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        mediation.start();
    }

    @After
    public void tearDown() {
        // stop(0) releases port 8080 without waiting, so the next test's setUp can bind it again.
        mediation.stop(0);
    }

    private JSONObject paste(SelectionAction action) throws Exception {
        String source = CacheManager.getInstance().getOrCreateFolderId("Photos/", "/Photos", Universe.MY_DISK);
        // The recorded call is expected to name the target as "Albums/", the first argument given
        // here.
        String destination = CacheManager.getInstance().getOrCreateFolderId("Albums/", "/Albums", Universe.MY_DISK);
        FileDto photo = new FileDto();
        photo.setId("photo-1");
        // The request is expected to list this external id in contentIds, not the id "photo-1".
        photo.setExternalId("Photos/beach.jpg");

        SelectionManager.getInstance().setSelection(Collections.<CloudItem>singletonList(photo), action, source, ViewOrigin.fromTreeViewCloud);
        SelectionManager.getInstance().paste(destination, "cloud");

        // The call is awaited for up to 20 seconds rather than read at once. poll returns null if
        // none arrives, and that fails the next assertion.
        JSONObject call = moveOrCopyCalls.poll(20, TimeUnit.SECONDS);
        assertNotNull("no copy or move reached the service", call);
        assertEquals("Albums/", call.getString("targetFolderId"));
        assertEquals("Photos/beach.jpg", call.getJSONArray("contentIds").getString(0));
        return call;
    }

    @Test
    public void aCopyAsksTheServiceToCopy() throws Exception {
        assertEquals("COPY", paste(SelectionAction.COPY).getString("action"));
    }

    @Test
    public void aMoveAsksTheServiceToMove() throws Exception {
        assertEquals("MOVE", paste(SelectionAction.MOVE).getString("action"));
    }
}
