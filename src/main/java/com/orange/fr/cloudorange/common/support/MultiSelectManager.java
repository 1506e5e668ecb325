/*
 * Keeps the user's multi-selection over a media folder tree as a sparse tree rooted at
 * multiSelectRoot. Each stored folder is in one of two modes: deselect mode (isLoaded false),
 * where everything in it is selected except its stored children, or select mode (isLoaded true),
 * where only its stored children are selected. Check and uncheck calls find the nearest stored
 * ancestor with findFolder, add or remove nodes, then re-normalise the ancestors bottom-up through
 * checkParents. getCheckState reads the same tree, and getTransfers expands it against
 * MediaItemProvider into FileTransferDao objects. The tree and selectedItemCount can be saved to
 * and restored from a Bundle, and a background SelectedItemsThread recounts the selection, with
 * edits setting the shared stopped flag so that a running count is discarded.
 */
package com.orange.fr.cloudorange.common.support;

import android.os.Bundle;

import com.orange.fr.cloudorange.common.dao.FileTransferDao;
import com.orange.fr.cloudorange.common.dto.item.FileItem;
import com.orange.fr.cloudorange.common.dto.item.FolderItem;
import com.orange.fr.cloudorange.common.dto.item.MediaItem;
import com.orange.fr.cloudorange.common.model.BuildEnvironment;
import com.orange.fr.cloudorange.common.model.CheckState;
import com.orange.fr.cloudorange.common.model.MediaFilter;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.providers.MediaItemProvider;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectManager {

    /**
     * Package-visible so SelectedItemsThread logs under this class.
     */
    final static AppLogger logger = AppLogger.forClass(MultiSelectManager.class);
    /**
     * Bundle key for the serialized root; selectedItemCount is stored beside it under its own
     * literal key.
     */
    private final String bundleKey = "multiSelectItems";
    /**
     * Root of the selection tree; child keys are full paths built as parent path + "/" + segment,
     * e.g. "/DCIM" then "/DCIM/Camera" under a root whose path is "".
     */
    FolderItem multiSelectRoot;
    /**
     * Shared with SelectedItemsThread: reset to false when a count starts and set to true by any
     * selection change once a thread was started, which makes countSelectedFiles return -1 so a
     * stale count is not published.
     */
    boolean stopped;
    /**
     * Last thread from startGetSelectedItems; it is only assigned there, so after the first start
     * every later edit sets stopped.
     */
    private Thread selectThread;
    private boolean prefixEnabled = true;
    /**
     * Destination root used by convertFileToTransfer; set it with setUriPrefix before
     * getTransfers, since concatenating a null String yields the text "null".
     */
    private String uriPrefix;
    /**
     * Chooses the sync transfer categories and drops file ids in convertFileToTransfer.
     */
    private boolean syncMode = false;

    /**
     * Last completed background count, or the value restored from a Bundle; recursive queries in
     * countSelected and countUnselected rely on it.
     */
    int selectedItemCount = 0;
    /**
     * Effective filter: both constructors replace null with Photo in sync mode and All otherwise,
     * so it is not null after construction.
     */
    MediaFilter mediaType;

    /**
     * Builds a fresh tree. With allUnselected nothing starts selected; otherwise the whole root is
     * selected and then marked UNDETERMINATED.
     */
    public MultiSelectManager(MediaFilter mediaFilter, boolean isSync, boolean allUnselected) {
        logger.debug("MSGalleryManager", "Init MSGalleryManager isSync:" + isSync + " allUnselected:" + allUnselected);
        syncMode = isSync;
        // Example: a null filter with isSync true gives Photo.
        mediaType = mediaFilter != null ? mediaFilter : (isSync ? MediaFilter.Photo : MediaFilter.All);
        // The root gets the provider's item count for the effective filter but the raw mediaFilter
        // argument, which may be null; checkFolder on the root replaces it with mediaType.
        multiSelectRoot = new FolderItem("", MediaItemProvider.getInstance().countItems(mediaType), mediaFilter);
        // Unselected start: mark the root UNCHECKED, then let uncheckFolder put it into its
        // unselected form.
        if (allUnselected) {
            multiSelectRoot.setCheckState(CheckState.UNCHECKED);
            uncheckFolder(multiSelectRoot);
        } else {
            checkFolder(multiSelectRoot, false);
            multiSelectRoot.setCheckState(CheckState.UNDETERMINATED);
        }
    }

    /**
     * Restores a tree written by saveState or getState. mediaType is not stored in the Bundle, so
     * the caller must pass the same filter as before, and uriPrefix must be set again.
     */
    public MultiSelectManager(MediaFilter mediaType, boolean isSync, Bundle arguments) {
        selectedItemCount = arguments.getInt("selectedItemCount");
        logger.debug("MSGalleryManager", "Init MSGalleryManager isSync:" + isSync + " itemCount:" + selectedItemCount);
        syncMode = isSync;
        multiSelectRoot = (FolderItem) arguments.getSerializable(bundleKey);
        this.mediaType = mediaType != null ? mediaType : (isSync ? MediaFilter.Photo : MediaFilter.All);
    }

    public void setUriPrefix(String prefix) {
        this.uriPrefix = prefix;
    }

    /**
     * Writes the same two entries as getState into an existing Bundle; a null Bundle is ignored.
     */
    public void saveState(Bundle arguments) {
        if (arguments != null) {
            arguments.putSerializable(bundleKey, multiSelectRoot);
            arguments.putInt("selectedItemCount", selectedItemCount);
        }
    }

    public Bundle getState() {
        Bundle b = new Bundle();
        b.putSerializable(bundleKey, multiSelectRoot);
        b.putInt("selectedItemCount", selectedItemCount);
        return b;
    }

    /**
     * Return the check state for a {@link MediaItem} based on the user selection
     *
     * @param itemChecked checked item
     * @return CheckState matching the given item selection
     */
    public CheckState getCheckState(MediaItem itemChecked) {
        // Items that are neither FolderItem nor FileItem stay UNCHECKED.
        CheckState checkState = CheckState.UNCHECKED;
        logger.trace("isChecked", "isChecked on " + itemChecked.getPath());
        if (itemChecked instanceof FolderItem) {
            // findFolder returns the nearest stored ancestor, falling back to the root, so the
            // answer depends on that ancestor's mode.
            FolderItem parent = findFolder(itemChecked.getPath());
            if (parent == null) {
                checkState = CheckState.UNCHECKED;
            } else {
                // Deselect-mode ancestor: an unstored folder is not excluded, so it is CHECKED; a
                // stored one is an exclusion or a partial folder and reports its own state.
                if (!parent.isLoaded()) {
                    if (!existsInTree(itemChecked)) {
                        logger.trace("isChecked", "folder " + itemChecked.getPath() + " is checked because doesnt exist and parent" + parent.getPath() + "is in unselect mod");
                        checkState = CheckState.CHECKED;
                    } else {
                        logger.trace("isChecked", "folder " + itemChecked.getPath() + " exist parent in unselect mod, return his state");
                        checkState = ((FolderItem) findItem(itemChecked)).getCheckState();
                    }
                } else {
                    // Select-mode ancestor: an unstored folder holds nothing selected.
                    if (!existsInTree(itemChecked)) {
                        logger.trace("isChecked", "folder " + itemChecked.getPath() + " is unchecked because doesnt exist and parent is in select mod");
                        checkState = CheckState.UNCHECKED;
                    } else {
                        logger.trace("isChecked", "folder " + itemChecked.getPath() + " exist parent in select mod");
                        checkState = ((FolderItem) findItem(itemChecked)).getCheckState();
                    }
                }
            }
        } else if (itemChecked instanceof FileItem) {

            FolderItem parent = findFolder(itemChecked.getPath());

            if (parent == null) {
                logger.trace("isChecked", " isChecked on item parent is null");
                if (!existsInTree(itemChecked)) {
                    checkState = CheckState.UNCHECKED;
                } else {
                    checkState = CheckState.CHECKED;
                }
            } else {
                logger.trace("isChecked", " isChecked file parent = " + parent.getPath());
                // Under a deselect-mode ancestor a stored file is an exclusion. Example: with "/a"
                // stored in deselect mode holding "/a/x.jpg", x.jpg reports UNCHECKED and
                // "/a/y.jpg" reports CHECKED.
                if (!parent.isLoaded()) {
                    logger.trace("isChecked", " isChecked on item parent is deselect mod");
                    if (!existsInTree(itemChecked)) {
                        checkState = CheckState.CHECKED;
                    } else {
                        checkState = CheckState.UNCHECKED;
                    }
                } else {
                    // Under a select-mode ancestor only stored files are selected.
                    logger.trace("isChecked", "isChecked on item parent is select mod");
                    if (!existsInTree(itemChecked)) {
                        checkState = CheckState.UNCHECKED;
                    } else {
                        checkState = CheckState.CHECKED;
                    }
                }
            }
        }
        return checkState;
    }

    /**
     * Check an item (FileItem or FolderItem) and add it to the tree if necessary
     * If the item already exist in the tree, the item and his content will be removed
     *
     * @param item item to check
     */
    public void checkItem(MediaItem item) {
        if (item != null) {

            logger.trace("check", "check on " + item.getPath());
            if (item instanceof FolderItem) {
                checkFolder((FolderItem) item, true);
            }

            if (item instanceof FileItem) {
                checkFile((FileItem) item);
            }
            // An edit after a count thread was started invalidates the running count: counting is
            // disabled on FolderItem and stopped makes countSelectedFiles return -1, so the thread
            // publishes nothing.
            if (selectThread != null) {
                FolderItem.disableCounting();
                stopped = true;
            }

        }
    }

    /**
     * Selecting a file means removing it from a deselect-mode ancestor's exclusions or adding it
     * under a select-mode ancestor; each change is followed by checkParents so the ancestors'
     * modes and states are re-normalised.
     */
    private void checkFile(FileItem item) {
        logger.trace("checkFile", "check file " + item.getPath());
        FolderItem parent = findFolder(item.getPath());
        if (parent != null) {
            if (!parent.isLoaded()) {
                // Not stored under a deselect-mode ancestor: already selected, nothing to do.
                if (!existsInTree(item)) {

                } else {
                    FileItem oldItem = (FileItem) findItem(item);
                    // The stored node's own parent is the folder that loses the child and is
                    // re-evaluated.
                    parent = oldItem.getParent();
                    parent.removeChild(oldItem);
                    checkParents(parent);
                }
            } else {
                if (!existsInTree(item)) {
                    // createFile inserts the given object itself, creating any missing
                    // intermediate folders.
                    FileItem newItem = createFile(item);
                    checkParents(newItem.getParent());
                } else {
                    // file already in select mode
                }
            }
        }

    }

    /**
     * Walks the path segments from the root, creates missing intermediate folders, and attaches
     * the caller's FileItem itself at the last segment, returning it. A null file gives null.
     * Example: "/DCIM/Camera/x.jpg" under root "" looks up keys "/DCIM" and "/DCIM/Camera" before
     * adding x.jpg to the Camera node.
     */
    private FileItem createFile(FileItem file) {

        if (file != null) {
            FolderItem parent = null;
            logger.trace("createFile", "createFile " + file.getPath());

            String rootPath = multiSelectRoot.getPath();
            String[] splitted = splitPath(file.getPath());
            int index = 0;

            parent = multiSelectRoot;


            for (String s : splitted) {
                if (index == splitted.length - 1) {
                    parent.setCount(file.getPosition());
                    file.setParent(parent);
                    parent.addChild(file);
                    return file;
                }

                // The lookup key is the current folder's full path plus "/" plus the segment,
                // matching how stored paths are compared everywhere else.
                if (!parent.containsChild(rootPath + "/" + s)) {
                    FolderItem newParent;
                    // With a media filter the intermediate folder is the provider's album for the
                    // segment name; otherwise it is a bare folder with count -1, which
                    // checkParents later resolves from the provider.
                    if (mediaType.includesMedia) {
                        newParent = MediaItemProvider.getInstance().getAlbum(mediaType, s);
                    } else {
                        newParent = new FolderItem(rootPath + "/" + s, -1, mediaType);
                    }
                    // A new intermediate folder inherits the mode of the folder above it, so with
                    // no children it keeps the same selection meaning for everything beneath it.
                    newParent.setLoaded(parent.isLoaded());
                    newParent.setParent(parent);
                    newParent.setName(s);
                    // Album folders take the display name of the file's current parent when it has
                    // one, replacing the segment name set just above.
                    if (mediaType.includesMedia && file.getParent() != null)
                        newParent.setName(file.getParent().getName());
                    else newParent.setName(s);
                    parent.addChild(newParent);
                }

                // Descend into the node for this segment, whether it was just created or already
                // present.
                parent = (FolderItem) parent.getChild(rootPath + "/" + s);
                rootPath = parent.getPath();

                index++;
            }
        }
        return null;
    }

    /**
     * isRecursive true selects the whole folder by putting it in deselect mode. false puts it in
     * select mode and keeps its current children as the selection; checkParents uses this once
     * every child is selected. The root, which has no parent, is always selected whole: deselect
     * mode with no exclusions.
     */
    private void checkFolder(FolderItem item, boolean isRecursive) {
        if (item != null) {
            // The root is reset to deselect mode with no stored children, which selects
            // everything, and it receives the effective filter.
            if (item == multiSelectRoot) {
                multiSelectRoot.setCheckState(CheckState.CHECKED);
                multiSelectRoot.setLoaded(false);
                multiSelectRoot.clearChildren();
                multiSelectRoot.setMediaFilter(mediaType);

            } else {
                // Nearest stored ancestor; not null, because findFolder falls back to the root.
                FolderItem parent = findFolder(item.getPath());
                logger.trace("checkFolder", "checkFolder parent = " + parent.getPath());
                // Deselect-mode ancestor: the folder becomes selected as soon as its stored node
                // (exclusion or partial) is dropped; if nothing is stored, it is already selected.
                if (!parent.isLoaded()) {
                    FolderItem oldItem = (FolderItem) findItem(item);
                    if (oldItem != null) {
                        parent = oldItem.getParent();
                        if (parent != null) {
                            parent.removeChild(oldItem);
                            checkParents(parent);
                        }
                    }

                } else {
                    // SelectMode
                    FolderItem currentItem;

                    // Select-mode ancestor: store the folder, creating intermediates, or reuse its
                    // node, then mark it CHECKED.
                    if (!existsInTree(item)) {
                        currentItem = createFolder(item);
                        // A count of -1 means unknown; it is fetched by album id with a media
                        // filter, otherwise by path.
                        if (currentItem.getCount() == -1) {
                            currentItem.setCount(MediaItemProvider.getInstance().getItemsCount(mediaType, mediaType.includesMedia ? currentItem.getId() : currentItem.getPath()));
                        }
                    } else {
                        currentItem = (FolderItem) findItem(item);
                    }
                    currentItem.setCheckState(CheckState.CHECKED);
                    if (isRecursive) {
                        currentItem.setLoaded(false);
                        currentItem.clearChildren();
                    } else {
                        currentItem.setLoaded(true);
                        currentItem.setMediaFilter(mediaType);
                    }
                    // Re-evaluate from the parent upward; the parent may now be fully selected and
                    // be promoted in turn.
                    parent = currentItem.getParent();
                    if (parent != null) {
                        checkParents(parent);
                    }
                }
            }
        }

    }


    /**
     * Create a folder and it's parent and insert them properly into the tree
     */
    private FolderItem createFolder(FolderItem item) {

        // Same walk as createFile, but intermediate folders are always plain FolderItem nodes with
        // count -1. The caller's folder is inserted at the last segment and named after that
        // segment if it has no name.
        if (item != null) {

            FolderItem parent = null;
            logger.trace("createFolder", "createFolder " + item.getPath());


            String rootPath = multiSelectRoot.getPath();
            String[] splitted = splitPath(item.getPath());
            int index = 0;

            parent = multiSelectRoot;

            for (String s : splitted) {
                if (index == splitted.length - 1) {
                    if (item.getName() == null) {
                        item.setName(s);
                    }
                    item.setParent(parent);
                    parent.addChild(item);
                    return item;
                }

                if (!parent.containsChild(rootPath + "/" + s)) {
                    FolderItem newParent = new FolderItem(rootPath + "/" + s, -1, mediaType);
                    newParent.setLoaded(parent.isLoaded());
                    newParent.setParent(parent);
                    newParent.setName(s);
                    newParent.setName(s);
                    parent.addChild(newParent);
                }

                parent = (FolderItem) parent.getChild(rootPath + "/" + s);
                rootPath = parent.getPath();

                index++;
            }
        }
        return null;
    }

    /**
     * Returns the deepest stored ancestor of path, or the root for "" and "/". findParentFolder
     * finds only a stored direct parent; when there is none, the last segment is dropped and the
     * search repeats. Example: for "/a/b/c/d.jpg", with only "/a" and "/a/b" stored, the lookup
     * fails for the parent "/a/b/c" and then finds "/a/b" as the parent of "/a/b/c".
     */
    private FolderItem findFolder(String path) {
        FolderItem parent = findParentFolder(path);
        if (path.equals("") || path.equals("/")) {
            parent = multiSelectRoot;
        } else {
            if (parent == null) {
                String[] splitted = splitPath(path);
                String parentPath = "";
                int index = 1;
                // Rebuilds the path without its last segment; a single segment gives "", which
                // resolves to the root.
                for (String s : splitted) {
                    if (index != splitted.length) {
                        parentPath += "/" + s;
                    }
                    index++;
                }
                parent = findFolder(parentPath);
            }
        }
        return parent;

    }

    /**
     * Re-normalises a folder after one of its children changed. Comparing getCount with the number
     * of stored children tells whether every entry is stored. Partial folders continue the walk
     * upward themselves, while promotion or removal goes through checkFolder or uncheckItem, which
     * re-evaluate the parent in turn.
     */
    private void checkParents(FolderItem item) {
        if (item != null) {
            // The root must not keep a parent, so the upward recursion ends at it with
            // checkParents(null).
            if (item == multiSelectRoot) {
                item.setParent((FolderItem) null);
            }
            logger.trace("checkParents", " checkParents method checking " + item.getPath());
            if (item.getCount() == -1) {
                if (mediaType.includesMedia) {
                    MediaItemProvider.getInstance().getItemsCount(mediaType, item.getId());
                } else {
                    // For path-based filters an unknown count (-1) is fetched before the
                    // comparisons; the root's path "" is queried as "/".
                    item.setCount(MediaItemProvider.getInstance().getItemsCount(mediaType, item.getPath().equals("") ? "/" : item.getPath()));
                    logger.trace("checkParents", " items count in this folder = " + Integer.toString(item.getCount()));
                }
            }
            // Deselect mode: stored children are exclusions.
            if (!item.isLoaded()) {
                // Every entry excluded: a normal folder becomes unselected as a whole through
                // uncheckItem, while a top-level folder is kept UNDETERMINATED and the walk goes
                // on upward.
                if (item.getCount() == item.getChildren().size()) {
                    logger.trace("checkParents", " deselect Mod and itemCount == size");
                    if (item.isTopLevel()) {
                        item.setCheckState(CheckState.UNDETERMINATED);
                        checkParents(item.getParent());
                    } else {
                        uncheckItem(item);
                    }
                } else {
                    // No exclusions left: the folder is fully selected, so checkFolder stores it
                    // in its whole-folder form, and any running count is invalidated.
                    if (item.getChildren().size() == 0) {
                        logger.trace("checkParents", " deselect Mod size = 0");
                        checkFolder(item, true);
                        if (selectThread != null) {
                            FolderItem.disableCounting();
                            stopped = true;
                        }
                    } else {
                        logger.trace("checkParents", " deselect Mod and itemCount != size");
                        // Some but not all entries are excluded.
                        item.setCheckState(CheckState.UNDETERMINATED);
                        checkParents(item.getParent());
                    }
                }

            } else {
                // Select mode with every entry stored, e.g. count 3 with 3 children: a normal
                // folder is promoted to CHECKED by checkFolder(item, false), keeping its children,
                // while a top-level folder stays UNDETERMINATED.
                if (item.getCount() == item.getChildren().size()) {
                    logger.trace("checkParents", " select Mod and itemCount == size");
                    if (item.isTopLevel()) {
                        item.setCheckState(CheckState.UNDETERMINATED);
                        checkParents(item.getParent());
                    } else {
                        checkFolder(item, false);
                        if (selectThread != null) {
                            FolderItem.disableCounting();
                            stopped = true;
                        }
                    }
                } else {
                    // Select mode with nothing stored, e.g. count 3 with 0 children: the folder
                    // holds no selection and is removed through uncheckItem.
                    if (item.getChildren().size() == 0) {
                        logger.trace("checkParents", " select Mod and size = 0");
                        uncheckItem(item);
                    } else {
                        logger.trace("checkParents", " select Mod and itemCount " + item.getCount() + "!= size" + item.getChildren().size());
                        item.setCheckState(CheckState.UNDETERMINATED);
                        checkParents(item.getParent());
                    }

                }
            }
        }
    }

    /**
     * Drops one leading "/" and splits on "/". "" gives a single empty segment, and String.split
     * drops trailing empty strings, so "/a/b/" gives [a, b].
     */
    private String[] splitPath(String path) {
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path.split("/");
    }


    /**
     * Remove an item from the selection, and update the item tree
     *
     * @param mediaItem item to delete
     */

    public void uncheckItem(MediaItem mediaItem) {
        if (mediaItem != null) {
            logger.trace("uncheck", "uncheck on " + mediaItem.getPath());
            if (mediaItem instanceof FolderItem) {
                uncheckFolder((FolderItem) mediaItem);
            }
            if (mediaItem instanceof FileItem) {
                uncheckFile((FileItem) mediaItem);
            }
            // Same invalidation of a running count as in checkItem.
            if (selectThread != null) {
                FolderItem.disableCounting();
                stopped = true;
            }
        }
    }

    /**
     * Mirror of checkFile: under a deselect-mode ancestor the file is stored as a new exclusion;
     * under a select-mode ancestor its stored node is removed; in the other two cases it is
     * already unselected.
     */
    private void uncheckFile(FileItem mediaItem) {
        FolderItem parent = findFolder(mediaItem.getPath());

        if (parent != null) {
            if (!parent.isLoaded()) {
                if (!existsInTree(mediaItem)) {
                    FileItem newItem = createFile(mediaItem);
                    checkParents(newItem.getParent());
                } else {
                }

            } else {
                if (!existsInTree(mediaItem)) {

                } else {
                    // A stored file's parent folder is stored too, so the nearest ancestor found
                    // above is its direct parent.
                    parent.removeChild(findItem(mediaItem));
                    checkParents(parent);
                }
            }
        }
    }


    /**
     * Under a deselect-mode ancestor the folder is stored, created if needed, as UNCHECKED in
     * select mode with no children, meaning nothing inside it is selected; any partial selection
     * it held is discarded. Under a select-mode ancestor its stored node is removed; if the node
     * is the root, the root is switched to select mode and emptied instead.
     */
    private void uncheckFolder(FolderItem mediaItem) {
        if (mediaItem != null) {
            logger.trace("uncheckFolder", "folder to uncheck is " + mediaItem.getPath());
            FolderItem parent = findFolder(mediaItem.getPath());
            if (!parent.isLoaded()) {

                FolderItem currentItem;
                if (!existsInTree(mediaItem)) {
                    currentItem = createFolder(mediaItem);
                } else {
                    currentItem = (FolderItem) findItem(mediaItem);
                }

                currentItem.setCheckState(CheckState.UNCHECKED);
                currentItem.setLoaded(true);
                currentItem.clearChildren();
                checkParents(currentItem.getParent());
            } else {
                FolderItem item = (FolderItem) findItem(mediaItem);
                if (item != null && item.getParent() != null) {

                    parent = item.getParent();
                    parent.removeChild(item);
                    checkParents(parent);
                } else if (item == multiSelectRoot) {
                    multiSelectRoot.setLoaded(true);
                    multiSelectRoot.clearChildren();
                }
            }
        }
    }


    /**
     * Expands the tree into concrete files with constructFileList, starting from prefix "/", and
     * converts each one; uriPrefix must already be set.
     */
    public List<FileTransferDao> getTransfers() {
        logger.trace("getFiles", "getFiles");
        List<FileItem> filesID = new ArrayList<>();
        List<FileTransferDao> files = new ArrayList<>();

        String prefix = "/";
        filesID.addAll(constructFileList(multiSelectRoot, prefix));
        for (FileItem item : filesID) {
            FileTransferDao file;
            file = convertFileToTransfer(item);
            logger.debug("uri = " + file.getUri());
            files.add(file);
        }

        return files;
    }

    /**
     * Deselect-mode folder: every provider item not listed is taken, and listed subfolders are
     * descended only when UNDETERMINATED. Select-mode folder: only listed children are taken. For
     * prefixes, a checked folder named "DCIM" under prefix "/" gives its files "/DCIM" and its
     * subfolders "/DCIM/". An UNCHECKED folder, or the root, passes the prefix on unchanged.
     */
    private List<FileItem> constructFileList(FolderItem item, String prefix) {
        List<FileItem> result = null;
        if (item != null) {
            logger.trace("constructFileList", "construct file list from folder " + item.getPath());
            result = new ArrayList<>();


            // The provider is listed by path for non-media filters and by album id otherwise.
            if (!item.isLoaded()) {

                List<MediaItem> dbItems;
                if (!mediaType.includesMedia) {
                    dbItems = MediaItemProvider.getInstance().getItems(mediaType, item.getPath(), null);
                } else if (item == multiSelectRoot) {
                    // The root lists its albums, since createFile files exclusions under them.
                    dbItems = MediaItemProvider.getInstance().getItems(mediaType, null, null);
                } else {
                    dbItems = MediaItemProvider.getInstance().getItems(mediaType, item.getId(), null);
                }

                String nextPrefix;

                if (getCheckState(item) == CheckState.UNCHECKED || item == multiSelectRoot) {
                    nextPrefix = prefix;
                } else {
                    nextPrefix = prefix + item.getName();
                    prefix = prefix + item.getName() + "/";
                }
                if (dbItems != null) {
                    for (MediaItem dbItem : dbItems) {
                        if (dbItem instanceof FolderItem) {

                            // A stored subfolder that is UNCHECKED contributes nothing.
                            if (!item.containsChild(((FolderItem) dbItem).getPath())) {
                                result.addAll(constructFileList((FolderItem) dbItem, prefix));
                            } else {
                                FolderItem subfolder = (FolderItem) findItem(dbItem);
                                if (subfolder.getCheckState() == CheckState.UNDETERMINATED) {
                                    result.addAll(constructFileList(subfolder, prefix));
                                }
                            }
                        } else {
                            // A failing cast for one entry is logged, and only that entry is
                            // skipped.
                            try {
                                FileItem fileItem = (FileItem) dbItem;
                                // Files stored in a deselect-mode folder are exclusions and are
                                // left out.
                                if (!item.containsChild(fileItem.getPath())) {
                                    fileItem.setPrefix(nextPrefix);
                                    result.add(fileItem);
                                }
                            } catch (Exception e) {

                                logger.error("ConstructFileList", "Error while building object from cursor");
                                logger.error("", "", e);

                            }
                        }
                    }
                }
            } else {
                // Select mode: stored folders are expanded recursively, and stored files get the
                // incoming prefix unchanged.
                for (MediaItem child : item.getChildren()) {
                    if (child instanceof FolderItem) {

                        result.addAll(constructFileList((FolderItem) child, prefix));
                    } else {
                        FileItem fileItem = (FileItem) child;
                        fileItem.setPrefix(prefix);
                        result.add(fileItem);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Maps a selected file to a transfer request. Example: with uriPrefix "P" and a parent path
     * "/DCIM", the destination is "P:/DCIM"; a parent path "/" leaves just "P".
     */
    private FileTransferDao convertFileToTransfer(FileItem item) {
        FileTransferDao file = new FileTransferDao();
        file.setName(item.getName());
        String destinationCloudPath = uriPrefix;

        String path = item.getParentPath();
        if (!path.equals("/") && prefixEnabled)
            destinationCloudPath += ":" + path;
        file.setDestination(destinationCloudPath);

        // Sync mode handles only the Photo and Video filters; any other filter logs an error and
        // throws IllegalStateException in debug builds, and otherwise the action is left unset.
        if (syncMode) {
            if (mediaType == MediaFilter.Photo) {
                file.setAction(TransferCategory.SyncPhoto);
            } else if (mediaType == MediaFilter.Video) {
                file.setAction(TransferCategory.SyncVideo);
            } else {
                logger.error("convertFileToFTransfert", "Should not happen");
                if (DebugUtils.getDebugMode() == BuildEnvironment.Debug)
                    throw new IllegalStateException();
            }
        } else {
            file.setAction(TransferCategory.Upload);
        }
        file.setStage(item.getStage());
        file.setSize(item.getSize());
        file.setUri(item.getUri());
        // Sync transfers carry no file id.
        file.setFileId(syncMode ? null : item.getId());
        file.setFileType(MediaType.fromName(item.getMimeType()));
        file.setThumbUri(item.getLocalThumb());
        return file;
    }

    /**
     * Tells whether the item is already present in the selection tree
     */
    private boolean existsInTree(MediaItem item) {
        // Follows the full-path keys from the root one segment at a time. Returns true only when
        // the last segment is stored and false at the first missing one; a null item gives false.
        boolean result = false;
        if (item != null) {
            String rootPath = multiSelectRoot.getPath();
            String[] splitted = splitPath(item.getPath());


            FolderItem parent = multiSelectRoot;
            int index = 0;
            for (String s : splitted) {
                if (parent.containsChild(rootPath + "/" + s)) {
                    if (index == splitted.length - 1) {
                        return true;
                    } else {
                        index++;
                        if (parent.getChild(rootPath + "/" + s) instanceof FolderItem) {
                            parent = (FolderItem) parent.getChild(rootPath + "/" + s);
                            rootPath = parent.getPath();

                        }
                    }
                } else {
                    return false;
                }
            }


        }
        return result;
    }

    /**
     * Walks the same keys as existsInTree and returns getChild's result for the last segment; the
     * root is returned as itself. Several callers test the result for null.
     */
    private MediaItem findItem(MediaItem item) {
        if (item != multiSelectRoot) {
            String rootPath = multiSelectRoot.getPath();
            String[] splitted = splitPath(item.getPath());
            int index = 0;
            FolderItem parent = multiSelectRoot;
            for (String s : splitted) {
                if (index == splitted.length - 1) {
                    return parent.getChild(rootPath + "/" + s);
                }
                if (parent.getChild(rootPath + "/" + s) instanceof FolderItem) {
                    parent = (FolderItem) parent.getChild(rootPath + "/" + s);
                    rootPath = parent.getPath();

                }
                index++;

            }
        } else {
            return multiSelectRoot;
        }
        return null;
    }

    /**
     * Returns the stored direct parent of path, the node reached at the second-to-last segment, or
     * null if a segment up to it is missing. A single segment such as "/a" always gives null, so
     * findFolder falls back to the root.
     */
    private FolderItem findParentFolder(String path) {
        String rootPath = multiSelectRoot.getPath();
        String[] splitted = splitPath(path);


        FolderItem parent = multiSelectRoot;
        int index = 0;
        for (String s : splitted) {
            if (parent.containsChild(rootPath + "/" + s)) {
                if (index == splitted.length - 2) {
                    return (FolderItem) parent.getChild(rootPath + "/" + s);
                } else {

                    if (parent.getChild(rootPath + "/" + s) instanceof FolderItem) {
                        parent = (FolderItem) parent.getChild(rootPath + "/" + s);
                        rootPath = parent.getPath();
                    }
                }
            } else {
                return null;
            }
            index++;
        }
        return null;
    }

    /**
     * Starts a new counting thread on every call; the listener runs on that background thread and
     * only when the count was not interrupted by an edit.
     */
    public void startGetSelectedItems(IndexListener listener) {
        logger.debug("getSelectedItem", "Start");
        selectThread = new SelectedItemsThread(this, listener);
        selectThread.start();
    }

    /**
     * Counts selected files recursively. In select mode it counts stored files and recurses into
     * stored folders; in deselect mode it takes the provider's total and corrects it for each
     * stored child. Example: 10 files in total, one excluded file, and a stored subfolder of 4
     * files with 1 selected gives 10 - 1 - 4 + 1 = 6. It returns -1 whenever stopped is true at
     * entry or after the loop, so a partial count is never returned.
     */
    int countSelectedFiles(FolderItem parent) {
        int count = 0;
        logger.trace("countSelectedFilesFromMyDisk", "folder is " + parent.getPath());
        if (!stopped) {
            if (parent != null) {
                if (parent.isLoaded()) {
                    for (MediaItem item : parent.getChildren()) {


                        if (item.isFolder()) {
                            count += countSelectedFiles((FolderItem) item);
                        } else {
                            count++;
                        }
                    }

                } else {
                    count = MediaItemProvider.getInstance().getAllFilesCount(mediaType, parent);
                    for (MediaItem item : parent.getChildren()) {
                        if (item.isFolder()) {
                            count -= MediaItemProvider.getInstance().getAllFilesCount(mediaType, (FolderItem) item);
                            count += countSelectedFiles((FolderItem) item);

                        } else {
                            count--;
                        }
                    }
                }

                if (stopped) {
                    count = -1;
                } else {
                    logger.trace("countSelectedFilesFromMyDisk", "count = " + Integer.toString(count));
                }
            } else count = -1;

        } else count = -1;
        return count;
    }

    /**
     * Selects a whole folder by path through a lookup node: an album from the provider with a
     * media filter, otherwise a bare FolderItem with count -1. A null, "" or "/" path selects
     * everything through the root.
     */
    public void checkPath(String folderName) {
        if (folderName != null && !folderName.equals("") && !folderName.equals("/")) {

            FolderItem item;
            if (mediaType.includesMedia) {
                item = MediaItemProvider.getInstance().getAlbum(mediaType, folderName);
            } else {
                item = new FolderItem(folderName, -1, mediaType);
            }

            checkFolder(item, true);
        } else {
            checkFolder(multiSelectRoot, false);
        }
    }

    /**
     * Counterpart of checkPath; a null, "" or "/" path targets the root.
     */
    public void uncheckPath(String folderName) {
        FolderItem item;
        if (folderName != null && !folderName.equals("") && !folderName.equals("/")) {
            if (mediaType.includesMedia) {
                item = MediaItemProvider.getInstance().getAlbum(mediaType, folderName);
            } else {
                item = new FolderItem(folderName, -1, mediaType);
            }
        } else {
            item = multiSelectRoot;
        }
        uncheckFolder(item);
    }

    /**
     * Non-recursive count taken from the stored node, or from the nearest stored ancestor when the
     * folder is not stored. Example: "/a/" with 8 items is trimmed to "/a"; stored in deselect
     * mode with 2 children it gives 8 - 2 = 6, and in select mode with 2 children it gives 2.
     * Unstored, it gives 8 under a deselect-mode ancestor and 0 under a select-mode one. Recursive
     * queries, and the root under a media filter, use the cached selectedItemCount.
     */
    private int countSelected(FolderItem folderItem, boolean recurse) {
        int result;

        if (!recurse && (!mediaType.includesMedia || folderItem != multiSelectRoot)) {
            int totalItemsCount = MediaItemProvider.getInstance().getItemsCount(mediaType, mediaType.includesMedia ? folderItem.getId() : folderItem.getPath());


            FolderItem selectedItem = (FolderItem) findItem(folderItem);
            if (selectedItem == null)
                selectedItem = findFolder(folderItem.getPath());

            String folderPath = folderItem.getPath();
            if (folderPath.endsWith("/"))
                folderPath = folderPath.substring(0, folderPath.length() - 1);


            if (selectedItem.getPath().equals(folderPath)) {
                // SelectedItem is folderItem
                result = selectedItem.isLoaded() ? selectedItem.getChildren().size() : totalItemsCount - selectedItem.getChildren().size();

            } else {
                result = selectedItem.isLoaded() ? 0 : totalItemsCount;
            }

        } else {
            result = selectedItemCount;
        }
        return result;
    }

    /**
     * Complement of countSelected for the same cases; the example "/a" with 8 items, in deselect
     * mode with 2 children, gives 2. Recursive queries subtract the cached selectedItemCount from
     * the provider's total, so they are current only after a completed background count.
     */
    private int countUnselected(FolderItem folderItem, boolean recurse) {
        int result;


        if (recurse || (mediaType.includesMedia && folderItem == multiSelectRoot)) {
            result = MediaItemProvider.getInstance().countItems(mediaType) - selectedItemCount;
        } else {
            int totalItemsCount = MediaItemProvider.getInstance().getItemsCount(mediaType, mediaType.includesMedia ? folderItem.getId() : folderItem.getPath());


            FolderItem selectedItem = (FolderItem) findItem(folderItem);
            if (selectedItem == null)
                selectedItem = findFolder(folderItem.getPath());

            String folderPath = folderItem.getPath();
            if (folderPath.endsWith("/"))
                folderPath = folderPath.substring(0, folderPath.length() - 1);


            if (selectedItem.getPath().equals(folderPath)) {
                // SelectedItem is folderItem
                result = selectedItem.isLoaded() ? totalItemsCount - selectedItem.getChildren().size() : selectedItem.getChildren().size();
            } else {
                result = selectedItem.isLoaded() ? totalItemsCount : 0;
            }

        }
        return result;
    }

    /**
     * A null item means the root.
     */
    public boolean hasUnselected(FolderItem item, boolean recurse) {
        if (item == null) {
            item = multiSelectRoot;
        }
        return countUnselected(item, recurse) > 0;
    }

    public boolean hasSelected(FolderItem item, boolean recurse) {

        if (item == null) {
            item = multiSelectRoot;
        }
        return countSelected(item, recurse) > 0;
    }


}
