package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in host for the outside servers the code names: one HTTP and one HTTPS listener on this machine's
 * loopback address, which hand each request to the stand-in registered for its Host header. The fixed host
 * names reach it through the JVM hosts file stubs/hosts (-Djdk.net.hosts.file); HTTPS uses the key store the
 * build writes to target/stub-tls (see pom.xml), trusted through -Djavax.net.ssl.trustStore.
 * Ports: system properties stub.http.port (default 80) and stub.https.port (default 443).
 */
public final class StubHost {

    private static final Map<String, HttpHandler> HANDLERS = new ConcurrentHashMap<>();
    private static HttpServer http;
    private static HttpsServer https;

    private StubHost() {
    }

    /** Serves requests whose Host header names this host (any port). */
    public static void register(String host, HttpHandler handler) {
        HANDLERS.put(host.toLowerCase(Locale.ROOT), handler);
    }

    /** Starts both listeners once per JVM. */
    public static synchronized void start() throws IOException {
        if (http != null) {
            return;
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer plain = HttpServer.create(new InetSocketAddress(loopback, Integer.getInteger("stub.http.port", 80)), 50);
        plain.createContext("/", StubHost::dispatch);
        plain.setExecutor(Executors.newCachedThreadPool(daemon()));
        HttpsServer secure = HttpsServer.create(new InetSocketAddress(loopback, Integer.getInteger("stub.https.port", 443)), 50);
        secure.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        secure.createContext("/", StubHost::dispatch);
        secure.setExecutor(Executors.newCachedThreadPool(daemon()));
        plain.start();
        secure.start();
        http = plain;
        https = secure;
    }

    private static java.util.concurrent.ThreadFactory daemon() {
        return r -> {
            Thread t = new Thread(r, "stub-host");
            t.setDaemon(true);
            return t;
        };
    }

    private static SSLContext tlsContext() throws IOException {
        String path = System.getProperty("stub.keystore", "target/stub-tls/keystore.p12");
        char[] password = System.getProperty("stub.keystore.password", "standin").toCharArray();
        try (InputStream in = new FileInputStream(path)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("stand-in key store " + path, e);
        }
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        HttpHandler handler = HANDLERS.get(host);
        try {
            if (handler == null) {
                byte[] body = ("no stand-in for host " + host).getBytes("UTF-8");
                exchange.sendResponseHeaders(404, body.length);
                exchange.getResponseBody().write(body);
            } else {
                handler.handle(exchange);
            }
        } finally {
            exchange.close();
        }
    }
}
