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
import com.orange.fr.cloudorange.common.activities.TransferCenterActivity;
import com.orange.fr.cloudorange.common.dto.FileTransferResultDto;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.model.TransferError;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class de gestion des notifications de transfert de fichiers.
 */
public class TransferNotification {

    private static final AppLogger logger = AppLogger.forClass(TransferNotification.class);
    private static final String notificationTag = TransferNotification.class.getName();
    // Each new TransferNotification instance gets a unique id
    private static final AtomicInteger notifyCounter = new AtomicInteger(1);

    /**
     * Id within the tag "<class>.<action>". The tag and id pair identifies the system notification
     * to update or cancel.
     */
    private int notifyIndex = 0;

    private Context context;
    private TransferCategory action;
    private long timestamp;
    private FileTransferResultDto transferResult;

    private String currentFileName;
    private int fileCount;
    private int filePosition = 0;
    private long totalSize;
    private long transferredSize;
    private int progressPercent;
    private int transferredFileCount;
    private long lastUpdate; // TimeStamp de dernière mise à jour de la notification


    /**
     * With remove=true, this instance only locates the notification posted earlier for the same
     * action: it reads the saved index instead of taking a new one. All sync categories become
     * SyncPhoto, so they share one notification.
     */
    public TransferNotification(TransferCategory action, boolean remove) {
        context = MyCo.getAppContext();

        if (action.isSync) {
            action = TransferCategory.SyncPhoto;
        }

        logger.setTag(action.name());
        this.transferResult = new FileTransferResultDto(SyncStatus.Waiting, TransferError.None);
        this.action = action;
        this.timestamp = System.currentTimeMillis();

        if (!remove) {
            // Get Unique Index for notification if not remove request
            this.notifyIndex = notifyCounter.getAndIncrement();
            // Save it under shared preference to be retrieve by remove
            PreferencesManager.PreferencesEditor preferences =  PreferencesManager.getInstance().edit();
            // The index is stored per action so that a later remove request can find the same id
            // even after the static counter has restarted at 1.
            preferences.putInt(PreferenceKey.FileTransferNotifyIndex, action.name(), this.notifyIndex);
            preferences.commit();
        } else {
            // Get index saved by creation request
            this.notifyIndex = PreferencesManager.getInstance().getInt(PreferenceKey.FileTransferNotifyIndex, action.name(), 0);
            // Update notifyCounter to avoid duplicate for new TransferNotification
            if (this.notifyIndex + 1 > notifyCounter.get()) {
                logger.debug("FileTransferNotification", "Update notifyCounter to " + (this.notifyIndex + 1));
                notifyCounter.set(this.notifyIndex + 1);
            }
        }

        logger.info("FileTransferNotification", "Create notification " + "(action=" + action + ", retrieveOldNotification=" + remove + ", notifyIndex=" + this.notifyIndex + ")");
    }

    /**
     * Modifie le contenu de la notification courante, en fonction des informations stockées en interne.
     */
    private void refreshNotification() {
        // Rebuilds the whole notification on every call and reposts it under the same tag and id,
        // which replaces what is shown.
        int icon;
        String title;

        // Icônes et titres fixes
        if (!transferResult.status.visible) {
            title = context.getString(R.string.notifyFileTransferBeginTitle);
            // Icône spécifique selon l'action en cours
            if (action == TransferCategory.Upload) {
                icon = android.R.drawable.stat_sys_upload;
            } else if (action == TransferCategory.Download) {
                icon = android.R.drawable.stat_sys_download;
            } else {
                icon = android.R.drawable.stat_notify_sync;
            }
        } else {
            if (transferResult.error == TransferError.CancelByUser) {
                title = context.getString(R.string.notifyFileTransferCancelledTitle);
            } else {
                title = context.getString(R.string.notifyFileTransferFinishedTitle);
            }
            if (transferResult.status == SyncStatus.Success) {
                icon = android.R.drawable.checkbox_on_background;
            } else {
                icon = android.R.drawable.stat_notify_error;
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(icon)
                .setTicker(title)
                .setOnlyAlertOnce(true)
                .setWhen(timestamp);

        // Le flag "sticky" change selon si ongoing ou non
        if (!transferResult.status.visible) {
            // Ongoing
            builder.setOngoing(true);
        } else {
            builder.setOngoing(false);
        }

        Intent intent = new Intent();
        intent.setAction("myco.orange.REQUEST_NOTIFICATION");
        intent.putExtra("classToRedirect", TransferCenterActivity.class);
        intent.putExtra("BundleTransferAction", action);
        intent.putExtra("BundleTransferFromNotifier", true);

        // Each category gets its own request code so its PendingIntent stays distinct.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one. Other categories get no
        // click intent.
        int requestCode = -1;
        // Intent à la demande de clic, pour ouvrir le centre de transfert
        switch (action) {
            case Upload:
                requestCode = 22;
                break;
            case Download:
                requestCode = 21;
                break;
            case SyncPhoto:
                requestCode = 24;
                break;
            case SyncVideo:
                requestCode = 23;
                break;
            default:
                break;
        }
        if (requestCode != -1) {
            builder.setContentIntent(PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_file_transfer);

        String actionText;
        // Etape en cours
        if (action == TransferCategory.Upload) {
            contentView.setImageViewResource(R.id.imageAction, R.drawable.icon_upload);
            actionText = context.getString(R.string.notifyFileTransferUploadType);
        } else if (action == TransferCategory.Download) {
            contentView.setImageViewResource(R.id.imageAction, R.drawable.icon_download);
            actionText = context.getString(R.string.notifyFileTransferDownloadType);
        } else {
            contentView.setImageViewResource(R.id.imageAction, R.drawable.icon_synchro_bg_w);
            actionText = context.getString(R.string.notifyFileTransferSyncType);
        }

        // Non terminé / En attente / En cours
        if (!transferResult.status.visible) {
            // Barre de progression
            if (Build.VERSION.SDK_INT >= 9) {
                contentView.setProgressBar(R.id.progressBar, 100, progressPercent, false);
                contentView.setViewVisibility(R.id.progressBar, View.VISIBLE);
            }

            contentView.setViewVisibility(R.id.imageError, View.GONE);

            // Progression fichier et globale
            contentView.setTextViewText(R.id.textFileName, currentFileName + " - " + filePosition + "/" + fileCount);
            contentView.setTextViewText(R.id.textProgressPercent, String.valueOf(progressPercent) + " %");

            // Converts bytes to megabytes; for example, 5242880 bytes gives 5.0.
            double progressSize = transferredSize / 1024d / 1024d;
            double totalSizeMB = totalSize / 1024d / 1024d;
            contentView.setTextViewText(R.id.textProgress, context.getString(R.string.notifyFileTransferSize, progressSize, totalSizeMB));

            contentView.setViewVisibility(R.id.textDate, View.GONE);
        } // Terminé
        else {
            // Barre de progression
            if (Build.VERSION.SDK_INT >= 9) {
                contentView.setProgressBar(R.id.progressBar, 100, 100, false);
                contentView.setViewVisibility(R.id.progressBar, View.GONE);
            }

            // Nom du fichier si unique, sinon nom de l'appli
            if (fileCount == 1) {
                contentView.setTextViewText(R.id.textFileName, currentFileName);
            } else {
                contentView.setTextViewText(R.id.textFileName, context.getString(R.string.app_name_long));
            }
            // Succès
            if (transferResult.status == SyncStatus.Success) {
                contentView.setViewVisibility(R.id.imageError, View.GONE);
                if (fileCount == 1) {
                    contentView.setTextViewText(R.id.textProgressPercent, context.getString(R.string.notifyOneFileTransferSuccess));
                } else {
                    if (transferredFileCount == 1) {
                        contentView.setTextViewText(R.id.textProgressPercent, context.getString(R.string.notifyOneFileTransferSuccess));
                    } else {
                        contentView.setTextViewText(R.id.textProgressPercent, context.getString(R.string.notifyFileTransferSuccess, transferredFileCount));
                    }
                }
                contentView.setTextViewText(R.id.textProgress, "");
            } // Cancelled
            else if (transferResult.error == TransferError.CancelByUser) {
                contentView.setViewVisibility(R.id.imageError, View.GONE);

                String actionVerb;
                if (action == TransferCategory.Upload) {
                    actionVerb = context.getString(R.string.notifyFileTransferPrefixUploadType);
                } else if (action == TransferCategory.Download) {
                    actionVerb = context.getString(R.string.notifyFileTransferPrefixDownloadType);
                } else {
                    actionVerb = context.getString(R.string.notifyFileTransferPrefixSyncType);
                }

                if (fileCount == 1) {
                    contentView.setTextViewText(R.id.textProgressPercent, context.getString(R.string.notifyOneFileTransferCancelled));
                } else {
                    // With no file transferred, the "all cancelled" text is used. Otherwise "s" is
                    // appended when more than one file went through.
                    if (transferredFileCount == 0) {
                        contentView.setTextViewText(R.id.textProgressPercent, context.getString(R.string.notifyAllFileTransferCancelled, actionVerb, actionText));
                    } else {
                        String plural = (transferredFileCount == 1) ? "" : "s";
                        contentView.setTextViewText(R.id.textProgressPercent, context.getString(R.string.notifyFileTransferCancelled, actionVerb, transferredFileCount, plural, actionText, plural, fileCount));
                    }
                }
                contentView.setTextViewText(R.id.textProgress, "");
            } // Erreur : quota de stockage (local ou distant)
            else if (transferResult.error == TransferError.RemoteOverQuota || transferResult.error == TransferError.LocalOverQuota) {
                contentView.setViewVisibility(R.id.imageError, View.VISIBLE);

                if (transferResult.error == TransferError.RemoteOverQuota) {
                    contentView.setTextViewText(R.id.textProgressPercent, context.getString(R.string.notifyFileTransferRemoteOverQuota));
                } else {
                    contentView.setTextViewText(R.id.textProgressPercent, context.getString(R.string.notifyFileTransferLocalOverQuota));
                }

                contentView.setTextViewText(R.id.textProgress, "");
            } // Erreur (partiel ou total)
            else {
                contentView.setViewVisibility(R.id.imageError, View.VISIBLE);

                if (fileCount == 1) {
                    contentView.setTextViewText(R.id.textProgressPercent, context.getString(R.string.notifyOneFileTransferFailed));
                } else {
                    if (transferredFileCount == 0) {
                        contentView.setTextViewText(R.id.textProgressPercent, context.getString(R.string.notifyAllFileTransferFailed, actionText, fileCount));
                    } else {
                        String plural = (transferredFileCount == 1) ? "" : "s";
                        contentView.setTextViewText(R.id.textProgressPercent, context.getString(R.string.notifyFileTransferFailed, transferredFileCount, plural, actionText, plural, fileCount));
                    }
                }
                contentView.setTextViewText(R.id.textProgress, "");
            }

            // Date
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            contentView.setViewVisibility(R.id.textDate, View.VISIBLE);
            contentView.setTextViewText(R.id.textDate, sdf.format(new Date()));

            contentView.setViewVisibility(R.id.imageCancel, View.GONE);
        }

        builder.setContent(contentView);

        Notification notification = builder.build();
        notification.contentView = contentView;

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // Putting the action in the tag keeps each category's notification separate, even with
            // equal indexes.
            mNotificationManager.notify(notificationTag + "." + action.name(), notifyIndex, notification);
        } catch (Exception e) {
            logger.error("refreshNotification", "Error when sending Android notification", e);
        }
    }

    /**
     * Supprime la notification.
     */
    public void remove() {
        logger.trace("remove." + action.name(), "Remove current notification");
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            mNotificationManager.cancel(notificationTag + "." + action.name(), notifyIndex);
        } catch (Exception e) {
            logger.error("remove." + action.name(), "Error when removing Android notification", e);
        }
    }

    /**
     * Permet de mettre à jour la progression de la barre de progression, et de construire la description détaillée dans le même temps.
     *
     * @param currentFileName fichier courant
     * @param filePosition    position du fichier dans la liste des fichiers
     * @param transferredSize taille transférée (en octets)
     */
    public void setProgress(String currentFileName, int filePosition, long transferredSize) {
        // Throttled to one refresh per wall-clock second. The exceptions are when the size reaches
        // the total or a new file name arrives. A skipped call stores none of its values.
        if (shouldRefresh(currentFileName, transferredSize)) {
            logger.trace("setProgress", "currentFileName=" + currentFileName + ", filePosition=" + filePosition + ", transferredSize=" + transferredSize + ", totalFileSize=" + totalSize);
            transferResult.status = SyncStatus.InProgress;
            this.currentFileName = currentFileName;
            this.filePosition = filePosition;
            // The size is clamped to the total so the text never shows more than the total. For
            // example, 3 MB of 12 MB gives 25 %. When totalSize is 0, the previous percent is
            // kept.
            this.transferredSize = Math.min(transferredSize, totalSize);
            if (totalSize != 0) {
                progressPercent = (int) (100 * transferredSize / totalSize);
                progressPercent = Math.min(progressPercent, 100);
            }
            refreshNotification();
        }
    }

    /**
     * Définit les données pour le début d'un transfert multiple.
     * Utile pour mettre à jour la notification si aucun traffic n'a encore eu lieu,
     * ce qui permet par exemple de l'afficher immédiatement après avoir tapé sur "Synchroniser"
     *
     * @param currentFileName fichier courant
     * @param fileCount       nombre total de fichiers
     * @param totalFileSize   taille totale (en octets)
     */
    public void setStarting(String currentFileName, int fileCount, long totalFileSize) {
        logger.debug("setStarting", "Set starting data (currentFileName=" + currentFileName + ", fileCount=" + fileCount + ", totalFileSize=" + totalFileSize + ")");
        this.currentFileName = currentFileName;
        this.fileCount = fileCount;
        this.totalSize = totalFileSize;

        refreshNotification();
    }

    /**
     * Met à jour le taille/nombre de fichiers qui vont être transférés. A appeler si pas de setStarting dans le cas
     * ou le nombre total de fichier n'est calculé qu'au lancement préparation de données au lancement de la synchronisation.
     *
     * @param fileCount     the file count
     * @param totalFileSize the total file size
     */
    public void setFileCount(int fileCount, long totalFileSize) {
        logger.debug("setFileCount", "Update file count to " + fileCount + " / size = " + totalFileSize);

        this.fileCount = fileCount;
        this.totalSize = totalFileSize;
        refreshNotification();
    }

    /**
     * Affiche l'état final d'un transfert multiple (succès, annulé ou erreur).
     *
     * @param transferResult      Résultat du transfert
     * @param transferredFileCount Nombre de fichiers effectivement transférés (pour affichage dans le message final)
     */
    public void setFinished(FileTransferResultDto transferResult, int transferredFileCount) {
        logger.debug("setFinished", "Update notification status:" + transferResult + " transferredFileCount:" + transferredFileCount);

        this.transferResult = transferResult;
        this.transferredFileCount = transferredFileCount;
        // Resets the timestamp so that the notification's time shows when the transfer finished.
        this.timestamp = System.currentTimeMillis();

        refreshNotification();
    }

    /**
     * Takes effect only at the next refresh. It also changes the name that shouldRefresh compares
     * against.
     */
    public void setCurrentFileName(String currentFileName) {
        this.currentFileName = currentFileName;
    }

    /**
     * La notification doit elle être actualisée, c'est à dire :
     * - Conservée en file attente, si la dernière mise à jour est trop récente (1 seconde)
     * - Actualisée, sinon
     * - Toujours mise à jour si la progression est à 100%
     *
     * @return vrai si la notification doit être actualisée, faux si elle doit être conservée en file d'attente
     */
    private boolean shouldRefresh(String currentFileName, long transferredSize) {
        boolean shouldRefresh = true;
        // A null name, or the same name as before, is subject to the throttle. lastUpdate holds
        // seconds, so a second call within the same second is skipped.
        if (transferredSize != totalSize && (currentFileName == null || currentFileName.equals(this.currentFileName))) {
            long currentDateInSeconds = System.currentTimeMillis() / 1000L;
            if (currentDateInSeconds > lastUpdate) {
                lastUpdate = currentDateInSeconds;
            } else {
                shouldRefresh = false;
            }
        }
        return shouldRefresh;
    }

    /**
     * Builds a remove-mode instance only to recover the saved id; this may also raise the counter.
     */
    public static void removeNotification(TransferCategory action) {
        new TransferNotification(action, true).remove();
    }

    /**
     * All sync categories map to SyncPhoto, so that notification is cancelled once for each of
     * them.
     */
    public static void removeAll() {
        for (TransferCategory action : TransferCategory.values()) {
            removeNotification(action);
        }
    }
}
