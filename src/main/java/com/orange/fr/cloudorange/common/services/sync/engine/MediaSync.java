/*
 * Keeps a local transfer table in step with the device media store for pictures and videos, so
 * that new camera items are queued for sync. Each scan takes a lower bound from the later of the
 * stored last-item date preference and the scope's activation start date. It queries the media
 * provider with the "DCIM" argument and upserts every returned row by URI through addFile, which
 * also moves that preference forward. When rows were found, it broadcasts a change notification.
 * Content observers and a short one-shot alarm trigger further scans, while other methods delete
 * rows, update their status or rewind the preference from the rows' states.
 */
package com.orange.fr.cloudorange.common.services.sync.engine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.provider.MediaStore;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.database.FileTransferDao;
import com.orange.fr.cloudorange.common.model.EventType;
import com.orange.fr.cloudorange.common.model.FileCategory;
import com.orange.fr.cloudorange.common.model.MediaProjections;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.model.TransferError;
import com.orange.fr.cloudorange.common.providers.MediaItemProvider;
import com.orange.fr.cloudorange.common.services.sync.MediaStoreObserver;
import com.orange.fr.cloudorange.common.services.sync.SyncAddItemReceiver;
import com.orange.fr.cloudorange.common.support.FileTransferManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.SyncStatusManager;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

import java.util.Date;
import java.util.List;

public class MediaSync {

    /**
     * Shared logger; each message is tagged with the method name and, where relevant, the item
     * category.
     */
    private static final AppLogger log = AppLogger.forClass(MediaSync.class);

    /**
     * Built lazily by getInstance and never cleared afterwards.
     */
    private static MediaSync instance = null;

    /**
     * The image and video observers are built on the first start only, then reused, so
     * stopMediaObservers can unregister the same object that was registered.
     */
    private MediaStoreObserver imageObserver = null;

    private MediaStoreObserver videoObserver = null;

    /**
     * Taken once when the singleton is built; used by the alarm methods to reach AlarmManager and
     * build intents.
     */
    private Context context = MyCo.getAppContext();

    /**
     * Table helper from the database package; the rows it returns are the dao-package
     * FileTransferDao type, which has the same simple name.
     */
    private FileTransferDao database = new FileTransferDao();

    /**
     * Synchronized, so two first calls racing here still build a single instance.
     */
    public static synchronized MediaSync getInstance() {
        if (instance == null) {
            instance = new MediaSync();
        }
        return instance;
    }


    /* ************************* Update media store (watcher) */

    public void updateFromMediaStore(FileCategory itemType, long toDate) {
        // Date limites
        long limitLastSync = PreferencesManager.getInstance().getLong(PreferenceKey.SyncLastItemDate, itemType.name(), 0L);
        // The stored date falls back to 0 when no item was ever recorded for this category, so the
        // activation date below then decides the bound alone.
        log.debug("updateFromMediaStore." + itemType, "Get last sync item date : " + limitLastSync + " (" + CloudUtils.formatDateTime(limitLastSync) + ")");

        // Picture maps to the Photo scope and any other category to Video; the scope's start date
        // in milliseconds is the activation bound.
        long limitSinceInstall = ((itemType == FileCategory.Picture) ? SynchroParamsManager.getInstance().getItemParameterWithDefaults(SyncScope.Photo) :
                SynchroParamsManager.getInstance().getItemParameterWithDefaults(SyncScope.Video)).getStartDate().getTime();

        log.debug("updateFromMediaStore." + itemType, "Get sync activation date : " + limitSinceInstall + " (" + CloudUtils.formatDateTime(limitSinceInstall) + ")");

        // Items older than activation are never pulled in. Example: last item 1000 ms and
        // activation 5000 ms give a lower bound of 5000; last item 9000 ms keeps 9000.
        limitLastSync = Math.max(limitLastSync, limitSinceInstall);

        // Get lasts items from MediaStore
        Cursor c = MediaItemProvider.getInstance().queryMedia(itemType, limitLastSync, toDate, "DCIM");
        // The cursor is bounded by both the computed lower limit and the caller's toDate.
        log.debug("updateFromMediaStore." + itemType, c.getCount() + " media files founded between " + limitLastSync + " (" + CloudUtils.formatDateTime(limitLastSync) + ") and "
                + toDate + " (" + CloudUtils.formatDateTime(toDate) + ")");

        // Each row goes through addFile, which also moves the last-item preference forward; a
        // false return is ignored and the loop carries on with the next row.
        if (c.moveToFirst()) {
            do {
                addFile(itemType, c);

            } while (c.moveToNext());
        }

        // Send sync file items changed notification
        if (c.getCount() != 0) {
            // Sent whenever the cursor had rows, even if every addFile call failed.
            TopicBroadcaster.getInstance().broadcastMessage(new TopicMessage("notification",
                    new TopicPayload(null, EventType.SYNC_FILE_ITEMS_HAS_CHANGED)));
        }

        // Close cursor
        c.close();
    }

    /**
     * Same scan as updateFromMediaStore but with no upper bound: it takes every item since the
     * computed lower limit.
     */
    public void addLastMediaFiles(FileCategory itemType) {

        long limitLastSync = PreferencesManager.getInstance().getLong(PreferenceKey.SyncLastItemDate, itemType.name(), 0L);
        log.debug("addLastMediaFiles." + itemType, "Get last sync item date : " + limitLastSync + " (" + CloudUtils.formatDateTime(limitLastSync) + ")");

        long limitSinceInstall = ((itemType == FileCategory.Picture) ? SynchroParamsManager.getInstance().getItemParameterWithDefaults(SyncScope.Photo) :
                SynchroParamsManager.getInstance().getItemParameterWithDefaults(SyncScope.Video)).getStartDate().getTime();

        log.debug("addLastMediaFiles." + itemType, "Get sync activation date : " + limitSinceInstall + " (" + CloudUtils.formatDateTime(limitSinceInstall) + ")");

        // Later of the stored last item date and the activation date, as in updateFromMediaStore.
        limitLastSync = Math.max(limitLastSync, limitSinceInstall);
        Cursor c = MediaItemProvider.getInstance().queryMediaSince(itemType, limitLastSync, "DCIM");

        log.debug("addLastMediaFiles." + itemType, c.getCount() + " media files founded since last sync (" + limitLastSync + " / " + CloudUtils.formatDateTime(limitLastSync) + ")");

        if (c.moveToFirst()) {
            do {
                addFile(itemType, c);

            } while (c.moveToNext());
        }

        // Send sync file items changed notification
        if (c.getCount() != 0) {
            TopicBroadcaster.getInstance().broadcastMessage(new TopicMessage("notification",
                    new TopicPayload(null, EventType.SYNC_FILE_ITEMS_HAS_CHANGED)));
        }

        // Close cursor
        c.close();
    }

    /**
     * Returns the add date in milliseconds of the last row of the cursor, or 0 when the scope is
     * not activated or no row is found; it reads only and changes neither the table nor the
     * preference.
     */
    public long getLastItemSinceLastSync(FileCategory itemType) {
        // Get last add date.
        long lastAddDate = 0;
        // Any category other than Picture is treated as the Video scope.
        SyncScope installItemType = (itemType == FileCategory.Picture) ? SyncScope.Photo : SyncScope.Video;

        if (SynchroParamsManager.getInstance().isSynchroActivated(installItemType)) {
            long itemInstallDate = SynchroParamsManager.getInstance().getItemParameterWithDefaults(installItemType).getStartDate().getTime();
            log.debug("getLastItemSinceLastSync." + itemType, "Get sync activation date : " + itemInstallDate + " (" + CloudUtils.formatDateTime(itemInstallDate) + ")");

            long limitLastSync = PreferencesManager.getInstance().getLong(PreferenceKey.SyncLastItemDate, itemType.name(), 0L);
            log.debug("getLastItemSinceLastSync." + itemType, "Get last sync item date :  " + limitLastSync + " (" + CloudUtils.formatDateTime(limitLastSync) + ")");
            limitLastSync = Math.max(limitLastSync, itemInstallDate);

            Cursor c = MediaItemProvider.getInstance().queryMediaSince(itemType, limitLastSync, "DCIM");
            log.debug("getLastItemSinceLastSync." + itemType, c.getCount() + " media files founded from " + limitLastSync + " (" + CloudUtils.formatDateTime(limitLastSync) + ")");

            if (c.moveToFirst()) {
                do {
                    // Overwritten on each row, so the result is whichever row the cursor yields
                    // last. The column holds seconds, so 42 becomes 42000 ms.
                    lastAddDate = c.getLong(c.getColumnIndex("dateAdded")) * 1000L;

                } while (c.moveToNext());
            }

            // Close cursor
            c.close();

            log.debug("getLastItemSinceLastSync." + itemType, "Get last item add date : " + lastAddDate + " (" + CloudUtils.formatDateTime(lastAddDate) + ")");

        } else {
            log.debug("getLastItemSinceLastSync." + itemType, "Media sync is not activated, return 0 !");
        }

        return lastAddDate;
    }

    /**
     * Schedules a one-shot RTC alarm 2 s from now that broadcasts to SyncAddItemReceiver with the
     * category name and toDate as extras.
     */
    public void setAddItemAlarm(FileCategory itemType, long toDate) {
        log.info("setAddItemAlarm", "Set alarm, itemType=" + itemType + ", toDate=" + toDate);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, SyncAddItemReceiver.class);
        intent.putExtra("toDate", toDate);
        intent.putExtra("itemType", itemType.name());
        intent.setAction("myco.orange.action.ACTION_SYNC_ADD_ITEMS");

        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for this
        // action, so only the latest itemType and toDate are delivered.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // RTC does not wake the device; if it is asleep, the broadcast comes on the next wake-up.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 2000L, pendingIntent);
    }

    /**
     * Rebuilds the same component, action and request code so the PendingIntent matches the one
     * set by setAddItemAlarm; extras play no part in matching.
     */
    public void cancelAddItemAlarm() {
        log.info("cancelAddItemAlarm", "Cancel alarm");
        Intent intent = new Intent(context, SyncAddItemReceiver.class);
        intent.setAction("myco.orange.action.ACTION_SYNC_ADD_ITEMS");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    /**
     * Unregisters first so that calling start twice does not leave an observer registered twice.
     */
    public void startMediaObservers() {
        // Stop observers if started
        stopMediaObservers();

        // Start image observer
        log.info("startMediaObservers", "Start image observer");
        if (imageObserver == null)
            imageObserver = new MediaStoreObserver(new Handler(), FileCategory.Picture);

        // With notifyForDescendants set to false, only changes reported on the base images URI
        // itself are observed.
        MyCo.getAppContext().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, imageObserver);

        // Start video observer
        log.info("startMediaObservers", "Start video observer");
        if (videoObserver == null)
            videoObserver = new MediaStoreObserver(new Handler(), FileCategory.Video);

        MyCo.getAppContext().getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, videoObserver);
    }

    /**
     * The observer fields are left non-null after unregistering, so the next start reuses the same
     * objects.
     */
    public void stopMediaObservers() {
        // Stop image observer
        if (imageObserver != null) {
            log.info("stopMediaObservers", "Stop image observer");
            MyCo.getAppContext().getContentResolver().unregisterContentObserver(imageObserver);
        }

        // Stop video observer
        if (videoObserver != null) {
            log.info("stopMediaObservers", "Stop video observer");
            MyCo.getAppContext().getContentResolver().unregisterContentObserver(videoObserver);
        }
    }

    /**
     * Upserts one cursor row by URI, then records its add date as the category's last-item date.
     * Returns false when the database write fails, and the preference is left untouched in that
     * case.
     */
    private boolean addFile(FileCategory itemType, Cursor c) {
        String fileUri = MediaProjections.getString("uri", c);

        long size = 0L;
        size = MediaProjections.getLong("size", c);

        String name = MediaProjections.getString("name", c);

        // The media column is in seconds; multiplying by 1000 gives the milliseconds that Date and
        // the preference use.
        long dateAdded = MediaProjections.getLong("dateAdded", c) * 1000L;

        // Check if item already exists in database
        com.orange.fr.cloudorange.common.dao.FileTransferDao exists = database.getByUri(fileUri);

        // If item already exists in database, update its add date
        if (exists != null) {
            // For an existing row, only size, name and add date are refreshed; its status and
            // action are kept.
            log.info("addFile." + itemType, "File '" + fileUri + "' already exists, update informations");

            exists.setSize(size);
            exists.setName(name);
            exists.setAddDate(new Date(dateAdded));

            try {
                database.updateFile(exists);
            } catch (Exception e) {
                log.error("addFile." + itemType, "Error while adding (update addDate) file '" + fileUri + "'", e);
                return false;
            }

        } else {
            log.info("addFile." + itemType, "Add new file '" + fileUri + "' (name=" + name + ", size=" + size + ", dateAdded=" + CloudUtils.formatDateTime(dateAdded) + ")");

            com.orange.fr.cloudorange.common.dao.FileTransferDao file = new com.orange.fr.cloudorange.common.dao.FileTransferDao();

            // Any category other than Picture is filed as a video sync.
            if (itemType == FileCategory.Picture)
                file.setAction(TransferCategory.SyncPhoto);
            else
                file.setAction(TransferCategory.SyncVideo);

            file.setAddDate(new Date(dateAdded));

            // Looks the media type up by the category's enum name, so both enums must use matching
            // names.
            file.setFileType(MediaType.fromName(itemType.name()));

            file.setName(name);

            file.setSize(size);

            // The thumbnail URI is the file's own URI.
            file.setThumbUri(fileUri);
            file.setUri(fileUri);

            // Add file in database
            try {
                long rowId = database.insert(file);

                // An ID of -1 is how the insert reports that no row was written.
                if (rowId == -1) {
                    log.error("addFile." + itemType, "Error while adding file '" + fileUri + "' (ID = -1)");
                    return false;
                }

                log.debug("addFile." + itemType, " Add item successful with ID " + rowId);
            } catch (Exception e) {
                log.error("addFile." + itemType, "Error while adding file '" + fileUri + "'", e);
                return false;
            }
        }

        // Sets the preference to this row's date rather than the larger of old and new, so after a
        // scan it holds the date of the last row processed. A zero date is skipped so that the
        // bound is never reset to 0.
        if (dateAdded != 0) {
            // Update last sync item date preference
            log.debug("addFile." + itemType, "Update SyncLastItemDate to " + dateAdded + " (" + CloudUtils.formatDateTime(dateAdded) + ")");

            PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();
            editor.putLong(PreferenceKey.SyncLastItemDate, itemType.name(), dateAdded);
            editor.commit();
        }

        return true;
    }

    /* ************************* Delete all sync files */

    public void deleteAllSyncFiles() {
        // Removes both photo and video sync rows, whatever their status.
        database.deleteByAction(TransferCategory.SyncPhoto);
        database.deleteByAction(TransferCategory.SyncVideo);
    }

    /**
     * Any category other than Picture clears the video rows.
     */
    public void deleteSyncFiles(FileCategory itemType) {
        if (itemType == FileCategory.Picture)
            database.deleteByAction(TransferCategory.SyncPhoto);
        else
            database.deleteByAction(TransferCategory.SyncVideo);
    }

    /**
     * Rewinds the last-item date so the next scan restarts from pending work. Rows are checked in
     * order: InProgress, then Waiting, then Success, and the first status with rows wins.
     */
    public void updateLastItemDateFromDatabase(SyncScope synchroModule) {
        FileCategory itemType;
        TransferCategory action;

        if (synchroModule == SyncScope.Photo) {
            itemType = FileCategory.Picture;
            action = TransferCategory.SyncPhoto;
        } else {
            itemType = FileCategory.Video;
            action = TransferCategory.SyncVideo;
        }

        log.info("updateLastItemDateFromDatabase", "Update last sync item date from database for " + synchroModule + " sync");

        long syncLastItemDate = PreferencesManager.getInstance().getLong(PreferenceKey.SyncLastItemDate, itemType.name(), 0L);
        log.debug("updateLastItemDateFromDatabase", "Current SyncLastItemDate = " + syncLastItemDate + " (" + CloudUtils.formatDateTime(syncLastItemDate) + ")");

        com.orange.fr.cloudorange.common.dao.FileTransferDao lastItem = null;
        List<com.orange.fr.cloudorange.common.dao.FileTransferDao> items = null;

        // Get last inProgress item (if exists)
        items = database.getAllByActionAndStatus(action, SyncStatus.InProgress, true);

        if (items.size() != 0) {
            log.info("updateLastItemDateFromDatabase", "Found " + items.size() + " inProgress item(s)");
            lastItem = items.get(0);
            // One millisecond before the first in-progress row's add date, e.g. 5000 becomes 4999,
            // so that row lies after the stored bound.
            syncLastItemDate = lastItem.getAddDate().getTime() - 1;
        }

        // If no item founded, get last waiting item (if exists)
        if (lastItem == null) {
            items = database.getAllByActionAndStatus(action, SyncStatus.Waiting, true);

            if (items.size() != 0) {
                log.info("updateLastItemDateFromDatabase", "Found " + items.size() + " waiting item(s)");
                lastItem = items.get(0);
                // Same minus-one rule, applied to the first waiting row.
                syncLastItemDate = lastItem.getAddDate().getTime() - 1;
            }
        }

        // If no item founded, get last success items existing in database
        if (lastItem == null) {
            items = database.getAllByActionAndStatus(action, SyncStatus.Success, true);

            if (items.size() != 0) {
                log.info("updateLastItemDateFromDatabase", "Found " + items.size() + " success item(s)");
                // For success rows, the last entry of the list is used with its exact add date,
                // with no offset.
                lastItem = items.get(items.size() - 1);
                syncLastItemDate = lastItem.getAddDate().getTime();
            }
        }

        // If item founded, update SyncLastItemDate preference
        if (lastItem != null) {
            log.debug("updateLastItemDateFromDatabase", "Update date from this file : " + lastItem);

            // Update last sync item date preference
            PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();
            editor.putLong(PreferenceKey.SyncLastItemDate, itemType.name(), syncLastItemDate);
            editor.commit();

            log.debug("updateLastItemDateFromDatabase", "New SyncLastItemDate = " + syncLastItemDate + " (" + CloudUtils.formatDateTime(syncLastItemDate) + ")");
        } else {
            log.info("updateLastItemDateFromDatabase", "No item founded, don't update !");
        }
    }

    /**
     * Global clears both kinds; any other scope value matches no case and deletes nothing.
     */
    public void deleteSyncFilesByType(SyncScope syncType) {
        switch (syncType) {
            case Photo:
                deleteSyncFiles(FileCategory.Picture);
                break;
            case Video:
                deleteSyncFiles(FileCategory.Video);
                break;
            case Global:
                deleteAllSyncFiles();
                break;
        }
    }

    /* ************************* Update sync items cancelled */

    public void resetFilesForSync(FileCategory syncItemTypes) {
        // Resets the rows of one category through FileTransferManager, then always broadcasts a
        // status change.
        log.debug("resetFilesForSync", "SynchroItemTypes = " + syncItemTypes);

        TransferCategory fileTransferActions = null;

        // A category other than Picture or Video leaves the action null: nothing is reset, but the
        // notification is still sent.
        if (syncItemTypes == FileCategory.Picture)
            fileTransferActions = TransferCategory.SyncPhoto;

        if (syncItemTypes == FileCategory.Video)
            fileTransferActions = TransferCategory.SyncVideo;

        if (fileTransferActions != null) {
            log.debug("resetFilesForSync", "FileTransferActions = " + fileTransferActions);

            // Update items status in database
            FileTransferManager.getInstance().resetFilesByAction(fileTransferActions);
        }

        // Send current sync changed notification
        TopicBroadcaster.getInstance().broadcastMessage(new TopicMessage("notification",
                new TopicPayload(null, EventType.SYNC_CURRENT_FILE_STATUS_HAS_CHANGED)));
    }

    /**
     * Sets the status, the failure cause and an end date of now on one row, saves it, recomputes
     * the aggregate status for the row's action, then broadcasts. A null row is only logged.
     */
    public void updateFileStatus(com.orange.fr.cloudorange.common.dao.FileTransferDao currFileTransfer, SyncStatus fileStatus, TransferError failedCause) {
        if (currFileTransfer == null) {
            log.error("updateFileStatus", "File is null !");
        } else {
            // Update item in database
            currFileTransfer.setStatus(fileStatus);
            currFileTransfer.setFailureCause(failedCause);
            currFileTransfer.setEndDate(new Date());

            log.info("updateFileStatus", "Update file {" + currFileTransfer + "} status {" + fileStatus + "/" + failedCause + "}");

            try {
                // The save comes first so computeStatus sees the new status; if the save throws,
                // neither the recompute nor the broadcast happens.
                database.updateFile(currFileTransfer);

                // Compute and set sync status
                SyncStatusManager.getInstance().computeStatus(currFileTransfer.getAction());

                // Send current sync changed notification
                TopicBroadcaster.getInstance().broadcastMessage(new TopicMessage("notification",
                        new TopicPayload(null, EventType.SYNC_CURRENT_FILE_STATUS_HAS_CHANGED)));

            } catch (Exception e) {
                log.error("updateFileStatus", "Error while saving file", e);
            }
        }
    }

    /**
     * Marks finished, in one database call, the rows for this category's action that belong to the
     * given thread ID, then always broadcasts a status change.
     */
    public void updateFilesStatus(FileCategory syncItemType, SyncStatus status, TransferError failedCause, long currentThreadId) {
        log.debug("updateFilesStatus", "Set files status {" + status + "/" + failedCause + "}, currentThreadId=" + currentThreadId + " for sync");

        TransferCategory fileTransferActions = (syncItemType == FileCategory.Picture)
                ? TransferCategory.SyncPhoto
                : TransferCategory.SyncVideo;

        database.markFinished(fileTransferActions, status, failedCause, currentThreadId);

        // Send current sync changed notification
        TopicBroadcaster.getInstance().broadcastMessage(new TopicMessage("notification",
                new TopicPayload(null, EventType.SYNC_CURRENT_FILE_STATUS_HAS_CHANGED)));
    }
}
