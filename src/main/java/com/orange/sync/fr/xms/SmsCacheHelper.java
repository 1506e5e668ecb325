/*
 * Keeps a local SQLite table that links each phone SMS id to a server-side id, a status and an
 * account name. getInstance hands out one shared helper built on the application context. open
 * must run before getPhoneIds, because getPhoneIds reads through the public database handle that
 * open sets. findRecord is static, so it works on any handle, and it filters by the account name
 * currently held in SyncConfig.
 */
package com.orange.sync.fr.xms;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.orange.sync.fr.conf.SyncConfig;

import java.util.ArrayList;

public final class SmsCacheHelper extends SQLiteOpenHelper {
    private static SmsCacheHelper instance;
    public SQLiteDatabase database;

    private SmsCacheHelper(Context context) {
        // The file is smscache.db at schema version 1; a higher version calls onUpgrade, which
        // leaves the existing table as it is.
        super(context, "smscache.db", null, 1);
    }

    /**
     * Static, so it works on any database handle. Only rows for the current SyncConfig.accountName
     * match, so the same phone id under another account is not found. Returns null when nothing
     * matches.
     */
    public static SmsIdRecord findRecord(Long smsId, SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.query("smsCacheList", new String[]{"id_sms_phone", "id_sms_webxms", "webxms_status", "orange_account"}, " id_sms_phone= ? AND orange_account = ? ", new String[]{smsId.toString(), SyncConfig.accountName}, null, null, "id_sms_phone");
            if (cursor == null) {
                return null;
            }
            if (cursor.getCount() <= 0) {
                return null;
            }
            cursor.moveToFirst();
            // The web id column is TEXT, so it is read as a string and parsed; a non-numeric value
            // throws NumberFormatException. Only the first matching row is returned.
            return new SmsIdRecord(Long.valueOf(cursor.getLong(0)), Long.valueOf(Long.parseLong(cursor.getString(1))), Long.valueOf(cursor.getLong(2)), cursor.getString(3));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static SmsCacheHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is stored rather than the caller's, so the long-lived
            // singleton does not keep a shorter-lived context alive.
            instance = new SmsCacheHelper(context.getApplicationContext());
        }
        return instance;
    }

    public final void open() {
        // The database field stays null until this runs, and getPhoneIds dereferences it.
        this.database = getWritableDatabase();
    }

    public final ArrayList getPhoneIds() {
        ArrayList phoneIds = new ArrayList();
        Cursor cursor = null;
        try {
            // There is no account filter here, so ids from every account come back in ascending
            // order, and repeated ids stay repeated.
            cursor = this.database.query("smsCacheList", new String[]{"id_sms_phone"}, null, null, null, null, "id_sms_phone ASC");
            if (!(cursor == null || cursor.getCount() <= 0)) {
                cursor.moveToFirst();
                do {
                    phoneIds.add(Long.valueOf(cursor.getLong(0)));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return phoneIds;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Web ids are declared TEXT, which is why findRecord parses them back into Long.
        db.execSQL("CREATE TABLE smsCacheList (id_sms_phone INTEGER NOT NULL,id_sms_webxms TEXT NOT NULL,webxms_status INTEGER NOT NULL,orange_account TEXT NOT NULL);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The message is built but never logged; no migration is performed.
        new StringBuilder("Upgrading database from version ").append(oldVersion).append(" to ").append(newVersion).append(", which will destroy all old data");
    }
}
