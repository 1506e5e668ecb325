package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the AppGarden crash and event reporting web service (https://ws.example/ws/ and its
 * qualification host qlf.ws.example), reached through {@link StubHost}. It takes the posts the library's
 * request queue sends (a JSON body with action, session, proto, type, timestamp and the request's own json),
 * keeps what it was sent and answers JSON:
 * <ul>
 * <li>NEW_SESSION (appHashkey and deviceId required): opens a session and answers its id as "hashkey", with
 * "needMoreInfo" true while no INFOS came for that device;</li>
 * <li>INFOS: keeps the device information of the session's device;</li>
 * <li>CHECKAPP: answers "needMoreInfo" as NEW_SESSION does;</li>
 * <li>EVENT: keeps the event (checkpoint, crash, feedback, network, endSession) under its session.</li>
 * </ul>
 * A post for a session it did not open, or an unknown action, is answered with an "error". While not answering
 * (see {@link #setAnswering}), it drops each connection without a response, as an unreachable service would.
 */
public final class AppGardenStandIn implements HttpHandler {

    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, List<JSONObject>> events = new HashMap<>();
    private final Map<String, JSONObject> deviceInfos = new HashMap<>();
    private volatile boolean answering = true;

    /** Registers a new stand-in for both service hosts and starts the stand-in host. */
    public static AppGardenStandIn start() throws IOException {
        AppGardenStandIn service = new AppGardenStandIn();
        StubHost.register("ws.example", service);
        StubHost.register("qlf.ws.example", service);
        StubHost.start();
        return service;
    }

    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** The NEW_SESSION requests (their json), by the session id answered. */
    public synchronized Map<String, JSONObject> sessions() {
        return new HashMap<>(sessions);
    }

    /** The events (their json) received for a session, oldest first. */
    public synchronized List<JSONObject> events(String sessionId) {
        List<JSONObject> list = events.get(sessionId);
        return list == null ? new ArrayList<JSONObject>() : new ArrayList<>(list);
    }

    /** The device information last sent for a device id, or null. */
    public synchronized JSONObject deviceInfo(String deviceId) {
        return deviceInfos.get(deviceId);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!answering) {
            throw new IOException("AppGarden stand-in is not answering");
        }
        if (!"POST".equals(exchange.getRequestMethod()) || !"/ws/".equals(exchange.getRequestURI().getPath())) {
            send(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        String answer;
        try {
            answer = answer(new JSONObject(read(exchange.getRequestBody()))).toString();
        } catch (JSONException e) {
            send(exchange, 400, "{\"error\":\"malformed request\"}");
            return;
        }
        send(exchange, 200, answer);
    }

    private synchronized JSONObject answer(JSONObject post) throws JSONException {
        String action = post.optString("action");
        JSONObject json = post.optJSONObject("json");
        if (json == null) {
            json = new JSONObject();
        }
        if ("NEW_SESSION".equals(action)) {
            String deviceId = json.optString("deviceId", null);
            if (json.optString("appHashkey", null) == null || deviceId == null) {
                return error("appHashkey and deviceId are required");
            }
            String sessionId = UUID.randomUUID().toString();
            sessions.put(sessionId, json);
            events.put(sessionId, new ArrayList<JSONObject>());
            return new JSONObject().put("hashkey", sessionId).put("needMoreInfo", !deviceInfos.containsKey(deviceId));
        }
        JSONObject session = sessions.get(post.optString("session", null));
        if (session == null) {
            return error("unknown session");
        }
        String deviceId = session.getString("deviceId");
        if ("INFOS".equals(action)) {
            deviceInfos.put(deviceId, json);
            return new JSONObject().put("status", "ok");
        } else if ("CHECKAPP".equals(action)) {
            return new JSONObject().put("needMoreInfo", !deviceInfos.containsKey(deviceId));
        } else if ("EVENT".equals(action)) {
            events.get(post.getString("session")).add(json);
            return new JSONObject().put("status", "ok");
        }
        return error("unknown action " + action);
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", message);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
