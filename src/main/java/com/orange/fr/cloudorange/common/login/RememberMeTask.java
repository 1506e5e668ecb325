package com.orange.fr.cloudorange.common.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.LoginOrigin;
import com.orange.fr.cloudorange.common.model.RedirectError;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.EligibilityState;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

/**
 * Task to handle remember me
 * 
 */
public class RememberMeTask extends ActivityTask<Void, Void, String> {

    /**
     * Logger
     */
    private static final AppLogger logger = AppLogger.forClass(RememberMeTask.class);

    private static String logTag = "WassupRememberTask";

    public RememberMeTask(final Activity activity) {
        super(activity);
    }

    /**
     * Method that try to continue to the dashboard, and show presentation if we can't
     */
    private void routeByLastStatus() {

        // Read last status
        final String lastUserStatusString = PreferencesManager.getInstance().getString(PreferenceKey.LastUserStatus, "");
        // An empty stored value means no status was saved. Otherwise valueOf needs the exact enum
        // constant name and throws IllegalArgumentException for any other text.
        EligibilityState lastUserStatus = null;
        if (!lastUserStatusString.equals("")) {
            lastUserStatus = EligibilityState.valueOf(lastUserStatusString);
        }
        logger.trace("processLastUserStatus", "lastUserState = " + lastUserStatus);

        // Last status is empty, go to presentation
        if (lastUserStatus == null) {
            // With no saved status, logging out with this error sends the user to the presentation
            // instead of the dashboard.
            logger.error("processUserStatus", "Not acces to dashboard because user status is null");

            // Open presentation activity
            SessionManager.getInstance().logout(RedirectError.OfferEnablerErrorGotoPresentation);
        }
        // We have a status, let's open the associated activity
        else {
            logger.trace("processUserStatus", "Call get user journey");

            // A null intent means this status has no destination. Nothing is started and the
            // current screen stays.
            Intent intent = UserJourneyManager.getInstance().buildUserJourneyIntent((Context) activity, LoginOrigin.fromRemember, lastUserStatus);
            if (intent != null) {
                activity.startActivity(intent);
                // Called right after startActivity so the slide animation applies to that
                // transition.
                activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        }
    }

    /**
     * Runs on the UI thread before doInBackground. Every branch except "online with a cookie"
     * cancels the task and routes or logs out right here, so only that case reaches
     * askWassupCookie.
     */
    protected void onPreExecute() {
        super.onPreExecute();

        // Check remember me flag
        if (SessionManager.getInstance().isRememberMe()) {
            logger.trace(logTag, "RememberMe is checked");

            // Check if wassup cookie is present or not
            if (SessionManager.getInstance().hasWassupCookie()) {
                logger.trace(logTag, "Wassup cookie exist");

                // If connected to the internet, the cookie is asked in background
                if (NetworkHelper.isNetworkAvailable()) {
                    // Nothing to do here: the task goes on and doInBackground asks for the cookie.
                    logger.trace(logTag, "Currently connected to internet");
                }
                // If not connected to the internet, check user status to see if we can access dashboard
                else {
                    // Cancelling first sets the flag that makes onPostExecute skip handleResult,
                    // which would otherwise route the null cookie a second time.
                    cancelTask();

                    logger.trace(logTag, "Currently in offline mode, check user status");
                    routeByLastStatus();
                }
            }
            // If not, add expired error to login activity and show presentation
            else {
                logger.trace(logTag, "Wassup cookie not founded");
                cancelTask();

                // Open presentation activity
                SessionManager.getInstance().logout(RedirectError.WassupCookieExpiredOnRememberMe);
            }
        }
        // If application not setup to remember me, show login
        else {
            logger.trace(logTag, "Remember me not checked");
            cancelTask();

            SessionManager.getInstance().logout(RedirectError.NotRemember);
        }
    }

    /**
     * Returns null when the task was cancelled in onPreExecute, or the Wassup cookie once askWassupCookie
     * answers OK. handleResult treats any null as a failed cookie.
     */
    protected String doInBackground(Void... params) {
        String cookie;

        if (wasCancelled()) {
            cookie = null;
        }
        else {
            cookie = SessionManager.getInstance().askWassupCookie() == SessionManager.CookieResult.OK ? SessionManager.getInstance().getWassupCookie() : null;
        }

        return cookie;
    }

    /**
     * Validate cookie availability, then check user status or launch occ login
     */
    @Override
    protected void handleResult(String cookie) {
        // If we can't get/refresh the cookie, route by the last user status
        if (cookie == null) {
            logger.trace(logTag, "Can't get or refresh cookie, check user status");
            // Same fallback as offline mode: a failed cookie request still lets the user in from
            // the last saved status.
            routeByLastStatus();
        }
        // Else, launch occ login
        else {
            logger.trace(logTag, "Retrieve or refresh cookie is ok");
            // The origin is passed on so the occ login knows it was started by remember me.
            OccLoginTask occTask = new OccLoginTask(activity, LoginOrigin.fromRemember);
            // Start occ login task, keeping only the new one
            AsyncTaskManager.getInstance().execute(occTask, AsyncTaskManager.TaskUniqueness.unique_keep_new, (Void) null);
        }
    }

    @Override
    public boolean isCancellable() {
        // Reports false even though the task cancels itself through cancelTask in onPreExecute.
        return false;
    }
}
