package com.orange.fr.cloudorange.common.activities;

import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.views.ListViewSlider;

/**
 * A runnable for the case when a file was added in an existing folder in background by the application. <br/>
 *     <p>
 *         If the new file is added in the folder currently displayed in current tab, then reload the folder content
 *     so that the user sees the new file. If not, nothing is done.
 *     </p>
 */
class UploadNotifyRunnable implements Runnable {

    /**
     * the activity being processed
     */
    final UniversFragmentActivity activity;

    /**
     * the new file path
     */
    final String uploadedPath;

    /**
     * Create a new instance
     * @param activity the activity being processed
     * @param uploadedPath the new file path
     */
    UploadNotifyRunnable(UniversFragmentActivity activity, String uploadedPath) {
        this.activity = activity;
        this.uploadedPath = uploadedPath;
    }

    /**
     * Every failure in this decision is caught and logged below, so nothing propagates out of
     * run().
     */
    @Override
    public void run() {
        try {
            // Folder tabs are checked by folder ID, then by path. The flat view tab is handled
            // separately, and any other tab gets no refresh.
            if (activity.isTreeViewTab(activity.tabHost.getCurrentTabTag())) {
                //Get the current folder ID
                String currentFolderId = activity.getCurrentFolderId();

                //Get the uploaded folder
                FolderDto uploadedFolder = CacheManager.getInstance().findFolder(uploadedPath);

                //If uploaded to currently displayed folder => refresh is needed
                if (uploadedFolder != null && CloudUtils.equalsNullable(uploadedFolder.getId(), currentFolderId)) {
                    UniversFragmentActivity.LOG.debug("notify", "A file was uploaded/copied in current folder => refresh");

                    //Refresh by opening the folder again
                    activity.openFolder(uploadedFolder.getId(), true, ListViewSlider.SlideDirection.None);
                }
                //Else if uploaded folder is in current folder hierarchy, then also open the current folder again
                else {
                    // Reached when the uploaded path matches no cached folder, or matches a folder
                    // other than the displayed one.
                    FolderDto currentFolder = CacheManager.getInstance().getFolderById(currentFolderId);
                    // A current ID missing from the cache gives no path to compare against, so
                    // only an error is logged.
                    if (currentFolder != null) {
                        //Remove the trailing slash for ease of comparison
                        String currentFolderPath = CloudUtils.removeTrailingSlash(currentFolder.path);

                        // With its trailing slash removed, the path passes the prefix test below
                        // for files anywhere beneath the folder, e.g. "/Docs" matches
                        // "/Docs/a/b.txt". A null uploaded path never refreshes.
                        UniversFragmentActivity.LOG.info("The current folder path is " + currentFolderPath);
                        UniversFragmentActivity.LOG.info("The uploaded file has the path : " + uploadedPath);

                        //Check if the uploaded file is in a folder that is in the currently displayed hierarchy
                        if (uploadedPath != null && uploadedPath.startsWith(currentFolderPath)) {
                            //Retrieve the current folder again, to be sure to have the most up-to-date data
                            activity.openFolder(activity.getCurrentFolderId(), true, ListViewSlider.SlideDirection.None);
                        } else {
                            UniversFragmentActivity.LOG.debug("notify", "A file was uploaded/copied in other folder ('" + uploadedPath + "') => not refresh current ('" + currentFolderId + "')");
                        }
                    } else {
                        UniversFragmentActivity.LOG.error("notify", "The current ID refers to a non existing folder.");
                    }
                }
            } else if ("univers.flatView".equals(activity.tabHost.getCurrentTabTag())) {
                //If the current view is a flat view, simply refresh the file list
                UniversFragmentActivity.LOG.debug("notify", "A file was uploaded/copied in current view is flat view => refresh");
                // The flat view has no hierarchy to compare against, so any upload refreshes it.
                activity.openFolder(activity.getCurrentFolderId(), true, ListViewSlider.SlideDirection.None);
            }
        } catch (Exception e) {
            // The tag and message are empty; only the exception carries information.
            UniversFragmentActivity.LOG.error("", "", e);
        }
    }
}
