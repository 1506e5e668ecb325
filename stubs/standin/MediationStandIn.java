/*
 * Runs an HTTP server on the loopback address that keeps a tree of folders and files in memory for
 * each account, and answers file-storage calls by matching the end of their path. Each request's
 * query string and its JSON, form or multipart body are flattened into one parameter map. Routing
 * runs under the instance lock, so the shared account and session maps change one call at a time.
 * Content files, /ducs/ downloads and the versioning call need no cookie. Other calls map the
 * wassup cookie to an account, the init calls then hand out a JSESSIONID, and most calls after
 * them need that session or fail with code 104. Uploads collect numbered parts, which
 * completeUpload joins in part order into a file. Any ServiceError is sent back as a JSON status
 * body carrying its HTTP status and service code.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the cloud storage REST service (the "mediation", its UpDownCloud upload/download part and the
 * transcode/streaming hosts it hands out), listening on this machine. It keeps a tree of folders and files per
 * account in memory and answers each call of the app's request classes (common/api/request) in the JSON their
 * parsers read. Sessions: the wassup cookie names the account (through the sign-in stand-in's check, see the
 * constructor); CrossServices/initMobile, initMobileLight and refreshMobile open a JSESSIONID, which every other
 * call needs (else status 104, upon which the app renews its session and retries). The init XML (FAQ and
 * applications list) is served from stubs/standin/content/. The Hub (a home storage device) is not rebuilt: its
 * two calls answer that no Hub is linked.
 * Started by StandIns, with the sign-on stand-in's check of the wassup cookies.
 */
public final class MediationStandIn {

    private static final long MAX_SPACE = 10L * 1024 * 1024 * 1024;
    private static final Pattern MULTIPART_BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");

    private final Function<String, String> accountOfWassup;
    private final File contentDir;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private HttpServer server;
    private String versioning = "<actionType>0</actionType>";

    /**
     * @param accountOfWassup gives the account that a wassup cookie belongs to, or null for a cookie the sign-in
     *                        service did not give (or that has expired)
     * @param contentDir      folder of the init XML files
     */
    public MediationStandIn(Function<String, String> accountOfWassup, File contentDir) {
        this.accountOfWassup = accountOfWassup;
        this.contentDir = contentDir;
    }

    public static MediationStandIn start(int port, Function<String, String> accountOfWassup) throws IOException {
        MediationStandIn standIn = new MediationStandIn(accountOfWassup, new File(System.getProperty("stub.content",
                "stubs/standin/content")));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "mediation-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        standIn.server = server;
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    /** Hands the requests of a path (and below it) on this port to another stand-in. */
    public void serve(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    /** Stores a file (or, without data, a folder) of an account in a folder ("/" for the root), as an upload would; gives its id. */
    public synchronized String add(String account, String folderId, String name, byte[] data) throws ServiceError {
        Account a = account(account);
        String parentId = folderParam(a, folderId).id;
        if (data == null) {
            return a.folder(UUID.randomUUID() + "/", name, parentId).id;
        }
        Node file = new Node();
        file.id = UUID.randomUUID().toString();
        file.name = name;
        file.parentId = parentId;
        file.data = data;
        a.nodes.put(file.id, file);
        return file.id;
    }

    /** An account's tree: the path of each folder and file (the trash's under /__trash), a quarter turn as "@90". */
    public synchronized List<String> tree(String account) {
        Account a = account(account);
        List<String> paths = new ArrayList<>();
        for (Node n : a.nodes.values()) {
            if (n.parentId != null) {
                paths.add(path(a, n) + (n.folder ? "/" : "") + (n.rotation != 0 ? "@" + n.rotation : ""));
            }
        }
        java.util.Collections.sort(paths);
        return paths;
    }

    /** The bytes of an account's file at a path of its tree ("/folder/name"), or null. */
    public synchronized byte[] data(String account, String path) {
        Account a = account(account);
        for (Node n : a.nodes.values()) {
            if (!n.folder && n.parentId != null && path(a, n).equals(path)) {
                return n.data;
            }
        }
        return null;
    }

    /** Forgets an account and its sessions: its next call finds a new account, as on a first login. */
    public synchronized void reset(String account) {
        accounts.remove(account);
        sessions.values().removeIf(account::equals);
    }

    /** Sets the offer eligibility initMobile gives an account (ELIGIBLE unless set: ELU, NON_ELIGIBLE...). */
    public synchronized void setEligibility(String account, String eligibility) {
        account(account).eligibility = eligibility;
    }

    /** Sets the merge step initMobile gives an account ("none" unless set: merging, unmerging, mergingDone...). */
    public synchronized void setMergeStep(String account, String step) {
        account(account).mergeStep = step;
    }

    /** Sets what getVersioning tells this app version: action 0 (nothing), 1 (update needed), 2 (update offered)... */
    public synchronized void setVersioning(int action, String message, String url) {
        versioning = "<actionType>" + action + "</actionType>" + (message == null ? "" : "<message>" + message + "</message>")
                + (url == null ? "" : "<url>" + url + "</url>");
    }

    /** What the service was told for an account: reports, PIM sync statistics and shares. */
    public synchronized List<String> records(String account) {
        return new ArrayList<>(account(account).records);
    }

    /** Sets the storage profile initMobile gives an account (CLOUD unless set; CLOUD_PLUS has a Hub folder). */
    public synchronized void setCloudProfile(String account, String profile) {
        account(account).cloudProfile = profile;
    }

    // ---------------------------------------------------------------- model

    private static final class Node {
        String id;
        String name;
        boolean folder;
        String parentId;
        String trashedFrom;
        long created = System.currentTimeMillis();
        long modified = created;
        byte[] data = new byte[0];
        int rotation;
    }

    private static final class Upload {
        String name;
        String folderId;
        final TreeMap<Integer, byte[]> parts = new TreeMap<>();
    }

    private static final class Account {
        final String name;
        final Map<String, Node> nodes = new LinkedHashMap<>();
        final Map<String, Upload> uploads = new HashMap<>();
        final List<String> records = new ArrayList<>();
        final List<JSONObject> shares = new ArrayList<>();
        String cloudProfile = "CLOUD";
        boolean cguAccepted;
        boolean created;
        int premiumOption = 1;
        String eligibility = "ELIGIBLE";
        String mergeStep = "none";

        Account(String name) {
            this.name = name;
            folder("root", "", null);
            folder("__trash", "__trash", "root");
            folder("__upload", "__upload", "root");
        }

        Node folder(String id, String name, String parentId) {
            Node n = new Node();
            n.id = id;
            n.name = name;
            n.folder = true;
            n.parentId = parentId;
            nodes.put(id, n);
            return n;
        }

        long used() {
            long used = 0;
            for (Node n : nodes.values()) {
                used += n.data.length;
            }
            return used;
        }
    }

    private Account account(String name) {
        return accounts.computeIfAbsent(name, Account::new);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static final class Call {
        HttpExchange exchange;
        String path;
        Map<String, String> params = new HashMap<>();
        Map<String, byte[]> parts = new HashMap<>();
        byte[] body = new byte[0];
        Account account;
        String host;
    }

    /** A service error: the app reads status.code (see DtoJsonParser.parseServiceResponse). */
    private static final class ServiceError extends Exception {
        final int http;
        final int code;

        ServiceError(int http, int code, String message) {
            super(message);
            this.http = http;
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call();
            call.exchange = exchange;
            call.path = exchange.getRequestURI().getPath();
            call.host = exchange.getRequestHeaders().getFirst("Host");
            call.body = readAll(exchange.getRequestBody());
            parseQuery(exchange.getRequestURI().getRawQuery(), call.params);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/")) {
                parseMultipart(call, contentType);
            } else if (contentType != null && contentType.startsWith("application/json") && call.body.length > 0) {
                JSONObject json = new JSONObject(new String(call.body, StandardCharsets.UTF_8));
                for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String key = it.next();
                    call.params.put(key, json.get(key).toString());
                }
            } else if ("POST".equals(exchange.getRequestMethod()) && call.body.length > 0
                    && !new String(call.body, StandardCharsets.UTF_8).startsWith("<")) {
                parseQuery(new String(call.body, StandardCharsets.UTF_8), call.params);
            }
            synchronized (this) {
                route(call);
            }
        } catch (ServiceError e) {
            JSONObject status = new JSONObject();
            try {
                status.put("status", new JSONObject().put("code", e.code).put("message", e.getMessage())
                        .put("details", e.getMessage()));
            } catch (JSONException ignored) {
                // a plain object always takes these values
            }
            send(exchange, e.http, "application/json", status.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void route(Call call) throws Exception {
        String p = call.path;
        if (p.contains("/ducs/")) {
            sendBytes(call, ducsFile(call));
            return;
        }
        if (p.endsWith(".xml") || p.endsWith(".html") || p.endsWith(".png")) {
            File file = new File(contentDir, p.substring(p.lastIndexOf('/') + 1));
            if (!file.isFile()) {
                throw new ServiceError(404, 404, "no content " + p);
            }
            send(call.exchange, 200, p.endsWith(".xml") ? "text/xml" : "text/html", Files.readAllBytes(file.toPath()));
            return;
        }
        if (p.endsWith("CrossServices/getVersioning")) {
            sendText(call, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + versioning
                    + "<respStatus></respStatus></response>");
            return;
        }
        call.account = account(wassupAccount(call));
        if (p.endsWith("CrossServices/initMobile") || p.endsWith("CrossServices/initMobileLight")
                || p.endsWith("CrossServices/refreshMobile")) {
            String jsessionId = UUID.randomUUID().toString();
            sessions.put(jsessionId, call.account.name);
            call.exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + jsessionId + "; Path=/");
            sendJson(call, p.endsWith("initMobile") ? initMobile(call) : ducsSession(call));
            return;
        }
        if (p.endsWith("CrossServices/subscribeMyCoOption")) {
            if (call.account.premiumOption == 2) {
                throw new ServiceError(403, 916, "already subscribed");
            }
            call.account.premiumOption = 2;
            sendJson(call, new JSONObject());
            return;
        }
        checkSession(call);
        Account a = call.account;
        if (p.endsWith("CrossServices/logout")) {
            sessions.values().remove(a.name);
            sendJson(call, new JSONObject());
        } else if (p.endsWith("CrossServices/createReport")) {
            a.records.add("createReport " + new String(call.body, StandardCharsets.UTF_8));
            sendJson(call, new JSONObject());
        } else if (p.endsWith("CrossServices/statPIMSynchro")) {
            a.records.add("statPIMSynchro " + call.exchange.getRequestHeaders().getFirst("synchroType"));
            sendJson(call, new JSONObject());
        } else if (p.endsWith("MyCo/subscribeUserToMyCo")) {
            a.cguAccepted = true;
            a.created = true;
            sendJson(call, new JSONObject().put("cguAccepted", true).put("myCoAccountCreated", true));
        } else if (p.endsWith("MyCo/getUserInformation")) {
            sendJson(call, new JSONObject().put("userInformation", new JSONObject().put("id", Math.abs(a.name.hashCode()))
                    .put("email", a.name)).put("storageInformation", storage(a)));
        } else if (p.endsWith("Cloud/getStorageInformation") && !p.endsWith("Hub/getStorageInformation")) {
            sendJson(call, storage(a));
        } else if (p.endsWith("MyCo/browseFolder")) {
            sendJson(call, browse(call));
        } else if (p.endsWith("MyCo/search")) {
            sendJson(call, search(call));
        } else if (p.endsWith("MyCo/createFolder")) {
            Node parent = folderParam(a, call.params.get("id"));
            String name = required(call, "name");
            if (child(a, parent.id, name) != null) {
                throw new ServiceError(403, 1031, "folder already exists");
            }
            Node folder = a.folder(UUID.randomUUID() + "/", name, parent.id);
            sendJson(call, new JSONObject().put("folderId", folder.id).put("folderName", folder.name));
        } else if (p.endsWith("MyCo/renameElement")) {
            Node node = node(a, required(call, "id"));
            node.name = required(call, "name");
            node.modified = System.currentTimeMillis();
            sendJson(call, new JSONObject().put("name", node.name));
        } else if (p.endsWith("MyCo/rotateImage") || p.endsWith("Cloud/rotateFile")) {
            Node node = node(a, call.params.containsKey("fileId") ? call.params.get("fileId") : required(call, "id"));
            node.rotation = (node.rotation + Integer.parseInt(required(call, "angle"))) % 360;
            node.modified = System.currentTimeMillis();
            sendJson(call, new JSONObject());
        } else if (p.endsWith("MyCo/createShareLink")) {
            String hash = Integer.toHexString(Math.abs((a.name + required(call, "ids") + a.shares.size()).hashCode()));
            JSONObject share = new JSONObject().put("subjectName", call.params.get("ids")).put("date", date(System.currentTimeMillis()))
                    .put("destination", String.valueOf(call.params.get("destination"))).put("contentIds", new JSONArray(list(required(call, "ids"))));
            a.shares.add(share);
            sendJson(call, new JSONObject().put("shareUrl", "http://" + call.host + "/share/" + hash).put("shareHashcode", hash));
        } else if (p.endsWith("Cloud/createShare")) {
            List<String> ids = list(required(call, "contentIds"));
            for (String id : ids) {
                node(a, id);
            }
            a.shares.add(new JSONObject().put("subjectName", required(call, "name")).put("date", date(System.currentTimeMillis()))
                    .put("recipients", required(call, "recipients")).put("contentIds", new JSONArray(ids)));
            sendJson(call, new JSONObject().put("notificationError", new JSONArray()).put("addFailure", new JSONArray()));
        } else if (p.endsWith("MyCo/getShares")) {
            // the shares sent, or those of one content
            JSONArray shares = new JSONArray();
            for (JSONObject share : a.shares) {
                if (!call.params.containsKey("contentId") || list(share.getJSONArray("contentIds").toString()).contains(call.params.get("contentId"))) {
                    shares.put(share);
                }
            }
            sendJson(call, new JSONObject().put("currentNumberOfShares", shares.length())
                    .put("totalNumberOfShares", shares.length()).put("shares", shares));
        } else if (p.endsWith("Cloud/deleteContents") || p.endsWith("Cloud/deleteSearchContents")) {
            List<String> ids = p.endsWith("deleteContents") ? contentIds(call) : searchIds(call);
            boolean definitively = Boolean.parseBoolean(required(call, "definitively"));
            JSONArray deleted = new JSONArray();
            for (String id : ids) {
                delete(a, node(a, id), definitively);
                deleted.put(id);
            }
            sendJson(call, new JSONObject().put("storageInformation", storage(a)).put("deletedContentIds", deleted));
        } else if (p.endsWith("Cloud/emptyTrash")) {
            for (Node n : children(a, "__trash")) {
                delete(a, n, true);
            }
            sendJson(call, new JSONObject().put("storageInformation", storage(a)));
        } else if (p.endsWith("Cloud/moveOrCopyContents") || p.endsWith("Cloud/moveOrCopySearchContents")) {
            List<String> ids = p.endsWith("moveOrCopyContents") ? contentIds(call) : searchIds(call);
            Node target = folderParam(a, required(call, "targetFolderId"));
            boolean copy = String.valueOf(call.params.get("action")).toLowerCase(Locale.ROOT).contains("copy");
            for (String id : ids) {
                Node node = node(a, id);
                if (copy) {
                    copy(a, node, target.id);
                } else {
                    node.parentId = target.id;
                    node.trashedFrom = null;
                }
            }
            sendJson(call, new JSONObject().put("errors", new JSONArray()));
        } else if (p.endsWith("Cloud/getFileInformation")) {
            sendJson(call, fileInformation(a, node(a, required(call, "id"))));
        } else if (p.endsWith("Hub/getContext")) {
            sendJson(call, new JSONObject().put("hubSessId", ""));
        } else if (p.endsWith("Hub/getStorageInformation")) {
            sendJson(call, new JSONObject());
        } else if (p.endsWith("Tool/Cloud/resetUser")) {
            accounts.remove(a.name);
            sendJson(call, new JSONObject());
        } else if (p.endsWith("UpDownCloud/initUpload")) {
            Upload upload = new Upload();
            upload.name = required(call, "name");
            upload.folderId = uploadFolder(a, call.params.get("folderId")).id;
            String key = UUID.randomUUID().toString();
            a.uploads.put(key, upload);
            sendJson(call, new JSONObject().put("ObjectKey", key).put("UploadId", key));
        } else if (p.endsWith("UpDownCloud/uploadPart")) {
            Upload upload = upload(a, call);
            byte[] data = call.parts.containsKey("filePart") ? call.parts.get("filePart") : call.body;
            upload.parts.put(Integer.parseInt(required(call, "partNumber")), data);
            sendJson(call, new JSONObject().put("ETag", md5(data)));
        } else if (p.endsWith("UpDownCloud/listUpload")) {
            Upload upload = upload(a, call);
            JSONArray parts = new JSONArray();
            for (Map.Entry<Integer, byte[]> part : upload.parts.entrySet()) {
                parts.put(new JSONObject().put("etag", md5(part.getValue())).put("partNumber", part.getKey())
                        .put("size", part.getValue().length));
            }
            sendJson(call, new JSONObject().put("key", call.params.get("objectKey")).put("uploadId", call.params.get("uploadId"))
                    .put("part", parts));
        } else if (p.endsWith("UpDownCloud/completeUpload")) {
            Upload upload = upload(a, call);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (byte[] part : upload.parts.values()) {
                bytes.write(part);
            }
            if (a.used() + bytes.size() > MAX_SPACE) {
                throw new ServiceError(403, 1020, "over quota");
            }
            a.uploads.remove(call.params.get("objectKey"));
            Node file = child(a, upload.folderId, upload.name);
            if (file == null || file.folder) {
                file = new Node();
                file.id = UUID.randomUUID().toString();
                file.name = upload.name;
                file.parentId = upload.folderId;
                a.nodes.put(file.id, file);
            }
            file.data = bytes.toByteArray();
            file.modified = System.currentTimeMillis();
            JSONObject storage = storage(a);
            sendJson(call, storage.put("id", file.id));
        } else if (p.endsWith("UpDownCloud/abortUpload")) {
            upload(a, call);
            a.uploads.remove(call.params.get("objectKey"));
            sendJson(call, new JSONObject());
        } else if (p.endsWith("UpDownCloud/downloadFile")) {
            sendBytes(call, node(a, required(call, "fileId")));
        } else {
            throw new ServiceError(404, 404, "unknown call " + p);
        }
    }

    /**
     * The contentIds of a call less its contentIdsToExclude. A folder's id ends with "/" (as the app expects);
     * "folder/*" (or "folder*") stands for the folder's children and "/**" for every file out of the trash.
     */
    private static List<String> contentIds(Call call) throws Exception {
        Account a = call.account;
        List<String> ids = new ArrayList<>();
        for (String id : list(required(call, "contentIds"))) {
            if (id.equals("/**")) {
                for (Node n : a.nodes.values()) {
                    if (!n.folder && !inTrash(a, n)) {
                        ids.add(n.id);
                    }
                }
            } else if (id.endsWith("*")) {
                String folderId = id.substring(0, id.length() - 1);
                Node folder = a.nodes.containsKey(folderId) ? a.nodes.get(folderId)
                        : folderParam(a, folderId.endsWith("/") ? folderId.substring(0, folderId.length() - 1) : folderId);
                for (Node n : children(a, folder.id)) {
                    ids.add(n.id);
                }
            } else {
                ids.add(id);
            }
        }
        if (call.params.containsKey("contentIdsToExclude")) {
            ids.removeAll(list(call.params.get("contentIdsToExclude")));
        }
        return ids;
    }

    private String wassupAccount(Call call) throws ServiceError {
        String wassup = cookie(call, "wassup");
        String account = wassup == null ? null : accountOfWassup.apply(wassup);
        if (account == null) {
            throw new ServiceError(403, 105, "wassup cookie invalid");
        }
        return account;
    }

    private void checkSession(Call call) throws ServiceError {
        String jsessionId = cookie(call, "JSESSIONID");
        if (call.path.startsWith("/updowncloud/") && !call.account.name.equals(sessions.get(jsessionId))) {
            // The upload host keeps sessions of its own: it opens one on a call with a valid wassup cookie.
            jsessionId = UUID.randomUUID().toString();
            sessions.put(jsessionId, call.account.name);
            call.exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + jsessionId + "; Path=/updowncloud");
        }
        if (jsessionId == null || !call.account.name.equals(sessions.get(jsessionId))) {
            if (call.path.endsWith("UpDownCloud/downloadFile")) {
                throw new ServiceError(403, 403, "session expired");
            }
            throw new ServiceError(403, 104, "session expired");
        }
    }

    private static String cookie(Call call, String name) {
        List<String> headers = call.exchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String pair : header.split(";")) {
                    String[] kv = pair.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name) && !kv[1].isEmpty()) {
                        return kv[1];
                    }
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- answers

    private JSONObject initMobile(Call call) throws JSONException {
        Account a = call.account;
        JSONObject json = ducsSession(call);
        json.put("userBucketStatus", "RW").put("userType", "I").put("userCategory", "GP")
                .put("comScoreId", Integer.toHexString(a.name.hashCode())).put("cloudProfile", a.cloudProfile)
                .put("myCoOffer", new JSONObject().put("userEligibility", a.eligibility)
                        .put("myCoAccountCreated", String.valueOf(a.created)).put("cguAccepted", String.valueOf(a.cguAccepted)))
                .put("mergeInfo", new JSONObject().put("currentStep", a.mergeStep).put("displayPopup", false))
                .put("has4GOption", false).put("isMultiSimData", false).put("hubLinked", false)
                .put("premiumOption", a.premiumOption).put("moreStorageOption", 1)
                .put("sysfolders", new JSONArray().put(new JSONObject().put("name", "__upload").put("path", "__upload"))
                        .put(new JSONObject().put("name", "__trash").put("path", "__trash")));
        return json;
    }

    private JSONObject ducsSession(Call call) throws JSONException {
        String base = "http://" + call.host + "/ducs/";
        return new JSONObject().put("userMigrationStatus", "MIGRATED")
                .put("ducsInformation", new JSONObject().put("ducsToken", UUID.randomUUID().toString())
                        .put("ducsTranscodedDns", base + "transcode").put("ducsStreamingDns", base + "streaming")
                        .put("bucketId", call.account.name));
    }

    private static JSONObject storage(Account a) throws JSONException {
        long used = a.used();
        return new JSONObject().put("maxSpace", MAX_SPACE).put("usedSpace", used).put("isSpaceQuotaExceeded", used >= MAX_SPACE);
    }

    private JSONObject browse(Call call) throws Exception {
        Account a = call.account;
        Node folder = folderParam(a, call.params.get("id"));
        String universe = call.params.get("fileUniverse");
        List<Node> folders = new ArrayList<>();
        List<Node> files = new ArrayList<>();
        if (Boolean.parseBoolean(call.params.get("flatMode"))) {
            for (Node n : a.nodes.values()) {
                if (!n.folder && !inTrash(a, n) && inUniverse(n, universe)) {
                    files.add(n);
                }
            }
        } else {
            for (Node n : children(a, folder.id)) {
                if (n.id.equals("__trash")) {
                    continue;
                } else if (n.folder) {
                    folders.add(n);
                } else if (inUniverse(n, universe)) {
                    files.add(n);
                }
            }
        }
        sort(folders, call.params.get("sortFolderName"), call.params.get("sortFolderOrder"));
        sort(files, call.params.get("sortFileName"), call.params.get("sortFileOrder"));
        List<Node> all = new ArrayList<>(folders);
        all.addAll(files);
        int offset = intParam(call, "offset", 0);
        int limit = intParam(call, "limit", all.size());
        List<Node> page = all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()));
        JSONArray subFolders = new JSONArray();
        JSONArray fileArray = new JSONArray();
        for (Node n : page) {
            if (n.folder) {
                subFolders.put(folderJson(a, n));
            } else {
                fileArray.put(fileJson(a, n));
            }
        }
        return new JSONObject().put("urnId", folder.id).put("id", localId(folder)).put("name", folder.name)
                .put("parentId", folder.parentId == null ? "" : folder.parentId).put("nbElements", page.size())
                .put("nbTotalOfElements", all.size()).put("subFoldersInformation", subFolders).put("files", fileArray);
    }

    private JSONObject search(Call call) throws Exception {
        List<Node> matches = new ArrayList<>();
        for (String id : searchIds(call)) {
            matches.add(call.account.nodes.get(id));
        }
        int offset = intParam(call, "offset", 0);
        int limit = intParam(call, "limit", matches.size());
        List<Node> page = matches.subList(Math.min(offset, matches.size()), Math.min(offset + limit, matches.size()));
        JSONArray folders = new JSONArray();
        JSONArray files = new JSONArray();
        for (Node n : page) {
            if (n.folder) {
                folders.put(folderJson(call.account, n));
            } else {
                files.put(fileJson(call.account, n));
            }
        }
        return new JSONObject().put("currentNumberOfSearchElements", page.size())
                .put("totalNumberOfSearchElements", matches.size())
                .put("search", new JSONObject().put("folders", folders).put("files", files));
    }

    /** The ids whose name holds the keyword, under folderId when one is given, of the type and universe asked. */
    private List<String> searchIds(Call call) throws ServiceError {
        Account a = call.account;
        String keyword = required(call, "keyword").toLowerCase(Locale.ROOT);
        String under = folderIdOf(a, call.params.get("folderId"));
        String type = call.params.get("type");
        String universe = call.params.containsKey("fileUniverse") ? call.params.get("fileUniverse") : call.params.get("universe");
        List<String> ids = new ArrayList<>();
        for (Node n : a.nodes.values()) {
            if (n.parentId == null || n.name.startsWith("__") || inTrash(a, n)
                    || !n.name.toLowerCase(Locale.ROOT).contains(keyword)
                    || ("FILE".equals(type) && n.folder) || ("FOLDER".equals(type) && !n.folder)
                    || (!n.folder && !inUniverse(n, universe))) {
                continue;
            }
            if (under == null || "/".equals(under) || under.isEmpty() || isUnder(a, n, under)) {
                ids.add(n.id);
            }
        }
        return ids;
    }

    private JSONObject fileInformation(Account a, Node n) throws JSONException {
        JSONObject json = new JSONObject().put("name", n.name).put("parentId", n.parentId).put("size", n.data.length)
                .put("creationDate", date(n.created)).put("modificationDate", date(n.modified))
                .put("fileMediaType", n.folder ? "FOLDER" : mediaType(n.name))
                .put("metaData", new JSONObject().put("rotationAngle", rotationName(n.rotation)).put("antivirusStatus", "OK"));
        return json;
    }

    private JSONObject folderJson(Account a, Node n) throws JSONException {
        return new JSONObject().put("urnId", n.id).put("id", localId(n)).put("name", n.name).put("size", size(a, n))
                .put("creationDate", date(n.created)).put("lastUpdate", date(n.modified))
                .put("parentId", "root".equals(n.parentId) ? "" : n.parentId).put("path", path(a, n))
                .put("numberOfElements", children(a, n.id).size());
    }

    private JSONObject fileJson(Account a, Node n) throws JSONException {
        return new JSONObject().put("id", n.id).put("internalId", n.id).put("name", n.name).put("path", path(a, a.nodes.get(n.parentId)))
                .put("size", n.data.length).put("mediaType", mediaType(n.name)).put("lastUpdate", date(n.modified))
                .put("uploadDate", date(n.created)).put("parentId", "root".equals(n.parentId) ? "" : n.parentId)
                .put("rotationAngle", n.rotation);
    }

    // ---------------------------------------------------------------- tree

    private static List<Node> children(Account a, String folderId) {
        List<Node> children = new ArrayList<>();
        for (Node n : a.nodes.values()) {
            if (folderId.equals(n.parentId)) {
                children.add(n);
            }
        }
        return children;
    }

    private static Node child(Account a, String folderId, String name) {
        for (Node n : children(a, folderId)) {
            if (n.name.equals(name)) {
                return n;
            }
        }
        return null;
    }

    /** A folder's id in the app's cache: its urnId without the closing "/" (the app puts it in content URIs). */
    private static String localId(Node n) {
        return n.id.endsWith("/") ? n.id.substring(0, n.id.length() - 1) : n.id;
    }

    /** The node of an id: a urnId, or a folder's id in the app's cache. */
    private static Node node(Account a, String id) throws ServiceError {
        Node n = a.nodes.containsKey(id) ? a.nodes.get(id) : a.nodes.get(id + "/");
        if (n == null) {
            throw new ServiceError(404, 404, "no content " + id);
        }
        return n;
    }

    private static Node folderParam(Account a, String id) throws ServiceError {
        Node n = id == null || id.isEmpty() || "/".equals(id) ? a.nodes.get("root") : node(a, id);
        if (!n.folder) {
            throw new ServiceError(400, 400, "not a folder " + id);
        }
        return n;
    }

    /**
     * An upload's folder: a folder's id, a folder's id followed by a path below it ("__upload/From my phone/"), or a
     * path from the root ("/Holidays/"); the service creates the missing folders of the path.
     */
    private static Node uploadFolder(Account a, String id) {
        String path = id == null ? "" : id;
        Node folder = a.nodes.get("root");
        int cut = path.length();
        for (; cut > 0; cut = path.lastIndexOf('/', cut - 1)) {
            Node n = a.nodes.containsKey(path.substring(0, cut)) ? a.nodes.get(path.substring(0, cut)) : a.nodes.get(path.substring(0, cut) + "/");
            if (n != null && n.folder) {
                folder = n;
                break;
            }
        }
        for (String name : path.substring(Math.max(cut, 0)).split("/")) {
            if (!name.isEmpty()) {
                Node sub = child(a, folder.id, name);
                folder = sub != null && sub.folder ? sub : a.folder(UUID.randomUUID() + "/", name, folder.id);
            }
        }
        return folder;
    }

    private static boolean isUnder(Account a, Node n, String folderId) {
        for (String p = n.parentId; p != null; p = a.nodes.get(p).parentId) {
            if (p.equals(folderId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean inTrash(Account a, Node n) {
        return n.id.equals("__trash") || isUnder(a, n, "__trash");
    }

    /** A folder given by its id or, as the search delete of a folder sends it, by its path from the root ("/Holidays"). */
    private static String folderIdOf(Account a, String folder) {
        for (Node n : a.nodes.values()) {
            if (n.folder && n.parentId != null && path(a, n).equals(folder)) {
                return n.id;
            }
        }
        return folder;
    }

    private static String path(Account a, Node n) {
        return n.parentId == null ? "/" : (n.parentId.equals("root") ? "" : path(a, a.nodes.get(n.parentId))) + "/" + n.name;
    }

    private static long size(Account a, Node folder) {
        long size = folder.data.length;
        for (Node n : children(a, folder.id)) {
            size += n.folder ? size(a, n) : n.data.length;
        }
        return size;
    }

    private static void delete(Account a, Node n, boolean definitively) {
        if (definitively || inTrash(a, n)) {
            for (Node c : children(a, n.id)) {
                delete(a, c, true);
            }
            a.nodes.remove(n.id);
        } else {
            n.trashedFrom = n.parentId;
            n.parentId = "__trash";
        }
    }

    private static void copy(Account a, Node n, String parentId) {
        Node c = new Node();
        c.id = UUID.randomUUID() + (n.folder ? "/" : "");
        c.name = n.name;
        c.folder = n.folder;
        c.parentId = parentId;
        c.data = n.data;
        c.rotation = n.rotation;
        a.nodes.put(c.id, c);
        for (Node child : children(a, n.id)) {
            copy(a, child, c.id);
        }
    }

    private static void sort(List<Node> nodes, String field, String order) {
        Comparator<Node> comparator;
        if (field != null && field.toLowerCase(Locale.ROOT).contains("size")) {
            comparator = Comparator.comparingLong(n -> n.data.length);
        } else if (field != null && (field.toLowerCase(Locale.ROOT).contains("date") || field.toLowerCase(Locale.ROOT).contains("update"))) {
            comparator = Comparator.comparingLong(n -> n.modified);
        } else {
            comparator = Comparator.comparing(n -> n.name.toLowerCase(Locale.ROOT));
        }
        nodes.sort("DESC".equalsIgnoreCase(order) ? comparator.reversed() : comparator);
    }

    private static boolean inUniverse(Node n, String universe) {
        if (universe == null || universe.isEmpty()) {
            return true;
        }
        String type = mediaType(n.name);
        switch (universe) {
            case "image":
                return type.equals("IMAGE");
            case "video":
                return type.equals("VIDEO");
            case "audio":
                return type.equals("AUDIO");
            default:
                return type.equals("DOC");
        }
    }

    private static String mediaType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mime = java.net.URLConnection.guessContentTypeFromName("f." + ext);
        if (mime == null) {
            mime = ext.matches("mp4|mkv|avi|3gp|mov") ? "video/" : ext.matches("mp3|m4a|ogg|flac|wav") ? "audio/" : "";
        }
        return mime.startsWith("image/") ? "IMAGE" : mime.startsWith("video/") ? "VIDEO" : mime.startsWith("audio/") ? "AUDIO" : "DOC";
    }

    private static String rotationName(int angle) {
        switch ((angle + 360) % 360) {
            case 90:
                return "QUATREVINGTDIX";
            case 180:
                return "CENTQUATREVINGT";
            case 270:
                return "MOINSQUATREVINGTDIX";
            default:
                return "ZERO";
        }
    }

    private Upload upload(Account a, Call call) throws ServiceError {
        Upload upload = a.uploads.get(required(call, "objectKey"));
        if (upload == null) {
            throw new ServiceError(404, 1037, "unknown upload id");
        }
        return upload;
    }

    /**
     * /ducs/{transcode|streaming}/{bucket}/{id};format=...?SESSIONID=token: the stored bytes of that content. An image
     * format (a photo, a thumbnail) is made only of an image: for other content the transcoder fails.
     */
    private Node ducsFile(Call call) throws ServiceError {
        String[] segments = call.path.split("/");
        String bucket = segments[segments.length - 2];
        String[] id = segments[segments.length - 1].split(";");
        Account a = accounts.get(bucket);
        if (a == null || call.params.get("SESSIONID") == null) {
            throw new ServiceError(403, 403, "no session");
        }
        Node n = node(a, URLDecoder.decode(id[0], StandardCharsets.UTF_8));
        if (id.length > 1 && id[1].matches("format=(jpe?g|png)") && !isImage(n.data)) {
            throw new ServiceError(415, 415, "no image to make of " + n.name);
        }
        return n;
    }

    private static boolean isImage(byte[] data) {
        try {
            return ImageIO.read(new ByteArrayInputStream(data)) != null;
        } catch (IOException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- I/O helpers

    private static String required(Call call, String name) throws ServiceError {
        String value = call.params.get(name);
        if (value == null) {
            throw new ServiceError(400, 400, "missing parameter " + name);
        }
        return value;
    }

    private static int intParam(Call call, String name, int fallback) {
        try {
            return Integer.parseInt(call.params.get(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A list parameter: a JSON array, or ids separated by commas. */
    private static List<String> list(String value) throws JSONException {
        List<String> items = new ArrayList<>();
        if (value.startsWith("[")) {
            JSONArray array = new JSONArray(value);
            for (int i = 0; i < array.length(); i++) {
                items.add(array.getString(i));
            }
        } else {
            for (String item : value.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }

    private static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.FRANCE).format(new Date(millis));
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static void parseQuery(String query, Map<String, String> params) {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
    }

    /** multipart/form-data: text parts become parameters, every part's bytes are kept by name. */
    private static void parseMultipart(Call call, String contentType) {
        Matcher m = MULTIPART_BOUNDARY.matcher(contentType);
        if (!m.find()) {
            return;
        }
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = call.body;
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0 || headersStart >= body.length) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                byte[] data = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                call.parts.put(name.group(1), data);
                if (!headers.contains("filename=")) {
                    call.params.put(name.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void sendJson(Call call, JSONObject json) throws IOException {
        send(call.exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(Call call, String type, String text) throws IOException {
        send(call.exchange, 200, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(Call call, Node n) throws IOException {
        send(call.exchange, 200, "application/octet-stream", n.data);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }
}
