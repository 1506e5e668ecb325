/*
 * Creates a folder under a parent in the background by sending a mediation CreateFolderRequest,
 * with a loading popup shown meanwhile. On success it asks CacheUpdaterServiceManager to download
 * the parent folder again. createFolder first looks the parent up in the local folder table, then
 * sends the parent's external id with the new name. Every failure shows a toast or is logged, and
 * returns false. onPostExecute only closes the popup before passing the result on.
 */
package com.orange.fr.cloudorange.common.login;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.support.ActionStackManager;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dao.FolderDao;
import com.orange.fr.cloudorange.common.database.FolderInfoDao;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.dto.DownloadFolderDto;
import com.orange.fr.cloudorange.common.model.ViewMode;
import com.orange.fr.cloudorange.common.services.manager.CacheUpdaterServiceManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.api.request.CreateFolderRequest;
import com.orange.fr.cloudorange.common.h.param.NameOrIdParams;
import com.orange.fr.cloudorange.common.h.exception.MediationException;
import com.orange.fr.cloudorange.common.h.exception.MediationBaseException;

public class CreateFolderTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Logger
     */
    private static final AppLogger logger = AppLogger.forClass(CreateFolderTask.class);

    /**
     * May be null, in which case the popup is neither shown nor closed. When non-null it is cast
     * to BaseActivity.
     */
    private Activity activity;

    /**
     * Local id of the parent folder. The server request uses the parent's external id instead.
     */
    private String folderId;
    private String name;
    private Universe universe;

    public CreateFolderTask(Activity activity, String folderId, String name, Universe universe) {
        this.activity = activity;
        this.folderId = folderId;
        this.name = name;
        this.universe = universe;
    }

    /**
     * First, show loading
     */
    protected void onPreExecute() {
        if (activity != null) {
            PopupManager.getInstance().showPopupForObject(((BaseActivity) activity), null, PopupManager.PopupType.LOADING, false, true, new String[] {
                MyCo.getAppContext().getString(R.string.loadingWithoutDot)
            });
        }

        super.onPreExecute();
    }

    protected Boolean doInBackground(Void... arg0) {
        boolean result = createFolder(folderId, name);

        if (result) {
            FolderDto rootFolderDto = CacheManager.getInstance().getRootFolder(universe);
            // With no cached root the root id is empty, so folderId matches it only if folderId is
            // itself empty.
            String rootId = rootFolderDto != null ? rootFolderDto.getId() : "";

            // The second clause reduces to folderId equal to rootId. Example: in another universe
            // with folderId "abc" and root "abc" this gives true, while folderId "x" gives false.
            // Every MY_DISK folder gives true.
            boolean selectFoldersOnly = universe == Universe.MY_DISK ||
                (universe != Universe.MY_DISK && folderId.equals(rootId));

            // Targets the parent folderId, the folder that now holds the new one, not the new
            // folder itself.
            DownloadFolderDto dto = new DownloadFolderDto(folderId, true,
                ActionStackManager.getInstance().getCurrentAction(), ViewMode.LIST_FOLDER, false, universe);
            dto.setSelectFoldersOnly(selectFoldersOnly);

            // Launch folder download with these parameters
            CacheUpdaterServiceManager.getInstance().downloadFolder(dto);
        }

        return result;
    }

    /**
     * Hide the loading popup
     */
    protected void onPostExecute(Boolean result) {
        if (activity != null) {
            PopupManager.getInstance().closePopup(((BaseActivity) activity), PopupManager.PopupType.LOADING);
        }

        super.onPostExecute(result);
    }

    /**
     * Create the given folder in the specified parent.
     * 
     * @param parentFolderId the folder where create the new one
     * @param name the name of the new folder
     * @return true on success
     */
    private boolean createFolder(String parentFolderId, String name) {
        boolean result = false;
        Context context = MyCo.getAppContext();

        // Verify if folder exists
        FolderDao parentFolder = new FolderInfoDao().findById(parentFolderId);

        if (parentFolder == null) {
            logger.error("createFolder", "Folder ID " + parentFolderId + " does not exists");
        } else {
            logger.info("createFolder", "Create folder in folder " + parentFolder);

            try {
                CreateFolderRequest request = new CreateFolderRequest();
                request.setParameter(NameOrIdParams.id, parentFolder.getExternalId());
                request.setParameter(NameOrIdParams.name, name);
                request.execute();

                // Reached only when execute threw neither of the exceptions caught below.
                result = true;
            } catch (MediationException e) {
                // Error type 1031 gets the folder-already-exists toast; the method still returns
                // false.
                if (e.getErrorType().matches(1031)) {
                    // Folder already exists !
                    CloudUtils.showToastMessage(context.getString(R.string.folderAlreadyExist), Toast.LENGTH_LONG);
                } else {
                    logger.error("", "", e);
                    CloudUtils.showToastMessage(MyCo.getAppContext().getString(R.string.cantCreateFolder), Toast.LENGTH_LONG);
                }
            } catch (MediationBaseException e) {
                logger.error("", "", e);
                CloudUtils.showToastMessage(MyCo.getAppContext().getString(R.string.cantCreateFolder), Toast.LENGTH_LONG);
            }
        }

        return result;
    }
}
