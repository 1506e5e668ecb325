package com.gallavio.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for the SyncML client library's SQLite key/value store: one database per store, named
 * after the database and the table ("gallavio.db_contacts_vc1_..."), which is what the account
 * authenticator deletes when the account goes.
 */
public final class SQLiteKeyValueStore extends StringKeyValueStore {

    private final Context context;
    private final String name;
    private SQLiteDatabase db;

    public SQLiteKeyValueStore(Context context, String database, String table) {
        this.context = context;
        this.name = database + "_" + table;
    }

    private SQLiteDatabase db() {
        if (db == null) {
            db = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS store (key TEXT PRIMARY KEY, value TEXT)");
        }
        return db;
    }

    @Override
    public void load() {
        db();
    }

    @Override
    public Enumeration getEntries() {
        Vector entries = new Vector();
        Cursor cursor = db().query("store", new String[] {"key", "value"}, null, null, null, null, "key");
        try {
            while (cursor.moveToNext()) {
                entries.addElement(new KeyValuePair(cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return entries.elements();
    }

    @Override
    public void put(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        db().insertWithOnConflict("store", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void remove(String key) {
        db().delete("store", "key = ?", new String[] {key});
    }

    @Override
    public void clear() {
        db().delete("store", null, null);
    }
}
