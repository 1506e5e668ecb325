/*
 * Holds one remote folder: its path, name, id, size, parent id, universe, folder type flags,
 * external id, temporary marker, dates, tmpId and backend source. It is built empty or from six
 * core values, with the rest set by setters. The backend source is derived: whenever externalId is
 * set, its prefix decides the source and the stored source is ignored.
 */
package com.orange.fr.cloudorange.common.dao;

import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.FolderType;
import com.orange.fr.cloudorange.common.model.Universe;

public class FolderDao {

    private String pathToRoot;
    private String name;
    private String id;
    private long size;
    private String idParent;
    private Universe universe;
    /**
     * Flags default to Normal and temporary to false in both constructors.
     */
    private FolderType flags = FolderType.Normal;
    private String externalId;
    private boolean temporary = false;
    private long dateCreated;
    private long lastModified;
    private String tmpId;
    private Backend source = Backend.CLOUD;

    /**
     * Default constructor
     */
    public FolderDao() {

    }

    /**
     * Sets only path, id, name, size, parent id and universe; the remaining fields keep their
     * declared defaults, so externalId stays null and getSource returns CLOUD until something is
     * set.
     */
    public FolderDao(String path, String id, String name, long size, String idParent, Universe universe) {
        this.pathToRoot = path;
        this.name = name;
        this.id = id;
        this.size = size;
        this.idParent = idParent;
        this.universe = universe;
    }

    public String getIdParent() {
        return idParent;
    }

    public void setIdParent(String idParent) {
        this.idParent = idParent;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Universe getUniverse() {
        return universe;
    }

    public void setUniverse(Universe universe) {
        this.universe = universe;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPathToRoot() {
        return pathToRoot;
    }

    public void setPathToRoot(String path) {
        this.pathToRoot = path;
    }

    public FolderType getFlags() {
        return flags;
    }

    public void setFlags(FolderType flags) {
        this.flags = flags;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModif) {
        this.lastModified = lastModif;
    }

    public String getTmpId() {
        return tmpId;
    }

    public void setTmpId(String tmpId) {
        this.tmpId = tmpId;
    }

    public Backend getSource() {
        // Example: externalId "__hubmm12" yields HUB and "abc" yields CLOUD, even after
        // setSource(Backend.HUB); only a null externalId falls back to the stored value.
        if (externalId != null) {
            return externalId.startsWith("__hubmm") ? Backend.HUB : Backend.CLOUD;
        }
        return source;
    }

    /**
     * Affects getSource only while externalId is null.
     */
    public void setSource(Backend source) {
        this.source = source;
    }

    @Override
    public String toString() {
        // Omits source, so the backend does not appear in the output.
        return "FolderDao [pathToRoot=" + pathToRoot + ", name=" + name + ", id=" + id + ", size=" + size
                + ", idParent=" + idParent + ", universeType=" + universe + ", flags=" + flags + ", externalId="
                + externalId + ", temporary=" + temporary
                + ", dateCreated=" + dateCreated + ", lastModified=" + lastModified + ", tmpId=" + tmpId + "]";
    }
}
