package com.orange.fr.cloudorange.common.model;

/**
 * Each constant ties a stored setting to its key string, backend, value type, clear strategy and
 * multi-value flag. The key string is given apart from the constant name and often differs from
 * it. Two constants with the same key and backend would point at the same entry, so keys should
 * stay unique per backend. Keep existing key strings as written so values already saved under them
 * are still found.
 */
public enum PreferenceKey {

    /**
     * Removed means keepsOn is false at both login and logout, so this flag never survives a
     * session change.
     */
    RememberMe("REMEMBER_ME", StorageType.SharedPreferences, DataType.Boolean, ClearStrategy.Removed, false),
    // Preference for user login stored / managed in client side
    UserLogin("USER_LOGIN", StorageType.DatabaseSharedPreferences, DataType.String, ClearStrategy.KeepOnBoth, false),
    // Preference for user login before logout when "remember me" is set to false
    UserLoginPrevious("USER_LOGIN_PREVIOUS", StorageType.DatabaseSharedPreferences, DataType.String, ClearStrategy.KeepOnBoth, false),

    /**
     * Both login-save keys are kept at login and logout; only LoginSave is flagged as holding
     * multiple values.
     */
    LoginSaveIdx("LOGIN_SAVE_IDX",  StorageType.SharedPreferences, DataType.Integer, ClearStrategy.KeepOnBoth, false),
    LoginSave("LOGIN_SAVE",  StorageType.SharedPreferences, DataType.String, ClearStrategy.KeepOnBoth, true),

    // Preference to identify if user login implicitly
    IsImplicitLogin("IS_IMPLICIT_LOGIN", StorageType.SharedPreferences, DataType.Boolean, ClearStrategy.Removed, true),
    // Does client has already do a sync of his contacts in the platform ?
    ImportContactAlreadyDone("IMPORT_CONTACT_ALREADY_DONE", StorageType.SharedPreferences, DataType.Boolean, ClearStrategy.Removed, true),

    // Allows the display of splash screen only the first time the application is started (background's colour and icone's application set to the first represented screen after the splash screen
    SplashscreenWasLaunched("SPLASHSCREEN_WAS_LAUNCHED", StorageType.SharedPreferences, DataType.Boolean,  ClearStrategy.KeepOnBoth, false),
    // User PIN Code unset on logout
    UserPinCode("USER_PIN_CODE", StorageType.SharedPreferences, DataType.String, ClearStrategy.Removed, false),

    // To manage asking again for PIN Code, depending on time in background
    WasInBackground("WAS_IN_BACKGROUND", StorageType.SharedPreferences, DataType.Boolean, ClearStrategy.Removed, false),

    //Last User Network Status
    LastUserStatus("LAST_USER_STATUS", StorageType.SharedPreferences, DataType.String,  ClearStrategy.Removed, false),

    // Preference for Pim Mode users
    PhonePimMode("PHONE_PIM_MODE", StorageType.SharedPreferences, DataType.Integer, ClearStrategy.KeepOnBoth, false),

    // (optional) Store list of users login after migration m4b -> dco.
    @Deprecated
    UsersMigrationStates("USERS_MIGRATION_STATES", StorageType.DatabaseSharedPreferences, DataType.String, ClearStrategy.KeepOnBoth, false),
    // Store user's mediation session cookie jsessionId (null if none returned by server)
    MediationJSessionId("MEDIATION_JSESSIONID", StorageType.DatabaseSharedPreferences, DataType.String, ClearStrategy.KeepOnLogout, false),
    // Store user's updowncloud session cookie jsessionId (null if none returned by server)
    UpDownCloudJSessionId("UPDOWNCLOUD_JSESSIONID", StorageType.DatabaseSharedPreferences, DataType.String, ClearStrategy.KeepOnLogout, false),
    // For a dual-sim user, show once a Toast which inform the user that one phone number is randomly selected
    FirstElectedMessage("FIRST_ELECTED_MSG", StorageType.SharedPreferences, DataType.Boolean, ClearStrategy.KeepOnLogout, false),
    // Store user's "gallavio" session cookie jsessionId (null if none returned by server)
    GallavioJSessionId("GALLAVIO_JSESSIONID", StorageType.DatabaseSharedPreferences, DataType.String, ClearStrategy.KeepOnLogout, false),

    // Store user's status regarding migration . If true, iTop and Emails Tab will not be accessibles.
    UserIsMigrated("USER_IS_MIGRATED", StorageType.DatabaseSharedPreferences, DataType.Boolean, ClearStrategy.KeepOnLogout, false),

    // Store United system usage
    UserIsLogged("USER_IS_LOGGED", StorageType.DatabaseSharedPreferences, DataType.Boolean, ClearStrategy.Removed, false),

    /**
     * Kept at logout but dropped at the next login, like the session cookie keys above.
     */
    OptinShowed("OPTIN_SHOWED", StorageType.DatabaseSharedPreferences, DataType.Boolean,ClearStrategy.KeepOnLogout, false),

    /**
     * The key string does not follow the constant name; it is the key field, so keep it unchanged.
     */
    LoginByWizard("OCLOUDSettingStatus", StorageType.DatabaseSharedPreferences, DataType.Integer, ClearStrategy.Removed, false),

    // Dcam port
    DcamPuit("DCAM_PUIT", StorageType.SharedPreferences,DataType.String,ClearStrategy.Removed, false),
    // Store user's network offer option for option sharing
    // - Unknown : client did not yet called the updowncloud to fetch the option
    // - NotEligible : if user network offer is null
    // - Eligible : if user network offer is Option
    UserNetworkOfferOption("USER_NETWORK_OFFER_OPTION",  StorageType.DatabaseSharedPreferences, DataType.String, ClearStrategy.Removed, false),

    // Store app base path (ducs:// scheme for united client, oct:// for m4b)
    BasePath("BASE_PATH", StorageType.DatabaseSharedPreferences, DataType.String, ClearStrategy.Removed, false),

	// Store UrlWebApp of the mail webapp (given in SSO context)
	UrlWebappOrangeMail("URL_WEBAPP_ORANGE_MAIL", StorageType.SharedPreferences, DataType.String, ClearStrategy.KeepOnBoth, false),

    // store if sync done before or not
    LastInitDate("LAST_INIT_DATE", StorageType.SharedPreferences, DataType.String, ClearStrategy.Removed, false),

    // This preference is used to not initialize the Magic services and the capacity APIs
    // if the user is not loaded in the react app
    MagicIsLoad("MAGIC_IS_LOAD", StorageType.SharedPreferences, DataType.Boolean, ClearStrategy.Removed, false),
    /**
     * Indicates if a different user is currently logged on the SingleSignIn / SyncService
     */
    SyncUserHasChanged("SYNC_USER_HAS_CHANGED", StorageType.DatabaseSharedPreferences, DataType.Boolean, ClearStrategy.KeepOnBoth, false),

    /**
     * A multi-valued Long that keepsOn keeps at logout and drops at login.
     */
    SyncLastItemDate("SYNC_LAST_ITEM_DATE",StorageType.DatabaseSharedPreferences, DataType.Long,ClearStrategy.KeepOnLogout, true),

    /**
     * Stores the value of the last added item in MediaStore for a particular category.
     */
    MediaStoreLastAddedItemId("MediaStoreLastAddedItemId",StorageType.DatabaseSharedPreferences, DataType.Long, ClearStrategy.KeepOnLogout, true),

    FirstConnect("FIRST_CONNECT",StorageType.DatabaseSharedPreferences, DataType.Boolean, ClearStrategy.Removed, false),

    /**
     * These three use short lower-case key strings, unlike most entries. They are kept at logout
     * and dropped at login.
     */
    AccountSpaceMax("space_max", StorageType.SharedPreferences, DataType.Long, ClearStrategy.KeepOnLogout, false),
    AccountSpaceUsed("space_used", StorageType.SharedPreferences, DataType.Long, ClearStrategy.KeepOnLogout, false),
    UserEmail("email", StorageType.SharedPreferences, DataType.String, ClearStrategy.KeepOnLogout, false),

    // Last item sort preferences
    Sort("currentSort", StorageType.DatabaseSharedPreferences, DataType.String, ClearStrategy.Removed, true),
    /**
     * Sort and SortOrder are dropped at every login and logout, so each session starts with no
     * stored sort.
     */
    SortOrder("currentSortOrder", StorageType.DatabaseSharedPreferences, DataType.String, ClearStrategy.Removed, true),

    // User token for transcode APIs
    TranscodeToken("TRANSCODE_TOKEN", StorageType.DatabaseSharedPreferences, DataType.String, ClearStrategy.Removed, false),
    // User url  for transcode APIs
    TranscodeUrl("TRANSCODE_URL", StorageType.DatabaseSharedPreferences, DataType.String, ClearStrategy.Removed, false),

    // User url  for streaming
    StreamingUrl("STREAMING_URL", StorageType.DatabaseSharedPreferences, DataType.String, ClearStrategy.Removed, false),

    DucsBucketId("DUCS_BUCKET_ID", StorageType.DatabaseSharedPreferences, DataType.String, ClearStrategy.Removed, false),

    FileTransferNotifyIndex("FILE_TRANSFER_NOTIFY_INDEX",  StorageType.DatabaseSharedPreferences, DataType.Integer,  ClearStrategy.KeepOnLogout, true),
    // Feature non implémenté qui aurait permis de recovered une fois tout les médias
    // présent en local sur l'appareils
    ExistingMediaRecovered("ExistingMediaRecovered", StorageType.DatabaseSharedPreferences, DataType.Boolean, ClearStrategy.KeepOnLogout, true),

    // Keep the last selection done for the "Share folder dialog" to pre-configure the selection
    ShareFolderPopupRemember("SHARE_FOLDER_POPUP", StorageType.SharedPreferences, DataType.Boolean, ClearStrategy.KeepOnLogout, false),

    /**
     * Date keys are not uniform: LastAmpShowDate and LastInitDate are Strings, while the
     * Last*DisplayDate keys below are Longs. Reads and writes must use the dataType declared here.
     */
    LastAmpShowDate("LAST_AMP_SHOW_DATE", StorageType.SharedPreferences,DataType.String, ClearStrategy.Removed, false),
    // Flag for the amp action (Followed/Cancelled/Popup-shown)
    LastAmpAction("LAST_AMP_ACTION",StorageType.SharedPreferences,DataType.String, ClearStrategy.Removed, false),
    LastAmpMessage("LAST_AMP_MESSAGE", StorageType.SharedPreferences,DataType.String, ClearStrategy.Removed, false),
    LastAmpUrl("LAST_AMP_URL",StorageType.SharedPreferences,DataType.String, ClearStrategy.Removed, false),

    // Existing user tracking preferences
    // User consent has been set to accept tracking ?
    SendTraking("sendTraking", StorageType.SharedPreferences, DataType.Boolean,  ClearStrategy.KeepOnLogout, false),

    // All debug option should be persisted between Login and Logout
    DebugSkipOfferScreen("DEBUG_SKIP_OFFER_SCREEN", StorageType.SharedPreferences, DataType.Boolean, ClearStrategy.KeepOnBoth, false),
    /**
     * Every debug key is KeepOnBoth, so keepsOn returns true for both events and debug settings
     * survive any session change. Only DebugCookieError and DebugCookieExpired use the database
     * backend.
     */
    DebugUserEligibility("DEBUG_USER_ELIGIBILITY", StorageType.SharedPreferences, DataType.String, ClearStrategy.KeepOnBoth, false),
    DebugMergeStep("DEBUG_MERGE_STEP", StorageType.SharedPreferences, DataType.String, ClearStrategy.KeepOnBoth, false),
    DebugUserCategory("DEBUG_USER_CATEGORY", StorageType.SharedPreferences, DataType.String, ClearStrategy.KeepOnBoth, false),
    DebugUserType ("DEBUG_USER_TYPE", StorageType.SharedPreferences, DataType.String, ClearStrategy.KeepOnBoth, false),
    DebugUserIsPremium("DEBUG_USER_IS_PREMIUM", StorageType.SharedPreferences, DataType.String, ClearStrategy.KeepOnBoth, false),
    DebugUserHasMoreStorageOption("DEBUG_USER_HAS_EXTRA_STORAGE_OPTION", StorageType.SharedPreferences, DataType.String, ClearStrategy.KeepOnBoth, false),
    DebugUserAccountExist("DEBUG_USER_ACCOUNT_EXIST", StorageType.SharedPreferences, DataType.String, ClearStrategy.KeepOnBoth, false),
    DebugUserCloudPlusOption("DEBUG_USER_CLOUD_PLUS_OPTION", StorageType.SharedPreferences, DataType.Boolean, ClearStrategy.KeepOnBoth, false),
    /**
     * The key string does not match the constant name. Keep it as it is so stored values stay
     * readable.
     */
    DebugUserBucketStatus("DEBUG_DCO_MIGRATION_IN_PROGRESS", StorageType.SharedPreferences, DataType.String, ClearStrategy.KeepOnBoth, false),
    DebugCguAccepted("DEBUG_CGU_ACCEPTED", StorageType.SharedPreferences, DataType.Boolean, ClearStrategy.KeepOnBoth, false),
    DebugIsMultiSim("DEBUG_IS_MULTI_SIM", StorageType.SharedPreferences, DataType.Boolean, ClearStrategy.KeepOnBoth, false),
    DebugInitMobileError("DEBUG_INIT_MOBILE_ERROR", StorageType.SharedPreferences, DataType.Boolean, ClearStrategy.KeepOnBoth, false),
    DebugForceLoginOnSplashscreen("DEBUG_FORCE_SPLASH_LOGIN", StorageType.SharedPreferences, DataType.Boolean, ClearStrategy.KeepOnBoth, false),
    DebugLogIntoFile("DEBUG_LOG_INTO_FILE", StorageType.SharedPreferences, DataType.Boolean, ClearStrategy.KeepOnBoth, false),
    DebugSkipUserNetworkOffer("DEBUG_SKIP_USER_NETWORK_OFFER", StorageType.SharedPreferences, DataType.Boolean, ClearStrategy.KeepOnBoth, false),
    DebugUserNetworkOfferOption("DEBUG_USER_NETWORK_OFFER_OPTION", StorageType.SharedPreferences, DataType.String, ClearStrategy.KeepOnBoth, false),
    DebugSkipIsMigrated("DEBUG_SKIP_IS_MIGRATED", StorageType.SharedPreferences, DataType.Boolean, ClearStrategy.KeepOnBoth, false),
    DebugUserIsMigrated("DEBUG_USER_IS_MIGRATED", StorageType.SharedPreferences, DataType.Boolean, ClearStrategy.KeepOnBoth, false),
    DebugCookieError("DEBUG_COOKIE_ERROR", StorageType.DatabaseSharedPreferences, DataType.Boolean, ClearStrategy.KeepOnBoth, false),
    DebugCookieExpired("DEBUG_COOKIE_EXPIRED", StorageType.DatabaseSharedPreferences, DataType.Boolean, ClearStrategy.KeepOnBoth, false),
    DebugSkipNetworkConnection("DEBUG_SKIP_NETWORK_CONNECTION", StorageType.SharedPreferences, DataType.Boolean, ClearStrategy.KeepOnBoth, false),
    DebugNetworkConnectionType("DEBUG_NETWORK_CONNECTION_TYPE", StorageType.SharedPreferences, DataType.String, ClearStrategy.KeepOnBoth, false),
    DebugEnvironment("DEBUG_ENVIRONMENT", StorageType.SharedPreferences, DataType.String, ClearStrategy.KeepOnBoth, false),


    /**
     * Multi-valued, kept at logout and dropped at login.
     */
    PopupIsShown("POPUP_IS_SHOWN", StorageType.DatabaseSharedPreferences, DataType.Boolean, ClearStrategy.KeepOnLogout, true),

    CurrentUniverse("CURRENT_UNIVERSE", StorageType.SharedPreferences, DataType.String, ClearStrategy.Removed, false),

    IdAudioFilePlaying("ID_AUDIO_FILE_PLAYING", StorageType.DatabaseSharedPreferences, DataType.String, ClearStrategy.Removed, false),

    /**
     * Store the total bytes used by the offline cache for a particular user. In the case of multiple accounts,
     * the cache is shared among all accounts connected. So this total size will be different
     * for each user.
     */
    OfflineCacheSize("OFFLINE_CACHE_SIZE", StorageType.DatabaseSharedPreferences, DataType.Long, ClearStrategy.KeepOnLogout, false),

    /**
     * User is restricted to acces original content server.
     * Only user with "RESTRICTED" status, could access "restrictedAccess" webapp.
     * Right to view contents could be forced to restricted user:
     * through the view of trash or flat view (via iOS)
     */
    UserIsRestricted("USER_IS_RESTRICTED", StorageType.SharedPreferences, DataType.Boolean, ClearStrategy.Removed, false),
    /**
     * Like UserIsRestricted, this is dropped at both login and logout.
     */
    PreviousUserIsRestricted("PREVIOUS_USER_IS_RESTRICTED", StorageType.SharedPreferences, DataType.Boolean, ClearStrategy.Removed, false),

    LastSubscribeDisplayDate("LAST_SUSCRIBE_DISPLAY", StorageType.SharedPreferences, DataType.Long, ClearStrategy.KeepOnLogout, false),
    ExtraStoragePopupRemember("EXTRA_POPUP", StorageType.SharedPreferences, DataType.Boolean, ClearStrategy.KeepOnLogout, false),
    ExtraStorageFullPopupRemember("EXTRA_FULL_POPUP", StorageType.SharedPreferences, DataType.Boolean, ClearStrategy.KeepOnLogout, false),
    SubscriptionOptionRemember("SUSCRIBE_POPUP_REMEMBER", StorageType.SharedPreferences, DataType.Boolean, ClearStrategy.KeepOnLogout, false),
    LastFullExtraStorageDisplayDate("LAST_FULL_EXTRA_DISPLAY", StorageType.SharedPreferences, DataType.Long, ClearStrategy.KeepOnLogout, false),
    LastExtraStorageDisplayDate("LAST_EXTRA_DISPLAY", StorageType.SharedPreferences, DataType.Long, ClearStrategy.KeepOnLogout, false),
    /**
     * The only date key in this group that is also kept at login.
     */
    LastCloseAllActivitiesDate("LAST_CLOSE_ALL_ACTIVITIES_DATE", StorageType.SharedPreferences, DataType.Long, ClearStrategy.KeepOnBoth, false),

    // DO NOT USE : Key to certainly remove
    UserInitMobile("USER_INIT_MOBILE", StorageType.DatabaseSharedPreferences, DataType.String, ClearStrategy.Removed, false),

    /**
     * Needed to detect if the current user has been migrated
     * and if he was not at his last connection, we will display a landingPage (@link AppActivity#DCO_STATUT_HOMOLOGATION_INITIALITED)
     * in the right panel, notifying them that the switch to Cloud Orange is in progress.
     * However if he has already be migrated (AppActivity#DCO_STATUT_HOMOLOGATION_COMPLETED_SUCCESS) at last connection,
     * he will not see again this landing page.
     */
    LastUserMigrationStatutDco("LAST_USER_MIGRATION_STATUT_DCO", StorageType.DatabaseSharedPreferences, DataType.String, ClearStrategy.Removed, false),

    /**
     * @brief A boolean to know if a file transfer is in progress.
     *
     * Used to avoid all tracking which is not related to a file transfer test (RUM, scheduled traces).
     */
    FileTransferInProgress("FILE_TRANSFER_IN_PROGRESS", StorageType.DatabaseSharedPreferences, DataType.Boolean, ClearStrategy.Removed, true),

    /**
     * These three are KeepOnBoth, so they survive any login or logout. LibVlcDownloaded is an
     * Integer, not a Boolean.
     */
    EmbeddedVersion("EMBEDDED_VERSION", StorageType.SharedPreferences, DataType.String, ClearStrategy.KeepOnBoth, false),

    LibVlcDownloaded("LIB_VLC_DOWNLOADED", StorageType.DatabaseSharedPreferences, DataType.Integer, ClearStrategy.KeepOnBoth, false),
    SkipLibVlc("SKIP_LIB_VLC", StorageType.SharedPreferences, DataType.Boolean, ClearStrategy.KeepOnBoth, false),

    // hub functionality
    HubInfo("HUB_INFO", StorageType.DatabaseSharedPreferences, DataType.String, ClearStrategy.Removed, true),
    /**
     * The hub keys are multi-valued and dropped at both login and logout.
     */
    StorageCloudInfo("STORAGE_CLOUD_INFO", StorageType.DatabaseSharedPreferences, DataType.String, ClearStrategy.Removed, true),
    StorageHubInfo("STORAGE_HUB_INFO", StorageType.DatabaseSharedPreferences, DataType.String, ClearStrategy.Removed, true),
    Interval_Sms_Synchronisation("INTERVAL_SMS_SYNCHRONISATION", StorageType.DatabaseSharedPreferences, DataType.Long, ClearStrategy.Removed, false),

    //boolean val for call interval_syn for sms
    Pim_Sync_Processing("PIM_SYNC_PROCESSING", StorageType.DatabaseSharedPreferences, DataType.Boolean, ClearStrategy.Removed, false),
    /**
     * Kept at logout, unlike the neighbouring sync keys, which are dropped on both events.
     */
    isMoreStorage("IS_MORE_STORAGE", StorageType.DatabaseSharedPreferences, DataType.Boolean, ClearStrategy.KeepOnLogout, false),
    Contact_Sync_Status("CONTACT_SYNC_STATUS", StorageType.DatabaseSharedPreferences, DataType.String, ClearStrategy.Removed, false),

    //calendar sync status
    Calendar_Sync_Status("CALENDAR_SYNC_STATUS", StorageType.DatabaseSharedPreferences, DataType.String, ClearStrategy.Removed, false);

    /**
     * These fields are public and not final, so assigning one changes this constant for every
     * caller in the process. clearStrategy directly drives keepsOn.
     */
    public String key;
    public StorageType storageType;
    public DataType dataType;
    public ClearStrategy clearStrategy;
    public boolean multipleValues;

    /**
     * Arguments are positional: key, storage type, data type, clear strategy, multipleValues.
     */
    PreferenceKey(String key, StorageType storageType, DataType dataType, ClearStrategy clearStrategy, boolean multipleValues) {
        this.key = key;
        this.storageType = storageType;
        this.dataType = dataType;
        this.clearStrategy = clearStrategy;
        this.multipleValues = multipleValues;
    }

    @Override
    public String toString() {
        // Example: RememberMe{key=REMEMBER_ME, type=SharedPreferences, dataType=Boolean,
        // clearStrategy=Removed, multipleValues=false}.
        return name() + "{" +
                "key=" + key +
                ", type=" + storageType +
                ", dataType=" + dataType +
                ", clearStrategy=" + clearStrategy +
                ", multipleValues=" + multipleValues +
                '}';
    }

    /**
     * Checks if the value should be kept depending on the event.
     * <ul>
     *     <li>Login : if clear strategy is {@link ClearStrategy#KeepOnBoth}</li>
     *     <li>Logout : if clear strategy is {@link ClearStrategy#KeepOnLogout} or {@link ClearStrategy#KeepOnBoth}</li>
     * </ul>
     * @param sessionEvent the events that effects the clear strategy
     * @return true if the value should be kept in the case of the given event
     */
    public boolean keepsOn(SessionEvent sessionEvent) {
        // Outcomes: Removed gives false for both events. KeepOnLogout gives false at Login and
        // true at Logout. KeepOnBoth gives true for both. A null event matches neither branch and
        // returns false, and == never throws.
        return (sessionEvent == SessionEvent.Login && clearStrategy == ClearStrategy.KeepOnBoth) ||
                (sessionEvent == SessionEvent.Logout && (clearStrategy == ClearStrategy.KeepOnLogout || clearStrategy == ClearStrategy.KeepOnBoth));
    }
}
