/*
 * Serves ContentResolver calls in tests from an in-memory SQLite database that each provider
 * instance owns. onCreate runs the subclass's schema. Each CRUD method maps the URI's first path
 * segment to a table through table(), and builds its WHERE from the caller's selection, a
 * per-segment condition() and an optional row id. Sms maps both inbox and sent onto one sms table,
 * filtered by type.
 */
package com.orange.sync.fr;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;


/**
 * A provider for the tests, over an in-memory SQLite database: the first path segment names the
 * table, a second one the row id; query parameters are ignored. Stands in for the contacts,
 * calendar and SMS providers, which Robolectric has not.
 */
public abstract class SqlProvider extends ContentProvider {

    /**
     * Set in onCreate; the other methods rely on the framework having called onCreate before the
     * provider is used.
     */
    private SQLiteDatabase db;

    /** CREATE TABLE statements. */
    protected abstract String[] schema();

    /** The table of a path's first segment. */
    protected String table(String segment) {
        return segment;
    }

    /** A condition the path adds to the selection, or null. */
    protected String condition(String segment) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // A null path opens an in-memory database, so every new provider instance starts empty.
        db = SQLiteDatabase.create(null);
        for (String create : schema()) {
            db.execSQL(create);
        }
        return true;
    }

    private String where(Uri uri, String selection) {
        StringBuilder where = new StringBuilder(selection == null || selection.isEmpty() ? "1" : "(" + selection + ")");
        String condition = condition(uri.getPathSegments().get(0));
        if (condition != null) {
            where.append(" AND ").append(condition);
        }
        // parseId reads the URI's last segment as the row id.
        if (uri.getPathSegments().size() > 1) {
            where.append(" AND _id = ").append(ContentUris.parseId(uri));
        }
        return where.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The added clauses contain no ? marks, so args bind only to the caller's selection.
        return db.query(table(uri.getPathSegments().get(0)), projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insertOrThrow raises SQLException on failure; on success the new row id is appended to
        // the request URI, and callers read it back with ContentUris.parseId.
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri.getPathSegments().get(0)), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Returns the number of rows changed, using the same WHERE that query builds.
        return db.update(table(uri.getPathSegments().get(0)), values, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri.getPathSegments().get(0)), where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * version defaults to 1 and is never raised by update here; tests that need a change write it
     * themselves.
     */
    public static final class Contacts extends SqlProvider {
        @Override
        protected String[] schema() {
            return new String[] {
                "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, deleted INTEGER DEFAULT 0,"
                        + " version INTEGER DEFAULT 1, aggregation_mode INTEGER, sync1 TEXT, display_name TEXT, display_name_source INTEGER)",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT,"
                        + " data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, is_primary INTEGER)",
                "CREATE TABLE settings (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, ungrouped_visible INTEGER)"
            };
        }
    }

    public static final class Calendar extends SqlProvider {
        @Override
        protected String[] schema() {
            return new String[] {
                "CREATE TABLE calendars (_id INTEGER PRIMARY KEY, _sync_id TEXT, account_name TEXT, account_type TEXT, name TEXT,"
                        + " calendar_displayName TEXT, calendar_color INTEGER, ownerAccount TEXT, calendar_access_level INTEGER,"
                        + " sync_events INTEGER, visible INTEGER, dirty INTEGER DEFAULT 0)",
                "CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT, eventLocation TEXT,"
                        + " dtstart INTEGER, dtend INTEGER, allDay INTEGER DEFAULT 0, duration TEXT, eventTimezone TEXT, organizer TEXT,"
                        + " rrule TEXT, exdate TEXT, dirty INTEGER DEFAULT 0)"
            };
        }
    }

    /** content://sms/inbox and content://sms/sent: the messages of type 1 and 2. */
    public static final class Sms extends SqlProvider {
        @Override
        protected String[] schema() {
            return new String[] {"CREATE TABLE sms (_id INTEGER PRIMARY KEY, type INTEGER, address TEXT, body TEXT, date INTEGER, read INTEGER)"};
        }

        @Override
        protected String table(String segment) {
            // Every segment maps to the single sms table.
            return "sms";
        }

        @Override
        protected String condition(String segment) {
            // inbox and sent filter on type; any other segment adds no condition and sees every
            // message.
            return segment.equals("inbox") ? "type = 1" : segment.equals("sent") ? "type = 2" : null;
        }
    }
}
