/*
 * Runs once as a background thread that turns existing photos and videos into transfers, checks
 * and submits them, then records in preferences which media types were recovered. Call
 * setMediaSelection before starting the thread, once for each scope to include; a scope left unset
 * gives an empty list. Another thread may call cancel at any time. run reads the flag after the
 * check and after submit, and if it is set, cancels the FileTransferManager work. Any exception is
 * logged and shown to the user as an error notification.
 */
package com.orange.fr.cloudorange.common.services.fileTransfer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.dao.FileTransferDao;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.model.EventType;
import com.orange.fr.cloudorange.common.model.MediaFilter;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.model.TransferCheck;
import com.orange.fr.cloudorange.common.providers.MediaItemProvider;
import com.orange.fr.cloudorange.common.support.FileTransferManager;
import com.orange.fr.cloudorange.common.support.MultiSelectManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * class handling the search of existing media
 * adds the existing photos and videos to the files to transfer
 */
public class ExistingMediaRecoveryThread extends Thread {

    /**
     * Used as the notification tag with id 0, so each error notification from this class replaces
     * the previous one.
     */
    static final String notificationTag = ExistingMediaRecoveryThread.class.getName();
    private AppLogger logger = AppLogger.forClass(ExistingMediaRecoveryThread.class);

    private boolean photoSelected = false;
    private boolean videoSelected = false;
    private Bundle photoSelection = null;
    private Bundle videoSelection = null;

    /**
     * Passed to MultiSelectManager; this class never changes these package-visible flags, and
     * without a selection bundle freshStart is passed negated.
     */
    boolean freshStart = true;
    boolean deleteOnSuccess = true;

    /**
     * Volatile so a cancel made from another thread is seen by run without locking.
     */
    private volatile boolean canceled = false;

    public ExistingMediaRecoveryThread() {
        super();
    }

    /**
     * Define the photo or video selection
     */
    public void setMediaSelection(SyncScope syncScope, Bundle selection) {
        logger.debug("setMediaSelectionState", "Selection state set for synchroType:" + syncScope);

        // Copying means later changes to the caller's bundle do not alter what run uses; a null
        // selection stays null and makes createTransfers use the constructor without a bundle.
        Bundle copy = null;
        if (selection != null) {
            copy = new Bundle();
            copy.putAll(selection);
        }

        // Scopes other than Photo and Video are ignored, and calling twice for the same scope
        // keeps the last bundle.
        if (syncScope == SyncScope.Photo) {
            photoSelected = true;
            photoSelection = copy;
        } else if (syncScope == SyncScope.Video) {
            videoSelected = true;
            videoSelection = copy;
        }
    }

    /**
     * Returns an empty list when the scope was not selected; otherwise builds a MultiSelectManager
     * from the saved selection bundle, or from the filter alone when there is none, and returns
     * its transfers.
     */
    private List<FileTransferDao> createTransfers(boolean selection, Bundle selectionState, MediaFilter mediaFilter) {
        List<FileTransferDao> transfers = new ArrayList<>();
        if (selection) {
            MultiSelectManager manager;
            if (selectionState == null) {
                logger.debug("StartTransfersTask.run", "Add " + MediaItemProvider.getInstance().countItems(mediaFilter) + " " + mediaFilter);
                manager = new MultiSelectManager(mediaFilter, deleteOnSuccess, !freshStart);
            } else {
                logger.debug("Add " + selectionState.getInt("selectedItemCount") + " " + mediaFilter);
                manager = new MultiSelectManager(mediaFilter, deleteOnSuccess, selectionState);
            }
            transfers = manager.getTransfers();
        }

        return transfers;
    }

    @Override
    public void run() {
        FileTransferManager fileTransferManager = FileTransferManager.getInstance();
        try {
            // Add photos to files to transfer
            fileTransferManager.addFiles(createTransfers(photoSelected, photoSelection, MediaFilter.Photo));
            // Add videos to files to transfer
            fileTransferManager.addFiles(createTransfers(videoSelected, videoSelection, MediaFilter.Video));

            // Called only after both scopes were added; a cancel made while adding or checking is
            // acted on right after this returns.
            TransferCheck checkResult = FileTransferManager.getInstance().checkFiles();

            if (isCanceled()) {
                logger.debug("AddFileTransferAndStartTask.run", "Thread canceled during checkFile");
                fileTransferManager.cancel();
            } else {
                logger.debug("StartTransfersTask.run", "Check existing files");

                // If no error for check files process, we can submit the files sync process
                if (checkResult == TransferCheck.Ok) {
                    logger.debug("StartTransfersTask.run", "Submit existing files");
                    fileTransferManager.submit(this);

                    // Si un annulation a eu lieu pendant le submit
                    if (isCanceled()) {
                        logger.debug("AddFileTransferAndStartTask.run", "Thread canceled during submit");
                        fileTransferManager.cancel();
                        // Returning here skips the preference writes, so a run cancelled during
                        // submit leaves the recovered flags unset.
                        return;
                    } else {
                        notifyCheckDone();
                    }
                }

                // Reached whenever the run was not cancelled, even if checkResult was not Ok and
                // nothing was submitted, so the flags are still set.
                PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();
                if (videoSelected) {
                    editor.putBoolean(PreferenceKey.ExistingMediaRecovered, SyncScope.Video.toString(), true);
                }
                if (photoSelected) {
                    editor.putBoolean(PreferenceKey.ExistingMediaRecovered, SyncScope.Photo.toString(), true);
                }
                editor.commit();

                logger.debug("StartTransfersTask.run", "Existing files added to be transfered for Videos:" + videoSelected + " and Photos:" + photoSelected);
            }
        } catch (Exception exception) {
            // Any failure before commit leaves the recovered flags unset and shows the error
            // notification instead.
            logger.error("StartTransfersTask.run", "Error during existing media recovery", exception);
            showErrorNotification();
        }
    }

    private void notifyCheckDone() {
        TopicBroadcaster.getInstance().broadcastMessage(new TopicMessage("notification", new TopicPayload(null, EventType.FILE_TRANSFER_CHECK_IS_DONE)));
    }

    /**
     * Affiche une notification d'erreur lors de la récupération des médias existants.
     */
    private void showErrorNotification() {
        // Strings and the notification service come from the application context, since a thread
        // has no context of its own.
        String title = MyCo.getAppContext().getString(R.string.notifyRetreiveMediaErrorTitle);
        String content = MyCo.getAppContext().getString(R.string.notifyRetreiveMediaErrorMessage);
        long when = System.currentTimeMillis();

        Notification notification = new NotificationCompat.Builder(MyCo.getAppContext())
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setTicker(title).setOnlyAlertOnce(true)
                .setWhen(when).setOngoing(false).setTicker(title).setContentText(content)
                .setContentTitle(title)
                .build();

        NotificationManager mNotificationManager = (NotificationManager) MyCo.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // A failure to post is only logged, so run still ends normally.
            mNotificationManager.notify(notificationTag, 0, notification);
        } catch (Exception e) {
            logger.error("displayNotificationError", "Error when sending Android notification", e);
        }
    }

    /**
     * run reads this flag only after checkFiles and after submit; work already under way is not
     * interrupted by it.
     */
    public boolean isCanceled() {
        return canceled;
    }

    public void cancel() {
        canceled = true;
    }
}
