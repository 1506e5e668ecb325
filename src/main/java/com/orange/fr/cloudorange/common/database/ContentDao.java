/*
 * Sends every database operation to the DatabaseProvider content provider through the application
 * context's ContentResolver, and names the target table in the URI path. Queries and updates build
 * that path with QueryParams.toPath(), while insert, bulkInsert and delete append "table/" plus
 * the table name. The query methods never return null: a null cursor from the resolver is replaced
 * by an empty MatrixCursor, so subclasses can call moveToFirst or getCount directly and must still
 * close the result.
 */
package com.orange.fr.cloudorange.common.database;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.dto.QueryParams;
import com.orange.fr.cloudorange.common.providers.DatabaseProvider;

/**
 * Base data access object working through the DatabaseProvider content provider
 */
public class ContentDao {

    /**
     * ContentResolver.query has no arguments for group-by, having or limit, so these travel in the
     * path that QueryParams builds, together with the table name.
     */
    public Cursor queryWithLimit(String table, String[] projection, String selection, String[] selectionArgs, String groupBy, String having,
            String sortOrder, String limit) {

        QueryParams queryParams = new QueryParams();
        queryParams.setTable(table);
        queryParams.setGroupBy(groupBy);
        queryParams.setHaving(having);
        queryParams.setLimit(limit);
        Uri baseUri = DatabaseProvider.contentUri;
        Uri uri = Uri.withAppendedPath(baseUri, queryParams.toPath());

        Cursor cursor = MyCo.getAppContext().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        if (cursor == null) {
            // The empty replacement cursor reuses the requested projection, so callers that look
            // up columns by position or name see the expected columns with zero rows.
            cursor = new MatrixCursor(projection);
        }
        return cursor;
    }

    public Cursor queryWithSort(String table, String[] projection, String selection, String[] selectionArgs, String groupBy, String having,
            String sortOrder) {
        return queryWithLimit(table, projection, selection, selectionArgs, groupBy, having, sortOrder, null);
    }

    /**
     * Queries the provider's base URI with no table segment and a null projection.
     */
    public Cursor queryRoot(String selection, String[] selectionArgs) {
        Uri baseUri = DatabaseProvider.contentUri;
        Cursor cursor = MyCo.getAppContext().getContentResolver().query(baseUri, null, selection, selectionArgs, null);
        if (cursor == null) {
            // The empty fallback here has no columns at all.
            cursor = new MatrixCursor(new String[] {});
        }
        return cursor;
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        Uri baseUri = DatabaseProvider.contentUri;
        Uri uri = Uri.withAppendedPath(baseUri, "table/" + table);
        Uri rowUri = MyCo.getAppContext().getContentResolver().insert(uri, values);
        // parseId reads the last path segment of the returned Uri as the row id; a null Uri
        // becomes -1, which the subclasses test to detect failure.
        return (rowUri == null) ? -1 : ContentUris.parseId(rowUri);
    }

    public int bulkInsert(String table, String nullColumnHack, ContentValues[] values) {
        Uri baseUri = DatabaseProvider.contentUri;
        Uri uri = Uri.withAppendedPath(baseUri, "table/" + table);
        // Returns the number of rows inserted, as reported by the provider.
        return MyCo.getAppContext().getContentResolver().bulkInsert(uri, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return updateWithFlag(table, values, whereClause, whereArgs, false);
    }

    /**
     * The transaction flag is set on QueryParams only when it is true, so for false the path
     * carries only the table.
     */
    public int updateWithFlag(String table, ContentValues values, String whereClause, String[] whereArgs, boolean useTransaction) {
        QueryParams queryParams = new QueryParams();
        queryParams.setTable(table);
        if (useTransaction) {
            queryParams.setUseTransaction(useTransaction);
        }

        Uri uri = Uri.withAppendedPath(DatabaseProvider.contentUri, queryParams.toPath());
        return MyCo.getAppContext().getContentResolver().update(uri, values, whereClause, whereArgs);
    }

    /**
     * The subclasses pass a null where clause here to clear a whole table.
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        Uri uri = Uri.withAppendedPath(DatabaseProvider.contentUri, "table/" + table);
        return MyCo.getAppContext().getContentResolver().delete(uri, whereClause, whereArgs);
    }

}
