/*
 * Opens the upload chooser for the CloudATrier special folder. A loading popup is shown before the
 * task runs, and the folder is then fetched from CacheManager in the background. handleResult
 * closes the popup, then either shows IntentChooser with the PhotoAndVideo and All filters aimed
 * at that folder's id, or logs and shows a general error toast when no folder came back.
 */
package com.orange.fr.cloudorange.common.activities;

import android.app.Activity;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.dao.FolderDao;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.login.ActivityTask;
import com.orange.fr.cloudorange.common.model.FolderType;
import com.orange.fr.cloudorange.common.model.MediaFilter;
import com.orange.fr.cloudorange.common.support.IntentChooser;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

import java.util.ArrayList;

class DashboardUploadFolderTask extends ActivityTask<Void, Void, FolderDao> {

    final private DashboardActivity activity;

    DashboardUploadFolderTask(DashboardActivity activity, Activity hostActivity) {
        // The host activity goes to ActivityTask, while the dashboard reference is kept for
        // strings, popups and the chooser.
        super(hostActivity);
        this.activity = activity;
    }

    @Override
    public boolean isCancellable() {
        return true;
    }

    @Override
    protected void onPreExecute() {
        PopupManager.getInstance().showPopupForObject(this.activity, this, PopupManager.PopupType.LOADING, false, true);
        super.onPreExecute();
    }

    @Override
    protected void handleResult(FolderDao depositFolder) {
        String titleDepositSubFolder =  activity.getString(R.string.dashboardUploadSubfolder);

        // The popup is closed before either branch, so the null-folder path does not leave it on
        // screen.
        PopupManager.getInstance().closePopup(this.activity, PopupManager.PopupType.LOADING);

        if (depositFolder != null) {
            ArrayList<MediaFilter> mediaFilters = new ArrayList<MediaFilter>();
            mediaFilters.add(MediaFilter.PhotoAndVideo);
            mediaFilters.add(MediaFilter.All);

            IntentChooser.getInstance().show(1, activity,  mediaFilters, depositFolder.getId(), true, titleDepositSubFolder);
        } else {
            DashboardActivity.LOG.error("asyncTask.onPostExecute", "depositFolder null");
            CloudUtils.showToastResource(R.string.erreur_general, Toast.LENGTH_LONG);
        }
    }

    @Override
    protected FolderDao doInBackground(Void... params) {
        return CacheManager.getInstance().getSpecialFolder(FolderType.CloudATrier);
    }
}
