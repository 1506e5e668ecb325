/*
 * Queues files for offline availability, marks them in the local file store, and manages the byte
 * quota of the offline cache, all through one shared instance. Callers stage work with
 * addFile/addFiles, addFolderWithExclusionList or addSearchWithExclusionList, then call tagFiles,
 * which picks folder, search or explicit-list mode from the staged folderId and searchKeyword.
 * Detagging is staged with addFileToDetag/addFilesToDetag and run by DetagTask, which calls
 * detagFiles, broadcasts a refresh and finally calls reset. The quota lives in preferences and
 * gets a default from free storage the first time it is read. Pending state is written to and read
 * back from an activity Bundle so a recreated activity can resume it.
 */
package com.orange.fr.cloudorange.common.support;

import android.os.Bundle;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.database.FileDao;
import com.orange.fr.cloudorange.common.dto.ActionToStack;
import com.orange.fr.cloudorange.common.dto.ActionToStack.ActionType;
import com.orange.fr.cloudorange.common.dto.CloudItem;
import com.orange.fr.cloudorange.common.dto.DownloadFolderDto;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.dto.SearchDto;
import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.CacheResult;
import com.orange.fr.cloudorange.common.model.DownloadState;
import com.orange.fr.cloudorange.common.model.EventType;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.NodeKind;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.ThumbnailState;
import com.orange.fr.cloudorange.common.model.TransferError;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.model.ViewMode;
import com.orange.fr.cloudorange.common.services.cacheUpdater.path.PathUpdater;
import com.orange.fr.cloudorange.common.services.manager.AudioServiceManager;
import com.orange.fr.cloudorange.common.services.manager.CacheUpdaterServiceManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager.PreferencesEditor;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType;
import com.orange.fr.cloudorange.common.login.ActivityTask;
import com.orange.fr.cloudorange.common.login.SearchTask.SearchOrigin;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OfflineFileManager extends BaseRestoreManager {

    /**
     * When non-null, tagFiles takes search mode; addFolderWithExclusionList clears it so that
     * folder mode is chosen instead.
     */
    private String searchKeyword;
    /**
     * Folder to tag, or the literal "FLAT_VIEW" for the flat view; addSearchWithExclusionList also
     * sets it, so hasPendingItems sees staged searches through this field.
     */
    private String folderId;
    /**
     * Set to false at the start of every tagFiles call and to true only for folder or search mode;
     * reset does not clear it.
     */
    private boolean tagInProgress = false;

    /**
     * Explicit files to tag; tagFiles uses them only when both folderId and searchKeyword are
     * null.
     */
    private ArrayList<FileDto> filesToTag;
    private ArrayList<FileDto> filesToDetag;
    /**
     * Filled with addAll rather than replaced, so items staged by several calls add up until reset
     * clears the list.
     */
    private ArrayList<CloudItem> exclusionList;
    /**
     * Falls back to MY_DISK when a staging call passes null; reset leaves it unchanged.
     */
    private Universe universe;

    // The unique instance
    private static OfflineFileManager instance = null;

    /*************************
     * INITIALIZING METHODS
     *************************/

    public OfflineFileManager() {
        // The lists start empty so size checks never meet null; restoreManagerState replaces them
        // only when the Bundle holds the matching key.
        logger = AppLogger.forClass(OfflineFileManager.class);
        filesToTag = new ArrayList<>();
        filesToDetag = new ArrayList<>();
        exclusionList = new ArrayList<>();
    }

    /**
     * Created lazily on first call; synchronized so concurrent first callers share one instance.
     */
    public synchronized static OfflineFileManager getInstance() {
        if (instance == null) {
            instance = new OfflineFileManager();
        }
        return instance;
    }

    /*************************
     * CACHE MANAGEMENT
     *************************/

    public CacheResult getCacheStatus() {
        // Compares the percentage of the quota in use with a resource maximum. For example, a 1000
        // MB quota with 950 MB used gives 95, which is OfflineCacheFull if the maximum is 90.
        // Integer division truncates. A zero quota leaves percentUsed at 100.
        int maxOfflineCacheStorage = MyCo.getAppContext().getResources().getInteger(R.integer.maxUseOfOfflineCacheStorage);
        long userOfflineCacheSize = getOfflineCacheSize();
        long percentUsed = 100;
        if (userOfflineCacheSize != 0) {
            percentUsed = (100 * getUsedCacheSize()) / userOfflineCacheSize;
        }
        if (percentUsed > maxOfflineCacheStorage) {
            logger.warn("checkCacheStatus", "Cache storage is full, percentUsed=" + percentUsed + " (>" + maxOfflineCacheStorage + "%)");
            return CacheResult.OfflineCacheFull;
        } else {
            return CacheResult.Ok;
        }
    }

    public CacheResult checkSpaceForFile(long fileSize) {
        // Converts the free storage from megabytes to bytes; fileSize must be in bytes. A file
        // exactly as large as the free space counts as not fitting because the test is <= 0, and
        // the device check comes before the quota check.
        long deviceAvailableStorage = CloudUtils.getAvailableStorageMb() * 1024L*1024L;
        if (deviceAvailableStorage - fileSize <= 0) {
            logger.warn("checkCacheStatus", "Not enough space on device to download file " +
                    "(fileSize=" + fileSize + ", deviceAvailableStorage=" + deviceAvailableStorage + ")");
            return CacheResult.DeviceFull;
        }

        // Remaining quota in bytes: a 500 MB quota with 480 MB used leaves 20 MB, so a 25 MB file
        // returns OfflineCacheFull.
        long availableCacheSize = getOfflineCacheSize() - getUsedCacheSize();
        if (availableCacheSize - fileSize <= 0) {
            logger.warn("checkCacheStatus", "Not enough space on device to download file " +
                    "(fileSize=" + fileSize + ", availableCacheSize=" + availableCacheSize + ")");
            return CacheResult.OfflineCacheFull;
        } else {
            return CacheResult.Ok;
        }
    }

    /*************************
     * OFFLINE MODE MANAGEMENT
     *************************/

    public void addFile(FileDto fileDto) {
        // Rejected files are only logged and never queued.
        if (canBeTagged(fileDto)) {
            filesToTag.add(fileDto);
        } else {
            logger.info("addFile", "File not added (infected or unknown type) : " + fileDto);
        }
    }

    /**
     * Rejects null, infected files, and Document files whose MIME type is null.
     */
    public boolean canBeTagged(FileDto fileDto) {
        return fileDto != null &&
                !fileDto.isInfected() &&
                !(fileDto.type == MediaType.Document && fileDto.getMimeType() == null);
    }

    /**
     * Items that are not FileDto instances are skipped without logging.
     */
    public void addFiles(List<CloudItem> cloudItems) {
        for (CloudItem cloudItem : cloudItems) {
            if (cloudItem instanceof FileDto) {
                addFile((FileDto)cloudItem);
            }
        }
    }

    /**
     * Clears the keyword so tagFiles takes folder mode. Earlier exclusions are kept and the new
     * ones are appended.
     */
    public void addFolderWithExclusionList(String folderId, List<CloudItem> itemsToExclude, Universe universe) {
        if (this.folderId != null) {
            logger.warn("addFolderWithExclusionList", "WARNING ! A list of files was already ready to be added. Should not happen (id:" + this.folderId + ", keyword:" + this.searchKeyword + ")");
        }
        this.searchKeyword = null;
        this.exclusionList.addAll(itemsToExclude);
        this.folderId = folderId;
        if (universe != null) {
            this.universe = universe;
        } else {
            this.universe = Universe.MY_DISK;
        }
    }

    /**
     * Unlike the folder variant, this leaves filesToTag in place and only warns about it. If
     * keyword is null, tagFiles treats the staged state as folder mode.
     */
    public void addSearchWithExclusionList(String folderId, String keyword, List<CloudItem> itemsToExclude, Universe universe) {
        if (this.folderId != null) {
            logger.warn("addSearchWithExclusionList", "WARNING ! A list of files was already ready to be added. Should not happen (id:" + this.folderId + ", keyword:" + keyword + ")");
        }
        if (filesToTag.size() != 0) {
            logger.warn("addSearchWithExclusionList", "WARNING ! A list of files was already ready to be added. Should not happen (number of files:" + filesToTag.size() + ", first file:" + filesToTag.get(0) + ")");
        }
        this.exclusionList.addAll(itemsToExclude);
        this.searchKeyword = keyword;
        this.folderId = folderId;
        if (universe != null) {
            this.universe = universe;
        } else {
            this.universe = Universe.MY_DISK;
        }
    }

    /**
     * Considering a list of files to be excluded, add all the others from a folder
     */
    private boolean addFilesFromFolder() {
        // Refreshes the folder listing through PathUpdater with pagination, partial results,
        // follow-up results and notifications turned off, then tags the stored content in bulk
        // through FileDao. Only called from tagFiles when folderId is non-null.
        logger.debug("addFilesFromFolderAndExclusionList", "Tag content : folder=" + folderId + ", universe=" + universe + ", itemsToExclude=" + exclusionList);

        if (filesToTag.size() != 0) {
            logger.warn("addFilesFromFolderAndExclusionList", "WARNING ! A list of files was already ready to be added. Should not happen (number of files:" + filesToTag.size() + ", first file:" + filesToTag.get(0) + ")");
        }
        // Browse all folder to add files (use PathUpdater)
        ViewMode viewMode = folderId.equals("FLAT_VIEW") ? ViewMode.FLAT_VIEW : ViewMode.LIST_FOLDER;
        DownloadFolderDto downloadFolderDto =
                new DownloadFolderDto(folderId, true, ActionStackManager.getInstance().getCurrentAction(), viewMode, true, universe);
        downloadFolderDto.setHavePagination(false);
        downloadFolderDto.setPartialResults(false);
        downloadFolderDto.setLaunchMoreResult(false);
        downloadFolderDto.setSendNotifications(false);
        // Tagging runs only when the path update reports success; otherwise false is returned and
        // nothing is tagged.
        boolean success = PathUpdater.getInstance().updatePath(downloadFolderDto);
        if (success) {
            try {
                if (folderId.equals("FLAT_VIEW")) {
                    logger.debug("addFilesFromFolderAndExclusionList", "Tag all files from flatView");
                    // The flat view passes null as the folder to tagOfflineContent.
                    FileDao.getInstance().tagOfflineContent(universe, null, exclusionList);
                } else {
                    logger.debug("addFilesFromFolderAndExclusionList", "Tag all files from treeView");
                    FileDao.getInstance().tagOfflineContent(universe, folderId, exclusionList);
                }
            } catch(Exception e) {
                // Any exception from the bulk tagging turns the result into false, even though the
                // path update succeeded.
                logger.error("addFilesFromFolderAndExclusionList", "Error when tagging offline files", e);
                success = false;
            }
        }
        return success;
    }

    /**
     * Runs a blocking file search (searchAndWait), then tags each result that is not in
     * exclusionList one by one through tagFile. Returns false on a null result or on any exception
     * thrown during origin selection or the search.
     */
    private boolean addFilesFromSearch() {
        logger.info("addFilesFromSearchAndExclusionList", "Tag search content : folder=" + folderId + ", keyword=" + searchKeyword + ", universe=" + universe + ", itemsToExclude=" + exclusionList);

        if (filesToTag.size() != 0) {
            logger.warn("addFilesFromSearchAndExclusionList", "WARNING ! A list of files was already ready to be added. Should not happen (number of files:" + filesToTag.size() + ", first file:" + filesToTag.get(0) + ")");
        }

        // Browse all folder to add all matching files (use SearchManager)
        SearchDto searchResult;
        try {
            SearchOrigin origin;
            // The flat view searches everything; otherwise the backend of the cached folder picks
            // the hub or the cloud origin.
            if (folderId.equals("FLAT_VIEW")) {
                origin = SearchOrigin.all;
            } else {
                Backend backend = CacheManager.getInstance().findFolder(folderId).getSource();
                if (backend == Backend.HUB) {
                    origin = SearchOrigin.hub;
                } else {
                    origin = SearchOrigin.cloud;
                }
            }
            searchResult = SearchManager.getInstance().searchAndWait(
                    universe, folderId, NodeKind.File, searchKeyword, true, false, false, origin);
            if (searchResult == null) {
                logger.error("addFilesFromSearchAndExclusionList", "Error when tagging offline files, search result is null");
                return false;
            }
        } catch(Exception e) {
            logger.error("addFilesFromSearchAndExclusionList", "Error when tagging offline files", e);
            return false;
        }

        logger.debug("addFilesFromSearchAndExclusionList", searchResult.getFiles().size() + " files to tag");
        for (FileDto file : searchResult.getFiles()) {
            // Membership depends on the equals implementation of the DTOs held in the list.
            if (!exclusionList.contains(file)) {
                logger.debug("addFilesFromSearchAndExclusionList", "Tag file " + file);
                tagFile(file);
            } else {
                logger.debug("addFilesFromSearchAndExclusionList", "File " + file + " is excluded : don't tag !");
            }
        }

        logger.info("addFilesFromSearchAndExclusionList", "Tag search content done");
        return true;
    }

    /**
     * Clears all staged work; universe and tagInProgress keep their values.
     */
    public void reset() {
        searchKeyword = null;
        folderId = null;
        filesToTag.clear();
        filesToDetag.clear();
        exclusionList.clear();
    }

    /**
     * Picks the mode in a fixed order. folderId "abc" with a null keyword gives folder mode.
     * folderId "abc" with keyword "x" gives search mode. Both null gives explicit-list mode.
     * Returns whether tagging went through; an empty explicit list calls resumeRestore and returns
     * false.
     */
    public boolean tagFiles() {
        boolean canStartTag = false;
        setTagInProgress(false);

        if (folderId != null && searchKeyword == null) {
            // add folder for offline navigation
            setTagInProgress(true);
            canStartTag = addFilesFromFolder();
        } else {
            logger.trace("tagFiles", "No content's folder to add");
            if (searchKeyword == null) {
                // Add files for offline
                logger.trace("tagFiles", "No content from search to add");
                if (filesToTag.size() == 0) {
                    logger.error("tagFiles", "Item list to check is empty");
                    resumeRestore();
                } else {
                    for (FileDto file : filesToTag) {
                        // Each file is handled by tagFile, which skips files already offline or
                        // absent from the store.
                        tagFile(file);
                    }
                    canStartTag = true;
                }
            } else {
                // add search for offline navigation
                setTagInProgress(true);
                canStartTag = addFilesFromSearch();
            }
        }
        return canStartTag;
    }

    /**
     * Looks up the stored record by id and acts only if it exists and is not yet offline. It
     * updates both the stored record and the passed DTO so that the caller's copy matches what is
     * saved.
     */
    private void tagFile(FileDto fileDto) {
        com.orange.fr.cloudorange.common.dao.FileDao fileDao = FileDao.getInstance().getFileById(fileDto.getId());
        if (fileDao == null) {
            logger.error("tagFile", "Meta is null then do nothing");
        } else if (!fileDao.isOfflineMode()) {
            fileDao.setOfflineMode(true);
            fileDto.setOffline(true);
            fileDao.setOfflineTransferFailureCause(TransferError.None);
            fileDto.setOfflineStatusReason(TransferError.None);
            // If the local file or thumbnail path is null or empty, the file is marked Waiting,
            // which is the status getNextFileForTransfer looks for. Otherwise the existing sizes
            // are checked against the device and the quota.
            if (fileDao.getLocalFile() == null || fileDao.getLocalFile().equals("") || fileDao.getLocalThumb() == null || fileDao.getLocalThumb().equals("")) {
                fileDao.setOfflineTransferStatus(SyncStatus.Waiting);
                fileDto.setOfflineStatus(SyncStatus.Waiting);
            } else {
                logger.debug("tagFile", "File and thumbnail already downloaded");
                CacheResult result = checkSpaceForFile(fileDao.getCacheFileSize() + fileDao.getThumbSize());
                logger.debug("tagFile", "Check file size : " + result);
                // Both DeviceFull and OfflineCacheFull end up as Failed with cause CacheOverQuota.
                if (result != CacheResult.Ok) {
                    fileDao.setOfflineTransferStatus(SyncStatus.Failed);
                    fileDto.setOfflineStatus(SyncStatus.Failed);
                    fileDao.setOfflineTransferFailureCause(TransferError.CacheOverQuota);
                    fileDto.setOfflineStatusReason(TransferError.CacheOverQuota);
                } else {
                    fileDao.setOfflineTransferStatus(SyncStatus.Success);
                    fileDto.setOfflineStatus(SyncStatus.Success);
                }
            }

            // Written back only on this newly-tagged path; already-offline records are left
            // untouched.
            FileDao.getInstance().updateFile(fileDao);
            logger.trace("tagFile", "File tagged offline : " + fileDao);
        } else {
            logger.debug("tagFile", "File already tagged offline : " + fileDao);
        }
    }

    /**
     * Unlike addFile, no filtering is applied, so null or infected entries are queued too.
     */
    public void addFileToDetag(FileDto fileDto) {
        filesToDetag.add(fileDto);
    }

    public void addFilesToDetag(List<CloudItem> items) {
        for (CloudItem cloudItem : items) {
            if (cloudItem instanceof FileDto) {
                addFileToDetag((FileDto)cloudItem);
            }
        }
    }

    /**
     * For each queued file found in the store, a file that is currently offline has its offline
     * flags cleared. For MIME types that are not sortable, the local copy is also deleted and the
     * record is marked NotDownloaded. Sortable types keep their local file. An empty queue calls
     * resumeRestore instead.
     */
    private void detagFiles() {
        if (filesToDetag.size() == 0) {
            logger.error("detagFiles", "Item list to detag is empty");
            resumeRestore();
        } else {
            com.orange.fr.cloudorange.common.dao.FileDao meta;
            FileDao fileDaoInst = FileDao.getInstance();
            for (FileDto file : filesToDetag) {
                meta = fileDaoInst.getFileById(file.getId());
                if (meta == null) {
                    logger.error("detagFiles", "Meta is null then do nothing");
                } else {
                    String idSongs = null;
                    // A music file whose id matches the one saved as playing stops playback,
                    // whether or not the file is currently offline.
                    if (file.type == MediaType.Music) {
                        idSongs = PreferencesManager.getInstance().getString(PreferenceKey.IdAudioFilePlaying, null);
                        //if the current song playing is the same as the deleted one
                        if (idSongs != null && idSongs.equals(file.getId())) {
                            AudioServiceManager.getInstance().stopMusic();
                        }
                    }
                    if (meta.isOfflineMode()) {
                        file.setOffline(false);
                        meta.setOfflineMode(false);
                        meta.setOfflineTransferStatus(SyncStatus.Unknown);
                        meta.setOfflineTransferFailureCause(TransferError.None);
                        // Sortable MIME types keep their local file and download state; only the
                        // offline flags change.
                        if (!meta.getMimeType().isSortable()) {
                            if (meta.getLocalFile() != null && !meta.getLocalFile().equals("")) {
                                File localMedia = new File(meta.getLocalFile());
                                if (localMedia.exists()) {
                                    localMedia.delete();
                                    logger.trace("detagFiles", "File removed from offline cache : " + localMedia.getAbsolutePath());
                                }
                            }
                            // The path is cleared and the state reset even when no file existed on
                            // disk.
                            meta.setLocalFile("");
                            meta.setStatus(DownloadState.NotDownloaded);
                        }
                        fileDaoInst.updateFile(meta);
                        logger.trace("detagFiles", "File detagged offline : " + meta);
                    } else {
                        logger.debug("detagFiles", "File already detagged offline : " + meta);
                    }
                }
            }
        }
    }

    /**
     * SAVE AND LOAD ACTIVITY DATAS
     */
    @Override
    protected void saveManagerState(BaseActivity activity, Bundle outState) {
        // Only non-empty lists and non-null values are written, so a later restore leaves fields
        // unchanged for absent keys. tagInProgress is not saved.
        if (outState != null) {
            if (filesToTag.size() >0) {
                outState.putSerializable("FILES_FOR_TAGGING_KEY", filesToTag);
            }
            if (filesToDetag.size() >0) {
                outState.putSerializable("FILES_FOR_DETAGGING_KEY", filesToDetag);
            }
            if (exclusionList.size() >0) {
                outState.putSerializable("EXCLUSION_LIST_KEY", exclusionList);
            }
            if(folderId != null){
                outState.putString("FOLDER_FOR_ADDING_KEY", folderId);
            }
            if(searchKeyword != null){
                outState.putString("KEYWORD_KEY", searchKeyword);
            }
            if (universe != null) {
                outState.putSerializable("BUNDLE_UNIVERSE_KEY", universe);
            }
        }
    }

    @Override
    protected void restoreManagerState(BaseActivity activity, Bundle savedInstanceState, Object... extraDatas) {
        if (savedInstanceState.containsKey("BUNDLE_UNIVERSE_KEY")) {
            universe = (Universe) savedInstanceState.getSerializable("BUNDLE_UNIVERSE_KEY");
        }
        if (savedInstanceState.containsKey("EXCLUSION_LIST_KEY")) {
            exclusionList = (ArrayList<CloudItem>) savedInstanceState.getSerializable("EXCLUSION_LIST_KEY");
        }
        if (savedInstanceState.containsKey("FILES_FOR_TAGGING_KEY")) {
            filesToTag = (ArrayList<FileDto>) savedInstanceState.getSerializable("FILES_FOR_TAGGING_KEY");
        }
        if (savedInstanceState.containsKey("FILES_FOR_DETAGGING_KEY")) {
            filesToDetag = (ArrayList<FileDto>) savedInstanceState.getSerializable("FILES_FOR_DETAGGING_KEY");
        }
        if (savedInstanceState.containsKey("FOLDER_FOR_ADDING_KEY")) {
            folderId = savedInstanceState.getString("FOLDER_FOR_ADDING_KEY");
        }
        if (savedInstanceState.containsKey("KEYWORD_KEY")) {
            searchKeyword = savedInstanceState.getString("KEYWORD_KEY");
        }
    }

    /*************************
     * OFFLINE CACHE MANAGEMENT
     *************************/

    /**
     * Get current space used by offline cache
     * @return size used in bytes
     */
    public long getUsedCacheSize() {
        // Sum in bytes of the cached files and cached thumbnails as reported by FileDao.
        return FileDao.getInstance().getOfflineCacheFileSize() + FileDao.getInstance().getOfflineThumbFileSize();
    }

    /**
     * Set max space allowed to offline cache
     */
    public boolean setOfflineCacheSize(long size) {
        // Rejects negative sizes. A size below current usage is refused when it would shrink the
        // quota, but accepted when it still grows a quota already exceeded. A size above the
        // allowed share of free storage is refused only when it grows the quota. Example: 2000 MB
        // free at 50% allows 1000 MB; asking for 1200 MB fails with an 800 MB quota but succeeds
        // with a 1500 MB one. Returns true once saved.
        boolean result = false;
        if (size >= 0) {
            if (size < getUsedCacheSize()) {
                if (getOfflineCacheSize() > size) {
                    logger.info("setOfflineCacheSize", "Too many files in the offline cache to decrease the size.");
                    return result;
                } else {
                    logger.info("setOfflineCacheSize", "Files size in cache exceeds the cache size but the user just increased the size of the cache");
                }
            }
            // The limit is free bytes times the resource percentage divided by 100.
            if (size > (CloudUtils.getAvailableStorageMb()*1024L*1024L*MyCo.getAppContext().getResources().getInteger(R.integer.maxUserOfflineCacheSize))/100) {
                if (getOfflineCacheSize() < size)
                {
                    logger.info("setOfflineCacheSize", "New Cache size exceeds the max.");
                    return result;
                } else {
                    logger.info("setOfflineCacheSize", "New Cache size exceeds the max but the user just decreased the size of the cache");
                }
            }

            PreferencesEditor editor = PreferencesManager.getInstance().edit();
            editor.putLong(PreferenceKey.OfflineCacheSize, size);
            editor.commit();
            result = true;
        }
        return result;
    }

    /**
     * Get max space that is allowed to offline cache
     * @return size in bytes
     */
    public long getOfflineCacheSize() {
        // On first read, computes a default of a resource percentage of the free megabytes, rounds
        // it down to a whole number of steps in bytes with at least one step, and saves it.
        // Example: 3000 MB free at 20% gives 600 MB, which a 100 MB step leaves at 600 MB; 40 MB
        // free gives 8 MB, which rounds to 0 and is raised to one step.
        if (!PreferencesManager.getInstance().contains(PreferenceKey.OfflineCacheSize)) {
            logger.info("getUserOfflineCacheSize", "Cache size not setted, define size");
            int defaultPercentOfUserOfflineCache = MyCo.getAppContext().getResources().getInteger(R.integer.defaultUserOfflineCacheSize);
            logger.debug("getUserOfflineCacheSize", "Get defaultUserOfflineCacheSize = " + defaultPercentOfUserOfflineCache + " %");
            long deviceFreeSizeInMo = CloudUtils.getAvailableStorageMb();
            logger.debug("getUserOfflineCacheSize", "Get deviceFreeSize = " + deviceFreeSizeInMo + " Mo");
            long userOfflineCacheSize = (deviceFreeSizeInMo*defaultPercentOfUserOfflineCache)/100;
            logger.debug("getUserOfflineCacheSize", "Get userOfflineCacheSize = " + userOfflineCacheSize + " Mo");
            int cacheSizeStep = getCacheSizeStep(userOfflineCacheSize * 1024 * 1024);
            logger.debug("getUserOfflineCacheSize", "Get cacheSizeStep = " + cacheSizeStep/1024/1024 + " Mo");
            userOfflineCacheSize = Math.max(((long)Math.floor(userOfflineCacheSize*1024 * 1024 / cacheSizeStep))*cacheSizeStep, cacheSizeStep);
            logger.debug("getUserOfflineCacheSize", "Get rounded userOfflineCacheSize = " + userOfflineCacheSize / 1024 / 1024 + " Mo");
            PreferencesEditor editor = PreferencesManager.getInstance().edit();
            editor.putLong(PreferenceKey.OfflineCacheSize, userOfflineCacheSize);
            editor.commit();
        }
        // The stored quota is in bytes.
        return PreferencesManager.getInstance().getLong(PreferenceKey.OfflineCacheSize, 0);
    }

    public int getCacheSizeStep(long offlineCacheSize) {
        // Quotas at or above the threshold resource get the high step and smaller ones the low
        // step; the threshold is compared with a size in bytes.
        return offlineCacheSize >= MyCo.getAppContext().getResources().getInteger(R.integer.offlineCacheSizeStepLevel) ? MyCo.getAppContext().getResources().getInteger(R.integer.offlineCacheSizeStepHigh) : MyCo.getAppContext().getResources().getInteger(R.integer.offlineCacheSizeStepLow);
    }

    /*************************
     * OFFLINE CONTENT MANAGEMENT
     *************************/

    public ThumbnailState getOfflineStatus(String fileId) {
        return getOfflineStatus(FileDao.getInstance().getFileById(fileId));
    }

    /**
     * A missing or non-offline record is NotOffline. A thumbnail is needed only for previewable
     * MIME types with no thumbnail path. Missing file plus needed thumbnail gives NeedBoth; only
     * the thumbnail gives NeedThumbnail; only the file gives NeedFile; neither gives Ok.
     */
    public ThumbnailState getOfflineStatus(com.orange.fr.cloudorange.common.dao.FileDao fileDao) {
        if (fileDao == null || !fileDao.isOfflineMode()) {
            return ThumbnailState.NotOffline;
        }
        String localThumb = fileDao.getLocalThumb();
        String localFile = fileDao.getLocalFile();
        boolean needThumb = (fileDao.getMimeType().isPreviewable() && (localThumb == null || localThumb.equals("")));
        boolean needFile = localFile == null || localFile.equals("");
        return needThumb
                ? (needFile ? ThumbnailState.NeedBoth : ThumbnailState.NeedThumbnail)
                : (needFile ? ThumbnailState.NeedFile : ThumbnailState.Ok);
    }

    /*************************
     * OFFLINE TRANSFER MANAGEMENT
     *************************/

    /**
     * Get next file that needs to be downloaded
     */
    public com.orange.fr.cloudorange.common.dao.FileDao getNextFileForTransfer() {
        com.orange.fr.cloudorange.common.dao.FileDao fileDao;
        // Takes the first Waiting record in the order FileDao returns them, or null when none
        // remain.
        List<com.orange.fr.cloudorange.common.dao.FileDao> remainingFiles = FileDao.getInstance().getFilesByOfflineStatus(SyncStatus.Waiting);
        if (remainingFiles.size() != 0) {
            logger.debug("getNextFileForTransfer", "Remaining files to download : " + remainingFiles.size());
            fileDao = remainingFiles.get(0);
            logger.debug("getNextFileForTransfer", "Next file : " + fileDao);
        } else {
            logger.debug("getNextFileForTransfer", "No next file");
            fileDao = null;
        }
        return fileDao;
    }

    public void resetOfflineTransferStatus() {
        // Errors are logged and swallowed, so callers cannot tell whether the reset succeeded.
        try {
            FileDao.getInstance().resetOfflineTransferStatus();
        } catch(Exception e) {
            logger.error("razOfflineFilesTransferStatus", "Error when raz offline status", e);
        }
    }

    /**
     * Check if some offline transfers are not finished
     */
    public boolean hasUnfinishedTransfers() {
        List<com.orange.fr.cloudorange.common.dao.FileDao> offlineFiles = FileDao.getInstance().getOfflineFiles();
        for (com.orange.fr.cloudorange.common.dao.FileDao fileDao : offlineFiles) {
            // Any status other than Success, including Failed, Waiting and Unknown, counts as
            // unfinished.
            if (fileDao.getOfflineTransferStatus() != SyncStatus.Success) {
                return true;
            }
        }
        return false;
    }

    public boolean checkAndStartDownload() {
        boolean hasUnfinishedTransfers = hasUnfinishedTransfers();
        logger.debug("checkAndStartDownloadProcess", "Check if we have not finished transfers : " + hasUnfinishedTransfers);

        if (hasUnfinishedTransfers) {
            logger.debug("checkAndStartDownloadProcess", "Start offline download process");
            // The offline download service is started only when some offline file has not reached
            // Success.
            CacheUpdaterServiceManager.getInstance().startOfflineDownload();
            return true;
        }
        return false;
    }

    public boolean hasPendingItems() {
        // Staged searches count through folderId, which addSearchWithExclusionList also sets; an
        // empty folderId counts as nothing pending.
        return (filesToTag != null && filesToTag.size() != 0) || (folderId != null && !folderId.equals(""));
    }

    public int getFilesToTagCount() {
        return filesToTag.size();
    }

    public int getFilesToDetagCount() {
        return filesToDetag.size();
    }

    public FileDto getFirstFileToTag() {
        return filesToTag != null && filesToTag.size() != 0 ? filesToTag.get(0) : null;
    }

    public FileDto getFirstFileToDetag() {
        return filesToDetag != null && filesToDetag.size() != 0 ? filesToDetag.get(0) : null;
    }

    public boolean getTagInProgress() {
        return tagInProgress;
    }

    public void setTagInProgress(boolean tagInProgress) {
        this.tagInProgress = tagInProgress;
    }

    /**
     * Runs detagFiles in doInBackground behind a loading popup that cannot be cancelled, then
     * closes the popup, broadcasts a refresh on the "offline" topic, and resets the manager. The
     * caller must queue files with addFileToDetag or addFilesToDetag before executing the task.
     */
    public static class DetagTask extends ActivityTask<Void, Void, Void> {

        public DetagTask(BaseActivity activity) {
            super(activity);
        }

        @Override
        protected void onPreExecute() {
            String[] message = new String[1];
            // The popup receives its text as a one-element argument array.
            message[0] = activity.getString(R.string.detagOfflineFileLoadingPopupMessage);
            PopupManager.getInstance().showPopupWithArgs(
                    (BaseActivity)activity, PopupType.LOADING, false, true, message);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return detagAllFiles(params);
        }

        protected Void detagAllFiles(Void... params) {
            OfflineFileManager.getInstance().detagFiles();
            return null;
        }

        @Override
        protected void handleResult(Void aVoid) {
            onDetagFinished(aVoid);
        }

        protected void onDetagFinished(Void aVoid) {
            PopupManager.getInstance().closePopup((BaseActivity) activity, PopupType.LOADING);

            // The count is read before reset clears the queue, so reset has to stay last. With
            // more than one file a single batch refresh is sent; with exactly one, the file itself
            // goes in the event; with zero, nothing is broadcast.
            int filesToDetag = OfflineFileManager.getInstance().getFilesToDetagCount();
            if (filesToDetag > 1) {
                // Batch detag of several files
                TopicBroadcaster.getInstance().broadcastMessage(
                        new TopicMessage("offline",
                                new TopicPayload(null, EventType.OFFLINE_REFRESH_SEVERAL_TAGS)));
            } else if (filesToDetag == 1) {
                // Detag one file -> update properties only
                FileDto fileDto = OfflineFileManager.getInstance().getFirstFileToDetag();
                if (fileDto != null) {
                    ActionToStack action = ActionStackManager.getInstance().getCurrentAction();
                    // Only a current search action gets the updated item; other action types rely
                    // on the broadcast alone.
                    if (action != null && action.getType() == ActionType.SEARCH) {
                        action.updateItem(fileDto);
                    }
                }
                TopicBroadcaster.getInstance().broadcastMessage(
                        new TopicMessage("offline",
                                new TopicPayload(null, EventType.OFFLINE_REFRESH_ONE_TAG,fileDto)));
            }
            OfflineFileManager.getInstance().reset();
            // The offline playlist is refreshed after detagging, since detagging can remove local
            // copies of music files.
            AudioServiceManager.getInstance().updateOfflinePlaylist();
        }

        @Override
        public boolean isCancellable() {
            return false;
        }
    }
}
