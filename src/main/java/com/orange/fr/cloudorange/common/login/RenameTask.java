/*
 * Renames a file or folder on the server in the background and copies the new name into the local
 * cache and the navigation action. doInBackground sends the rename request and writes the returned
 * name into CacheManager. For a file it then fetches fresh file information to refresh the cached
 * entry. Failures are recorded in two flags, which showRenameResult reads on the main thread to
 * pick a toast. The navigation action is captured in the constructor, so updates go to the action
 * that was current when the task was created.
 */
package com.orange.fr.cloudorange.common.login;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dto.ActionToStack;
import com.orange.fr.cloudorange.common.dto.CloudItem;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.dto.Tag;
import com.orange.fr.cloudorange.common.h.exception.MediationBaseException;
import com.orange.fr.cloudorange.common.h.exception.MediationException;
import com.orange.fr.cloudorange.common.h.param.IdParams;
import com.orange.fr.cloudorange.common.h.param.ItemLookupParams;
import com.orange.fr.cloudorange.common.api.request.GetFileInformationRequest;
import com.orange.fr.cloudorange.common.api.request.RenameElementMediation;
import com.orange.fr.cloudorange.common.model.EventType;
import com.orange.fr.cloudorange.common.support.ActionStackManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

/**
 * Task to rename a file or a folder
 */
public class RenameTask extends AsyncTask<Void, Void, Boolean> {

    private static final AppLogger logger = AppLogger.forClass(RenameTask.class);

    private String fileId;
    /**
     * Set only in the MediationException handler. When the rename fails, this flag takes priority
     * over networkErrorOccurred in choosing the toast.
     */
    private boolean folderAlreadyExists = false;
    /**
     * Set for IO_EXCEPTION and READ_TIMEOUT error codes, and shows the timeout toast.
     */
    private boolean networkErrorOccurred = false;

    private String newName;
    private String extension;
    private Activity activity;
    private ActionToStack currentFolder;

    private CloudItem item;

    /**
     * @param activity  our activity
     * @param newName   dst file name
     * @param extension dst file extension
     * @param item      CloudItem to be renamed
     */
    public RenameTask(Activity activity, String newName, String extension, CloudItem item) {
        this.activity = activity;
        // Captured at construction, so a later change of the current action does not affect which
        // action this task updates.
        currentFolder = ActionStackManager.getInstance().getCurrentAction();
        this.fileId = item.getId();
        this.extension = extension;
        this.newName = newName;
        this.item = item;
    }

    @Override
    protected void onPreExecute() {
        if (activity != null) {
            PopupManager.getInstance().showPopupWithArgs((BaseActivity) activity, PopupManager.PopupType.LOADING, true, false, new String[]{activity.getResources().getString(R.string.rename_loading_message), ""});
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        try {
            FileDto file = CacheManager.getInstance().getFileById(fileId);
            if (item == null) {
                logger.error("doInBackground", "File ID " + fileId + " does not exists");
                return false;
            }

            if (item instanceof FileDto) {
                // Only files get the extension: "report" with extension "pdf" becomes
                // "report.pdf", while a null or empty extension leaves the name unchanged. Folders
                // keep the name as given.
                newName += (extension != null && !"".equals(extension) ? "." + extension : "");
            }

            RenameElementMediation renameElementMediation = new RenameElementMediation();
            renameElementMediation.setParameter(ItemLookupParams.id, item.getExternalId());
            renameElementMediation.setParameter(ItemLookupParams.name, newName);
            renameElementMediation.setParameter(ItemLookupParams.type, item instanceof FileDto ? "FILE" : "FOLDER");
            // The Tag returned by the request supplies the name written to the cache. newName
            // itself is never stored locally.
            Tag tag = (Tag) renameElementMediation.abortHttpRequest();
            if (item instanceof FileDto) {
                // The cache is updated only if renameFile reports success. Either way the method
                // returns true, because no exception was thrown.
                if (CacheManager.getInstance().renameFile(fileId, tag.getValue())) {
                    file = CacheManager.getInstance().getFileById(fileId);
                    FileDto metaFile = null;
                    // A failed information request is logged and swallowed, and the rename still
                    // counts as successful.
                    try {
                        GetFileInformationRequest mediation = new GetFileInformationRequest();
                        mediation.setParameter(IdParams.id, file.getExternalId());
                        metaFile = (FileDto) mediation.abortHttpRequest();
                    } catch (MediationBaseException e) {
                        logger.error("", "", e);
                    }
                    if (metaFile != null) {
                        // Update file lastmodif to update the meta file
                        CacheManager.getInstance().setFileSize(fileId, metaFile.lastModif);
                        file = CacheManager.getInstance().getFileById(fileId);
                        // currentFolder is null when there was no current action, and then only
                        // the cache holds the change.
                        if (file != null && currentFolder != null) {
                            // Update item in navigation stack to show changes
                            currentFolder.updateItem((CloudItem) file);
                        }
                    } else {
                        logger.error("onPostExecute", "Can't launch LSFile so can't update last update date for meta file");
                    }
                }
            } else {
                // Folders get no extra information request; the cached folder is passed to the
                // navigation action as it is.
                if (CacheManager.getInstance().renameFolder(fileId, tag.getValue())) {
                    FolderDto folder = CacheManager.getInstance().findFolder(fileId);
                    if (folder != null && currentFolder != null) {
                        currentFolder.updateItem(folder);
                    }
                }
            }
            return true;
        } catch (MediationException e) {
            logger.error("doInBackground", "Error while renaming : " + e, e);

            // Any other error code leaves both flags false, so the generic rename error toast is
            // shown.
            if (e.getErrorType() == MediationException.MediationErrorCode.RENAME_FOLDER_ALREADY_EXIST) {
                folderAlreadyExists = true;
            } else if (e.getErrorType() == MediationException.MediationErrorCode.IO_EXCEPTION || e.getErrorType() == MediationException.MediationErrorCode.READ_TIMEOUT) {
                networkErrorOccurred = true;
            }
        } catch (Exception e) {
            logger.error("", "", e);
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        showRenameResult(success);
    }

    /**
     * Runs on the main thread after doInBackground has set the flags. It closes the loading popup,
     * then picks one toast on failure or broadcasts FILE_RENAMED on success.
     */
    protected void showRenameResult(Boolean success) {
        if (activity != null) {
            PopupManager.getInstance().closePopup((BaseActivity) activity, PopupManager.PopupType.LOADING);
        }
        if (!success) {
            if (folderAlreadyExists) {
                CloudUtils.showToastMessage(MyCo.getAppContext().getString(R.string.renameFolderAlreadyExistError), Toast.LENGTH_LONG);
            } else if (networkErrorOccurred) {
                CloudUtils.showToastMessage(MyCo.getAppContext().getString(R.string.renameFileTimeout), Toast.LENGTH_LONG);
            } else {
                CloudUtils.showToastMessage(MyCo.getAppContext().getString(R.string.renameFileError), Toast.LENGTH_LONG);
            }
        } else {
            // The payload carries the captured navigation action, not the renamed item.
            TopicBroadcaster.getInstance().broadcastMessage(new TopicMessage("notification", new TopicPayload(currentFolder, EventType.FILE_RENAMED)));
        }
    }
}
