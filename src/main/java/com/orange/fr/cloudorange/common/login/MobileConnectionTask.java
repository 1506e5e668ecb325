package com.orange.fr.cloudorange.common.login;

import android.app.Activity;

import com.orange.fr.cloudorange.common.model.ConnectionMedium;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

/**
 * A task to check if we have a mobile connection and a valid wassup cookie
 */
public class MobileConnectionTask extends AuthenticationTask<Boolean> {

    /**
     * Logger
     */
    private static final AppLogger logger = AppLogger.forClass(MobileConnectionTask.class);

    public MobileConnectionTask(final Activity activity, final AuthCallback callback) {
        super(activity, callback);
    }

    /**
     * True only on a mobile connection whose wassup cookie check returns OK. Any other connection
     * type or cookie result gives false.
     */
    protected Boolean doInBackground(Void... params) {
        boolean hasMobileConnection = false;
        // First check mobile connection and check if wa cookie is available
        if (NetworkHelper.getConnectionType() == ConnectionMedium.Mobile) {
            logger.trace("doInBackground", "Mobile connection");
            if (SessionManager.getInstance().askWassupCookie() == SessionManager.CookieResult.OK) {
                hasMobileConnection = true;
            }
        }

        return hasMobileConnection;
    }

    /**
     * Start the login activity, then close this activity
     */
    @Override
    protected void handleResult(Boolean hasMobileConnection) {
        super.handleResult(hasMobileConnection);

        // Unboxing cannot fail: doInBackground always returns a primitive boolean.
        startLoginActivity(hasMobileConnection.booleanValue());

        // The login activity is started if needed, so now we can close this transitionnal activity
        activity.finish();
    }
}
