/*
 * Signs in against the session service in the background while a loading popup is shown, either
 * with a login and password or by reusing the current session. The result drives the UI on the
 * main thread. Success closes the activity and notifies the listener registered for the given
 * handler class. A valid temporary password opens the screen to change it. Any other outcome
 * clears the stored login, logs out and shows an error dialog whose button closes the popup.
 */
package com.orange.fr.cloudorange.common.login;

import android.content.Intent;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.activities.TemporaryPasswordActivity;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.RedirectError;
import com.orange.fr.cloudorange.common.support.ListenerRegistry;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.dialog.MessageDialog;

/**
 * Authentication task used with credentials (manual login or after session expiration)
 */
@Deprecated
public class CredentialsAuthTask extends ActivityTask<Void, Void, SessionManager.CookieResult> {

    private static final AppLogger logger = AppLogger.forClass(CredentialsAuthTask.class);
    private String password;
    private String login;
    /**
     * ListenerRegistry key looked up on success; the listener found there, if any, receives the
     * login details.
     */
    private Class<?> successHandlerClass;
    private boolean keepSignedIn;
    /**
     * Picks the current-session request over the password request in doInBackground; only the
     * second constructor sets it.
     */
    private boolean useCurrentSession = false;


    public CredentialsAuthTask(BaseActivity context, String mail, String password, boolean keepSignedIn, Class<?> handlerClass) {
        super(context);
        this.login = mail;
        this.password = password;
        this.keepSignedIn = keepSignedIn;
        successHandlerClass = handlerClass;
    }

    /**
     * Leaves password null, which is fine because useCurrentSession makes doInBackground skip it.
     */
    public CredentialsAuthTask(BaseActivity context, String mailOrPhone, boolean keppSignedIn, Class<?> handlerClass){
        super(context);
        this.keepSignedIn = keppSignedIn;
        this.login = mailOrPhone;
        this.useCurrentSession = true;
        successHandlerClass = handlerClass;
    }

    @Override
    public boolean isCancellable() {
        return false;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        PopupManager.getInstance().showPopupForObject((BaseActivity)activity, this, PopupManager.PopupType.LOADING, false, true, activity.getString(R.string.login_loading_message));
    }

    @Override
    protected SessionManager.CookieResult doInBackground(Void... arg0) {
        SessionManager.CookieResult errCode;
        logger.info("doInBackground", "Launch wassup authentication");
        if(!useCurrentSession){
            errCode = SessionManager.getInstance().askExplicitWassupCookie(login, password);
        } else {
            errCode = SessionManager.getInstance().askWassupCookie();
        }
        return errCode;
    }

    /**
     * Package-private so DismissLoadingListener can close the popup when the error dialog is
     * acknowledged.
     */
    final void dismissLoading() {
        PopupManager.getInstance().closePopup((BaseActivity)activity, PopupManager.PopupType.LOADING);
    }

    @Override
    protected void onCancelled(SessionManager.CookieResult result) {
        super.onCancelled(result);
        logger.info("onCancelled", "Current asyncTask is cancelled");
        dismissLoading();
    }

    @Override
    protected void handleResult(SessionManager.CookieResult errCode) {
        logger.info("internalOnPostExecute", "Wassup authentication finished, result = " + errCode);
        // The activity is finished before the listener runs. The listener gets (useCurrentSession,
        // login, keepSignedIn), matching the (implicit, user name, explicit connect) order that
        // AuthenticationTask.onEvent reads.
        if (errCode != null && errCode == SessionManager.CookieResult.OK) {
            activity.finish();
            if(ListenerRegistry.getListener(successHandlerClass) != null){
                    ListenerRegistry.getListener(successHandlerClass).onEvent(useCurrentSession, login, keepSignedIn);
            }
        } else if(errCode != null && errCode == SessionManager.CookieResult.TEMPORARY_PASSWORD_VALIDE){
            // Only this branch closes the popup at once; the error branches leave it open until
            // the dialog button is pressed.
            dismissLoading();
            Intent intent = new Intent(activity, TemporaryPasswordActivity.class);
            // The target URL is the "lostlocation" entry of the last server response kept by
            // SessionManager.
            intent.putExtra("key_intent_url",SessionManager.getInstance().getLastResponse().get("lostlocation"));
            activity.startActivity(intent);
        } else if(errCode!= null && errCode == SessionManager.CookieResult.TEMPORARY_PASSWORD_EXPIRED){
            showError(MyCo.getAppContext().getString(R.string.login_temporary_error_message));
        } else{
            // Null results and any code not listed above end here with the generic message.
            showError(MyCo.getAppContext().getString(R.string.login_error_message));
        }
    }

    private void showError(String errorMessage) {
        logger.error("[showAuthenticateError] Authentification error");
        // The stored login is removed and the session logged out before any dialog, so both happen
        // even when the activity is null.
        PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();
        editor.remove(PreferenceKey.UserLogin);
        editor.commit();

        SessionManager.getInstance().logout(RedirectError.None);

        if (activity == null) {
            logger.warn("showAuthenticateError", "Activity is null");
        }
        else {
            final MessageDialog messageDialog = new MessageDialog(activity);
            messageDialog.setMessage(errorMessage);
            // The dialog cannot be cancelled, so the OK button, which closes the loading popup, is
            // the only way out.
            messageDialog.setCancelable(false);
            messageDialog.setPositiveButton(R.string.ok, new DismissLoadingListener(this));
            messageDialog.show();
        }
    }
}
