/*
 * Base for login tasks that show a loading popup while running, open a login screen and then apply
 * the signed-in user to the app. A subclass does its own background work and calls
 * startLoginActivity, which registers the task in ListenerRegistry under its concrete class. The
 * login side later looks that class up and fires onEvent, which forwards to handleAuthentication.
 * That method wipes per-user state when the account differs, saves the new user and reports the
 * outcome to the optional AuthCallback.
 */
package com.orange.fr.cloudorange.common.login;

import android.app.Activity;
import android.content.Intent;

import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.activities.LoginActivity;
import com.orange.fr.cloudorange.common.activities.LoginImplicitActivity;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.services.fileTransfer.TransferNotification;
import com.orange.fr.cloudorange.common.services.sync.engine.FingerprintManager;
import com.orange.fr.cloudorange.common.services.sync.engine.SynchroParamsManager;
import com.orange.fr.cloudorange.common.support.EventHandler;
import com.orange.fr.cloudorange.common.support.FileTransferManager;
import com.orange.fr.cloudorange.common.support.ListenerRegistry;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.support.SyncStatusManager;
import com.orange.fr.cloudorange.common.support.SynchroStatusManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;

import java.io.Serializable;

public abstract class AuthenticationTask<T extends Serializable> extends ActivityTask<Void, Void, T> implements EventHandler {

    private static final AppLogger logger = AppLogger.forClass(AuthenticationTask.class);

    /**
     * Receives the outcome at the end of handleAuthentication; it may stay null, and then no one
     * is notified.
     */
    protected AuthCallback callback;


    public AuthenticationTask(Activity activity) {
        this(activity, null);
    }

    public AuthenticationTask(Activity activity, AuthCallback callback) {
        super(activity);
        this.callback = callback;
    }

    protected void setCallback(AuthCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The activity must be a BaseActivity, since the popup manager takes that type;
        // handleResult closes this popup again.
        PopupManager.getInstance().showPopup((BaseActivity) activity, PopupManager.PopupType.LOADING);
    }

    protected void startLoginActivity(boolean implicit) {
        // The registry key is the concrete subclass, so a newer task of the same class takes this
        // slot. The same class goes into the intent extra so the login screen can find this task.
        ListenerRegistry.registerListener(getClass(), this);

        Intent intent = new Intent(activity, implicit ? LoginImplicitActivity.class : LoginActivity.class);
        intent.putExtra("intentCallBackId", getClass());
        activity.startActivity(intent);
    }

    @Override
    protected void handleResult(T result) {
        PopupManager.getInstance().closePopup((BaseActivity) activity, PopupManager.PopupType.LOADING);
    }

    @Override
    public boolean isCancellable() {
        return false;
    }

    /**
     * Expects exactly three values in the order (implicit flag, user name, explicit-connect flag),
     * as CredentialsAuthTask sends them on success; fewer values or other types throw here.
     */
    @Override
    public void onEvent(Object ... values) {
        handleAuthentication((Boolean)values[0], (String)values[1], (boolean)values[2]);
    }

    public void handleAuthentication(boolean implicit, String userName, boolean explicitConnect) {
        // Unregistered first, so a later event for this class does not reach a task that has
        // already finished.
        ListenerRegistry.removeListener(getClass());
        boolean success = true;

        try {
            // On an account change, the stores below that hold the old user's data are cleared
            // before the new user is saved.
            if (SessionManager.getInstance().hasUserChanged(userName)) {
                logger.trace("OnAuthenticationSuccess", "User changed, clear it");
                SessionManager.getInstance().clearPreferencesOnLogin();
                StorageUtils.clearCache(true);

                SynchroParamsManager.getInstance().reset();
                SynchroStatusManager.getInstance().removeAllStatus();
                FingerprintManager.getInstance().clear();
                FileTransferManager.getInstance().clearAll();
                SyncStatusManager.getInstance().removeAllStatus();

                TransferNotification.removeAll();

                // The user-changed flag is raised only when a previous login was recorded, so a
                // first sign-in on the device does not set it.
                if(PreferencesManager.getInstance().getString(PreferenceKey.UserLoginPrevious, null) != null) {
                    SynchroParamsManager.getInstance().setUserHasChanged();
                }
            }

            // For implicit logins, only the first leading "33" is replaced by "0": "331234"
            // becomes "01234", while "1233" is left as is.
            if (implicit && userName != null && userName.length() > 0 && userName.startsWith("33")) {
                userName = userName.replaceFirst("33", "0");
            }
            SessionManager.getInstance().saveCurrentUser(userName, explicitConnect, implicit);
        }
        catch (Exception e) {
            // Failures are logged and the callback below receives false.
            logger.error("", "", e);
            success = false;
        }

        // Reached whether or not the block above threw, so a set callback runs once per event with
        // the success flag.
        if (callback != null) {
            callback.onAuthFinished(success);
        }
    }

    public interface AuthCallback {
        void onAuthFinished(boolean success);
    }
}
