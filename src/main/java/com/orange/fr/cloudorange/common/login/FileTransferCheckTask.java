/*
 * Checks pending file transfers in the background and reacts on the UI thread. While a loading
 * popup shows, runCheck processes pending folders and checks the files through
 * FileTransferManager, unless a non-Ok result was passed in, which is then used as is. An Ok
 * result starts ClearTransfersTask, which submits the files, closes the popup, optionally finishes
 * the activity and broadcasts FILE_TRANSFER_CHECK_IS_DONE. An empty selection or a file-count
 * limit cancels the transfer and shows a message whose OK button broadcasts the same event.
 */
package com.orange.fr.cloudorange.common.login;

import android.app.Activity;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.model.EventType;
import com.orange.fr.cloudorange.common.model.TransferCheck;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.FileTransferManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.dialog.MessageDialog;

public class FileTransferCheckTask extends ActivityTask {

    private static final AppLogger logger = AppLogger.forClass(FileTransferCheckTask.class);

    private boolean finishActivity = false;

    /**
     * Ok means the check still has to run. Any other value is a verdict decided beforehand, and it
     * makes the task skip the check.
     */
    private TransferCheck transferResult = TransferCheck.Ok;

    public FileTransferCheckTask(BaseActivity activity, boolean finishActivity, TransferCheck transferResult) {
        super(activity);
        this.finishActivity = finishActivity;
        this.transferResult = transferResult;
    }

    /**
     * Defaults the verdict to Ok, so the full check runs.
     */
    public FileTransferCheckTask(BaseActivity activity, boolean finishActivity) {
        this(activity, finishActivity, TransferCheck.Ok);
    }

    @Override
    public boolean isCancellable() {
        return false;
    }

    @Override
    protected void onPreExecute() {
        logger.info("onPreExecute", "Launch file transfer items check ...");
        if (activity != null) {
            String message = activity.getString(R.string.checkFileTransferLoadingPopupMsg);
            PopupManager.getInstance().showPopupWithArgs((BaseActivity)activity, PopupManager.PopupType.LOADING, false, true, new String[]{message});
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Bridges ActivityTask's Object-based signature to the typed check.
        return runCheck((Void[])params);
    }

    protected TransferCheck runCheck(Void... args) {
        // Example: a task constructed with Empty skips FileTransferManager, and handleCheckResult
        // shows the empty-selection message.
        if (transferResult == TransferCheck.Ok) {
            FileTransferManager.getInstance().processPendingFolders();
            return FileTransferManager.getInstance().checkFiles();
        }
        return transferResult;
    }

    @Override
    protected void handleResult(Object result) {
        handleCheckResult((TransferCheck)result);
    }

    /**
     * For Ok, control passes to ClearTransfersTask, which keeps the loading popup until submission
     * ends. Every other result closes the popup first. A result other than Ok, Empty or the two
     * count limits shows nothing, and no done event is broadcast.
     */
    protected void handleCheckResult(TransferCheck transferChecked) {
        if (activity == null) {
            logger.warn("internalOnPostExecute", "Activity is null");
            return;
        }
        if (transferChecked == TransferCheck.Ok) {
            AsyncTaskManager.getInstance().execute(new ClearTransfersTask(activity), AsyncTaskManager.TaskUniqueness.not_unique);
        } else {
            if (activity != null) {
                PopupManager.getInstance().closePopup((BaseActivity)activity, PopupManager.PopupType.LOADING);
            }
            if (transferChecked == TransferCheck.Empty) {
                // The transfer is cancelled before the message appears. The done event waits until
                // the user presses OK.
                FileTransferManager.getInstance().cancel();
                MessageDialog messageDialog = new MessageDialog(activity);
                messageDialog.setText(activity.getString(R.string.fileTransferNoSelectedFiles));
                messageDialog.setCloseable(true);
                messageDialog.setOkButton(R.string.ok, new EmptySelectionClickListener(this));
                messageDialog.show();
            } else if (transferChecked == TransferCheck.ExceedsMaxUploadFileCount || transferChecked == TransferCheck.ExceedsMaxDownloadFileCount) {
                FileTransferManager.getInstance().cancel();
                MessageDialog messageDialog = new MessageDialog(activity);
                if (transferChecked == TransferCheck.ExceedsMaxUploadFileCount) {
                    // Tracking : Nombre maximum de fichiers autorisés à l'upload atteint
                    TrackingManager.getInstance().trackUploadTooMany(activity);
                    messageDialog.setText(MyCo.getAppContext().getString(R.string.uploadFileCountLimitExceeded));
                } else {
                    messageDialog.setText(MyCo.getAppContext().getString(R.string.downloadFileCountLimitExceeded));
                }
                messageDialog.setCloseable(true);
                messageDialog.setOkButton(R.string.ok, new LimitExceededClickListener(this));
                messageDialog.show();
            }
        }
    }

    /**
     * Notify clients ( using message bus ) that the file transfer check is done.
     */
    final void notifyCheckDone() {
        // The payload carries no object, only the event type.
        TopicMessage checkTopicMessage = new TopicMessage("notification", new TopicPayload(null, EventType.FILE_TRANSFER_CHECK_IS_DONE));
        TopicBroadcaster.getInstance().broadcastMessage(checkTopicMessage);
    }

    /**
     * An inner class, so it can read finishActivity and call notifyCheckDone on the enclosing
     * check task.
     */
    private class ClearTransfersTask extends ActivityTask {

        public ClearTransfersTask(Activity activity) {
            super(activity);
        }

        @Override
        public boolean isCancellable() {
            return false;
        }

        @Override
        protected void onPreExecute() {
            PopupManager.getInstance().showPopup((BaseActivity)activity, PopupManager.PopupType.LOADING);
            super.onPreExecute();
        }

        protected Void clearTransfers(Void... args) {
            // Submits the checked files on the background thread. There is no result to return.
            FileTransferManager.getInstance().submitFiles();
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return clearTransfers((Void[])params);
        }

        @Override
        protected void handleResult(Object result) {
            onClearDone((Void)result);
        }

        /**
         * Order matters here: the popup is closed, then the activity is finished if requested,
         * then the done event is broadcast.
         */
        protected void onClearDone(Void result) {
            PopupManager.getInstance().closePopup((BaseActivity)activity, PopupManager.PopupType.LOADING);
            // Finish the current activity if requested.
            if (finishActivity && activity != null) {
                activity.finish();
            }
            notifyCheckDone();
        }
    }
}
