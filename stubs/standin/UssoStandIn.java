package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the sign-on service (Usso) that com.orange.authentication.manager talks to: it holds one
 * account, read from stubs/standin/usso-account.properties (system property usso.account to use another
 * file), and answers on the hosts of every UssoPlatform platform (see stubs/hosts):
 * <ul>
 * <li>POST .../WT/userinfo/: with wt-login/wt-pwd, the account's email or msisdn and its password; with a
 * wassup cookie it issued and that is still valid; with neither, an implicit request (the line or box of
 * this machine belongs to the account). The answer is the wassup cookie (Set-Cookie, on the host's parent
 * domain) and the identity as {@code <response><uid value="..."/>...</response>}; a refusal is a 403 with
 * {@code <response><error><code>...</code><message>...</message></error></response>}.</li>
 * <li>POST .../otp/bin/otp.cgi/ (msisdn): makes a code for the account's msisdn and prints it, in place of
 * the SMS; .../otp/bin/otp.cgi/Verify/ (msisdn, code) answers the identity and its cookie ("cooses") in
 * JSON. The request signatures are not checked: the stand-in has no shared key.</li>
 * </ul>
 * The cookie value is the hex form of "uid=...&amp;x_wassup_valid_date=yyyyMMddHHmmss": 30 days when a long
 * term cookie is asked for (wt-ltc=1), else 2 hours.
 */
public final class UssoStandIn implements HttpHandler {

    /** Refusal code for a wrong login or password */
    public static final String ERROR_WRONG_CREDENTIALS = "1001";
    /** Refusal code for a login with the account's temporary password, which must be changed on the given page */
    public static final String ERROR_TEMPORARY_PASSWORD = "1010";
    /** Refusal code for a wassup cookie that is not valid */
    public static final String ERROR_INVALID_COOKIE = "1002";

    private static final String[] HOSTS = {
            "sso.portal-local.example", "sso.portal-global.example", "sso-f.portal-local.example",
            "tb1n.portal-local.example", "tb1n.portal-global.example",
            "tb2n1.portal-local.example", "tb2n1.portal-global.example",
            "ssl-tb2n1.portal-local.example", "ssl-tb2n1.portal-global.example",
            "eui.portal-local.example", "eui-rec.portal-local.example", "eui-natnext.portal-local.example"};
    private static final String[] IDENTITY_FIELDS = {
            "uid", "uit", "ufn", "uln", "dsn", "ulo", "msisdn", "mco", "lang", "spr", "usc", "uidpm", "ucs", "uip"};
    private static final long HOUR = 3600L * 1000L;

    private static UssoStandIn installed;

    private final Properties account;
    /** Codes sent by "SMS", by msisdn */
    private final Map<String, String> otps = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private UssoStandIn(Properties account) {
        this.account = account;
    }

    /** Registers the stand-in on the Usso hosts of StubHost. */
    public static void install() throws IOException {
        Properties account = new Properties();
        String path = System.getProperty("usso.account", "stubs/standin/usso-account.properties");
        try (InputStream in = new FileInputStream(path)) {
            account.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        UssoStandIn standIn = new UssoStandIn(account);
        installed = standIn;
        for (String host : HOSTS) {
            StubHost.register(host, standIn);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = readForm(exchange);
        if (path.endsWith("/WT/userinfo/")) {
            userInfo(exchange, form);
        } else if (path.endsWith("/otp/bin/otp.cgi/")) {
            sendOtp(exchange, form);
        } else if (path.endsWith("/otp/bin/otp.cgi/Verify/")) {
            verifyOtp(exchange, form);
        } else {
            send(exchange, 404, "text/plain", "unknown Usso path " + path);
        }
    }

    private void userInfo(HttpExchange exchange, Map<String, String> form) throws IOException {
        String login = form.get("wt-login");
        if (login != null) {
            boolean knownLogin = login.equalsIgnoreCase(account.getProperty("ulo")) || login.equals(account.getProperty("msisdn"));
            if (knownLogin && form.getOrDefault("wt-pwd", "").equals(account.getProperty("temporaryPassword"))) {
                String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
                send(exchange, 403, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><error><code>"
                        + ERROR_TEMPORARY_PASSWORD + "</code><message>Temporary password to change</message><lostlocation>https://"
                        + host + "/password/change</lostlocation></error></response>");
                return;
            }
            if (!knownLogin || !account.getProperty("password").equals(form.get("wt-pwd"))) {
                refuse(exchange, ERROR_WRONG_CREDENTIALS, "Wrong login or password");
                return;
            }
        } else {
            String cookie = requestCookie(exchange, "wassup");
            if (cookie != null && !isValidCookie(cookie)) {
                refuse(exchange, ERROR_INVALID_COOKIE, "Invalid cookie");
                return;
            }
        }
        Date expiry = new Date(System.currentTimeMillis() + ("1".equals(form.get("wt-ltc")) ? 30 * 24 * HOUR : 2 * HOUR));
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        exchange.getResponseHeaders().add("Set-Cookie", "wassup=" + newCookie(expiry) + "; Domain=" + host.substring(host.indexOf('.'))
                + "; Path=/; Expires=" + httpDate("EEE, dd-MMM-yyyy HH:mm:ss zzz", expiry));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
        for (String field : IDENTITY_FIELDS) {
            xml.append('<').append(field).append(" value=\"").append(escape(account.getProperty(field, "UNAVAILABLE"))).append("\"/>");
        }
        send(exchange, 200, "text/xml; charset=UTF-8", xml.append("</response>").toString());
    }

    private void sendOtp(HttpExchange exchange, Map<String, String> form) throws IOException {
        String msisdn = form.getOrDefault("msisdn", "");
        if (msisdn.isEmpty()) {
            sendJson(exchange, "{\"status\":0,\"error\":\"ERR_MISSING_MSISDN\"}");
        } else if (!msisdn.equals(account.getProperty("msisdn"))) {
            sendJson(exchange, "{\"status\":0,\"error\":\"ERR_UNKNOWN_MSISDN\"}");
        } else {
            String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
            otps.put(msisdn, code);
            System.out.println("UssoStandIn: SMS to " + msisdn + ": code " + code);
            sendJson(exchange, "{\"status\":1}");
        }
    }

    private void verifyOtp(HttpExchange exchange, Map<String, String> form) throws IOException {
        String msisdn = form.getOrDefault("msisdn", "");
        String code = form.get("code");
        if (!msisdn.equals(account.getProperty("msisdn"))) {
            sendJson(exchange, "{\"status\":0,\"error\":\"" + (msisdn.isEmpty() ? "ERR_MISSING_MSISDN" : "ERR_UNKNOWN_MSISDN") + "\"}");
        } else if (code == null || code.isEmpty()) {
            sendJson(exchange, "{\"status\":0,\"error\":\"ERR_MISSING_CODE\"}");
        } else if (!code.equals(otps.get(msisdn))) {
            sendJson(exchange, "{\"status\":0,\"error\":\"ERR_INVALID_CODE\"}");
        } else {
            otps.remove(msisdn);
            Date expiry = new Date(System.currentTimeMillis() + 2 * HOUR);
            StringBuilder json = new StringBuilder("{\"status\":1");
            for (String field : IDENTITY_FIELDS) {
                json.append(",\"").append(field).append("\":\"").append(jsonEscape(account.getProperty(field, "UNAVAILABLE"))).append('"');
            }
            json.append(",\"cooses\":\"").append(newCookie(expiry)).append(";expires=").append(httpDate("EEE, dd MMM yyyy HH:mm:ss zzz", expiry)).append("\"}");
            sendJson(exchange, json.toString());
        }
    }

    private String newCookie(Date expiry) {
        String text = "uid=" + account.getProperty("uid") + "&x_wassup_valid_date=" + validDate().format(expiry);
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format(Locale.ROOT, "%02X", b));
        }
        return hex.toString();
    }

    /** The uid of the account a valid wassup cookie of the installed stand-in belongs to, else null. */
    public static String accountOfCookie(String cookie) {
        UssoStandIn standIn = installed;
        return standIn != null && standIn.isValidCookie(cookie) ? standIn.account.getProperty("uid") : null;
    }

    /** A cookie this stand-in issued for its account and that has not expired. */
    private boolean isValidCookie(String cookie) {
        try {
            byte[] bytes = new byte[cookie.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(cookie.substring(2 * i, 2 * i + 2), 16);
            }
            Map<String, String> values = parsePairs(new String(bytes, StandardCharsets.UTF_8));
            return account.getProperty("uid").equals(values.get("uid"))
                    && validDate().parse(values.get("x_wassup_valid_date")).after(new Date());
        } catch (Exception e) {
            return false;
        }
    }

    private static SimpleDateFormat validDate() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    /** Set-Cookie takes the Netscape form (dd-MMM-yyyy), the OTP answer the RFC 1123 one. */
    private static String httpDate(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    private static String requestCookie(HttpExchange exchange, String name) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String pair : header.split(";")) {
                String[] parts = pair.trim().split("=", 2);
                if (parts.length == 2 && parts[0].equals(name)) {
                    return parts[1];
                }
            }
        }
        return null;
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        return parsePairs(body.toString(StandardCharsets.UTF_8));
    }

    private static Map<String, String> parsePairs(String text) {
        Map<String, String> pairs = new HashMap<>();
        for (String pair : text.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                pairs.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return pairs;
    }

    private static void refuse(HttpExchange exchange, String code, String message) throws IOException {
        send(exchange, 403, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><error><code>" + code
                + "</code><message>" + escape(message) + "</message></error></response>");
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=UTF-8", json);
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static String jsonEscape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
