/*
 * Manages the user's session for the app: it gets an authentication cookie from the
 * OLAuthenticationManager SDK, tracks whether a user is logged in, and tears the session down on
 * logout. The two cookie requests register a listener, start the SDK and block for up to 60
 * seconds on a Condition until the listener signals. The listener reads and writes authState and
 * lastResponse on this instance. Logout runs in the main process only; other processes broadcast a
 * request for it. Login flags, user ids, login history and migration status are kept through
 * PreferencesManager, which reads the same keys back in the check methods.
 */
package com.orange.fr.cloudorange.common.support;

import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.orange.authentication.manager.OLAuthenticationManager;
import com.orange.authentication.manager.OLAuthenticationState;
import com.orange.authentication.manager.OLAuthenticationTools;
import com.orange.authentication.manager.OLIdentityOrigin;
import com.orange.authentication.manager.OLUssoCookieIdentity;
import com.orange.authentication.manager.OLUssoCookieMobileImplicitParameters;
import com.orange.authentication.manager.OLUssoCookieWithEmailPasswordParameters;
import com.orange.authentication.manager.OLUssoCookieWithLoginPasswordParameters;
import com.orange.authentication.manager.OLUssoCookieWithMsisdnPasswordParameters;
import com.orange.authentication.manager.OLUssoPlatformType;
import com.orange.authentication.manager.UssoPlatform;
import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.h.exception.MediationBaseException;
import com.orange.fr.cloudorange.common.h.param.IdQueryParams;
import com.orange.fr.cloudorange.common.api.request.GetContextRequest;
import com.orange.fr.cloudorange.common.api.request.InitMobileLightRequest;
import com.orange.fr.cloudorange.common.api.request.RefreshMobileRequest;
import com.orange.fr.cloudorange.common.api.request.SubscribeUserToMyCoMediation;
import com.orange.fr.cloudorange.common.dto.AccountInfo;
import com.orange.fr.cloudorange.common.dto.FileSource;
import com.orange.fr.cloudorange.common.dto.HubInfosDto;
import com.orange.fr.cloudorange.common.dto.MigrationSettings;
import com.orange.fr.cloudorange.common.dto.SubscribeUser;
import com.orange.fr.cloudorange.common.exceptions.IllegalParameterException;
import com.orange.fr.cloudorange.common.model.ConnectionMedium;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.RedirectError;
import com.orange.fr.cloudorange.common.model.SearchScope;
import com.orange.fr.cloudorange.common.model.SessionEvent;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.services.manager.AudioServiceManager;
import com.orange.fr.cloudorange.common.services.manager.CacheUpdaterServiceManager;
import com.orange.fr.cloudorange.common.services.manager.FileTransferServiceManager;
import com.orange.fr.cloudorange.common.services.manager.SyncServiceManager;
import com.orange.fr.cloudorange.common.services.sync.engine.CalendarSyncManager;
import com.orange.fr.cloudorange.common.services.sync.engine.ContactSyncManager;
import com.orange.fr.cloudorange.common.services.sync.engine.SmsSyncController;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.DebugUtils;
import com.orange.fr.cloudorange.common.utilities.ProcessUtils;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Process-wide singleton reached through getInstance(). Its state is split between the SDK's
 * stored identities (cookie, display name, MSISDN) and shared preferences (logged flag, login,
 * remember-me, history).
 */
public class SessionManager {
    final static AppLogger log = AppLogger.forClass(SessionManager.class);
    /**
     * singleton instance of SessionManager
     */
    private static SessionManager instance = null;

    /**
     * Set to UNINITIALIZED before each cookie request and compared with READY after the wait.
     * AuthWaitListener is given this instance, so the final value comes from the authentication
     * callbacks.
     */
    OLAuthenticationState authState;
    /**
     * Guards the main-process logout against re-entry while the cleanup sequence runs. It is reset
     * before any redirect is started.
     */
    private boolean logoutInProgress = false;
    /**
     * Parsed error map of the last failed request, for example {"code"="1010",
     * "lostlocation"=...}. It is cleared before each request so a stale error cannot decide the
     * next result.
     */
    Map<String,String> lastResponse = null;
    public Context context = null;
    /**
     * Service name read from resources once in the constructor and passed to every USSO
     * credentials object.
     */
    private final String serviceName;

    /**
     * Static and public; it is filled only when the identity origin is MOBILE_IMPLICIT. A leading
     * "33" becomes "0", so a value starting "336…" is stored as "06…".
     */
    public static String msisdn = null;


    /**
     * Preferences class
     */
    public PreferencesManager preferences = null;

    /**
     * indicates if process is main
     */
    private boolean isInMainProcess;

    /**
     * Singleton constructor
     */
    private SessionManager(Context context) {
        this.context = context;
        serviceName = MyCo.getAppContext().getString(R.string.wassupServiceName);
        preferences = PreferencesManager.getInstance();
        // Decides in logout() whether the cleanup runs here or is broadcast to the main
        // application process.
        isInMainProcess = ProcessUtils.isMainProcess(context);
    }

    /**
     * Retrieves unique instance of SessionManager
     *
     * @return Instance of SessionManager
     */
    public static synchronized SessionManager getInstance() {
        // Lazy creation inside a synchronized method, so concurrent first calls build a single
        // instance. The certificate setup below runs only on that first call.
        if (instance == null) {
            instance = new SessionManager(MyCo.getAppContext());
            // If trustSSLCertificates is true we apply an sslsocketfactory backed by the platform's default trust store
            boolean trustAllCerts = Boolean.getBoolean(String.valueOf(R.string.trustSSLCertificates));

            // Boolean.getBoolean is true only when a JVM system property of that name holds "true"
            // (case-insensitive); the name used is the resource id turned into text.
            if (trustAllCerts) {
                trustAllCertificates();
            }
            else {
                log.info("[getInstance] Current env : prod, do not trust all certificats");
            }
        }

        return instance;
    }

    /**
     * Only the logged flag is set here; login details are written by saveCurrentUser, which ends
     * by calling this method.
     */
    public void onLogin() {
        log.info("userHasLogged", "User has logged !");
        // Update preferences
        PreferencesManager.PreferencesEditor editor = preferences.edit();
        editor.putBoolean(PreferenceKey.UserIsLogged, true);
        editor.commit();
    }

    private void onLogout() {
        log.info("userHasLogged", "User has logged out !");
        // Update preferences
        PreferencesManager.PreferencesEditor editor = preferences.edit();
        editor.putBoolean(PreferenceKey.UserIsLogged, false);
        editor.commit();
    }

    /**
     * Reads the persisted flag, so the answer survives restarts and is the same in every process
     * that shares these preferences; the default is false.
     */
    public boolean isUserLogged() {
        return preferences.getBoolean(PreferenceKey.UserIsLogged, false);
    }

    /**
     * @param cause {@link com.orange.fr.cloudorange.common.model.RedirectError}
     */
    public void logout(RedirectError cause) {
        // A call made while already logged out still goes through when the cause is redirectable,
        // so the redirect activity is opened. Non-redirectable causes stop here.
        if(!isUserLogged()) {
            if(!cause.redirectable) {
                // If user is already logout => nothing to do
                log.error("logout", "User is already logged out (cause : " + cause + ")");
                return;
            }
        }

        log.info("logout", "Logout : cause=" + cause + ", isInMainProcess = "+ isInMainProcess);

        // Service processes do no cleanup themselves; they send the cause's enum name in a
        // broadcast so the main process can run this same method.
        if (!isInMainProcess) {
            // Send Logout Intent to MainActivity !
            log.info("logout", "We are in service process : send logout intent to main application");
            Intent intentLogout = new Intent("myco.orange.REQUEST_LOGOUT");
            intentLogout.putExtra("cause", cause.name());
            context.sendBroadcast(intentLogout);
        }
        else {
            log.info("logout", "We are in main application process : do logout");

        // If lougout process stuff is already in progress => nothing to do
            if(logoutInProgress) {
                log.error("logout", "Logout in progress (cause : " + cause + ")");
                return;
            }


            // The flag is set before any cleanup, so a nested logout() triggered by the services
            // or managers below returns at the guard.
            logoutInProgress = true;

            // Display message & leave application if it is a Wassup error
            if(cause == RedirectError.WassupCookieError || cause == RedirectError.MediationSessionError) {
                // For these two causes the session is left as it is: the popup is shown with no
                // activity, the flag is cleared and nothing is deleted.
                PopupManager.getInstance().showPopup((BaseActivity)null, PopupManager.PopupType.WASSUP_ERROR);
                logoutInProgress = false;
                return;
            }


            // Remove the wassupCookie
            String WassupCookie = getWassupCookie();
            // The cookie is read first because it comes from the current identity, which
            // clearIdentity deletes next. LogoutTask then runs on its own thread with the saved
            // value, so the UI thread does not wait for it.
            clearIdentity();
            if (WassupCookie != null)
                new Thread(new LogoutTask(this, WassupCookie)).start();

            // Cached storage paths belong to the old user and must be rebuilt after the next
            // login.
            StorageUtils.clearBasePathCache();

            // Clear ActionStack
            ActionStackManager.getInstance().clearAll();

            // Stop all sync from the UI process
            AsyncTaskManager.getInstance().cancelAllTasks();
            // Music is stopped before the services get logout, while the audio service is still in
            // a logged-in state.
            AudioServiceManager.clearConnection().stopMusic();
            // Send logout to all services processes
            CacheUpdaterServiceManager.clearConnection().logout();
            // Each service manager is told to log out. Sync setup is then reset and transfers are
            // stopped further down, before preferences are cleared.
            SyncServiceManager.clearConnection().logout();
            AudioServiceManager.clearConnection().logout();
            FileTransferServiceManager.clearConnection().logout();

            // Reset sync state (add, modify, delete, restore, backup)
            // But do not erase last sync time
            CalendarSyncManager.getInstance().resetSetup();
            // Resets only the setup state of each sync engine; the comment above notes that the
            // last sync time is kept.
            ContactSyncManager.getInstance().resetSetup();
            SmsSyncController.getInstance().resetSetup();

            // Reset Sync (init modules and urlServer)
            SyncServiceManager.clearConnection().resetSdk();

            // Stop download/upload & Sync
            FileTransferServiceManager.clearConnection().stopDownload(SearchScope.All);
            // SearchScope.All stops every pending download and upload; FileTransferManager then
            // stops its media threads in this process.
            FileTransferServiceManager.clearConnection().stopUpload(SearchScope.All);
            FileTransferManager.getInstance().stopMediaThreads();
            SyncServiceManager.clearConnection().stopSynchro(SyncScope.Global, true, true);

            // Clear data in shared preferences not useful to be restored on next login
            clearPreferencesOnLogout();

            // Clear internal cache
            FileUrlResolver.getInstance().clear();

            // Refresh caches
            CacheUpdaterServiceManager.clearConnection().createConnection();

            // Removes WebView cookies too, so no web page keeps the old user's session.
            deleteCookies();

            // Clear all selections
            SelectionManager.getInstance().clearSelection();

            // Tracking user type, storage type and comScore id are reset so the next user is not
            // counted as the old one.
            TrackingManager.getInstance().resetUserType();
            TrackingManager.getInstance().resetStorageType();
            TrackingManager.getInstance().resetComScoreId();

            // Runs after clearPreferencesOnLogout, so the logged flag ends up false whatever the
            // restore step wrote back.
            onLogout();

            logoutInProgress = false;

            // Restart application on the required activity
            if (cause.redirectTarget != null) {
                // The cause's redirectTarget is the activity class to open. All activities are
                // closed first, and FLAG_ACTIVITY_NEW_TASK is needed because the app context
                // starts it.
                Intent activityIntent = new Intent(context, cause.redirectTarget);
                log.info("logout", "Logout cause is '" + cause + "' => new activity : " + cause.redirectTarget.getName());
                BaseActivity.closeAllActivities(false);
                activityIntent.putExtra("cause", cause.name());
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(activityIntent);
            } else {
                log.info("logout", "Logout cause is '" + cause + "' => don't open new activity");
            }
        }
    }

    /**
     * Check if user came from implicit authentication
     *
     * @return true if user logged in with implicit authentication, false otherwise
     */

    public boolean isImplicitLogin() {
        // Derived from the IsImplicitLogin preference written by saveCurrentUser, so it reflects
        // the last saved login, not the live identity.
        return getLoginType() == UserJourneyManager.AuthOrigin.IMPLICIT;
    }

    /**
     * Clear sharedPreferences, and restore preferences to be kept on login.
     */
    public void clearPreferencesOnLogin() {
        log.info("clearAndUpdateSharedPreferencesOnLogin", "Clear sharedPreferences");
        // Values to keep must be saved before the clear below. They are then written into the same
        // editor, so the clear and the restore land in one commit.
        PreferencesManager.getInstance().savePreferencesOnClear(SessionEvent.Login);

        // Clear
        PreferencesManager.PreferencesEditor editor = preferences.edit();
        editor.clear();

        // Restore
        PreferencesManager.getInstance().restorePreferencesOnClear(editor);

        // Update preferences
        editor.commit();
    }

    /**
     * Clear sharedPreferences, and restore preferences to be kept on logout.
     */
    private void clearPreferencesOnLogout() {
        // Same save, clear, restore and commit order as the login variant, but the kept set is
        // chosen by SessionEvent.Logout.
        log.info("clearAndUpdateSharedPreferencesOnLogout", "Clear sharedPreferences");
        PreferencesManager.getInstance().savePreferencesOnClear(SessionEvent.Logout);

        // Clear
        PreferencesManager.PreferencesEditor editor = preferences.edit();
        editor.clear();

        // Restore
        PreferencesManager.getInstance().restorePreferencesOnClear(editor);

        // Update preferences
        editor.commit();
    }

    /**
     * Persists the login and flags in one commit, then resets cached storage paths here and in the
     * cache, audio and transfer services so they are rebuilt for this user, then marks the user
     * logged in.
     */
    public void saveCurrentUser(String id, boolean rememberMe, boolean implicit) {
        log.debug("saveCurrentUser", "Save user informations (login=" + id + ", rememberMe=" + rememberMe + ")");
        // Save in preferences
        PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();
        editor.putBoolean(PreferenceKey.RememberMe, rememberMe);
        editor.putString(PreferenceKey.UserLogin, id);
        // UserLoginPrevious gets the same id; hasUserChanged compares future logins against it.
        editor.putString(PreferenceKey.UserLoginPrevious, id);
        editor.putBoolean(PreferenceKey.IsImplicitLogin, implicit);
        editor.commit();
        log.debug("saveCurrentUser","Raz static path");
        StorageUtils.clearBasePathCache();
        // Clear services static path
        CacheUpdaterServiceManager.clearConnection().resetStaticPath();
        AudioServiceManager.clearConnection().resetStaticPath();
        FileTransferServiceManager.clearConnection().resetStaticPath();
        onLogin();
    }

    /**
     * Parses an XML error body into a map. Only a single <error> element whose first child node is
     * <code> yields entries: "code", plus "lostlocation" when the code is 1010. Other shapes give
     * an empty map, and any parse or runtime failure gives null.
     */
    final Map<String,String> parseErrorResponse(String answer) {
        Map<String,String> returnValue = new HashMap<String,String>();
        // Find error codes
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // Do not expand entities from the server response
            docBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();


            //We remove all characters before XML header (invalid XML if exists)
            Pattern pattern = Pattern.compile("^(.*?)<\\?xml.*?$");
            // Without DOTALL or MULTILINE the pattern matches only when the answer is one line. In
            // "abc<?xml …?><error>…" group 1 is "abc", and it is removed below so the parser
            // starts at the declaration.
            Matcher matcher = pattern.matcher(answer);
            if (matcher.find())
                answer = answer.replaceFirst(matcher.group(1), "");

            log.info("checkTemporaryPassword", "Reponse transformed : \n" + answer);
            Document doc = null;
            // getBytes() uses the platform default charset for the bytes the parser reads.
            doc = docBuilder.parse(new ByteArrayInputStream(answer.getBytes()));
            Element root = doc.getDocumentElement();
            NodeList list = root.getElementsByTagName("error");

            if (list != null) {
                // Responses with no or several <error> elements leave the map empty.
                if (list.getLength() == 1) {
                    Node firstChild = list.item(0);
                    if (firstChild != null) {
                        Node errorFirstChild = firstChild.getFirstChild();
                        if (errorFirstChild != null) {
                            // retrieve tag "code" for <error><code>yy</code></error>
                            String code = null;
                            // A whitespace text node before <code> is the first child, not <code>,
                            // so indented XML gives no code.
                            if (errorFirstChild.getNodeName().equals("code")) {
                                Node codeTextNode = errorFirstChild.getFirstChild();
                                if (codeTextNode != null) {
                                    code = codeTextNode.getNodeValue();
                                    returnValue.put("code", code);
                                    // add the value of lostlocation if type error is 1010
                                    if (code.equals("1010")) {

                                        // All children of <error> are scanned and the text of each
                                        // <lostlocation> is stored, so with several such nodes the
                                        // last one wins.
                                        NodeList childNodes = firstChild.getChildNodes();

                                        int j = 0;
                                        while (j < childNodes.getLength()) {
                                            Node n = childNodes.item(j);

                                            if (n.getNodeName().equals("lostlocation")) {
                                                String textContent = n.getTextContent();
                                                returnValue.put("lostlocation", textContent);
                                            }
                                            j++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("", "", e);
            // Null, not an empty map, tells callers that parsing itself failed.
            returnValue = null;
        }
        return returnValue;
    }


    /**
     * Requests an implicit (mobile network) cookie. It returns KO when offline, on Wi-Fi, on SDK
     * failure, timeout or exception, and when the identity has no MSISDN. Error code 1020 gives
     * TEMPORARY_PASSWORD_EXPIRED and 1010 gives TEMPORARY_PASSWORD_VALIDE. It blocks for up to 60
     * seconds, hence the UI-thread check.
     */
    public CookieResult askWassupCookie() {
        // In strict-mode builds a UI-thread call throws; otherwise it is only logged and the
        // request goes on.
        if(ProcessUtils.isMainThread()) {
            if (DebugUtils.isStrictModeEnabled())
                throw new IllegalParameterException("Ask wassup cookie must not be called in UI Thread.");
            else
                log.error("internalAskWassupCookie", "Ask wassup cookie must not be called in UI Thread.");
        }

        // should be added for resuming a connection to mediation
        if (!NetworkHelper.isNetworkAvailable()) {
            log.debug("[internalAskWassupCookie] Connexion is OffLine !");
            return CookieResult.KO;
        }

        // Implicit authentication is refused on Wi-Fi before the SDK is contacted, so no 60-second
        // wait is spent there.
        ConnectionMedium ct = NetworkHelper.getConnectionType();
        // Wassup do not allow wifi connexion in implicite
        if (ct == ConnectionMedium.Wifi) {
            log.warn("[internalAskWassupCookie] Implicit & Wifi connection : return KO");
            return CookieResult.KO;
        }

        // Stays "" when the request fails by exception, so that path ends in KO.
        String newCookie = "";
        // Read before the request so a changed cookie can be detected afterwards and sync setup
        // reset.
        String previousCookie = getWassupCookie();

        // Action of requesting new wassup cookie
        Lock lock = new ReentrantLock();
        try {
            // The lock is created per call; it gives the Condition its owner, so await() can
            // release it while the listener signals from the callback.
            lock.lock();

            // The platform type comes from a resource string and must match an OLUssoPlatformType
            // constant name, or valueOf throws and the catch below leads to KO.
            OLUssoCookieMobileImplicitParameters credentials = new OLUssoCookieMobileImplicitParameters(serviceName, true);

            // Set the authentication platform to be used
            OLUssoPlatformType platform = OLUssoPlatformType.valueOf(MyCo.getAppContext().getString(R.string.wassupPlatform));
            log.debug("internalAskWassupCookie", "Wassup platform : " + platform);
            OLAuthenticationManager.getInstance().setPlatform(platform);

            log.info("askImplicitWassupCookie", "Plateform used = " + UssoPlatform.getUssoUri());

            Condition waitCondition = lock.newCondition();
            // Both shared fields are reset just before the listener is registered, so only
            // callbacks from this request can set them.
            authState = OLAuthenticationState.UNINITIALIZED;
            lastResponse = null;

            AuthWaitListener listener = new AuthWaitListener(this, lock, waitCondition);

            OLAuthenticationManager.getInstance().addListener(listener);

            // initialize starts authentication; the listener must already be registered so an
            // early callback is not lost.
            OLAuthenticationManager.getInstance().initialize(context, credentials);
            // Wait for a response
            waitCondition.await(60000L, TimeUnit.MILLISECONDS);
            // The listener is removed and the SDK shut down whether the wait ended by a signal or
            // by the 60-second timeout. A timeout leaves authState not READY, which gives KO or a
            // temporary-password result.
            OLAuthenticationManager.getInstance().removeListener(listener);
            OLAuthenticationManager.getInstance().shutdown();

            if (authState != OLAuthenticationState.READY) {
                // Error codes are read from the map filled for this request; 1020 and 1010 take
                // priority over plain KO.
                if (lastResponse != null && lastResponse.get("code") != null) {

                    if ((lastResponse.get("code").equals("1020"))) {
                        log.warn("internalAskWassupCookie", "Temporary password is expired");
                        return CookieResult.TEMPORARY_PASSWORD_EXPIRED;
                    } else if ((lastResponse.get("code").equals("1010"))) {
                        log.warn("internalAskWassupCookie", "Temporary password should be changed");
                        return CookieResult.TEMPORARY_PASSWORD_VALIDE;
                    }
                }
                log.error("internalAskWassupCookie", "Wassup SDK returns FAILURE");
                return CookieResult.KO;
            }
            else {
                // The MSISDN is read only for implicit-origin identities. A missing one is treated
                // as failure even though the SDK reported READY.
                if (getCurrentIdentity().getOrigin() == OLIdentityOrigin.MOBILE_IMPLICIT) {
                    msisdn = getCurrentIdentity().getMsisdn();
                    if (msisdn == null || msisdn.length() <= 0) {
                        log.error("internalAskWassupCookie", "Msisdn is null");
                        return CookieResult.KO;
                    }
                    else if (msisdn.startsWith("33"))
                        msisdn = msisdn.replaceFirst("33", "0");
                }
                newCookie = getWassupCookie();
            }
        } catch (Exception e) {
            // Exceptions, including an interrupted wait, are logged and not rethrown; returns
            // inside the try still unlock in finally.
            log.info("[internalAskWassupCookie] Error while ask new token", e);
        } finally {
            lock.unlock();
        }

        // Logs only whether a cookie is present, never its value.
        log.info("[internalAskWassupCookie] Wassup cookie : " + (newCookie != null && !newCookie.isEmpty() ? "<present>" : "<none>"));
        log.info("[internalAskWassupCookie] Wassup cookie type : " + getCookieType());
        log.info("[internalAskWassupCookie] Wassup cookie validity date : " + getCookieValidityDate());

        // A new cookie replacing an existing one means a new session, so the sync engines' setup
        // and the sync SDK are reset. Nothing is reset when there was no cookie before.
        if( previousCookie != null && getWassupCookie() != null && !previousCookie.equals(getWassupCookie()) ){
            log.info("[checkWassupCookie] Wassup cookie has changed");
            CalendarSyncManager.getInstance().resetSetup();
            ContactSyncManager.getInstance().resetSetup();
            SmsSyncController.getInstance().resetSetup();
            SyncServiceManager.clearConnection().resetSdk();
        }

        // newCookie is compared with its initial "" to choose between OK and KO.
        if(!"".equals(newCookie))
            return CookieResult.OK;
        else
            return CookieResult.KO;
    }

    /**
     * Result of a cookie request. The shown request methods map SDK code 1020 to
     * TEMPORARY_PASSWORD_EXPIRED and 1010 to TEMPORARY_PASSWORD_VALIDE.
     */
    public enum CookieResult {
        OK,
        WASSUP_COOKIE_EXPIRED,
        TEMPORARY_PASSWORD_VALIDE,
        TEMPORARY_PASSWORD_EXPIRED,
        KO
    }

    /**
     * NoCookie when there is no identity; LKU when the decoded cookie contains "aol=100"; Normal
     * otherwise.
     */
    public enum CookieType {
        NoCookie,
        Normal,
        LKU
    }

    /**
     * Returns the shared map itself, which the next cookie request resets to null.
     */
    public Map<String,String> getLastResponse() {
        return lastResponse;
    }

    /**
     * Ask an explicit wassup cookie
     *
     * @param login  user login
     * @param password user password
     * @return : KO means that cookie could not be obtained<br/>
     * OK means that cookie has been obtained
     */
    @Deprecated
    public CookieResult askExplicitWassupCookie(String login, String password) {
        // Null credentials return KO at once, before the thread and network checks.
        if(login == null || password == null)
            return CookieResult.KO;

        if(ProcessUtils.isMainThread()) {
            if (DebugUtils.isStrictModeEnabled())
                throw new IllegalParameterException("Ask wassup cookie must not be called in UI Thread.");
            else
                log.error("internalAskWassupCookie", "Ask wassup cookie must not be called in UI Thread.");
        }

        // should be added for resuming a connection to mediation
        if (!NetworkHelper.isNetworkAvailable()) {
            log.debug("[internalAskWassupCookie] Connexion is OffLine !");
            return CookieResult.KO;
        }

        String newCookie = "";
        // Keeps the normalized login outside the try, so the history entry uses the same value
        // that was sent.
        String tmpLogin = login;

        // Action of requesting new wassup cookie
        Lock lock = new ReentrantLock();
        try {
            lock.lock();

            // Converted to international form first. The email test below uses the raw login,
            // while the MSISDN test uses the converted value.
            tmpLogin = OLAuthenticationTools.phoneNumberToMsisdn(login, "33");
            boolean isEmail = false;
            // Emails are sent unchanged. A value that is neither email nor MSISDN falls back to
            // the raw login but still goes with the MSISDN-password parameters, since isEmail
            // stays false.
            if (OLAuthenticationTools.isEmail(login)) {
                isEmail = true;
                tmpLogin = login;
            }
            else if (OLAuthenticationTools.isMsisdn(tmpLogin)) {
                isEmail = false;

            } else {
                // Maybe a midco ...
                tmpLogin = login;
            }

            // Both parameter types share the OLUssoCookieWithLoginPasswordParameters base, so one
            // initialize call handles either.
            OLUssoCookieWithLoginPasswordParameters credentials = isEmail ?
                    new OLUssoCookieWithEmailPasswordParameters(tmpLogin, password, true, serviceName) :
                    new OLUssoCookieWithMsisdnPasswordParameters(tmpLogin, password, true, serviceName);

            // Set authentication platform
            OLUssoPlatformType platform = OLUssoPlatformType.valueOf(MyCo.getAppContext().getString(R.string.wassupPlatform));
            log.debug("internalAskWassupCookie", "Wassup platform : " + platform);
            OLAuthenticationManager.getInstance().setPlatform(platform);
            log.info("askExplicitWassupCookie", "Plateform used = " + UssoPlatform.getUssoUri());

            // Same reset, register and wait protocol as askWassupCookie, with the same 60-second
            // limit.
            Condition waitCondition = lock.newCondition();
            authState = OLAuthenticationState.UNINITIALIZED;
            lastResponse = null;
            AuthWaitListener listener = new AuthWaitListener(this, lock, waitCondition);
            OLAuthenticationManager.getInstance().addListener(listener);

            OLAuthenticationManager.getInstance().initialize(context, credentials);
            // Wait for a response
            waitCondition.await(60000L, TimeUnit.MILLISECONDS);
            OLAuthenticationManager.getInstance().removeListener(listener);
            OLAuthenticationManager.getInstance().shutdown();



            // Unlike askWassupCookie, no changed-cookie sync reset follows a READY result here.
            if (authState == OLAuthenticationState.READY) {
                if (getCurrentIdentity().getOrigin() == OLIdentityOrigin.MOBILE_IMPLICIT) {
                    msisdn = getCurrentIdentity().getMsisdn();
                    if (msisdn == null || msisdn.length() <= 0) {
                        log.error("internalAskWassupCookie", "Msisdn is null");
                        return CookieResult.KO;
                    }
                    else if (msisdn.startsWith("33"))
                        msisdn = msisdn.replaceFirst("33", "0");
                }
                newCookie = getWassupCookie();
            } else {
                log.error("internalAskWassupCookie", "Wassup SDK returns FAILURE");
                // Error codes 1020 and 1010 are mapped the same way as in the implicit request;
                // any other failure is KO.
                if(lastResponse != null && lastResponse.get("code") != null) {
                    if ((lastResponse.get("code").equals("1020"))) {
                        return CookieResult.TEMPORARY_PASSWORD_EXPIRED;
                    }
                    else if ((lastResponse.get("code").equals("1010"))) {
                        return CookieResult.TEMPORARY_PASSWORD_VALIDE;
                    }
                }
                return CookieResult.KO;
            }
        } catch (Exception e) {
            log.info("[internalAskWassupCookie] Error while ask new token", e);
        } finally {
            lock.unlock();
        }

        log.info("[internalAskWassupCookie] Wassup cookie : " + (newCookie != null && !newCookie.isEmpty() ? "<present>" : "<none>"));
        log.info("[internalAskWassupCookie] Wassup cookie type : " + getCookieType());
        log.info("[internalAskWassupCookie] Wassup cookie validity date : " + getCookieValidityDate());

        // Only a successful explicit login is recorded in the history.
        if(!"".equals(newCookie)) {
            addAccountToHistory(tmpLogin);
            return CookieResult.OK;
        }
        else
            return CookieResult.KO;
    }

    /**
     * Add current Account to Historic
     *
     * @param login Account to add
     */
    @Deprecated
    public void addAccountToHistory(String login) {
        // Keeps the five most recent logins as indexed preferences, with the most recent last.
        // Example: with history [A,B,C,D,E], adding F gives [B,C,D,E,F], while adding B gives
        // [A,C,D,E,B].
        log.info("addAccountToHistory", "Add account to history");

        // Stored in national form, so "336…" and "06…" count as the same account.
        if (login.startsWith("33"))
            login = login.replaceFirst("33", "0");
        // LoginSaveIdx holds the number of saved entries; each entry is stored under LoginSave
        // with its index as a suffix.
        int nbLoginSave = preferences.getInt(PreferenceKey.LoginSaveIdx, 0);
        LinkedList<String> listSave = new LinkedList<String>();

        // import current save into a list
        for (int i = 0; i < nbLoginSave; i++)
            listSave.add(preferences.getString(PreferenceKey.LoginSave, String.valueOf(i), ""));

        boolean loginFound = false;

        // Move current user to the end of the save list
        for (String l : listSave) {
            // The loop breaks right after changing the list, which keeps the iterator from
            // reaching the modified list.
            if (l.equals(login)) {
                listSave.remove(l);
                listSave.add(l);
                loginFound = true;
                break;
            }
        }

        if (!loginFound)
            listSave.add(login);

        // delete older node and keep only 5 accounts
        while (listSave.size() > 5)
            listSave.removeFirst();


        // recreate the history from list
        PreferencesManager.PreferencesEditor editor = preferences.edit();
        // The count is rewritten with the entries, so readers never see more indexes than are
        // stored.
        editor.putInt(PreferenceKey.LoginSaveIdx, listSave.size());
        for (int i = 0; i < listSave.size(); i++) {
            editor.putString(PreferenceKey.LoginSave, String.valueOf(i), listSave.get(i));
        }
        editor.commit();
    }


    /**
     * Null when the SDK has no valid identity, which hasWassupCookie and the logout path rely on.
     */
    public String getWassupCookie() {
        OLUssoCookieIdentity id = getCurrentIdentity();
        return id!=null ? id.getWassupCookie() : null;
    }

    public boolean hasWassupCookie() {
        return getWassupCookie()!=null;
    }

    public String getDisplayName() {
        OLUssoCookieIdentity id = getCurrentIdentity();
        return id!=null ? id.getDisplayName() : null;
    }

    /**
     * @return type of cookie : normal or LKU cookie
     */
    public CookieType getCookieType() {
        // Looks for "aol=100" in the lower-cased decoded cookie.
        OLUssoCookieIdentity id = getCurrentIdentity();
        CookieType ret = CookieType.NoCookie;
        if(id!=null) {
            String decodedCookie = id.getDecodedWassupCookie().toLowerCase();
            if(decodedCookie.contains("aol=100"))
                ret = CookieType.LKU;
            else
                ret = CookieType.Normal;
        }

        return ret;
    }

    /**
     * @return Returns the validity date of the wassup cookie in String format
     */
    public String getCookieValidityDate() {
        // Returns "unknown" when there is no identity, no marker, or text that can't be parsed.
        String ret = "unknown";
        OLUssoCookieIdentity id = getCurrentIdentity();
        if(id!=null) {
            try {
                String decodedCookie = id.getDecodedWassupCookie().toLowerCase();
                // Lower-casing makes the marker match whatever its case in the cookie. A marker at
                // position 0 is not used, since the test is index > 0.
                int index = decodedCookie.indexOf("x_wassup_valid_date=");
                if(index > 0) {
                    // Exactly 14 characters follow the marker, matching yyyyMMddHHmmss. A shorter
                    // tail throws, which the catch turns into "unknown".
                    String validityStr = decodedCookie.substring(index+"x_wassup_valid_date=".length(), index+"x_wassup_valid_date=".length()+14);
                    Date validity = new SimpleDateFormat("yyyyMMddHHmmss").parse(validityStr);
                    ret = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(validity) + " GMT";
                }
            } catch (Exception e) {
                // Ignore, return unknown
            }
        }
        return ret;
    }

    /**
     * Takes the first valid cookie identity the SDK holds for the context, or null when the list
     * is empty.
     */
    public OLUssoCookieIdentity getCurrentIdentity() {

        List<OLUssoCookieIdentity> identities = OLAuthenticationManager.getInstance().getAllValidIdentities(context, OLUssoCookieIdentity.class);

        return (identities.size() == 0)? null : identities.get(0);
    }

    private void clearIdentity() {
        log.info("clearIdentity", "Remove user identity");

        // Removed saved preferences
        PreferencesManager.PreferencesEditor editor = preferences.edit();
        // LoginByWizard is removed before every stored SDK identity is deleted.
        editor.remove(PreferenceKey.LoginByWizard);
        editor.commit();

        // Remove current identity
        OLAuthenticationManager.getInstance().deleteAllIdentities(context);
    }

    /**
     * Check if personal information and data managment CGUs are accepted
     *
     * @return true if both CGUs are accepted, false otherwise
     */
    public boolean isCguAccepted() {
        // Calls the mediation synchronously, so it must run off the UI thread like the other
        // requests. True needs both the terms accepted and the account created; any exception
        // gives false.
        try {
            SubscribeUser subscribeUser = (SubscribeUser) new SubscribeUserToMyCoMediation().execute();
            log.debug("acceptCgu", "Cug are accepted ? " + subscribeUser);
            if (subscribeUser.isCguAccepted() && subscribeUser.isMyCoAccountCreated())
                return true;
        } catch (Exception error) {
            log.error("", "", error);
        }

        return false;
    }

    /**
     * Use the platform's default certificate and host name validation for HTTPS connections
     */
    private static void trustAllCertificates() {
        try {
            // tmf.init with a null KeyStore loads the platform's default trust anchors.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            SSLContext sc;
            sc = SSLContext.getInstance("TLS");
            sc.init(null, tmf.getTrustManagers(), new SecureRandom());
            // Sets the default socket factory for every HttpsURLConnection opened afterwards in
            // this process.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception ex) {
            log.error("", "", ex);
        }
    }

    /**
     * Clean cookies on exit.
     */
    private void deleteCookies() {
        try {
            // createInstance must come before getInstance on the platforms that use
            // CookieSyncManager; sync() then pushes the removal to storage.
            CookieSyncManager.createInstance(context);
            CookieManager.getInstance().removeAllCookie();
            CookieSyncManager.getInstance().sync();
            log.debug("deleteCookiesApplication", "done");
        } catch (Exception ex) {
            log.error("", "", ex);
        }
    }

    /**
     * Save the user migration status if no value is stored yet
     *
     * @return always true
     */
    private boolean checkUserMigrationStatus(AccountInfo.MigrationStatus migrationStatus) {
        // Writes the status only when no value is stored yet, so the first value seen stays. It
        // returns true in every case, so callers treat any returned response as valid.
        if (!preferences.contains(PreferenceKey.UserIsMigrated)) {
            boolean isMigrated = (migrationStatus==AccountInfo.MigrationStatus.Migrated) ? true : false;

            // Save migration status in prefs
            PreferencesManager.PreferencesEditor editor = preferences.edit();
            editor.putBoolean(PreferenceKey.UserIsMigrated, isMigrated);
            editor.commit();

            log.error("checkUserMigrationStatus", "No value for USER_IS_MIGRATED in DB. Add the current value : "+isMigrated);
        }
        return true;
    }

    /**
     * Update user info
     *
     * @return true if update is ok, false otherwise
     */
    public boolean updateUserInfo() throws MediationBaseException {
        // Looks up the cached hub id, asks the mediation for that hub's context and updates the
        // cache only when the answer has a session id. MediationBaseException reaches the caller;
        // no hub, no session id or another exception gives false.
        try {
            // Call the mediation to get the hub infos of the current hub
            HubInfosDto hubInfos = FileUrlResolver.getHubInfo();
            if(hubInfos!=null && hubInfos.getHubId()!=null) {
                GetContextRequest getHubInfo = new GetContextRequest();
                getHubInfo.setParameter(IdQueryParams.id, hubInfos.getHubId());
                hubInfos = (HubInfosDto) getHubInfo.execute();

                // Hub infos are returned => update cache
                if (hubInfos != null) {
                    if (hubInfos.getHubSessionId() != null) {
                        FileUrlResolver.updateHubInfo(hubInfos);
                        return true;
                    }
                }
            }
        } catch (MediationBaseException e) {
            // Mediation errors reach the caller. Any other exception gives false.
            throw e;
        } catch (Exception e) {
            log.info("", e);
        }
        return false;
    }


    /**
     * True from a login until the dashboard has handled its first connection.
     */
    public boolean isNewSession() {
        // Defaults to true, so a missing FirstConnect key counts as a new session.
        return PreferencesManager.getInstance().getBoolean(PreferenceKey.FirstConnect, true);
    }

    /**
     * Two-argument form with forceLogoutOnError set to true.
     */
    public boolean checkMediationSession(boolean usingCache) {
        return checkMediationSession(usingCache, true);
    }

    /**
     * Offline, this returns true with no request. Online, usingCache=false tries RefreshMobile
     * first; usingCache=true, or a failed refresh, tries InitMobileLight. If both fail,
     * forceLogoutOnError triggers logout(MediationSessionError), which in the main process only
     * shows the popup.
     */
    public boolean checkMediationSession(boolean usingCache,boolean forceLogoutOnError) {
        // Session is considered valid when network is not available
        boolean isMediationTokenValid = true;
        if (NetworkHelper.isNetworkAvailable()) {
            isMediationTokenValid = false;
            // Only MediationBaseException counts as a failed request; other exceptions are not
            // caught here and leave the method.
            if (!usingCache) {
                log.trace("checkMediationSession", "Try refresh");
                RefreshMobileRequest refreshRequest = new RefreshMobileRequest();

                try {
                    FileSource fileSource = (FileSource) refreshRequest.execute();

                    // Check user migration status
                    isMediationTokenValid = checkUserMigrationStatus(fileSource.getMigrationStatus());

                    if (isMediationTokenValid) {
                        // We update Hub's info
                        FileUrlResolver.getInstance().updateDucsInfo(fileSource.getDucsInfo());
                        isMediationTokenValid = true;
                    }
                } catch (MediationBaseException mediationException) {
                    log.warn("checkMediationSession", "Refresh failed");
                    isMediationTokenValid = false;
                }
            }

            // Also reached with usingCache=true, where isMediationTokenValid was set to false
            // above without any refresh.
            if (!isMediationTokenValid) {
                // we try to initialize a session
                log.trace("checkMediationSession", "Try initMobileLight");

                InitMobileLightRequest initMobileLight = new InitMobileLightRequest();
                try {
                    MigrationSettings migrationSetting = (MigrationSettings) initMobileLight.execute();

                    // Check user migration status
                    isMediationTokenValid = checkUserMigrationStatus(migrationSetting.getMigrationStatus());

                    if (isMediationTokenValid) {
                        // We update hub's info
                        FileUrlResolver.getInstance().updateDucsInfo(migrationSetting.getDucsInfo());
                    }
                } catch (MediationBaseException mediationException) {
                    log.warn("checkMediationSession", "InitMobileLight failed");
                    isMediationTokenValid = false;
                }
            }

            // Example: online, refresh and InitMobileLight both throw, forceLogoutOnError=false;
            // no logout happens and false is returned.
            if (!isMediationTokenValid && forceLogoutOnError) {
                logout(RedirectError.MediationSessionError);
            } else {
                log.debug("checkMediationSession", "No need to logout (logoutOnError = '" + forceLogoutOnError + "')");
            }
        }

        return isMediationTokenValid;
    }

    /**
     * Compares the id with UserLoginPrevious, ignoring case. A null on either side counts as
     * changed, so the first login after install reports a change.
     */
    public boolean hasUserChanged(String idUser) {

        String user = PreferencesManager.getInstance().getString(PreferenceKey.UserLoginPrevious, null);
        boolean userChanged = !(idUser != null && user != null && idUser.equalsIgnoreCase(user));

        if (userChanged) {
            log.info("userHasChanged", "User has changed (currentLogin=" + idUser + ", previousLogin=" + user + ")");

            log.info("userHasChanged", "Update previous user");
        } else {
            log.debug("userHasChanged", "User has not changed");
        }

        return userChanged;
    }

    /**
     * Defaults to false when RememberMe was never saved.
     */
    public boolean isRememberMe() {
        return PreferencesManager.getInstance().getBoolean(PreferenceKey.RememberMe, false);
    }


    /**
     * Compares the access mode from the last InitMobileLight held by UserJourneyManager with the
     * saved one, which defaults to READ_AND_WRITE. With no InitMobileLight data the current value
     * is null and the result is true.
     */
    public boolean hasMigrationDcoStatusChanged() {
        AccountInfo.AccessMode lastUserBucketStatus = null,
                currentUserBucketStatus = null;

        // We take the accessMode from the lastest initMobileLight we have made.
        AccountInfo getDataFromInitMobileLight = UserJourneyManager.getInstance().getInitMobile();
        if (getDataFromInitMobileLight != null)
            currentUserBucketStatus = getDataFromInitMobileLight.getAccessMode();

        // Last saved AccessMode from preferences
        try {
            // If reading the object throws, the saved value stays null, and a null current value
            // then gives false.
            lastUserBucketStatus = (AccountInfo.AccessMode) PreferencesManager.getInstance()
                    .getObject(PreferenceKey.LastUserMigrationStatutDco);
            // If we could not find a Dco migration status in preference we consider its status as read and write
            if (lastUserBucketStatus == null)
                lastUserBucketStatus = AccountInfo.AccessMode.READ_AND_WRITE;
        } catch (Exception e) {
            log.error("", "", e);
        }

        // Enum constants are compared by identity, which is exact for enums.
        boolean userBucketStatusHasChanged = currentUserBucketStatus != lastUserBucketStatus ? true : false;
        if (userBucketStatusHasChanged) {
            log.info("hasMigrationDcoStatusChanged", "DCO migration status has changed (currentUserBucketStatus=" + currentUserBucketStatus + ", lastUserBucketStatus=" + lastUserBucketStatus + ")");
        } else {

            log.debug("hasMigrationDcoStatusChanged", "DCO migration status has not changed");
        }

        return userBucketStatusHasChanged;
    }

    public UserJourneyManager.AuthOrigin getLoginType() {
        // Defaults to false when IsImplicitLogin was never saved, so the result is EXPLICIT.
        boolean isImplicitLogin = PreferencesManager.getInstance().getBoolean(PreferenceKey.IsImplicitLogin, false);
        return isImplicitLogin ? UserJourneyManager.AuthOrigin.IMPLICIT : UserJourneyManager.AuthOrigin.EXPLICIT;
    }


    /**
     * The saved login is converted to an int and back, which drops leading zeros: "0612345678"
     * becomes "612345678". The SIM value must be in that form to match. Values that aren't numeric
     * or don't fit an int are compared as stored.
     */
    public boolean isUserLoggedSameAsSimCard(String simUser) {
        String preferenceUser = PreferencesManager.getInstance().getString(PreferenceKey.UserLogin, null);
        try {
            int intPhone = Integer.valueOf(preferenceUser);
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setGroupingSeparator(' ');
            new DecimalFormat("0,0", symbols).setMinimumIntegerDigits(10);
            preferenceUser = String.valueOf(intPhone);
        } catch (Exception e) {
            log.error("isUserLoggedSameAsSimCard", "", e);
        }

        log.info("isUserLoggedSameAsSimCard", "Sim card user = '" + simUser + "'");
        log.info("isUserLoggedSameAsSimCard", "Logged user = '" + preferenceUser + "'");

        // False when either value is null.
        return (simUser != null && preferenceUser != null && simUser.equals(preferenceUser));
    }


}
