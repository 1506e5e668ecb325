/*
 * Stores string key/value preferences in the preference table through ContentDao. Reads project
 * preferenceColumns in key-then-value order, and fromCursor depends on that order by reading index
 * 0 as the key and index 1 as the value. Writes match rows by preference_key.
 */
package com.orange.fr.cloudorange.common.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.orange.fr.cloudorange.common.dao.StringPairDao;

import java.util.ArrayList;
import java.util.List;

/**
 * Preference Data Access Object
 */
public class PreferenceDao extends ContentDao {

    private static String[] preferenceColumns = new String[] {
            // Preference key string
            "preference_key",
            // Preference value string
            "preference_value" };

    public long insertPreference(StringPairDao preference) {
        // Returns the new row id, or -1 on failure. It does not check whether the key already
        // exists, so calling it twice with one key can leave two rows.
        return this.insert("preference", null, toContentValues(preference));
    }

    /**
     * Returns null when the key is absent; if duplicates exist, only the first row is used.
     */
    public StringPairDao getPreference(String key) {
        StringPairDao pref = null;
        Cursor cursor = queryWithSort("preference", preferenceColumns, "preference_key = ?", new String[] { key }, null, null,
                "preference_key");

        if (cursor.moveToFirst()) {
            pref = fromCursor(cursor);
        }
        cursor.close();
        return pref;
    }

    /**
     * Sorted by key; the list is empty, never null, when there are no preferences.
     */
    public List<StringPairDao> getAllPreferences() {
        List<StringPairDao> prefs = new ArrayList<StringPairDao>();
        Cursor cursor = queryWithSort("preference", preferenceColumns, null, null, null, null, "preference_key");

        if (cursor.moveToFirst()) {
            do {
                prefs.add(fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return prefs;
    }

    public int updatePreference(StringPairDao preference) {
        // Returns 0 when the key is absent, and nothing is created in that case.
        return this.update("preference", toContentValues(preference), "preference_key = ?", new String[] { preference.getKey() });
    }

    public int deletePreference(String key) {
        return this.delete("preference", "preference_key = ?", new String[] { key });
    }

    public int deleteAllPreferences() {
        return this.delete("preference", null, null);
    }

    private ContentValues toContentValues(StringPairDao preference) {
        ContentValues preferenceValues = new ContentValues();
        preferenceValues.put("preference_key", preference.getKey());
        preferenceValues.put("preference_value", preference.getValue());
        return preferenceValues;
    }

    private StringPairDao fromCursor(Cursor cursor) {
        StringPairDao pref = new StringPairDao();
        // Fixed indexes are correct only for cursors projected with preferenceColumns.
        pref.setKey(cursor.getString(0));
        pref.setValue(cursor.getString(1));
        return pref;
    }

}
