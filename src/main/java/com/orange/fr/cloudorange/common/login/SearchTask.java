/*
 * Runs a keyword search against the server in the background, merges folder and file hits, updates
 * the local cache and records the outcome on the action stack. doInBackground settles the keyword
 * and offset as a new search, a restart or a resume of the current search action. It then calls
 * searchPage once for folders, unpaged, and once for files, paged, and syncCache writes the merged
 * result to the cache. onPostExecute pushes a new search action or appends to the current one,
 * shows a toast on failure and broadcasts a finished notification. cancelSearch stops the task and
 * aborts the request in flight.
 */
package com.orange.fr.cloudorange.common.login;

import android.os.AsyncTask;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.h.exception.MediationBaseException;
import com.orange.fr.cloudorange.common.h.param.FileSearchParams;
import com.orange.fr.cloudorange.common.api.request.SearchMediation;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dao.FolderDao;
import com.orange.fr.cloudorange.common.database.FileDao;
import com.orange.fr.cloudorange.common.database.FolderInfoDao;
import com.orange.fr.cloudorange.common.dto.ActionToStack;
import com.orange.fr.cloudorange.common.dto.CloudItem;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.dto.SearchDto;
import com.orange.fr.cloudorange.common.model.EventType;
import com.orange.fr.cloudorange.common.model.NodeKind;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.services.cacheUpdater.path.PathUpdater;
import com.orange.fr.cloudorange.common.services.manager.CacheUpdaterServiceManager;
import com.orange.fr.cloudorange.common.support.ActionStackManager;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lance une requête de recherche asynchrone
 */
public class SearchTask extends AsyncTask<String, Void, SearchDto> {

    private static final AppLogger logger = AppLogger.forClass(SearchTask.class);
    private Universe searchContext;
    /**
     * Page size for file results, parsed from a string resource in the constructor; a non-numeric
     * resource makes the constructor throw.
     */
    private int paginationSize;

    /**
     * Offset of the file page being fetched; it is non-zero only when a search action is resumed.
     */
    private int currentOffset;
    /**
     * True when results should be appended to the existing search action instead of pushed as a
     * new one.
     */
    private boolean isContinuing = false;
    private NodeKind selectionType;
    private String folderId;
    private String keyword;
    /**
     * Action on top when the background work started; onPostExecute applies results only if the
     * current action still has the same id.
     */
    private ActionToStack ligneDePaillette;
    private boolean ignorePagination = false;
    private boolean notifyOnFinish = true;
    private boolean updateCacheEnabled = true;
    /**
     * Makes the stack-based branch of doInBackground continue from the action's item count instead
     * of restarting at 0.
     */
    private boolean resumeSearch = false;
    /**
     * Last request built by searchPage, kept so cancelSearch can abort it.
     */
    private SearchMediation currentRequest = null;
    private int fileTotal = 0;
    private int folderTotal = 0;
    /**
     * Whether a search action was on top before this run; captured in onPreExecute and sent with
     * the finished notification.
     */
    private Boolean wasSearchMode = false;

    private SearchOrigin origin;

    public SearchTask (Universe universe, String currentFolderId, NodeKind nodeKind, SearchTask.SearchOrigin origin) {
        searchContext = universe;
        paginationSize = Integer.parseInt(MyCo.getAppContext().getString(R.string.paginationSize));
        selectionType = nodeKind;
        folderId = currentFolderId;
        this.origin = origin;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        ActionToStack currentAction = ActionStackManager.getInstance().getCurrentAction();
        wasSearchMode = currentAction != null && currentAction.getType() == ActionToStack.ActionType.SEARCH;
    }

    /**
     * Builds and sends one request for the given kind and returns null when the current folder is
     * not in the cache or the request throws; hits are sorted by score, descending. A pagination
     * of 0, or ignorePagination, omits the limit. So the folder call (0, 0) sends no limit, while
     * a file call with offset 40 and size 20 asks for 20 items starting at 40.
     */
    private SearchDto searchPage(NodeKind nodeKind, int offset, int pagination) {

        SearchDto searchDto = null;
        logger.debug("doLaunchSearch", "Launch search (cacheSelectionType=" + nodeKind + ", offset=" + offset + ", limit=" + pagination + ", doIgnorePagination=" + getIgnorePagination() + ")" );

        String type = null;
        FolderDto folder = CacheManager.getInstance().findFolder(folderId);
        if (folder == null) {
            logger.error("doInBackground", "Folder ID " + folderId + " does not exists");
        }
        else {
            // Any other kind, such as Both, sends no type parameter.
            if (nodeKind == NodeKind.File) {
                type = "FILE";
            }
            else if (nodeKind == NodeKind.Folder) {
                type = "FOLDER";
            }

            try {
                currentRequest = new SearchMediation();
                currentRequest.setParameter(FileSearchParams.keyword, keyword);
                currentRequest.setParameter(FileSearchParams.origin, origin.name());
                currentRequest.setParameter(FileSearchParams.folderId, folder.getExternalId());
                currentRequest.setParameter(FileSearchParams.offset, String.valueOf(offset));
                if (pagination != 0 && !getIgnorePagination()) {
                    currentRequest.setParameter(FileSearchParams.limit, String.valueOf(pagination));
                }
                if (type != null) {
                    currentRequest.setParameter(FileSearchParams.type, type);
                }
                // The universe filter is added only when the universe has a storage tag.
                if (searchContext.storageTag != null) {
                    currentRequest.setParameter(FileSearchParams.fileUniverse, searchContext.storageTag);
                }
                currentRequest.setParameter(FileSearchParams.sortField, "score");
                currentRequest.setParameter(FileSearchParams.sortOrder, "DESC");
                searchDto = currentRequest.validateRequiredParameters();
            }
            catch (MediationBaseException e) {
                logger.error("", "", e);
            }
        }
        return searchDto;
    }

    @Override
    protected SearchDto doInBackground(String... params) {

        SearchDto folderFoundDto = null;
        SearchDto fileFoundDto = null;
        ligneDePaillette = ActionStackManager.getInstance().getCurrentAction();

        // A single argument starts a new search for that keyword at offset 0 and first clears the
        // cache updater's connection.
        if (params.length == 1) {
            CacheUpdaterServiceManager.getInstance().clearConnection();
            keyword = params[0];
            currentOffset = 0;
            isContinuing = false;
        }
        else if (keyword != null) {
            // A keyword already held is searched again from offset 0.
            CacheUpdaterServiceManager.getInstance().clearConnection();
            currentOffset = 0;
            isContinuing = false;
        }
        else if (ligneDePaillette != null && ligneDePaillette.getType() == ActionToStack.ActionType.SEARCH){
            // With no argument and a search action on top, the keyword comes from that action.
            // Resuming uses its item count as the offset: 40 items already listed means the next
            // file page starts at 40. If none of the three branches applies, keyword stays null.
            if (resumeSearch) {
                currentOffset = ligneDePaillette.getItemCount();
                isContinuing = true;
            }
            else {
                currentOffset = 0;
                isContinuing = false;
            }
            keyword = ligneDePaillette.getRequest();
        }

        // Folder hits are always fetched in one unpaged call from offset 0, so resuming pages
        // through files only.
        if (selectionType == NodeKind.Both || selectionType == NodeKind.Folder) {
            folderFoundDto = searchPage(NodeKind.Folder, 0, 0);
            if (folderFoundDto != null)
                folderTotal = folderFoundDto.getTotalNumberOfSearchElements();
        }

        if (selectionType == NodeKind.Both || selectionType == NodeKind.File) {
            fileFoundDto = searchPage(NodeKind.File, currentOffset, paginationSize);
            if (fileFoundDto != null) {
                fileTotal = fileFoundDto.getTotalNumberOfSearchElements();
            }
        }

        // With both kinds, file hits are appended into the folder result; with one kind, that
        // call's result is used as is.
        final SearchDto searchDto;
        if (folderFoundDto != null) {
            folderFoundDto.append(fileFoundDto);
            searchDto = folderFoundDto;
        }
        else {
            searchDto = fileFoundDto;
        }

        // The cache is written here, on the background thread, before onPostExecute touches the
        // action stack.
        if (searchDto != null) {
            syncCache(searchDto);
        }

        return searchDto;
    }


    @Override
    protected void onPostExecute(SearchDto result) {
        if (result != null) {
            if (updateCacheEnabled) {
                // If another action is on top now, results stay in the cache only and the stack is
                // left unchanged.
                ActionToStack currentAction = ActionStackManager.getInstance().getCurrentAction();
                // test if we're continuing the same action
                if (currentAction != null && ActionToStack.isSameId(currentAction, ligneDePaillette)) {

                    if (result != null) {

                        List<FolderDto> folders = result.getFolders();
                        ArrayList<FileDto> files = result.getFiles();

                        // A resumed search adds the new page to the current action; otherwise a
                        // new search action is pushed with this run's totals.
                        if (isContinuing) {
                            currentAction.addItems(folders, files);
                        }
                        else {
                            ActionStackManager.getInstance().pushSearch(folders, files, folderId, keyword, fileTotal, folderTotal);
                        }
                    }
                }
            }
        }
        else {
            // A null result covers both a missing folder and a failed request.
            CloudUtils.showToastResource(R.string.anErrorHasOccuredUntilSearch, Toast.LENGTH_SHORT);
        }


        // Sent after failures too, with the action on top at this point and the search-mode flag
        // captured before the run.
        if (notifyOnFinish) {
            TopicMessage message = new TopicMessage("notification", new TopicPayload(ActionStackManager.getInstance().getCurrentAction(), EventType.SEARCH_TASK_FINISHED, wasSearchMode));
            TopicBroadcaster.getInstance().broadcastMessage(message);
        }
    }

    /**
     * Sorts each hit into add or update for PathUpdater: code 2, logged as ACTION_ADD, when it is
     * not stored yet, and code 4, logged as ACTION_UPDATE, when it is. The same map then drives
     * the cache content update and the thumbnail download.
     */
    private void syncCache(SearchDto result) {
        ConcurrentHashMap<CloudItem, Integer> nodesToAction = new ConcurrentHashMap<CloudItem, Integer>();

        logger.info("updateCache", "Update cache from search (" + result.getFiles().size() + " files, " + result.getFolders().size() + " folders)");
        int action;
        FileDao fileDao = FileDao.getInstance();
        FolderInfoDao folderInfoDao = FolderInfoDao.getInstance();
        FolderDao folderDao;

        for (FileDto fileDto : result.getFiles()) {
            com.orange.fr.cloudorange.common.dao.FileDao dbFileDto = fileDao.getFileById(fileDto.getId());

            if (dbFileDto == null) {
                logger.debug("updateCache", "File (" + fileDto + ") does not exists, action is ACTION_ADD");
                action = 2;
                nodesToAction.put(fileDto, action);
            }
            else {
                logger.debug("updateCache", "File (" + fileDto + ") already exists (" + dbFileDto + "), action is ACTION_UPDATE");
                action = 4;

                nodesToAction.put(fileDto, action);

                // Local-only state (thumbnail, offline flag, transfer status and failure cause) is
                // copied from the stored file so the server copy keeps it.
                fileDto.setLocalThumb(dbFileDto.getLocalThumb());
                fileDto.setOffline(dbFileDto.isOfflineMode());
                fileDto.setOfflineStatus(dbFileDto.getOfflineTransferStatus());
                fileDto.setOfflineStatusReason(dbFileDto.getOfflineTransferFailureCause());
            }
        }

        for (FolderDto folderDto : result.getFolders()) {
            // Special folders are matched by id first; other folders are matched by external id in
            // the folder info table.
            folderDao = CacheManager.getInstance().findSpecialFolder(folderDto.getId());

            if (folderDao == null) {
                logger.trace("updateCache", "Folder '" + folderDto.getId() + "' is not a special folder, search it by external ID");
                folderDao = folderInfoDao.findByExternalId(folderDto.getExternalId());
                if (folderDao != null) {
                    logger.trace("updateCache", "Folder '" + folderDto.getId() + "' found : " + folderDao);
                }
            }
            else {
                logger.trace("updateCache", "Folder '" + folderDto.getId() + "' is a special folder : " + folderDao);
                // A special folder takes its local name, flags and id in place of the server's
                // values.
                folderDto.setName(folderDao.getName());
                folderDto.flags = folderDao.getFlags();
                folderDto.setId(folderDao.getId());
            }

            if (folderDao == null) {
                logger.debug("updateCache", "Folder (" + folderDto + ") does not exists, action is ACTION_ADD");
                action = 2;
                nodesToAction.put(folderDto, action);
            }
            else {
                logger.debug("updateCache", "Folder (" + folderDto + ") already exists (" + folderDao + "), action is ACTION_UPDATE");
                action = 4;
                nodesToAction.put(folderDto, action);
            }
        }

        logger.info("updateCache", "Update cache content ...");
        PathUpdater.getInstance().updateCacheContent(nodesToAction, searchContext, searchContext);

        logger.info("updateCache", "Download thumbnails ...");
        PathUpdater.getInstance().downloadThumbnails(nodesToAction);
    }

    public boolean hasOffset() {
        // True only after a resumed run fetched a page past the first.
        return currentOffset != 0;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        logger.info("onCancelled", "Current search is cancelled");
    }

    public void cancelSearch(boolean cancelledByUser) {
        logger.info("cancel", "Cancel current search");
        // cancel(true) may interrupt the background thread, and aborting the request stops the
        // network call it is waiting on.
        cancel(true);
        if (currentRequest != null) {
            logger.debug("cancel", "Cancel search request");
            currentRequest.abort();
        }


        // Only user cancellations are broadcast; AsyncTask skips onPostExecute for a cancelled
        // task, so no finished message follows.
        if (cancelledByUser) {
            TopicMessage message = new TopicMessage("notification", new TopicPayload(ActionStackManager.getInstance().getCurrentAction(), EventType.SEARCH_TASK_CANCELLED));
            TopicBroadcaster.getInstance().broadcastMessage(message);
        }
    }

    /**
     * When true, searchPage never sends a limit, so file results come unpaged.
     */
    public boolean getIgnorePagination() {
        return ignorePagination;
    }

    public void setIgnorePagination(boolean ignorePagination) {
        this.ignorePagination = ignorePagination;
    }

    public void setNotifyOnFinish(boolean notifyOnFinish) {
        this.notifyOnFinish = notifyOnFinish;
    }

    public void setUpdateCacheEnabled(boolean updateCacheEnabled) {
        this.updateCacheEnabled = updateCacheEnabled;
    }

    public void setResumeSearch(boolean resume) {
        this.resumeSearch = resume;
    }

    /**
     * Sent by name as the origin request parameter.
     */
    public enum SearchOrigin {
        all,
        cloud,
        hub
    }
}
