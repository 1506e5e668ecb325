/*
 * Attempts an automatic sign-in over the mobile network and then decides which login screen to
 * open. In the background it asks for an implicit session cookie and, when it gets one, fetches
 * account info. On the main thread the result picks the explicit or the implicit login screen. The
 * task is its own AuthCallback, so finishing authentication starts an OccLoginTask whatever the
 * outcome.
 */
package com.orange.fr.cloudorange.common.login;

import android.app.Activity;

import com.orange.fr.cloudorange.common.api.request.InitMobileRequest;
import com.orange.fr.cloudorange.common.dto.AccountInfo;
import com.orange.fr.cloudorange.common.model.ConnectionMedium;
import com.orange.fr.cloudorange.common.model.LoginOrigin;
import com.orange.fr.cloudorange.common.model.RedirectError;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

/**
 * Authentication via mobile Autologin
 */
public class MobileAuthTask extends AuthenticationTask<AccountInfo> implements AuthenticationTask.AuthCallback {
    private static final AppLogger logger = AppLogger.forClass(MobileAuthTask.class);
    /**
     * Optional reason passed to logout before the login screen opens; null skips that logout.
     */
    private RedirectError simCheckState;

    public MobileAuthTask(Activity activity, RedirectError simCheckState) {
        super(activity);
        setCallback(this);
        this.simCheckState = simCheckState;
    }

    /**
     * Returns null on a non-mobile connection, a refused cookie or a failing request; handleResult
     * treats all three as a reason to show the explicit login.
     */
    @Override
    protected AccountInfo doInBackground(Void... params) {
        // autologin
        if(NetworkHelper.getConnectionType() == ConnectionMedium.Mobile) {
            logger.trace("doInBackground", "Mobile connection");
            SessionManager.CookieResult implicitWassupLogin = SessionManager.getInstance().askWassupCookie();

            if(implicitWassupLogin == SessionManager.CookieResult.OK) {
                InitMobileRequest request = new InitMobileRequest();
                try {
                    return (AccountInfo) request.execute();
                }
                catch (Exception e) {
                    logger.error("doInBackground", "An error is occured when launching initMobile", e);
                    return null;
                }
            }
            else {
                logger.warn("doInBackground", "Can't get implicit cookie");
                return null;
            }
        }
        else {
            logger.trace("doInBackground", "Not in mobile connection");
            return null;
        }
    }

    @Override
    protected void handleResult(AccountInfo result) {
        // Closes the loading popup opened by AuthenticationTask.onPreExecute.
        super.handleResult(result);

        if (simCheckState != null) {
            SessionManager.getInstance().logout(simCheckState);
        }

        if (result != null) {
            // Logs out with MultiSimChecked before choosing the screen. isPremium() true opens the
            // explicit login, and false opens the implicit one.
            SessionManager.getInstance().logout(RedirectError.MultiSimChecked);
            // Result is not null and multiSim -> Explicit login
            if(result.isPremium()) {
                logger.info("internalOnPostExecute", "User is multiSim, displays explicit login");
                startLoginActivity(false);
            }
            else {
                logger.info("internalOnPostExecute", "User is not multiSim, displays implicit login");
                startLoginActivity(true);
            }
        }
        else {
            logger.info("internalOnPostExecute", "User is connected in Wifi or an error is occured when checking multiSim, displays explicit login");
            startLoginActivity(false);
        }
    }

    @Override
    public void onAuthFinished(boolean success) {
        // Runs for both success and failure; AsyncTaskManager receives this OccLoginTask with the
        // unique_keep_new policy.
        OccLoginTask occLoginTask = new OccLoginTask(activity, LoginOrigin.fromAuthentification);
        AsyncTaskManager.getInstance().execute(occLoginTask, AsyncTaskManager.TaskUniqueness.unique_keep_new, (Void) null);
    }
}
