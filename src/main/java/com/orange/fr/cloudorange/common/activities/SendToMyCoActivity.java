/*
 * Takes files sent to the app through ACTION_SEND or ACTION_SEND_MULTIPLE and queues them for
 * upload to MY_DISK. onCreate first shows one of three dialogs: a refusal for a restricted user, a
 * refusal while the account is read only, or a confirmation whose positive button is handled by
 * SendToMyCoStoragePermissionListener. onShowControls records each shared URI as an upload entry
 * in FileTransferManager. If at least one URI was accepted, it runs SubmitFilesTask. That task
 * checks the session in the background, then either starts FileTransferCheckTask or sends the user
 * to the splash screen to authenticate first.
 */
package com.orange.fr.cloudorange.common.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.dao.FileTransferDao;
import com.orange.fr.cloudorange.common.dialog.DialogHolder;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.login.ActivityTask;
import com.orange.fr.cloudorange.common.login.FileTransferCheckTask;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.services.MediaContent;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.FileTransferManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.PermissionUtils;
import com.orange.fr.cloudorange.common.utilities.dialog.MessageDialog;

import java.util.ArrayList;

public class SendToMyCoActivity extends BaseActivity {

    private static final AppLogger logger = AppLogger.forClass(SendToMyCoActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These inherited flags are set before super.onCreate(), so they already hold these values
        // while the base onCreate runs.
        themeResId = R.style.Myco_Transluscent;
        showSplashscreen = false;
        checkStatusOnResume = false;
        super.onCreate(savedInstanceState);
        TrackingManager.getInstance().trackUploadFromGallery(this);

        // The checks run in order: a restricted user is refused even when the account is also read
        // only. The upload confirmation is offered only when neither refusal applies.
        if (UserJourneyManager.getInstance().isUserRestricted()) {
            logger.info("User is in restricted mode, not authorized to send to myco");

            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.app_name_long);
            dialog.setMessageResource(R.string.restrictedLimitation);
            dialog.setOnCancelListener(new SendToMyCoCancelListener(this));
            dialog.addButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.deepLinkClosePopupButton), new SendToMyCoDismissListener(this));
            dialog.show();
        } else if (UserJourneyManager.getInstance().isReadOnly(false)) {
            logger.info("DCO Migration is progress, not authorized to send to myco");

            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.app_name_long);
            dialog.setMessageResource(R.string.dcoMigrationLimitationToast);
            dialog.setOnCancelListener(new SendToMyCoDismissCancelListener(this));
            dialog.addButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.deepLinkClosePopupButton), new SendToMyCoOkListener(this));
            dialog.show();
        } else {

            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.app_name_long);
            dialog.setMessageResource(R.string.sendToMyCoMessage);
            dialog.setOnCancelListener(new SendToMyCoCloseCancelListener(this));
            dialog.addButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.sendToMyCoOk), new SendToMyCoStoragePermissionListener(this));
            dialog.addButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.sendToMyCoCncel), new SendToMyCoFinishListener(this));
            dialog.show();
        }
    }

    /**
     * Queues the shared files, then submits them. If saveSelectedFiles accepted nothing, the
     * activity finishes at once, and no session check or transfer task is started.
     */
    final void onShowControls() {
        TrackingManager.getInstance().trackUploadFromGalleryOk();
        if (saveSelectedFiles()) {
            logger.info("onCreate", "Submit selected files ...");
            AsyncTaskManager.getInstance().execute(new SubmitFilesTask(this), AsyncTaskManager.TaskUniqueness.unique_keep_new);
        } else {
            // unexpected content, exit
            finish();
        }
    }

    /**
     * Turns one URI into an upload entry. MediaContent.parse must return valid content, or nothing
     * is added and false is returned. The URI string is used as both source and thumbnail, and the
     * destination is left null. Size and file type come from the parsed content, with the type
     * mapped through MediaType.fromName.
     */
    private boolean addUploadFromUri(Uri uri) {
        boolean toRet = false;
        MediaContent mediaContent = MediaContent.parse(this, uri);
        if (mediaContent != null && mediaContent.isValid()) {
            FileTransferDao fileTransferDao = new FileTransferDao();
            fileTransferDao.setName(mediaContent.getName());
            fileTransferDao.setDestination(null);
            fileTransferDao.setAction(TransferCategory.Upload);
            fileTransferDao.setUniverse(Universe.MY_DISK);
            fileTransferDao.setUri(uri.toString());
            fileTransferDao.setThumbUri(uri.toString());
            fileTransferDao.setSize(mediaContent.getSize());
            fileTransferDao.setFileType(MediaType.fromName(mediaContent.getMediaType()));
            FileTransferManager.getInstance().addFile(fileTransferDao);
            toRet = true;
        }
        return toRet;
    }

    /**
     * Returns true when at least one shared item was queued. Only ACTION_SEND and
     * ACTION_SEND_MULTIPLE are read. Any other action, a null intent or a missing EXTRA_STREAM
     * gives false, which makes onShowControls finish the activity.
     */
    private boolean saveSelectedFiles() {
        boolean toRet = false;
        logger.info("saveSelectedFiles", "Save selected files to temporary file list");
        Intent i = getIntent();
        if (i != null) {
            if (Intent.ACTION_SEND.equals(i.getAction())) {
                // ACTION_SEND : one item in the extra stream
                if (i.getExtras() != null && i.getExtras().containsKey(Intent.EXTRA_STREAM)) {
                    try {
                        boolean res = addUploadFromUri((Uri) i.getExtras().getParcelable(Intent.EXTRA_STREAM));
                        if (!res) {
                            // tell the user his image is not cached here
                            Toast.makeText(this, getString(R.string.pickedMediaNotCached), Toast.LENGTH_LONG).show();
                        }
                        // toRet is still false at this point, so the result is simply res.
                        toRet = toRet || res;
                    } catch (Exception e) {
                        logger.error("saveSelectedFiles", "error when adding files", e);
                    }

                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(i.getAction())) {
                // ACTION_SEND_MULTIPLE: several items in the extra stream
                if (i.getExtras() != null && i.getExtras().containsKey(Intent.EXTRA_STREAM)) {
                    try {
                        // Any exception, such as a null list or an item that fails the Uri cast,
                        // is logged and ends the loop. Entries already added stay queued and still
                        // count toward the result.
                        ArrayList<Parcelable> imageFileList = i.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                        for (Parcelable imageFile : imageFileList) {
                            boolean res = addUploadFromUri((Uri) imageFile);
                            toRet = res || toRet;
                        }
                        // The toast appears only when no item was accepted. For example, with
                        // three items where only the second parses, toRet ends true and no toast
                        // is shown.
                        if (!toRet) {
                            // tell the user his images are not cached here
                            Toast.makeText(this, getString(R.string.pickedMediaNotCached), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        logger.error("saveSelectedFiles", "error when adding files", e);
                    }
                }
            }
        }
        return toRet;
    }

    @Override
    public void handleTopicMessage(TopicMessage topicMessage) {

    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {

    }

    @Override
    protected boolean canGoBack() {
        return true;
    }

    @Override
    public void onDialogButton(DialogHolder dialogHolder, PopupManager.PopupType popupType, PopupManager.ButtonType buttonType) {
        super.onDialogButton(dialogHolder, popupType, buttonType);
        // Any dialog button, whatever the popup or button type, finishes the activity once the
        // base handling has run.
        finish();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // For request code 7 the outcome does not change the flow: onShowControls runs whether the
        // permission is granted or refused, and a refusal only adds a short toast. Any other code
        // goes to the base class.
        switch (requestCode) {
            case 7: {
                // If request is cancelled, the result arrays are empty.
                if (PermissionUtils.allGranted(grantResults)) {
                    onShowControls();
                } else {
                    // permission denied : warn and go on
                    Toast.makeText(this, getResources().getString(R.string.add_file_permission_needed), Toast.LENGTH_SHORT).show();
                    onShowControls();
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Shows the loading popup in onPreExecute, checks the session off the main thread in
     * doInBackground, and branches on that result in handleResult.
     */
    class SubmitFilesTask extends ActivityTask<Void, Void, Boolean> {

        public SubmitFilesTask(final Activity activity) {
            super(activity);
        }

        @Override
        public boolean isCancellable() {
            return false;
        }

        @Override
        protected void onPreExecute() {
            PopupManager.getInstance().showPopup(SendToMyCoActivity.this, PopupManager.PopupType.LOADING);
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            Boolean toRet = false;
            // For a user who is not logged in, the mediation check is skipped and the result is
            // false. Otherwise it is what checkMediationSession returns with both flags false.
            if (SessionManager.getInstance().isUserLogged()) {
                toRet = SessionManager.getInstance().checkMediationSession(false, false);
            }
            return toRet;
        }

        @Override
        protected void handleResult(final Boolean result) {
            // A null result is treated like false. On success the loading popup is not closed
            // here, and FileTransferCheckTask takes over. On failure the popup is closed before
            // the splash screen starts and this activity finishes, and the entries already added
            // to FileTransferManager are left in place.
            if (result != null && result) {
                logger.info("SubmitFilesTask.onPostExecute", "User is autenticated => launch checkSize");

                AsyncTaskManager.getInstance().execute(new FileTransferCheckTask(SendToMyCoActivity.this, true), AsyncTaskManager.TaskUniqueness.unique_keep_new);
            } else {
                // user need to authenticate before continuing, do it now
                logger.info("SubmitFilesTask.onPostExecute", "Result null or the user is not autenticated (result=" + result + ") => launch authentification");

                PopupManager.getInstance().closePopup(SendToMyCoActivity.this, PopupManager.PopupType.LOADING);

                Intent intent = new Intent(SendToMyCoActivity.this, SplashscreenActivity.class);
                SendToMyCoActivity.this.startActivity(intent);
                SendToMyCoActivity.this.finish();
            }
        }

    }

}
