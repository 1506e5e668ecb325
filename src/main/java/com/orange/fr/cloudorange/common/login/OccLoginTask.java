/*
 * Decides where a user goes after login, from the eligibility state that UserJourneyManager
 * fetches in the background and that handleResult passes to internalOnPostExecute. Based on that
 * state and on whether the login came from the authentication screen, it logs out with a redirect
 * cause, asks for the terms to be accepted, announces a DCO migration change, or starts the user
 * journey and closes the login activity. With no network, onPreExecute cancels the task and the
 * last status saved in preferences decides the outcome instead. The task is also the listener for
 * the terms and popup dialogs, so the flow continues in onCguAccepted and onDialogButton.
 */
package com.orange.fr.cloudorange.common.login;

import android.app.Activity;
import android.app.Dialog;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.dto.ItemStateDto;
import com.orange.fr.cloudorange.common.model.EligibilityState;
import com.orange.fr.cloudorange.common.model.LoginOrigin;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.RedirectError;
import com.orange.fr.cloudorange.common.support.CguDialogs;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.dialog.DialogHolder;
import com.orange.fr.cloudorange.common.dialog.DialogListener;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.dialog.MessageDialog;

/**
 * OCC login task
 */
public class OccLoginTask extends ActivityTask implements DialogListener, CguAcceptTask.CguListener {
    static final AppLogger logger = AppLogger.forClass(OccLoginTask.class);
    static String TAG = "OccLoginTask";

    private LoginOrigin loginOrigin;

    @Override
    protected void handleResult(Object result) {
        // The cast holds because doInBackground returns what fetchAccount returns: an
        // ItemStateDto, or null.
        internalOnPostExecute((ItemStateDto) result);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The params are cast to Void[] only to match fetchAccount, which ignores them.
        return fetchAccount((Void[]) params);
    }

    public OccLoginTask(Activity activity, LoginOrigin loginOrigin) {
        super(activity);
        this.loginOrigin = loginOrigin;
        logger.info(TAG, "Start OCC login task, loginOrigin = " + loginOrigin);
    }

    @Override
    public boolean isCancellable() {
        return false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Without a connection the fetch is skipped, and the saved status in preferences decides
        // the flow right away, before any background work.
        if (!NetworkHelper.isNetworkAvailable()) {
            logger.info("onPreExecute", "Not connected to Internet, ");
            cancelTask();
            processUserStatus();
        } else if (loginOrigin == LoginOrigin.fromAuthentification) {
            // The loading popup is shown only for logins from the authentication screen, and
            // internalOnPostExecute closes it under the same condition.
            PopupManager.getInstance().showPopup((BaseActivity) activity, PopupManager.PopupType.LOADING);
        }
    }

    /**
     * Falls back to the eligibility state saved under LastUserStatus and is used both offline and
     * after a failed fetch outside the authentication screen.
     */
    private void processUserStatus() {
        EligibilityState lastUserState = null;

        String status = PreferencesManager.getInstance().getString(PreferenceKey.LastUserStatus, "");
        if (!status.equals("")) {
            // The saved string must be an exact EligibilityState constant name, because valueOf
            // throws IllegalArgumentException for any other text.
            lastUserState = EligibilityState.valueOf(status);
        }

        logger.trace("processUserStatus", "lastUserState = " + lastUserState);
        // The journey starts only from a saved state that is not an error. For example, an empty
        // preference leaves lastUserState null, and the else branch logs out with
        // OfferEnablerErrorGotoPresentation.
        if (lastUserState != null && !lastUserState.isError()) {
            logger.trace("processUserStatus", "Call get user journey");
            UserJourneyManager.getInstance().startUserJourney(activity, loginOrigin, lastUserState);

            finishLoginActivity();
        } else {
            logger.error("processUserStatus", "Not acces to dashboard because user status is null");
            SessionManager.getInstance().logout(RedirectError.OfferEnablerErrorGotoPresentation);
        }
    }

    protected ItemStateDto fetchAccount(Void... params) {
        // Returns null when the task was cancelled, and internalOnPostExecute handles null the
        // same way as an error state.
        return wasCancelled() ? null : UserJourneyManager.getInstance().fetchUserStatus();
    }

    /**
     * Show an alert popup with the fixed error message
     *
     * @param message textual error message
     */
    private void showErrorAlert(String message) {
        if (activity != null) {
            PopupManager.getInstance().showPopupWithArgs((BaseActivity) activity, PopupManager.PopupType.ERROR_ALERT, false, true, new String[]{message});
        }
    }

    /**
     * Runs on the main thread with the fetched state and ends in exactly one of these: a logout,
     * the terms dialog, the DCO popup, or starting the default journey.
     */
    protected void internalOnPostExecute(ItemStateDto itemState) {
        String errorMessage = null;
        RedirectError redirectError = null;

        // Closes the loading popup that onPreExecute opened for the same login origin.
        if (loginOrigin == LoginOrigin.fromAuthentification) {
            PopupManager.getInstance().closePopup((BaseActivity) activity, PopupManager.PopupType.LOADING);
        }

        // A null result, which fetchAccount returns when cancelled, and any error state both go to
        // the final else branch.
        if (itemState != null && !itemState.getState().isError()) {
            logger.trace(TAG, "InitMobile is OK");

            // Merging, unmerging and downgrading are not error states, yet they still block
            // access. Each sets a message and a RedirectError, and a non-null redirectError is
            // what selects the blocking branch below.
            if (itemState.getState() == EligibilityState.ACCOUNT_MERGING) {
                logger.info("internalOnPostExecute", "Account is merging");
                errorMessage = MyCo.getAppContext().getString(R.string.errorAccountMerging);
                redirectError = RedirectError.AccountMerging;
            } else if (itemState.getState() == EligibilityState.ACCOUNT_UNMERGING) {
                logger.info("internalOnPostExecute", "Account is unmerging");
                errorMessage = MyCo.getAppContext().getString(R.string.errorAccountUnmerging);
                redirectError = RedirectError.AccountUnmerging;
            } else if (itemState.getState() == EligibilityState.ACCOUNT_DOWNGRADING) {
                logger.info("internalOnPostExecute", "Account is downgrading");
                errorMessage = MyCo.getAppContext().getString(R.string.errorAccountDowngrading);
                redirectError = RedirectError.AccountDowngrading;
            } else {
                logger.debug("internalOnPostExecute", "No merge in progress");
            }

            if (redirectError != null) {
                logger.trace(TAG, "Account is in merge,unmerge or downgrade");

                // From the authentication screen the user must confirm a dialog that cannot be
                // cancelled before LogoutClickListener logs out. Otherwise the logout with the
                // specific cause happens at once.
                if (loginOrigin == LoginOrigin.fromAuthentification) {
                    MessageDialog messageDialog = new MessageDialog(activity);
                    messageDialog.setCancelable(false);
                    messageDialog.setMessage(errorMessage);
                    messageDialog.setPositiveButton(R.string.ok, new LogoutClickListener(this, redirectError));
                    messageDialog.show();
                } else {
                    logger.trace(TAG, "Logout with cause '" + redirectError + "' (and go to presentation activity)");
                    SessionManager.getInstance().logout(redirectError);
                }
            } else {
                logger.trace(TAG, "Account status is OK, check user status");

                // Elected accounts, and accounts that are not elected but are in restricted mode,
                // must pass the terms check. Any other account starts the default journey
                // directly.
                if (itemState.getState().isElected()) {
                    logger.trace(TAG, "Account is elected (UserStatus = " + itemState.getState() + ")");

                    checkCgu(itemState);
                } else {
                    logger.trace(TAG, "Account is not elected (UserStatus = " + itemState.getState() + ")");
                    if (UserJourneyManager.getInstance().isUserRestricted()) {
                        logger.trace(TAG, "Account is in restricted mode");
                        checkCgu(itemState);
                    } else {
                        logger.trace(TAG, "Account is not in restricted mode, close login activity");

                        UserJourneyManager.getInstance().startUserJourneyDefault(activity, loginOrigin);

                        finishLoginActivity();
                    }
                }
            }
        } else {
            logger.trace(TAG, "Error on initMobile");

            // From the authentication screen an init failure shows an alert and then logs out.
            // From anywhere else the saved status decides, as in the offline path.
            if (loginOrigin == LoginOrigin.fromAuthentification) {
                logger.trace(TAG, "Come from authent");
                showErrorAlert(MyCo.getAppContext().getString(R.string.ERROR_AUTHENTICATION_INIT_MOBILE));
                SessionManager.getInstance().logout(RedirectError.InitMobileErrorFromAuthent);
            } else {
                logger.trace(TAG, "Not come from authent, go to tariff offer");
                processUserStatus();
            }
        }
    }

    private void checkCgu(ItemStateDto itemState) {
        // isSelected is read as "terms already accepted", so the flow goes straight on to the
        // migration check.
        if (itemState.isSelected()) {
            logger.trace(TAG, "Account has cgu accepted");

            checkDcoMigration();
        } else {
            logger.trace(TAG, "Account has cgu not accepted");

            // This task is passed as the terms listener, so acceptance continues in onCguAccepted
            // and then in checkDcoMigration.
            CguDialogs.showTermsDialog(activity, true, loginOrigin == LoginOrigin.fromAuthentification, this);
        }
    }

    /**
     * Method to check DCO migration status
     */
    private void checkDcoMigration() {
        // The result of isReadOnly(false) is used as the DCO migration flag and picks the on or
        // off message.
        boolean isInMigrationDco = UserJourneyManager.getInstance().isReadOnly(false);
        logger.trace(TAG, "Is in migration DCO = " + isInMigrationDco);

        // When the migration status has changed, the journey waits until a button on the popup is
        // pressed (onDialogButton). When it has not changed, the journey starts at once.
        if (SessionManager.getInstance().hasMigrationDcoStatusChanged()) {
            logger.trace(TAG, "Migration status DCO has changed");

            String message;
            if (isInMigrationDco) {
                message = MyCo.getAppContext().getString(R.string.dcoMigrationOnMsg);
            } else {
                message = MyCo.getAppContext().getString(R.string.dcoMigrationOffMsg);
            }
            // This task is registered as the popup's listener, which is what routes the button
            // press back to onDialogButton.
            PopupManager.getInstance().showPopupForObject(null, this, PopupManager.PopupType.STANDALONE_ERROR, false, true, message);
        } else {
            logger.trace(TAG, "Migration status DCO has not changed");

            UserJourneyManager.getInstance().startUserJourneyDefault(activity, loginOrigin);

            finishLoginActivity();
        }
    }

    @Override
    public void onCguAccepted() {
        // Once the terms are accepted, the flow rejoins the path taken by accounts that had
        // already accepted them.
        checkDcoMigration();
    }

    @Override
    public void onDialogShow(PopupManager.PopupType type) {
    }

    @Override
    public void onDialogDismiss(PopupManager.PopupType type) {
    }

    @Override
    public void onDialogButton(DialogHolder dialog, PopupManager.PopupType type, PopupManager.ButtonType button) {
        // Any button on any popup reported to this listener starts the default journey, because
        // the type and button are not checked.
        UserJourneyManager.getInstance().startUserJourneyDefault(activity, loginOrigin);

        finishLoginActivity();
    }

    @Override
    public void onDialogCancel(PopupManager.PopupType type) {
    }

    @Override
    public void onDialogCreated(Dialog dialog, PopupManager.PopupType type) {
    }

    private void finishLoginActivity() {
        // The activity is finished only for logins from the authentication screen, and the task
        // then removes itself from the BaseActivity's listeners.
        if (loginOrigin == LoginOrigin.fromAuthentification && activity != null) {
            activity.finish();

            ((BaseActivity) activity).removeListener(this);
        }
    }
}
