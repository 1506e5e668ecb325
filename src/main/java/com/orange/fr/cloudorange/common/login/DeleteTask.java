/*
 * Deletes cloud items on the server in a background task, then mirrors the deletion in the local
 * cache, the action stack and any open search results. onPreExecute captures the current action
 * and its file and folder cursors, and cancels the task when there is no current action.
 * doInBackground builds the request through the overridable buildRequest, sends it, maps the
 * returned ids back to cached items and, for a search, filters the captured cursors. onPostExecute
 * hands the item list to handleResult, which purges the cache, clears the selection, updates the
 * current action and broadcasts DELETE_TASK_FINISHED. A null result only shows an error toast.
 */
package com.orange.fr.cloudorange.common.login;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.h.exception.MediationBaseException;
import com.orange.fr.cloudorange.common.h.exception.MediationParameterException;
import com.orange.fr.cloudorange.common.h.param.ContentDeleteParams;
import com.orange.fr.cloudorange.common.api.request.DeleteContentsRequest;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dto.ActionToStack;
import com.orange.fr.cloudorange.common.dto.CloudItem;
import com.orange.fr.cloudorange.common.dto.DeleteContentDto;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.model.EventType;
import com.orange.fr.cloudorange.common.model.ItemType;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.providers.CacheProvider;
import com.orange.fr.cloudorange.common.support.ActionStackManager;
import com.orange.fr.cloudorange.common.support.SelectionManager;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class DeleteTask extends AsyncTask<Void, Void, List<CloudItem>> {

    private static final AppLogger logger = AppLogger.forClass(DeleteTask.class);

    private Activity activity  = null;

    private Dialog progressDialog = null;

    /**
     * Sent to the server as the definitively parameter, as the string "true" or "false".
     */
    private boolean isDefinitive = false;

    /**
     * In item mode, the explicit items to delete. handleResult replaces it with the items that
     * were actually deleted.
     */
    private List<CloudItem> items = null;

    /**
     * In folder mode, the items to keep. It may be null.
     */
    private List<CloudItem> excludeItems = null;

    /**
     * Local ids of the deleted items, collected in doInBackground and used to filter the search
     * cursors. The TreeSet keeps each id once.
     */
    private TreeSet<String> deletedIds = null;

    /**
     * Filled from excludeItems in doInBackground. Only the folder-mode constructor creates it, and
     * only that constructor can pass exclusions.
     */
    private TreeSet<String> excludedIds = null;

    /**
     * Snapshot of the current action's cursors, taken in onPreExecute on the UI thread before the
     * background work starts.
     */
    protected Cursor fileCursor;

    protected Cursor folderCursor;

    protected ActionToStack searchState;

    /**
     * Built only when the captured action is a search. In every other case they stay null.
     */
    private Cursor fileResultCursor;
    private Cursor folderResultCursor;

    /**
     * When non-null, the task deletes the content of this folder (or of the flat view) instead of
     * the items list.
     */
    protected String folderId = null;

    /**
     * Its storageTag, when set, limits the request to that universe. It must be non-null, because
     * buildRequest reads it unconditionally.
     */
    protected Universe searchFilter;

    /**
     * Folder mode: everything under folderId is deleted except excludeItems.
     */
    public DeleteTask(Activity activity, String folderId, List<CloudItem> excludeItems, boolean isDefinitive, Universe searchFilter){
        this.activity = activity;
        this.deletedIds = new TreeSet<String>();
        this.excludedIds = new TreeSet<String>();
        this.isDefinitive = isDefinitive;
        this.searchFilter = searchFilter;
        this.folderId = folderId;
        this.excludeItems = excludeItems;
    }

    /**
     * Item mode: deletes exactly the given items. folderId is forced to null so that buildRequest
     * walks the list, so items must be non-null.
     */
    public DeleteTask(Activity activity,  ArrayList<CloudItem> items, boolean isDefinitive, Universe searchFilter){
        this.items = items;
        this.activity = activity;
        this.deletedIds = new TreeSet<String>();
        this.isDefinitive = isDefinitive;
        this.searchFilter = searchFilter;
        this.folderId = null;
        this.excludeItems = null;
    }

    private Dialog createLoadingDialog() {
        LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.showMessage(MyCo.getAppContext().getString(R.string.login_loading_message));
        return loadingDialog;
    }

    @Override
    protected void onPreExecute() {
        searchState =ActionStackManager.getInstance().getCurrentAction();
        // Without a current action there are no cursors to update, so the task is cancelled before
        // doInBackground runs. The toast is the only feedback.
        if (searchState == null){
            CloudUtils.showToastMessage(MyCo.getAppContext().getString(R.string.deleteError), Toast.LENGTH_LONG);
            this.cancel(true);
        }else {
            fileCursor = searchState.getFileCursor();
            folderCursor = searchState.getFolderCursor();
            // The dialog needs an activity. handleResult dismisses it whatever the outcome.
            if (activity != null) {
                this.progressDialog = createLoadingDialog();
                this.progressDialog.show();
            }
        }
    }

    @Override
    protected List<CloudItem> doInBackground(Void... v) {
        List<CloudItem> res = new ArrayList<CloudItem>();
        // A task cancelled in onPreExecute returns an empty list here. A cancelled AsyncTask then
        // calls onCancelled rather than onPostExecute.
        if (!this.isCancelled()) {
            try {
                DeleteContentsRequest request = buildRequest();
                // The base buildRequest never returns null. An override that does makes the task
                // skip the call and yield an empty list.
                if (request != null){
                    List<String> excludedItemIds = new ArrayList<String>();
                    if (excludeItems != null) {
                        // Each exclusion adds its local id to excludedIds and its external id to
                        // the request, because the server is addressed by external ids.
                        for (int i = 0; i < excludeItems.size(); i++) {
                            excludedIds.add(excludeItems.get(i).getId());
                            excludedItemIds.add(excludeItems.get(i).getExternalId());
                        }
                    }
                    // The exclusion parameter is sent only when at least one id exists.
                    if (excludedItemIds.size() > 0) {
                        request.setListParameter(ContentDeleteParams.contentIdsToExclude, excludedItemIds);
                    }
                    request.setParameter(ContentDeleteParams.definitively, String.valueOf(this.isDefinitive));
                    // Blocking server call on the background thread. The response is cast to
                    // DeleteContentDto.
                    DeleteContentDto resp = (DeleteContentDto) request.abortHttpRequest();

                    // Log the ids that could not be deleted
                    if (resp.getItemIds().size() > 0) {
                        StringBuffer errors = new StringBuffer();
                        Iterator<String> errorListIterator = resp.getItemIds().iterator();
                        while (errorListIterator.hasNext()) {
                            String currentId = errorListIterator.next();
                            errors.append("'" + currentId + "',");
                        }
                        // Example: failed ids a and b are logged as "Error on delete content for
                        // id ['a','b',]".
                        logger.error("doInBackground", "Error on delete content for id [" + errors.toString() + "]");
                    }

                    // The skipped ids are treated as the external ids that were actually deleted.
                    List<String> deletedItemIds = resp.getSkippedIds();
                    if (deletedItemIds != null) {
                        CloudItem currentItem;
                        for (String currentId : deletedItemIds) {
                            // External ids ending in "/" are looked up as folders and others as
                            // files, e.g. "/docs/" is a folder and "/docs/x.txt" is a file. Ids
                            // missing from the cache are dropped, so res holds only cached items.
                            currentItem = (currentId.endsWith("/")) ? CacheManager.getInstance().findFolderByExternalId(currentId) : CacheManager.getInstance().getFileByExternalId(currentId);
                            if (currentItem != null) {
                                deletedIds.add(currentItem.getId());
                                res.add(currentItem);
                            }
                        }
                    }
                    // Only a search needs filtered cursors. The deleted rows are removed from the
                    // snapshots so handleResult can refresh the results without running the search
                    // again.
                    if (searchState.getType()== ActionToStack.ActionType.SEARCH){
                        fileResultCursor = CacheProvider.filterCursor(fileCursor, deletedIds);
                        folderResultCursor = CacheProvider.filterCursor(folderCursor,deletedIds);
                    }
                }
            } catch (MediationBaseException e) {
                logger.error("", "", e);
                return null;
            }
        }
        return res;
    }


    protected DeleteContentsRequest buildRequest() throws MediationParameterException {
        DeleteContentsRequest request = new DeleteContentsRequest();
        List<String> contentIds= new ArrayList<String>();
        if (folderId!= null){
            if (folderId.equals("FLAT_VIEW")) {
                // flat view
                contentIds.add("/**");
            } else if (folderId != null && !folderId.endsWith("/")) {
                contentIds.add(folderId + "/*");
            } else {
                contentIds.add(folderId + "*");
            }
        }else{
            for (int i = 0; i < items.size(); i++ ) {
                contentIds.add(items.get(i).getExternalId());
            }
        }
        request.setListParameter(ContentDeleteParams.contentIds, contentIds);
        if (searchFilter.storageTag != null) {
            request.setParameter(ContentDeleteParams.universe, searchFilter.storageTag);
        }
        return request;
    }

    /**
     * Anything that is not a FileDto is counted as a folder.
     */
    private ItemType typeOf(CloudItem item){
        if (item instanceof FileDto) {
            return ItemType.File;
        }else {
            return ItemType.Folder;
        }
    }

    /**
     * Runs on the UI thread with the doInBackground result. A non-null list, even an empty one,
     * counts as success.
     */
    protected void handleResult(List<CloudItem> result) {
        if (result != null){
            items = result;
            int nbFiles = 0;
            int nbFolders = 0;
            if (items != null && items.size() > 0) {
                CloudItem item;
                // Remove deleted items from cache
                Iterator<CloudItem> itemIt = items.iterator();
                while (itemIt.hasNext()) {
                    item = itemIt.next();
                    if (item != null) {
                        // Folders are removed both from the cache metadata and from the action
                        // stack. Files are removed through the cache together with the search
                        // filter.
                        if (typeOf(item) == ItemType.Folder) {
                            nbFolders++;
                            CacheManager.getInstance().deleteFolderMeta(item.getId());
                            ActionStackManager.getInstance().deleteFolder(item.getId());
                        } else {
                            nbFiles++;
                            CacheManager.getInstance().deleteFile(item.getId(), searchFilter);
                        }
                    }
                }
            }
            // Deselect all items
            SelectionManager.getInstance().deselectAll(items);

            // The current action is read again here rather than taken from searchState.
            ActionToStack current = ActionStackManager.getInstance().getCurrentAction();
            // In a search, the result list is rebuilt from the filtered cursors and the totals
            // drop by the counted deletions, e.g. 10 files found with 3 deleted leaves 7. In any
            // other view the current action is disabled.
            if (current.getType() == ActionToStack.ActionType.SEARCH) {
                current.setFilesFromCursor(fileResultCursor);
                current.setFoldersFromCursor(folderResultCursor);
                current.setTotalFilesSearch(current.getTotalFilesSearch() - nbFiles);
                current.setTotalFoldersSearch(current.getTotalFoldersSearch() - nbFolders);
            } else {
                current.setEnabled(false);
            }
            // Inform listeners that the task is finished
            TopicBroadcaster.getInstance().broadcastMessage(new TopicMessage("notification", new TopicPayload(current, EventType.DELETE_TASK_FINISHED)));
        }else{
            CloudUtils.showToastMessage(MyCo.getAppContext().getString(R.string.errorDelete), Toast.LENGTH_LONG);
        }

        // The dialog is dismissed on both success and failure. An exception during the dismiss is
        // logged, not rethrown.
        try {
            // Close the progress dialog
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }
        } catch (Exception exception) {
            logger.error("onPostExecute", "Error during the dialog dismiss after a Delete");
            logger.error("", "", exception);
        }
    }

    @Override
    protected void onPostExecute(List<CloudItem>  result){
        handleResult(result);


    }

}
