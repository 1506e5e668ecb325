/*
 * Confirms in the background, through SessionManager, that the CGU are accepted. If they are not,
 * it runs one mediation session check and reads the state again. On the UI thread it then either
 * notifies a static listener or logs out with an error redirect. onPreExecute cancels the task and
 * shows a popup when there is no network; otherwise it can show a loading dialog, which
 * handleResult dismisses. The listener is shared by all instances and is cleared after each result
 * that has an activity.
 */
package com.orange.fr.cloudorange.common.login;

import android.app.Activity;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.model.RedirectError;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.dialog.LoadingDialog;

public class CguAcceptTask extends ActivityTask<Void, Void, Boolean> {

    /**
     * Logger
     */
    private static final AppLogger logger = AppLogger.forClass(CguAcceptTask.class);

    /**
     * User choice interface
     */
    private static CguListener listener;

    /**
     * Loading animation
     */
    private LoadingDialog loadingDialog;

    /**
     * Should the task display loading dialog
     */
    private boolean showDialog;

    /**
     * Show error toast
     */
    private boolean showErrorToast;

    /**
     * Task is silent, don't show the error toast
     */
    private boolean isSilent;

    /**
     * Build a new CGU accept task
     */
    public CguAcceptTask(final Activity activity, boolean showDialog, boolean showErrorToast, boolean isSilent) {
        super(activity);
        this.showDialog = showDialog;
        this.showErrorToast = showErrorToast;
        this.isSilent = isSilent;
    }

    /**
     * Update the listener
     *
     * @param cguListener the cguListener to set
     */
    public static void setListener(CguListener cguListener) {
        listener = cguListener;
    }

    /**
     * Clear the listener
     */
    public static void clearListener() {
        listener = null;
    }

    @Override
    public boolean isCancellable() {
        return false;
    }

    protected void onPreExecute() {
        super.onPreExecute();

        // Only show loading view if we have a network connection
        if (!NetworkHelper.isNetworkAvailable()) {
            PopupManager.getInstance().showPopup(((BaseActivity) activity), PopupManager.PopupType.NO_CONNECTION_DIALOG);
            // Cancelling through AsyncTask sends completion to onCancelled instead of
            // onPostExecute, so handleResult does not run and no loading dialog is created on this
            // path.
            cancel(true);
        } else if (showDialog) {
            loadingDialog = new LoadingDialog(activity);
            // The user cannot dismiss the dialog; it stays until handleResult dismisses it.
            loadingDialog.setCancelable(false);
            loadingDialog.showMessage(R.string.login_loading_message);
            loadingDialog.show();
        }
    }

    protected Boolean doInBackground(Void... params) {
        logger.info("subscribeCgu", "Accept CGU");
        // If this first read is true, checkMediationSession(true) refreshes the session and the
        // result is true without a retry.
        boolean isOk = SessionManager.getInstance().isCguAccepted();
        if (isOk) {
            logger.debug("subscribeCgu", "CGU are accepted, refresh mediation session (to get ducs informations) for migrated users");
            SessionManager.getInstance().checkMediationSession(true);
        } else {
            logger.error("subscribeCgu", "Error while accepting CGU checkMediationSession and retry");
            // Single retry: run the mediation check with false, then read the acceptance state
            // again. No further attempts follow.
            SessionManager.getInstance().checkMediationSession(false);
            isOk = SessionManager.getInstance().isCguAccepted();
            if (isOk) {
                logger.info("subscribeCgu",
                        "Accepting CGU succeed after checkMediation, refresh mediation session (to get ducs informations) for migrated users");
                SessionManager.getInstance().checkMediationSession(true);
            } else {
                logger.error("subscribeCgu", "Error while accepting CGU after checkMediation");
            }
        }

        // Example: false on the first read and true after the check gives true, after two
        // mediation calls, false then true. False on both reads gives false after one call.
        return isOk;
    }

    /**
     * Hide the loading dialog, then handle the CGU acceptance result
     */
    @Override
    protected void handleResult(Boolean isCguAccepted) {
        // loadingDialog stays null when showDialog was false. A failing dismiss is only logged, so
        // the result below is still handled.
        if (showDialog && loadingDialog != null) {
            try {
                // Hide the loadingDialog
                loadingDialog.dismiss();
            } catch (Exception ex) {
                logger.error("internalOnPostExecute", "Error when hide loading dialog", ex);
            }
        }

        // With a null activity nothing is tracked and no logout happens, and the static listener
        // is kept for a later task.
        if (activity == null) {
            logger.warn("internalOnPostExecute", "Activity is null");
        } else {
            if (!isCguAccepted) {
                logger.info("internalOnPostExecute", "Subscribe cgu error");

                TrackingManager.getInstance().trackTermsErrorCgu();
                // Only a non-silent task that asks for the toast gets the plain error redirect and
                // the toast. Any other combination, for example showErrorToast true with isSilent
                // true, logs out with the redirecting variant.
                if (showErrorToast && !isSilent) {
                    SessionManager.getInstance().logout(RedirectError.BackendCguAcceptingError);
                    CloudUtils.showToastResource(R.string.errorWhenAcceptingCGU, Toast.LENGTH_LONG);
                } else {
                    SessionManager.getInstance().logout(RedirectError.BackendCguAcceptingErrorWithRedirect);
                }

            } else {
                logger.info("internalOnPostExecute", "Subscribe cgu success");
                // The listener is optional; a success with none set is only logged.
                if (listener != null) {
                    listener.onCguAccepted();
                }
            }

            // Runs after both success and failure, so a registered listener fires for at most one
            // result.
            clearListener();
        }
    }

    /**
     * The associated listener
     */
    public interface CguListener {

        /**
         * Method call when CGU are accepted.
         */
        void onCguAccepted();
    }
}
