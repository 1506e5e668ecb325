/*
 * Lists transfer categories, each with a sync flag, a numeric code, and a title resource that
 * getTitle resolves through the app context.
 */
package com.orange.fr.cloudorange.common.model;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;

public enum TransferCategory {

    Upload(false, 1, R.string.transferCenterUploadSection),
    Download(false, 2, R.string.transferCenterDownloadSection),
    /**
     * SyncPhoto and SyncVideo share code 3 and one title, so the code alone cannot tell them
     * apart.
     */
    SyncPhoto(true, 3, R.string.transferCenterSyncSection),
    SyncVideo(true, 3, R.string.transferCenterSyncSection);

    public boolean isSync;
    public int code;
    public int titleResId;

    TransferCategory(boolean isSync, int code, int titleResId) {
        this.isSync = isSync;
        this.code = code;
        this.titleResId = titleResId;
    }

    public String getTitle(){

        return  MyCo.getAppContext().getString(this.titleResId);
    }

}
