package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Synda PIM sync backend (the .backend.example hosts of SyncConfig.setEnvironment),
 * reached through {@link StubHost}. It keeps what it is sent and answers what SyndaJsonParser and
 * SmsBackupRequests read:
 * <ul>
 * <li>GET /syncml/ext/init and /ulo: a new "pimrestkey", the "syn_ec" server key;</li>
 * <li>GET and POST /syncml/ext/{contact|calendar|sms}/pref/...: the prefs last posted for that data type
 * and device ({"empty":true} before), and on a post {"pref":true,"push":...}, push false while auto is on
 * without a push token;</li>
 * <li>GET and DELETE /syncml/ext/{type}/lock/{device}/{user}: takes the lock, answering "lock" true while
 * another holder has it and "firstsync" true until a sync of that type and device ended; frees it;</li>
 * <li>GET /syncml/ext/maxdev/{device}/{user}: whether the user already has {@link #MAX_DEVICES} other devices
 * (each device asking is recorded);</li>
 * <li>GET /syncml/ext/contact/tpa, /whitelist, /haspb: the accounts of the contact prefs posted, the
 * accounts types whose contacts may be synced, whether a contact sync ended;</li>
 * <li>POST /webxms/M/Xms/Service/api.php?setXmsListBackup: keeps each message of the form's xmsOperations
 * and answers its new xmsId under its clientRef.</li>
 * </ul>
 */
public final class SyndaStandIn implements HttpHandler {

    public static final String[] HOSTS = {"dev.backend.example", "tb1.backend.example", "tb2.backend.example",
            "sncr.backend.example", "staging.backend.example", "api.backend.example"};
    public static final int MAX_DEVICES = 5;

    private final Map<String, JSONObject> prefs = new HashMap<>();
    private final Set<String> locks = new HashSet<>();
    private final Set<String> synced = new HashSet<>();
    private final Map<String, Set<String>> devices = new HashMap<>();
    private final List<JSONObject> messages = new ArrayList<>();

    /** Registers a new stand-in for every backend host and starts the stand-in host. */
    public static SyndaStandIn start() throws IOException {
        SyndaStandIn service = new SyndaStandIn();
        for (String host : HOSTS) {
            StubHost.register(host, service);
        }
        StubHost.start();
        return service;
    }

    /** The messages backed up so far (each xmsHeader as sent, with its "xmsId"), oldest first. */
    public synchronized List<JSONObject> messages() {
        return new ArrayList<>(messages);
    }

    /** Forgets everything it was sent, as for a new user. */
    public synchronized void reset() {
        prefs.clear();
        locks.clear();
        synced.clear();
        devices.clear();
        messages.clear();
    }

    /** The prefs last posted, by "{type}/{device}". */
    public synchronized Map<String, JSONObject> prefs() {
        return new HashMap<>(prefs);
    }

    /** Whether a lock is held, as "{type}/{device}/{user}". */
    public synchronized boolean isLocked(String lock) {
        return locks.contains(lock);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String body = read(exchange.getRequestBody());
        String answer;
        try {
            synchronized (this) {
                answer = path.startsWith("/webxms/") ? backup(body) : ext(method, path.substring(path.indexOf("/ext/") + 5), body);
            }
        } catch (JSONException | RuntimeException ex) {
            answer = null;
        }
        if (answer == null) {
            send(exchange, 404, "{\"error\":\"not found\"}");
        } else {
            send(exchange, 200, answer);
        }
    }

    private String ext(String method, String path, String body) throws JSONException {
        String[] part = path.split("/");
        switch (part[0]) {
            case "init":
                return new JSONObject().put("pimrestkey", UUID.randomUUID().toString()).toString();
            case "ulo":
                return new JSONObject().put("syn_ec", UUID.randomUUID().toString()).toString();
            case "maxdev": {
                Set<String> known = devices.computeIfAbsent(part[2], k -> new HashSet<>());
                boolean full = !known.contains(part[1]) && known.size() >= MAX_DEVICES;
                known.add(part[1]);
                return new JSONObject().put("maxdev", full).toString();
            }
            default:
                break;
        }
        String type = part[0];
        String what = part.length > 1 ? part[1] : "";
        if (what.equals("pref")) {
            String key = type + "/" + part[2];
            if (method.equals("POST")) {
                JSONObject posted = new JSONObject(body);
                prefs.put(key, posted);
                boolean push = !posted.optBoolean("auto") || !posted.optString("push_token").isEmpty();
                return new JSONObject().put("pref", true).put("push", push).toString();
            }
            JSONObject stored = prefs.get(key);
            return stored != null ? stored.toString() : new JSONObject().put("empty", true).toString();
        }
        if (what.equals("lock")) {
            String lock = type + "/" + part[2] + "/" + part[3];
            if (method.equals("DELETE")) {
                if (locks.remove(lock)) {
                    synced.add(lock);
                }
                return "{}";
            }
            if (!locks.add(lock)) {
                return new JSONObject().put("lock", true).put("firstsync", false).toString();
            }
            return new JSONObject().put("lock", false).put("firstsync", !synced.contains(lock)).toString();
        }
        if (what.equals("tpa")) {
            JSONArray accounts = new JSONArray();
            for (Map.Entry<String, JSONObject> entry : prefs.entrySet()) {
                JSONArray tpa = entry.getKey().startsWith("contact/") ? entry.getValue().optJSONArray("tpa") : null;
                for (int i = 0; tpa != null && i < tpa.length(); i++) {
                    accounts.put(tpa.getJSONObject(i));
                }
            }
            return new JSONObject().put("tpa", accounts).toString();
        }
        if (what.equals("whitelist")) {
            return new JSONObject().put("whitelist", new JSONArray().put("com.orange.sync.fr").put("com.google")).toString();
        }
        if (what.equals("haspb")) {
            boolean history = false;
            for (String lock : synced) {
                history |= lock.startsWith("contact/");
            }
            return new JSONObject().put("haspb", history).toString();
        }
        return null;
    }

    private String backup(String form) throws JSONException {
        String operations = null;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals("xmsOperations")) {
                operations = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        if (operations == null) {
            return method(new JSONObject().put("code", "500"), null);
        }
        JSONArray sent = new JSONObject(operations).getJSONObject("xmsHeaders").getJSONArray("xmsHeader");
        JSONArray answered = new JSONArray();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject message = sent.getJSONObject(i);
            String xmsId = String.valueOf(messages.size() + 1);
            messages.add(message.put("xmsId", xmsId));
            answered.put(new JSONObject().put("clientRef", message.getString("clientRef")).put("xmsId", xmsId)
                    .put("status", new JSONObject().put("code", "1")));
        }
        return method(new JSONObject().put("code", "100"),
                new JSONObject().put("xmsHeaders", new JSONObject().put("xmsHeader", answered)));
    }

    private static String method(JSONObject status, JSONObject response) throws JSONException {
        JSONObject method = new JSONObject().put("status", status);
        if (response != null) {
            method.put("response", response);
        }
        return new JSONObject().put("methods", new JSONObject().put("method", method)).toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
