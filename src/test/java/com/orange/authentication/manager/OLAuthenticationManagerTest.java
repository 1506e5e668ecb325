/*
 * Drives the shared OLAuthenticationManager singleton through three sign-on modes and checks both
 * the final state reported to a listener and the identities the manager stores. Each test goes
 * through authenticate, which sets the platform, registers a WaitListener, initializes, blocks
 * until READY or FAILURE, and then shuts the manager down. storedIdentity then reads what the
 * manager kept. setUp installs UssoStandIn, starts StubHost, loads the test account from a
 * properties file and deletes every stored identity, so each test starts with none. tearDown shuts
 * the manager down again.
 */
package com.orange.authentication.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
 * Sign-on through OLAuthenticationManager as SessionManager drives it (platform, listener, initialize,
 * wait for READY or FAILURE, shutdown, then the stored identities), against the Usso stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OLAuthenticationManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The manager is one instance shared by all tests, which is why setUp clears its identities
     * and tearDown shuts it down.
     */
    private final OLAuthenticationManager manager = OLAuthenticationManager.getInstance();
    private final Properties account = new Properties();

    /** Waits, as SessionManager's AuthWaitListener does, for READY or FAILURE. */
    private static final class WaitListener implements OLAuthenticationListener {
        /**
         * Counted down on the first READY or FAILURE. A later final transition still overwrites
         * state and exception, but the latch stays at zero.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * These fields are volatile so the test thread sees values written by whichever thread
         * calls stateChanged.
         */
        volatile OLAuthenticationState state;
        volatile OLStateChangedException exception;

        @Override
        public void stateChanged(OLAuthenticationState from, OLAuthenticationState to, OLStateChangedException olException) {
            // Intermediate states are ignored, so the latch only opens on a final outcome.
            if (to == OLAuthenticationState.READY || to == OLAuthenticationState.FAILURE) {
                state = to;
                exception = olException;
                done.countDown();
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        UssoStandIn.install();
        StubHost.start();
        try (InputStream in = new FileInputStream("stubs/standin/usso-account.properties")) {
            account.load(in);
        }
        // Clearing identities makes storedIdentity's single-identity check, and the zero count
        // after a wrong password, depend only on the current test.
        manager.deleteAllIdentities(context);
    }

    @After
    public void tearDown() {
        // This runs even when authenticate fails its await assertion before reaching its own
        // shutdown.
        manager.shutdown();
    }

    private WaitListener authenticate(OLAuthenticationParameters parameters) throws InterruptedException {
        WaitListener listener = new WaitListener();
        manager.setPlatform(OLUssoPlatformType.PROD_OFR_PLATFORM);
        // The listener is added before initialize, so a transition fired during initialize is not
        // missed.
        manager.addListener(listener);
        manager.initialize(context, parameters);
        // await returns false after 60 seconds without a final state, which fails the test instead
        // of hanging it.
        assertTrue("no READY or FAILURE", listener.done.await(60, TimeUnit.SECONDS));
        manager.removeListener(listener);
        manager.shutdown();
        return listener;
    }

    private OLUssoCookieIdentity storedIdentity() {
        List<OLUssoCookieIdentity> identities = manager.getAllValidIdentities(context, OLUssoCookieIdentity.class);
        // Exactly one valid identity must exist. Because setUp deleted all earlier ones, it can
        // only come from this test's sign-on.
        assertEquals(1, identities.size());
        return identities.get(0);
    }

    @Test
    public void loginPasswordGivesIdentityWithWassupCookie() throws Exception {
        WaitListener listener = authenticate(new OLUssoCookieWithEmailPasswordParameters(
                account.getProperty("ulo"), account.getProperty("password"), true, "service"));

        // The exception is passed as the message, so a failed sign-on shows its cause in the
        // assertion.
        assertEquals(String.valueOf(listener.exception), OLAuthenticationState.READY, listener.state);
        OLUssoCookieIdentity identity = storedIdentity();
        assertEquals(account.getProperty("uid"), identity.getUserId());
        assertEquals(OLIdentityOrigin.LOGIN_PASSWORD, identity.getOrigin());
        assertEquals(OLUssoIdentityType.MERGED, identity.getUserIdentityType());
        assertEquals("wassup", identity.getCookie().getName());
        assertEquals(".portal-local.example", identity.getCookie().getDomain());
        assertTrue(identity.getDecodedWassupCookie().contains("x_wassup_valid_date="));
    }

    @Test
    public void wrongPasswordFailsWithTheServerAnswer() throws Exception {
        WaitListener listener = authenticate(new OLUssoCookieWithMsisdnPasswordParameters(
                account.getProperty("msisdn"), "wrong-" + account.getProperty("password"), true, "service"));

        assertEquals(OLAuthenticationState.FAILURE, listener.state);
        assertTrue(listener.exception instanceof OLUssoCookieHttpException);
        // The server rejects the credentials with HTTP 403. The exception message carries the
        // error code from the response body as XML.
        assertEquals(403, ((OLUssoCookieHttpException) listener.exception).getStatusCode());
        assertTrue(listener.exception.getMessage().contains("<error><code>" + UssoStandIn.ERROR_WRONG_CREDENTIALS + "</code>"));
        // A failed sign-on leaves no stored identity.
        assertEquals(0, manager.getAllValidIdentities(context, OLUssoCookieIdentity.class).size());
    }

    @Test
    public void mobileImplicitGivesIdentityWithMsisdn() throws Exception {
        // Mobile implicit sign-on is given no login or password, yet the identity it yields must
        // carry the account's msisdn.
        WaitListener listener = authenticate(new OLUssoCookieMobileImplicitParameters("service", true));

        assertEquals(String.valueOf(listener.exception), OLAuthenticationState.READY, listener.state);
        OLUssoCookieIdentity identity = storedIdentity();
        assertEquals(OLIdentityOrigin.MOBILE_IMPLICIT, identity.getOrigin());
        assertEquals(account.getProperty("msisdn"), identity.getMsisdn());
    }
}
