/*
 * Shows and updates one Android status-bar notification for a LibVLC download, built from a custom
 * RemoteViews layout. Callers call startNotification(total), then setProgress(bytes) repeatedly,
 * then finishNotification or failNotification. Each of these sets the state fields and calls
 * updateNotification, which rebuilds the whole notification from them. setProgress redraws at most
 * once per wall-clock second except for the final byte count, and the static cancelNotification
 * removes the notification using the same tag and ID.
 */
package com.orange.fr.cloudorange.common.services.fileTransfer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.activities.VlcCancelDownloadActivity;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

/**
 * Show Vlc Notification
 *
 */
public class VlcTransferNotification {

    // LOGGER for LOGGING
    private static final AppLogger logger = AppLogger.forClass(VlcTransferNotification.class);
    /**
     * Used with ID 0 by both notify and cancel, so each update replaces the same notification and
     * cancel removes it.
     */
    private static final String notificationTag = VlcTransferNotification.class.getName();

    private enum NotificationState {
        IN_PROGRESS,
        FAILED,
        ENDED,
    }

    // Notification
    private int percent;
    /**
     * Passed to setWhen. It stays 0 until finishNotification sets it.
     */
    private long finishTime;
    private NotificationState state = NotificationState.IN_PROGRESS;
    private Context context;
    private long transferredSize;
    private long totalSize;

    /**
     * Wall-clock seconds of the last accepted progress redraw, used by shouldUpdate.
     */
    private long lastUpdateTime;

    public VlcTransferNotification() {
        logger.info("LibVlcTransferNotification", "Create new Vlc transfert notification");
        this.context = MyCo.getAppContext();
    }

    private void updateNotification() {
        RemoteViews content = new RemoteViews(context.getPackageName(), R.layout.notification_file_transfer);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setOnlyAlertOnce(true)
                .setWhen(finishTime);

        // Hide date
        content.setViewVisibility(R.id.textDate, View.GONE);

        // Update notification depending of state
        String title = "";
        int icon = 0;
        // While in progress, the notification is ongoing, so the user cannot swipe it away, and it
        // shows a 0–100 bar.
        if (state == NotificationState.IN_PROGRESS) {
            content.setViewVisibility(R.id.imageError, View.GONE);
            title = context.getString(R.string.notifyLibVlcTransferProgressTitle);
            icon = android.R.drawable.stat_sys_download;
                builder.setOngoing(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                content.setProgressBar(R.id.progressBar, 100, percent, false);
                content.setViewVisibility(R.id.progressBar, View.VISIBLE);
            }
            content.setTextViewText(R.id.textProgressPercent, String.valueOf(percent) + " %");

            // Byte counts are converted to megabytes for the size text. For example, 5,242,880
            // bytes shows as 5.0.
            double value = ((double) transferredSize) / (1024 * 1024);
            double total = ((double) totalSize) / (1024 * 1024);
            content.setTextViewText(R.id.textProgress,
                    context.getString(R.string.notifyFileTransferSize, value, total));
        } else {
            builder.setOngoing(false);
            // The end states hide the cancel image and the progress bar.
            content.setViewVisibility(R.id.imageCancel, View.GONE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                content.setProgressBar(R.id.progressBar, 100, 100, false);
                content.setViewVisibility(R.id.progressBar, View.GONE);
            }

            if (state == NotificationState.FAILED) {
                title = context.getString(R.string.notifyLibVlcTransferFailedTitle);
                icon = android.R.drawable.stat_notify_error;
                content.setViewVisibility(R.id.imageError, View.VISIBLE);
                content.setTextViewText(R.id.textProgressPercent, context.getString(R.string.notifyOneFileTransferCancelled));
                content.setTextViewText(R.id.textProgress, "");
            } else {
                title = context.getString(R.string.notifyLibVlcTransferFinishedTitle);
                icon = android.R.drawable.checkbox_on_background;
                content.setViewVisibility(R.id.imageError, View.GONE);
                content.setTextViewText(R.id.textProgressPercent, context.getString(R.string.notifyOneFileTransferSuccess));
                content.setTextViewText(R.id.textProgress, "");
            }
        }

        builder
                .setSmallIcon(icon)
                .setTicker(title);

        // Set title
        content.setTextViewText(R.id.textFileName, title);

        // Set cancel pending intent
        if (state == NotificationState.IN_PROGRESS) {
            // Tapping the in-progress notification sends a REQUEST_NOTIFICATION broadcast naming
            // VlcCancelDownloadActivity. With request code 0 and FLAG_UPDATE_CURRENT, the same
            // PendingIntent is reused. Ended and failed states get no content intent.
            Intent intent = new Intent();
            intent.setAction("myco.orange.REQUEST_NOTIFICATION");
            intent.putExtra("classToRedirect", VlcCancelDownloadActivity.class);
            intent.putExtra("enabledOnNotLogin", true);
            PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntentCancel);
        }

        // Set icon
        content.setImageViewResource(R.id.imageAction, R.drawable.icon_download);

        // Set Action
        builder.setContent(content);

        // Build notification
        Notification notification = builder.build();
        // The custom view is also set directly on the built notification, in addition to
        // setContent.
        notification.contentView = content;

        // Display notification
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // A failure from notify is logged and not rethrown.
        try {
            notificationManager.notify(notificationTag, 0, notification);
        } catch (Exception e) {
            logger.error("LibVlcTransferNotification", "Error when sending Android notification", e);
        }
    }

    /**
     * To optimize call rate to Android API when notification is updated
     * @return If we should update following VLC notification
     */
    private boolean shouldUpdate(long newProgress) {
        boolean result = false;

        // A value equal to totalSize always passes. Any other value passes only when the current
        // second is later than the last accepted one. For example, with the last accepted second
        // at 999, calls at 1000.2 s and 1000.8 s give true then false, and a call at 1001.1 s
        // gives true.
        if (newProgress != totalSize) {
            long currentTime = System.currentTimeMillis() / 1000;
            if (currentTime > lastUpdateTime) {
                result = true;
                lastUpdateTime = currentTime;
            } else {
                result = false;
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Set update progress from LibVLC
     *
     * @param transferred Current transferred bytes
     */
    public void setProgress(long transferred) {
        if (shouldUpdate(transferred)) {
            this.transferredSize = transferred;
            // Computed in long arithmetic before the int cast. For example, 3,000 of 12,000 bytes
            // gives 300,000 / 12,000 = 25. startNotification must first set a nonzero total, since
            // a total of 0 makes this division throw ArithmeticException.
            percent = (int)(100 * this.transferredSize / this.totalSize);
            updateNotification();
        }
    }

    /**
     * Start Vlc transfer notification
     *
     * @param total Total of bytes to transfer
     */
    public void startNotification(long total) {
        logger.info("LibVlcTransferNotification", "Set notification in start mode");
        this.totalSize = total;
        state = NotificationState.IN_PROGRESS;
        updateNotification();
    }

    /**
     * Set finish state
     */
    public void finishNotification() {
        logger.info("LibVlcTransferNotification", "Set notification in finish mode");
        // finishTime is set only here, so a failed notification keeps the previous value.
        finishTime = System.currentTimeMillis();
        state = NotificationState.ENDED;
        updateNotification();
    }

    /**
     * Set fail mode
     */
    public void failNotification() {
        logger.info("LibVlcTransferNotification", "Set notification in error mode");
        // Unlike finishNotification, this leaves finishTime unchanged.
        state = NotificationState.FAILED;
        updateNotification();
    }

    /**
     * Cancel LibVLC notification
     */
    public static void cancelNotification() {
        logger.info("LibVlcTransferNotification", "Close new Vlc transfert notification");
        NotificationManager notificationManager = (NotificationManager) MyCo.getAppContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Static, so the notification can be removed without the instance that created it.
        notificationManager.cancel(notificationTag, 0);
    }

}
