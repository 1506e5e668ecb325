/*
 * Decides which screen a signed-in user sees next, and keeps the account state that this decision
 * depends on. computeUserStatus fetches account info and caches it in memory and in preferences.
 * It maps that info through getStatusForRules to an EligibilityState, stores restriction, offer
 * and last-status flags, and applies side effects such as stopping transfers in read-only mode.
 * buildUserJourneyIntent then reads those stored flags and a status to choose the activity to
 * open, and subscribeToOption sends an authenticated GET whose cookies are assembled by doRequest,
 * addCookie and buildCookieHeader. State is shared through the singleton's fields and
 * PreferencesManager keys, so the journey and popup helpers only reflect current data after
 * computeUserStatus has run.
 */
package com.orange.fr.cloudorange.common.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.activities.DashboardActivity;
import com.orange.fr.cloudorange.common.activities.PremiumOptionSubscriptionActivity;
import com.orange.fr.cloudorange.common.activities.SyncFirstParamActivity;
import com.orange.fr.cloudorange.common.activities.UserJourneySimpleActivity;
import com.orange.fr.cloudorange.common.h.exception.MediationException;
import com.orange.fr.cloudorange.common.h.exception.MediationParseException;
import com.orange.fr.cloudorange.common.json.DtoJsonParser;
import com.orange.fr.cloudorange.common.api.request.InitMobileRequest;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dto.AccountInfo;
import com.orange.fr.cloudorange.common.dto.AccountInfo.EligibilityStatus;
import com.orange.fr.cloudorange.common.dto.AccountInfo.EluEligibility;
import com.orange.fr.cloudorange.common.dto.AccountInfo.OfferCategory;
import com.orange.fr.cloudorange.common.dto.ItemStateDto;
import com.orange.fr.cloudorange.common.model.ConnectionMedium;
import com.orange.fr.cloudorange.common.model.EligibilityState;
import com.orange.fr.cloudorange.common.model.FolderType;
import com.orange.fr.cloudorange.common.model.LoginOrigin;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.SearchScope;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.services.manager.FileTransferServiceManager;
import com.orange.fr.cloudorange.common.services.manager.SyncServiceManager;
import com.orange.fr.cloudorange.common.services.sync.engine.SynchroManager;
import com.orange.fr.cloudorange.common.services.sync.engine.SynchroParamsManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.DebugUtils;
import com.orange.fr.cloudorange.common.utilities.HttpClientFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Gives one shared journey state through getInstance, and saves and restores the cached account
 * info through the bundle hooks of BaseRestoreManager.
 */
public class UserJourneyManager extends BaseRestoreManager {

	/** Logger */
	private static final AppLogger logger = AppLogger.forClass(UserJourneyManager.class);

    /** Singleton instance */
    private static UserJourneyManager instance = null;

    /**
     * Replaced by a new client on every doRequest call, so its cookie store starts empty for each
     * request; addCookie and hasCookie do nothing while it is still null.
     */
    private DefaultHttpClient httpClient;

    /**
     * Passed as the execution context to each request sent by doRequest.
     */
    private HttpContext httpContext;

    /** SharedPreferences manager. */
    private PreferencesManager preferences;

    /**
     * Bundle key under which saveManagerState writes the cached account info and
     * restoreManagerState reads it back.
     */
    private final String initMobileKey = "initMobile";

    /**
     * Last computed status. It starts as ERROR, is replaced by computeUserStatus, and is what
     * getUserJourneyIntent uses when no status is passed in.
     */
    private EligibilityState userStatus = EligibilityState.ERROR;

    /**
     * Mirrors whether the account was active at the last computeUserStatus run that reached its
     * end block; it stays true until the first such run.
     */
    private boolean cguAccepted = true;

	/**
	 * In-memory cache of the account info; null means getInitMobile reloads it from preferences on
	 * the next access.
	 */
	AccountInfo initMobile = null;

	/**
	 * Set from the account's shared flag during computeUserStatus; callers may reset it with
	 * setDisplayMergePopup.
	 */
	private boolean displayMergePopup = false;

    /**
     * Outcome of subscribeToOption. Succeed comes from HTTP 200 and AlreadySubscribed from a 403
     * whose JSON status code is 916; every other outcome that method produces is Error.
     */
    public enum SubscribeResult {
        Succeed,
        Error,
        AlreadySubscribed,
        AcceptingCGUError
    }
    
    
    /**
     * How the session was authenticated, as reported by SessionManager. It selects between the
     * IMPLICITE and EXPLICITE states in getStatusForRules, and IMPLICIT triggers the multi-SIM
     * early return in computeUserStatus.
     */
    public enum AuthOrigin {
    	EXPLICIT,
    	IMPLICIT
    }
    /**
     * Gets the single instance of UserJourneyManager.
     *
     * @return single instance of UserJourneyManager
     */
    public synchronized static UserJourneyManager getInstance() {
        // The method is synchronized, so two concurrent first calls cannot each create an instance
        // here.
        if (instance == null) {
            instance = new UserJourneyManager();
        }
        return instance;
    }
    /**
     * Instantiates a new object.
     */
    public UserJourneyManager() {
        // Cached once; reads through this field and through PreferencesManager.getInstance()
        // elsewhere in the class go to the same preferences manager.
        preferences = PreferencesManager.getInstance();

    }

	/**
	 * Lazily loads from the UserInitMobile preference. A failed read is logged and returns null
	 * without caching, so the next call tries again; a null stored value also leaves the cache
	 * empty.
	 */
	public AccountInfo getInitMobile() {

		if (initMobile == null) {
			try {
				initMobile = (AccountInfo) PreferencesManager.getInstance().getObject(PreferenceKey.UserInitMobile);
			}
			catch (Exception e) {
                logger.error("getInitMobile", "Error when retrieve user initMobile from sharedPreferences", e);
                return null;
            }
		}
		return initMobile;
	}

    /**
     * Builds the intent first; buildUserJourneyIntent itself handles a null context. With a null
     * activity the method uses the application context, closes every open activity and adds
     * FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from a non-Activity
     * context. A null intent, as after a background login with nothing to show, starts nothing.
     */
    public void startUserJourney(Activity  activity, LoginOrigin loginOrigin, EligibilityState userStatus) {
        Intent intent = buildUserJourneyIntent(activity, loginOrigin, userStatus);
        Context context=activity;
        if(activity==null) {
            context = MyCo.getAppContext();
            BaseActivity.closeAllActivities(false);
            if(intent!=null)intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Works like startUserJourney but uses the status from the last computeUserStatus run, and
     * only closes open activities when there is an intent to show.
     */
    public void startUserJourneyDefault(Activity activity, LoginOrigin loginOrigin) {
        Intent intent = getUserJourneyIntent(activity, loginOrigin);
        Context context=activity;
        if (intent != null) {
            if(activity==null) {
                context = MyCo.getAppContext();
                BaseActivity.closeAllActivities(false);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }


    /**
     * Uses the userStatus field, so the result reflects the most recent computeUserStatus call, or
     * ERROR before any call.
     */
    public Intent getUserJourneyIntent(Activity activity, LoginOrigin loginOrigin) {
        return buildUserJourneyIntent(activity, loginOrigin, userStatus);
    }

    /**
     * Chooses the next screen from the stored restriction flag first and the given status second.
     * Restricted or elected users see the tariff offer while FirstElectedMessage is set (default
     * true). After that comes the sync-settings page until the opt-in has been shown, then the
     * dashboard; a background login gets null instead. Pending-eligibility users go to
     * subscription and everyone else to the simple journey page. userStatus must be non-null
     * unless the user is restricted, because its methods are called.
     */
    public Intent buildUserJourneyIntent(Context context, LoginOrigin loginOrigin, EligibilityState userStatus) {
        Intent intent = null;

        // Lets the Activity-less start path work, since each Intent below needs a context to
        // resolve its target class.
        if(context==null) context = MyCo.getAppContext();

        logger.debug("getUserJourneyIntent",
                "Get user journey (context=" + context + ", loginOrigin=" + loginOrigin + ", userStatus=" + userStatus + ")");

        // Re-arms the first message when the restriction flag has flipped. Example:
        // PreviousUserIsRestricted false and UserIsRestricted true makes hasRestrictionChanged
        // true, so FirstElectedMessage is set and the restricted branch below shows the offer page
        // again. This is only done while a network is available.
        if (NetworkHelper.isNetworkAvailable() && this.hasRestrictionChanged()) {
            logger.info("getUserJourneyIntent", "Restricted mode has changed, force display message");
            PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();
            editor.putBoolean(PreferenceKey.FirstElectedMessage, true);
            editor.commit();
        }

        if (isUserRestricted()) {
            logger.info("getUserJourneyIntent", "User is restricted");
            if (preferences.getBoolean(PreferenceKey.FirstElectedMessage, true)) {
                logger.info("getUserJourneyIntent", "Display tariff offering");

                // A restricted user who can subscribe (ELIGIBLE, with category I, I_M or M) gets
                // the subscription page; any other restricted user gets the simple journey page.
                if(!UserJourneyManager.getInstance().canSubscribe())
                    intent = new Intent(context, UserJourneySimpleActivity.class);
                else
                    intent = new Intent(context, PremiumOptionSubscriptionActivity.class);

                intent.putExtra("USER_HAS_LOGGED", true);
                intent.putExtra("FROM_AUTHENT", loginOrigin);
            } else {
                // A background login gets no intent here, so startUserJourney starts nothing.
                if (loginOrigin == LoginOrigin.fromBackground) {
                    logger.info("getUserJourneyIntent", "From background, nothing to display !");
                } else {
                    logger.info("getUserJourneyIntent", "Display dashboard");
                    // Opt-in not shown yet: display the sync settings page first
                    if (!PreferencesManager.getInstance().getBoolean(PreferenceKey.OptinShowed, false)) {
                        intent = new Intent(context, SyncFirstParamActivity.class);
                    } else {
                        intent = new Intent(context, DashboardActivity.class);
                        intent.putExtra("DO_LAUNCH_SYNC", true);
                        intent.putExtra("USER_HAS_LOGGED", true);
                    }
                }
            }
        } else if (userStatus.isElected()) {
            logger.info("getUserJourneyIntent", "User is elected");
            if (preferences.getBoolean(PreferenceKey.FirstElectedMessage, true)) {
                logger.info("getUserJourneyIntent", "Display tariff offering");
                intent = new Intent(context, UserJourneySimpleActivity.class);
                intent.putExtra("USER_STATUS", userStatus.name());
                intent.putExtra("USER_HAS_LOGGED", true);
                intent.putExtra("FROM_AUTHENT", loginOrigin);
            } else {
                if (loginOrigin == LoginOrigin.fromBackground) {
                    logger.info("getUserJourneyIntent", "From background, nothing to display !");
                } else {
                    logger.info("getUserJourneyIntent", "Display dashboard");
                    // Opt-in not shown yet: display the sync settings page first
                    if (!PreferencesManager.getInstance().getBoolean(PreferenceKey.OptinShowed, false)) {
                        intent = new Intent(context, SyncFirstParamActivity.class);
                    } else {
                        intent = new Intent(context, DashboardActivity.class);
                        intent.putExtra("DO_LAUNCH_SYNC", true);
                        intent.putExtra("USER_HAS_LOGGED", true);
                    }
                }
            }
        } else if (userStatus.isPendingEligibility()) {
            logger.info("getUserJourneyIntent", "User is eligible, display souscription");
            intent = new Intent(context, PremiumOptionSubscriptionActivity.class);
            intent.putExtra("USER_STATUS", userStatus.name());
            intent.putExtra("FROM_AUTHENT", loginOrigin);
        }

        else {

            // Covers every remaining state alike, including not-eligible, error and FAIL_RULES;
            // the enum name is passed as USER_STATUS.
            logger.info("getUserJourneyIntent", "User is not lected/eligible, user doesn't hav access to the application");
            intent = new Intent(context, UserJourneySimpleActivity.class);
            intent.putExtra("USER_STATUS", userStatus.name());
            intent.putExtra("FROM_AUTHENT", loginOrigin);

        }
        return intent;

    }

    /**
     * Builds an authenticated GET with a fresh client. When SessionManager has no wassup cookie it
     * returns null without sending anything. Otherwise it puts that cookie into the new client's
     * store and also writes the whole store out as an explicit Cookie header. Network failures
     * surface as IOException.
     */
    private HttpResponse doRequest(Uri uri) throws IOException {

        logger.info("doRequest", "Connecting to " + uri.toString());

        httpClient = (DefaultHttpClient) HttpClientFactory.createHttpClient();

        HttpGet request = new HttpGet(uri.toString());
        // The timeout comes from the httpTimeout string resource, parsed as milliseconds; a
        // non-numeric resource makes parseInt throw NumberFormatException here.
        HttpConnectionParams.setConnectionTimeout(request.getParams(), Integer.parseInt(MyCo.getAppContext().getString(R.string.httpTimeout)));
        httpClient.getParams().setParameter("http.protocol.cookie-policy", "compatibility");
        request.addHeader("Content-Type", "text/html; charset=UTF-8");

        String wassup = SessionManager.getInstance().getWassupCookie();
        if (wassup==null) return null;
        // Must run after httpClient is created, because addCookie does nothing while httpClient
        // is null.
        addCookie("wassup", wassup);

        // The client is new, so the store normally holds only the wassup cookie, giving a header
        // of the form wassup=value.
        request.addHeader("Cookie", buildCookieHeader());
        request.addHeader("Accept", "application/json");
        request.addHeader("User-Agent", CloudUtils.getAmpUserAgent());
        request.getParams().setParameter("http.protocol.cookie-policy", "compatibility");
        return httpClient.execute(request, httpContext);

    }

    /**
     * Calls the CrossServices/subscribeMyCoOption path under the middle mediation URL. The body is
     * read before the status is checked so it can be logged. A missing session cookie (null
     * response), an unparsable 403, a 403 with another code, any other status and any I/O failure
     * all end in Error.
     */
    public SubscribeResult subscribeToOption() {

        Uri uri =  Uri.parse(MyCo.getAppContext().getString(R.string.middleMediationUrl)).buildUpon().appendEncodedPath("CrossServices/subscribeMyCoOption").build();

        HttpResponse httpResponse = null;

        JSONTokener tokener = null;

        try {
            httpResponse = doRequest(uri);
            if (httpResponse != null) {
                InputStream input = httpResponse.getEntity().getContent();
                String jsonAPIResponse = DtoJsonParser.readStream(input);
                logger.debug("subscribeToOption", "CrossServices/subscribeMyCoOption response ==> " + jsonAPIResponse);
                int status = httpResponse.getStatusLine().getStatusCode();
                if (status == HttpStatus.SC_OK) {
                    return SubscribeResult.Succeed;
                } else if (status == HttpStatus.SC_FORBIDDEN) {
                    try {
                        if (jsonAPIResponse != null && !"".equals(jsonAPIResponse)) {
                            // The tokener first checks that the top-level value is an object,
                            // because a JSON array or bare string would make new JSONObject throw.
                            // Example: {"status":{"code":916}} returns AlreadySubscribed, while
                            // {"status":{"code":500}} falls through to Error.
                            tokener = new JSONTokener(jsonAPIResponse);
                            Object value = tokener.nextValue();
                            if (value instanceof JSONObject) {
                                JSONObject jsonObject = new JSONObject(jsonAPIResponse);
                                // A missing status key yields -1. A status that is not an object,
                                // or one with no integer code, throws JSONException, which the
                                // handler below catches.
                                int errorCode = jsonObject.has("status") ? jsonObject.getJSONObject("status").getInt("code") : -1;
                                if (errorCode == 916) { // User has already subscribe
                                    logger.info("subscribeToOption", "User has already subscribed");
                                    return SubscribeResult.AlreadySubscribed;
                                }
                            }
                        } else {
                            logger.error("subscribeToOption", "Empty response with HTTP error code 403");
                        }
                    } catch (JSONException je) {
                        logger.error("subscribeToOption", "Wrong subscription error response", je);
                    }
                }
                else {
                    logger.error("subscribeToOption", "httpResponse.getStatusLine().getStatusCode() = " + status);
                    return SubscribeResult.Error;
                }
            } else {
                logger.error("subscribeToOption", "httpResponse.getStatusLine().getStatusCode() = null");
            }
        }catch (ClientProtocolException e) {
            logger.error("","",e);

        } catch (IOException e) {
            logger.error("","",e);
        }

        return SubscribeResult.Error;

    }


    /**
     * Runs the full computation with the flag set to false.
     */
    public ItemStateDto fetchUserStatus() {
        return computeUserStatus(false);
    }

    /**
     * Fetches fresh account info and turns it into an ItemStateDto whose state is the computed
     * EligibilityState and whose selected flag is the account's active flag. Along the way it
     * caches the response, updates restriction and offer preferences, stops transfers in read-only
     * mode and registers special folders in CacheManager. Merge states and the implicit multi-SIM
     * case return early and skip the end block. Any exception becomes ERROR_INIT_MOBILE.
     */
    public ItemStateDto computeUserStatus(boolean ignoreProductionSelected) {

        ItemStateDto itemStateDto = null;

        boolean cguResult = false;


        InitMobileRequest initMobileRequest = new InitMobileRequest();

        try {

            PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();

            // The access mode of the previously cached account is saved before that account is
            // overwritten, so the earlier read-only state stays available under
            // LastUserMigrationStatutDco.
            initMobile = (AccountInfo) PreferencesManager.getInstance().getObject(PreferenceKey.UserInitMobile);
            if(initMobile!=null)
                editor.putSerializable(PreferenceKey.LastUserMigrationStatutDco, initMobile.getAccessMode());

            // The new response replaces both the in-memory cache and the UserInitMobile preference
            // before validation, so even a response rejected below stays cached. A null result
            // makes the next dereference throw NullPointerException, which the generic handler
            // turns into ERROR_INIT_MOBILE.
            initMobile = (AccountInfo) initMobileRequest.abortHttpRequest();
            editor.putSerializable(PreferenceKey.UserInitMobile, initMobile);

            editor.commit();

            // Inactive accounts, and accounts in any merge state other than None, pass this check
            // even without storage quota.
            if (initMobile.getStorageQuota() == null && initMobile.isActive() && initMobile.getMergeState() == AccountInfo.MergeState.None) {
                // An active account without storage information is an invalid response
                throw new MediationParseException(initMobileRequest.getRequestName(), "InitMobile has no ducs or fsecure informations with cgu accepted");
            }
            logger.verbose("TypeUser","UserType = " +initMobile.getOfferCategory());
            logger.verbose("TypeUser","userCategory = " +initMobile.getOfferSegment());
            logger.verbose("TypeUser","userEligibility = " +initMobile.getEluEligibility());
            logger.verbose("TypeUser","existedUserSpace = " +initMobile.isTrial());
            logger.verbose("TypeUser","premiumOption = " +initMobile.getEligibility());
            logger.verbose("TypeUser", "hasMoreStorage = " + initMobile.getUpgradeEligibility());
            logger.verbose("TypeUser", "bucketStatus = " + initMobile.getAccessMode());

            cguResult = initMobile.isActive();

            logger.info("computeInputForRulesAndGetStatus", "cguAccepted = " + cguResult);
            displayMergePopup = initMobile.isShared();


            logger.debug("computeInputForRulesAndGetStatus", "User migration state : " + initMobile.getMigrationStatus());
            logger.debug("computeInputForRulesAndGetStatus", "User merging state : " + initMobile.getMergeState());

            // Merging, unmerging and downgrading each override every offer rule. The field and the
            // returned state take the merge state and the method returns at once, before the end
            // block. As a result cguAccepted and LastUserStatus are not updated and the selected
            // flag is never set.
            EligibilityState mergeStatus = null;
            switch (initMobile.getMergeState()) {
                case Merging :
                    userStatus = mergeStatus = EligibilityState.ACCOUNT_MERGING;
                    break;
                case Unmerging :
                    userStatus = mergeStatus = EligibilityState.ACCOUNT_UNMERGING;
                    break;
                case Downgrading :
                    userStatus = mergeStatus = EligibilityState.ACCOUNT_DOWNGRADING;
                    break;
                default:
            }

            if (mergeStatus != null) {
                logger.info("computeInputForRulesAndGetStatus", "User status error : merge status is " + mergeStatus);
                itemStateDto=new ItemStateDto();
                itemStateDto.setState(mergeStatus);
                return itemStateDto;
            }

            ConnectionMedium connectionType;

            // Only a mobile connection counts as 3G; Wifi, None and any other medium give false to
            // getStatusForRules.
            connectionType = NetworkHelper.getConnectionType();

            boolean is3GConnection;
            switch (connectionType) {
                case Mobile:
                    is3GConnection = true;
                    break;
                case None:
                    userStatus = EligibilityState.FAIL_RULES;
                    is3GConnection = false;
                    break;
                case Wifi:
                    is3GConnection = false;
                    break;
                default:
                    is3GConnection = false;
                    break;
            }
            AuthOrigin loginType = SessionManager.getInstance().getLoginType();

            // Example: segment GP, category M, eligibility ELIGIBLE, no trial space and a Wifi
            // connection give MOBILE_ELIGIBLE_WIFI, whatever the login type.
            userStatus = getStatusForRules(initMobile.getOfferSegment(), initMobile.getOfferCategory(), initMobile.getEluEligibility(), initMobile.isTrial(), is3GConnection, loginType);

            // User is on DCO migration
            if (initMobile.getAccessMode() == AccountInfo.AccessMode.READ_ONLY) {

                // In read-only mode the selection is cleared, uploads are stopped for every search
                // scope, and photo and video sync are stopped only for scopes currently activated.
                logger.debug("computeInputForRulesAndGetStatus", "DCO Migration in progress -> clear clipboard");
                SelectionManager.getInstance().clearSelection();

                logger.debug("computeInputForRulesAndGetStatus", "DCO Migration in progress -> stop upload");
                FileTransferServiceManager.clearConnection().stopUpload(SearchScope.All);

                logger.debug("computeInputForRulesAndGetStatus", "DCO Migration in progress -> stop media sync");
                // Only activated scopes are collected, so an empty set is passed when neither
                // photo nor video sync is on.
                Set<SyncScope> synchroScopesState = new HashSet<SyncScope>();
                if(SynchroParamsManager.getInstance().isSynchroActivated(SyncScope.Photo))
                    synchroScopesState.add(SyncScope.Photo);
                if(SynchroParamsManager.getInstance().isSynchroActivated(SyncScope.Video))
                    synchroScopesState.add(SyncScope.Video);
                SyncServiceManager.clearConnection().stopSynchro(synchroScopesState,false);
            }

            TrackingManager.getInstance().setUserType(initMobile.getOfferCategory());
            TrackingManager.getInstance().setStorageType(initMobile.getAccountType());
            TrackingManager.getInstance().setComScoreId(initMobile.getRootId());
            // Read before UserIsRestricted is overwritten below. Writing the new flag first would
            // make hasRestrictionChanged always compare equal values.
            boolean previouslyRestricted = UserJourneyManager.getInstance().isUserRestricted();
            // Stores user restriction state for future use
            PreferencesManager.PreferencesEditor edit = PreferencesManager.getInstance().edit();
            edit.putBoolean(PreferenceKey.PreviousUserIsRestricted, previouslyRestricted);
            edit.commit();
            // Restricted means a GP segment account that is not ELU and has a trial space.
            // Example: GP, ELIGIBLE and trial true give true; the same account with ELU gives
            // false.
            boolean isRestricted =  initMobile.getOfferSegment() == AccountInfo.OfferSegment.GP && initMobile.getEluEligibility() != EluEligibility.ELU && initMobile.isTrial();
            logger.debug("computeInputForRulesAndGetStatus", "User is in restricted mode (UserCategory="+initMobile.getOfferSegment()+", UserEligibility="+initMobile.getEluEligibility()+", ExistedUserSpace="+initMobile.isTrial()+") : "+isRestricted);
            // Entering restricted mode clears the selection, cancels running sync operations and
            // resets sync parameters to their defaults.
            if (isRestricted) {
                SelectionManager.getInstance().clearSelection();
                SynchroManager.getInstance().cancelOperations();
                SynchroParamsManager.getInstance().loadDefaults(false);
            }

            AccountInfo.OfferType networkOffer = initMobile.getOfferType();

            FileUrlResolver.getInstance().updateDucsInfo(initMobile.getStorageQuota());

            // Stores offer configuration and restriction state for future use
            edit = PreferencesManager.getInstance().edit();
            // Stored by enum name so getCurrentNetworkOffer can read it back with valueOf; a null
            // offer type throws here and ends in ERROR_INIT_MOBILE.
            edit.putString(PreferenceKey.UserNetworkOfferOption, networkOffer.name());
            edit.putBoolean(PreferenceKey.UserIsRestricted, isRestricted);
            edit.commit();

            logger.warn("computeInputForRulesAndGetStatus", "User is multisim = " + initMobile.isPremium());

            // A premium account, logged as multi-SIM, that signed in implicitly gets IS_MULTISIM
            // with the active flag and returns at once. This skips special folders and the end
            // block. Explicit logins continue normally.
            if (initMobile.isPremium()) {
                logger.debug("computeInputForRulesAndGetStatus", "User is connected with his secondary SIM");
                if (loginType == AuthOrigin.IMPLICIT) {
                    logger.warn("computeInputForRulesAndGetStatus", "User is connected in IMPLICIT => goto explicit !");
                    userStatus = EligibilityState.IS_MULTISIM;
                    itemStateDto=new ItemStateDto();
                    itemStateDto.setState(userStatus);
                    itemStateDto.setSelected(cguResult);
                    return itemStateDto;
                }

            }

            // Registers the account's special folders: the trash folder takes the account's email
            // field and the sort folder takes its phone field.
            CacheManager.getInstance().addSpecialFolder(FolderType.Trash, initMobile.getEmail());
            CacheManager.getInstance().addSpecialFolder(FolderType.CloudATrier, initMobile.getPhone());

            if (initMobile.isCloudPlus()){
                String folderPath = initMobile.getClientId();

                // A missing or empty client id falls back to the hubFolderPath string resource.
                if(folderPath==null || "".equals(folderPath)) folderPath= MyCo.getAppContext().getString(R.string.hubFolderPath);

                CacheManager.getInstance().addSpecialFolder(FolderType.RootHub, folderPath);
                FileUrlResolver.updateHubInfo(initMobile.getContractType());
            }
            // Each entry of messages is registered as an additional special folder.
            if(initMobile.getMessages() != null) {
                logger.warn("computeInputForRulesAndGetStatus", "Another special folder founded");
                for(String folder : initMobile.getMessages()) {
                    logger.warn("computeInputForRulesAndGetStatus", "Special folder : " + folder);
                    CacheManager.getInstance().addSpecialFolder(FolderType.OtherSpecialFolder, folder);
                }
            }

            logger.info("computeInputForRulesAndGetStatus", "Get user status for " +
                    "(userCategory=" + initMobile.getOfferSegment() +
                    ", userType=" + initMobile.getOfferCategory() +
                    ", userEligibility=" + initMobile.getEluEligibility() +
                    ", existedUserSpace=" + initMobile.isTrial() +
                    ", is3G=" + is3GConnection +
                    ", authenticationOrigin=" + loginType +
                    ", displayMergePopup=" + displayMergePopup +
                    ") => " + userStatus);

        } catch (MediationException e) {
            logger.error("computeInputForRulesAndGetStatus", "Error when getting user status", e);
            userStatus = EligibilityState.ERROR_INIT_MOBILE;
        } catch (Exception e) {
            // Every failure lands on the same error state. cguResult keeps whatever value it had
            // when the failure struck, which is false if that happened before the active check.
            logger.error("computeInputForRulesAndGetStatus", "Error when getting user status", e);
            userStatus = EligibilityState.ERROR_INIT_MOBILE;
        }

        logger.info("computeInputForRulesAndGetStatus", "Check user status ...");

        {
            // Built on every path that reaches here, so these paths always return a non-null item;
            // cguAccepted is set to the same active flag.
            itemStateDto = new ItemStateDto();
            itemStateDto.setState(userStatus);
            itemStateDto.setSelected(cguResult);
            this.cguAccepted = cguResult;
        }

        // Only statuses that are not errors are persisted. On error the field reverts to the last
        // persisted status, or ERROR if none exists, while the returned item still carries the
        // error. Example: LastUserStatus holds MOBILE_ELECTED_EXPLICITE and the fetch fails, so
        // the item says ERROR_INIT_MOBILE if that state's isError() is true, yet getUserStatus()
        // then returns MOBILE_ELECTED_EXPLICITE.
        if (!userStatus.isError()) {
            PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();
            editor.putString(PreferenceKey.LastUserStatus, userStatus.name());
            editor.commit();
        }else{
            userStatus = EligibilityState.valueOf(PreferencesManager.getInstance().getString(PreferenceKey.LastUserStatus, EligibilityState.ERROR.name()));
        }

        return itemStateDto;
    }

	/**
	 * True only when account info is present, its EluEligibility is ELIGIBLE, and its category is
	 * I, I_M or M. ELU users, ineligible users, a null category and categories such as I_MAIL_ONLY
	 * or NSRU all give false.
	 */
	public boolean canSubscribe() {
		boolean result = false;

		if (getInitMobile() == null) {
			logger.error("canSubscribe", "InitMobile is null !");
		} else if (getInitMobile().getEluEligibility() != EluEligibility.ELIGIBLE) {
			logger.warn("canSubscribe", "User is not eligible (" + getInitMobile().getEluEligibility() + ")");
		} else {
			OfferCategory userType = getUserType();
			if (userType == null) {
				logger.error("canSubscribe", "UserType is null !");
			} else if (userType == OfferCategory.I || userType == OfferCategory.I_M) {
				logger.debug("canSubscribe", "Account " + userType + " subscription available");
				result = true;
			} else if (userType == OfferCategory.M) {
				logger.debug("canSubscribe", "Account can subscribe");
				result = true;
			} else {
				logger.warn("canSubscribe", "Account " + userType +" cannot subscribe");
			}
		}

		return result;
	}

    /**
     * Determines the user status from the offer and connection rules
     *
     * @param       userCategory
     * @param       offerCategory
     * @param       userEligibility
     * @param       existedUserSpace
     * @param       is3G
     * @param       authenticationOrigin
     * @return      EligibilityState
     */
    private EligibilityState getStatusForRules(AccountInfo.OfferSegment userCategory, OfferCategory offerCategory, EluEligibility userEligibility, boolean existedUserSpace, boolean is3G, AuthOrigin authenticationOrigin) {

        // Maps segment, then category, then eligibility, trial space, connection and login type to
        // a status. Any combination that no case returns for falls through to FAIL_RULES. A null
        // enum argument throws NullPointerException at its switch.
        switch (userCategory) {

            // GP with I_M or M works as follows. ELU splits only by login type. ELIGIBLE splits by
            // trial space, then by mobile versus other connection, and on mobile by login type,
            // while off mobile there is a single state. NON_ELIGIBLE maps straight to the
            // not-eligible state.
            case GP:
                switch (offerCategory) {
                    case I_M:

                        switch (userEligibility) {
                            case ELU:
                                switch (authenticationOrigin) {
                                    case IMPLICIT: return EligibilityState.INTERNET_MOBILE_ELECTED_IMPLICITE;
                                    case EXPLICIT: return EligibilityState.INTERNET_MOBILE_ELECTED_EXPLICITE;
                                    default:
                                        break;
                                }
                                break;

                            case ELIGIBLE:
                                // Example: an existing space on mobile with IMPLICIT login gives
                                // INTERNET_MOBILE_ELIGIBLE_STOCKAGE_IMPLICITE. The same user on
                                // Wifi gives INTERNET_MOBILE_ELIGIBLE_STOCKAGE_WIFI_EXPLICITE,
                                // whatever the login type.
                                if (existedUserSpace) {
                                    if (is3G) {
                                        switch (authenticationOrigin) {
                                            case IMPLICIT: return EligibilityState.INTERNET_MOBILE_ELIGIBLE_STOCKAGE_IMPLICITE;
                                            case EXPLICIT: return EligibilityState.INTERNET_MOBILE_ELIGIBLE_STOCKAGE_EXPLICITE;
                                        }

                                    } else {
                                        return EligibilityState.INTERNET_MOBILE_ELIGIBLE_STOCKAGE_WIFI_EXPLICITE;

                                    }
                                } else {
                                    if (is3G) {
                                        switch (authenticationOrigin) {
                                            case IMPLICIT: return EligibilityState.INTERNET_MOBILE_ELIGIBLE_IMPLICITE;
                                            case EXPLICIT: return EligibilityState.INTERNET_MOBILE_ELIGIBLE_EXPLICITE;
                                        }
                                    } else {
                                        return EligibilityState.INTERNET_MOBILE_ELIGIBLE_WIFI;

                                    }
                                }
                                break;
                            case NON_ELIGIBLE:
                                return EligibilityState.INTERNET_MOBILE_NOT_ELIGIBLE;
                        }
                        break;

                    case M:

                        switch (userEligibility) {
                            case ELU:
                                switch (authenticationOrigin) {
                                    case IMPLICIT: return EligibilityState.MOBILE_ELECTED_IMPLICITE;

                                    case EXPLICIT: return EligibilityState.MOBILE_ELECTED_EXPLICITE;

                                }
                                break;

                            case ELIGIBLE:
                                if (existedUserSpace) {
                                    if (is3G) {
                                        switch (authenticationOrigin) {
                                            case IMPLICIT: return EligibilityState.MOBILE_ELIGIBLE_STOCKAGE_IMPLICITE;

                                            case EXPLICIT: return EligibilityState.MOBILE_ELIGIBLE_STOCKAGE_EXPLICITE;

                                        }
                                    } else {
                                        return EligibilityState.MOBILE_ELIGIBLE_STOCKAGE_WIFI_EXPLICITE;
                                    }
                                } else {
                                    if (is3G) {
                                        switch (authenticationOrigin) {
                                            case IMPLICIT: return EligibilityState.MOBILE_ELIGIBLE_IMPLICITE;

                                            case EXPLICIT: return EligibilityState.MOBILE_ELIGIBLE_EXPLICITE;

                                        }
                                    } else {
                                        return EligibilityState.MOBILE_ELIGIBLE_WIFI;
                                    }
                                }
                                break;
                            case NON_ELIGIBLE:
                                return EligibilityState.MOBILE_NOT_ELIGIBLE;
                        }
                        break;


                    // Internet-only offers ignore connection and login type; only the trial space
                    // separates the eligible cases from each other, and likewise the non-eligible
                    // ones.
                    case I:

                        switch (userEligibility) {

                            case ELU:
                                return EligibilityState.INTERNET_ELECTED;

                            case ELIGIBLE:
                                if (existedUserSpace)
                                    return EligibilityState.INTERNET_STOCKAGE_ELIGIBLE;
                                else
                                    return EligibilityState.INTERNET_ELIGIBLE;
                            case NON_ELIGIBLE:
                                if (existedUserSpace)
                                    return EligibilityState.INTERNET_STOCKAGE_NOT_ELIGIBLE;
                                else
                                    return EligibilityState.INTERNET_NOT_ELIGIBLE;
                        }
                        break;

                    case I_MAIL_ONLY:
                        return EligibilityState.NOT_ELIGIBLE_I_MAIL_ONLY;

                    case OTHER:
                        return EligibilityState.NOT_ELIGIBLE;

                    case NSRU:
                        return EligibilityState.NOT_ELIGIBLE_NSRU;
                }
                break;

            case PRO:

                switch (offerCategory) {

                    case M:
                        return EligibilityState.PRO_WEB_ELECTED;

                    case I:
                        return EligibilityState.PRO_MOBILE_ELECTED;

                    case I_M:
                        return EligibilityState.PRO_INTERNET_MOBILE_ELECTED;
                }
                break;

            // ENT with M is elected with ELU, splits by trial space with NON_ELIGIBLE, and fails
            // the rules with ELIGIBLE. ENT with I_M is elected only with ELU, and every other ENT
            // category fails.
            case ENT:

                switch (offerCategory) {

                    case M:
                        switch (userEligibility) {

                            case ELU:
                                return EligibilityState.ENTERPRISE_ELECTED;

                            case NON_ELIGIBLE:
                                if (existedUserSpace)
                                    return EligibilityState.ENTERPRISE_STOCKAGE_INELIGIBLE;
                                else
                                    return EligibilityState.ENTERPRISE_INELIGIBLE;
                        }
                        break;

                    case I_M:
                        if (userEligibility == EluEligibility.ELU)
                            return EligibilityState.ENTERPRISE_ELECTED;
                }

        }
        // Reached by every unmatched combination, for example PRO with I_MAIL_ONLY or ENT with I.
        return EligibilityState.FAIL_RULES;
    }

    /**
     * Returns user status
     *
     * @return EligibilityState enum
     */
    public EligibilityState getUserStatus() {
        // Returns the field, not a fresh computation; after a failed computation this is the last
        // good status that was restored.
        return userStatus;
    }






    /**
     * Joins every cookie in the client's store as name=value pairs separated by "; "; an empty
     * store gives an empty string. httpClient must already be set.
     */
    private String buildCookieHeader() {
        List<Cookie> cookies = httpClient.getCookieStore().getCookies();
        StringBuilder ret = new StringBuilder();
        for (Cookie cookie : cookies) {
            if (ret.length() > 0) {
                ret.append("; ");
            }
            ret.append(cookie.getName()).append("=").append(cookie.getValue());
        }
        return ret.toString();
    }

    /**
     * Adds the cookie.
     *
     * @param name  the name
     * @param value the value
     */
    public void addCookie(String name, String value) {
        // Adds nothing when the name or value is null, when there is no client yet, or when a
        // cookie with that name already exists (compared ignoring case), so an existing value is
        // never replaced. The path "/" makes the cookie apply to every request path.
        if (name != null && value != null && httpClient != null && !hasCookie(name)) {
            BasicClientCookie cookie = new BasicClientCookie(name,value);
            cookie.setPath("/");
            httpClient.getCookieStore().addCookie(cookie);
        }
    }

    /**
     * Checks if is cookie exists.
     *
     * @param name the cookie name
     * @return true, if cookie exists
     */
    public boolean hasCookie(String name) {
        // Case-insensitive name match over the current client's store; without a client it returns
        // false.
        if (name != null && httpClient != null) {
            for (Cookie cookie : httpClient.getCookieStore().getCookies()) {
                if (name.equalsIgnoreCase(cookie.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Active flag from the last computeUserStatus run that reached its end block; true before any
     * such run.
     */
    public boolean isCguAccepted() {
        return cguAccepted;
    }

    private AccountInfo.OfferType toNetworkOffer(String networkOfferName) {
        // Only the exact string "3G" maps to OFFER_3G; anything else, null included, gives
        // OFFER_4G.
        return "3G".equals(networkOfferName) ? AccountInfo.OfferType.OFFER_3G : AccountInfo.OfferType.OFFER_4G;
    }
    
    public boolean isDisplayMergePopup() {
		return displayMergePopup;
	}

	public void setDisplayMergePopup(boolean displayMergePopup) {
		this.displayMergePopup = displayMergePopup;
	}

	/**
	 * A debug override takes priority. Otherwise the enum name stored by computeUserStatus is read
	 * back, defaulting to OFFER_3G when it is absent or is not a valid constant name.
	 */
	public AccountInfo.OfferType getCurrentNetworkOffer() {
        AccountInfo.OfferType networkOffer;
        if (DebugUtils.isSkipUserNetworkOffer()) {
            networkOffer = toNetworkOffer(DebugUtils.getUserNetworkOfferOption());
        } else {
            try {
                networkOffer = AccountInfo.OfferType.valueOf(preferences.getString(PreferenceKey.UserNetworkOfferOption, AccountInfo.OfferType.OFFER_3G.name()));
            } catch (Exception e) {
                logger.error("getCurrentNetworkOffer", "Unable to get UserNetworkOfferOption", e);
                networkOffer = AccountInfo.OfferType.OFFER_3G;
            }
        }
        return networkOffer;
    }

	@Override
	protected void restoreManagerState(BaseActivity activity, Bundle savedInstanceState, Object... params) {
		// A null bundle leaves the current cache untouched; otherwise the cache is replaced by
		// whatever the bundle holds under initMobileKey, possibly null.
		if (savedInstanceState != null) {
			initMobile = (AccountInfo) savedInstanceState.get(initMobileKey);
		}
	}

	@Override
	protected void saveManagerState(BaseActivity activity, Bundle outState) {
		// Writes the cached account info, which may be null, under initMobileKey.
		if (outState != null) {
			outState.putSerializable(initMobileKey, initMobile);
		}
	}

    /**
     *
     * @return eligibility status
     */
    public EligibilityStatus getSubscriptionState() {
        // Missing account info counts as NOT_ELIGIBLE, which shouldShowSubscribe treats as not
        // showing.
        return getInitMobile() != null ? getInitMobile().getEligibility() : EligibilityStatus.NOT_ELIGIBLE;
    }

    /**
     *
     * @return eligibility status
     */
    public EligibilityStatus getExtraStorageState() {
        // Missing account info counts as NOT_ELIGIBLE, which stops the extra storage popup.
        return getInitMobile() != null ? getInitMobile().getUpgradeEligibility() : EligibilityStatus.NOT_ELIGIBLE;
    }

    /**
     *
     * @return user type
     */
    public AccountInfo.OfferCategory getUserType() {
        // Null when no account info is available; canSubscribe treats that as unable to subscribe.
        return getInitMobile() != null ? getInitMobile().getOfferCategory() : null;
    }

    /**
     *
     * @return true if the user has a hub folder
     */
    public boolean hasHubFolder() {
        // False without account info; otherwise the account's cloud-plus flag.
        return getInitMobile() !=null ? getInitMobile().isCloudPlus() : false;
    }

    /**
     *
     * @return true by default when init mobile is missing
     */
    public boolean hasFsecureInfo() {
        // Unlike the other accessors, this defaults to true without account info; otherwise it
        // returns the account's dirty flag.
        return getInitMobile() !=null ? getInitMobile().isDirty() : true;
    }

    /**
     *
     * @return storage path, or null if init mobile is missing
     */
    public String getStoragePath() {
        // The account's root id, or null without account info.
        return getInitMobile() !=null ? getInitMobile().getRootId() : null;
    }

	/**
	 * Tells if user is in restricted mode, as stored by the last status computation
	 * @return true if user is in restricted mode
	 */
	public boolean isUserRestricted() {
		// Reads the flag stored by computeUserStatus; false before any computation has stored it.
		return PreferencesManager.getInstance().getBoolean(PreferenceKey.UserIsRestricted, false);
	}

	/**
	 * Tells whether user was previously in restricted mode or not
	 * @return true if user was previously in restricted mode
	 */
	public boolean wasPreviouslyRestricted() {
		// Value the restriction flag had just before the last computation overwrote it.
		return PreferencesManager.getInstance().getBoolean(PreferenceKey.PreviousUserIsRestricted, false);
	}

	/**
	 * Tells if user restricted mode has changed
	 * @return true if user restricted mode has changed
	 */
	public boolean hasRestrictionChanged() {
		// False until a first computation has stored the previous flag, so the very first run
		// never counts as a change. Example: previous true and current false give true.
		return PreferencesManager.getInstance().contains(PreferenceKey.PreviousUserIsRestricted) && (isUserRestricted() != wasPreviouslyRestricted());
	}

    /**
     * Checks if subscribe is to display
     * @return true if subscribe is available, but not too soon according to preferences values
     */
    public boolean shouldShowSubscribe() {

        // Shown only when the subscription state is ELIGIBLE, SubscriptionOptionRemember has not
        // been turned off (default true), and the last display either never happened or is more
        // than one day old.
        EligibilityStatus subscriptionState = getSubscriptionState();
        if (subscriptionState == null || subscriptionState != EligibilityStatus.ELIGIBLE) {
            return false;
        }
        if (!PreferencesManager.getInstance().getBoolean(PreferenceKey.SubscriptionOptionRemember, true)) {
            return false;
        }
        Calendar lastDisplayDate = getLastSubscribeDisplayDate();
        if (lastDisplayDate==null) {
            return true;
        }

        // Set to the current time minus one calendar day. Example: last shown at 10:00; at 09:00
        // the next day the threshold is 09:00 the day before, so the earlier display still blocks
        // it, while at 11:00 the threshold has passed 10:00 and it shows.
        GregorianCalendar dayBeforeYesterday = new GregorianCalendar();
        dayBeforeYesterday.add(Calendar.DATE, -1);

        return lastDisplayDate.compareTo(dayBeforeYesterday) < 0;
    }

    /**
     * Marks subscribe as displayed by storing current date into preference
     */
    public void markSubscribeDisplayed() {
        // Stores the current time in epoch milliseconds, which getLastSubscribeDisplayDate reads
        // back.
        PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();
        editor.putLong(PreferenceKey.LastSubscribeDisplayDate, new Date().getTime());
        editor.commit();
    }

    /**
     * Gets last display date of subscribe
     * @return last display date or null if  does not exist
     */
    public Calendar getLastSubscribeDisplayDate() {
        Calendar calendar = Calendar.getInstance();
        // Returning null when the key is absent keeps "never displayed" apart from a stored
        // timestamp.
        if (PreferencesManager.getInstance().contains(PreferenceKey.LastSubscribeDisplayDate))
            calendar.setTimeInMillis(PreferencesManager.getInstance().getLong(PreferenceKey.LastSubscribeDisplayDate, 0L));
        else
            calendar = null;
        return calendar;
    }

    /**
     * Gets last display date of extra storage popup
     * @return last display date or null if  does not exist
     */
    public Calendar getLastExtraStorageDisplayDate(boolean full) {
        Calendar calendar = Calendar.getInstance();
        // full selects its own key, so the full and short popups are throttled independently.
        PreferenceKey pk=full ? PreferenceKey.LastFullExtraStorageDisplayDate :PreferenceKey.LastExtraStorageDisplayDate;
        if (PreferencesManager.getInstance().contains(pk))
            calendar.setTimeInMillis(PreferencesManager.getInstance().getLong(pk, 0L));
        else
            calendar = null;
        return calendar;
    }

    /**
     * Checks if extra storage popup is to display
     * @param full is the extra storage popup full list or not
     * @return true if extra storage popup is available, but not too soon according to preferences values
     */
    public boolean shouldShowExtraStoragePopup(boolean full) {

        // Follows the same rule as shouldShowSubscribe, but uses upgrade eligibility plus a
        // remember flag and timestamp chosen by full.
        EligibilityStatus extraStorageState = getExtraStorageState();
        if (extraStorageState == null || extraStorageState != EligibilityStatus.ELIGIBLE) {
            return false;
        }

        boolean rememberChoice = full ? PreferencesManager.getInstance().getBoolean(PreferenceKey.ExtraStorageFullPopupRemember, true) : PreferencesManager.getInstance().getBoolean(PreferenceKey.ExtraStoragePopupRemember, true);
        if (!rememberChoice) {
            return false;
        }

        Calendar lastDisplayDate = getLastExtraStorageDisplayDate(full);
        if (lastDisplayDate==null) {
            return true;
        }

        GregorianCalendar dayBeforeYesterday = new GregorianCalendar();
        dayBeforeYesterday.add(Calendar.DATE, -1);

        return lastDisplayDate.compareTo(dayBeforeYesterday) < 0;
    }

    /**
     * compute=true drops the cache so the value is reread from the UserInitMobile preference;
     * missing account info counts as not read-only.
     */
    public boolean isReadOnly(boolean compute){
        boolean isOnReadOnly=false;
        // Forces init mobile to be reloaded from preferences
        if(compute)
            initMobile=null;
        if (getInitMobile() == null) {

			logger.error("isOnReadOnly", "InitMobile is null, readOnly = " + isOnReadOnly + " by default");

		} else if (getInitMobile().getAccessMode() == AccountInfo.AccessMode.READ_ONLY) {
            isOnReadOnly = true;
        }
        return isOnReadOnly;
    }

    /**
     * Marks extra storage as displayed by storing current date into preference
     */
    public void markExtraStorageDisplayed(boolean full) {
        // Uses the same key that getLastExtraStorageDisplayDate reads for the same full value, so
        // marking and checking stay paired.
        PreferenceKey pk=full ? PreferenceKey.LastFullExtraStorageDisplayDate : PreferenceKey.LastExtraStorageDisplayDate;
        PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();
        editor.putLong(pk, new Date().getTime());
        editor.commit();
    }
}
