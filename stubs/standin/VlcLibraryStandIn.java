package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the host of the native LibVLC library downloads (the app's vlcUrl, on the cloud service stand-in's
 * port under /vlc): GET /vlc/{version}/plateform.properties maps each CPU ABI name to the name of its zip, and
 * GET /vlc/{version}/{zip name} answers a zip that it builds of the files VlcLibraryManager.loadNativeLibraries
 * loads (libVlc/*.so). The native player engine is not rebuilt: each of these files is a plain text placeholder,
 * which System.load refuses (the app reports that as a LibraryException).
 * While held (see {@link #hold}), a zip answer stops after its first half until {@link #release}, so that a
 * download can be caught in progress.
 */
public final class VlcLibraryStandIn implements HttpHandler {

    private static final String[] ABIS = {"armeabi", "armeabi-v7a", "arm64-v8a", "x86", "x86_64", "mips"};
    private static final String[] LIBRARIES = {"libcompat.7.so", "libanw.10.so", "libanw.13.so", "libanw.14.so",
            "libanw.18.so", "libanw.21.so", "libiomx.10.so", "libiomx.13.so", "libiomx.14.so", "libiomx.18.so",
            "libiomx.19.so", "libvlc.so", "libvlcjni.so"};

    private volatile CountDownLatch gate;

    /** Serves the library host's path on the cloud service stand-in's port. */
    public static VlcLibraryStandIn start(MediationStandIn mediation) {
        VlcLibraryStandIn standIn = new VlcLibraryStandIn();
        mediation.serve("/vlc/", standIn);
        return standIn;
    }

    /** From now on, each zip answer waits after its first half until {@link #release}. */
    public void hold() {
        gate = new CountDownLatch(1);
    }

    /** Lets the held zip answers finish, and the next ones go whole. */
    public void release() {
        CountDownLatch held = gate;
        gate = null;
        if (held != null) {
            held.countDown();
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> zips = new LinkedHashMap<>();
            for (String abi : ABIS) {
                zips.put(abi, "libVlc-" + abi + ".zip");
            }
            if (name.equals("plateform.properties")) {
                StringBuilder properties = new StringBuilder();
                zips.forEach((abi, zip) -> properties.append(abi).append('=').append(zip).append('\n'));
                send(exchange, properties.toString().getBytes(StandardCharsets.ISO_8859_1), null);
            } else if (zips.containsValue(name)) {
                send(exchange, zip(), gate);
            } else {
                byte[] body = ("no library " + path).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(404, body.length);
                exchange.getResponseBody().write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private static byte[] zip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String library : LIBRARIES) {
                zip.putNextEntry(new ZipEntry("libVlc/" + library));
                zip.write(("placeholder for " + library + ": the native LibVLC engine is not rebuilt\n")
                        .getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, byte[] body, CountDownLatch held) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        int first = held == null ? body.length : body.length / 2;
        out.write(body, 0, first);
        out.flush();
        if (held != null) {
            try {
                held.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        out.write(body, first, body.length - first);
    }
}
