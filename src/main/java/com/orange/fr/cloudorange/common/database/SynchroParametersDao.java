/*
 * Stores synchronisation settings by scope in the synchro_parameters table, keyed by the scope's
 * media type bit value. update first reads the stored row, so switching a scope on stamps its
 * activation date and switching it off stamps its deactivation date. saveOrInsert falls back to
 * insert when update changed nothing. toContentValues stores the dates as epoch milliseconds and
 * the two enums by name. fromCursor reads them back, substituting Manual and WifiOnly when those
 * columns are null.
 */
package com.orange.fr.cloudorange.common.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.orange.fr.cloudorange.common.model.NetworkPolicy;
import com.orange.fr.cloudorange.common.model.SyncMode;
import com.orange.fr.cloudorange.common.model.SyncScope;

import java.util.Date;

public class SynchroParametersDao extends ContentDao {

    private enum SynchroParametersColumns {
        Type                  ("synchro_parameters_synchro_type"),
        Activated             ("synchro_parameters_synchro_activated"),
        FrequencyType         ("synchro_parameters_frequency_type"),
        Mode                  ("synchro_parameters_synchro_mode"),
        ActivationDate        ("synchro_parameters_synchro_activation_date"),
        DeactivationDate      ("synchro_parameters_synchro_deactivation_date")
        ;

        public String columnName;
        private SynchroParametersColumns(String name) {
            columnName = name;
        }

        /**
         * Cached array with each column name at its constant's ordinal, used as the projection so
         * fromCursor can read by ordinal.
         */
        static volatile String[] columnNamesCache = null;
        public static String[] getColumnNames() {
            if(columnNamesCache == null) {
                String[] names = new String[values().length];
                for(SynchroParametersColumns col : SynchroParametersColumns.values()) {
                    names[col.ordinal()] = col.columnName;
                }
                columnNamesCache = names;
            }
            return columnNamesCache;
        }
    }

    /**
     * Add a synchro settings entry
     *
     */
    public long insert(com.orange.fr.cloudorange.common.dao.SyncSettingsDao syncSettingsDao) {
        return insert("synchro_parameters", null, toContentValues(syncSettingsDao));
    }

    /**
     * Update a synchro settings entry, or insert it if nothing was updated
     *
     */
    public long saveOrInsert(com.orange.fr.cloudorange.common.dao.SyncSettingsDao syncSettingsDao) {
        // The result is a changed-row count when the update matched, and otherwise whatever insert
        // returns.
        long result = update(syncSettingsDao);
        if(result == 0) {       // 0 means no row was updated, so execute INSERT query instead
            result = insert(syncSettingsDao);
        }

        return result;
    }

    /**
     * Find a synchro settings entry by Type
     *
     */
    public com.orange.fr.cloudorange.common.dao.SyncSettingsDao findByType(SyncScope syncScope) {
        com.orange.fr.cloudorange.common.dao.SyncSettingsDao syncSettingsDao = null;

        if(syncScope != null) {
            // The scope is matched through its bit value written into the clause and only the
            // first row is read. A null scope returns null without querying.
            Cursor cursor = queryWithSort("synchro_parameters", SynchroParametersColumns.getColumnNames(), SynchroParametersColumns.Type.columnName + " = " + syncScope.getMediaTypeBitValue(), null, null, null, null);

            if(cursor.moveToFirst()) {
                syncSettingsDao = fromCursor(cursor);
            }
            cursor.close();
        }

        return syncSettingsDao;
    }

    /**
     * Update a synchro settings entry
     *
     */
    public int update(com.orange.fr.cloudorange.common.dao.SyncSettingsDao dao) {
        int updatedRows;

        // The stored row is read first so that on/off transitions can be detected. Without a
        // stored row, nothing is written and 0 is returned, which saveOrInsert takes as its cue to
        // insert.
        com.orange.fr.cloudorange.common.dao.SyncSettingsDao old = findByType(dao.getCategory());

        if(old == null) {
            updatedRows = 0;
        }
        else     // compare activation status
        {
            // Only a change of state stamps a date: off to on sets the creation date, on to off
            // sets the update date, both to now, and the passed object itself is modified. With no
            // change, the dates in dao are written as given.
            if(dao.isEnabled()) {
                if(!old.isEnabled()) {
                    // ON case
                    dao.setCreationDate(new Date());
                }
            }
            else {
                if(old.isEnabled()){
                    // OFF case
                    dao.setUpdateDate(new Date());
                }
            }

            updatedRows = update("synchro_parameters", toContentValues(dao), SynchroParametersColumns.Type.columnName + " = " + dao.getCategory().getMediaTypeBitValue(), null);
        }

        return updatedRows;
    }

    /**
     * Delete all synchro settings entries
     */
    public int deleteAll() {
        return delete("synchro_parameters", null, null);
    }

    @Deprecated
    public int deleteGlobal() {
        // Removes only the row of SyncScope.Global.
        return delete("synchro_parameters", SynchroParametersColumns.Type.columnName + " = " + SyncScope.Global.getMediaTypeBitValue(), null);
    }

    public ContentValues toContentValues(com.orange.fr.cloudorange.common.dao.SyncSettingsDao syncSettingsDao) {
        ContentValues values = new ContentValues();

        values.put(SynchroParametersColumns.Type.columnName, syncSettingsDao.getCategory().getMediaTypeBitValue());
        values.put(SynchroParametersColumns.Activated.columnName, syncSettingsDao.isEnabled() ? 1 : 0);
        // Both dates must be set, since getTime is called on them; they are stored as epoch
        // milliseconds.
        values.put(SynchroParametersColumns.ActivationDate.columnName, syncSettingsDao.getCreationDate().getTime());
        values.put(SynchroParametersColumns.DeactivationDate.columnName, syncSettingsDao.getUpdateDate().getTime());

        // The SyncMode from getPolicy goes into the frequency column and the NetworkPolicy from
        // getMode into the mode column, each by constant name. Renaming a constant would leave
        // older rows unreadable by valueOf.
        if(syncSettingsDao.getPolicy() != null && syncSettingsDao.getPolicy().name() != null) {
            values.put(SynchroParametersColumns.FrequencyType.columnName, syncSettingsDao.getPolicy().name());
        }
        else    // set null in case of syncSettingsDao.getPolicy() is null
        {
            values.putNull(SynchroParametersColumns.FrequencyType.columnName);
        }

        if(syncSettingsDao.getMode() != null) {
            values.put(SynchroParametersColumns.Mode.columnName, syncSettingsDao.getMode().name());
        }
        else    // set null in case of syncSettingsDao.getMode() is null
        {
            values.putNull(SynchroParametersColumns.Mode.columnName);
        }

        return values;
    }

    private com.orange.fr.cloudorange.common.dao.SyncSettingsDao fromCursor(Cursor cursor) {
        com.orange.fr.cloudorange.common.dao.SyncSettingsDao syncSettingsDao = new com.orange.fr.cloudorange.common.dao.SyncSettingsDao();

        // The stored bit value is turned back into a scope through SyncScope.fromBitValue.
        syncSettingsDao.setCategory(SyncScope.fromBitValue(cursor.getInt(SynchroParametersColumns.Type.ordinal())));
        syncSettingsDao.setEnabled(cursor.getInt(SynchroParametersColumns.Activated.ordinal()) == 1);

        // A null frequency column falls back to SyncMode.Manual; a stored name that matches no
        // constant makes valueOf throw.
        if(!cursor.isNull(SynchroParametersColumns.FrequencyType.ordinal())) {
            syncSettingsDao.setPolicy(SyncMode.valueOf(cursor.getString(SynchroParametersColumns.FrequencyType.ordinal())));
        } else {
            syncSettingsDao.setPolicy(SyncMode.Manual);
        }
        // A null mode column falls back to NetworkPolicy.WifiOnly.
        if(!cursor.isNull(SynchroParametersColumns.Mode.ordinal())) {
            syncSettingsDao.setMode(NetworkPolicy.valueOf(cursor.getString(SynchroParametersColumns.Mode.ordinal())));
        } else {
            syncSettingsDao.setMode(NetworkPolicy.WifiOnly);
        }
        syncSettingsDao.setCreationDate(new Date(cursor.getLong(SynchroParametersColumns.ActivationDate.ordinal())));
        syncSettingsDao.setUpdateDate(new Date(cursor.getLong(SynchroParametersColumns.DeactivationDate.ordinal())));

        return syncSettingsDao;
    }
}
