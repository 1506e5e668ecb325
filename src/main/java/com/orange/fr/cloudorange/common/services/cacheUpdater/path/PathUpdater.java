/*
 * Brings the locally cached metadata of one folder view in line with what the backend lists for
 * it. updatePath resolves the folder, asks getBackendContent for the backend items (which also
 * stores pagination counters), and loads the matching local files and folders for the view mode.
 * comparePaths turns both lists into a map from item to action bits, and updateCacheContent writes
 * those actions into the file, folder and pagination caches. Thumbnails may then be queued from
 * the same map. getBackendContent must run before updatePath reads the pagination record, because
 * the counters it saves decide whether missing items may be deleted.
 */
package com.orange.fr.cloudorange.common.services.cacheUpdater.path;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.h.exception.MediationBaseException;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.h.param.FileListParams;
import com.orange.fr.cloudorange.common.api.request.BrowseFolderMediation;
import com.orange.fr.cloudorange.common.dao.FileDao;
import com.orange.fr.cloudorange.common.dao.FolderDao;
import com.orange.fr.cloudorange.common.dao.FolderPaginationDao;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.database.FolderInfoDao;
import com.orange.fr.cloudorange.common.dto.CloudItem;
import com.orange.fr.cloudorange.common.dto.DownloadFolderDto;
import com.orange.fr.cloudorange.common.dto.DownloadThumbnailDto;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.BuildEnvironment;
import com.orange.fr.cloudorange.common.model.EventType;
import com.orange.fr.cloudorange.common.model.FileAttribute;
import com.orange.fr.cloudorange.common.model.FolderType;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.SortOrder;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.model.ViewMode;
import com.orange.fr.cloudorange.common.services.manager.CacheUpdaterServiceManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.DebugUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds three cache DAOs per instance and drives the browse, compare and apply sequence from
 * updatePath; the other public methods can also be called on their own with an action map built
 * elsewhere.
 */
public class PathUpdater {

    private static final AppLogger log = AppLogger.forClass(PathUpdater.class);

    // Action flags stored in the update map
    private static final int ACTION_DISPLAY = 1;
    /**
     * Flags are distinct powers of two, so one map value can carry several of them; comparePaths
     * sets this one only on backend items that had no local match, and it is never combined with
     * another bit.
     */
    private static final int ACTION_NEW = 2;
    /**
     * Can be combined with ACTION_REFRESH_FILE, e.g. 4 | 16 = 20; consumers test each bit with a
     * mask, so 20 & ACTION_UPDATE still equals ACTION_UPDATE.
     */
    private static final int ACTION_UPDATE = 4;
    /**
     * Set on local items that the backend no longer lists; updateCacheContent tests it only after
     * NEW and UPDATE, so it acts only when neither of those bits is present.
     */
    private static final int ACTION_DELETE = 8;
    /**
     * Added on top of DISPLAY or UPDATE when a file's orientation differs (e.g. 1 | 16 = 17);
     * updateCacheContent checks it separately after the other actions, so a value of 20 first
     * updates and then resets the file.
     */
    private static final int ACTION_REFRESH_FILE = 16;

    /**
     * Created lazily on the first getInstance call and returned unchanged after that; the
     * constructor is public, so other instances with their own DAOs can still be made.
     */
    private static PathUpdater instance = null;
    /**
     * Folder metadata store used for parent-child lookups, lookups by id or external id, and
     * folder writes.
     */
    private FolderInfoDao folderCache;
    /**
     * Fully qualified because the imported name FileDao refers to the row type in the dao package;
     * this is the database accessor that loads and saves those rows.
     */
    private com.orange.fr.cloudorange.common.database.FileDao fileCache;
    /**
     * Holds one pagination record per folder id and universe; getBackendContent reads and saves
     * it, updatePath reads it back to decide whether deletion is allowed.
     */
    private com.orange.fr.cloudorange.common.database.FolderPaginationDao paginationCache;

    /**
     * Each instance builds its own three DAOs, so state shared across calls lives in the stores
     * they reach, not in this object.
     */
    public PathUpdater() {
        folderCache = new FolderInfoDao();
        fileCache = new com.orange.fr.cloudorange.common.database.FileDao();
        paginationCache = new com.orange.fr.cloudorange.common.database.FolderPaginationDao();
    }

    /**
     * Returns the same instance on every call after the first; the check and the assignment are
     * not synchronized.
     */
    public static PathUpdater getInstance() {

        if (instance == null) {
            instance = new PathUpdater();
        }

        return instance;
    }

    /**
     * Returns true only when the backend listing was obtained and applied to the cache; it returns
     * false when the folder is unknown, when the backend browse throws, or when it returns null,
     * and error notifications go out in those cases only if the request asks for notifications.
     */
    public boolean updatePath(DownloadFolderDto aFolderDto) {

        // Stays false on every handled failure path and becomes true only after the cache update
        // and optional thumbnail queueing.
        boolean canLoadNext = false;
        // Placeholder; it is replaced by the map comparePaths returns once backend content is
        // available.
        ConcurrentHashMap<CloudItem, Integer> updateMap = new ConcurrentHashMap<CloudItem, Integer>();
        // Starts empty rather than null, so when the request selects folders only, comparePaths
        // still enters its file branch but has no local files to match or delete; foldersList, in
        // contrast, stays null outside the default mode, so comparePaths skips the folder branch
        // entirely.
        ArrayList<FileDto> filesList = new ArrayList<>();
        ArrayList<FolderDto> foldersList = null;
        String idFolder = aFolderDto.getIdFolder();

        // The last-upload view does not need a cached folder, so a null result fails the request
        // only in the other modes.
        FolderDto folder = CacheManager.getInstance().findFolder(idFolder);
        if (folder == null && aFolderDto.getSyncMode() != ViewMode.LAST_UPLOAD) {
            log.error("[updatePath] ID folder " + idFolder + " does not exists");
            if (aFolderDto.isSendNotifications()) {
                // The payload carries the original request so listeners can tell which action
                // failed.
                TopicBroadcaster.getInstance().broadcastMessage(new TopicMessage("notification", new TopicPayload(aFolderDto.getActionRequested(), EventType.UPDATE_PATH_ERROR, aFolderDto)));
            }
        } else {
            if (aFolderDto.getSyncMode() != ViewMode.LAST_UPLOAD) {
                // The request's folder id is replaced by the cached folder's id before
                // getBackendContent and the pagination lookups read it, while the local idFolder
                // keeps the value passed in and is used for the local file and folder queries
                // below.
                aFolderDto.setIdFolder(folder.getId());
            }

            // Clear pagination if requested
            if (aFolderDto.isResetPagination()) {
                log.debug("updatePath", "Reset pagination : universe=" + aFolderDto.getUniverse() + ", idFolder="
                        + aFolderDto.getIdFolder());
                // Pagination records for the whole universe are dropped; the flag is true only
                // when the folder id equals the literal "FLAT_VIEW".
                paginationCache.deleteByUniverse(aFolderDto.getUniverse(), aFolderDto.getIdFolder().equals("FLAT_VIEW"));
            }

            // Get file and folders list by mode
            Universe fsecureLocalType = aFolderDto.getUniverse();
            log.debug("[updatePath] SyncMode : " + aFolderDto.getSyncMode() + " / selectFoldersOnly : " + aFolderDto.isSelectFoldersOnly());
            ArrayList<CloudItem> backendContent;

            log.info("[updatePath] Browsing backend content...");
            try {
                // Any exception here, including a number format error from the pagination size
                // resource, ends the update with false; a null result is handled separately
                // further down.
                backendContent = getBackendContent(aFolderDto);
            } catch (Exception ex) {
                log.error("updatePath", "Error when getting backend content", ex);
                if (aFolderDto.isSendNotifications()) {
                    TopicBroadcaster.getInstance().broadcastMessage(new TopicMessage("notification", new TopicPayload(aFolderDto.getActionRequested(), EventType.UPDATE_PATH_ERROR, aFolderDto)));
                }
                return canLoadNext;
            }

            // Chooses which local items are compared with the backend list: recent or all files
            // for last upload, all files of the universe for the flat view, and the folder's files
            // plus child folders otherwise.
            switch (aFolderDto.getSyncMode()) {
                case LAST_UPLOAD:
                    // Both universes passed to updateCacheContent become MY_DISK for this view,
                    // because folderFSType is copied from this variable after the switch.
                    fsecureLocalType = Universe.MY_DISK;
                    // This is the same limit getBackendContent sends as the request limit for this
                    // view.
                    int lastContentCount = MyCo.getAppContext().getResources().getInteger(R.integer.lastContentCount);
                    // If the backend returned fewer items than lastContentCount, take all files in the requested order
                    if (backendContent != null && backendContent.size() < lastContentCount) {
                        String sortOrderQuery;
                        // Builds an SQL-style order clause from each sort column's fileColumn and
                        // the order's enum name, e.g. two columns with ASC and DESC give "<col1>
                        // ASC, <col2> DESC"; the columns array must not be empty and the order
                        // array must be at least as long as the columns array.
                        sortOrderQuery = aFolderDto.getFileSortColumns()[0].fileColumn + " " + aFolderDto.getFileSortOrder()[0].name();
                        for (int index = 1; index < aFolderDto.getFileSortColumns().length; index++) {
                            sortOrderQuery += ", " + aFolderDto.getFileSortColumns()[index].fileColumn + " " + aFolderDto.getFileSortOrder()[index].name();
                        }

                        // A response shorter than the limit means the backend sent all of its
                        // files, so every cached file is compared and cached files missing from
                        // the response can be deleted.
                        filesList = FileDto.fromElements(fileCache.getAllFilesOrdered(sortOrderQuery));
                    } else {
                        // When the response fills the limit, only the recent subset held locally
                        // is compared, so older cached files are left untouched.
                        filesList = FileDto.fromElements(fileCache.getRecentFiles());
                    }
                    break;
                case FLAT_VIEW:
                    // Same clause construction as above, with the same preconditions on the two
                    // sort arrays.
                    String sortOrderQuery = aFolderDto.getFileSortColumns()[0].fileColumn + " " + aFolderDto.getFileSortOrder()[0].name();

                    for (int index = 1; index < aFolderDto.getFileSortColumns().length; index++) {
                        sortOrderQuery += ", " + aFolderDto.getFileSortColumns()[index].fileColumn + " " + aFolderDto.getFileSortOrder()[index].name();
                    }

                    // Offset 0 loads the whole universe's files; no folders are loaded here, so
                    // foldersList stays null and comparePaths leaves cached folders unchanged.
                    filesList = FileDto.fromElements(fileCache.getFilesByUniverse(aFolderDto.getUniverse(), sortOrderQuery, 0));
                    break;
                default:
                    // In folders-only requests the file query is skipped, so filesList stays empty
                    // and no cached file can be deleted by this update.
                    if (!aFolderDto.isSelectFoldersOnly()) {
                        sortOrderQuery = aFolderDto.getFileSortColumns()[0].fileColumn + " " + aFolderDto.getFileSortOrder()[0].name();
                        for (int index = 1; index < aFolderDto.getFileSortColumns().length; index++) {
                            sortOrderQuery += ", " + aFolderDto.getFileSortColumns()[index].fileColumn + " " + aFolderDto.getFileSortOrder()[index].name();
                        }
                        // Uses the folder id as passed in and the request's universe, not the id
                        // resolved from the cache.
                        filesList = FileDto.fromElements(fileCache.searchFilesInFolder(idFolder, sortOrderQuery, fsecureLocalType, 0));
                        log.debug("[updatePath] Number of files for folder [" + idFolder + "] : " + filesList.size());
                    }

                    sortOrderQuery = aFolderDto.getFolderSortColumns()[0].folderColumn + " " + aFolderDto.getFolderSortOrder()[0].name();
                    for (int index = 1; index < aFolderDto.getFolderSortColumns().length; index++) {
                        sortOrderQuery += ", " + aFolderDto.getFolderSortColumns()[index].folderColumn + " " + aFolderDto.getFolderSortOrder()[index].name();
                    }
                    // The children of the folder become the local folder list, which makes
                    // comparePaths run its folder branch for this mode.
                    foldersList = FolderDto.fromItems(folderCache.findChildren(idFolder));
                    log.debug("[updatePath] Number of folders for folder [" + idFolder + "] : " + foldersList.size());
                    break;
            }

            // Null here means getBackendContent found no cached folder for a non-last-upload view.
            if (backendContent != null) {
                // get the pagination object. If folder has total files / folders count and
                // Current files / folders count equals then assume files / folders fully loaded
                boolean allFilesRetrieved = true;
                // Both flags default to true, so without pagination, or without a stored record, a
                // cached item that sorts after the last backend item may be deleted when it is
                // missing from the response.
                boolean allFoldersRetrieved = true;

                if (aFolderDto.isHavePagination()) {
                    // This reads the record getBackendContent saved moments ago, so the counts
                    // reflect the response just received.
                    FolderPaginationDao pagination = paginationCache.findByFolder(aFolderDto.getIdFolder(), aFolderDto.getUniverse());

                    if (pagination != null) {
                        // Example: total 120 and current 100 gives false, so cached files missing
                        // from the response that sort after the last backend file are kept as
                        // displayed.
                        allFilesRetrieved = (pagination.getTotalFilesCount() == pagination.getCurrentFilesCount());
                        log.debug("updatePath", "AllFilesRetrieved : " + allFilesRetrieved + " (getTotalFilesCount=" + pagination.getTotalFilesCount()
                                + ", getCurrentFilesCount=" + pagination.getCurrentFilesCount() + ")");

                        allFoldersRetrieved = (pagination.getTotalFoldersCount() == pagination.getCurrentFoldersCount());
                        log.debug("updatePath", "AllFoldersRetrieved : " + allFoldersRetrieved + " (getTotalFoldersCount=" + pagination.getTotalFoldersCount()
                                + ", getCurrentFoldersCount=" + pagination.getCurrentFoldersCount() + ")");
                    } else {
                        log.debug("updatePath", "AllFilesRetrieved : " + allFilesRetrieved + " (because folderPagination is null)");
                        log.debug("updatePath", "AllFoldersRetrieved : " + allFoldersRetrieved + " (because folderPagination is null)");
                    }
                } else {
                    log.debug("updatePath", "AllFilesRetrieved : " + allFilesRetrieved + " (because no pagination)");
                    log.debug("updatePath", "AllFoldersRetrieved : " + allFoldersRetrieved + " (because no pagination)");
                }

                // Compare paths
                updateMap = comparePaths(backendContent, filesList, foldersList, aFolderDto, allFilesRetrieved, allFoldersRetrieved);

                // Captured before the flat-view override, so in that view new folders keep the
                // request's universe while files and updated folders are stored under MY_DISK.
                Universe folderFSType = fsecureLocalType;
                if (aFolderDto.getSyncMode() == ViewMode.FLAT_VIEW) {
                    fsecureLocalType = Universe.MY_DISK;
                }

                // Update cache
                updateCacheContent(updateMap, fsecureLocalType, folderFSType);

                // Notify that the remote path update is finished
                if (aFolderDto.isSendNotifications()) {
                    // Sent after the cache write and before thumbnail requests are queued, so
                    // listeners can read the updated cache first.
                    TopicBroadcaster.getInstance().broadcastMessage(new TopicMessage("notification", new TopicPayload(aFolderDto.getActionRequested(), EventType.UPDATE_REMOTE_PATH_FINISHED, aFolderDto)));
                }
                log.info("[updatePath] Update cache finished, downloadThumbnails = "+aFolderDto.isDownloadThumbnails());
                // Download thumbnails
                if (aFolderDto.isDownloadThumbnails() && (aFolderDto.getSyncMode() == ViewMode.LIST_FOLDER || aFolderDto.getSyncMode() == ViewMode.FLAT_VIEW)) {
                    // Runs only for list and flat views; it uses the full action map, so items
                    // that are merely displayed also get thumbnail requests.
                    downloadThumbnailsSorted(updateMap, aFolderDto.getFileSortColumns(), aFolderDto.getFileSortOrder());
                }
                // Reached only after comparePaths and updateCacheContent returned without
                // throwing.
                canLoadNext = true;
            } else {
                log.error("[updatePath] getFSecureContent return null");
                if (aFolderDto.isSendNotifications()) {
                    // Sent only when notifications are requested, like the other error paths.
                    TopicBroadcaster.getInstance().broadcastMessage(new TopicMessage("notification", new TopicPayload(aFolderDto.getActionRequested(), EventType.UPDATE_PATH_ERROR, aFolderDto)));
                }
            }
        }

        // Single exit for the non-exception paths; the only early return is in the catch block
        // above.
        return canLoadNext;
    }

    /**
     * Passes no sort arrays, so thumbnails are requested in the map's key iteration order.
     */
    public void downloadThumbnails(ConcurrentHashMap<CloudItem, Integer> updateMap) {
        downloadThumbnailsSorted(updateMap, null, null);
    }

    /**
     * Queues one thumbnail download per qualifying file in updateMap, ordered by the given sort
     * when one is usable; an empty map produces a finished broadcast instead.
     */
    public void downloadThumbnailsSorted(ConcurrentHashMap<CloudItem, Integer> updateMap, FileAttribute[] fileSortColumns, SortOrder[] sortOrder) {
        // The connection is created before any request is queued; the same clearConnection call is
        // used again for each download below.
        CacheUpdaterServiceManager.clearConnection().createConnection();

        // If there is nothing to update, send broadcast thumbnailsdownloadfinished
        if (updateMap.isEmpty()) {
            // The finished event is broadcast here only for an empty map, with a null action; for
            // a non-empty map this method itself sends no finished event.
            TopicBroadcaster.getInstance().broadcastMessage(new TopicMessage("notification", new TopicPayload(null, EventType.THUMBNAILS_DOWNLOAD_FINISHED)));
        } else { // Else queue a thumbnail download for each eligible file

            // sort filesList before process
            ArrayList<CloudItem> filesList = new ArrayList<CloudItem>(updateMap.keySet());

            // Sorting needs both arrays present, non-empty and of equal length, e.g. two columns
            // with one order skip the sort; without it, order follows the ConcurrentHashMap key
            // iteration, which is not defined.
            if (fileSortColumns != null && fileSortColumns.length != 0 && sortOrder != null && sortOrder.length != 0 && fileSortColumns.length == sortOrder.length) {
                try {
                    // The comparator receives every sort column and order, unlike the backend
                    // request, which receives only the first of each.
                    Collections.sort(filesList, new CloudItem.ItemComparator(fileSortColumns, sortOrder));
                } catch (Exception e) {
                    // A comparator failure is logged and the loop still runs over the list.
                    log.error("[DownloadThumbnailsTask.run] An error is occured when sort arrays", e);
                }
            }

            // Keeps files whose value has the UPDATE, NEW or DISPLAY bit and whose media type is
            // photo, music or video; e.g. 17 passes through its DISPLAY bit, while 8 (delete)
            // fails, and folders never pass.
            for (CloudItem itemToUpdate : filesList) {
                // Send only photo, music and video files which are displayed, added or updated
                if (((updateMap.get(itemToUpdate) & ACTION_UPDATE) == ACTION_UPDATE
                        || (updateMap.get(itemToUpdate) & ACTION_NEW) == ACTION_NEW
                        || (updateMap.get(itemToUpdate) & ACTION_DISPLAY) == ACTION_DISPLAY)
                        && itemToUpdate instanceof FileDto
                        && (((FileDto) itemToUpdate).type == MediaType.Photo
                        || ((FileDto) itemToUpdate).type == MediaType.Music
                        || ((FileDto) itemToUpdate).type == MediaType.Video)) {
                    log.debug("downloadThumbnails", "File " + itemToUpdate.getName() + " need a thumbnail");
                    // The request carries only the file id; any other data the download needs must
                    // come from the cache.
                    DownloadThumbnailDto downloadThumbnailDto = new DownloadThumbnailDto();
                    downloadThumbnailDto.setIdFile(itemToUpdate.getId());

                    // Launch downloading of thumbnail
                    CacheUpdaterServiceManager.clearConnection().downloadThumbnail(downloadThumbnailDto);
                }
            }
        }
    }

    /**
     * @param updateMap        : list of folders/files to create/update/delete
     * @param addUniverse      : universe for files to add/update and for folders to update
     * @param localFileUniType : universe for folders to add
     */
    public void updateCacheContent(ConcurrentHashMap<CloudItem, Integer> updateMap, Universe addUniverse, Universe localFileUniType) {

        // Each key is handled by the first matching bit in the order NEW, UPDATE, DELETE, then
        // DISPLAY, which writes nothing; REFRESH_FILE is checked afterwards independently of that
        // choice.
        log.debug("updateCacheContent", "folderUniType = " + localFileUniType + ", fileUniType = " + addUniverse);
        // Reused by the add and update branches; each branch resolves it again before use.
        String idParent;
        // Keys are backend items for matched or new entries and local items for deletions, so the
        // fields read below come from whichever side comparePaths put in the map.
        for (CloudItem itemToUpdate : updateMap.keySet()) {
            // Add
            if ((updateMap.get(itemToUpdate) & ACTION_NEW) == ACTION_NEW) {
                // New files are written even when a row with the same id already exists.
                if (itemToUpdate instanceof FileDto) {
                    log.debug("updateCacheContent", "Add Item '" + itemToUpdate.getName() + "' (size : " + itemToUpdate.size + ")");
                    // Resolves the parent from the backend parent id and path under addUniverse,
                    // creating the parent folder when needed.
                    idParent = CacheManager.getInstance().getOrCreateFolderId(itemToUpdate.parentId, itemToUpdate.path, addUniverse);
                    // Reusing an existing row by id makes a second add of the same file overwrite
                    // it instead of producing a duplicate.
                    FileDao localFile = fileCache.getFileById(itemToUpdate.getId());
                    if (localFile == null) {
                        localFile = new FileDao((FileDto) itemToUpdate);
                    } else {
                        log.trace("updateCacheContent", "File already exists : " + localFile + ", backend item : " + itemToUpdate);
                    }

                    // Debug checks item type in database & backend are the same
                    if (DebugUtils.getDebugMode() == BuildEnvironment.Debug &&
                            localFile.getMimeType() != null && localFile.getMimeType() != ((FileDto) itemToUpdate).type) {
                        // Only in debug builds; the exception leaves the loop, so items not yet
                        // processed are not applied and the exception propagates out of
                        // updatePath; in other builds the mime type is overwritten a few lines
                        // below.
                        throw new IllegalStateException("Database & backend file type are differents (localFile=" + localFile + ", backendFile=" + itemToUpdate + ")");
                    }

                    // Parent, date, path, external ids and type always follow the backend item;
                    // other stored fields of a reused row are kept.
                    localFile.setIdParent(idParent);
                    localFile.setLastModified(itemToUpdate.lastModif);
                    localFile.setPathToRoot(itemToUpdate.path);
                    localFile.setExternalId(itemToUpdate.getExternalId());
                    // The parent external id is taken from the backend file's external reference,
                    // not from the parent folder row.
                    localFile.setExternalIdParent(((FileDto) itemToUpdate).getExternalRef());
                    localFile.setMimeType(((FileDto) itemToUpdate).type);

                    // Save file
                    if(!fileCache.saveFile(localFile)){
                        // A failed save is only logged; the loop continues with the next item.
                        log.error("updateCacheContent", "'" + localFile + "' can't saved in cache");
                    } else {
                        log.debug("[updateCacheContent] File " + itemToUpdate.getName() + " added (" + localFile + ")");
                    }
                } else { // If FolderDto
                    // New folders get their parent under localFileUniType, which in the flat view
                    // differs from the universe used for files.
                    idParent = CacheManager.getInstance().getOrCreateFolderId(itemToUpdate.parentId, itemToUpdate.path, localFileUniType);
                    // Check exists before saving folder
                    FolderDao localFolderExists = folderCache.findByExternalId(itemToUpdate.getExternalId());
                    // A match is sought by external id, so a folder already stored under another
                    // internal id is reused rather than created again.
                    if (localFolderExists != null) {
                        // A temporary local folder first has its internal id switched to the
                        // backend id; a null result from that switch skips the field updates.
                        if (localFolderExists.isTemporary()) {
                            log.debug("updateCacheContent", "Folder " + itemToUpdate + " is temporary, update it !");
                            localFolderExists = CacheManager.getInstance().changeIdFolder(localFolderExists.getId(), itemToUpdate.getId());
                        }

                        if (localFolderExists != null) {
                            localFolderExists.setSize(itemToUpdate.size);
                            localFolderExists.setDateCreated(itemToUpdate.createdDate);
                            localFolderExists.setLastModified(itemToUpdate.lastModif);
                            localFolderExists.setName(itemToUpdate.getName());
                            // Only Normal folders take the backend external id; folders with other
                            // flags keep their stored one.
                            if (localFolderExists.getFlags() == FolderType.Normal) {
                                localFolderExists.setExternalId(itemToUpdate.getExternalId());
                            }
                            // The modified row is passed to folderCache.exists, the same call used
                            // for newly built folders below.
                            folderCache.exists(localFolderExists);
                        }
                    } else {
                        log.debug("updateCacheContent", "Folder " + itemToUpdate + " does not exists, create it !");
                        // Constructor order is path, backend id, name, size, resolved parent id,
                        // then universe.
                        localFolderExists = new FolderDao(itemToUpdate.path, itemToUpdate.getId(),
                                itemToUpdate.getName(), itemToUpdate.size,
                                idParent, localFileUniType);
                        localFolderExists.setDateCreated(itemToUpdate.createdDate);
                        localFolderExists.setLastModified(itemToUpdate.lastModif);
                        localFolderExists.setExternalId(itemToUpdate.getExternalId());
                        folderCache.exists(localFolderExists);
                    }
                    log.debug("updateCacheContent", "Folder " + itemToUpdate.getName() + " added (" + localFolderExists + ")");
                }
                // Update
            } else if ((updateMap.get(itemToUpdate) & ACTION_UPDATE) == ACTION_UPDATE) {
                if (itemToUpdate instanceof FileDto) {
                    // Updates apply only to files already stored; a missing row is skipped without
                    // creating one.
                    FileDao localFile = fileCache.getFileById(itemToUpdate.getId());

                    if (localFile != null) {
                        // The parent is resolved again, so a file the backend reports under a new
                        // parent is moved in the cache.
                        idParent = CacheManager.getInstance().getOrCreateFolderId(itemToUpdate.parentId, itemToUpdate.path, addUniverse);
                        localFile.setDateCreated(itemToUpdate.createdDate);
                        localFile.setLastModified(itemToUpdate.lastModif);
                        localFile.setName(itemToUpdate.getName());
                        // A shooting date of 0 leaves the stored date in place instead of clearing
                        // it.
                        if(((FileDto)itemToUpdate).getShootingDate()!=0) {
                            localFile.setShootingDate(((FileDto) itemToUpdate).getShootingDate());
                        }
                        localFile.setExternalId(itemToUpdate.getExternalId());

                        localFile.setWidth(((FileDto)itemToUpdate).getWidth());
                        localFile.setHeight(((FileDto)itemToUpdate).getHeight());

                        localFile.setAlbum(((FileDto)itemToUpdate).getAlbum());
                        localFile.setArtist(((FileDto)itemToUpdate).getArtist());

                        localFile.setIdParent(idParent);
                        localFile.setMimeType(((FileDto) itemToUpdate).type);

                        // These offline values come from the backend item, onto which comparePaths
                        // copied the cached offline state when the cached file was offline, so
                        // that state survives the update.
                        localFile.setOfflineMode(((FileDto)itemToUpdate).isOffline());
                        localFile.setOfflineTransferFailureCause(((FileDto)itemToUpdate).getOfflineStatusReason());
                        localFile.setOfflineTransferStatus(((FileDto)itemToUpdate).getOfflineStatus());

                        fileCache.saveFile(localFile);
                        log.debug("updateCacheContent", "File " + itemToUpdate.getName() + " updated (" + localFile + ")");
                    }
                } else { // If FolderDto
                    FolderDao localFolder;
                    // Update folder if it is temporary
                    if (((FolderDto) itemToUpdate).isTemporary) {
                        // comparePaths marks the backend item temporary and copies the cached
                        // temporary id onto it, which is the id switched here to the backend id.
                        log.debug("updateCacheContent", "Folder " + itemToUpdate + " is temporary, update with backend content");
                        localFolder = CacheManager.getInstance().changeIdFolder(((FolderDto) itemToUpdate).temporaryId, itemToUpdate.getId());
                    } else {
                        // Non-temporary folders are looked up by backend id.
                        localFolder = folderCache.findById(itemToUpdate.getId());
                    }

                    if (localFolder != null) {
                        // Uses addUniverse, so in the flat view updated folders get their parent
                        // resolved under MY_DISK.
                        idParent = CacheManager.getInstance().getOrCreateFolderId(itemToUpdate.parentId, itemToUpdate.path, addUniverse);

                        localFolder.setSize(itemToUpdate.size);
                        localFolder.setName(itemToUpdate.getName());
                        localFolder.setDateCreated(itemToUpdate.createdDate);
                        localFolder.setLastModified(itemToUpdate.lastModif);
                        localFolder.setIdParent(idParent);
                        // Same rule as for added folders: only Normal folders take the backend
                        // external id.
                        if (localFolder.getFlags() == FolderType.Normal) {
                            localFolder.setExternalId(itemToUpdate.getExternalId());
                        }
                        folderCache.exists(localFolder);
                        log.debug("updateCacheContent", "Folder " + itemToUpdate.getName() + " updated (" + localFolder + ")");
                    } else {
                        // A folder missing from the cache is reported and left out; it is not
                        // created here.
                        log.warn("updateCacheContent", "Folder " + itemToUpdate.getName() + " is not found in cache (" + localFolder + ")");
                    }
                }
                // Delete
            } else if ((updateMap.get(itemToUpdate) & ACTION_DELETE) == ACTION_DELETE) {
                // Folder deletion depends on the folder's flags; file deletion has no such
                // condition.
                if (itemToUpdate instanceof FolderDto) {
                    // Delete the folder only when its flags allow it
                    if (((FolderDto) itemToUpdate).flags.uploadable) {
                        // Folders whose flags are not uploadable stay in the cache even when the
                        // backend no longer lists them.
                        CacheManager.getInstance().deleteFolderMeta(itemToUpdate.getId());
                    }
                } else {
                    // Files marked for deletion are removed with their link without any flag
                    // check.
                    CacheManager.getInstance().deleteFileAndLink(itemToUpdate.getId());
                }
            } else if (updateMap.get(itemToUpdate) == ACTION_DISPLAY) {
                // Nothing to do for displayed items
            }

            // Update file with new orientation
            if ((updateMap.get(itemToUpdate) & ACTION_REFRESH_FILE) == ACTION_REFRESH_FILE && itemToUpdate instanceof FileDto) {
                // After the reset, an offline photo gets its offline download started again.
                log.info("updateCacheContent", "Update file '" + itemToUpdate.getName() + "(" + itemToUpdate.getId() + ")" + "' Orientation=" + ((FileDto) itemToUpdate).getOrientation()
                        + ", LastModified=" + itemToUpdate.lastModif);

                // Runs for any file carrying the bit, whatever other action was applied above,
                // with false as the second argument.
                CacheManager.getInstance().resetFile((FileDto) itemToUpdate, false);

                // Download medias offline
                if (((FileDto) itemToUpdate).isOffline() && ((FileDto) itemToUpdate).type == MediaType.Photo) {
                    log.debug("updateCacheContent", "Current file is offline and photo : start offline download");
                    // Called once for each offline photo that was reset, so several such files
                    // start several calls.
                    CacheUpdaterServiceManager.clearConnection().startOfflineDownload();
                }
            }
        }
    }

    /*
     * Retrieve content from Backend
     */
    private ArrayList<CloudItem> getBackendContent(DownloadFolderDto folderDto) throws MediationBaseException {
        // Builds one or two browse requests depending on the view mode, merges their results into
        // one list, and stores pagination counters for the cached folder; it returns null only
        // when a non-last-upload view has no cached folder, and exceptions from the requests
        // propagate to updatePath.
        log.debug("getBackendContent", "Browse backend content : " + folderDto);
        // sync mode
        ViewMode syncMode = folderDto.getSyncMode();
        // Backend offset params to request
        int offset = 0;
        // folder meta data in cache
        FolderDao cacheFolder = folderCache.findById(folderDto.getIdFolder());
        // folder with browsed data
        FolderDto resultBrowse;
        // Remains null unless a paginated flat or list request looked it up; a null record is
        // replaced by a new one before saving.
        FolderPaginationDao folderPagination = null;
        // needed to perform request to api
        BrowseFolderMediation fileBrowse = null;
        // Built only in list-folder mode; in other modes only fileBrowse is used.
        BrowseFolderMediation folderBrowse = null;

        // check id folder is valid in cache
        if (syncMode != ViewMode.LAST_UPLOAD) {
            // The last-upload view may run without a cached folder, in which case no pagination
            // record is saved further down.
            if (cacheFolder != null) {
                log.debug("getBackendContent", "Browsing folder exists : " + cacheFolder);
            } else {
                log.error("getBackendContent", "Folder ID " + folderDto.getIdFolder() + " does not exists");
                // updatePath treats this null as an error and broadcasts an update path error when
                // notifications are requested.
                return null;
            }
        }

        // Modes other than the three handled here build no request and yield an empty list.
        switch (syncMode) {
            case LAST_UPLOAD:
                // Last-upload fetches only files in flat mode, capped at lastContentCount, with no
                // offset.
                fileBrowse = new BrowseFolderMediation();
                fileBrowse.addParameter(FileListParams.flatMode, "true");
                fileBrowse.addParameter(FileListParams.type, "FILE");
                fileBrowse.addParameter(FileListParams.limit, String.valueOf(MyCo.getAppContext().getResources().getInteger(R.integer.lastContentCount)));
                // sort
                fileBrowse.addParameter(FileListParams.sortFileName, folderDto.getFileSortColumns()[0].apiColumn);
                // Only the first sort column and order go to the backend, the order name
                // upper-cased; local ordering uses every column.
                fileBrowse.addParameter(FileListParams.sortFileOrder, folderDto.getFileSortOrder()[0].name().toUpperCase());

                if (folderDto.getFolderSortColumns() != null) {
                    // Without folder sort columns, the backend is asked to sort folders by name.
                    fileBrowse.addParameter(FileListParams.sortFolderName, folderDto.getFolderSortColumns()[0].apiColumn);
                } else {
                    fileBrowse.addParameter(FileListParams.sortFolderName, "name");
                }

                if (folderDto.getFolderSortOrder() != null) {
                    fileBrowse.addParameter(FileListParams.sortFolderOrder, folderDto.getFolderSortOrder()[0].name().toUpperCase());
                }

                // With a hub folder the origin asks for all sources, otherwise only the cloud.
                if (UserJourneyManager.getInstance().hasHubFolder()) {
                    fileBrowse.addParameter(FileListParams.origin, BrowseFolderMediation.Origin.all.name());
                } else {
                    fileBrowse.addParameter(FileListParams.origin, BrowseFolderMediation.Origin.cloud.name());
                }
                break;
            case FLAT_VIEW: {
                // Without pagination the limit stays 0 and the offset stays 0.
                int limit = 0;
                if (folderDto.isHavePagination()) {
                    // The page size comes from a string resource and is parsed as an int; a
                    // non-numeric value throws and is caught in updatePath.
                    String universePagination = MyCo.getAppContext().getString(R.string.paginationSize);
                    limit = Integer.parseInt(universePagination);
                    // The record is looked up by the cached folder id and universe.
                    folderPagination = paginationCache.findByFolder(cacheFolder.getId(), folderDto.getUniverse());

                    // A plain refresh reuses the stored pagination as the limit from offset 0:
                    // with 150 stored and a page size of 50, the request asks for 150 items, so
                    // everything loaded so far is fetched again.
                    if (!folderDto.isLaunchMoreResult()){
                        if (folderPagination != null){
                            limit = folderPagination.getPagination();
                        } else {
                            log.debug("getBackendContent", "Folder " + cacheFolder.getName() + " / " + folderDto.getUniverse() + " haven't pagination data, set limit to " + limit);
                        }
                    }
                    else if (folderPagination != null) {
                        // A load-more keeps the page size as limit and starts at the stored
                        // pagination: with 150 stored and size 50 it asks for items 150 to 199.
                        offset = folderPagination.getPagination();
                    } else {
                        log.debug("getBackendContent", "Folder " + cacheFolder.getName() + " / " + folderDto.getUniverse() + " haven't pagination data, set offset to 0");
                    }
                } else {
                    log.debug("getBackendContent", "No pagination");
                }

                log.debug("getBackendContent", "BrowseFolder params : offset=" + offset + ", limit=" + limit);
                // The flat view lists files from the whole tree in one request; no folder request
                // is built.
                fileBrowse = new BrowseFolderMediation();
                fileBrowse.addParameter(FileListParams.flatMode, "true");
                fileBrowse.addParameter(FileListParams.type, "FILE");
                fileBrowse.addParameter(FileListParams.limit, String.valueOf(limit));
                fileBrowse.addParameter(FileListParams.offset, String.valueOf(offset));
                // sort
                fileBrowse.addParameter(FileListParams.sortFileName, folderDto.getFileSortColumns()[0].apiColumn);
                fileBrowse.addParameter(FileListParams.sortFileOrder, folderDto.getFileSortOrder()[0].name().toUpperCase());
                if (folderDto.getFolderSortColumns() != null) {
                    fileBrowse.addParameter(FileListParams.sortFolderName, folderDto.getFolderSortColumns()[0].apiColumn);
                } else {
                    fileBrowse.addParameter(FileListParams.sortFolderName, "name");
                }

                if (folderDto.getFolderSortOrder() != null) {
                    fileBrowse.addParameter(FileListParams.sortFolderOrder, folderDto.getFolderSortOrder()[0].name().toUpperCase());
                }
                // A universe with a storage tag restricts the listing to that tag; without one, no
                // universe filter is sent.
                if (folderDto.getUniverse().storageTag != null) {
                    fileBrowse.addParameter(FileListParams.fileUniverse, folderDto.getUniverse().storageTag);
                }

                if (UserJourneyManager.getInstance().hasHubFolder()) {
                    fileBrowse.addParameter(FileListParams.origin, BrowseFolderMediation.Origin.all.name());
                } else {
                    fileBrowse.addParameter(FileListParams.origin, BrowseFolderMediation.Origin.cloud.name());
                }

                break;
            }
            case LIST_FOLDER:
                // The folder request uses the folder's external id, asks for folders only, and
                // always sends limit "0", with no offset.
                folderBrowse = new BrowseFolderMediation();
                folderBrowse.addParameter(FileListParams.id, cacheFolder.getExternalId());

                if (folderDto.getUniverse().storageTag != null) {
                    folderBrowse.addParameter(FileListParams.fileUniverse, folderDto.getUniverse().storageTag);
                }
                if (folderDto.getFolderSortColumns() != null) {
                    folderBrowse.addParameter(FileListParams.sortFolderName, folderDto.getFolderSortColumns()[0].apiColumn);
                } else {
                    folderBrowse.addParameter(FileListParams.sortFolderName, "name");
                }
                if (folderDto.getFolderSortOrder() != null) {
                    folderBrowse.addParameter(FileListParams.sortFolderOrder, folderDto.getFolderSortOrder()[0].name().toUpperCase());
                }
                folderBrowse.addParameter(FileListParams.type, "FOLDER");
                folderBrowse.addParameter(FileListParams.limit, "0");

                // Origin follows the cached folder's source: CLOUD gives cloud, any other source
                // gives hub.
                if (cacheFolder.getSource() == Backend.CLOUD) {
                    folderBrowse.addParameter(FileListParams.origin, BrowseFolderMediation.Origin.cloud.name());
                } else {
                    folderBrowse.addParameter(FileListParams.origin, BrowseFolderMediation.Origin.hub.name());
                }

                // if we want all folders and files, run two requests, else run just a folders request
                // Start getting files request
                if (!folderDto.isSelectFoldersOnly()) {
                    // The file request is added only when files are wanted, so folders-only
                    // requests make a single call.
                    fileBrowse = new BrowseFolderMediation();
                    fileBrowse.addParameter(FileListParams.id, cacheFolder.getExternalId());

                    if (folderDto.getUniverse().storageTag != null) {
                        fileBrowse.addParameter(FileListParams.fileUniverse, folderDto.getUniverse().storageTag);
                    }
                    // Folder sort for the file request is fixed to name, whatever the request's
                    // folder sort columns are.
                    fileBrowse.addParameter(FileListParams.sortFolderName, "name");

                    // sort
                    fileBrowse.addParameter(FileListParams.sortFileName, folderDto.getFileSortColumns()[0].apiColumn);
                    fileBrowse.addParameter(FileListParams.sortFileOrder, folderDto.getFileSortOrder()[0].name().toUpperCase());

                    // Same limit and offset rules as the flat view, applied only to the file
                    // request.
                    int limit = 0;
                    if (folderDto.isHavePagination()) {
                        String universePagination = MyCo.getAppContext().getString(R.string.paginationSize);
                        limit = Integer.parseInt(universePagination);
                        folderPagination = paginationCache.findByFolder(cacheFolder.getId(), folderDto.getUniverse());

                        if (!folderDto.isLaunchMoreResult()){
                            if (folderPagination != null){
                                limit = folderPagination.getPagination();
                            } else {
                                log.debug("getBackendContent", "Folder " + cacheFolder.getName() + " / " + folderDto.getUniverse() + " haven't pagination data, set limit to " + limit);
                            }
                        }
                        else if (folderPagination != null) {
                            offset = folderPagination.getPagination();
                        } else {
                            log.debug("getBackendContent", "Folder " + cacheFolder.getName() + " / " + folderDto.getUniverse() + " haven't pagination data, set offset to 0");
                        }
                    } else {
                        log.debug("getBackendContent", "No pagination");
                    }

                    log.debug("getBackendContent", "BrowseFolder params : offset=" + offset + ", limit=" + limit);
                    fileBrowse.addParameter(FileListParams.type, "FILE");
                    fileBrowse.addParameter(FileListParams.limit, String.valueOf(limit));
                    fileBrowse.addParameter(FileListParams.offset, String.valueOf(offset));
                    if (cacheFolder.getSource() == Backend.CLOUD) {
                        fileBrowse.addParameter(FileListParams.origin, BrowseFolderMediation.Origin.cloud.name());
                    } else {
                        fileBrowse.addParameter(FileListParams.origin, BrowseFolderMediation.Origin.hub.name());
                    }
                }
                break;
        }

        // execute request and retrieve folder list item
        if (folderBrowse != null) {
            // The returned FolderDto supplies subfolders and the element counts used for
            // pagination.
            resultBrowse = folderBrowse.validateRequiredParameters();
        } else {
            resultBrowse = null;
        }
        // execute request and retrieve file list item
        FolderDto fileResultBrowse = null;
        if (fileBrowse != null) {
            // Run after the folder request when both exist.
            fileResultBrowse = fileBrowse.validateRequiredParameters();
        }

        // The result holds the folder request's subfolders first, then the file request's
        // subfolders, then its files; findLastFile and findLastFolder rely on this list when
        // picking the last item of each kind.
        ArrayList<CloudItem> resultContent = new ArrayList<>();

        if (resultBrowse != null && resultBrowse.subfolders != null) {
            resultContent.addAll(resultBrowse.subfolders);
        }

        if (fileResultBrowse != null) {
            if (fileResultBrowse.subfolders != null) {
                resultContent.addAll(fileResultBrowse.subfolders);
            }
            if (fileResultBrowse.files != null) {
                resultContent.addAll(fileResultBrowse.files);
            }
        }

        // Counters are saved only when a cached folder exists, which excludes a last-upload view
        // with no matching folder.
        if (cacheFolder != null) {
            // Update folder pagination
            String universePagination = MyCo.getAppContext().getString(R.string.paginationSize);
            // The same page size drives the new record's start value, the load-more increment and
            // computeNextPagination.
            int pagination = Integer.parseInt(universePagination);
            int itemscount = 0;
            int totalItemsCount = 0;
            int nbTotalOfCloudElements = 0;

            if (resultBrowse != null) {
                log.info("getBackendContent", "Get folders count : itemscount=" + resultBrowse.nbElements + ", totalItemsCount="
                        + resultBrowse.nbTotalOfElements + ", nbTotalOfCloudElements=" + resultBrowse.nbTotalOfCloudElements);
                // Folder counts are set first, then the file counts are added to them.
                itemscount = resultBrowse.nbElements;
                totalItemsCount = resultBrowse.nbTotalOfElements;
                nbTotalOfCloudElements = resultBrowse.nbTotalOfCloudElements;
            }
            if (fileResultBrowse != null) {
                log.info("getBackendContent", "Get files count : itemscount=" + fileResultBrowse.nbElements + ", totalItemsCount="
                        + fileResultBrowse.nbTotalOfElements + ", nbTotalOfCloudElements=" + fileResultBrowse.nbTotalOfCloudElements);
                // Counts are summed over both requests; for a load-more the offset is added, e.g.
                // 50 received at offset 150 gives 200 items loaded so far.
                itemscount += fileResultBrowse.nbElements;
                totalItemsCount += fileResultBrowse.nbTotalOfElements;
                nbTotalOfCloudElements += fileResultBrowse.nbTotalOfCloudElements;
                if (folderDto.isLaunchMoreResult()) {
                    itemscount += offset;
                }
            }

            // A new record starts with one page as its pagination value.
            if (folderPagination == null) {
                folderPagination = new FolderPaginationDao();
                folderPagination.setFolderId(cacheFolder.getId());
                folderPagination.setUniverse(folderDto.getUniverse());
                folderPagination.setPagination(pagination);
            }

            log.debug("getBackendContent", "Update folder data {" + folderDto.getUniverse() + " / " + cacheFolder.getName() + "} : itemscount = " + itemscount
                    + ", totalItemsCount = " + totalItemsCount + ", nbTotalOfCloudElements = " + nbTotalOfCloudElements);

            // set files counter data
            if (fileResultBrowse != null) {
                // The total and current file counts set here are what updatePath compares for
                // allFilesRetrieved; e.g. total 120 with 50 received at offset 50 stores 100, so
                // not everything is retrieved yet.
                folderPagination.setTotalFilesCount(fileResultBrowse.nbTotalOfElements);
                if (folderDto.isLaunchMoreResult()) {
                    folderPagination.setCurrentFilesCount(fileResultBrowse.nbElements + offset);
                } else {
                    folderPagination.setCurrentFilesCount(fileResultBrowse.nbElements);
                }
            }

            // set folders counter data
            if (resultBrowse != null) {
                // Only the list-folder mode sets folder counts; the folder request has no offset,
                // so the current count is just the number received.
                folderPagination.setTotalFoldersCount(resultBrowse.nbTotalOfElements);
                folderPagination.setCurrentFoldersCount(resultBrowse.nbElements);
            }

            folderPagination.setCurrentItemsCount(itemscount);
            folderPagination.setTotalItemsCount(totalItemsCount);
            // The page size field receives the summed cloud element totals reported by the
            // backend.
            folderPagination.setPageSize(nbTotalOfCloudElements);

            if (folderDto.isLaunchMoreResult()) {
                // Each load-more grows pagination by one page; a new record created during a
                // load-more ends at two pages, e.g. 50 + 50 = 100.
                folderPagination.setPagination(folderPagination.getPagination() + pagination);
                log.debug("getBackendContent", "More result was launched : update folder pagination {" + folderDto.getUniverse() + " / " + cacheFolder.getName() + "} : pagination = " + folderPagination.getPagination());
            }

            // without pagination, set it to cover the total number of items
            if (!folderDto.isHavePagination()) {
                // Without pagination the stored value is rounded up to whole pages covering the
                // total, overriding any value set above.
                int newPagination = computeNextPagination(totalItemsCount);
                log.debug("getBackendContent", "Request does not have pagination, update it to total number of items : " + newPagination);
                folderPagination.setPagination(newPagination);
            }

            // A failed save is only logged; the browsed content is still returned.
            if (!paginationCache.save(folderPagination)) {
                log.error("getBackendContent", "Error while updating pagination");
            }
        }
        // May be empty when the backend sent nothing or the mode built no request, and updatePath
        // treats an empty list as a successful listing.
        return resultContent;
    }

    /**
     * Rounds the item count up to a whole number of pages times the page size, with at least one
     * page.
     */
    private int computeNextPagination(int totalItemsCount) {
        final String universePagination = MyCo.getAppContext().getString(R.string.paginationSize);
        final int pagination = Integer.parseInt(universePagination);
        // Example: 120 items with a page size of 50 gives ceil(2.4) = 3 pages, so 150.
        int nbPages = (int) Math.ceil(1.0*totalItemsCount / pagination);
        // A count of 0 gives 0 pages, which is raised to 1, so the result is one page size rather
        // than 0.
        if(nbPages == 0){
            nbPages = 1;
        }
        int nextPagination = pagination*nbPages;
        log.debug("getNextPagination", "Compute next pagination (itemsCount=" + totalItemsCount + ", PaginationSize="+ pagination + ", nbPages=" + nbPages + ") : " + nextPagination);
        return nextPagination;
    }

    /*
     * Compare backend content with cached files and folders and return the action to do for each item
     */
    private ConcurrentHashMap<CloudItem, Integer> comparePaths(ArrayList<CloudItem> backendContent,
                                                               ArrayList<FileDto> membersFiles, ArrayList<FolderDto> membersFolders,
                                                               DownloadFolderDto folderDto, boolean allFilesRetrieved, boolean allFoldersRetrieved) {
        // Matched and new entries are keyed by the backend object, so updateCacheContent reads
        // backend values; missing local items are keyed by the local object.
        final ConcurrentHashMap<CloudItem, Integer> resultItems = new ConcurrentHashMap<CloudItem, Integer>();
        log.debug("[comparePaths] FSecure content contains " + backendContent.size() + " item(s)");

        // A null list skips the whole file branch, so no cached file is updated or deleted through
        // it.
        if (membersFiles != null) {
            log.debug("[comparePaths] Local path content contains " + membersFiles.size() + " file(s)");
        } else {
            log.warn("[comparePaths] No file metas due to server error, files are untouched in cache");
        }

        if (membersFolders != null) {
            log.debug("[comparePaths] Local path content contains " + membersFolders.size() + " folder(s)");
        } else {
            log.warn("[comparePaths] No folder metas due to server error, folders are untouched in cache");
        }
        // lastElement
        boolean deletable = false;
        // Reused for files and then folders, so each branch compares against the last item of its
        // own kind.
        CloudItem lastElement;
        // System Folder in cache
        List<FolderDto> systemFolders = CacheManager.getInstance().listFolders();

        // 1 - files
        if (membersFiles != null) {
            // last file in fsecureContent
            lastElement = findLastFile(backendContent);

            // search files in fsecureContent
            for (FileDto memberFile : membersFiles) {
                // Reset per local file; 0 is never stored because a value is put only after a
                // match sets it.
                int actionMode = 0;
                boolean contains = false;

                // The inner loop does not stop at the first match, so every backend item equal to
                // this file is put with its own action.
                for (CloudItem fsecureItem : backendContent) {
                    if (memberFile.equals(fsecureItem)) {
                        contains = true;

                        // equals decides identity, matches decides whether the content differs:
                        // identical gives DISPLAY (1), different gives UPDATE (4).
                        if (memberFile.matches(fsecureItem, true)) {
                            actionMode = ACTION_DISPLAY;
                        } else {
                            log.debug("[comparePaths] Update :" + fsecureItem.getId());
                            actionMode = ACTION_UPDATE;
                        }

                        // An orientation change adds the refresh bit, e.g. 1 | 16 = 17, so
                        // updateCacheContent also resets the file.
                        if (((FileDto) fsecureItem).getOrientation() != memberFile.getOrientation()) {
                            log.debug("[comparePaths] File orientation (" + memberFile.getOrientation() + ") is different for "
                                    + fsecureItem + " => set action to ACTION_REFRESH_FILE");
                            actionMode = actionMode | ACTION_REFRESH_FILE;
                        }

                        // Don't erase local offline information stored in cache for file
                        if (memberFile.isOffline()) {
                            ((FileDto) fsecureItem).setOffline(true);
                            ((FileDto) fsecureItem).setOfflineStatus(memberFile.getOfflineStatus());
                            ((FileDto) fsecureItem).setOfflineStatusReason(memberFile.getOfflineStatusReason());
                        }

                        // The backend object now carries the cached offline state, which the
                        // update branch of updateCacheContent writes back.
                        resultItems.put(fsecureItem, actionMode);
                    }
                }

                // A cached file missing from the response is kept, deleted, or shown depending on
                // load-more, where it sorts relative to the last backend file, and whether all
                // items were retrieved.
                if (!contains) {
                    if (!folderDto.isLaunchMoreResult()) {
                        // Example: the response is sorted by name and ends at M; a cached file
                        // named C that is missing sorts before M and is deleted, while one named Z
                        // sorts after M and is deleted only if nothing is left to fetch.
                        if (backendContent.size() != 0 && lastElement != null
                                && ((memberFile.compareItems(lastElement, folderDto.getFileSortColumns(), folderDto.getFileSortOrder())) >= 0)) {
                            // Partial results block deletion even when the pagination counters say
                            // everything was retrieved.
                            deletable = (allFilesRetrieved && !folderDto.isPartialResults());
                            if (deletable) {
                                log.debug("[comparePaths] Delete file '" + memberFile + "' because not in backend response "
                                        + "and backend have sent all items");
                                resultItems.put(memberFile, ACTION_DELETE);
                            } else {
                                log.debug("[comparePaths] Leave file '" + memberFile + "' because not in backend response "
                                        + "and after lastElement (" + lastElement + "), sort ("
                                        + folderDto.fileSortColumnNames() + " " + folderDto.fileSortOrderNames() + ")");
                                // The file may simply be on a page not fetched yet, so it stays
                                // displayed.
                                resultItems.put(memberFile, ACTION_DISPLAY);
                            }
                        } else {
                            log.debug("[comparePaths] Delete file '" + memberFile + "' because not in backend response "
                                    + "and before lastElement (" + lastElement + "), sort ("
                                    + folderDto.fileSortColumnNames() + " " + folderDto.fileSortOrderNames() + ")");
                            // Also reached when the response is empty or contains no file, since
                            // lastElement is then null, so with no load-more every such cached
                            // file is marked for deletion.
                            resultItems.put(memberFile, ACTION_DELETE);
                        }
                    } else { //whether loadmore action is launched, no deletion is done
                        log.debug("[comparePaths] Leave file '" + memberFile + "' because more result is launched");
                        // During a load-more the response covers only the next page, so missing
                        // files are kept.
                        resultItems.put(memberFile, ACTION_DISPLAY);
                    }
                }
            }
        }

        // 2 - folders
        if (membersFolders != null) {
            // last folder in fsecureContent
            lastElement = findLastFolder(backendContent);

            // search folders in fsecureContent
            for (FolderDto memberFolder : membersFolders) {
                // Folders follow the same rules as files but have no orientation check and no
                // offline state to carry over.
                boolean contains = false;

                for (CloudItem fsecureItem : backendContent) {
                    if (memberFolder.equals(fsecureItem)) {
                        contains = true;
                        // compare content => update or not
                        if (memberFolder.matches(fsecureItem, true)) {
                            resultItems.put(fsecureItem, ACTION_DISPLAY);
                        } else {
                            log.debug("[comparePaths] Update :" + fsecureItem.getId());
                            // Check internal database id for temporary folder
                            if (memberFolder.isTemporary) {
                                ((FolderDto) fsecureItem).isTemporary = true;
                                ((FolderDto) fsecureItem).temporaryId = memberFolder.temporaryId;
                                // Copying the temporary id lets updateCacheContent switch the
                                // local folder to the backend id instead of looking it up by the
                                // new id.
                                log.debug("[comparePaths] Folder " + memberFolder + " is temporary (will updated with " + fsecureItem + ")");
                            }
                            // The temporary marking is copied only when content differs; identical
                            // temporary folders stay displayed and are not switched.
                            resultItems.put(fsecureItem, ACTION_UPDATE);
                        }
                    }
                }

                // Check if the folder will be deleted : 1- check more result and 2- before the last item
                if (!contains) {
                    // Missing folders are compared with the last backend folder using the folder
                    // sort arrays, which may be null.
                    if (!folderDto.isLaunchMoreResult()) {
                        if (backendContent.size() != 0 && lastElement != null
                                && (memberFolder.compareItems(lastElement, folderDto.getFolderSortColumns(), folderDto.getFolderSortOrder())) >= 0) {
                            // Uses the folder counters, which only the list-folder mode fills in.
                            deletable = (allFoldersRetrieved && !folderDto.isPartialResults());
                            if (deletable) {
                                log.debug("[comparePaths] Delete folder '" + memberFolder + "' because not in backend response "
                                        + "and backend have sent all items");
                                resultItems.put(memberFolder, ACTION_DELETE);
                            } else {
                                log.debug("[comparePaths] Leave folder '" + memberFolder + "' because not in backend response "
                                        + "and after lastElement (" + lastElement + "), sort ("
                                        + folderDto.folderSortColumnNames() + " " + folderDto.folderSortOrderNames() + ")");
                                // Kept because it may belong to a folder page not fetched yet.
                                resultItems.put(memberFolder, ACTION_DISPLAY);
                            }
                        } else {
                            log.debug("[comparePaths] Delete folder '" + memberFolder + "' because not in backend response "
                                    + "and before lastElement (" + lastElement + "), sort ("
                                    + folderDto.folderSortColumnNames() + " " + folderDto.folderSortOrderNames() + ")");
                            // Also reached with an empty response or one without folders.
                            resultItems.put(memberFolder, ACTION_DELETE);
                        }
                    } else { //whether loadmore action is launched, no deletion is done
                        log.debug("[comparePaths] Leave folder '" + memberFolder + "' because more result is launched");
                        // No folder is deleted during a load-more.
                        resultItems.put(memberFolder, ACTION_DISPLAY);
                    }
                }
            }
        }

        // search if there is some new items to add
        // Skip special folders known by the cache
        log.debug("[comparePaths] Check if new items are on backend");
        // Any backend item not already a key in the map is a candidate for addition; the contains
        // check relies on the items' equals.
        for (CloudItem fsecureItem : backendContent) {
            // Don't add items that are present in resultItems list => avoid duplicates in many cases
            if (!resultItems.keySet().contains(fsecureItem)) {
                // Files are always added; only folders can be rejected.
                boolean add = true;

                if (fsecureItem instanceof FolderDto) {
                    // Backend folders equal to a folder from CacheManager.listFolders are not
                    // created, so those folders are never duplicated by a listing.
                    if (systemFolders.contains(fsecureItem)) {
                        log.debug("comparePaths", "Item '" + fsecureItem + "' is a special folder : don't create it !");
                        add = false;
                    }
                }

                if (add) {
                    log.debug("[comparePaths] Add item :" + fsecureItem);
                    // New items get ACTION_NEW alone.
                    resultItems.put(fsecureItem, ACTION_NEW);
                }
            } else {
                log.debug("[comparePaths] " + fsecureItem.getName() + " is already in the updateList");
            }
        }

        log.debug("[comparePaths] " + resultItems.size() + " items in the updateList");
        // Every backend item that is not a listed system folder ends up in the map, plus each
        // cached item that was missing.
        return resultItems;
    }

    /**
     * Scans from the end of the list and returns the first folder found, or null when the list has
     * no folder.
     */
    private CloudItem findLastFolder(ArrayList<CloudItem> backendContent) {
        CloudItem lastElement;
        // try to find last folder in content
        for (int i = backendContent.size() - 1; i >= 0; i--) {
            lastElement = backendContent.get(i);
            if (lastElement instanceof FolderDto) {
                return lastElement;
            }
        }

        return null;
    }

    /**
     * Scans from the end and returns the first file found, or null when the list holds no file,
     * which sends every missing cached file to the delete branch outside load-more.
     */
    private CloudItem findLastFile(ArrayList<CloudItem> backendContent) {
        CloudItem lastElement;
        // try to find last file in content
        for (int i = backendContent.size() - 1; i >= 0; i--) {
            lastElement = backendContent.get(i);
            if (lastElement instanceof FileDto) {
                return lastElement;
            }
        }

        return null;
    }
}
