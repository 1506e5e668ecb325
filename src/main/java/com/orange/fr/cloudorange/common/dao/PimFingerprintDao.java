/*
 * Holds a stored fingerprint: an id, an md5 string, a ContentSource type and a columns string. Two
 * fingerprints are equal when both id and type match, and md5 and columns play no part in equality
 * or hashing.
 */
package com.orange.fr.cloudorange.common.dao;

import com.orange.fr.cloudorange.common.model.ContentSource;

public class PimFingerprintDao {

    private long id;
    private String md5;
    private ContentSource type;
    private String columns;

    public String getColumns() {
        return columns;
    }

    public void setColumns(String columns) {
        this.columns = columns;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public ContentSource getType() {
        return type;
    }

    public void setType(ContentSource type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "PimFingerprintDao{" +
                "id=" + id +
                ", type=" + type +
                ", md5=" + md5 +
                ", columns=" + columns +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        return ((o instanceof PimFingerprintDao)
                && id == ((PimFingerprintDao) o).id && type == ((PimFingerprintDao) o).type);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits as Long.hashCode does, then mixes in the type hash,
        // using 0 for a null type. For id 0x100000002 the fold gives 1 ^ 2 = 3, so the result is
        // 93 plus the type hash.
        return 31 * (int) (id ^ (id >>> 32)) + (type == null ? 0 : type.hashCode());
    }
}
