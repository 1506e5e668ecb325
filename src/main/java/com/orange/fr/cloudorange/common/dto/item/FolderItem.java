/*
 * A node in a local media selection tree. Its children live in a CopyOnWriteArrayList, so
 * iterating over them tolerates concurrent adds and removes. A folder built from a cursor row
 * starts unloaded and fetches its children later through loadChildren. A folder built from a path
 * and a count is marked loaded. The count is the number of media reported for the folder and is
 * queried lazily when it is -1. The total count walks the tree, and a static flag shared by every
 * instance lets disableCounting cut that walk short.
 */
package com.orange.fr.cloudorange.common.dto.item;

import android.database.Cursor;

import com.orange.fr.cloudorange.common.model.CheckState;
import com.orange.fr.cloudorange.common.model.MediaFilter;
import com.orange.fr.cloudorange.common.model.MediaProjections;
import com.orange.fr.cloudorange.common.model.LocalMediaType;
import com.orange.fr.cloudorange.common.providers.MediaItemProvider;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FolderItem extends MediaItem {

    private static final AppLogger logger = AppLogger.forClass(FolderItem.class);
    /**
     * Shared by every FolderItem. disableCounting sets it, getTotalCount clears it at the start of
     * each run, and computeTotalCount returns -1 while it is set.
     */
    private static boolean countDisabled;
    private List<MediaItem> children;
    private boolean loaded;
    private int count; // Number of medias inside
    private String uri;
    private MediaFilter filter;
    private boolean album = true; // false for a plain folder of the file system

    public FolderItem(Cursor cursor, MediaFilter filter) {
        id = MediaProjections.getString("_id", cursor);
        name = MediaProjections.getString("name", cursor);
        count = MediaProjections.getInt("count", cursor);
        path = MediaProjections.getString("path", cursor);
        children = new CopyOnWriteArrayList<MediaItem>();
        loaded = false;
        mediaType = LocalMediaType.fromCode(MediaProjections.getInt("dataType", cursor));
        // Media albums are addressed by id: for example, id "42" gives path "/42". mediaType must
        // resolve to a non-null value here.
        if (mediaType.isMedia) {
            path = "/" + id;
        }
        uri = MediaProjections.getString("uri", cursor);
        this.filter = filter;
    }

    /**
     * Starts out loaded, with no id, name, uri or mediaType set.
     */
    public FolderItem(String path, int count, MediaFilter filter) {
        this.count = count;
        this.path = path;
        this.children = new CopyOnWriteArrayList<MediaItem>();
        this.loaded = true;
        this.filter = filter;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * Reads the same checkState field as getCheckState.
     */
    public CheckState getFolderCheckState() {
        return checkState;
    }

    public void setFolderCheckState(CheckState checkState) {
        this.checkState = checkState;
    }

    public String getUri() {
        return uri;
    }

    public void setMediaFilter(MediaFilter filter) {
        this.filter = filter;
    }

    /**
     * The root of a selection tree has no parent.
     */
    public boolean isTopLevel() {
        return getParent() == null;
    }

    public void setAlbum(boolean album) {
        this.album = album;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public List<MediaItem> getChildren() {
        return children;
    }

    @Override
    public String getPath() {
        return path;
    }

    // Does this node contain a child with this path ?
    public boolean containsChild(String path) {
        for (MediaItem f : children) {
            String fPath = f.getPath();
            if (fPath.endsWith("/")) {
                fPath = fPath.substring(0, fPath.length() - 1);
            }
            if (fPath.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same normalization as containsChild and returns the first match, or null when
     * nothing matches.
     */
    public MediaItem getChild(String path) {
        for (MediaItem f : children) {
            String itemPath = f.getPath();
            if (itemPath.endsWith("/")) {
                itemPath = itemPath.substring(0, itemPath.length() - 1);
            }
            if (itemPath.equals(path)) {
                return f;
            }
        }
        return null;
    }

    public void addChild(MediaItem child) {
        if (child == null) {
            logger.trace("MSGalleryManager", "add item, item is null");
        } else {
            children.add(child);
        }
    }

    /**
     * Replaces the whole children list with the provider's result, queried by id for media filters
     * and by path otherwise. filter must be non-null. The loaded flag is left as it is.
     */
    public void loadChildren(MediaFilter filter) {
        children = MediaItemProvider.getInstance().getItems(
                filter,
                (filter.includesMedia ? getId() : getPath()),
                this);
    }

    public void removeChild(MediaItem child) {
        if (child != null) {
            children.remove(child);
        }
    }

    public void clearChildren() {
        children.clear();
    }

    public boolean hasUndeterminedChild() {
        for (MediaItem child : children) {
            if (child.isFolder() && ((FolderItem) child).getFolderCheckState() == CheckState.UNDETERMINATED) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getCount() {
        // -1 means the count is unknown. Only media filters then query the provider, and the
        // answer is cached in count. Because count is checked first, filter is dereferenced only
        // when the count is -1.
        if (count == -1 && filter.includesMedia) {
            count = MediaItemProvider.getInstance().getItemsCount(filter, getId());
        }
        return count;
    }

    @Override
    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public int getTotalCount() {
        // Clearing the flag here means a disableCounting called earlier does not affect this run.
        // A call made during the run makes the rest of the recursion return -1.
        countDisabled = false;
        return computeTotalCount();
    }

    private int computeTotalCount() {
        if (FolderItem.countDisabled) {
            return -1;
        }

        int totCount = 0;
        // Once loaded, the total is the sum of the children: each file adds 1, and subfolders add
        // their own recursive totals.
        if (isLoaded()) {
            for (MediaItem child : getChildren()) {
                totCount += (child instanceof FolderItem)
                        ? ((FolderItem) child).computeTotalCount()
                        : child.getTotalCount();
            }
        } else {
            // Start from the stored count and subtract what the children already account for
            totCount = getCount();
            // Example: count 10, two file children, and one subfolder with count 5 whose computed
            // total is 3 give 10 - 2 - (5 - 3) = 6.
            for (MediaItem child : getChildren()) {
                if (!child.isFolder()) {
                    totCount--;
                } else {
                    FolderItem subfolder = (FolderItem) child;
                    // Removes the gap between the subfolder's stored count and the total it
                    // actually computes.
                    totCount -= subfolder.getCount() - subfolder.computeTotalCount();
                }
            }
        }
        return totCount;
    }

    @Override
    public boolean isFolder() {
        return true;
    }

    /**
     * Affects any computeTotalCount running on any instance, until the next getTotalCount clears
     * the flag.
     */
    public static void disableCounting() {
        FolderItem.countDisabled = true;
    }

    @Override
    public String toString() {
        // Shows the path, which is null if it was never set.
        return getPath();
    }
}
