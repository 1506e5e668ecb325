/*
 * Persists fingerprint records in the pim_fingerprint table. Each row holds an id, a ContentSource
 * type stored by ordinal, and Md5 and Columns text values. A row is identified by its id and type
 * together: update and delete match on both, and findByType returns all rows of one type in id
 * order. toContentValues and fromCursor convert between record and row, the latter reading columns
 * by the ordinals that getColumnNames mirrors.
 */
package com.orange.fr.cloudorange.common.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.orange.fr.cloudorange.common.model.ContentSource;

import java.util.ArrayList;
import java.util.List;

public class PimFingerprintDao extends ContentDao {

    private enum PimFingerprintColumns {
        Id    ("pim_fingerprint_id"),
        Type    ("pim_fingerprint_type"),
        Md5   ("pim_fingerprint_md5"),
        Columns_("pim_fingerprint_columns")
        ;

        public String columnName;
        private PimFingerprintColumns(String name) { columnName = name; }

        /**
         * Built once with each name at its constant's ordinal, which is what lets fromCursor read
         * columns by ordinal.
         */
        private static volatile String[] columnNamesCache = null;
        public static String[] getColumnNames() {
            if(columnNamesCache == null) {
                String[] names = new String[values().length];
                for(PimFingerprintColumns col : PimFingerprintColumns.values()) {
                    names[col.ordinal()] = col.columnName;
                }
                columnNamesCache = names;
            }
            return columnNamesCache;
        }
    }

    /**
     * Add a fingerprint entry
     *
     */
    public long insert(com.orange.fr.cloudorange.common.dao.PimFingerprintDao fingerprintDao) {
        // Returns the value of the underlying insert for the mapped row.
        return insert("pim_fingerprint", null, toContentValues(fingerprintDao));
    }

    /**
     * Find fingerprint entries by type, ordered by id
     *
     */
    public List<com.orange.fr.cloudorange.common.dao.PimFingerprintDao> findByType(ContentSource ct) {
        List<com.orange.fr.cloudorange.common.dao.PimFingerprintDao> fingerprintDaos = new ArrayList<com.orange.fr.cloudorange.common.dao.PimFingerprintDao>();
        // The type ordinal goes directly into the clause and rows are sorted by id ascending; the
        // result is empty, not null, when nothing matches.
        Cursor cursor = queryWithSort("pim_fingerprint", PimFingerprintColumns.getColumnNames(), PimFingerprintColumns.Type.columnName + "=" + ct.ordinal(), null, null, null, PimFingerprintColumns.Id.columnName);

        if(cursor.moveToFirst()) {
            do {
                fingerprintDaos.add(fromCursor(cursor));
            } while(cursor.moveToNext());
        }

        cursor.close();

        return fingerprintDaos;
    }

    /**
     * Update a fingerprint entry by id and type
     *
     */
    public int update(com.orange.fr.cloudorange.common.dao.PimFingerprintDao fingerprintDao) {
        // Id and type ordinal are written into the clause, so only the row with that exact pair is
        // rewritten. Returns the count of changed rows.
        return update("pim_fingerprint", toContentValues(fingerprintDao), PimFingerprintColumns.Id.columnName + " = " + fingerprintDao.getId() + " and " + PimFingerprintColumns.Type.columnName + " = " + fingerprintDao.getType().ordinal(), null);
    }

    /**
     * Delete fingerprint entry by id and type
     *
     */
    public int delete(com.orange.fr.cloudorange.common.dao.PimFingerprintDao fingerprintDao) {
        // Removes only the row matching both id and type, returning how many rows went.
        return delete("pim_fingerprint", PimFingerprintColumns.Id.columnName + " = " + fingerprintDao.getId() + " and " + PimFingerprintColumns.Type.columnName + " = " + fingerprintDao.getType().ordinal(), null);
    }

    /**
     * Delete all fingerprint entries
     *
     */
    public int deleteAll() {
        return delete("pim_fingerprint", null, null);
    }

    public ContentValues toContentValues(com.orange.fr.cloudorange.common.dao.PimFingerprintDao fingerprintDao) {
        ContentValues values = new ContentValues();

        values.put(PimFingerprintColumns.Id.columnName, fingerprintDao.getId());
        values.put(PimFingerprintColumns.Type.columnName, fingerprintDao.getType().ordinal());
        values.put(PimFingerprintColumns.Md5.columnName, fingerprintDao.getMd5());
        values.put(PimFingerprintColumns.Columns_.columnName, fingerprintDao.getColumns());

        return values;
    }

    private com.orange.fr.cloudorange.common.dao.PimFingerprintDao fromCursor(Cursor cursor) {
        com.orange.fr.cloudorange.common.dao.PimFingerprintDao fingerprintDao = new com.orange.fr.cloudorange.common.dao.PimFingerprintDao();

        fingerprintDao.setId(cursor.getLong(PimFingerprintColumns.Id.ordinal()));
        // The stored ordinal indexes ContentSource.values(), so that enum's order must stay stable
        // for existing rows.
        fingerprintDao.setType(ContentSource.values()[cursor.getInt(PimFingerprintColumns.Type.ordinal())]);
        fingerprintDao.setMd5(cursor.getString(PimFingerprintColumns.Md5.ordinal()));
        fingerprintDao.setColumns(cursor.getString(PimFingerprintColumns.Columns_.ordinal()));

        return fingerprintDao;
    }
}
