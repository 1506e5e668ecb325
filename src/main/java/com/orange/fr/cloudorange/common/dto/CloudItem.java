/*
 * Abstract base for cloud files and folders, holding id, name, path, size, timestamps and the
 * source backend. Sorting flows from ItemComparator through compareItems to compareField, applying
 * a list of attributes in priority order. fromCursor reads the type column of the current row and
 * builds a FileDto or a FolderDto. Equality depends on the id alone.
 */
package com.orange.fr.cloudorange.common.dto;

import android.database.Cursor;

import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.FileAttribute;
import com.orange.fr.cloudorange.common.model.ListItemType;
import com.orange.fr.cloudorange.common.model.SortOrder;

import java.io.Serializable;
import java.util.Comparator;

public abstract class CloudItem implements Serializable {

    protected String name;

    protected String id;

    protected String externalId;

    public String parentId;

    public String path;

    public long size;

    public long lastModif;

    // date of creation.
    public long createdDate;

    public String originDevice;

    //Source of data
    protected Backend source = Backend.CLOUD;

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

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    /**
     * A raw Comparator that delegates to the instance compareItems. A null on either side returns
     * -1 whichever argument it is.
     */
    public static class ItemComparator implements Comparator {

        private FileAttribute[] attributes;

        private SortOrder[] sortOrders;

        public ItemComparator(FileAttribute[] attributes, SortOrder[] sortOrders) {
            this.attributes = attributes;
            this.sortOrders = sortOrders;
        }

        public int compareItems(CloudItem item1, CloudItem item2) {
            return (item1 == null || item2 == null) ? -1 : item1.compareItems(item2, attributes, sortOrders);
        }

        @Override
        public int compare(Object object1, Object object2) {
            return compareItems((CloudItem) object1, (CloudItem) object2);
        }
    }

    /**
     * Attributes are applied in order and the first non-zero result wins. sortOrders is indexed in
     * parallel, so it must be at least as long as attributes, or an ArrayIndexOutOfBoundsException
     * is thrown. Null or empty arrays give -1, not 0.
     */
    public int compareItems(CloudItem other, FileAttribute[] attributes, SortOrder[] sortOrders) {
        if (attributes != null && attributes.length != 0 && sortOrders != null && sortOrders.length != 0) {
            for (int i = 0; i < attributes.length; i++) {
                int comp = compareField(other, attributes[i], sortOrders[i]);
                if (comp != 0) {
                    return comp;
                }
            }
            return 0;
        }
        return -1;
    }

    /**
     * The difference is reduced to -1, 0 or 1. For example, with size 10 against 4, comp is 6 and
     * the result is 1; under Desc it becomes -1. A null own id or name, and any attribute without
     * a case, give -1, which Desc then flips to 1.
     */
    protected int compareField(CloudItem other, FileAttribute att, SortOrder so) {
        if (other == null) {
            return -1;
        }
        long comp = 0;
        switch (att) {
            case _id:
                comp = (id != null) ? id.compareTo(other.id) : -1;
                break;
            case last_modif:
                comp = lastModif - other.lastModif;
                break;
            case created_date:
                comp = createdDate - other.createdDate;
                break;
            case size:
                comp = size - other.size;
                break;
            case name:
                comp = (name != null) ? name.compareTo(other.name) : -1;
                break;
            default:
                comp = -1;
                break;
        }
        if (so == SortOrder.Desc) {
            comp = comp * -1;
        }
        return (comp == 0) ? 0 : ((comp > 0) ? 1 : -1);
    }

    public static CloudItem fromCursor(Cursor cursor) {
        CloudItem item = null;
        if (cursor != null && cursor.getCount() != 0 && !cursor.isBeforeFirst()) {
            // The value in the type column is used as an ordinal of ListItemType, and its column
            // index is the ordinal of FileAttribute.cursorType. The cursor projection must
            // therefore follow the FileAttribute order, and the stored type values must follow the
            // ListItemType order. The cursor must be positioned on a row.
            ListItemType type = ListItemType.values()[cursor.getInt(FileAttribute.cursorType.ordinal())];

            switch (type) {
                case MyCoFile:
                    item = new FileDto(cursor);
                    break;
                case MyCoFolder:
                    item = new FolderDto(cursor);
                    break;
                // Any other item type leaves item null.
                default:
                    break;
            }
        }
        return item;
    }

    @Override
    public boolean equals(Object o) {
        // Only the ids are compared. A null id on this object throws NullPointerException.
        if (o instanceof CloudItem) {
            CloudItem c2 = (CloudItem) o;
            return this.getId().equals(c2.getId());
        }
        return false;
    }

    @Override
    public String toString() {
        return id + " | " + name + " | " + path + " | " + lastModif+" | "+size;
    }

    public Backend getSource() {
        return source;
    }

    public void setSource(Backend source) {
        this.source = source;
    }
}
