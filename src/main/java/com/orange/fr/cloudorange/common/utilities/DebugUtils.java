/*
 * Provides a developer menu and a set of stored overrides that let testers fake account, network,
 * cookie and player states, plus tools that dump diagnostics. Most override getters first check
 * whether their DebugMenuItem is enabled for the current build environment. They then read a value
 * from PreferencesManager, fall back to a default read from app resources, and use a hard-coded
 * constant when that lookup throws. buildDebugMenu turns the enabled items into a submenu whose
 * labels show current values, and onDebugMenuItemSelected maps the chosen id back to an item to
 * toggle a preference, open a choice dialog or run an action. applyDebugInitMobileOverrides copies
 * the stored overrides onto an AccountInfo, and generateReportArchive writes diagnostic text files
 * to external storage, zips them and deletes the temporaries.
 */
package com.orange.fr.cloudorange.common.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.dto.AccountInfo;
import com.orange.fr.cloudorange.common.dto.AccountInfo.AccessMode;
import com.orange.fr.cloudorange.common.dto.AccountInfo.AccountType;
import com.orange.fr.cloudorange.common.dto.AccountInfo.EligibilityStatus;
import com.orange.fr.cloudorange.common.dto.AccountInfo.EluEligibility;
import com.orange.fr.cloudorange.common.dto.AccountInfo.MergeState;
import com.orange.fr.cloudorange.common.dto.AccountInfo.OfferCategory;
import com.orange.fr.cloudorange.common.dto.AccountInfo.OfferSegment;
import com.orange.fr.cloudorange.common.dto.DucsInfo;
import com.orange.fr.cloudorange.common.dto.HubInfosDto;
import com.orange.fr.cloudorange.common.model.BuildEnvironment;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.StorageType;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.support.FileUrlResolver;
import com.orange.fr.cloudorange.common.support.LanWanDetector;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.NetworkLimitationManager;
import com.orange.fr.cloudorange.common.support.NetworkLimitationManager.NetworkType;
import com.orange.fr.cloudorange.common.support.OfflineFileManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager.PreferencesEditor;
import com.orange.fr.cloudorange.common.support.RoamingDetector;
import com.orange.fr.cloudorange.common.support.VlcLibraryManager;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.support.SessionManager.CookieType;
import com.orange.fr.cloudorange.common.api.request.ResetUserMediation;
import com.orange.fr.cloudorange.common.h.exception.MediationBaseException;
import com.orange.fr.cloudorange.common.h.exception.MissingTagException;
import com.orange.fr.cloudorange.common.services.AudioService;
import com.orange.fr.cloudorange.common.services.CacheUpdaterService;
import com.orange.fr.cloudorange.common.services.FileTransferService;
import com.orange.fr.cloudorange.common.services.SyncService;
import com.orange.fr.cloudorange.common.services.manager.ServiceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Every member is static; the only state held is the logger and the cached file-logging switch.
 */
public class DebugUtils {

    /**
     * Shared logger for the static methods and nested classes here; logStackTraceTo writes through
     * it when no logger is passed.
     */
    private static final AppLogger LOG = AppLogger.forClass(DebugUtils.class);

    /**
     * Cached on/off state of file logging for this process: null until activateLogIntoFile runs,
     * which isLogIntoFileActive treats as false. It is kept apart from the stored preference that
     * isLogIntoFile reads.
     */
    private static Boolean logIntoFileEnabled = null;

    /**
     * Returns a constant false, so getDebugMode always reads the resource string and
     * randomizeOrientation leaves orientation alone.
     */
    public static boolean isDebugBuild() {
    	return false;
    }

    /**
     * Resolves the environment from the debugMode string resource through Enum.valueOf, which
     * throws IllegalArgumentException when the text names no constant; nothing here catches it.
     * DebugMenuItem.isEnabled and showDebugToast call this on every check, so the resource is read
     * again each time rather than cached.
     */
    public static BuildEnvironment getDebugMode() {
        if (isDebugBuild()) return BuildEnvironment.None;
        return BuildEnvironment.valueOf(MyCo.getAppContext().getString(R.string.debugMode));
    }

    /**
     * When active, draws from a time-seeded generator in 0..9: draws 6 to 9 (four in ten) give
     * landscape, and 0 to 5 (six in ten) give portrait.
     */
    public static void randomizeOrientation(Activity activity) {
        if (isDebugBuild()) {
            Random r = new Random(new Date().getTime());
            int i = r.nextInt(10);
            if (i > 5) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * Shows the toast only when the environment is not None and its code is at least the code of
     * showInDebugMode, the same rule DebugMenuItem.isEnabled applies; the message gets a [Debug]
     * prefix. Otherwise the skipped message is only traced.
     */
    public static void showDebugToast(String message, int duration, BuildEnvironment showInDebugMode) {
        if (getDebugMode() != BuildEnvironment.None && getDebugMode().code >= showInDebugMode.code) {
            CloudUtils.showToastMessage("[Debug] " + message, duration);
        } else {
            LOG.trace("showToast", "Don't show toast : getDebugMode {" + getDebugMode() + "}, showInDebugMode {" + showInDebugMode + "}");
        }
    }

    public static void logStackTrace(String message) {
        DebugUtils.logStackTraceTo(message, null);
    }

    /**
     * Forces an ArithmeticException by dividing by zero so the caught exception carries the
     * current call stack, then logs it at debug level through the given logger, or through LOG
     * when logger is null. Nothing is thrown to the caller.
     */
    public static void logStackTraceTo(String message, AppLogger logger) {
        try {
            int zero = 0;
            int unused = 1 / zero;
        } catch (Exception e) {
            if (logger != null) {
                logger.debug(message, "Stack trace : ", e);
            } else {
                LOG.debug(message, "Stack trace : ", e);
            }
        }
    }

    /**
     * Queues a UserStatusTask built with a null argument through the shared AsyncTaskManager under
     * the unique_keep_old uniqueness policy; it backs the Force initMobile menu entry.
     */
    private static void scheduleForceInitMobile() {
        UserStatusTask task = new UserStatusTask(null);
        AsyncTaskManager.getInstance().execute(task, AsyncTaskManager.TaskUniqueness.unique_keep_old);
    }
    
    /*
     * SkipOfferScreen
     */

    public static boolean isSkipOfferScreen() {
        // Returns false whenever the SkipOfferScreen item is disabled, ignoring any stored value;
        // otherwise reads the stored flag with the skipOfferScreen resource as default.
        // applyDebugInitMobileOverrides and every indented user entry in buildDebugMenu depend on
        // this result.
        boolean result = false;
        if (DebugMenuItem.SkipOfferScreen.isEnabled()) {
            try {
                // A stored value of another type or a failing read lands in the catch, which uses
                // the resource default instead.
                result = PreferencesManager.getInstance().getBoolean(PreferenceKey.DebugSkipOfferScreen, getDefaultSkipOfferScreen());
            } catch (Exception e) {
                LOG.error("skipOfferScreen", "Unable to get skipOfferScreen", e);
                result = getDefaultSkipOfferScreen();
            }
        }
        return result;
    }

    public static AccountInfo.OfferSegment getUserCategory() {
        // Unlike isSkipOfferScreen, a disabled item yields the resource default rather than a
        // fixed value, so callers always get a non-null segment. The stored text must equal an
        // OfferSegment constant name exactly; any other text makes valueOf throw and the default
        // is used.
        AccountInfo.OfferSegment result = null;
        if (DebugMenuItem.ChooseUserCategory.isEnabled()) {
            try {
                // The default is passed as its constant name so that an absent key parses back to
                // that same default segment.
                result = AccountInfo.OfferSegment.valueOf(PreferencesManager.getInstance().getString(PreferenceKey.DebugUserCategory, getDefaultUserCategory().name()));
            } catch (Exception e) {
                LOG.error("skipOfferScreen", "Unable to get skipOfferScreen", e);
                result = getDefaultUserCategory();
            }
        } else {
            result = getDefaultUserCategory();
        }
        return result;
    }

    public static AccountInfo.OfferCategory getUserType() {
        AccountInfo.OfferCategory result = null;
        if (DebugMenuItem.ChooseUserType.isEnabled()) {
            try {
                result = AccountInfo.OfferCategory.valueOf(PreferencesManager.getInstance().getString(PreferenceKey.DebugUserType, getDefaultUserType().name()));
            } catch (Exception e) {
                LOG.error("skipOfferScreen", "Unable to get skipOfferScreen", e);
                result = getDefaultUserType();
            }
        } else {
            result = getDefaultUserType();
        }
        return result;
    }

    public static AccountInfo.EluEligibility getUserEligibility() {
        // Same pattern for EluEligibility, with ELU as the last-resort constant inside
        // getDefaultUserEligibility.
        AccountInfo.EluEligibility result = null;
        if (DebugMenuItem.ChooseUserEligibility.isEnabled()) {
            try {
                result = AccountInfo.EluEligibility.valueOf(PreferencesManager.getInstance().getString(PreferenceKey.DebugUserEligibility, getDefaultUserEligibility().name()));
            } catch (Exception e) {
                LOG.error("skipOfferScreen", "Unable to get skipOfferScreen", e);
                result = getDefaultUserEligibility();
            }
        } else {
            result = getDefaultUserEligibility();
        }
        return result;
    }

    public static AccountInfo.MergeState getMergeStep() {
        // Same pattern for MergeState; in applyDebugInitMobileOverrides the value chosen here also
        // decides whether the account is marked shared.
        AccountInfo.MergeState result = null;
        if (DebugMenuItem.ChooseMergeStep.isEnabled()) {
            try {
                result = AccountInfo.MergeState.valueOf(PreferencesManager.getInstance().getString(PreferenceKey.DebugMergeStep, getDefaultMergeStep().name()));
            } catch (Exception e) {
                LOG.error("skipOfferScreen", "Unable to get skipOfferScreen", e);
                result = getDefaultMergeStep();
            }
        } else {
            result = getDefaultMergeStep();
        }
        return result;
    }

    public static boolean isUserCloudPlusOption() {
        // Read as a real boolean, unlike the string-backed enum overrides; when the item is
        // disabled the debugUserCloudPlus bool resource decides, with true as its fallback.
        boolean result = false;
        if (DebugMenuItem.ChooseUserCloudPlusOption.isEnabled()) {
            try {
                result = PreferencesManager.getInstance().getBoolean(PreferenceKey.DebugUserCloudPlusOption, getDefaultUserCloudPlusOption());
            } catch (Exception e) {
                LOG.error("ChooseUserCloudPlusOption", "Unable to get ChooseUserCloudPlusOption", e);
                result = getDefaultUserCloudPlusOption();
            }
        } else {
            result = getDefaultUserCloudPlusOption();
        }
        return result;
    }

    public static AccountInfo.EligibilityStatus getUserIsPremium() {
        AccountInfo.EligibilityStatus result = null;
        if (DebugMenuItem.ChooseUserIsPremium.isEnabled()) {
            try {
                // The default goes through String.valueOf, which calls toString, so it parses back
                // only when the enum's toString equals its constant name.
                result = AccountInfo.EligibilityStatus.valueOf(PreferencesManager.getInstance().getString(PreferenceKey.DebugUserIsPremium, String.valueOf(getDefaultUserIsPremium())));
            } catch (Exception e) {
                LOG.error("skipOfferScreen", "Unable to get skipOfferScreen", e);
                result = getDefaultUserIsPremium();
            }
        } else {
            result = getDefaultUserIsPremium();
        }
        return result;
    }

    public static AccountInfo.EligibilityStatus getUserHasMoreStorageOption() {
        // Same text-to-EligibilityStatus pattern as getUserIsPremium with its own key and default;
        // ELIGIBLE is the last-resort constant.
        AccountInfo.EligibilityStatus result = null;
        if (DebugMenuItem.ChooseUserHasMoreStorageOption.isEnabled()) {
            try {
                result = AccountInfo.EligibilityStatus.valueOf(PreferencesManager.getInstance().getString(PreferenceKey.DebugUserHasMoreStorageOption, String.valueOf(getDefaultUserHasMoreStorageOption())));
            } catch (Exception e) {
                LOG.error("skipOfferScreen", "Unable to get skipOfferScreen", e);
                result = getDefaultUserHasMoreStorageOption();
            }
        } else {
            result = getDefaultUserHasMoreStorageOption();
        }
        return result;
    }

    public static boolean isUserAccountExist() {
        // The flag is stored as text (the menu offers true and false as strings), and
        // Boolean.valueOf gives true only for true in any letter case; any other stored text reads
        // as false instead of falling back to the default.
        boolean result = false;
        if (DebugMenuItem.ChooseUserAccountExist.isEnabled()) {
            try {
                result = Boolean.valueOf(PreferencesManager.getInstance().getString(PreferenceKey.DebugUserAccountExist, String.valueOf(getDefaultUserAccountExist())));
            } catch (Exception e) {
                LOG.error("skipOfferScreen", "Unable to get skipOfferScreen", e);
                result = getDefaultUserAccountExist();
            }
        } else {
            result = getDefaultUserAccountExist();
        }
        return result;
    }

    public static AccountInfo.AccessMode getUserBucketStatus() {
        // Same pattern for AccessMode; the menu label shows getValue() of the result, while the
        // stored text must be a constant name, which is what the choice array holds.
        AccountInfo.AccessMode result = null;
        if (DebugMenuItem.ChooseUserBucketStatus.isEnabled()) {
            try {
                result = AccountInfo.AccessMode.valueOf(PreferencesManager.getInstance().getString(PreferenceKey.DebugUserBucketStatus, String.valueOf(getDefaultUserBucketStatus())));
            } catch (Exception e) {
                LOG.error("getUserBucketStatus", "Unable to get DefaultUserBucketStatus", e);
                result = getDefaultUserBucketStatus();
            }
        } else {
            result = getDefaultUserBucketStatus();
        }
        return result;
    }

    /**
     * Persists raw text under prefKey and saves at once; the enum-backed getters parse whatever is
     * written here, so text that is not an exact constant name makes them fall back to their
     * defaults.
     */
    static void showStringSetting(PreferenceKey prefKey, String value) {
        LOG.debug("setUserOffer", "prefKey:" + prefKey.name() + " value:" + value);
        PreferencesEditor editor = PreferencesManager.getInstance().edit();
        editor.putString(prefKey, value);
        editor.save();
    }

    /**
     * LogInFile
     */

    public static boolean isLogIntoFile() {
    	// Checks contains first, so an explicitly stored false is honoured and only an absent key
    	// uses the logIntoFile resource. If the read throws, the result stays false with no
    	// fallback; a disabled LogInFile item also gives false.
    	boolean result = false;
    	if(DebugMenuItem.LogInFile.isEnabled()){
	        try {
	            if (PreferencesManager.getInstance().contains(PreferenceKey.DebugLogIntoFile)) {
	            	result = PreferencesManager.getInstance().getBoolean(PreferenceKey.DebugLogIntoFile, getDefaultLogIntoFile());
	            } else {
	            	result = getDefaultLogIntoFile();
	            }
	        } catch (Exception e) {
	            LOG.error("logIntoFile", "Unable to get logIntoFile", e);
	        }
    	}
        return result;
    }

    /**
     * SkipUserNetworkOffer
     */

    public static boolean isSkipUserNetworkOffer() {
        // Returns false when its item is disabled, otherwise the stored flag with the
        // skipUserNetworkOffer resource as default. The result also decides whether buildDebugMenu
        // lists the network offer choice entry.
        boolean result = false;
        if (DebugMenuItem.SkipUserNetworkOfferOption.isEnabled()) {
            try {
                result = PreferencesManager.getInstance().getBoolean(PreferenceKey.DebugSkipUserNetworkOffer, getDefaultSkipUserNetworkOffer());
            } catch (Exception e) {
                LOG.error("logIntoFile", "Unable to get networkOfferTest", e);
                result = getDefaultSkipUserNetworkOffer();
            }
        }
        return result;
    }

	/**
     * HubPlayer
     */

    public static boolean isSkipLibVlc() {
       // Backs the Hub player toggle: true selects the Natif label, false the Vlc label. A
       // disabled HubPlayer item gives false without reading the preference.
       boolean result = false;
        if (DebugMenuItem.HubPlayer.isEnabled()) {
            try {
                result = PreferencesManager.getInstance().getBoolean(PreferenceKey.SkipLibVlc, getDefaultSkipLibVlc());
            } catch (Exception e) {
                LOG.error("logIntoFile", "Unable to get networkOfferTest", e);
                result = getDefaultSkipLibVlc();
            }
        }
        return result;
    }

    /**
     * UserNetworkOfferOption
     */

    public static String getUserNetworkOfferOption() {
        // Not gated by any menu item, so it reads the stored choice in every environment; the
        // userNetworkOfferValue resource is the default, and 4G the last resort if that resource
        // cannot be read.
        String result = null;
        try {
                result = PreferencesManager.getInstance().getString(PreferenceKey.DebugUserNetworkOfferOption, getDefaultUserNetworkOffer());
        } catch (Exception e) {
            LOG.error("getUserNetworkOfferOption", "Unable to get UserNetworkOfferOption", e);
            result = getDefaultUserNetworkOffer();
        }
        return result;
    }

    /**
     * Writes the chosen offer and saves at once; the value is stored as given, with no check
     * against a list.
     */
    public static void setUserNetworkOfferOption(String value) {
        PreferencesEditor editor = PreferencesManager.getInstance().edit();
        editor.putString(PreferenceKey.DebugUserNetworkOfferOption, value);
        editor.save();
    }

    /**
    *  Use to simulate a migrated user or not
    */

    public static boolean isSkipIsMigrated() {
        // Returns false when its gating item is disabled, otherwise the stored flag with
        // getDefaultSkipIsMigrated as default. When true, buildDebugMenu also lists the
        // user-is-migrated entry.
        boolean result = false;
        if (DebugMenuItem.SkipUserNetworkOfferOption.isEnabled()) {
            try {
                result = PreferencesManager.getInstance().getBoolean(PreferenceKey.DebugSkipIsMigrated, getDefaultSkipIsMigrated());
            } catch (Exception e) {
                LOG.error("logIntoFile", "Unable to get isMigrated Test", e);
                result = getDefaultSkipIsMigrated();
            }
        }
        return result;
    }

    /**
    * Use to skip is migrated check
    */

   private static boolean getDefaultSkipIsMigrated() {
       // Starts and falls back at true, so a missing skipIsMigrated bool resource means the check
       // is skipped.
       boolean result = true;
       try {
                result = MyCo.getAppContext().getResources().getBoolean(R.bool.skipIsMigrated);
            } catch (Exception e) {
                LOG.error("getDefaultSkipIsMigrated", "Unable to get DefaultSkipIsMigrated", e);
                result = true;
            }
       return result;
   }
   
    /**
    * Use to set user to be migrated or not
    */
   
    public static boolean isUserIsMigrated() {
		// Reads the stored flag without any menu item gate; getDefaultUserIsMigrated supplies both
		// the default and the fallback.
		boolean result = false;

		try{
			result = PreferencesManager.getInstance().getBoolean(
					PreferenceKey.DebugUserIsMigrated,
					getDefaultUserIsMigrated());
		} catch (Exception e) {
			LOG.error("getisMigrated", "Unable to get isMigrated", e);
			result = getDefaultUserIsMigrated();
		}

		return result;
	}
	
	/**
	 * Use to set/unset cookie error
	 */
    
    public static boolean isCookieError() {
        // Ungated read of the simulated cookie-error flag; default and fallback both come from
        // getDefaultCookieError, which itself falls back to true.
        boolean result = false;
        try{
        	result = PreferencesManager.getInstance().getBoolean(
        			PreferenceKey.DebugCookieError,
        			getDefaultCookieError());
        } catch (Exception e){
        	LOG.error("isCookieError", "Unable to get cookie error", e);
        	result = getDefaultCookieError();
        }
        
        return result;
    }
    
    /**
     * Saved at once so the next isCookieError read sees the new value; the menu flips it by
     * passing the negation of the current value.
     */
    public static void setCookieError(boolean value) {
        PreferencesEditor editor = PreferencesManager.getInstance().edit();
        editor.putBoolean(PreferenceKey.DebugCookieError, value);
        editor.save();
    }
    
    /**
	 * Use to set/unset cookie expired
	 */
    
    public static boolean isCookieExpired() {
        // Ungated read of the simulated cookie-expired flag, with the same default and fallback
        // chain as isCookieError but through the cookieExpired resource.
        boolean result = false;
        try{
        	result = PreferencesManager.getInstance().getBoolean(
        			PreferenceKey.DebugCookieExpired,
        			getDefaultCookieExpired());
        } catch (Exception e){
        	LOG.error("isCookieExpired", "Unable to get cookie expired", e);
        	result = getDefaultCookieExpired();
        }
        
        return result;
    }
    
    /**
     * Saved at once; the menu toggle passes the negation of isCookieExpired.
     */
    public static void setCookieExpired(boolean value) {
        PreferencesEditor editor = PreferencesManager.getInstance().edit();
        editor.putBoolean(PreferenceKey.DebugCookieExpired, value);
        editor.save();
    }

	/**
	 * Resources.getBoolean throws when the userIsMigratedDefaultValue resource is missing, and the
	 * catch then returns true.
	 */
	private static boolean getDefaultUserIsMigrated() {
		boolean result = true;

		try {
			result = MyCo.getAppContext().getResources().getBoolean(R.bool.userIsMigratedDefaultValue);
		} catch (Exception e) {
			LOG.error("userIsMigratedDefault",
					"Unable to get userUsMigratedDefaultValue", e);
			result = true;
		}

		return result;
	}
	
	/**
	 * Reads the cookieError bool resource, returning true when it cannot be read.
	 */
	private static boolean getDefaultCookieError() {
		boolean result = true;
		try{
			result = MyCo.getAppContext().getResources().getBoolean(R.bool.cookieError);
		} catch(Exception e){
			LOG.error("cookieErrorDefault",	"Unable to get cookieErrorDefault", e);
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Reads the cookieExpired bool resource, returning true when it cannot be read.
	 */
	private static boolean getDefaultCookieExpired(){
		boolean result = true;
		try{
			result = MyCo.getAppContext().getResources().getBoolean(R.bool.cookieExpired);
		} catch (Exception e){
			LOG.error("cookieExpiredDefault",	"Unable to get cookieExpiredDefault", e);
			result = true;
		}
		return result;
	}
	
    /**
     * Use to simulate a network connection without modifying the OS
     */

    public static boolean isSkipNetworkConnection() {
        // Checks contains first, so a stored false is kept and only an absent key uses a resource
        // default. A failing read leaves false, and a disabled item also gives false.
        boolean result = false;
        if (DebugMenuItem.SkipNetworkConnection.isEnabled()) {
            try {
                if (PreferencesManager.getInstance().contains(PreferenceKey.DebugSkipNetworkConnection)) {
                    result = PreferencesManager.getInstance().getBoolean(PreferenceKey.DebugSkipNetworkConnection, false);
                } else {
                    result = getDefaultSkipUserNetworkOffer();
                }
            } catch (Exception e) {
                LOG.error("skipNetworkConnection", "Unable to get skipNetworkConnection", e);
            }
        }
        return result;
    }

    /**
     * Saved at once; right after flipping it the menu either opens the network type dialog or
     * starts the network info thread again.
     */
    public static void setSkipNetworkConnection(boolean value) {
        PreferencesEditor editor = PreferencesManager.getInstance().edit();
        editor.putBoolean(PreferenceKey.DebugSkipNetworkConnection, value);
        editor.save();
    }

    /**
     * Use to change simulated network connection type
     */

    public static NetworkType getNetworkConnectionType() {
        // Network_3G is returned in every fallback: item disabled, stored text not an exact
        // NetworkType constant name, or a failing read.
        NetworkType result = null;
        if (DebugMenuItem.ChooseNetworkConnectionType.isEnabled()) {
            try {
                result = NetworkType.valueOf(PreferencesManager.getInstance().getString(PreferenceKey.DebugNetworkConnectionType, NetworkType.Network_3G.name()));
            } catch (Exception e) {
                LOG.error("getNetworkConnectionType", "Unable to get networkConnectionType", e);
                result = NetworkType.Network_3G;
            }
        } else {
            result = NetworkType.Network_3G;
        }
        return result;
    }

    /**
     * Use to choose api environment
     */

    public static String getApiEnvironment() {
        // Delegates to getApiEnvironmentName, which returns the fixed name prod, so no preference
        // or menu choice changes it.
        return getApiEnvironmentName();
    }

    /*
     * DefaultValues
     */

    private static boolean getDefaultSkipOfferScreen() {
        // Boolean.parseBoolean gives true only for the text true in any letter case, so any other
        // resource text reads as false; the catch only handles a missing resource.
        boolean result = false;
        try {
            result = Boolean.parseBoolean(MyCo.getAppContext().getString(R.string.skipOfferScreen));
        } catch (Exception e) {
            LOG.error("getDefaultSkipOfferScreen", "Unable to get skipOfferScreen", e);
            result = false;
        }
        return result;
    }

    private static OfferSegment getDefaultUserCategory() {
        // Reads the debugUserCategory string resource as an OfferSegment constant name; a missing
        // resource or unmatched name gives GP.
        OfferSegment result = null;
        try {
            result = AccountInfo.OfferSegment.valueOf(MyCo.getAppContext().getString(R.string.debugUserCategory));
        } catch (Exception e) {
            LOG.error("getDefaultUserCategory", "Unable to get debugUserCategory", e);
            result = OfferSegment.GP;
        }
        return result;
    }

    private static OfferCategory getDefaultUserType() {
        OfferCategory result = null;
        try {
            result = AccountInfo.OfferCategory.valueOf(MyCo.getAppContext().getString(R.string.debugUserType));
        } catch (Exception e) {
            LOG.error("getDefaultUserType", "Unable to get debugUserType", e);
            result = OfferCategory.I;
        }
        return result;
    }

    private static boolean getDefaultUserCloudPlusOption() {
        // Reads a bool resource, so the value must be declared as a boolean; if the lookup fails
        // the result is true.
        boolean result = true;
        try {
            result = MyCo.getAppContext().getResources().getBoolean(R.bool.debugUserCloudPlus);
        } catch (Exception e) {
            LOG.error("getDefaultUserCloudPlusOption", "Unable to get debugUserCloudPlus", e);
            result = true;
        }
        return result;
    }

    private static EluEligibility getDefaultUserEligibility() {
        // Parses the debugUserEligibility resource as an EluEligibility name; ELU when missing or
        // unmatched.
        EluEligibility result = null;
        try {
            result = AccountInfo.EluEligibility.valueOf(MyCo.getAppContext().getString(R.string.debugUserEligibility));
        } catch (Exception e) {
            LOG.error("getDefaultUserElgibility", "Unable to get debugUserElgibility", e);
            result = EluEligibility.ELU;
        }
        return result;
    }

    private static MergeState getDefaultMergeStep() {
        // Parses the debugMergeStep resource as a MergeState name; None when missing or unmatched.
        MergeState result = null;
        try {
            result = MergeState.valueOf(MyCo.getAppContext().getString(R.string.debugMergeStep));
        } catch (Exception e) {
            LOG.error("getDefaultUserElgibility", "Unable to get debugUserElgibility", e);
            result = MergeState.None;
        }
        return result;
    }

    private static EligibilityStatus getDefaultUserIsPremium() {
        // Parses the debugUserIsPremium resource as an EligibilityStatus name; ELIGIBLE when
        // missing or unmatched.
        EligibilityStatus result = null;
        try {
            result = EligibilityStatus.valueOf(MyCo.getAppContext().getString(R.string.debugUserIsPremium));
        } catch (Exception e) {
            LOG.error("getDefaultUserIsPremium", "Unable to get defaultUserIsPremium", e);
            result = EligibilityStatus.ELIGIBLE;
        }
        return result;
    }

    private static EligibilityStatus getDefaultUserHasMoreStorageOption() {
        // Same parse for the storage option resource, also ELIGIBLE on failure.
        EligibilityStatus result = null;
        try {
            result = AccountInfo.EligibilityStatus.valueOf(MyCo.getAppContext().getString(R.string.debugUserHasMoreStrorageOption));
        } catch (Exception e) {
            LOG.error("getDefaultUserHasMoreStorageOption", "Unable to get defaultUserHasMoreStorageOption", e);
            result = EligibilityStatus.ELIGIBLE;
        }
        return result;
    }

    private static boolean getDefaultUserAccountExist() {
        // Boolean.valueOf never throws on text, so the catch, which returns true, runs only when
        // the resource is missing; text other than true gives false.
        boolean result = false;
        try {
            result = Boolean.valueOf(MyCo.getAppContext().getString(R.string.debugUserAccountExist));
        } catch (Exception e) {
            LOG.error("getDefaultUserAccountExist", "Unable to get defaultUserAccountExist", e);
            result = true;
        }
        return result;
    }

    private static AccessMode getDefaultUserBucketStatus() {
        // Parses the debugUserBucketStatus resource as an AccessMode name; READ_AND_WRITE when
        // missing or unmatched.
        AccessMode result = null;
        try {
            result = AccountInfo.AccessMode.valueOf(MyCo.getAppContext().getString(R.string.debugUserBucketStatus));
        } catch (Exception e) {
            LOG.error("getDefaultUserBucketStatus", "Unable to get defaultUserBucketStatus", e);
            result = AccountInfo.AccessMode.READ_AND_WRITE;
        }
        return result;
    }

    private static boolean getDefaultLogIntoFile() {
        // Default for isLogIntoFile: true only when the logIntoFile resource text is true,
        // ignoring case.
        boolean result = false;
        try {
            result = Boolean.parseBoolean(MyCo.getAppContext().getString(R.string.logIntoFile));
        } catch (Exception e) {
            LOG.error("getDefaultSkipOfferScreen", "Unable to get skipOfferScreen", e);
            result = false;
        }
        return result;
    }
    private static boolean getDefaultSkipUserNetworkOffer() {
        // True only when the skipUserNetworkOffer resource text is true; false when it is missing.
        boolean result = false;
        try {
            result = Boolean.parseBoolean(MyCo.getAppContext().getString(R.string.skipUserNetworkOffer));
        } catch (Exception e) {
            LOG.error("getDefaultSkipUserNetworkOffer", "Unable to get skipUserNetworkOffer", e);
            result = false;
        }
        return result;
    }

    private static boolean getDefaultSkipLibVlc() {
        // True only when the skipLibVlc resource text is true; false when missing. A true default
        // means the Natif player label applies until a toggle is stored.
        boolean result = false;
        try {
            result = Boolean.parseBoolean(MyCo.getAppContext().getString(R.string.skipLibVlc));
        } catch (Exception e) {
            LOG.error("getDefaultSkipLibVlc", "Unable to get skipLibVlc", e);
            result = false;
        }
        return result;
    }

    private static String getDefaultUserNetworkOffer() {
        // Returns the resource text as is, with no check of its content; 4G only when the resource
        // cannot be read.
        String result = null;
        try {
            result = MyCo.getAppContext().getString(R.string.userNetworkOfferValue);
        } catch (Exception e) {
            LOG.error("getDefaultUserNetworkOffer", "Unable to get userNetworkOfferValue", e);
            result = "4G";
        }
        return result;
    }

    /**
     * Fixed environment name handed out by getApiEnvironment.
     */
    private static String getApiEnvironmentName() {
        return "prod";
    }

    /*
     * Actions
     */

    private static void setSkipLibVlc(boolean value) {
        // Stored under PreferenceKey.SkipLibVlc, the key isSkipLibVlc reads; saved at once.
        PreferencesEditor editor = PreferencesManager.getInstance().edit();
        editor.putBoolean(PreferenceKey.SkipLibVlc, value);
        editor.save();
    }

    /**
     * Written by the menu toggle; isSkipOfferScreen reads it back only while its item is enabled.
     */
    private static void setSkipOfferScreen(boolean value) {
        PreferencesEditor editor = PreferencesManager.getInstance().edit();
        editor.putBoolean(PreferenceKey.DebugSkipOfferScreen, value);
        editor.save();
    }

    private static void uninstallVlcLib() {
        // Delegates removal of the downloaded player library to VlcLibraryManager; the menu shows
        // its toast right after this returns.
        VlcLibraryManager.getInstance().deleteLibVlc();
    }

    private static void setSkipUserNetworkOffer(boolean value) {
        // Saved at once; the menu reads it back right after toggling to choose between the offer
        // dialog and the network info thread.
        PreferencesEditor editor = PreferencesManager.getInstance().edit();
        editor.putBoolean(PreferenceKey.DebugSkipUserNetworkOffer, value);
        editor.save();
    }

    /**
     * CguAccepted
     */

    public static boolean isCguAccepted() {
        // Ungated read of the simulated CGU flag, with getDefaultCguAccepted as default and
        // fallback; applyDebugInitMobileOverrides passes it to setActive.
        boolean result = false;
        try {
            result = PreferencesManager.getInstance().getBoolean(PreferenceKey.DebugCguAccepted, getDefaultCguAccepted());
        } catch (Exception e) {
            LOG.error("getCguAccepted", "Unable to get cguAccepted", e);
            result = getDefaultCguAccepted();
        }
        return result;
    }

    public static boolean isMultiSim() {
    	// Ungated read of the multi-SIM flag with getDefaultMultiSim as default;
    	// applyDebugInitMobileOverrides passes it to setPremium.
    	boolean result = false;
    	try {
            result = PreferencesManager.getInstance().getBoolean(PreferenceKey.DebugIsMultiSim, getDefaultMultiSim());
        } catch (Exception e) {
            LOG.error("isMultiSim", "Unable to get multiSim", e);
            result = getDefaultCguAccepted();
        }
    	return result;
    }

    public static boolean isInitMobileError() {
        // When true while offer-screen skipping is on, applyDebugInitMobileOverrides throws
        // MissingTagException instead of overriding the account.
        boolean result = false;
        try {
    		result = PreferencesManager.getInstance().getBoolean(PreferenceKey.DebugInitMobileError, getDefaultInitMobileError());
    	} catch (Exception e) {
    		LOG.error("isInitMobileInError", "Unable to get init mobile error", e);
    		result = getDefaultInitMobileError();
    	}
    	
        return result;
    }
    
    private static void setCguAccepted(boolean value) {
        // Saved at once; flipped by the CGU accepted menu entry.
        PreferencesEditor editor = PreferencesManager.getInstance().edit();
        editor.putBoolean(PreferenceKey.DebugCguAccepted, value);
        editor.save();
    }

    private static void setMultiSim(boolean value) {
        // Saved at once; flipped by the IsMultiSim menu entry.
        PreferencesEditor editor = PreferencesManager.getInstance().edit();
        editor.putBoolean(PreferenceKey.DebugIsMultiSim, value);
        editor.save();
    }
    
    private static void setInitMobileError(boolean value) {
        // Saved at once; flipped by the InitMobile Error menu entry.
        PreferencesEditor editor = PreferencesManager.getInstance().edit();
        editor.putBoolean(PreferenceKey.DebugInitMobileError, value);
        editor.save();
    }

    public static boolean getDefaultCguAccepted() {
        // Public so other code can read the build-time default; true only when the
        // debugCguAccepted resource text is true.
        boolean result = false;
        try {
            result = Boolean.parseBoolean(MyCo.getAppContext().getString(R.string.debugCguAccepted));
        } catch (Exception e) {
            LOG.error("debugCguAccepted", "Unable to get debugCguAccepted", e);
            result = false;
        }
        return result;
    }
    
    public static boolean getDefaultMultiSim() {
    	// True only when the debugIsMultiSim resource text is true; false when missing.
    	boolean result = false;
    	try {
    		result = Boolean.parseBoolean(MyCo.getAppContext().getString(R.string.debugIsMultiSim));
    	} catch (Exception e) {
    		LOG.error("debugCguAccepted", "Unable to get debugCguAccepted", e);
    		result = false;
    	}
    	return result;
    }
    
    public static boolean getDefaultInitMobileError() {
    	// True only when the debugInitMobileError resource text is true; false when missing.
    	boolean result = false;
    	try {
			result = Boolean.parseBoolean(MyCo.getAppContext().getString(R.string.debugInitMobileError));
		} catch (Exception e) {
			LOG.error("getDefaultIsMultiSim", "Unable to get debugInitMobileError", e);
			result = false;
		}
    	
    	return result;
    }

    /**
     * ForceLoginOnSplashscreen
     */

    public static boolean isForceLoginOnSplashscreen() {
        // Ungated, with false as both default and fallback; this flag has no resource default.
        boolean result = false;
        try {
            result = PreferencesManager.getInstance().getBoolean(PreferenceKey.DebugForceLoginOnSplashscreen, false);
        } catch (Exception e) {
            LOG.error("getForceLoginOnSplashscreen", "Unable to get ForceLoginOnSplashscreen", e);
            result = false;
        }
        return result;
    }

    private static void setForceLoginOnSplashscreen(boolean value) {
        // Saved at once; flipped from the menu.
        PreferencesEditor editor = PreferencesManager.getInstance().edit();
        editor.putBoolean(PreferenceKey.DebugForceLoginOnSplashscreen, value);
        editor.save();
    }

    /*
     * Build
     */

    public static boolean buildDebugMenu(Menu menu) {
        // Adds nothing and returns false when the environment is None; otherwise adds a Debug
        // submenu and one entry per enabled DebugMenuItem. Each entry uses the item id as its
        // MenuItem id so onDebugMenuItemSelected can map it back. Labels embed values read at
        // build time, so they change only when the menu is built again.
        boolean result = false;
        if (DebugUtils.getDebugMode() != BuildEnvironment.None) {
            // Submenu id 10000 sits just below the item ids, which start at 10001, so
            // DebugMenuItem.fromId returns null for it.
            SubMenu subMenu = menu.addSubMenu(Menu.NONE, 10000, Menu.NONE, "Debug");

            if (DebugUtils.DebugMenuItem.CopyBdd.isEnabled()) {
                subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.CopyBdd.id, Menu.NONE, "Export BDD to SD");
            }
            
            if (DebugUtils.DebugMenuItem.ImportBdd.isEnabled()) {
                subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.ImportBdd.id, Menu.NONE, "Import BDD from SD");
            }

            if (DebugUtils.DebugMenuItem.TraceSession.isEnabled()) {
                subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.TraceSession.id, Menu.NONE, "Trace ticket/session");
            }
            

            if (DebugUtils.DebugMenuItem.SkipOfferScreen.isEnabled()) {
                subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.SkipOfferScreen.id, Menu.NONE, "Skip offer screen (" + isSkipOfferScreen() + ")");
            }

            // Entries prefixed with > depend on isSkipOfferScreen and are hidden while
            // offer-screen skipping is off, even when their own item is enabled.
            if (DebugUtils.DebugMenuItem.ChooseUserCategory.isEnabled() && isSkipOfferScreen()) {
                subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.ChooseUserCategory.id, Menu.NONE, "  > Category (" + getUserCategory().toString() + ")");
            }

            if (DebugUtils.DebugMenuItem.ChooseUserType.isEnabled() && isSkipOfferScreen()) {
                subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.ChooseUserType.id, Menu.NONE, "  > Type (" + getUserType().toString() + ")");
            }

            if (DebugUtils.DebugMenuItem.ChooseUserEligibility.isEnabled() && isSkipOfferScreen()) {
                subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.ChooseUserEligibility.id, Menu.NONE, "  > Eligibility (" + getUserEligibility().toString() + ")");
            }

            if (DebugUtils.DebugMenuItem.ChooseUserCloudPlusOption.isEnabled() && isSkipOfferScreen()) {
                subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.ChooseUserCloudPlusOption.id, Menu.NONE, "  > Cloud+ (" + isUserCloudPlusOption() + ")");
            }

            if (DebugUtils.DebugMenuItem.ChooseUserIsPremium.isEnabled() && isSkipOfferScreen()) {
                subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.ChooseUserIsPremium.id, Menu.NONE, "  > isPremium (" + getUserIsPremium().toString() + ")");
            }

            if (DebugUtils.DebugMenuItem.ChooseUserHasMoreStorageOption.isEnabled() && isSkipOfferScreen()) {
                subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.ChooseUserHasMoreStorageOption.id, Menu.NONE, "  > hasExtraStorage (" + getUserHasMoreStorageOption().toString() + ")");
            }

            if (DebugUtils.DebugMenuItem.ChooseUserAccountExist.isEnabled() && isSkipOfferScreen()) {
                subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.ChooseUserAccountExist.id, Menu.NONE, "  > AccountExist (" + isUserAccountExist() + ")");
            }

            if (DebugUtils.DebugMenuItem.CguAccepted.isEnabled() && isSkipOfferScreen()) {
                subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.CguAccepted.id, Menu.NONE, "  > CGU accepted (" + isCguAccepted() + ")");
            }
            
            if (DebugUtils.DebugMenuItem.ChooseMultiSim.isEnabled() && isSkipOfferScreen()) {
                subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.ChooseMultiSim.id, Menu.NONE, "  > IsMultiSim (" + isMultiSim() + ")");
            }

            if (DebugUtils.DebugMenuItem.ChooseInitMobileError.isEnabled() && isSkipOfferScreen()) {
                subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.ChooseInitMobileError.id, Menu.NONE, "  > InitMobile Error (" + isInitMobileError() + ")");
            }

            if (DebugUtils.DebugMenuItem.ChooseMergeStep.isEnabled() && isSkipOfferScreen()) {
                subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.ChooseMergeStep.id, Menu.NONE, "  > MergeStep (" + getMergeStep().toString() + ")");
            }

            if (DebugUtils.DebugMenuItem.ChooseUserBucketStatus.isEnabled() && isSkipOfferScreen()) {
                // The label shows getValue() of the AccessMode, not its constant name.
                subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.ChooseUserBucketStatus.id, Menu.NONE, "  > BuckerStatus (" + getUserBucketStatus().getValue() + ")");
            }

            if (DebugUtils.DebugMenuItem.ForceLoginOnSplashscreen.isEnabled() && isSkipOfferScreen()) {
                subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.ForceLoginOnSplashscreen.id, Menu.NONE, "  > force splash login (" + isForceLoginOnSplashscreen() + ")");
            }

            if (DebugUtils.DebugMenuItem.ForceInitMobile.isEnabled()) {
                subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.ForceInitMobile.id, Menu.NONE, "Force initMobile");
            }
            
            if (DebugUtils.DebugMenuItem.CookieWassup.isEnabled()) {
                subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.CookieWassup.id, Menu.NONE, "Show WASSUP cookie info");
            }

            if (DebugUtils.DebugMenuItem.DumpAsynctask.isEnabled()) {
                subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.DumpAsynctask.id, Menu.NONE, "Dump AsynctaskManager");
            }

            if (DebugUtils.DebugMenuItem.ClearImageCache.isEnabled()) {
            	subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.ClearImageCache.id, Menu.NONE, "Clear bitmap cache");
            }

            if (DebugUtils.DebugMenuItem.LogInFile.isEnabled()) {

                subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.LogInFile.id, Menu.NONE, "Log activated (" + isLogIntoFile() + ")");
            }

            if (DebugUtils.DebugMenuItem.SkipUserNetworkOfferOption.isEnabled()) {
                subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.SkipUserNetworkOfferOption.id, Menu.NONE, "Skip network offer option ("
                        + isSkipUserNetworkOffer() + ")");
            }

            // Listed only while isSkipUserNetworkOffer is true.
            if (DebugUtils.DebugMenuItem.ChooseUserNetworkOfferOption.isEnabled() && isSkipUserNetworkOffer()) {
                subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.ChooseUserNetworkOfferOption.id, Menu.NONE, "  > Choose network offer option (" + getUserNetworkOfferOption()
                        + ")");
            }
            
            if (DebugUtils.DebugMenuItem.SkipNetworkConnection.isEnabled()) {
                subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.SkipNetworkConnection.id, Menu.NONE, "Skip network connection (" + isSkipNetworkConnection() + ")");
            }

            // Listed only while isSkipNetworkConnection is true; the label shows the label field
            // of the NetworkType.
            if (DebugUtils.DebugMenuItem.ChooseNetworkConnectionType.isEnabled() && isSkipNetworkConnection()) {
                subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.ChooseNetworkConnectionType.id, Menu.NONE, "  > Choose network connection (" + getNetworkConnectionType().label + ")");
            }

            if (DebugUtils.DebugMenuItem.NetworkInfo.isEnabled()) {
            	subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.NetworkInfo.id, Menu.NONE, "Show network informations");
            }

            if (DebugUtils.DebugMenuItem.SkipIsMigrated.isEnabled()) {
                subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.SkipIsMigrated.id, Menu.NONE, "Skip is Migrated (" + isSkipIsMigrated() + ")");
            }
            
            // Listed only while isSkipIsMigrated is true.
            if (DebugUtils.DebugMenuItem.ChooseUserIsMigrated.isEnabled() && isSkipIsMigrated()) {
                subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.ChooseUserIsMigrated.id, Menu.NONE, "  > User is migrated (" + isUserIsMigrated() + ")");
            }

            if (DebugUtils.DebugMenuItem.GenerateReportArchive.isEnabled()) {
            	subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.GenerateReportArchive.id, Menu.NONE, "Generate report archive");
            }

            if (DebugUtils.DebugMenuItem.ChooseWassupCookieExpired.isEnabled()) {
            	subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.ChooseWassupCookieExpired.id, Menu.NONE, "Wassup Cookie Expired (" + isCookieExpired() + ")");
            }
            
            if(DebugUtils.DebugMenuItem.ChooseWassupCookieError.isEnabled()) {
            	subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.ChooseWassupCookieError.id, Menu.NONE, "Wassup Cookie Error (" + isCookieError() + ")");
            }
            
            if(DebugUtils.DebugMenuItem.CopySyncGcmID.isEnabled()) {
            	subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.CopySyncGcmID.id, Menu.NONE, "Copy Sync GCM ID");
            }
            
            if (DebugUtils.DebugMenuItem.UninstallVlcLib.isEnabled()) {
                subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.UninstallVlcLib.id, Menu.NONE, "Uninstall VLC Library");
            }

            if (DebugUtils.DebugMenuItem.HubInfo.isEnabled()) {
                subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.HubInfo.id, Menu.NONE, "Display Hub infos");
            }

            if (DebugUtils.DebugMenuItem.HubPlayer.isEnabled()) {
                // Shows Natif when isSkipLibVlc is true and Vlc otherwise.
                subMenu.add(Menu.NONE, DebugUtils.DebugMenuItem.HubPlayer.id, Menu.NONE, "Hub player (" + (isSkipLibVlc() ? "Natif" : "Vlc") + ")");
            }
            
            // Reports the submenu as added even when no item passed its check.
            result = true;
        }
        return result;
    }

    /**
     * Returns false when the environment is None or the id matches no DebugMenuItem, leaving the
     * event to the caller. Any matched item returns true, including items with no handling. Toggle
     * entries write the negation of their current getter, so each selection flips the stored value
     * once.
     */
    public static boolean onDebugMenuItemSelected(MenuItem item, final Activity activity) {
        boolean result = false;
        if (DebugUtils.getDebugMode() != BuildEnvironment.None) {
            LOG.debug("[onOptionsItemSelected] item = " + item.getTitle() + " (" + item.getItemId() + ")");

            // fromId scans every item and returns null for ids outside the debug menu, such as the
            // submenu id or ordinary app menu items.
            DebugMenuItem menuItem = DebugUtils.DebugMenuItem.fromId(item.getItemId());
            if (menuItem != null) {
            switch (menuItem) {
            case ImportBdd:
                 if (DebugUtils.importDatabase()) {
                     CloudUtils.showToastMessage("Import successful", Toast.LENGTH_LONG);
                 } else {
                     CloudUtils.showToastMessage("Error when import BDD from SD-Card", Toast.LENGTH_LONG);
                 }
                 result = true;
                 break;
            case CopyBdd:
                // The success toast names the same fixed target path that copyDatabaseToSdCard
                // writes to.
                if (DebugUtils.copyDatabaseToSdCard()) {
                    CloudUtils.showToastMessage("Export successful, database location : \n/sdcard/myco.db", Toast.LENGTH_LONG);
                } else {
                    CloudUtils.showToastMessage("Error when export BDD to SD-Card", Toast.LENGTH_LONG);
                }
                result = true;
                break;
            case TraceSession:
                DebugUtils.logDebugInfos();
                result = true;
                break;
            case SkipOfferScreen:
                DebugUtils.setSkipOfferScreen(!DebugUtils.isSkipOfferScreen());
                result = true;
                break;
            case ChooseUserCategory:
                // Filling by ordinal keeps array index i equal to constant i, so the dialog
                // position lines up with enum order; the array holds constant names, the form the
                // getters parse.
                String[] offerSegmentArray = new String[AccountInfo.OfferSegment.values().length];
                for (AccountInfo.OfferSegment value : AccountInfo.OfferSegment.values()) {
                    offerSegmentArray[value.ordinal()] = value.name();
                }
                showUserOfferDialog(activity, offerSegmentArray, PreferenceKey.DebugUserCategory);
                result = true;
                break;
            case ChooseUserType:
                String[] offerCategoriesArray = new String[AccountInfo.OfferCategory.values().length];
                for (AccountInfo.OfferCategory value : AccountInfo.OfferCategory.values()) {
                    offerCategoriesArray[value.ordinal()] = value.name();
                }
                showUserOfferDialog(activity, offerCategoriesArray , PreferenceKey.DebugUserType);
                result = true;
                break;
            case ChooseUserEligibility:
                String[] eluEligibilityArray = new String[AccountInfo.EluEligibility.values().length];
                for (EluEligibility value : AccountInfo.EluEligibility.values()) {
                    eluEligibilityArray[value.ordinal()] = value.name();
                }
                showUserOfferDialog(activity, eluEligibilityArray, PreferenceKey.DebugUserEligibility);
                result = true;
                break;
            case ChooseUserCloudPlusOption:

                // Offered as text but handed to BooleanSettingClickListener, matching the boolean
                // read in isUserCloudPlusOption.
                String[] booleanOption = new String[] { "true", "false" };
                showCloudPlusDialog(activity, booleanOption, PreferenceKey.DebugUserCloudPlusOption);
                result = true;
                break;
            case ChooseMergeStep:
                String[] mergeStep = new String[AccountInfo.MergeState.values().length];
                for (MergeState value : AccountInfo.MergeState.values()) {
                    mergeStep[value.ordinal()] = value.name();
                }
                showMergeStepDialog(activity, mergeStep, PreferenceKey.DebugMergeStep);
                result = true;
                break;
            case ChooseUserIsPremium:
                String[] eligibilityArray = new String[AccountInfo.EligibilityStatus.values().length];
                for (EligibilityStatus value : AccountInfo.EligibilityStatus.values()) {
                    eligibilityArray[value.ordinal()] = value.name();
                }
                showUserOfferDialog(activity, eligibilityArray , PreferenceKey.DebugUserIsPremium);
                result = true;
                break;
            case ChooseUserHasMoreStorageOption:
                String[] storageEligibilityArray = new String[AccountInfo.EligibilityStatus.values().length];
                for (EligibilityStatus value : AccountInfo.EligibilityStatus.values()) {
                    storageEligibilityArray[value.ordinal()] = value.name();
                }
                showUserOfferDialog(activity, storageEligibilityArray, PreferenceKey.DebugUserHasMoreStorageOption);
                result = true;
                break;
            case ChooseUserAccountExist:
                // Goes through the string dialog; isUserAccountExist later parses the stored text
                // with Boolean.valueOf.
                String[] accountExistArray = new String[] { "true", "false" };
                showUserOfferDialog(activity, accountExistArray, PreferenceKey.DebugUserAccountExist);
                result = true;
                break;
            case ChooseUserBucketStatus:
                String[] bucketStatus = new String[AccountInfo.AccessMode.values().length];
                for (AccessMode value : AccountInfo.AccessMode.values()) {
                    bucketStatus[value.ordinal()] = value.name();
                }
                showUserOfferDialog(activity, bucketStatus , PreferenceKey.DebugUserBucketStatus);
                result = true;
                break;
            case CguAccepted:
                // Like the other boolean toggles, this reads the current value and writes its
                // negation.
                DebugUtils.setCguAccepted(!DebugUtils.isCguAccepted());
                result = true;
                break;
            case ChooseMultiSim:
            	DebugUtils.setMultiSim(!DebugUtils.isMultiSim());
            	result = true;
            	break;
            case ChooseInitMobileError:
            	DebugUtils.setInitMobileError(!DebugUtils.isInitMobileError());
            	result = true;          
            	break;
            case ForceLoginOnSplashscreen:
                DebugUtils.setForceLoginOnSplashscreen(!DebugUtils.isForceLoginOnSplashscreen());
                result = true;
                break;
            case ForceInitMobile:
                DebugUtils.scheduleForceInitMobile();
                result = true;
                break;
            case CookieWassup:
                DebugUtils.showCookieInfo(activity);
                result = true;
                break;
            case DumpAsynctask:
                // Shows the task dump first and clears finished tasks afterwards, so the toast
                // still lists tasks that had completed.
                CloudUtils.showToastMessage("Currents AsyncTasks : \n" + AsyncTaskManager.getInstance().dumpTasks(), Toast.LENGTH_LONG);
                AsyncTaskManager.getInstance().clearFinishedTasks();
                result = true;
                break;
            case ClearImageCache:
                // Clears the in-memory and disk caches of the ImageLoader singleton before the
                // confirmation toast.
                ImageLoader.getInstance().clearMemoryCache();
                ImageLoader.getInstance().clearDiskCache();
                ImageLoader.getInstance().clearDiscCache();
                CloudUtils.showToastMessage("Image cache succesfully cleared", Toast.LENGTH_LONG);
                result = true;
                break;
            case NetworkInfo:
            	// Shows connectivity details at once, then starts a NetworkInfoThread for the
            	// offer limits.
            	DebugUtils.showNetworkInfos();
            	DebugUtils.startNetworkInfoTask();
            	result = true;
            	break;
            case LogInFile:
            	// Flips the stored flag and the cached state, then re-reads the preference to pick
            	// the toast; the enabled toast shows the log path built from the default storage
            	// path and the logIntoFile_name resource.
            	DebugUtils.activateLogIntoFile(!DebugUtils.isLogIntoFile());
            	if(DebugUtils.isLogIntoFile()) {
            		CloudUtils.showToastMessage("WARNING : Log to file is enabled\n" + StorageUtils.getDefaultStoragePath() + "/" +
            								    MyCo.getAppContext().getString(R.string.logIntoFile_name), Toast.LENGTH_LONG);
            	} else {
            		CloudUtils.showToastMessage("Log to file is disabled", Toast.LENGTH_LONG);
            	}
            	result = true;
            	break;
            case SkipUserNetworkOfferOption:
                // After flipping, an enabled state opens the offer dialog so a value can be picked
                // at once, and a disabled state starts the network info thread again.
                DebugUtils.setSkipUserNetworkOffer(!DebugUtils.isSkipUserNetworkOffer());
                if (DebugUtils.isSkipUserNetworkOffer()) {
                    showNetworkOfferDialog(activity);
                } else {
                    DebugUtils.startNetworkInfoTask();
                }
                result = true;
                break;
            case ChooseUserNetworkOfferOption:
                showNetworkOfferDialog(activity);
                result = true;
                break;
            case SkipNetworkConnection:
                // After flipping, an enabled state opens the network type dialog and a disabled
                // state starts the network info thread again.
                DebugUtils.setSkipNetworkConnection(!DebugUtils.isSkipNetworkConnection());
                if (DebugUtils.isSkipNetworkConnection()) {
                    showNetworkTypeDialog(activity);
                } else {
                    DebugUtils.startNetworkInfoTask();
                }
                result = true;
                break;
            case ChooseNetworkConnectionType:
                showNetworkTypeDialog(activity);
                result = true;
                break;
            case ResetAccountMediation:
                try {
                    // A MediationBaseException from execute is logged and reported with a failure
                    // toast; otherwise the success toast is shown.
                    new ResetUserMediation().execute();
                    CloudUtils.showToastMessage("Reset du compte effectu\u00ef\u00bf\u00bd", Toast.LENGTH_LONG);
                } catch (MediationBaseException e) {
                    LOG.error("", "", e);
                    CloudUtils.showToastMessage("Probl\u00ef\u00bf\u00bdme lors du reset du compte", Toast.LENGTH_LONG);
                }
                result = true;
                break;
            case GenerateReportArchive:
            	// Null file and throwable make generateReportArchive use its default archive path
            	// and skip the stack trace file.
            	new ReportGenerationTask(null, null).execute();
            	result = true;
            	break;
            case ChooseWassupCookieExpired:
            	DebugUtils.setCookieExpired(!DebugUtils.isCookieExpired());
            	result = true;
            	break;
            case ChooseWassupCookieError:
            	DebugUtils.setCookieError(!DebugUtils.isCookieError());
            	result = true;
            	break;
            case CopySyncGcmID:
            	// Registration runs on a background thread; onPostExecute then copies the id to
            	// the clipboard.
            	new AsyncGcmRegister().execute();
            	result = true;
            	break;
            case UninstallVlcLib:
            	DebugUtils.uninstallVlcLib();
            	CloudUtils.showToastMessage("Vlc Library was successfully uninstalled", Toast.LENGTH_LONG);
            	result = true;
            	break;
            case HubInfo:
                DebugUtils.showHubInfos();
                result = true;
                break;
            case HubPlayer:
            	DebugUtils.setSkipLibVlc(!DebugUtils.isSkipLibVlc());
            	result = true;
            	break;
            // Any other matched item is reported as handled without doing anything.
            default:
                result = true;
                break;
            }
            }
        }
        return result;
    }

    /*
     * Display infos
     */

    private static void showHubInfos() {
        // Builds the hub summary and shows it as one long toast.
        String logInfos = "** Read Hub infos **\n";
        logInfos += buildHubInfos();
        CloudUtils.showToastMessage(logInfos, Toast.LENGTH_LONG);
    }

    private static String buildHubInfos(){
        // Each line reads live state at call time, so repeated calls can show different values.
        String logInfos = " - LAN/WAN : " + LanWanDetector.getLanWanMode(false);
        logInfos += "\n" + " - VLC library version : " + MyCo.getAppContext().getString(R.string.vlcVersion);
        logInfos += "\n" + " - Vlc library state : " + VlcLibraryManager.getInstance().getLibVlcDownloadStatus();
        logInfos += "\n" + " - Player mode : " + ((VlcLibraryManager.getInstance().isLibVlcSkipped()) ? "Natif" : "VLC");
        logInfos += "\n" + " - Platform : " + CloudUtils.getCpuAbi();
        logInfos += "\n" + " - Global Uplink : " + NetworkLimitationManager.getInstance().getCurrentUplink() +" kbps";
        HubInfosDto hubInfo = FileUrlResolver.getHubInfo();
        // A null hub info prints 0 kbps instead of failing.
        logInfos += "\n" + " - Hub bitrate : " + (hubInfo != null ? hubInfo.getUpstreamBitrate() : 0) +" kbps";

        return logInfos;
    }

    /**
     * Each call starts a new NetworkInfoThread.
     */
    static void startNetworkInfoTask() {
    	Thread thread = new NetworkInfoThread();
    	thread.start();
    }

    static String buildNetworkOfferInfo() {
        // updateLimitation runs first so the source, type and limits read below reflect the
        // current connection.
        NetworkLimitationManager.getInstance().updateLimitation();
		String logInfos = " - Source : " + NetworkLimitationManager.getInstance().getBearerInfo();
		logInfos += "\n" + " - Connection type : " + NetworkLimitationManager.getInstance().getLimitation().label;
		// Sizes are formatted through StorageUtils.formatFileSize rather than printed as raw
		// bytes.
		logInfos += "\n" + " - File download size : " + StorageUtils.formatFileSize(NetworkLimitationManager.getInstance().getDownloadLimit());
		logInfos += "\n" + " - File upload size : " + StorageUtils.formatFileSize(NetworkLimitationManager.getInstance().getUploadLimit());
		logInfos += "\n" + " - Video progressive stream : " + NetworkLimitationManager.getInstance().getVideoProgressiveLimit(false);
		logInfos += "\n" + " - Video streaming bitrate : " + NetworkLimitationManager.getInstance().getVideoStreamingLimit(false);
		return logInfos;
    }

    private static void showNetworkInfos() {
        // Shows the connectivity summary as one long toast.
        String logInfos = "** Read Network infos **\n";
        logInfos += buildConnectivityInfos();
        CloudUtils.showToastMessage(logInfos, Toast.LENGTH_LONG);
    }

    private static String buildConnectivityInfos(){
        // Gathers telephony support, connection type, network level, availability and roaming
        // mode; writeSystemInfo reuses it for the report.
        String logInfos = " - Has telephony feature : " + RoamingDetector.isTelephonyAvailable();
        logInfos += "\n" + " - Network Connection : " + NetworkHelper.getConnectionType();
        logInfos += "\n" + " - Connection type : " + NetworkHelper.getNetworkLevel();
        logInfos += "\n" + " - Is connected : " + NetworkHelper.isNetworkAvailable();
        logInfos += "\n" + " - Roaming mode : " + RoamingDetector.getRoamingMode();
        return logInfos;
    }

    private static void showNetworkOfferDialog(Activity activity) {
        // Offers only 3G and 4G; ItemClickListener gets the same array to resolve the clicked
        // position.
        final String[] choice = new String[] { "3G", "4G" };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Choose user network offer option");
        builder.setItems(choice, new ItemClickListener(choice));
        builder.create().show();
    }

    private static void showNetworkTypeDialog(Activity activity) {
        // Lists each NetworkType label at its ordinal, so dialog position i is constant i.
        final String[] choice = new String[NetworkType.values().length];
        for (NetworkType type : NetworkType.values()) {
            choice[type.ordinal()] = type.label;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Choose network type");
        builder.setItems(choice, new NetworkTypeListener());
        builder.create().show();
    }

    private static void showUserOfferDialog(Activity activity, String[] choice, PreferenceKey prefKey) {
        // Used for each string-backed override; the listener gets prefKey and the array so the
        // clicked position maps to the text to store.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Choose user offer");
        builder.setItems(choice, new StringSettingClickListener(prefKey, choice));
        builder.create().show();
    }

    private static void showCloudPlusDialog(Activity activity, String[] choice, PreferenceKey prefKey) {
        // Same dialog shape but with BooleanSettingClickListener, used for the cloud plus option.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Choose cloud plus option");
        builder.setItems(choice, new BooleanSettingClickListener(prefKey, choice));
        builder.create().show();
    }

    private static void showMergeStepDialog(Activity activity, String[] choice, PreferenceKey prefKey) {
        // Same dialog shape with StringChoiceClickListener, used for the merge step.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Choose merge step");
        builder.setItems(choice, new StringChoiceClickListener(prefKey, choice));
        builder.create().show();
    }
    
    public static boolean isLogIntoFileActive() {
    	// Reads the cached in-process state, not the preference, so after a process restart it
    	// stays false until activateLogIntoFile runs again.
    	return logIntoFileEnabled == null ? false : logIntoFileEnabled.booleanValue();
    }

    public static void activateLogIntoFile(Boolean isLog) {
    	// Null is treated as false. The preference is committed synchronously before the cache and
    	// ServiceManager file logging are updated, so the stored value and the cached state match
    	// afterwards.
    	if(isLog == null) isLog = false;
    	PreferencesManager.getInstance().edit().putBoolean(PreferenceKey.DebugLogIntoFile, isLog).commit();
    	logIntoFileEnabled = isLog;
        ServiceManager.setFileLogging(isLog);
    	LOG.debug("activateLogIntoFile", "is activated : " + isLog);
    }

    /**
     * Each constant pairs a menu id with the minimum BuildEnvironment, compared by code, at which
     * it is shown and handled. Ids must stay unique because fromId returns the first match.
     */
    public enum DebugMenuItem {
        CopyBdd(10001, BuildEnvironment.Debug),
        TraceSession(10002, BuildEnvironment.Debug),
        RazCGU(10003, BuildEnvironment.Debug),
        SkipOfferScreen(10004, BuildEnvironment.Debug),
        CookieWassup(10005, BuildEnvironment.ProdDebug),
        DumpAsynctask(10006, BuildEnvironment.Debug),
        NetworkInfo(10007, BuildEnvironment.ProdDebug),
        LogInFile(10008, BuildEnvironment.ProdDebug),
        SkipUserNetworkOfferOption(10009, BuildEnvironment.Debug),
        ChooseNetworkConnectionType(10010, BuildEnvironment.Debug),
        ChooseUserNetworkOfferOption(10011, BuildEnvironment.Debug),
        SkipNetworkConnection(10012, BuildEnvironment.Debug),
        ChooseUserCategory(10013, BuildEnvironment.Debug),
        CguAccepted(10014, BuildEnvironment.Debug),
        ClearImageCache(10016, BuildEnvironment.Debug),
        SkipIsMigrated(10017,BuildEnvironment.Debug),
        ChooseUserIsMigrated(10018,BuildEnvironment.Debug),
        ChooseBackendIsMigrated(10019,BuildEnvironment.Debug),
        ResetAccountMediation(10020, BuildEnvironment.Debug),
        ChooseUserType(10021, BuildEnvironment.Debug),
        ChooseUserEligibility(10022, BuildEnvironment.Debug),
        ChooseUserAccountExist(10023, BuildEnvironment.Debug),
        ForceInitMobile(10024, BuildEnvironment.Debug),
        ChooseUserIsPremium(10025, BuildEnvironment.Debug),
        ChooseUserHasMoreStorageOption(10026, BuildEnvironment.Debug),
        ForceLoginOnSplashscreen(10027, BuildEnvironment.Debug),
        GenerateReportArchive(10028, BuildEnvironment.ProdDebug),
        ChooseUserBucketStatus(10029, BuildEnvironment.Debug),
        ChooseMultiSim(10030, BuildEnvironment.Debug),
        ChooseMergeStep(10031, BuildEnvironment.Debug),
        ChooseInitMobileError(10032, BuildEnvironment.Debug),
        ChooseWassupCookieError(10033, BuildEnvironment.Debug),
        ChooseWassupCookieExpired(10034, BuildEnvironment.Debug),
        CopySyncGcmID(10035, BuildEnvironment.Debug),
        ChooseUserCloudPlusOption(10036, BuildEnvironment.Debug),
        UninstallVlcLib(10037, BuildEnvironment.ProdDebug),
        HubInfo(10038, BuildEnvironment.Debug),
        HubPlayer(10039, BuildEnvironment.Debug),
        ImportBdd(10040, BuildEnvironment.Debug);

        /**
         * Used both as the MenuItem id in buildDebugMenu and as the lookup key in fromId.
         */
        public int id;
        /**
         * Minimum environment for this item; isEnabled compares its code with the current one.
         */
        public BuildEnvironment debugMode;

        private DebugMenuItem(int id, BuildEnvironment debugMode) {
            this.debugMode = debugMode;
            this.id = id;
        }

        /**
         * Linear scan over all constants; null when none has this id.
         */
        public static DebugMenuItem fromId(int id) {
            for (DebugMenuItem item : DebugMenuItem.values()) {
                if (item.id == id) {
                    return item;
                }
            }
            return null;
        }

        /**
         * Example: an item marked Debug is enabled only when the current environment's code is
         * greater than or equal to the code of Debug, and never when the environment is None.
         */
        public boolean isEnabled() {
            return DebugUtils.getDebugMode() != BuildEnvironment.None && DebugUtils.getDebugMode().code >= this.debugMode.code;
        }
    }

    /*
     * Actions
     */

    private static void showCookieInfo(Activity activity) {
        // Reads the cookie type and validity date from SessionManager and shows both in one toast.
        CookieType type = SessionManager.getInstance().getCookieType();
        String date = SessionManager.getInstance().getCookieValidityDate();
        CloudUtils.showToastMessage("Cookie type : " + type + "\nCookie validity date : " + date, Toast.LENGTH_LONG);
    }
    
    private static void logDebugInfos() {
        // Logs the resolver's DucsInfo and the session cookie at info level.
        LOG.info("[launchDebugActions] Ducs info : " + FileUrlResolver.getInstance().getDucsInfo());
        LOG.info("[launchDebugActions] DCAM token : " + SessionManager.getInstance().getWassupCookie());
    }

    /**
     * Runs generateReportArchive off the UI thread and reports start and end with toasts; with
     * both arguments null the archive goes to the default path without a stack trace.
     */
    public static class ReportGenerationTask extends AsyncTask<Void, Void, Boolean> {

    	private String reportFile;
    	private Throwable reportThrowable;

    	public ReportGenerationTask(String reportFile, Throwable reportThrowable) {
    		this.reportFile = reportFile;
    		this.reportThrowable = reportThrowable;
    	}

    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs on the UI thread, so a toast can be shown here.
			CloudUtils.showToastMessage("Report generation processing...", Toast.LENGTH_LONG);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Stays FALSE unless generateReportArchive returns without throwing.
			Boolean returnValue = Boolean.FALSE;
			try {
				generateReportArchive(reportFile, reportThrowable);
				returnValue= Boolean.TRUE;
			} catch (Exception e) {
				LOG.error("", "", e);
			}
			return returnValue;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

	    	// Unboxes the Boolean from doInBackground, which is always TRUE or FALSE there.
	    	if(result) {
	    		CloudUtils.showToastMessage("Report generation is over", Toast.LENGTH_LONG);
	    	} else {
	    		CloudUtils.showToastMessage("Report generation failed", Toast.LENGTH_LONG);
	    	}
		}

    }

    /**
     * Writes each diagnostic text file to the external storage root and copies the database there.
     * It then zips them together with the files in that root accepted by CacheFileFilter for the
     * current version name and code. Temporary files are deleted after zipping; any Throwable is
     * logged and swallowed, so a failure midway leaves whatever was already written and no
     * archive.
     */
    public static final void generateReportArchive(String reportFile, Throwable throwable) {
    	try {
    		LOG.debug("generateZipReport", "Generate '" + reportFile + "' with throwable = " + throwable);

    		// Every temporary file and the default archive sit directly in this directory.
    		File baseDir = new File(Environment.getExternalStorageDirectory().getPath());

    		if(reportFile == null) {
    			reportFile = Environment.getExternalStorageDirectory().getPath() + "/cloud_orange_report.zip";
    		}

    		String reportSystemInfo = Environment.getExternalStorageDirectory().getPath() + "/reportCloudOrange.txt";
    		String sharedPreference = Environment.getExternalStorageDirectory().getPath() + "/sharePreference.txt";
    		String databaseSharedPreference = Environment.getExternalStorageDirectory().getPath() + "/databaseSharePreference.txt";
    		String cacheStructure = Environment.getExternalStorageDirectory().getPath() + "/cacheStructure.txt";
    		String installedApplication = Environment.getExternalStorageDirectory().getPath() + "/listApplication.txt";
    		String databaseFile = Environment.getExternalStorageDirectory().getPath() + "/myco.db";
    		String stacktraceFile = Environment.getExternalStorageDirectory().getPath() + "/crash.log";
    		String logcatFile = Environment.getExternalStorageDirectory().getPath() + "/logcat.log";
        
    		// Version name and code feed both the file filter and the system info section.
    		String currentVersion = MyCo.getAppContext().getPackageManager().getPackageInfo(MyCo.getAppContext().getPackageName(), 0).versionName;
    		int currentBuild = MyCo.getAppContext().getPackageManager().getPackageInfo(MyCo.getAppContext().getPackageName(), 0).versionCode;
    		// If listFiles returns null, Arrays.asList throws and the outer catch ends the whole
    		// report.
    		List<File> filesT = Arrays.asList(baseDir.listFiles(new CacheFileFilter(currentVersion, currentBuild)));
    		List<String> filesArrayToZip = new LinkedList<String>();
    		for (File file : filesT) {
    			filesArrayToZip.add(file.getAbsolutePath());
    		}

    		LOG.debug("generateZipReport", "Generate report system");
    		writeSystemInfo(reportSystemInfo, currentVersion, currentBuild);

    		LOG.debug("generateZipReport", "Generate cache structure");
    		writeFileTreeTo(cacheStructure);

    		LOG.debug("generateZipReport", "Generate share preference");
    		writeSharedPreferences(sharedPreference);

    		LOG.debug("generateZipReport", "Generate database share preference");
    		writeDatabaseSharedPreferences(databaseSharedPreference);

    		LOG.debug("generateZipReport", "Generate list of installed application");
    		writeInstalledApplications(installedApplication);

    		LOG.debug("generateZipReport", "Generate logcat logs");
    		collectLogcat(logcatFile);

    		LOG.debug("generateZipReport", "Copy Bdd");
    		// The database copy is placed on storage before the list below names it for the
    		// archive.
    		DebugUtils.copyDatabaseToSdCard();

    		filesArrayToZip.add(reportSystemInfo);
    		filesArrayToZip.add(databaseFile);
    		filesArrayToZip.add(sharedPreference);
    		filesArrayToZip.add(databaseSharedPreference);
    		filesArrayToZip.add(installedApplication);
    		filesArrayToZip.add(logcatFile);
    		filesArrayToZip.add(cacheStructure);

    		// The stack trace file is written and zipped only when a throwable was passed.
    		if(throwable != null){
    			writeStackTrace(stacktraceFile, throwable);
    			filesArrayToZip.add(stacktraceFile);
    		}

    		LOG.debug("generateZipReport", "Generate zip file");
    		// Zipping runs before any deletion, so every listed file must still exist at this
    		// point.
    		CloudUtils.zipFiles(filesArrayToZip, reportFile);

    		// Suppression des fichiers temporaire
    		(new File(reportSystemInfo)).delete();
    		(new File(databaseFile)).delete();
    		(new File(sharedPreference)).delete();
    		(new File(databaseSharedPreference)).delete();
    		(new File(installedApplication)).delete();
    		(new File(logcatFile)).delete();
    		(new File(cacheStructure)).delete();

    		if(throwable != null){
    			(new File(stacktraceFile)).delete();
    		}

    	} catch (Throwable t) {
    		LOG.error("", "", t);
    	}
    }

    /**
     * Prints the full stack trace, causes included, to the file. If opening the file fails, pw
     * stays null and the close in finally throws, which the inner catch logs.
     */
    private static void writeStackTrace(String filepath, Throwable throwable) {

    	PrintWriter pw = null;
    	try {
    		pw = new PrintWriter(new FileOutputStream(filepath));
    		throwable.printStackTrace(pw);
        } catch (Throwable t){
        	LOG.error("", "", t);
        } finally {
        	try {
        		pw.close();
	       } catch(Exception e){
	       	LOG.error("", "", e);
	       }
        }
    }

    /**
     * Lists every installed package with its source directory and launch intent; a package without
     * a launch intent prints null. If the file cannot be opened, writer stays null and its close
     * throws into the inner catch.
     */
    private static void writeInstalledApplications(String filepath) {

    	List<ApplicationInfo> apps = null;
    	Writer writer = null;
    	try {
    		writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filepath), "utf-8"));
    		PackageManager packageManager = MyCo.getAppContext().getPackageManager();
    		apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
    		for(ApplicationInfo app : apps) {
    			writer.write("==> Application : " + app.packageName + "\n");
    			writer.write("\t\t\tSourceDir : " + app.sourceDir + "\n");
    			writer.write("\t\t\tLaunch Activity : " + packageManager.getLaunchIntentForPackage(app.packageName) + "\n");
    		}
    	} catch(Throwable e){
    		LOG.error("", "", e);
    	} finally {
    		try {
    			writer.close();
    		} catch(Throwable e) {
    			LOG.error("", "", e);
    		}
    	}
    }

    /**
     * getAll runs outside the try, so an exception there reaches generateReportArchive and stops
     * the report. A null value makes toString throw, which ends the loop and leaves the file
     * partial.
     */
    private static void writeDatabaseSharedPreferences(String filepath) {

    	Map<String, ?> preferences = null;
    	Writer writer = null;

    	preferences = PreferencesManager.getInstance().getAll(StorageType.DatabaseSharedPreferences);

    	try {
    		writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filepath), "utf-8"));
    		for (Map.Entry<String, ?> entry : preferences.entrySet()) {
    			writer.write(entry.getKey() + ": " + entry.getValue().toString() + "\n");
    		}
    	} catch (Throwable t) {
    		LOG.error("","", t);
    	} finally {
    		try {
    			writer.close();
    		} catch(Exception e){
    			LOG.error("", "", e);
    		}
    	}
    }

    /**
     * Same one key: value per line format as the database variant, for the SharedPreferences
     * store; getAll here also runs before the try.
     */
    private static void writeSharedPreferences(String filepath) {

    	Map<String, ?> preferences = PreferencesManager.getInstance().getAll(StorageType.SharedPreferences);
    	Writer writer = null;

    	try {
    		writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filepath), "utf-8"));
    		for (Map.Entry<String, ?> entry : preferences.entrySet()) {
    			writer.write(entry.getKey() + ": " + entry.getValue().toString() + "\n");
    		}
    	} catch (Throwable t) {
    		LOG.error("","", t);
    	} finally {
    		try {
    			writer.close();
    		} catch(Exception e){
    			LOG.error("", "", e);
    		}
    	}
    }

    /**
     * Dumps the tree under the app's base storage path, starting at level 1 so the root directory
     * line has no indent.
     */
    private static void writeFileTreeTo(String filepath) {
    	Writer writer = null;
    	try {
    		writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filepath), "utf-8"));

    		writeFileTree(writer, new File(StorageUtils.getBasePath(MyCo.getAppContext())), 1);
    	} catch (Throwable t) {
    		LOG.error("","", t);
    	} finally {
    		try {
    			writer.close();
    		} catch(Exception e){
    			LOG.error("", "", e);
    		}
    	}
    }

    /**
     * Writes a directory at level L with L-1 tabs and its files with L tabs, files first, then
     * recurses into subdirectories at L+1. Example: base/a.txt and base/sub/b.txt give -[base],
     * then one tab and + a.txt, then one tab and -[sub], then two tabs and + b.txt. A missing path
     * writes nothing; a plain file writes a message with no newline.
     */
    private static void writeFileTree(Writer writer, File dir, int level) throws IOException {

    	if(dir.exists()) {
    		if(dir.isDirectory()) {
    			for(int i=1;i<level;i++) writer.write("\t");
    			writer.write("-[" + dir.getName() + "]\n");
    			// listFiles can return null for an unreadable directory; files.length then throws
    			// and ends the dump in writeFileTreeTo's catch.
    			File[] files = dir.listFiles();
    			List<File> dirs = new LinkedList<File>();
    			for(int i=0;i<files.length;i++){
    				File file = files[i];
    				if(file.isFile()){
    					for(int j=0;j<level;j++) writer.write("\t");
    					writer.write("+ " + file.getName() + " ( " + StorageUtils.formatFileSize(file.length()) + " )\n");
    				} else {
    					dirs.add(file);
    				}
    			}

    			for(File subDir : dirs){
    				writeFileTree(writer, subDir, level+1);
    			}
    		} else {
    			writer.write(dir.getAbsolutePath() + " is not a directory!!!");
    		}
    	}
    }

    /**
     * Collects memory figures in their own try, then writes device, storage, memory, user, cookie,
     * application and connectivity sections through one writer; a throw stops at the failing line
     * and the file keeps what was already written.
     */
    private static void writeSystemInfo(String filepath, String currentVersion, int currentBuild) {

    	long freeCoreCacheSize = 0;
    	long maxMemory = 0;
    	long usedMemory = -1L;
    	long availableMemory = 0;
    	Writer writer = null;

    	try {
    		Runtime info = Runtime.getRuntime();
    		freeCoreCacheSize = info.freeMemory();
    		availableMemory = info.totalMemory();
    		maxMemory = info.maxMemory();
    		// Used heap is the allocated total minus its free part; for example 64 MB allocated
    		// with 16 MB free gives 48 MB.
    		usedMemory = availableMemory - freeCoreCacheSize;
    	} catch(Throwable t) {
    		LOG.error("", "", t);
    	}

    	try {
    		writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filepath), "utf-8"));
    		writer.write("Device Informations :\n");
    		writer.write("\tDevice manufacturer : " + Build.MANUFACTURER + "\n");
    		writer.write("\tDevice name : " + Build.MODEL + "\n");
    		writer.write("\tDevice android sdk : " + Build.VERSION.SDK_INT + "\n");
    		writer.write("\tDevice ID : " + CloudUtils.getDeviceId() + "\n");
    		writer.write("\tDevice Screen : \n" + DeviceInfo.getDeviceInfo() + "\n");
    		writer.write("\nStorage Informations :\n");
    		writer.write("\tDevice Total Storage : " + CloudUtils.getTotalStorageMb() + " MB" + "\n");
    		writer.write("\tDevice Available Storage : " + CloudUtils.getAvailableStorageMb() + " MB" +"\n");
    		writer.write("\tOffline Cache Storage Size : " + OfflineFileManager.getInstance().getOfflineCacheSize()/1024/1024 + " MB" + "\n");
    		writer.write("\tOffline Cache Storage Used : " + OfflineFileManager.getInstance().getUsedCacheSize()/1024/1024 + " MB" + "\n");
            writer.write("\tApplication Cache Size : " + CacheManager.getInstance().getUsedCacheSize()/1024 + " MB"
                    + "\n");

    		writer.write("\nMemory Informations :\n");
    		// Integer division by 1024 twice turns bytes into whole MB and drops the remainder;
    		// 3,500,000 bytes prints as 3MB.
    		writer.write("\tMax Memory : " + maxMemory/1024/1024 + "MB" + "\n");
    		writer.write("\tAllocated Memory : " + (availableMemory/1024/1024) + "MB" + "\n");
    		writer.write("\tUsed Memory : " + (usedMemory/1024/1024) + "MB" + "\n");
    		writer.write("\tFree Memory : " + (freeCoreCacheSize/1024/1024) + "MB" + "\n");
    		writer.write("\tUniversal Image Loader memory cache max : " + MyCo.memoryCacheSizeBytes/1024/1024/5 + "MB" + "\n");
    		writer.write("\nUser Information :\n");
    		// Without a stored init mobile result the per-user lines are replaced by a single
    		// notice; the account storage lines below are written either way.
    		AccountInfo accountInfo = UserJourneyManager.getInstance().getInitMobile();
    		if (accountInfo != null) {
    			writer.write("\tUser ISE : " + accountInfo.getFileName() + "\n");
                writer.write("\tUser Account : " + PreferencesManager.getInstance().getString(PreferenceKey.UserLogin, "Unknown") + "\n");
    			writer.write("\tUser Category : " + accountInfo.getOfferSegment().name() + "\n");
    			writer.write("\tUser Eligibility : " + accountInfo.getEluEligibility().name() + "\n");
    			writer.write("\tUser Offer : " + accountInfo.getOfferType().name() + "\n");
    			writer.write("\tUser Type : " + accountInfo.getOfferCategory().name() + "\n");
    			writer.write("\tUser Existed Storage : " + accountInfo.isTrial() + "\n");
    			writer.write("\tUser Extra Storage : " + accountInfo.getUpgradeEligibility() + "\n");
    			writer.write("\tUser Premium : " + accountInfo.getEligibility() + "\n");
    			writer.write("\tUser Restricted : " + UserJourneyManager.getInstance().isUserRestricted() + "\n");
    			writer.write("\tUser Cgu accepted : " + UserJourneyManager.getInstance().isCguAccepted() + "\n");
    			DucsInfo ducs = accountInfo.getStorageQuota();
    			if (ducs != null) {
    				writer.write("\tDucs bucketId : " + ducs.getBucketId() + "\n");
    			} else {
    				writer.write("\tNo ducs informations" + "\n");
    			}
    		} else {
    			writer.write("\tNo InitMobile informations" + "\n");
    		}
    		long usedSpace = PreferencesManager.getInstance().getLong(PreferenceKey.AccountSpaceUsed,0L);
    		writer.write("\tUser Cloud Total Storage : " + PreferencesManager.getInstance().getLong(PreferenceKey.AccountSpaceMax,0L)/1024/1024 + " MB" + "\n" );
    		writer.write("\tUser Cloud Available Storage : " + usedSpace/1024/1024 + " MB"  +"\n");
    		writer.write("\nWassup Informations :\n");
    		writer.write("\tWassup Cookie Type : " + SessionManager.getInstance().getCookieType().name() + "\n");
    		writer.write("\tWassup Cookie Expiration Date : " + SessionManager.getInstance().getCookieValidityDate() + "\n");
    		writer.write("\tWassup authentication Mode : " + SessionManager.getInstance().getLoginType() + "\n");
    		writer.write("\nApplication Informations :\n");
    		writer.write("\tApplication Embedded : " + CloudUtils.isSystemApp() + "\n");
    		writer.write("\tApplication Updated : " + CloudUtils.isInstalledFromStore() + "\n");
    		writer.write("\tVersion name : " + currentVersion + "\n");
    		writer.write("\tVersion code : " + currentBuild + "\n");
    		writer.write("\tService " + AudioService.class.getSimpleName() + " Running : " + ProcessUtils.isServiceRunning(AudioService.class) + "\n");
    		writer.write("\tService " + SyncService.class.getSimpleName() + " Running : " + ProcessUtils.isServiceRunning(SyncService.class) + "\n");
    		writer.write("\tService " + FileTransferService.class.getSimpleName() + " Running : " + ProcessUtils.isServiceRunning(FileTransferService.class) + "\n");
    		writer.write("\tService " + CacheUpdaterService.class.getSimpleName() + " Running : " + ProcessUtils.isServiceRunning(CacheUpdaterService.class) + "\n");
    		writer.write("\nConnectivity Informations :\n");
    		// Reuses the builders behind the toasts, so these sections match what the menu shows;
    		// buildNetworkOfferInfo also refreshes the limitation first.
    		writer.write("\t" + buildConnectivityInfos() + "\n");
    		writer.write("\nNetwork Info Informations :\n");
    		writer.write("\t" + buildNetworkOfferInfo() + "\n");
    		writer.write("\nHub Info Informations :\n");
    		writer.write("\t" + buildHubInfos() + "\n");

    	} catch (Throwable t) {
    		LOG.error("","", t);
    	} finally {
    		try {
    			writer.close();
    		} catch(Exception e) {
    			LOG.error("", "", e);
    		}
    	}
    }

    /**
     * Runs logcat with -v time for timestamped lines: before SDK 8 it uses -d to dump and exit,
     * later -t 10000 to print only the most recent 10000 lines. In both cases the process ends on
     * its own and the read loop reaches end of stream.
     */
    private static void collectLogcat(String filepath) {
    	List<String> cmdArr = new ArrayList<String>();
    	cmdArr.add("logcat");

    	cmdArr.addAll(
    			(Build.VERSION.SDK_INT < 8) ?
    					Arrays.asList("-v","time","-d") :
    						Arrays.asList("-t", new Integer(10000).toString(),"-v","time")
    			);

    	// The joined text is only for the debug log; exec receives the argument array.
    	StringBuffer buf = new StringBuffer();
		for (int i=0; i<cmdArr.size(); i++) {
			buf.append(cmdArr.get(i)).append(" ");
		}
		LOG.debug("collectLogCat", "cmd : "+buf.toString());

		Writer writer = null;
		BufferedReader reader = null;
		Process process = null;
    	try {
    		writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filepath), "utf-8"));

    		// The command runs as a separate process whose standard output is read below.
    		process = Runtime.getRuntime().exec(cmdArr.toArray(new String[0]));

    		reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

    		String line;

    		LOG.debug("collectLogCat", "Retrieving logcat output...");

    		while ((line = reader.readLine()) != null) {
    			writer.write(line + "\n");
    		}
    	} catch (Throwable e) {
    		LOG.error("collectLogCat", "could not retrieve data", e);
    	}
    	finally {
    		// The process is destroyed even after a normal end, which also stops it if reading
    		// failed midway.
    		if (process != null) {
    			process.destroy();
    		}
    		try {
    			writer.close();
    			if (reader != null) {
    				reader.close();
    			}
    		} catch(Exception e) {
    			LOG.error("readLogcatLogs", "", e);
    		}
    	}
    }

    /**
     * Overwrites the app's live database file with the copy on the SD card, in 1024-byte chunks.
     * Returns false with a toast when the copy is absent, and false after logging when a stream
     * fails.
     */
    private static boolean importDatabase() {
        boolean result = false;
        File f = new File("/sdcard/myco.db");
        File t = new File("/data/data/com.orange.fr.cloudorange/databases/myco.db");

        if (!f.exists()) {
            LOG.error("[importBDDAction] File '" + f.getPath() + "' does not exists");
            CloudUtils.showToastMessage("No myco.db found in SD-card", Toast.LENGTH_SHORT);
        } else {
            try {
                InputStream in = new FileInputStream(f);
                OutputStream out = new FileOutputStream(t);
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file, which ends the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();

                result = true;
            } catch (Exception e) {
                LOG.error("[importBDDAction] Import debug db failed");
            }
        }
        return result;
    }

    /**
     * Reverse of importDatabase: copies the app database to the SD card path in 1024-byte chunks
     * and returns true only when the whole copy completed; a missing source is logged and gives
     * false.
     */
    private static boolean copyDatabaseToSdCard() {
        boolean result = false;
        File f = new File("/data/data/com.orange.fr.cloudorange/databases/myco.db");
        File t = new File("/sdcard/myco.db");

        if (!f.exists()) {
            LOG.error("[copyBDDAction] File '" + f.getPath() + "' does not exists");
        } else {
            try {
                InputStream in = new FileInputStream(f);
                OutputStream out = new FileOutputStream(t);
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();

                result = true;
            } catch (Exception e) {
                LOG.error("[copyBDDAction] Copy debug db failed");
            }
        }
        return result;
    }

    /*
     * StrictMode
     */

    public static void activateStrictMode() {
        // Installs thread and VM policies that detect every violation and only log them, when
        // isStrictModeEnabled allows it and the SDK is at least 9; a failure to install is logged.
        if (isStrictModeEnabled() && CloudUtils.isSdkAtLeast(9)) {
            try {
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
            } catch (Exception e) {
                LOG.error("activateStrictMode", "Unable to activate StrictMode", e);
            }
        }
    }

    public static boolean isStrictModeEnabled() {
        boolean result = false;
        try {
            result = Boolean.parseBoolean(MyCo.getAppContext().getString(R.string.activateStrictMode));
        } catch (Exception e) {
            LOG.error("activateStrictMode", "Unable to get activateStrictMode", e);
            result = false;
        }
        return false;
    }

    public static boolean isAppGardenActivated() {
        // There is no catch here, so a missing activateAppGarden resource throws to the caller;
        // any text other than true gives false.
        return Boolean.parseBoolean(MyCo.getAppContext().getString(R.string.activateAppGarden));
    }

    /**
     * Matches the exact OutOfMemoryError class, not subclasses, and otherwise follows the cause
     * chain recursively; only the deepest throwable has its printed trace searched. Example: a
     * RuntimeException caused by an OutOfMemoryError returns true on the second call.
     */
    public static boolean isOutOfMemoryError(Throwable throwable) {
        boolean result = false;
        if (throwable != null) {
            if (throwable.getClass().equals(OutOfMemoryError.class)) {
                result = true;
            } else if (throwable.getCause() != null) {
                result = DebugUtils.isOutOfMemoryError(throwable.getCause());
            } else {
                String report = CloudUtils.stackTraceToString(throwable);
                // A null report leaves the result false.
                if (report != null) {
                    result = report.contains("OutOfMemoryError");
                }
            }
        }
        return result;
    }

    /**
     * Acts only while isSkipOfferScreen is true; otherwise dto is returned untouched, null
     * included. The overrides are written into the same object that was passed in, so the caller's
     * dto changes too.
     */
    public static AccountInfo applyDebugInitMobileOverrides(AccountInfo dto) throws MissingTagException {
        AccountInfo dtoReturn = dto;
        if (DebugUtils.isSkipOfferScreen()) {
        	// Checked before any field is changed, so a simulated error leaves dto as it was.
        	if (DebugUtils.isInitMobileError()) {
        		throw new MissingTagException("Simulate init mobile error via debug menu");
        	}
            OfferSegment userCategory = DebugUtils.getUserCategory();
            OfferCategory userType = DebugUtils.getUserType();
            EluEligibility userEligibility = DebugUtils.getUserEligibility();
            EligibilityStatus userIsPremium = DebugUtils.getUserIsPremium();
            EligibilityStatus userHasAStorageOption = DebugUtils.getUserHasMoreStorageOption();
            AccessMode userBucketStatus = DebugUtils.getUserBucketStatus();
            boolean userAccountExist = DebugUtils.isUserAccountExist();
            boolean cguAccepted = DebugUtils.isCguAccepted();
            boolean isMultiSim = DebugUtils.isMultiSim();
            MergeState mergeStep = DebugUtils.getMergeStep();
            boolean cloudPlus = DebugUtils.isUserCloudPlusOption();

            LOG.debug("getDebugInitMobileDto", "Force these user info category:" + userCategory + ", type:" + userType + ", eligibility:" + userEligibility
                    + ", isPremium:" + userIsPremium + ", hasMoreStorageOption:" + userHasAStorageOption + ", user account exist:" + userAccountExist + ",IsMultiSim : " + isMultiSim + ", MergeStep : " + mergeStep);

            dtoReturn.setOfferSegment(userCategory);
            dtoReturn.setOfferCategory(userType);
            dtoReturn.setMergeState(mergeStep);
            // Only MergingDone marks the account shared; every other merge step clears it.
            if (mergeStep == MergeState.MergingDone) {
            	dtoReturn.setShared(true);
            } else {
            	dtoReturn.setShared(false);
            }
            // The pairings are fixed by these calls: multi-SIM to setPremium, account exist to
            // setTrial, isPremium to setUpgradeEligibility, storage option to setEligibility and
            // CGU to setActive.
            dtoReturn.setPremium(isMultiSim);
            dtoReturn.setEluEligibility(userEligibility);
            dtoReturn.setTrial(userAccountExist);
            dtoReturn.setUpgradeEligibility(userIsPremium);
            dtoReturn.setEligibility(userHasAStorageOption);
            dtoReturn.setActive(cguAccepted) ;
            dtoReturn.setAccountType(cloudPlus ? AccountType.CLOUD_PLUS : AccountType.CLOUD);
            dtoReturn.setAccessMode(userBucketStatus);
            dtoReturn.setAccountType(cloudPlus ? AccountType.CLOUD_PLUS : AccountType.CLOUD);
        }
        return dtoReturn;
    }

    /*
     * AsyncTask
     */

    private static class AsyncGcmRegister extends AsyncTask<Void, Void, String> {

    	/**
    	 * Registers with GCM on the worker thread using the synchroGcmIdSender resource as sender
    	 * id; an IOException is logged and leaves null, which onPostExecute reports as an error.
    	 */
    	@Override
    	protected String doInBackground(Void... params) {
    		String gcmId = null;
    		GoogleCloudMessaging gcmInstance = GoogleCloudMessaging.getInstance(MyCo.getAppContext());
    		try {
				gcmId = gcmInstance.register(MyCo.getAppContext().getString(R.string.synchroGcmIdSender));
			} catch (IOException e) {
				LOG.error("", e);
			}
    		return gcmId;
    	}

    	/**
    	 * Runs on the UI thread: null shows an error toast; otherwise the id is put on the
    	 * clipboard as plain text labelled gcmId and a confirmation toast is shown.
    	 */
    	@Override
    	protected void onPostExecute(String result) {
    		final Context context = MyCo.getAppContext();
    		if(result == null) {
        		Toast.makeText(context, "Error when register to GCM", Toast.LENGTH_LONG).show();
    		} else {
    			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    			ClipData clip = ClipData.newPlainText("gcmId", result);
    			clipboard.setPrimaryClip(clip);
        		Toast toast = Toast.makeText(context, "GCM ID copied", Toast.LENGTH_LONG);
        		toast.show();
    		}
    		super.onPostExecute(result);
    	}
    }
}
