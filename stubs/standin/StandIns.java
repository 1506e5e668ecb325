package standin;

import java.io.IOException;

/**
 * Starts every stand-in server once per JVM: the stand-in host (80/443) with the sign-on, crash reporting and
 * sync services on it, and the cloud service on the port of the app's settings (8080), with the LibVLC download host
 * under /vlc.
 * Its main runs them until stopped: `mvn -B -q compile exec:java -Dexec.mainClass=standin.StandIns -Dexec.classpathScope=compile`.
 */
public final class StandIns {

    private static MediationStandIn mediation;
    private static AppGardenStandIn appGarden;
    private static SyndaStandIn synda;
    private static VlcLibraryStandIn vlcLibrary;

    private StandIns() {
    }

    public static synchronized void start() throws IOException {
        if (mediation != null) {
            return;
        }
        UssoStandIn.install();
        appGarden = AppGardenStandIn.start();
        synda = SyndaStandIn.start();
        StubHost.start();
        mediation = MediationStandIn.start(Integer.getInteger("mediation.port", 8080), UssoStandIn::accountOfCookie);
        vlcLibrary = VlcLibraryStandIn.start(mediation);
    }

    public static MediationStandIn mediation() {
        return mediation;
    }

    public static AppGardenStandIn appGarden() {
        return appGarden;
    }

    public static SyndaStandIn synda() {
        return synda;
    }

    public static VlcLibraryStandIn vlcLibrary() {
        return vlcLibrary;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-ins running: cloud service on http://localhost:8080/, sign-on, crash reporting and sync on"
                + " ports 80/443 of this machine (host names in stubs/hosts)");
        Thread.currentThread().join();
    }
}
