/*
 * Cursor factory for SQLiteDatabase that returns a plain SQLiteCursor built from exactly the
 * arguments the database passes in, adding no behaviour of its own.
 */
package com.orange.fr.cloudorange.common.utilities;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

final class SqlCursorFactory implements SQLiteDatabase.CursorFactory {

    @Override
    public Cursor newCursor(SQLiteDatabase databaseInstance, SQLiteCursorDriver drivers, String editTable, SQLiteQuery query) {
        return new SQLiteCursor(databaseInstance, drivers, editTable, query);
    }
}
