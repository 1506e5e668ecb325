/*
 * Exposes the app's SQLite database as a content provider where the URI, parsed by
 * QueryParams.fromUri, names the table and options, and the method arguments carry the projection,
 * selection and values. Each of query, insert, update and delete builds a readable SQL text with
 * its arguments substituted and optionally wraps the call in a transaction when the URI asks for
 * one. It also times the call and logs according to flags loaded in onCreate. onCreate must run
 * before any other call because it supplies the database handle, and bulkInsert runs insert for
 * each row inside one outer transaction.
 */
package com.orange.fr.cloudorange.common.providers;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.dto.QueryParams;
import com.orange.fr.cloudorange.common.exceptions.GenericException;
import com.orange.fr.cloudorange.common.exceptions.IllegalParameterException;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.DatabaseHelper;

import java.util.Calendar;
import java.util.Map;
import java.util.Set;

public class DatabaseProvider extends ContentProvider {

    private static final AppLogger logger = AppLogger.forClass(DatabaseProvider.class);

    public static final String AUTHORITY = "com.orange.fr.cloudorange.provider.database";

    /**
     * Base for the URIs returned by insert, which append the new row id.
     */
    public static final Uri contentUri = Uri.parse("content://" + AUTHORITY);

    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int SELECT_RAW_QUERY = 1;

    private static final int SELECT_QUERY = 2;

    private SQLiteDatabase database;

    private boolean logQueries = false;

    private boolean logUiThreadQueries = false;

    private boolean logTooLongQueries = false;

    private int tooLongQueryTime = 10000;

    /**
     * Registers three URI patterns under AUTHORITY with codes 1, 2 and 3; the shown methods decode
     * requests through QueryParams.fromUri instead.
     */
    public DatabaseProvider() {
        uriMatcher.addURI(AUTHORITY, "table/*", SELECT_RAW_QUERY);
        uriMatcher.addURI(AUTHORITY, "table/*/groupBy/*", SELECT_QUERY);
        uriMatcher.addURI(AUTHORITY, "table/*/groupBy/*/having/*limit/*", 3);

    }

    @Override
    public boolean onCreate() {
        // Initialize the SQLiteDatabase
        database = DatabaseHelper.getInstance(getContext()).getDatabase();
        // These resource values replace the field defaults, so all logging behaviour is set per
        // build through resources; the threshold is in milliseconds, matching the measured
        // execution time.
        logQueries = getContext().getResources().getBoolean(R.bool.databaseProvider_logQueries);
        logUiThreadQueries = getContext().getResources().getBoolean(R.bool.databaseProvider_logUIThreadQueries);
        logTooLongQueries = getContext().getResources().getBoolean(R.bool.databaseProvider_logTooLongQueries);
        tooLongQueryTime = getContext().getResources().getInteger(R.integer.databaseProvider_tooLongQueriesExecutionTime);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        long startTime;
        String query = null;
        final Cursor result;
        // Create query params
        final QueryParams params = QueryParams.fromUri(uri);

        // Get the textual query for log and debug
        query = makeSelectQuery(params.getTable(), projection, selection, selectionArgs, params.getGroupBy(), params
                .getHaving(), sortOrder, params.getLimit());

        final boolean useTransaction = params.isUseTransaction();

        // A null table in the URI means selection holds a complete SQL statement run through
        // rawQuery with selectionArgs; otherwise table, group-by, having and limit come from the
        // URI.
        try {
            if (useTransaction)
                database.beginTransaction();

            // Timing covers only the database call, measured as wall-clock milliseconds.
            startTime = Calendar.getInstance().getTimeInMillis();
            // Execute the query
            if (params.getTable() != null)
                result = database.query(params.getTable(), projection, selection, selectionArgs, params.getGroupBy(), params
                        .getHaving(), sortOrder, params.getLimit());
            else
                result = database.rawQuery(selection, selectionArgs);
            long executionTime = Calendar.getInstance().getTimeInMillis() - startTime;
            if (logQueries)
                if (params.getTable() != null)
                    logger.trace("query." + Thread.currentThread().getId(), "Execute query '" + query + "' in " + executionTime
                            + " ms");
                else
                    logger.trace("query." + Thread.currentThread().getId(), "Execute raw query '" + query + "' in " + executionTime
                            + " ms");
            // Thread id 1 is taken as the main thread; the exception is created only to put a
            // stack trace into the log, not thrown.
            if (logUiThreadQueries && Thread.currentThread().getId() == 1)
                logger.error("query", "Query '" + query + "' is launched in UI Thread", new IllegalParameterException(null));
            // The comparison is inclusive: with the default 10000, a call taking exactly 10000 ms
            // is reported.
            if (logTooLongQueries && executionTime >= tooLongQueryTime)
                logger.error("query", "Query '" + query + "' exceed max execution time (" + executionTime + " ms)",
                        new GenericException());
        } catch (RuntimeException e) {
            if (params.getTable() != null)
                logger.error("query." + Thread.currentThread().getId(), "Failed to execute query '" + query + "'", e);
            else
                logger.error("query." + Thread.currentThread().getId(), "Failed to execute raw query '" + query + "'", e);
            // Rethrown after logging so the caller still sees the failure; finally still closes
            // any transaction opened above.
            throw e;
        } finally {
            if (useTransaction)
                database.endTransaction();
        }
        return result;
    }

    /**
     * Inserts every row in one outer transaction and returns how many insert calls completed; if
     * any exception reaches here the count is reset to 0 and the outer transaction ends without
     * being marked successful, so the batch is rolled back.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int result = 0;
        try {
            database.beginTransaction();
            for (ContentValues value : values) {
                insert(uri, value);
                result++;
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            result = 0;
            logger.error("", "", e);
        } finally {
            database.endTransaction();
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long startTime;
        final Uri result;
        // Create query params
        final QueryParams params = QueryParams.fromUri(uri);

        final String query = makeInsertQuery(params.getTable(), values);

        final boolean useTransaction = params.isUseTransaction();

        try {
            if (useTransaction)
                database.beginTransaction();
            // Execute the query
            startTime = Calendar.getInstance().getTimeInMillis();

            long insertId = database.insert(params.getTable(), null, values);
            long executionTime = Calendar.getInstance().getTimeInMillis() - startTime;
            result = ContentUris.withAppendedId(contentUri, insertId);

            if (logQueries)
                logger.trace("insert." + Thread.currentThread().getId(), "Execute query '" + query + "' in " + executionTime
                        + " ms");
            if (logUiThreadQueries && Thread.currentThread().getId() == 1)
                logger.error("insert", "Query '" + query + "' is launched in UI Thread", new IllegalParameterException(null));
            if (logTooLongQueries && executionTime >= tooLongQueryTime)
                logger.error("insert", "Query '" + query + "' exceed max execution time (" + executionTime + " ms)",
                        new GenericException());
            // Marked successful only after logging, so endTransaction in finally commits the
            // insert.
            if (useTransaction)
                database.setTransactionSuccessful();
        } catch (SQLiteConstraintException sCE) {
            logger.error("", "", sCE);

            // Returning here still runs finally, which ends an opened transaction without marking
            // it successful.
            return null;
        } catch (RuntimeException e) {
            logger.error("insert." + Thread.currentThread().getId(), "Failed to execute query '" + query + "'", e);
            throw e;
        } finally {
            if (useTransaction)
                database.endTransaction();
        }
        return result;

    }

    /**
     * Logs the SQL text before running when logQueries is set, and again with its duration
     * afterwards; returns the number of rows changed.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Create query params
        final QueryParams params = QueryParams.fromUri(uri);

        final String query = makeUpdateQuery(params.getTable(), values, selection, selectionArgs);

        final boolean useTransaction = params.isUseTransaction();

        if (logQueries)
            logger.trace("update", "Execute query '" + query + "' with useTransaction = " + useTransaction);

        long startTime;
        final int result;
        try {
            if (useTransaction)
                database.beginTransaction();
            // Execute the query
            startTime = Calendar.getInstance().getTimeInMillis();
            result = database.update(params.getTable(), values, selection, selectionArgs);
            long executionTime = Calendar.getInstance().getTimeInMillis() - startTime;

            if (logQueries)
                logger.trace("update." + Thread.currentThread().getId(), "Execute query '" + query + "' in " + executionTime
                        + " ms");
            if (logUiThreadQueries && Thread.currentThread().getId() == 1)
                logger.error("update", "Query '" + query + "' is launched in UI Thread", new IllegalParameterException(null));
            if (logTooLongQueries && executionTime >= tooLongQueryTime)
                logger.error("update", "Query '" + query + "' exceed max execution time (" + executionTime + " ms)",
                        new GenericException());
            if (useTransaction)
                database.setTransactionSuccessful();
        } catch (RuntimeException e) {
            logger.error("update." + Thread.currentThread().getId(), "Failed to execute query '" + query + "'", e);
            throw e;
        } finally {
            if (useTransaction)
                database.endTransaction();
        }
        return result;
    }

    /**
     * Follows the same flow as update: an optional transaction that commits only when no exception
     * occurs, and the number of rows deleted as result.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        long startTime;
        final int result;
        // Create query params
        final QueryParams params = QueryParams.fromUri(uri);

        final String query = makeDeleteQuery(params.getTable(), selection, selectionArgs);

        final boolean useTransaction = params.isUseTransaction();

        try {
            if (useTransaction)
                database.beginTransaction();
            // Execute the query
            startTime = Calendar.getInstance().getTimeInMillis();
            // A null selection is passed through, and SQLiteDatabase then deletes every row of the
            // table.
            result = database.delete(params.getTable(), selection, selectionArgs);
            long executionTime = Calendar.getInstance().getTimeInMillis() - startTime;

            if (logQueries)
                logger.trace("delete." + Thread.currentThread().getId(), "Execute query '" + query + "' in " + executionTime
                        + " ms");
            if (logUiThreadQueries && Thread.currentThread().getId() == 1)
                logger.error("delete", "Query '" + query + "' is launched in UI Thread", new IllegalParameterException(null));
            if (logTooLongQueries && executionTime >= tooLongQueryTime)
                logger.error("delete", "Query '" + query + "' exceed max execution time (" + executionTime + " ms)",
                        new GenericException());
            if (useTransaction)
                database.setTransactionSuccessful();
        } catch (RuntimeException e) {
            logger.error("delete." + Thread.currentThread().getId(), "Failed to execute query '" + query + "'", e);
            throw e;
        } finally {
            if (useTransaction)
                database.endTransaction();
        }
        return result;
    }

    /**
     * Returns the same bare directory MIME type, with no subtype, for every URI.
     */
    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/";
    }

    /**
     * Builds display-only text by replacing each ? in selection, left to right, with the next
     * argument: 'id=? and type=?' with {5, doc} gives 'delete files where id=5 and type=doc'.
     * Arguments go in unquoted and replaceFirst reads them as replacement patterns, so a $ or
     * backslash throws; the exception is logged and the text built so far is returned.
     */
    private String makeDeleteQuery(String table, String selection, String[] selectionArgs) {
        String result = "error";
        try {
            result = "delete " + table + " where " + selection;
            if (selectionArgs != null)
                for (String element : selectionArgs)
                    result = result.replaceFirst("\\?", element);
        } catch (Exception e) {
            logger.error("makeUpdateQuery", "Error when create query", e);
        }

        return result;
    }

    /**
     * Joins each value as ', key=value' and drops the leading two characters, e.g. {name=a,
     * size=3} gives 'update t set name=a, size=3 where id=?' before argument substitution; column
     * order follows ContentValues iteration order.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private String makeUpdateQuery(String table, ContentValues values, String selection, String[] selectionArgs) {
        String result = "error";
        try {
            String set = "";
            // Before Honeycomb ContentValues has no keySet, so entries are read directly; only
            // Long and Integer are converted, and any other non-String value fails the cast,
            // leaving the result 'error'.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                for (Map.Entry<String, Object> value : values.valueSet()) {
                    String key = value.getKey();
                    String valueText;
                    if (value.getValue() instanceof Long || value.getValue() instanceof Integer)
                        valueText = String.valueOf(value.getValue());
                    else
                        valueText = (String) value.getValue();
                    set += ", " + key + "=" + valueText;
                }
            else {
                Set<String> keys = values.keySet();
                for (String key : keys) {
                    String valueText = values.getAsString(key);
                    set += ", " + key + "=" + valueText;
                }
            }

            // With empty values set is empty and substring(2) throws, so the result stays 'error'.
            result = "update " + table + " set " + set.substring(2) + " where " + selection;

            if (selectionArgs != null)
                for (String element : selectionArgs)
                    result = result.replaceFirst("\\?", element);

        } catch (Exception e) {
            logger.error("makeUpdateQuery", "Error when create query", e);
        }
        return result;
    }

    /**
     * Builds 'insert into t (name, size) values (a, 3)' for {name=a, size=3}, with values
     * unquoted; both lists start with ', ', removed by substring(2), which throws for empty values
     * and leaves 'error'.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private String makeInsertQuery(String table, ContentValues values) {
        String result = "error";

        try {
            String nomColonnes = "", valeurs = "";
            // Same pre-Honeycomb rule as in makeUpdateQuery: only Long, Integer and String values
            // can be read here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                for (Map.Entry<String, Object> value : values.valueSet()) {
                    String key = value.getKey();
                    String valueText;
                    if (value.getValue() instanceof Long || value.getValue() instanceof Integer)
                        valueText = String.valueOf(value.getValue());
                    else
                        valueText = (String) value.getValue();
                    nomColonnes += ", " + key;
                    valeurs += ", " + valueText;
                }
            else {
                Set<String> keys = values.keySet();
                for (String key : keys) {
                    String valueText = values.getAsString(key);
                    nomColonnes += ", " + key;
                    valeurs += ", " + valueText;
                }
            }
            result = "insert into " + table + " (" + nomColonnes.substring(2) + ") values (" + valeurs.substring(2) + ")";
        } catch (Exception e) {
            logger.error("makeInsertQuery", "Error when create query", e);
        }

        return result;
    }

    /**
     * Null columns leave the list empty, giving 'select  from t where ...', while an empty array
     * throws in substring(2) and yields 'error'; with no table the selection itself is the text.
     * Arguments are substituted before group-by, having, order and limit are appended, so a ? in
     * those clauses stays as it is.
     */
    private String makeSelectQuery(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        String result = "error";
        try {
            String nomResultat = "";
            if (columns != null) {
                for (String element : columns)
                    nomResultat += ", " + element;
                nomResultat = nomResultat.substring(2);
            }
            if (table != null)
                result = "select " + nomResultat + " from " + table + " where " + selection;
            else
                result = selection;
            if (selectionArgs != null)
                for (String element : selectionArgs)
                    result = result.replaceFirst("\\?", element);

            if (groupBy != null)
                result += " groupBy " + groupBy;
            if (having != null)
                result += " having " + having;
            if (orderBy != null)
                result += " order by " + orderBy;
            if (limit != null)
                result += " limit " + limit;
        } catch (Exception e) {
            logger.error("makeSelectQuery", "Error when create query", e);
        }

        return result;
    }

}
