/*
 * Stores per-folder paging state in the folderPagination table, keyed by folder id and universe.
 * Each row holds a page size and the current and total counts of items, files and folders. Reads
 * use FolderPaginationColumns order as the projection so that fromCursor can read by ordinal, and
 * toContentValues supplies the row for insert and update. save chains update then insert. The
 * delete methods clear the whole table, one folder id, or a universe's rows split around its
 * FLAT_VIEW entry.
 */
package com.orange.fr.cloudorange.common.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

public class FolderPaginationDao extends ContentDao {
    /**
     * Created on the first getInstance call and shared afterwards.
     */
    private static FolderPaginationDao instance;
    private static final AppLogger logger = AppLogger.forClass(FolderPaginationDao.class);
    private enum FolderPaginationColumns {
        FolderId                 ("folderPagination_folder_id"),
        Universe                 ("folderPagination_universe_type"),
        Pagination               ("folderPagination_pagination"),
        ItemsCount               ("folderPagination_items_count"),
        TotalItemsCount          ("folderPagination_total_items_count"),
        CurrentFilesCount        ("folderPagination_current_files_count"),
        TotalFilesCount          ("folderPagination_total_files_count"),
        CurrentFoldersCount (        "folderPagination_current_folders_count"),
        TotalFoldersCount        ("folderPagination_total_folders_count")
        ;

        public String columnName;
        private FolderPaginationColumns(String name) {
            columnName = name;
        }

        /**
         * Filled once with names placed at each constant's ordinal, and reused as the projection
         * for every read.
         */
        static volatile String[] columnNamesCache = null;
        public static String[] getColumnNames() {
            if(columnNamesCache == null) {
                String[] names = new String[values().length];
                for(FolderPaginationColumns col : FolderPaginationColumns.values()) {
                    names[col.ordinal()] = col.columnName;
                }
                columnNamesCache = names;
            }
            return columnNamesCache;
        }
    }

    public static FolderPaginationDao getInstance() {
        if(instance == null) {
            instance = new FolderPaginationDao();
        }
        return instance;
    }

    /**
     * Find a pagination entry by foler Id and Universe
     *
     */
    public com.orange.fr.cloudorange.common.dao.FolderPaginationDao findByFolder(String folder, Universe universe) {
        // Returns null, after logging, when either argument is null or no row matches.
        com.orange.fr.cloudorange.common.dao.FolderPaginationDao pagination = null;

        if(folder == null) {
            logger.error("read", "ID is null");
        }
        else if (universe == null) {
            logger.error("read", "Universe is null");
        }
        else {
            // The folder id is bound as an argument while the universe ordinal is written into the
            // clause; only the first matching row is converted.
            Cursor cursor = queryWithSort("folderPagination", FolderPaginationColumns.getColumnNames(), FolderPaginationColumns.FolderId.columnName + "=? and " + FolderPaginationColumns.Universe.columnName + "="+universe.ordinal(), new String[]{folder}, null, null, null);

            if(cursor.getCount() == 0) {
                cursor.close();
            }
            else {
                cursor.moveToFirst();
                pagination = fromCursor(cursor);

                cursor.close();
            }
        }
        return pagination;
    }

    /**
     * Add a pagination entry
     *
     */
    public long insert(com.orange.fr.cloudorange.common.dao.FolderPaginationDao pagination) {
        // Returns the new row id; save treats -1 as failure.
        return insert("folderPagination", null, toContentValues(pagination));
    }

    /**
     * Update a pagination entry
     *
     */
    public int update(com.orange.fr.cloudorange.common.dao.FolderPaginationDao pagination) {

        ContentValues values = toContentValues(pagination);

        // Matches on both folder id and universe, so the same folder can keep separate rows for
        // different universes.
        return update("folderPagination", values, FolderPaginationColumns.FolderId.columnName + "=? and " + FolderPaginationColumns.Universe.columnName + "=" + pagination.getUniverse().ordinal(), new String[]{pagination.getFolderId()});
    }

    /**
     * Update a pagination entry, or insert it if nothing was updated
     *
     */
    public boolean save(com.orange.fr.cloudorange.common.dao.FolderPaginationDao pagination) {
        // update runs first, and insert is attempted only when no row changed, because || stops at
        // the first true operand. Returns true when either step succeeded.
        return update(pagination) > 0 || insert(pagination) != -1;
    }

    /**
     * Delete all pagination entry
     *
     */
    public int deleteAll() {
        return delete("folderPagination", null, null);
    }

    /**
     * Delete a pagination entry by folderId
     *
     */
    public int deleteByFolderId(String folderId) {
        // Removes this folder's rows in every universe.
        return delete("folderPagination", FolderPaginationColumns.FolderId.columnName + "=?", new String[]{ folderId });
    }

    /**
     * Delete pagination entries by Universe
     * @param universe        the universe of the entries to delete
     * @param condition       true, delete the FLAT_VIEW entry of the given Universe, false, delete its other entries
     * @return number of deleted entries
     */
    public int deleteByUniverse(Universe universe, boolean condition) {

        // The universe is bound as its ordinal in text form. With condition false, every row of
        // that universe except the one whose folder id is FLAT_VIEW is deleted.
        return condition ?
            delete("folderPagination", FolderPaginationColumns.FolderId.columnName + "=? AND " + FolderPaginationColumns.Universe.columnName + "=?", new String[]{ "FLAT_VIEW", String.valueOf(universe.ordinal())}) :
            delete("folderPagination", FolderPaginationColumns.FolderId.columnName + "<>? AND " + FolderPaginationColumns.Universe.columnName + "=?", new String[]{ "FLAT_VIEW", String.valueOf(universe.ordinal())})
        ;
    }

    public ContentValues toContentValues(com.orange.fr.cloudorange.common.dao.FolderPaginationDao pagination) {
        ContentValues values = new ContentValues();

        values.put(FolderPaginationColumns.FolderId.columnName, pagination.getFolderId());
        values.put(FolderPaginationColumns.Universe.columnName, pagination.getUniverse().ordinal());

        // A page size of 0 means unset and is replaced by the paginationSize string resource,
        // parsed as an int, so that resource must hold a plain integer or parseInt throws. For
        // example, a resource text of "30" stores 30, and later reads return 30, not 0.
        if(pagination.getPagination() != 0) {
            values.put(FolderPaginationColumns.Pagination.columnName, pagination.getPagination());
        }
        else            // default config value
        {
            final int pagination_size = Integer.parseInt(MyCo.getAppContext().getString(R.string.paginationSize));
            values.put(FolderPaginationColumns.Pagination.columnName,pagination_size);
        }

        values.put(FolderPaginationColumns.ItemsCount.columnName, pagination.getCurrentItemsCount());
        values.put(FolderPaginationColumns.TotalItemsCount.columnName, pagination.getTotalItemsCount());
        values.put(FolderPaginationColumns.CurrentFilesCount.columnName, pagination.getCurrentFilesCount());
        values.put(FolderPaginationColumns.TotalFilesCount.columnName, pagination.getTotalFilesCount());
        values.put(FolderPaginationColumns.CurrentFoldersCount.columnName, pagination.getCurrentFoldersCount());
        values.put(FolderPaginationColumns.TotalFoldersCount.columnName, pagination.getTotalFoldersCount());

        return values;
    }

    private com.orange.fr.cloudorange.common.dao.FolderPaginationDao fromCursor(Cursor cursor)
    {
        com.orange.fr.cloudorange.common.dao.FolderPaginationDao pagination = new com.orange.fr.cloudorange.common.dao.FolderPaginationDao();

        pagination.setFolderId(cursor.getString(FolderPaginationColumns.FolderId.ordinal()));
        // The stored number indexes Universe.values(), so reordering that enum changes what
        // existing rows mean.
        pagination.setUniverse(Universe.values()[cursor.getInt(FolderPaginationColumns.Universe.ordinal())]);
        pagination.setPagination(cursor.getInt(FolderPaginationColumns.Pagination.ordinal()));
        pagination.setCurrentItemsCount(cursor.getInt(FolderPaginationColumns.ItemsCount.ordinal()));
        pagination.setTotalItemsCount(cursor.getInt(FolderPaginationColumns.TotalItemsCount.ordinal()));
        pagination.setCurrentFilesCount(cursor.getInt(FolderPaginationColumns.CurrentFilesCount.ordinal()));
        pagination.setTotalFilesCount(cursor.getInt(FolderPaginationColumns.TotalFilesCount.ordinal()));
        pagination.setCurrentFoldersCount(cursor.getInt(FolderPaginationColumns.CurrentFoldersCount.ordinal()));
        pagination.setTotalFoldersCount(cursor.getInt(FolderPaginationColumns.TotalFoldersCount.ordinal()));

        return pagination;
    }
}
