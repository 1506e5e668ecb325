/*
 * Stages files and folders that the user selected for transfer, and also serves as a front over
 * the transfer and chunk-upload database tables. Callers stage items with addFile, addFolder or
 * addSearchFolder. They then call processPendingFolders to expand folders into file entries
 * through a browse or search mediation, and checkFiles to check counts and fill in default upload
 * destinations. Last comes submit, which creates local folders, writes the staged files to the
 * database in batches, clears the staging lists and starts the download, upload or sync services.
 * The staging lists share one lock and can be saved to and restored from an activity Bundle. The
 * same singleton starts, tracks and cancels the background threads that recover existing photos
 * and videos.
 */
package com.orange.fr.cloudorange.common.support;

import android.net.Uri;
import android.os.Bundle;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.h.exception.MediationBaseException;
import com.orange.fr.cloudorange.common.h.param.FileListParams;
import com.orange.fr.cloudorange.common.h.param.FileSearchParams;
import com.orange.fr.cloudorange.common.h.param.IdParams;
import com.orange.fr.cloudorange.common.api.request.BrowseFolderMediation;
import com.orange.fr.cloudorange.common.api.request.GetFileInformationRequest;
import com.orange.fr.cloudorange.common.api.request.SearchMediation;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dao.ChunkUploadDao;
import com.orange.fr.cloudorange.common.dao.FileTransferDao;
import com.orange.fr.cloudorange.common.dao.FolderDao;
import com.orange.fr.cloudorange.common.database.ChunkUploadFileDao;
import com.orange.fr.cloudorange.common.database.FolderInfoDao;
import com.orange.fr.cloudorange.common.dto.CloudItem;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.dto.SearchDto;
import com.orange.fr.cloudorange.common.login.FileTransferCheckTask;
import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.ConnectionMedium;
import com.orange.fr.cloudorange.common.model.EventType;
import com.orange.fr.cloudorange.common.model.FolderType;
import com.orange.fr.cloudorange.common.model.ListItemType;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.SyncMode;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.model.TransferCheck;
import com.orange.fr.cloudorange.common.model.TransferError;
import com.orange.fr.cloudorange.common.model.UploadStatus;
import com.orange.fr.cloudorange.common.services.MediaContent;
import com.orange.fr.cloudorange.common.services.fileTransfer.ExistingMediaRecoveryThread;
import com.orange.fr.cloudorange.common.services.manager.FileTransferServiceManager;
import com.orange.fr.cloudorange.common.services.manager.SyncServiceManager;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * The staging calls suspendRestore when items are added, and resumeRestore when the selection is
 * cancelled or checkFiles finds it empty, so BaseRestoreManager always sees whether a selection is
 * open.
 */
public class FileTransferManager extends BaseRestoreManager {

    /**
     * A single static logger; each call passes the method name as its first argument.
     */
    private final static AppLogger logger = AppLogger.forClass(FileTransferManager.class);

    /**
     * Created lazily by getInstance; every other method works on this one shared instance.
     */
    private static FileTransferManager instance = null;
    /**
     * Set by checkFiles and cleared by addFile and cancel. submit reports an error when it is
     * false, so adding any file after a check requires a new checkFiles before submitting.
     */
    private boolean checkSizeCalled = false;
    /**
     * Holds only the most recent value passed to addFolder or addSearchFolder, and it applies to
     * every staged folder. When true, expanded files are placed under a folder named after their
     * source folder inside the download folder. cancel sets it back to true.
     */
    private boolean keepFolderTree = true; // only for folder transfer
    /**
     * Sent as the search limit only when greater than zero. processPendingFolders resets it to 0
     * after running the search.
     */
    private int searchLimit = 0; // only for folder transfer
    /**
     * Result of the most recent checkFiles. It is written to the saved Bundle, and a value other
     * than Ok on restore starts a new check task.
     */
    private TransferCheck checkStatus = TransferCheck.Ok;

    /**
     * Monitor for the blocks that change pendingFiles, foldersToAdd, foldersToCreate and
     * excludedItems. Java monitors are reentrant, so addFile can take it again while
     * processPendingFolders already holds it.
     */
    private Object lock = new Object();

    // background threads for media synchronisation
    private ExistingMediaRecoveryThread photoThread = null;
    /**
     * Both fields hold the same thread when a single addExistingMediaTransfers call covers photos
     * and videos.
     */
    private ExistingMediaRecoveryThread videoThread = null;
    // Replaced recovery threads that were still running, for stopMediaThreads.
    private final List<ExistingMediaRecoveryThread> replacedMediaThreads = new ArrayList<ExistingMediaRecoveryThread>();

    // for search request
    private FileTransferDao searchFolder = null;
    /**
     * Set by addSearchFolder and read once by processPendingFolders. That method clears them after
     * the search, but only when the folder id was found in the local folder table.
     */
    private String searchKeyword = null;

    /**
     * Database management
     */
    private com.orange.fr.cloudorange.common.database.FileTransferDao fileDatabase = new com.orange.fr.cloudorange.common.database.FileTransferDao();
    /**
     * fileDatabase uses the fully qualified database FileTransferDao because the imported dao
     * FileTransferDao, the per-file record, has the same simple name. itemDatabase stores the
     * chunk rows of chunked uploads, keyed by a string id.
     */
    private ChunkUploadFileDao itemDatabase = new ChunkUploadFileDao();

    /**
     * Files waiting for checkFiles and submit. Each entry is a transfer record not yet written to
     * the database.
     */
    private ArrayList<FileTransferDao> pendingFiles = new ArrayList<FileTransferDao>();
    /**
     * Folders waiting for processPendingFolders to turn them into file entries.
     */
    private ArrayList<FileTransferDao> foldersToAdd = new ArrayList<FileTransferDao>();
    /**
     * Local directory paths collected while expanding folders and created in one pass by
     * createLocalFolders.
     */
    private ArrayList<String> foldersToCreate = new ArrayList<String>();

    // folders and files to exclude from folder recursive selection
    private ArrayList<CloudItem> excludedItems = new ArrayList<CloudItem>();

    /**
     * Returns the single instance of the file transfer manager.
     */
    public static synchronized FileTransferManager getInstance() {
        // The method is synchronized, so two threads arriving together cannot each build their own
        // instance.
        if (instance == null) {
            instance = new FileTransferManager();
        }
        return instance;
    }

    /**
     * Adds the given file to the list of files to process.
     *
     * @param item The file to add.
     */
    public boolean addFile(FileTransferDao item) {
        // True only for an upload whose URI parses. Downloads and failed checks return false.
        boolean isValid = false;
        // A null item or a size of -1 is reported through CloudUtils.throwOrLogError. If that
        // helper only logs, execution falls through to the add below.
        if (item == null) {
            CloudUtils.throwOrLogError(logger, "Item is null !");
        } else if (item.getSize() == -1) {
            CloudUtils.throwOrLogError(logger, "Item size is empty !");
        } else {
            if (item.getAction() == TransferCategory.Upload) {
                /*
                 * Check if file URI is valid
                 */
                try {
                    URI uriOut = new URI(item.getUri());
                    isValid = true;
                } catch (Exception e) {
                    CloudUtils.throwOrLogError(logger, "Item Uri is not valid ! (" + item.getUri() + ")");
                }
            }
        }
        // The item is queued here whatever the checks above decided, unless throwOrLogError threw.
        logger.debug("addFile", "Add file to temporary list [" + item + "]");
        synchronized (lock) {
            pendingFiles.add(item);
        }
        // Every add suspends restore. It is resumed in cancel or when checkFiles finds the list
        // empty.
        suspendRestore();
        // Any earlier check no longer covers the list now that it has grown.
        checkSizeCalled = false;
        return isValid;
    }

    /**
     * Adds the given folder to the list of folders to process.
     *
     * @param item The folder to add.
     */
    public void addFolder(FileTransferDao item, boolean keepFolderTree, List<CloudItem> excludedItems) {
        // If throwOrLogError only logs, the null still goes into foldersToAdd.
        // processPendingFolders skips null entries.
        if (item == null) {
            CloudUtils.throwOrLogError(logger, "Item is null !");
        }
        logger.debug("addFolder", "Add folder to temporary list [" + item + "]");
        synchronized (lock) {
            foldersToAdd.add(item);
            if (excludedItems != null) {
                // Exclusions build up across calls. They are cleared only by cancel or by the
                // too-many-files stop in processPendingFolders.
                this.excludedItems.addAll(excludedItems);
            }
            // A later call overwrites this flag for every folder staged earlier, not just for this
            // item.
            this.keepFolderTree = keepFolderTree;
        }
        suspendRestore();
    }

    /**
     * Add the given item in the list for a comming search request.
     *
     * @param excludedItems the list of folder and file to exclude from request result
     */
    public void addSearchFolder(FileTransferDao item, boolean keepFolderTree, List<CloudItem> excludedItems,
                                String searchKeyword, int limit) {
        if (item == null) {
            CloudUtils.throwOrLogError(logger, "Item is null !");
        }
        logger.debug("addFolderWithSearchRequest", "Add folder with a search query ('" + searchKeyword
                + "') to temporary list [" + item + "]");
        synchronized (lock) {
            // Only one search folder is held, so a second call replaces the first. Unlike
            // addFolder, this method does not call suspendRestore.
            this.searchFolder = item;
            this.searchKeyword = searchKeyword;
            this.searchLimit = limit;
            if (excludedItems != null) {
                this.excludedItems.addAll(excludedItems);
            }
            this.keepFolderTree = keepFolderTree;
        }
    }

    /**
     * Adds the given folder to the list of folders to process.
     *
     * @param item The folder to add.
     */
    public void addFolderItem(FileTransferDao item) {
        // Uses keepFolderTree true and no exclusions. processPendingFolders uses it for folders
        // returned by a search.
        this.addFolder(item, true, null);
    }

    /**
     * The validity results from addFile are ignored. Every position is logged at warn level.
     */
    public void addFiles(List<FileTransferDao> fileDaoList) {
        int i = 0;
        for (FileTransferDao fileDao : fileDaoList) {
            i++;
            logger.warn("addFiles", "position:" + i);
            this.addFile(fileDao);
        }
    }

    /**
     * This method retrieve the files of the added folders with a browse folder mediation, and adds them to the
     * files list to process.
     * This method is blocking, there is not sync behind.
     */
    public void processPendingFolders() {
        // Each call takes either the search branch or the folder branch, never both. Folders found
        // by a search go into foldersToAdd through addFolderItem, so a second call is needed to
        // expand them.
        if (searchFolder != null) {
            SearchMediation searchMediation = new SearchMediation();
            SearchDto searchResult = null;
            logger.info("addFolderWithSearchRequest", "add folder " + searchFolder.getName() + " with search request '" + searchKeyword + "'");
            FolderInfoDao folderInfoDao = new FolderInfoDao();
            // The local file id is mapped to the folder's external id, which is what the mediation
            // expects. If the id is unknown, the method only logs and leaves the search fields
            // set.
            FolderDao folderDao = folderInfoDao.findById(searchFolder.getFileId());
            if (folderDao == null) {
                logger.error("addFolderWithSearchRequest", "Folder ID " + searchFolder.getFileId() + " does not exists");
            } else {
                boolean isSuccess = false;
                try {
                    // Add mediation parameters
                    searchMediation.setParameter(FileSearchParams.keyword, searchKeyword);
                    searchMediation.setParameter(FileSearchParams.folderId, folderDao.getExternalId());
                    // With no storage tag, the universe filter is left out and the search is not
                    // restricted to a universe.
                    if (searchFolder.getUniverse().storageTag != null) {
                        searchMediation.setParameter(FileSearchParams.fileUniverse, searchFolder.getUniverse().storageTag);
                    }
                    if(searchLimit > 0 ) {
                        searchMediation.setParameter(FileSearchParams.limit, String.valueOf(searchLimit));
                    }
                    // Results are ordered by relevance score instead of by name or date.
                    searchMediation.setParameter(FileSearchParams.sortField, "score");

                    // Execute the cloud mediation
                    searchResult = searchMediation.validateRequiredParameters();
                    isSuccess = true;
                } catch (MediationBaseException mbe) {
                    logger.error("", "", mbe);
                }

                // Create transfer dao from files and folders
                ArrayList<CloudItem> files = new ArrayList<CloudItem>();
                if (isSuccess) {
                    if(searchResult.getFiles() != null) {
                        // add files to temp list
                        files.addAll(searchResult.getFiles());
                    } else {
                        logger.debug("addFolderWithSearchRequest", "No file to process");
                    }
                    if(searchResult.getFolders() != null) {
                        //add folder to temp list
                        files.addAll(searchResult.getFolders());
                    } else {
                        logger.debug("addFolderWithSearchRequest", "No folder to process");
                    }

                    // Exclude files and folders
                    files.removeAll(excludedItems);
                    for (CloudItem item : files) {
                        FileTransferDao dao = new FileTransferDao();
                        if (item instanceof FileDto) {
                            FileDto file = (FileDto) item;
                            dao.setAction(searchFolder.getAction());
                            dao.setSource(file.getSource());
                            dao.setRemotePath(file.getCHubId());
                            String filePath = "";

                            // The relative path is what follows the search folder's destination.
                            // For example, destination "/Docs" and file path "/Docs/a/b.txt" give
                            // "/a/b.txt". A shorter path gives an empty string and error logs.
                            if (file.path.length() >= searchFolder.getDestination().length()) {
                                filePath = file.path.substring(searchFolder.getDestination().length());
                            } else {
                                filePath = "";
                                logger.error("addFolderWithSearchRequest", "Substring error. Set filePath to empty string.");
                                logger.error("addFolderWithSearchRequest", "file.path:" + file.path + " parentFolder.getDestination()=" + searchFolder.getDestination());
                            }
                            String destinationBaseFolder = StorageUtils.getDownloadFolder(MyCo.getAppContext()) + "/";
                            // Picks the first name not yet on disk. If "<download>/Docs" exists,
                            // the loop tries "Docs (1)", then "Docs (2)", and keeps the first free
                            // one.
                            if (keepFolderTree) {
                                String tmpDestinationBaseFolder = destinationBaseFolder + searchFolder.getName();
                                int i = 1;
                                // Only the disk is checked. Folders are created later by
                                // createLocalFolders, so every file in one run resolves to the
                                // same free name, and that path is added to foldersToCreate once
                                // per file. mkdirs on a directory that already exists just returns
                                // false.
                                while (new File(tmpDestinationBaseFolder).exists()) {
                                    tmpDestinationBaseFolder = destinationBaseFolder + searchFolder.getName() + " (" + i + ")";
                                    i++;
                                }
                                destinationBaseFolder = tmpDestinationBaseFolder;
                                foldersToCreate.add(destinationBaseFolder);
                            }
                            // Continuing the example, the result is "<download>/Docs" +
                            // "/a/b.txt", or "<download>/" + "/a/b.txt" when keepFolderTree is
                            // false.
                            dao.setDestination(destinationBaseFolder + filePath);

                            // Strip the leading '/' from the path used as file ID
                            String updatedPath = file.path;
                            if (updatedPath.startsWith("/")) {
                                // replaceFirst takes a regex, and "/" has no special meaning
                                // there, so only the first character is dropped: "/Docs/a/b.txt"
                                // becomes "Docs/a/b.txt".
                                updatedPath = updatedPath.replaceFirst("/", "");
                            }
                            dao.setFileId(updatedPath);
                            dao.setUniverse(searchFolder.getUniverse());
                            dao.setSize(file.size);
                            dao.setFileType(file.type);
                            if (file.getLocalThumb() != null) {
                                // The cached thumbnail name is relative, so it is joined to the
                                // app's base storage path.
                                dao.setThumbUri(StorageUtils.getBasePath(MyCo.getAppContext())
                                        + "/" + file.getLocalThumb());
                            }
                            this.addFile(dao);
                        } else if (item instanceof FolderDto) {
                            FolderDto folder = (FolderDto) item;
                            // Subfolders from a search are always queued as downloads. They take
                            // the current universe from ActionStackManager, not the search
                            // folder's universe.
                            dao.setAction(TransferCategory.Download);
                            dao.setSource(folder.getSource());
                            dao.setFileId(folder.getExternalId());
                            dao.setRemotePath(folder.getId());
                            dao.setDestination(folder.path);
                            dao.setUniverse(ActionStackManager.getInstance().getCurrentUniverse());
                            // getInstance returns this same singleton, so the folder goes into
                            // this.foldersToAdd and waits for the next processPendingFolders call.
                            FileTransferManager.getInstance().addFolderItem(dao);
                        }
                    }
                } else {
                    logger.error("addItemsFromFolders", "Something went wrong in the search process, aborting operation");
                }
                // Clearing these makes the next call take the folder branch and expand any folders
                // queued above.
                searchFolder = null;
                searchLimit = 0;
                searchKeyword = null;
            }
        } else {
            if (foldersToAdd.size() != 0) {
                logger.info("addItemsFromFolders", "Files of " + foldersToAdd.size() + " folder(s) to add");

                // The upload maximum is read from a string resource. A value that is not a number
                // throws NumberFormatException here.
                int uploadFileMax = Integer.valueOf(MyCo.getAppContext().getResources()
                                                   .getString(R.string.filesUploadMax)).intValue();

                // The whole expansion, including the network browse of each folder, runs while
                // holding the lock. Other callers of addFile or cancel wait until it finishes.
                synchronized (lock) {
                    for (FileTransferDao parentFolder : foldersToAdd) {
                        if (parentFolder != null) {
                            // getItemsFromFolder returns null for a folder missing from the local
                            // table, and an empty list when the browse fails or finds nothing.
                            // Both cases skip the folder.
                            ArrayList<CloudItem> files = getItemsFromFolder(parentFolder);
                            if (files != null && files.size() != 0) {
                                for (CloudItem item : files) {
                                    // check whether cloud item path starts with excluded items, to exclude directories
                                    boolean excludeFolder = false;
                                    if (excludedItems.size() > 0) {
                                        for (CloudItem excluded : excludedItems) {
                                            // Path prefix test: an excluded folder "/Docs/tmp"
                                            // removes "/Docs/tmp/a.jpg". Items with a null path
                                            // are never matched this way.
                                            if ((item.path != null) && (excluded.path != null)
                                                && (item.path.startsWith(excluded.path))) {
                                                excludeFolder = true;
                                                break;
                                            }
                                        }
                                    }
                                    // Check if the path is contained in excludeItems :
                                    if (!excludeFolder & !excludedItems.contains(item)) {
                                        // The cast depends on the browse requesting type FILE. A
                                        // CloudItem of another subtype would throw
                                        // ClassCastException.
                                        FileDto file = (FileDto) item;
                                        FileTransferDao dao = new FileTransferDao();
                                        dao.setAction(parentFolder.getAction());
                                        dao.setRemotePath(file.getCHubId());
                                        dao.setSource(file.getSource());

                                        String filePath = "";
                                        // Same relative path rule as the search branch.
                                        // Destination "/Docs" with path "/Docs/x.jpg" gives
                                        // "/x.jpg".
                                        if (file.path.length() >= parentFolder.getDestination().length()) {
                                            filePath = file.path.substring(parentFolder.getDestination().length());
                                        } else {
                                            filePath = "";
                                            logger.error("addItemsFromFolders", "Substring error. Set filePath to empty string.");
                                            logger.error("addItemsFromFolders", "file.path:" + file.path + " parentFolder.getDestination()=" + parentFolder.getDestination());
                                        }
                                        String destinationBaseFolder = StorageUtils.getDownloadFolder(MyCo.getAppContext()) + "/";
                                        if (keepFolderTree) {
                                            String tmpDestinationBaseFolder = destinationBaseFolder + parentFolder.getName();
                                            int i = 1;
                                            while (new File(tmpDestinationBaseFolder).exists()) {
                                                tmpDestinationBaseFolder = destinationBaseFolder + parentFolder.getName() + " (" + i + ")";
                                                i++;
                                            }
                                            destinationBaseFolder = tmpDestinationBaseFolder;
                                            foldersToCreate.add(destinationBaseFolder);
                                        }
                                        dao.setDestination(destinationBaseFolder + filePath);

                                        // Strip the leading '/' from the path used as file ID
                                        String updatedPath = file.path;
                                        if (updatedPath.startsWith("/")) {
                                            updatedPath = updatedPath.replaceFirst("/", "");
                                        }
                                        dao.setFileId(updatedPath);
                                        dao.setUniverse(parentFolder.getUniverse());
                                        dao.setSize(file.size);
                                        dao.setFileType(file.type);
                                        if (file.getLocalThumb() != null) {
                                            dao.setThumbUri(StorageUtils.getBasePath(MyCo.getAppContext()) + "/" + file.getLocalThumb());
                                        }
                                        this.addFile(dao);
                                    }
                                }

                                // check if too much files are selected
                                if (pendingFiles.size() > uploadFileMax) {
                                    logger.info("addItemsFromFolders", "Too much files selected ! Stop mediation request (" + pendingFiles.size() + "files"
                                            + " selected)");
                                    // Stopping drops the remaining folders, the planned
                                    // directories and the exclusions, but keeps the files already
                                    // staged.
                                    foldersToAdd.clear();
                                    foldersToCreate.clear();
                                    excludedItems.clear();
                                    return;
                                }

                            }
                        }
                    }

                    logger.info("addItemsFromFolders", "All files from folders added. Clear folders to add");
                    // Only the folder list is cleared. excludedItems stays until cancel.
                    foldersToAdd.clear();
                }
            } else {
                logger.info("addItemsFromFolders", "No folders to add");
            }
        }
    }

    /**
     * Create addition local folder.
     */
    public void createLocalFolders() {
        // Logged outside the lock, so the count may differ from the loop below if another thread
        // changes the list in between.
        logger.info("createLocalFoldersAndClearList", foldersToCreate.size() + " folder(s) to create");
        synchronized (lock) {
            for (String folder : foldersToCreate) {
                File file = new File(folder);
                // mkdirs also creates missing parents. Its boolean result is ignored, so a failed
                // creation is still logged as created.
                file.mkdirs();
                logger.info("createLocalFoldersAndClearList", folder + " created");
            }
            // Clearing makes a second call do nothing until more folders are expanded.
            foldersToCreate.clear();
        }
    }

    /**
     * Recursively gets folder items.
     *
     * @param parentFolder The folder to browse.
     * @return The list of items.
     */
    private ArrayList<CloudItem> getItemsFromFolder(FileTransferDao parentFolder) {
        // Returns null when the folder id is missing from the local table. Otherwise it returns a
        // list that is empty after a failed browse or an empty result.
        FolderDto result = null;
        BrowseFolderMediation browseFolder = new BrowseFolderMediation();
        boolean isSuccess = false;
        logger.info("getItemsFromFolder", "get files recurcively from " + parentFolder.getName());

        FolderInfoDao folderInfoDao = new FolderInfoDao();
        FolderDao folderDao = folderInfoDao.findById(parentFolder.getFileId());
        if (folderDao == null) {
            logger.error("getItemsFromFolder", "Folder ID " + parentFolder.getFileId() + " does not exists");
        } else {
            try {
                // Add mediation parameters
                browseFolder.addParameter(FileListParams.id, folderDao.getExternalId());
                // One more than the download maximum, so an overflow can be seen: with a maximum
                // of 500, up to 501 files come back, and checkFiles then reports
                // ExceedsMaxDownloadFileCount.
                int browseLimit = Integer.valueOf(MyCo.getAppContext().getResources()
                        .getString(R.string.filesDownloadMax)).intValue() + 1;
                browseFolder.addParameter(FileListParams.limit, String.valueOf(browseLimit));
                browseFolder.addParameter(FileListParams.type, "FILE");
                // Flat mode with type FILE returns the files of the whole subtree in one list.
                // That is how the method reads folders recursively without calling itself.
                browseFolder.addParameter(FileListParams.flatMode, "true");
                browseFolder.addParameter(FileListParams.sortFileOrder, "ASC");
                if (parentFolder.getUniverse().storageTag != null) {
                    browseFolder.addParameter(FileListParams.fileUniverse, parentFolder.getUniverse().storageTag);
                }
                // Folders from the CLOUD backend are browsed with origin cloud. Every other source
                // uses origin hub.
                if (folderDao.getSource() == Backend.CLOUD) {
                    browseFolder.addParameter(FileListParams.origin, BrowseFolderMediation.Origin.cloud.name());
                } else {
                    browseFolder.addParameter(FileListParams.origin, BrowseFolderMediation.Origin.hub.name());
                }
                // Execute the cloud mediation
                result = browseFolder.validateRequiredParameters();
                isSuccess = true;
            } catch (MediationBaseException mbe) {
                logger.error("", "", mbe);
            }

            ArrayList<CloudItem> files = new ArrayList<CloudItem>();
            // A failed browse or a null file list both give an empty list, not null.
            if (isSuccess && result.files != null) {
                // add files to temp list
                files.addAll(result.files);
            }

            logger.info("getItemsFromFolder", files.size() + " file(s) returned");
            return files;
        }
        return null;
    }

    /*
     * Database helpers
     */

    /**
     * Gets a file with its unique identifier.
     */
    public FileTransferDao getFileById(long id) {
        // The remaining methods down to getFilesByActionsAndStatus delegate straight to the
        // transfer or chunk tables. Only getFilesByThread adds logic of its own.
        return fileDatabase.getById(id);
    }

    /**
     * Gets all files for the given action.
     */
    public List<FileTransferDao> getFilesByAction(TransferCategory action) {
        return fileDatabase.getAllByAction(action);
    }

    /**
     * Gets all files for the given actions.
     */
    public List<FileTransferDao> getFilesByActions(Set<TransferCategory> actions) {
        return fileDatabase.getAllByActions(actions);
    }

    public List<FileTransferDao> getAllFiles() {
        return fileDatabase.getAll();
    }

    public int getFileCount() {
        return fileDatabase.count();
    }

    public int getCountByStatus(SyncStatus status) {
        return fileDatabase.countByStatus(status);
    }

    public int getCountByActions(Set<TransferCategory> actions) {
        return fileDatabase.countByActions(actions);
    }

    public int getCountByActionsAndStatus(Set<TransferCategory> actions, SyncStatus status) {
        return fileDatabase.countByActionsAndStatus(actions, status);
    }

    public List<SyncStatus> getStatusesByActions(Set<TransferCategory> actions) {
        return fileDatabase.getStatusesByActions(actions);
    }

    public List<TransferError> getErrorsByActions(Set<TransferCategory> actions) {
        return fileDatabase.getFailureCausesByActions(actions);
    }

    public Date getLastChangeDate(Set<TransferCategory> actions) {
        return fileDatabase.getLastEndDate(actions);
    }

    public boolean hasFilesByAction(TransferCategory action) {
        return fileDatabase.hasNotSuccessfulAction(action);
    }

    public boolean hasUnfinishedFiles(TransferCategory action) {
        return fileDatabase.hasFailedAction(action);
    }

    /**
     * Loads every row and filters by thread id in memory, so the cost grows with the whole table,
     * not with the size of the result.
     */
    public List<FileTransferDao> getFilesByThread(long threadId) {
        List<FileTransferDao> files = fileDatabase.getAll();
        List<FileTransferDao> threadFiles = new ArrayList<FileTransferDao>();
        for (FileTransferDao file : files) {
            if (file.getThreadId() == threadId) {
                threadFiles.add(file);
            }
        }
        return threadFiles;
    }

    public boolean insertChunk(ChunkUploadDao chunkUpload) {
        // Chunk rows are keyed by a string id plus a chunk index, as getChunk shows.
        return itemDatabase.insertChunk(chunkUpload);
    }

    public List<ChunkUploadDao> getWaitingChunks(String id) {
        return itemDatabase.getWaitingChunks(id);
    }

    public int updateChunk(ChunkUploadDao chunkUpload) {
        return itemDatabase.updateChunk(chunkUpload);
    }

    public List<ChunkUploadDao> getChunksById(String id) {
        return itemDatabase.getChunksById(id);
    }

    public ChunkUploadDao getChunk(String id, int id_chunk) {
        return itemDatabase.getChunk(id, id_chunk);
    }

    public int deleteChunksById(String id) {
        return itemDatabase.deleteChunksById(id);
    }

    public List<FileTransferDao> getFilesByActionAndStatus(TransferCategory action, SyncStatus status) {
        return fileDatabase.getAllByActionAndStatus(action, status, true);
    }

    public List<FileTransferDao> getFilesByActionsAndStatus(Set<TransferCategory> actions, SyncStatus status) {
        return fileDatabase.getAllByActionsAndStatus(actions, status, true);
    }

    public List<FileTransferDao> getFilesByActionsWithinNetwork(Set<TransferCategory> actions,
                                                                NetworkLimitationManager.NetworkType network) {
        // The limits form an array parallel to the set, in the set's iteration order. Download
        // uses the download limit and every other category uses the upload limit. For example,
        // {Download, Upload} on mobile gives two byte limits taken from the size strings.
        Long[] limitations = new Long[actions.size()];
        int i = 0;
        for (TransferCategory action : actions) {
            if (action == TransferCategory.Download) {
                limitations[i] = CloudUtils.parseSizeToBytes(NetworkLimitationManager.getInstance().getLimitationValue(
                        NetworkLimitationManager.LimitationType.download, network));
            } else {
                limitations[i] = CloudUtils.parseSizeToBytes(NetworkLimitationManager.getInstance().getLimitationValue(
                        NetworkLimitationManager.LimitationType.upload, network));
            }
            i++;
        }

        // Asks the database for rows of these actions that failed with BetterNetworkNeeded,
        // passing each action's size limit in bytes. submit sets that cause on files that were too
        // big for the network.
        return fileDatabase.getAllByActionsAndMaxSizeToTransfer(actions, limitations, SyncStatus.Failed, TransferError.BetterNetworkNeeded);
    }

    /**
     * Returns the total size of the unfinished files for the action, leaving out visible files that belong to
     * another thread.
     */
    public long getNotFinishedFilesSize(TransferCategory action, long threadId) {
        long totalSize = 0;
        List<FileTransferDao> files = getFilesByAction(action);

        for (FileTransferDao file : files) {
            // A file counts when its status is not visible, or it has no thread (0), or it belongs
            // to the given thread. For threadId 7, a visible file of thread 3 is skipped and a
            // visible file of thread 0 is counted.
            if (!file.getStatus().visible || file.getThreadId() == 0 || file.getThreadId() == threadId) {
                totalSize += file.getSize();
            }
        }

        logger.debug("getNotFinishedFilesSize", "[" + action + "] Total size : " + totalSize);
        return totalSize;
    }

    /**
     * Returns the count of the unfinished files for the action, leaving out visible files that belong to
     * another thread.
     */
    public int getNotFinishedFileCount(TransferCategory action, long threadId) {
        List<FileTransferDao> files = getFilesByAction(action);
        int fileCount = 0;
        logger.debug("getNotFinishedFileCount", "[" + action + "] Found " + fileCount + " no finished files");
        for (FileTransferDao file : files) {
            // Same rule as getNotFinishedFilesSize, so the count and the size always refer to the
            // same set of files.
            if (!file.getStatus().visible || file.getThreadId() == threadId || file.getThreadId() == 0) {
                fileCount++;
            }
        }
        logger.debug("getNotFinishedFileCount", "[" + action + "] Found " + fileCount + " no finished files for thread ID " + threadId);
        return fileCount;
    }

    /**
     * Returns the file that is first in the list with "Waiting" status for the given action.
     *
     * @param action The action category.
     * @return The next file to manage.
     */
    public FileTransferDao getNextFileForTransfer(TransferCategory action) {
        FileTransferDao file = null;

        List<FileTransferDao> files;
        // Sync categories use the plain Waiting query. Manual categories use the filtered query.
        // In both cases the first row returned is the next file.
        if (action.isSync) {
            files = fileDatabase.getAllByActionAndStatus(action, SyncStatus.Waiting, false);
        } else {
            files = fileDatabase.getAllByActionAndStatusFiltered(action, SyncStatus.Waiting, false, true);
        }
        if (files.size() != 0) {
            file = files.get(0);
            logger.debug("getNextFileForTransfer", "[" + action + "] Next file : " + file);
        } else {
            logger.debug("getNextFileForTransfer", "[" + action + "] No next file");
        }
        return file;
    }

    /**
     * Mark as failed all unfinished transfer.
     */
    public void failFilesByAction(TransferCategory action, TransferError error, long threadId) {
        List<FileTransferDao> actionFiles = fileDatabase.getAllByAction(action);
        for (FileTransferDao file : actionFiles) {
            // Only files whose status is not visible are failed. Each one gets the given thread id
            // and a fresh end date, then is saved.
            if (!file.getStatus().visible) {
                file.setStatus(SyncStatus.Failed);
                file.setFailureCause(error);
                file.setEndDate(new Date());
                file.setStage(UploadStatus.None);
                file.setThreadId(threadId);
                // saveFile logs database errors instead of throwing, so one bad row does not stop
                // the loop.
                saveFile(file);
            }
        }
    }

    /**
     * Clear all files from the database.
     */
    public void clearAll() {
        logger.debug("clear", "Remove all files");
        fileDatabase.deleteAll();
    }

    /**
     * Clears all succeeded files of the given action.
     */
    public int clearSucceededByAction(TransferCategory action) {
        logger.debug("clearAllSucceededByAction", "Remove all succeeded files (action=" + action + ")");
        // Each succeeded row is deleted one by one through removeFile. The returned count is the
        // size of the list that was read.
        List<FileTransferDao> succeeded = fileDatabase.getAllByActionAndStatus(action, SyncStatus.Success, true);
        for (FileTransferDao success : succeeded) {
            removeFile(success);
        }
        logger.debug("clearAllSucceededByAction", "Remove " + succeeded.size() + " succeeded files");
        return succeeded.size();
    }

    /**
     * Removes a file from the database.
     *
     * @param fileToRemove The file to be removed.
     */
    public void removeFile(FileTransferDao fileToRemove) {
        logger.info("removeFile", "Remove file from database : " + fileToRemove);
        // Deletes by id only. The other fields of the record are ignored.
        fileDatabase.deleteById(fileToRemove.getId());
    }

    /**
     * Removes a list of files from the database.
     *
     * @param filesToRemove The files to be removed.
     */
    public void removeFiles(List<FileTransferDao> filesToRemove) {
        for (FileTransferDao file : filesToRemove) {
            removeFile(file);
        }
    }

    /**
     * Saves a file into the database.
     *
     * @param file The file to save into the database.
     */
    public void saveFile(FileTransferDao file) {
        logger.info("saveFile", "Save file : " + file);
        try {
            // Errors are logged and swallowed, so callers cannot tell whether the row was written.
            fileDatabase.updateFile(file);
        } catch (Exception e) {
            logger.error("saveFile", "Error while saving file", e);
        }
    }

    /**
     * Resets all the failed files of the given action.
     */
    public void resetFailedFiles(TransferCategory action) {
        List<FileTransferDao> failedFiles = fileDatabase.getAllByActionAndStatus(action, SyncStatus.Failed, true);
        for (FileTransferDao file : failedFiles) {
            resetFile(file);
        }
    }

    /**
     * Resets all files of the given action back to "Waiting" state.
     */
    public void resetFilesByAction(TransferCategory action) {
        try {
            // Resets in one database call, unlike resetFailedFiles, which loads and updates each
            // row.
            fileDatabase.resetByAction(action);
        } catch (Exception e) {
            logger.error("resetFile", "Error while saving file", e);
        }
    }

    /**
     * Resets a file back to "Waiting" state.
     *
     * @param file The file to reset.
     */
    public void resetFile(FileTransferDao file) {
        logger.info("resetFile", "Reset file : " + file);
        if (file.getStatus() != SyncStatus.Waiting) {
            // A file reset from another status, such as Failed, is flagged as started. A file that
            // is already Waiting keeps its flag.
            file.setStarted(true);
        }
        // The epoch (Date(0)) marks the end date as unset.
        file.setEndDate(new Date(0));
        file.setFailureCause(TransferError.None);
        file.setStatus(SyncStatus.Waiting);
        file.setStage(UploadStatus.None);
        try {
            fileDatabase.updateFile(file);
        } catch (Exception e) {
            logger.error("resetFile", "Error while saving file", e);
        }
    }

    /**
     * Resets files back to "Waiting" state.
     *
     * @param files The files to reset.
     */
    public void resetFiles(List<FileTransferDao> files) {
        logger.info("resetFiles", files.size() + " files to reset");
        for (FileTransferDao file : files) {
            resetFile(file);
        }
    }

    /*
     * List management
     */

    /**
     * Assess whether we can queue files for upload or download and returns the result.
     *
     * @return The result of the file checking.
     */
    public TransferCheck checkFiles() {
        // Set before any outcome, so even a failed check satisfies the flag that submit tests.
        checkSizeCalled = true;
        if (pendingFiles.size() == 0) {
            logger.error("checkFile", "Item list to check is empty");
            // Only the empty case resumes restore. When a count limit is exceeded, the selection
            // stays suspended and staged.
            checkStatus = TransferCheck.Empty;
            resumeRestore();
            return checkStatus;
        }

        // Count number of Upload files
        if (isItemCountExceedsMaxFiles(TransferCategory.Upload)) {
            logger.error("checkFile", "Item list exceeds max file count for upload");
            checkStatus = TransferCheck.ExceedsMaxUploadFileCount;
            return checkStatus;
        }

        // Count number of Download files
        if (isItemCountExceedsMaxFiles(TransferCategory.Download)) {
            logger.error("checkFile", "Item list exceeds max file count for download");
            checkStatus = TransferCheck.ExceedsMaxDownloadFileCount;
            return checkStatus;
        }

        // Refreshes the network limits before submit uses them through isOversized.
        NetworkLimitationManager.getInstance().updateLimitation();

        // Set default upload path if needed
        synchronized (lock) {
            for (FileTransferDao file : pendingFiles) {
                // Only uploads without a destination get the default. If the CloudATrier special
                // folder is not cached, the destination stays null.
                if (file.getAction() == TransferCategory.Upload && file.getDestination() == null) {
                    FolderDao folderCloudATrier = CacheManager.getInstance().getSpecialFolder(FolderType.CloudATrier);
                    if (folderCloudATrier != null) {
                        String uploadPath = MyCo.getAppContext().getString(R.string.dashboardUploadSubfolder);
                        // The default destination is the special folder's external id joined with
                        // the upload subfolder string.
                        String destination = StorageUtils.joinPaths(new String[]{folderCloudATrier.getExternalId(), uploadPath});
                        file.setDestination(destination);
                        logger.debug("checkFile", "Update destination to '" + destination + "' for file " + file);
                    }
                }
            }
        }

        checkStatus = TransferCheck.Ok;
        return checkStatus;
    }

    /**
     * Checks whether the file count has exceeded the specified limit for the specified action.
     */
    private boolean isItemCountExceedsMaxFiles(TransferCategory action) {
        int itemCount = 0;
        int filesActionMax = 0;
        boolean exceedFiles = false;
        synchronized (lock) {
            for (FileTransferDao file : pendingFiles) {
                if (file.getAction() == action) {
                    itemCount++;
                }
            }
        }
        if (action == TransferCategory.Upload) {
            // The maximum comes from a string resource parsed with parseInt, which throws on a
            // non-numeric value.
            filesActionMax = Integer.parseInt(MyCo.getAppContext().getString(R.string.filesUploadMax));
            if (itemCount > 0) {
                // Tracking runs on every check that has items of this action, including checks
                // that then fail on the limit.
                TrackingManager.getInstance().trackUploadCount(itemCount);
            }
        } else {
            filesActionMax = Integer.parseInt(MyCo.getAppContext().getString(R.string.filesDownloadMax));
            if (itemCount > 0) {
                TrackingManager.getInstance().trackDownloadCount(itemCount);
            }
        }
        // A maximum of 0 or less turns the limit off. With a maximum of 500, 501 items exceed it
        // and 500 do not.
        if (filesActionMax > 0 && itemCount > filesActionMax) {
            exceedFiles = true;
        }

        logger.debug("isItemCountExceedsMaxFiles", "Action '" + action + "' : itemCount=" + itemCount + ", filesActionMax="
                + filesActionMax);
        logger.info("isItemCountExceedsMaxFiles", "Action '" + action + "' : selection exceeds max file count : " + exceedFiles);
        return exceedFiles;
    }

    /**
     * Assesses whether there are files pending validation in the cache.
     *
     * @return Whether there are files pending validation in the cache.
     */
    public boolean hasFilesPendingValidation() {
        logger.debug("haveFilesPendingValidation", "Have files pending validation : " + (pendingFiles.size() != 0));
        // Reads the list size without the lock.
        return (pendingFiles.size() != 0);
    }

    /**
     * Confirms that the files pending validation are correct. Dispatches them into the upload and download queues.
     */
    public void submitFiles() {
        // A null thread turns off the cancellation check inside submit.
        submit(null);
    }

    /**
     * Confirms that the files pending validation are correct. Dispatches them into the upload and download queues.
     */
    public void submit(ExistingMediaRecoveryThread existingMediaRecoveryThread) {
        boolean hasDownload = false;
        boolean hasUpload = false;
        boolean hasSynchroPhoto = false;
        boolean hasSynchroVideo = false;

        logger.info("submit", "Submit temporary file list");

        // Local directories are created before the rows are inserted, so downloads find their
        // target folders.
        createLocalFolders();

        // Both problems are reported through throwOrLogError. If it only logs, submission goes on.
        if (pendingFiles.size() == 0) {
            CloudUtils.throwOrLogError(logger, "No items to submit");
        }
        if (!checkSizeCalled) {
            CloudUtils.throwOrLogError(logger, "checkSize is not called before submit !");
        }

        // For all files, add to database
        synchronized (lock) {
            int totalTransfers = pendingFiles.size();

            // Transfers are inserted into the database in batches
            List<FileTransferDao> tmpList = new LinkedList<FileTransferDao>();
            int count = 0;
            for (FileTransferDao file : pendingFiles) {
                // Checked before each file. Files already collected in tmpList are still inserted
                // by the insert that follows the loop.
                if (existingMediaRecoveryThread != null && existingMediaRecoveryThread.isCanceled()) {
                    logger.debug("submit", "Submission of transfer canceled at position " + (++count)
                            + "/" + totalTransfers);
                    break;
                }
                logger.trace("submit", "Submission of transfer " + (++count) + "/" + totalTransfers);
                // These flags decide which services are started once the lock is released.
                if (file.getAction() == TransferCategory.Download) {
                    hasDownload = true;
                } else if (file.getAction() == TransferCategory.Upload) {
                    hasUpload = true;
                } else if (file.getAction() == TransferCategory.SyncPhoto) {
                    hasSynchroPhoto = true;
                } else if (file.getAction() == TransferCategory.SyncVideo) {
                    hasSynchroVideo = true;
                }

                /*
                 * Test status and update according to size
                 */
                if (isOversized(file, false)) {
                    long maximumValue = MyCo.getAppContext().getResources().getInteger(R.integer.fileTransferSizeMax);
                    logger.trace("submit", "File " + file.getName() + " is oversized");
                    file.setStatus(SyncStatus.Failed);

                    // The resource is in gigabytes: a value of 4 gives 4 × 1024³ = 4,294,967,296
                    // bytes. maximumValue is a long, so the product does not overflow int. Above
                    // that cap the file fails for good; below it, the failure means a better
                    // network is needed.
                    if (file.getSize() > (maximumValue * 1024 * 1024 * 1024)) {
                        file.setFailureCause(TransferError.FileSizeExceedMax);
                    } else {
                        file.setFailureCause(TransferError.BetterNetworkNeeded);
                    }
                    file.setEndDate(new Date());
                } else if (NetworkHelper.getConnectionType() == ConnectionMedium.Wifi) {
                    long maximumValue = MyCo.getAppContext().getResources().getInteger(R.integer.fileTransferSizeMax);
                    logger.trace("submit", "File " + file.getName() + " is on WIFI");
                    if (file.getSize() > (maximumValue * 1024 * 1024 * 1024)) {
                        file.setStatus(SyncStatus.Failed);

                        file.setFailureCause(TransferError.FileSizeExceedMax);
                        file.setEndDate(new Date());
                    }
                }

                // Failed files are also inserted, carrying their failure status and cause.
                tmpList.add(file);
                // Step by 500 files
                if (((count % 500 == 0))) {
                    long startMs = Calendar.getInstance().getTimeInMillis();
                    fileDatabase.insertAll(tmpList);
                    long endMs = Calendar.getInstance().getTimeInMillis();
                    tmpList.clear();
                    logger.trace("submit", "All files added in " + (endMs - startMs) + " ms");
                    logger.trace("submit", "500 files, send broadcast message");
                    // A broadcast after each batch lets listeners refresh while a large submission
                    // is still running.
                    TopicBroadcaster.getInstance().broadcastMessage(
                            new TopicMessage("notification", new TopicPayload(null,
                                    EventType.FILE_TRANSFER_STATUS_CHANGED, null)));
                }

            }

            // insert all the last transfers
            long startMs = Calendar.getInstance().getTimeInMillis();
            // Also inserts the files collected before a cancellation broke the loop.
            fileDatabase.insertAll(tmpList);
            long endMs = Calendar.getInstance().getTimeInMillis();
            tmpList.clear();
            logger.trace("submit", "All files added in " + (endMs - startMs) + " ms");
            logger.trace("submit", "All files submitted");

            // Broadcast notification
            TopicBroadcaster.getInstance().broadcastMessage(
                    new TopicMessage("notification", new TopicPayload(null,
                            EventType.FILE_TRANSFER_STATUS_CHANGED, null)));
        }

        // Cancel selection
        cancel();

        // for manual transfers
        if (hasDownload) {
            // By this point cancel has cleared the staging lists, so the services only read rows
            // that are already in the database.
            FileTransferServiceManager.clearConnection().startDownload();
        }
        if (hasUpload) {
            FileTransferServiceManager.clearConnection().startUpload();
        }
        // for synchronization transfers
        if (hasSynchroPhoto || hasSynchroVideo) {
            Set<SyncScope> transferScope = new HashSet<SyncScope>();
            if (hasSynchroPhoto) {
                transferScope.add(SyncScope.Photo);
            }
            if (hasSynchroVideo) {
                transferScope.add(SyncScope.Video);
            }
            // Both media scopes are passed in one automatic synchro call instead of two separate
            // calls.
            SyncServiceManager.clearConnection().startSynchro(transferScope, SyncMode.Automatic, false);
        }
    }

    /**
     * Cancels all files that are pending validation.
     */
    public void cancel() {
        // Logged outside the lock.
        logger.info("cancel", "Cancel items in waiting of check (" + pendingFiles.size() + ") and folders to add (" + foldersToAdd.size() + ")");
        synchronized (lock) {
            foldersToAdd.clear();
            foldersToCreate.clear();
            pendingFiles.clear();
            excludedItems.clear();
        }
        // Restore resumes only after the lists are emptied.
        resumeRestore();
        checkSizeCalled = false;
        keepFolderTree = true;
        // The search fields are not reset here. processPendingFolders clears them itself.
        checkStatus = TransferCheck.Ok;
    }

    /**
     * Returns whether the given file can be transferred form a size point-of-view taking into account the
     * current connection type.
     *
     * @param file      The file to check.
     * @param checkSize Whether to retrieve the size when the stored one is empty.
     * @return true if the file exceeds the network limitation, false otherwise.
     */
    private boolean isOversized(FileTransferDao file, boolean checkSize) {
        // When the size cannot be found, the method returns false, so the file is treated as not
        // oversized.
        boolean oversized = false;
        String logSuffix = "." + file.getAction().name();
        long fileSize = file.getSize();
        logger.debug("isOversized" + logSuffix, "Check file size for " + file);

        // The lookup runs only when checkSize is true and the stored size is 0 or below. Uploads
        // read it from MediaContent; other actions read it from the cached file and a remote
        // information request.
        if (checkSize && fileSize <= 0) {
            logger.warn("isOversized", "File size is null, try to retreive ...");
            if (file.getAction() == TransferCategory.Upload) {
                MediaContent content;
                logger.info("isOversized" + logSuffix, "... from MediaContent");
                try {
                    // Any exception while parsing the content URI ends the check as not oversized.
                    content = MediaContent.parse(MyCo.getAppContext(), Uri.parse(file.getUri()));
                } catch (Exception e) {
                    logger.error("isOversized" + logSuffix, "Unable to get file size", e);
                    return oversized;
                }

                if (content == null) {
                    logger.error("isOversized" + logSuffix, "Unable to get file size");
                    return oversized;
                }

                if (!content.isValid()) {
                    logger.error("isOversized" + logSuffix, "File doesnt exists");
                    return oversized;
                }

                fileSize = content.getSize();
            } else {
                logger.info("isOversized" + logSuffix, "... from F-Secure meta");
                // The cached FileDto supplies the path that the information request takes as its
                // id.
                FileDto fileDto = CacheManager.getInstance().getFileById(file.getFileId());
                if (fileDto == null) {
                    logger.error("isOversized", "File ID " + file.getFileId() + " does not exists");
                    return oversized;
                } else {
                    GetFileInformationRequest request = null;
                    FileDto result = null;
                    try {
                        request = new GetFileInformationRequest();
                        request.addParameter(IdParams.id, fileDto.path);
                        // Execute the request
                        result = (FileDto) request.abortHttpRequest();
                    } catch (MediationBaseException mbe) {
                        logger.error("", "", mbe);
                    }

                    if (result != null) {
                        try {
                            fileSize = result.size;
                            logger.debug("isOversized" + logSuffix, "Size from F-Secure : " + fileSize);
                        } catch (Exception e) {
                            logger.error("isOversized" + logSuffix, "Error while getting size from F-Secure", e);
                        }
                    }
                }
            }

            if (fileSize >= 0) {
                logger.debug("isOversized", "File size was empty, update to " + fileSize);
                saveFile(file);
            }
        }

        // Downloads are compared with the download limit, and every other action with the upload
        // limit, using the size found above or the stored one.
        if (file.getAction() == TransferCategory.Download) {
            oversized = !NetworkLimitationManager.getInstance().isWithinLimit(
                    NetworkLimitationManager.LimitationType.download, fileSize);
        } else {
            oversized = !NetworkLimitationManager.getInstance().isWithinLimit(
                    NetworkLimitationManager.LimitationType.upload, fileSize);
        }
        return oversized;
    }

    @Override
    protected void saveManagerState(BaseActivity currentActivity, Bundle outState) {
        // The four lists are stored as Serializable and the status by enum name. keepFolderTree
        // and the search fields are not written.
        if (outState != null) {
            outState.putSerializable("FT_CHECKING_FILES", pendingFiles);
            outState.putSerializable("FT_CHECKING_FOLDERS", foldersToAdd);
            outState.putSerializable("FT_FOLDERS_TO_CREATE", foldersToCreate);
            outState.putSerializable("FT_ITEMS_TO_EXCLUDE", excludedItems);
            outState.putString("FT_CHECK_FILE_STATUS", checkStatus.name());
        }
    }

    @Override
    protected void restoreManagerState(BaseActivity currentActivity, Bundle savedInstanceState,
                                       Object... params) {
        // Nothing is restored unless exactly one Boolean parameter is passed. That value becomes
        // the startActionMode flag of a restarted check task.
        if (params != null && params.length == 1 && params[0] instanceof Boolean) {
            Boolean startActionMode = (Boolean) params[0];
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey("FT_CHECKING_FILES")) {
                    // Replaces the list reference instead of merging. Restore is suspended again
                    // because a staged selection is back.
                    pendingFiles = (ArrayList<FileTransferDao>) savedInstanceState.get("FT_CHECKING_FILES");
                    suspendRestore();
                }
                if (savedInstanceState.containsKey("FT_CHECKING_FOLDERS")) {
                    foldersToAdd = (ArrayList<FileTransferDao>) savedInstanceState.getSerializable("FT_CHECKING_FOLDERS");
                }
                if (savedInstanceState.containsKey("FT_FOLDERS_TO_CREATE")) {
                    foldersToCreate = (ArrayList<String>) savedInstanceState.getSerializable("FT_FOLDERS_TO_CREATE");
                }
                if (savedInstanceState.containsKey("FT_ITEMS_TO_EXCLUDE")) {
                    excludedItems = (ArrayList<CloudItem>) savedInstanceState.getSerializable("FT_ITEMS_TO_EXCLUDE");
                }
                if (savedInstanceState.containsKey("FT_CHECK_FILE_STATUS")) {
                    // valueOf throws IllegalArgumentException if the saved name no longer matches
                    // a TransferCheck constant.
                    checkStatus = TransferCheck.valueOf(savedInstanceState.getString("FT_CHECK_FILE_STATUS"));
                }

                // A check that had failed with files still staged is run again, so the result is
                // shown once more. With unique_keep_new, only the newer of two such tasks is kept.
                if (checkStatus != TransferCheck.Ok && pendingFiles.size() != 0) {
                    logger.info("restoreState", "Old check file status was " + checkStatus + " => launch CheckSizeTask");

                    FileTransferCheckTask fileTransferTask = new FileTransferCheckTask(currentActivity, startActionMode, checkStatus);

                    // Launch CheckSizeTask
                    AsyncTaskManager.getInstance().execute(fileTransferTask,
                            AsyncTaskManager.TaskUniqueness.unique_keep_new);
                }
            }
        }
    }

    /*
     * Media helpers
     */

    /**
     * Returns the corresponding cursor values for the given {@link FileTransferDao}.
     *
     * @param file The file to convert.
     * @return The values.
     */
    public static String[] getCursorValuesFromFile(FileTransferDao file) {
        // The result stays null when the URI is missing or cannot be parsed as media content.
        String[] values = null;

        String thumbUri = null;

        if (file.getUri() == null) {
            logger.error("getCursorValuesFromFile", "Local File Uri is null for file : " + file);
        } else {
            // Uri.encode escapes the whole string, reserved characters included, before Uri.parse
            // reads it.
            Uri fileUri = Uri.parse(Uri.encode(file.getUri()));
            MediaContent mediaContent = MediaContent.parse(MyCo.getAppContext(), fileUri);

            if (mediaContent == null) {
                logger.error("getCursorValuesFromFile", "Unable to parse uri " + file.getUri());
            } else {
                if (file.getAction() == TransferCategory.Download) {
                    // Download thumbnails come from the cached FileDto. When it is not cached,
                    // thumbUri stays null.
                    FileDto fileDto = CacheManager.getInstance().getFileById(file.getFileId());
                    if (fileDto != null) {
                        thumbUri = StorageUtils.getBasePath(MyCo.getAppContext()) + "/" + fileDto.getLocalThumb();
                    }
                } else {
                    thumbUri = file.getThumbUri();
                    if (thumbUri == null) {
                        // For uploads, a stored thumb URI takes priority. Otherwise one is derived
                        // from the local URI.
                        thumbUri = MediaContent.toThumbUri(file.getUri());
                    }
                }

                // Column order: id, FileTransfer list-item ordinal, media type name, name, local
                // path, thumb URI, action name, file id, retry count.
                values = new String[]{String.valueOf(file.getId()), String.valueOf(ListItemType.FileTransfer.ordinal()),
                        file.getFileType().name(), file.getName(), mediaContent.getPath(), thumbUri, file.getAction().name(), file.getFileId(),
                        String.valueOf(file.getRetryCount())};
            }
        }
        return values;
    }

    /**
     * Return true if the FileTransferDao has a SUCCESS status and is a PHOTO or VIDEO
     *
     * @return true if the FileTransferDao has a SUCCESS status and is a PHOTO or VIDEO
     */
    public static boolean isSuccessfulMedia(FileTransferDao file) {
        boolean success = false;

        // A null file returns false. Both conditions must hold: Success status and a Photo or
        // Video type.
        if (file != null && file.getStatus() == SyncStatus.Success && (file.getFileType() == MediaType.Photo || file.getFileType() == MediaType.Video)) {
            success = true;
        }
        return success;
    }

    /**
     * Create existing transfers using {@link ExistingMediaRecoveryThread}.
     */
    public void addExistingMediaTransfers(boolean shouldBackupPhotos, boolean shouldBackupVideos, Bundle dateSelectionPhoto, Bundle dateSelectionVideo) {
        if (shouldBackupPhotos || shouldBackupVideos) {
            // A single thread serves both scopes when both flags are set, so photoThread and
            // videoThread can end up holding the same object.
            ExistingMediaRecoveryThread thread = new ExistingMediaRecoveryThread();
            if (shouldBackupPhotos) {
                // A previous thread that no other field still holds stays reachable by
                // stopMediaThreads. It is not cancelled here: a cancel clears the pending files
                // that the new thread adds.
                if (photoThread != null && photoThread != videoThread && photoThread.isAlive()) {
                    replacedMediaThreads.add(photoThread);
                }
                photoThread = thread;
                thread.setMediaSelection(SyncScope.Photo, dateSelectionPhoto);
            }
            if (shouldBackupVideos) {
                // Example: an old thread A held both fields and both scopes are requested again.
                // The photo test skips A while videoThread still holds it. After photoThread
                // becomes the new thread, the video test adds A once.
                if (videoThread != null && videoThread != photoThread && videoThread.isAlive()) {
                    replacedMediaThreads.add(videoThread);
                }
                videoThread = thread;
                thread.setMediaSelection(SyncScope.Video, dateSelectionVideo);
            }
            // The thread is started only after both selections are set, so it sees every scope it
            // serves.
            thread.start();

        } else {
            logger.debug("addExistingMediaTransfertFromSelection", "No media type selected - Do nothing");
        }
    }

    /**
     * stop all media thread
     */
    public void stopMediaThreads() {
        if (photoThread != null && photoThread.isAlive()) {
            // Only live threads are cancelled. A thread held by both fields may receive cancel
            // twice.
            photoThread.cancel();
        }
        if (videoThread != null && videoThread.isAlive()) {
            videoThread.cancel();
        }
        // Replaced threads are cancelled too, and the list is then emptied so finished threads are
        // not kept.
        for (ExistingMediaRecoveryThread replaced : replacedMediaThreads) {
            if (replaced.isAlive()) {
                replaced.cancel();
            }
        }
        replacedMediaThreads.clear();
    }

    /**
     * Return if an existing media recovery thread is in bakground for the given scope.
     *
     * @return true if a thread if alive
     */
    public boolean isMediaThreadAlive(SyncScope scope) {
        ExistingMediaRecoveryThread thread = null;

        switch (scope) {
            case Photo:
                thread = photoThread;
                break;
            case Video:
                thread = videoThread;
                break;
            // Scopes other than Photo and Video have no thread, so the method returns false for
            // them.
            default:
                break;
        }

        // True only while the recorded thread is still running. A replaced thread that is still
        // running does not count.
        return thread != null && thread.isAlive();
    }
}
