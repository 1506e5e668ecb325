/*
 * Reacts to media store change notifications for one media category. When the user is logged in,
 * the matching sync scope is activated and new files exist, it re-arms the add-item alarm with the
 * date of the newest item found since the last sync. The gates are checked in order, and the first
 * one that fails only logs and stops.
 */
package com.orange.fr.cloudorange.common.services.sync;

import android.database.ContentObserver;
import android.os.Handler;

import com.orange.fr.cloudorange.common.model.FileCategory;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.providers.MediaItemProvider;
import com.orange.fr.cloudorange.common.services.sync.engine.MediaSync;
import com.orange.fr.cloudorange.common.services.sync.engine.SynchroParamsManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

/**
 * Observes MediaStore changes and schedules the add item alarm for new photos or videos
 */
public class MediaStoreObserver extends ContentObserver {
    private static final AppLogger log = AppLogger.forClass(MediaStoreObserver.class);

    /**
     * Category given at construction; it selects both the files queried and the category passed
     * when the alarm is armed.
     */
    private FileCategory mediaType;
    private SyncScope syncType;

    public MediaStoreObserver(Handler handler, FileCategory mediaType) {
        super(handler);
        this.mediaType = mediaType;
        // Only Picture maps to the Photo scope; every other category, not just Video, is treated
        // as Video.
        if (mediaType == FileCategory.Picture) {
            this.syncType = SyncScope.Photo;
        }
        else {
            this.syncType = SyncScope.Video;
        }
    }

    /**
     * The selfChange flag is ignored, so every notification runs the same checks.
     */
    @Override
    public void onChange(boolean selfChange) {
        log.info("onChanged." + mediaType, "Changes detected from MediaStore");

        // Check user logged
        if (SessionManager.getInstance().isUserLogged() == false) {
            log.warn("onChanged." + mediaType, "User is not logged, cancel operation");
        }
        // Check that synchro is activated
        else if (SynchroParamsManager.getInstance().isSynchroActivated(syncType) == false) {
            log.warn("onChanged." + mediaType, syncType + " sync is not activated, cancel operation");
        }
        // Check new file in media store
        else if (MediaItemProvider.getInstance().hasNewFiles(mediaType) == false) {
            log.warn("onChanged." + mediaType, "No new files in mediaStore, cancel operation");
        }
        else {
            // A result of 0 is read as no item since the last sync, so no alarm is armed for it.
            long lastItemDateSinceSync = MediaSync.getInstance().getLastItemSinceLastSync(mediaType);

            if (lastItemDateSinceSync != 0) {
                log.info("onChanged." + mediaType, "New files found since last sync item ("
                         + lastItemDateSinceSync + " / " + CloudUtils.formatDateTime(lastItemDateSinceSync) + ")" + ", set alarm");

                // Cancel all alarm for start add item service and recreate new alarm with item date from media store
                MediaSync.getInstance().cancelAddItemAlarm();
                MediaSync.getInstance().setAddItemAlarm(mediaType, lastItemDateSinceSync);
            }
            else {
                log.info("onChanged." + mediaType, "No new items founded");
            }
        }
    }
}
