/*
 * Maps a deep-link URI to a screen and builds the Intent that opens it. fromUri matches the URI's
 * first path segment against each constant's path. createIntent then targets that constant's
 * activity, sets a from_deep_link flag and adds the extras from buildExtras. Only AddFiles adds
 * extras: a media filter, the deposit folder id read from the cache, and a subfolder name taken
 * from resources.
 */
package com.orange.fr.cloudorange.common.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.activities.AssistanceActivity;
import com.orange.fr.cloudorange.common.activities.DashboardActivity;
import com.orange.fr.cloudorange.common.activities.ExtraStorageSubscriptionActivity;
import com.orange.fr.cloudorange.common.activities.MSGalleryActivity;
import com.orange.fr.cloudorange.common.activities.SyncActivity;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dao.FolderDao;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

public enum DeepLinkTarget {

    Assistance("assistance", AssistanceActivity.class, true),
    Synchro("synchro", SyncActivity.class, false),

    AddFiles("upload", MSGalleryActivity.class, false),
    MoreStorage("moreStorage", ExtraStorageSubscriptionActivity.class, false),

    /**
     * Unknown and None share an empty path, so fromUri never returns None: an empty first segment,
     * as in "//x", matches Unknown first because it is declared earlier.
     */
    Unknown("", AssistanceActivity.class, false),
    None("", DashboardActivity.class, false);

    private final AppLogger logger = AppLogger.forClass(DeepLinkTarget.class);
    private boolean authRequired;
    private Class<?> activityClass;
    private String path;

    DeepLinkTarget(String path, Class<?> activityClass, boolean authRequired) {
        this.authRequired = authRequired;
        this.path = path;
        this.activityClass = activityClass;
    }

    public boolean isAuthRequired() {
        return authRequired;
    }

    public String getPath() {
        return path;
    }

    public static DeepLinkTarget fromUri(Uri uri) {

        // For "/synchro/x" the split gives ["", "synchro", "x"], so index 1 is the first segment.
        // A null path or one with no segment resolves to Unknown.
        String uriPath = uri.getPath();
        String[] segments = uriPath == null ? new String[0] : uriPath.split("/");
        if (segments.length < 2)
            return DeepLinkTarget.Unknown;
        String lookForKey = segments[1];

        for (DeepLinkTarget target : DeepLinkTarget.values()) {
            // The match is exact and case-sensitive, so "/Synchro" resolves to Unknown rather than
            // Synchro.
            if (target.getPath().equals(lookForKey))
                return target;
        }

        return DeepLinkTarget.Unknown;
    }

    public Intent createIntent(Context context){
        Intent intent = new Intent(context, activityClass);
        intent.putExtra("from_deep_link", true);

        Bundle extras = buildExtras();
        intent.putExtras(extras);
        return intent;
    }

    private Bundle buildExtras(){
        Bundle extras = new Bundle();

        // Only AddFiles has a case here; every other constant gets an empty bundle, so its Intent
        // carries just the flag.
        switch(this){
            case AddFiles:
                extras.putSerializable("type", MediaFilter.All);
                extras.putBoolean("fromDashboard", true);

                CacheManager cacheManager = CacheManager.getInstance();
                FolderDao depositFolder = cacheManager.getSpecialFolder(FolderType.CloudATrier);
                // When the cache has no such folder, the error is logged and a toast shown, but
                // the Intent is still built, with no IDFolder extra.
                if (depositFolder != null) {
                    extras.putString("IDFolder", depositFolder.getId());
                }
                else {
                    logger.error("asyncTask.onPostExecute", "depositFolder null");
                    CloudUtils.showToastResource(R.string.erreur_general, Toast.LENGTH_LONG);
                }

                // SubFolder is set whether or not the folder id was found.
                extras.putString("SubFolder", MyCo.getAppContext().getResources().getString(R.string.dashboardUploadSubfolder));
                break;
        }

        return extras;
    }
}
