/*
 * Abstract base for local tree entries, with FileItem as the leaf and FolderItem as the node. It
 * holds the id, name, path, media type, selection state and a parent link. fromCursor picks the
 * subclass from the row's type column: 1 builds a file and any other value builds a folder.
 * Ordering puts files before folders. Files sort by date taken when both have one and by name
 * otherwise, and folders sort by name.
 */
package com.orange.fr.cloudorange.common.dto.item;

import android.database.Cursor;

import com.orange.fr.cloudorange.common.model.CheckState;
import com.orange.fr.cloudorange.common.model.MediaFilter;
import com.orange.fr.cloudorange.common.model.MediaProjections;
import com.orange.fr.cloudorange.common.model.LocalMediaType;

import java.io.Serializable;

public abstract class MediaItem implements Serializable, Comparable {

    protected String id;
    protected String name;
    protected String path;
    protected LocalMediaType mediaType = null;
    protected CheckState checkState; // Is this element checked ? (for selection)
    /**
     * This is only a back link; setParent does not add the item to the parent's children.
     */
    private FolderItem parent;

    public static MediaItem fromCursor(Cursor cursor, FolderItem parent, MediaFilter filter) {
        if (cursor != null) {
            int type = MediaProjections.getInt("type", cursor);
            // The file branch reads filter.includesMedia, so filter must be non-null there.
            if (type == 1) {
                return new FileItem(cursor, parent, filter.includesMedia);
            } else {
                return new FolderItem(cursor, filter);
            }
        }
        return null;
    }

    public FolderItem getParent() {
        return parent;
    }

    public void setParent(FolderItem parent) {
        this.parent = parent;
    }

    public abstract int getCount();

    public abstract void setCount(int count);

    public abstract boolean isFolder();

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public LocalMediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(LocalMediaType mediaType) {
        this.mediaType = mediaType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public int compareTo(Object another) {
        return compareItems((MediaItem) another);
    }

    /**
     * Two files that both have a date taken sort by that date, earlier first. If either one has no
     * date, they sort by name. Comparing two items by name throws NullPointerException when this
     * item's name is null.
     */
    public int compareItems(MediaItem other) {
        final boolean isFile = this instanceof FileItem;
        final boolean otherIsFile = other instanceof FileItem;
        final int result;
        if (isFile && otherIsFile) {
            if (((FileItem) this).getDateTaken() == null || ((FileItem) other).getDateTaken() == null) {
                // Compare names
                result = getName().compareTo(other.getName());
            } else {
                // Compare dates
                result = ((FileItem) this).getDateTaken().compareTo(((FileItem) other).getDateTaken());
            }
        } else if (isFile) {
            // Files are always above folders
            result = -1;
        } else if (otherIsFile) {
            // Files are always above folders
            result = 1;
        } else {
            // Compare names because both are folders
            result = getName().compareTo(other.getName());
        }

        return result;
    }

    public void setCheckState(CheckState state) {
        this.checkState = state;
    }

    public CheckState getCheckState() {
        return checkState;
    }

    /**
     * A null, UNCHECKED or UNDETERMINATED state becomes CHECKED, and only CHECKED becomes
     * UNCHECKED.
     */
    public void toggleCheckState() {
        checkState = (checkState == CheckState.CHECKED ? CheckState.UNCHECKED : CheckState.CHECKED);
    }

    public abstract int getTotalCount();
}
