/*
 * Describes a folder on top of CloudItem, built from a Cursor, from a FolderDao, or in bulk
 * through fromItems. It can also hold the listed subfolders, files and element counts, which merge
 * accumulates across pages. Identity depends on the folder's kind: flagged or temporary folders
 * are matched and hashed by externalId, and plain folders by id. An optional strict mode
 * additionally checks parent, name and size.
 */
package com.orange.fr.cloudorange.common.dto;

import android.database.Cursor;

import com.orange.fr.cloudorange.common.dao.FolderDao;
import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.FileAttribute;
import com.orange.fr.cloudorange.common.model.FolderType;

import java.util.ArrayList;

public class FolderDto extends CloudItem {

    /**
     * Both lists stay null until assigned or until merge receives a non-empty list for them.
     */
    public ArrayList<FolderDto> subfolders;
    public ArrayList<FileDto> files;
    public int nbElements;
    public int nbTotalOfElements;
    public int nbTotalOfCloudElements;
    public FolderType flags = FolderType.Normal;
    public boolean isTemporary = false;
    public String temporaryId = null;

    public FolderDto() {
    }

    /**
     * Reads columns by FileAttribute ordinal, so the cursor's column order must follow the enum's.
     * parentId, isTemporary and temporaryId are not read and stay at their defaults. An
     * out-of-range source ordinal throws ArrayIndexOutOfBoundsException.
     */
    public FolderDto(Cursor cursor) {
        super();
        path = cursor.getString(FileAttribute.path.ordinal());
        name = cursor.getString(FileAttribute.name.ordinal());
        id = cursor.getString(FileAttribute._id.ordinal());
        size = cursor.getLong(FileAttribute.size.ordinal());
        flags = FolderType.fromId(cursor.getInt(FileAttribute.flags.ordinal()));
        externalId = cursor.getString(FileAttribute.externalId.ordinal());
        createdDate = cursor.getLong(FileAttribute.created_date.ordinal());
        lastModif = cursor.getLong(FileAttribute.last_modif.ordinal());
        source = Backend.values()[cursor.getInt(FileAttribute.source.ordinal())];
    }

    public FolderDto(FolderDao folderObject) {
        super();
        path = folderObject.getPathToRoot();
        name = folderObject.getName();
        id = folderObject.getId();
        size = folderObject.getSize();
        parentId = folderObject.getIdParent();
        flags = folderObject.getFlags();
        externalId = folderObject.getExternalId();
        createdDate = folderObject.getDateCreated();
        lastModif = folderObject.getLastModified();
        isTemporary = folderObject.isTemporary();
        temporaryId = folderObject.getTmpId();
        source = folderObject.getSource();
    }

    @Override
    public boolean equals(final Object dir) {
        return matches(dir, false);
    }

    /**
     * Chooses the key by kind. If either folder has a flag other than Normal, both externalIds
     * must be non-null and equal. Otherwise, if either is temporary, the same externalId test
     * applies. If neither holds, both ids must be non-null and equal. With strictly set, a
     * matching key also needs the same name and size, plus the same id and parentId whenever this
     * side's value is non-null.
     */
    public boolean matches(final Object dir, boolean strictly) {
        if (dir instanceof FolderDto) {
            // A flagged folder against a flagged one with a different externalId falls out of this
            // branch to the final false.
            if ((flags != null && flags != FolderType.Normal) || (((FolderDto) dir).flags != null && ((FolderDto) dir).flags != FolderType.Normal)) {
                if (getExternalId() != null && ((FolderDto) dir).getExternalId() != null && getExternalId().equals(((FolderDto) dir).getExternalId())) {
                    return !strictly || ((id == null || getId().equals(((FolderDto) dir).id))
                                            && (parentId == null || parentId.equals(((FolderDto) dir).parentId))
                                            && name.equals(((FolderDto) dir).name)
                                            && size == ((FolderDto) dir).size);
                }
            } else {
                if ((isTemporary || ((FolderDto) dir).isTemporary)) {
                    if (getExternalId() != null && ((FolderDto) dir).getExternalId() != null && getExternalId().equals(((FolderDto) dir).getExternalId())) {
                        return !strictly || ((id == null || getId().equals(((FolderDto) dir).id))
                                                && (parentId == null || parentId.equals(((FolderDto) dir).parentId))
                                                && name.equals(((FolderDto) dir).name)
                                                && size == ((FolderDto) dir).size);
                    }
                    // Temporary folders are never compared by id, so a temporary and a plain
                    // folder that share an id still differ.
                    return false;
                }
                if (getId() != null && ((FolderDto) dir).getId() != null && getId().equals(((FolderDto) dir).getId())) {
                    return !strictly || ((id == null || getId().equals(((FolderDto) dir).id))
                                            && (parentId == null || parentId.equals(((FolderDto) dir).parentId))
                                            && name.equals(((FolderDto) dir).name)
                                            && size == ((FolderDto) dir).size);
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Flagged or temporary folders hash by secondary id, others by unique id; a null id hashes to 0.
        String key = ((flags != null && flags != FolderType.Normal) || isTemporary) ? getExternalId() : getId();
        return key == null ? 0 : key.hashCode();
    }

    /**
     * A null list returns null. Otherwise each DAO becomes one FolderDto in order, and an empty
     * list gives an empty result.
     */
    public static ArrayList<FolderDto> fromItems(ArrayList<FolderDao> folderItems) {
        ArrayList<FolderDto> output = new ArrayList<FolderDto>();
        if (null == folderItems) {
            output = null;
        } else {
            for (FolderDao folder : folderItems) {
                output.add(new FolderDto(folder));
            }
        }
        return output;
    }

    @Override
    public String toString() {
        return "FolderDto [subfolders=" + subfolders + ", files=" + files + ", nbElements=" + nbElements + ", nbTotalOfElements="
                + nbTotalOfElements + ", nbTotalOfCloudElements=" + nbTotalOfCloudElements + ", flags=" + flags + ", isTemporary="
                + isTemporary + ", temporaryId=" + temporaryId + "]";
    }

    /**
     * Appends the other folder's subfolders and files without removing duplicates, creating a list
     * only when something is added. nbElements is summed, for example 3 plus 2 gives 5. The
     * nbTotal counters and this folder's own identity fields are left unchanged, and a null
     * argument does nothing.
     */
    public void merge(final FolderDto folder) {
        if (null != folder) {
            if (null != folder.subfolders && 0 != folder.subfolders.size()) {
                if (null == subfolders) {
                    subfolders = new ArrayList<FolderDto>();
                }
                subfolders.addAll(folder.subfolders);
            }
            if (null != folder.files && 0 != folder.files.size()) {
                if (null == files) {
                    files = new ArrayList<FileDto>();
                }
                files.addAll(folder.files);
            }
            nbElements += folder.nbElements;
        }
    }

}
