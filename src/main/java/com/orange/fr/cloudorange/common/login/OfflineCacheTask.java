/*
 * Tags the pending files for the offline cache in the background, then updates the UI from the
 * result. addOfflineFiles checks the cache status, tags the files through OfflineFileManager and
 * starts the download service on success. updateOfflineUi gets the resulting CacheResult through
 * handleResult, closes the loading popup opened in onPreExecute, and then refreshes views or
 * reports the failure. The files being tagged are held by the OfflineFileManager singleton, which
 * is reset in every handled outcome except OfflineCacheFull.
 */
package com.orange.fr.cloudorange.common.login;

import android.content.res.Resources;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.dto.ActionToStack;
import com.orange.fr.cloudorange.common.dto.CloudItem;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.model.CacheResult;
import com.orange.fr.cloudorange.common.model.EventType;
import com.orange.fr.cloudorange.common.services.manager.AudioServiceManager;
import com.orange.fr.cloudorange.common.services.manager.CacheUpdaterServiceManager;
import com.orange.fr.cloudorange.common.support.ActionStackManager;
import com.orange.fr.cloudorange.common.support.OfflineFileManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

/**
 * Main task for offline cache
 */
public class OfflineCacheTask extends ActivityTask {

    private static AppLogger logger = AppLogger.forClass(OfflineCacheTask.class);

    @Override
    protected void handleResult(Object result) {
        // The cast holds because addOfflineFiles always returns a CacheResult.
        updateOfflineUi((CacheResult) result);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return addOfflineFiles((Void[]) params);
    }

    /**
     * Instantiate a task to add files to offline cache
     *
     * @param activity our activity
     */
    public OfflineCacheTask(BaseActivity activity) {
        super(activity);
    }

    @Override
    public boolean isCancellable() {
        return false;
    }

    @Override
    protected void onPreExecute() {
        // The loading popup carries the tagging message and is closed in updateOfflineUi once the
        // result arrives.
        String messageParam = activity.getString(R.string.tagOfflineFileLoadingPopupMessage);
        PopupManager.getInstance().showPopupWithArgs((BaseActivity) activity, PopupManager.PopupType.LOADING, false, true, new String[]{messageParam});
        super.onPreExecute();
    }

    protected CacheResult addOfflineFiles(Void... params) {
        CacheResult cacheResult = OfflineFileManager.getInstance().getCacheStatus();
        // Any status other than Ok is returned unchanged and no tagging is done, so
        // updateOfflineUi takes the branch that matches it, such as OfflineCacheFull or
        // DeviceFull.
        if (cacheResult != CacheResult.Ok) {
            logger.warn("doInBackground", "Offline cache is full (cacheStatus = " + cacheResult + ")");
        } else {
            logger.trace("doInBackground", "Try to add files");

            // The download service starts only after tagFiles succeeds. A false return becomes
            // Error.
            if (OfflineFileManager.getInstance().tagFiles()) {
                // Mise en route du service pour la telechargement des fichiers
                CacheUpdaterServiceManager.getInstance().startOfflineDownload();
                cacheResult = CacheResult.Ok;
            } else {
                cacheResult = CacheResult.Error;
            }
        }

        return cacheResult;
    }

    /**
     * Update the UI after offline cache tagging
     *
     * @param cacheResult tagging result
     */
    protected void updateOfflineUi(CacheResult cacheResult) {
        // With no activity nothing is closed or shown, and the manager's tagging state is not
        // reset.
        if (activity == null) {
            logger.warn("internalOnPostExecute", "Activity is null");
        } else {
            final PopupManager popupManager = PopupManager.getInstance();

            popupManager.closePopup((BaseActivity) activity, PopupManager.PopupType.LOADING);

            Resources ressources = MyCo.getAppContext().getResources();
            switch (cacheResult) {
                case Ok:
                    int itemsTagged = OfflineFileManager.getInstance().getFilesToTagCount();
                    // Worked cases: three files tagged, or any tagging still in progress, sends
                    // one OFFLINE_REFRESH_SEVERAL_TAGS message. Exactly one file with nothing in
                    // progress sends OFFLINE_REFRESH_ONE_TAG. Zero files with nothing in progress
                    // sends nothing.
                    if (itemsTagged > 1 || OfflineFileManager.getInstance().getTagInProgress()) {
                        // Several items or a tagging in progress: refresh the whole UI
                        TopicBroadcaster.getInstance().broadcastMessage(new TopicMessage("offline",
                                new TopicPayload(null, EventType.OFFLINE_REFRESH_SEVERAL_TAGS)));
                    } else if (itemsTagged == 1) {
                        // A single item tagged: refresh its view
                        FileDto file = OfflineFileManager.getInstance().getFirstFileToTag();
                        if (file != null) {
                            ActionToStack currentAction = ActionStackManager.getInstance().getCurrentAction();

                            // Only the search view's current action has its item replaced with the
                            // tagged file. Other views rely on the broadcast below.
                            if (currentAction != null && currentAction.getType() == ActionToStack.ActionType.SEARCH) {
                                // On est dans la vue search, on met à jour l'objet actuellement associé à l'action courante
                                // pour que cela se repercute
                                currentAction.updateItem((CloudItem) file);
                            }
                        }

                        // The message is sent even when getFirstFileToTag returned null, in which
                        // case the payload carries a null file.
                        TopicBroadcaster.getInstance().broadcastMessage(new TopicMessage("offline",
                                new TopicPayload(null, EventType.OFFLINE_REFRESH_ONE_TAG, file)));
                    }

                    // The reset comes after the count and the first file have been read, because
                    // both come from the manager's current state.
                    OfflineFileManager.getInstance().reset();
                    AudioServiceManager.getInstance().updateOfflinePlaylist();
                    break;
                // A full cache is tracked and shown as a dialog, and the pending files stay in the
                // manager.
                case OfflineCacheFull:
                    TrackingManager.getInstance().trackCacheFullNotification();
                    popupManager.showPopup((BaseActivity) activity, PopupManager.PopupType.CACHE_FULL_DIALOG);
                    break;
                // Device full and generic errors clear the pending files before reporting the
                // failure.
                case DeviceFull:
                    OfflineFileManager.getInstance().reset();
                    String messageParam = ressources.getString(R.string.errorDeviceFull);
                    popupManager.showPopupWithArgs((BaseActivity) activity, PopupManager.PopupType.ERROR_ALERT, false, true, new String[]{messageParam});
                    break;
                case Error:
                    OfflineFileManager.getInstance().reset();
                    CloudUtils.showToastResource(R.string.erreur_general, Toast.LENGTH_LONG);
                    break;

            }

        }
    }
}
