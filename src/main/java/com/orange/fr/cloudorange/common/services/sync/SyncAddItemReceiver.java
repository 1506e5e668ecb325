/*
 * Handles the add-items broadcast. It reads the media category and a cutoff date from the extras,
 * updates the media records up to that date, and then starts an automatic photo or video
 * synchronization if the user is logged in. Broadcasts with another action, with no extras or with
 * an unknown category are dropped.
 */
package com.orange.fr.cloudorange.common.services.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.orange.fr.cloudorange.common.model.FileCategory;
import com.orange.fr.cloudorange.common.model.SyncMode;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.services.sync.engine.MediaSync;
import com.orange.fr.cloudorange.common.services.sync.engine.SynchroManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.util.HashSet;
import java.util.Set;

/**
 * Receive an intent indicating the add items action and launch a photo or video synchronization
 */
public class SyncAddItemReceiver extends BroadcastReceiver {
    private static final AppLogger log = AppLogger.forClass(SyncAddItemReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("myco.orange.action.ACTION_SYNC_ADD_ITEMS".equals(intent.getAction()) && intent.getExtras() != null) {
            // Bundle.getLong returns 0 when "toDate" is absent, and that 0 is passed on unchanged.
            long toDate = intent.getExtras().getLong("toDate");
            FileCategory itemType = parseItemType(intent.getExtras().getString("itemType"));
            if (itemType == null) {
                log.warn("onReceive", "Unknown item type, ignore message");
                return;
            }

            log.info("onReceive." + itemType, "Receive myco.orange.action.ACTION_SYNC_ADD_ITEMS"
                      + " message : itemType = " + itemType + ", toDate = " + toDate);

            // Runs before the login check, so the media store update happens even when no user is
            // logged in.
            MediaSync.getInstance().updateFromMediaStore(itemType, toDate);

            if (SessionManager.getInstance().isUserLogged() == true) {
                log.info("onReceive." + itemType, "User is logged => launch sync");
                Set<SyncScope> syncType = new HashSet<SyncScope>();

                // Only Picture maps to Photo; any other parsed category starts a Video sync.
                if (itemType == FileCategory.Picture) {
                    syncType.add(SyncScope.Photo);
                }
                else {
                    syncType.add(SyncScope.Video);
                }
                SynchroManager.getInstance().startSynchro(syncType, SyncMode.Automatic, false);
            }
            else {
                log.info("onReceive." + itemType, "User is not logged => don't launch sync");
            }
        }
    }

    /**
     * Returns null instead of throwing for a null name or a name that matches no constant; valueOf
     * matches case-sensitively, so "picture" gives null.
     */
    private static FileCategory parseItemType(String name) {
        if (name == null) {
            return null;
        }
        try {
            return FileCategory.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
