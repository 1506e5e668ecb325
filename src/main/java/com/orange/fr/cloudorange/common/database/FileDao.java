/*
 * Maps rows of the file_info table to and from row objects of the class with the same simple name
 * in the dao package, through one lazily created instance of this class. Writes go through
 * toContentValues, which stores each enum by name or by ordinal. Reads come back through
 * cursorToFile, which takes every column by the ordinal of its FileColumn constant, so a query's
 * projection order must match the enum order. Most queries build a selection, often leaving out
 * the trash folder that CacheManager reports, and sometimes cap the number of rows, then copy the
 * cursor into a list and close it. Offline handling and cache-size totals run hand-written SQL
 * through queryRoot.
 */
package com.orange.fr.cloudorange.common.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dao.FolderDao;
import com.orange.fr.cloudorange.common.dto.CloudItem;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.DownloadState;
import com.orange.fr.cloudorange.common.model.FolderType;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.SortOrder;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TransferError;
import com.orange.fr.cloudorange.common.model.TransferStatus;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Declared with the same simple name as the row class it reads and writes, so every reference to
 * that row class is written fully qualified to tell the two apart.
 */
public class FileDao extends ContentDao {

    private final static AppLogger logger = AppLogger.forClass(FileDao.class);

    private static FileDao instance;

    /**
     * Each constant's ordinal doubles as the cursor column index in cursorToFile, so inserting,
     * removing or reordering constants moves every read position at once.
     */
    private static enum FileColumn {

      PathToRoot("file_path_to_root"),
      Name("file_name"),
      Url("file_url"),
      Size("file_size"),
      IsDownloaded("file_downloaded"),
      LastModified("file_last_modify"),
      Id("file_id"),
      Width("file_width"),
      Height("file_height"),
      Length("file_length"),
      RetryThumb("file_retry_thumb"),
      Artist("file_artist"),
      Album("file_album"),
      IdParent("file_id_parent"),
      ExternalIdParent("file_external_id_parent"),
      LocalFile("file_local_file"),
      LocalThumb("file_local_thumb"),
      MimeType("file_mime_type"),
      LocalfileTs("file_localfile_ts"),
      ThumbTs("file_thumb_ts"),
      ThumbSize("file_thumb_size"),
      DateCreated("file_date_created"),
      Orientation("file_orientation"),
      IsInfected("file_is_infected"),
      ShootingDate("file_shooting_date"),
      ExternalId("file_external_id"),
      OriginDevice("file_origin_device"),
      AvailablePreviews("file_available_previews"),
      CacheFileSize("file_cache_file_size"),
      OfflineMode("file_offline_mode"),
      OfflineTransferStatus("file_offline_transfert_status"),
      OfflineTransferFailureCause("file_offline_transfert_failure_cause"),
      OfflineDate("file_offline_date"),
      TranscodingStatus("file_transcoding_status"),
      CHubId("file_c_hub_id"),
      Source("file_source"),
      Bitrate("file_bitrate"),
      ;

        public String columnName;
        /**
         * Built once on first use; two threads racing here each build an equal array, and either
         * one may be kept.
         */
        static volatile String[] columnNames = null;

        private FileColumn(String columnName) {
            this.columnName = columnName;
        }

        /**
         * Callers receive the shared cached array itself, so they must not modify it, or every
         * later query would project the wrong columns.
         */
        public static String[] getColumnNames() {
            if (columnNames == null) {
                String[] names = new String[FileColumn.values().length];
                for (FileColumn column : FileColumn.values()) {
                    // Indexing by ordinal places each column name at the position cursorToFile
                    // will read it from, for example Id, the seventh constant, lands at index 6.
                    names[column.ordinal()] = column.columnName;
                }
                columnNames = names;
            }
            return columnNames;
        }


    }

    /**
     * Creates the single instance on the first call and returns that same object on every later
     * call.
     */
    public static FileDao getInstance() {
        if (instance == null) {
            instance = new FileDao();
        }
        return instance;
    }

    /**
     * A null where clause matches every row, so this empties file_info and returns the delete
     * count from the base class.
     */
    public int deleteAllFiles() {
        return delete("file_info", null, null);
    }

    /**
     * Inserts when no row has this id and updates otherwise; the lookup goes through getFileById,
     * so saving a new file also logs its "no meta found" warning first.
     */
    public boolean saveFile(com.orange.fr.cloudorange.common.dao.FileDao file) {
        if (getFileById(file.getId()) == null) {
            return insertFile(file);
        } else {
            return updateFile(file) != -1;
        }
    }

    /**
     * Treats -1 from insert as failure; any other row id counts as success.
     */
    public boolean insertFile(com.orange.fr.cloudorange.common.dao.FileDao file) {
        long id = insert("file_info", null, toContentValues(file));
        return id != -1;
    }

    /**
     * Returns the number of rows removed, which is 0 when the id is unknown.
     */
    public int deleteFile(String id) {
        int count = delete("file_info", "file_id = ?",  new String[] {id});
        logger.debug("deleteFile", "Remove file ID " + id + ", delete count = " + count);
        return count;
    }

    /**
     * Writes every column from toContentValues, including file_id, to the row whose id matches,
     * and returns the count from the base update call.
     */
    public int updateFile(com.orange.fr.cloudorange.common.dao.FileDao file) {
        ContentValues values = toContentValues(file);
        return update("file_info", values, "file_id = ?", new String[] {file.getId()});
    }

    /**
     * Rewrites the external id, path to root and parent external id of every row whose external id
     * begins with name, using SQLite replace() to put folderPath where name was. For name "/old"
     * and folderPath "/new", an external id "/old/x.jpg" becomes "/new/x.jpg".
     */
    public void renameFolderPath(String name, String folderPath) {
        String trimmedPath;
        if (folderPath.endsWith("/")) {
            trimmedPath = folderPath.substring(0, folderPath.length() - 1);
        } else {
            trimmedPath = folderPath;
        }
        if (!trimmedPath.startsWith("/")) {
            String absolutePath = "/" + trimmedPath;
        }
        // Doubling quotes keeps a single quote inside name or folderPath as part of the SQL
        // literal, since both values are spliced into the statement text.
        String safeName = escapeQuotes(name);
        String safePath = escapeQuotes(folderPath);
        String request = "" +
                "update file_info SET file_external_id = replace(file_external_id,'" + safeName + "','" + safePath + "') , " +
                "file_path_to_root = replace(file_path_to_root,'"+safeName+"','"+safePath+"')," +
                "file_external_id_parent = replace(file_external_id_parent,'"+safeName+"','"+safePath+"') " +
                "WHERE file_external_id LIKE '" + safeName + "%'";
        // The UPDATE runs through queryRoot, and the returned cursor is closed straight away
        // because it carries no rows of interest.
        Cursor cursor = queryRoot(request, null);
        cursor.close();
    }

    /**
     * Passes no sort, and readFirstFile keeps only the first row, so one object or null comes back
     * even if several rows share an id.
     */
    public com.orange.fr.cloudorange.common.dao.FileDao getFileById(String id) {
        Cursor cursor = queryWithSort("file_info", FileColumn.getColumnNames(), "file_id = ?", new String[]{id}, null, null, null);
        com.orange.fr.cloudorange.common.dao.FileDao file = readFirstFile(cursor);
        if (file == null) {
            logger.warn("[getFileById] No meta found for id '" + id +"'");
        }
        return file;
    }

    /**
     * Returns the row as read back after the update, or null when the update returned -1. An
     * update that touches no rows returns 0, so the lookup still runs and yields null with a
     * warning.
     */
    public com.orange.fr.cloudorange.common.dao.FileDao refreshFile(com.orange.fr.cloudorange.common.dao.FileDao file) {
        if (updateFile(file) != -1) {
            return getFileById(file.getId());
        }
        return null;
    }

    /**
     * Newest files first by creation date, capped at the count in the last_content_max_files
     * integer resource.
     */
    public ArrayList<com.orange.fr.cloudorange.common.dao.FileDao> getRecentFiles() {
        FolderDao trashFolder = CacheManager.getInstance().getSpecialFolder(FolderType.Trash);
        String limit = String.valueOf(MyCo.getAppContext().getResources().getInteger(R.integer.last_content_max_files));
        Cursor cursor;
        // Rows in the trash folder are left out only when CacheManager knows that folder;
        // otherwise the query takes every file.
        if (trashFolder != null) {
            cursor = queryWithLimit("file_info", FileColumn.getColumnNames(), "file_id_parent<>?", new String[]{trashFolder.getId()}, null, null, "file_date_created DESC", limit);
        } else {
            cursor = queryWithLimit("file_info", FileColumn.getColumnNames(), "", null, null, null, "file_date_created DESC", limit);
        }

        ArrayList<com.orange.fr.cloudorange.common.dao.FileDao> files = new ArrayList<com.orange.fr.cloudorange.common.dao.FileDao>();

        if (cursor.moveToFirst()) {
            do {
                files.add(cursorToFile(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return files;
    }

    /**
     * Returns files that have a local copy and count toward the ordinary cache, oldest local
     * timestamp first; a maxEntries of 0 or below adds no LIMIT.
     */
    public ArrayList<com.orange.fr.cloudorange.common.dao.FileDao> getCachedFiles(int maxEntries) {
        String limit = "";
        if (maxEntries > 0) {
            limit = " limit " + maxEntries;
        }
        // AND binds tighter than OR, so a row passes if it is not offline, or if it is offline and
        // its transfer status is not Success. An offline file that finished transferring is
        // therefore left out.
        String sql = "SELECT * FROM file_info where file_local_file<>\"\" and (file_offline_mode=0 OR file_offline_mode=1 AND file_offline_transfert_status<>?) order by file_localfile_ts" + limit;
        // The status name goes in as a bound argument, filling the single ? in the statement.
        String[] args = { SyncStatus.Success.name() };
        Cursor cursor = queryRoot(sql, args);

        ArrayList<com.orange.fr.cloudorange.common.dao.FileDao> files = new ArrayList<com.orange.fr.cloudorange.common.dao.FileDao>();

        if (cursor.moveToFirst()) {
            do {
                files.add(cursorToFile(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return files;
    }

    /**
     * Same filter and limit rule as getCachedFiles, but for rows with a local thumbnail, ordered
     * by thumbnail timestamp so the oldest come first.
     */
    public ArrayList<com.orange.fr.cloudorange.common.dao.FileDao> getFilesWithLocalThumb(int maxEntries) {
        ArrayList<com.orange.fr.cloudorange.common.dao.FileDao> files = new ArrayList<com.orange.fr.cloudorange.common.dao.FileDao>();

        String limit = "";
        if (maxEntries > 0) {
            limit = " limit " + maxEntries;
        }

        // SELECT * is read by cursorToFile through FileColumn ordinals, so the table's own column
        // order has to match the enum order for these rows to map correctly.
        String sql = "SELECT * FROM file_info where file_local_thumb<>\"\" and (file_offline_mode=0 OR file_offline_mode=1 AND file_offline_transfert_status<>?) order by file_thumb_ts" + limit;
        String[] args = { SyncStatus.Success.name() };
        Cursor cursor = queryRoot(sql, args);

        if (cursor.moveToFirst()) {
            do {
                files.add(cursorToFile(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return files;
    }

    public ArrayList<com.orange.fr.cloudorange.common.dao.FileDao> getFilesInFolderSortedByName(String idFolder) {
        // UPPER makes the sort ignore case, so "apple" and "Banana" sort as APPLE before BANANA.
        String sortOrder = "UPPER(file_name) ASC";
        return getFilesInFolder(idFolder, sortOrder);
    }

    /**
     * sortOrder is passed straight through as the ORDER BY text, and only file_id_parent is bound
     * as an argument.
     */
    public ArrayList<com.orange.fr.cloudorange.common.dao.FileDao> getFilesInFolder(String idFolder, String sortOrder) {
        Cursor cursor = queryWithSort("file_info", FileColumn.getColumnNames(), "file_id_parent = ?", new String[] {idFolder}, null, null, sortOrder);

        ArrayList<com.orange.fr.cloudorange.common.dao.FileDao> files = new ArrayList<com.orange.fr.cloudorange.common.dao.FileDao>();

        if (cursor.moveToFirst()) {
            do {
                files.add(cursorToFile(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return files;
    }

    /**
     * universe must not be null, since a Java switch on a null enum throws NullPointerException.
     */
    public ArrayList<com.orange.fr.cloudorange.common.dao.FileDao> searchFilesInFolder(String idFolder, String sortOrder, Universe universe, int maxEntries) {
        logger.info("getFilesByIdParent", "Search File for folder '" + idFolder + "' with universe '" + universe + "'");

        Cursor cursor;

        // Only the four media universes narrow by file_mime_type; any other universe leaves
        // universeFilter null and returns every file in the folder.
        String universeFilter = null;
        switch (universe) {

            case MUSIC:
                universeFilter = MediaType.Music.toString();
                break;
            case PHOTO:
                universeFilter = MediaType.Photo.toString();
                break;
            case VIDEO:
                universeFilter = MediaType.Video.toString();
                break;
            case DOCUMENT:
                universeFilter = MediaType.Document.toString();
                break;
            default:
                break;
        }

        // A maxEntries above 0 turns into a LIMIT; 0 or below returns every matching row. Combined
        // with the filter choice, this gives the four query shapes below.
        if (maxEntries > 0) {
            if (universeFilter != null) {
                cursor = queryWithLimit("file_info", FileColumn.getColumnNames(),
                        "file_id_parent = ? AND file_mime_type = ?",
                        new String[]{idFolder, universeFilter},
                        null, null,
                        sortOrder,
                        String.valueOf(maxEntries));
            } else {
                cursor = queryWithLimit("file_info", FileColumn.getColumnNames(),
                        "file_id_parent = ?",
                        new String[]{idFolder},
                        null, null,
                        sortOrder,
                        String.valueOf(maxEntries));
            }
        } else {
            if (universeFilter != null) {
                cursor = queryWithSort("file_info", FileColumn.getColumnNames(), "file_id_parent = ? AND file_mime_type = ?", new String[] {idFolder, universeFilter}, null, null, sortOrder);
            } else {
                cursor = queryWithSort("file_info", FileColumn.getColumnNames(), "file_id_parent = ?", new String[] {idFolder}, null, null, sortOrder);
            }
        }

        ArrayList<com.orange.fr.cloudorange.common.dao.FileDao> files = new ArrayList<com.orange.fr.cloudorange.common.dao.FileDao>();

        if (cursor.moveToFirst()) {
            do {
                files.add(cursorToFile(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return files;
    }

    /**
     * Matches on the external id instead of the internal one and, like getFileById, returns only
     * the first match or null.
     */
    public com.orange.fr.cloudorange.common.dao.FileDao getFileByExternalId(String externalId) {
        Cursor cursor = queryWithSort("file_info", FileColumn.getColumnNames(), "file_external_id = ?", new String[]{externalId}, null, null, null);

        com.orange.fr.cloudorange.common.dao.FileDao file =  readFirstFile(cursor);
        if (file == null) {
            logger.warn("[getFileByExternalId] No meta found for id '" + externalId +"'");
        }
        return file;
    }

    public ArrayList<com.orange.fr.cloudorange.common.dao.FileDao> getNonOfflineFiles() {
        // The 0 is part of the selection text, so no arguments are bound and no sort order is
        // passed.
        Cursor cursor = queryWithSort("file_info", FileColumn.getColumnNames(), FileColumn.OfflineMode.columnName + " = 0", null, null, null, null);
        ArrayList<com.orange.fr.cloudorange.common.dao.FileDao> files = new ArrayList<com.orange.fr.cloudorange.common.dao.FileDao>();

        if (cursor.moveToFirst()) {
            do {
                files.add(cursorToFile(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return files;
    }

    public ArrayList<com.orange.fr.cloudorange.common.dao.FileDao> getOfflineFiles() {
        return getOfflineFilesOrdered(null);
    }

    /**
     * A null sortOrder, which getOfflineFiles passes, sends no ordering to queryWithSort.
     */
    public ArrayList<com.orange.fr.cloudorange.common.dao.FileDao> getOfflineFilesOrdered(String sortOrder) {
        Cursor cursor = queryWithSort("file_info", FileColumn.getColumnNames(), FileColumn.OfflineMode.columnName + " = 1", null, null, null, sortOrder);
        ArrayList<com.orange.fr.cloudorange.common.dao.FileDao> files = new ArrayList<com.orange.fr.cloudorange.common.dao.FileDao>();

        if (cursor.moveToFirst()) {
            do {
                files.add(cursorToFile(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return files;
    }

    /**
     * Returns a list of at most one element, the photo or video most recently marked offline that
     * has a local thumbnail.
     */
    public ArrayList<com.orange.fr.cloudorange.common.dao.FileDao> getOfflineMediaWithThumbs() {
            String order = "file_offline_date " + SortOrder.Desc.name();
            // NOT LIKE '' drops rows with an empty thumbnail, and rows with a NULL thumbnail drop
            // out too, because a NULL comparison is never true in SQL.
            String whereClause = FileColumn.OfflineMode.columnName + " = 1 AND " +  FileColumn.LocalThumb.columnName + " NOT LIKE '' AND (file_mime_type = ? OR file_mime_type = ?)";
            String[] args = {MediaType.Photo.name(), MediaType.Video.name()};
            // The "1" limit, together with the DESC order on file_offline_date, keeps only the
            // newest match.
            Cursor cursor = queryWithLimit("file_info", FileColumn.getColumnNames(), whereClause, args, null, null, order, "1");

            ArrayList<com.orange.fr.cloudorange.common.dao.FileDao> files = new ArrayList<com.orange.fr.cloudorange.common.dao.FileDao>();

            if (cursor.moveToFirst()) {
                do {
                    files.add(cursorToFile(cursor));
                } while (cursor.moveToNext());
            }

            cursor.close();
            return files;
    }

    /**
     * Only offline rows with the given status are returned, ordered from the oldest offline date,
     * the order in which they were tagged.
     */
    public ArrayList<com.orange.fr.cloudorange.common.dao.FileDao> getFilesByOfflineStatus(SyncStatus status) {
        Cursor cursor = queryWithSort("file_info", FileColumn.getColumnNames(), FileColumn.OfflineMode.columnName + " = 1 and " + FileColumn.OfflineTransferStatus.columnName + " = ?", new String[]{status.name()}, null, null, FileColumn.OfflineDate.columnName + " asc");
        ArrayList<com.orange.fr.cloudorange.common.dao.FileDao> files = new ArrayList<com.orange.fr.cloudorange.common.dao.FileDao>();

        if (cursor.moveToFirst()) {
            do {
                files.add(cursorToFile(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return files;
    }

    /**
     * Combines three choices: a row limit when maxEntries is above 0, a mime filter when the
     * universe has a fileCategory, and trash exclusion when CacheManager knows the trash folder.
     * That gives the eight query branches below.
     */
    public ArrayList<com.orange.fr.cloudorange.common.dao.FileDao> getFilesByUniverse(Universe universe, String sortOrder, int maxEntries) {
        FolderDao trashFolder = CacheManager.getInstance().getSpecialFolder(FolderType.Trash);

        Cursor cursor;
        if (maxEntries > 0) {
            if (universe.fileCategory != null) {
                if (trashFolder != null) {
                    cursor = queryWithLimit("file_info", FileColumn.getColumnNames(), "file_mime_type = ? and file_id_parent<>?", new String[]{universe.fileCategory.name(),trashFolder.getId()}, null, null, sortOrder,String.valueOf(maxEntries));
                } else {
                    cursor = queryWithLimit("file_info", FileColumn.getColumnNames(), "file_mime_type = ?", new String[]{universe.fileCategory.name()}, null, null, sortOrder,String.valueOf(maxEntries));
                }
            } else {
                if (trashFolder != null) {
                    cursor = queryWithLimit("file_info", FileColumn.getColumnNames(), "file_id_parent<>?", new String[]{trashFolder.getId()}, null, null, sortOrder,String.valueOf(maxEntries));
                } else {
                    cursor = queryWithLimit("file_info", FileColumn.getColumnNames(), null, null, null, null, sortOrder,String.valueOf(maxEntries));
                }
            }
        } else {
            if (universe.fileCategory != null) {
                if (trashFolder != null) {
                    cursor = queryWithSort("file_info", FileColumn.getColumnNames(), "file_mime_type = ? and file_id_parent<>?", new String[]{universe.fileCategory.name(),trashFolder.getId()}, null, null, sortOrder);
                } else {
                    cursor = queryWithSort("file_info", FileColumn.getColumnNames(), "file_mime_type = ?", new String[]{universe.fileCategory.name()}, null, null, sortOrder);
                }
            } else {
                if (trashFolder != null) {
                    cursor = queryWithSort("file_info", FileColumn.getColumnNames(), "file_id_parent<>?", new String[]{trashFolder.getId()}, null, null, sortOrder);
                } else {
                    cursor = queryWithSort("file_info", FileColumn.getColumnNames(), null, null, null, null, sortOrder);
                }
            }
        }
        ArrayList<com.orange.fr.cloudorange.common.dao.FileDao> files = new ArrayList<com.orange.fr.cloudorange.common.dao.FileDao>();
        // Of the list readers here, only this one catches read errors. A row that fails in
        // cursorToFile is logged, the rows read before it are returned, and the finally block
        // still closes the cursor.
        try {

            if (cursor.moveToFirst()) {
                do {
                    files.add(cursorToFile(cursor));
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            logger.error("getAllFileByUniver", "readCursor Error", e);
        } finally {
            cursor.close();
        }
        return files;
    }

    /**
     * No mime filter and no limit; only the trash folder, when known, is left out.
     */
    public ArrayList<com.orange.fr.cloudorange.common.dao.FileDao> getAllFilesOrdered(String sortOrder) {
        FolderDao trashFolder = CacheManager.getInstance().getSpecialFolder(FolderType.Trash);

        Cursor cursor;
        if (trashFolder != null) {
            cursor = queryWithSort("file_info", FileColumn.getColumnNames(), "file_id_parent<>?", new String[]{trashFolder.getId()}, null, null, sortOrder);
        } else {
            cursor = queryWithSort("file_info", FileColumn.getColumnNames(), null, null, null, null, sortOrder);
        }
        ArrayList<com.orange.fr.cloudorange.common.dao.FileDao> files = new ArrayList<com.orange.fr.cloudorange.common.dao.FileDao>();

        if (cursor.moveToFirst()) {
            do {
                files.add(cursorToFile(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return files;
    }

    public ArrayList<com.orange.fr.cloudorange.common.dao.FileDao> getHubFiles() {
        // Source is stored as a Backend ordinal in toContentValues, so the selection compares
        // against Backend.HUB.ordinal(); reordering Backend would change which rows match.
        Cursor cursor = queryWithSort("file_info", FileColumn.getColumnNames(), FileColumn.Source.columnName + " = " + Backend.HUB.ordinal(), null, null, null, null);
        ArrayList<com.orange.fr.cloudorange.common.dao.FileDao> files = new ArrayList<com.orange.fr.cloudorange.common.dao.FileDao>();

        if (cursor.moveToFirst()) {
            do {
                files.add(cursorToFile(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return files;
    }

    /**
     * Rows come sorted by path to root, and each path gets a trailing slash before comparison. The
     * slash keeps "/ab/" from being taken as lying under "/a/".
     */
    public List<String> getOfflineRootPaths() {
        List<String> paths = new ArrayList<String>();

        Cursor cursor = queryWithSort("file_info", FileColumn.getColumnNames(), FileColumn.OfflineMode.columnName + " = 1", null, null, null, FileColumn.PathToRoot.columnName);

        if (cursor.moveToFirst()) {
            do {
                // A collected path that is a prefix of another one is dropped
                String existingPath = null, newPath = cursor.getString(FileColumn.PathToRoot.ordinal()) + "/";
                boolean addPath = false, pathAlreadyExist = false;
                int i = 0;
                // The scan stops at the first existing path related to the new one. An equal or
                // deeper existing path blocks the new one, and a shallower one is marked for
                // replacement.
                while (!pathAlreadyExist && i < paths.size()) {
                    existingPath = paths.get(i);
                    if (existingPath.startsWith(newPath)) {
                        pathAlreadyExist = true;
                    } else if (newPath.startsWith(existingPath)) {
                        addPath = true;
                        break;
                    }
                    ++i;
                }
                // Worked case: rows "/a", "/a/b", "/c" give "/a/"; then "/a/b/" removes "/a/" and
                // is added; then "/c/" is added, leaving "/a/b/" and "/c/".
                if (addPath) {
                    paths.remove(existingPath);
                }
                if (!pathAlreadyExist) {
                    paths.add(newPath);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        return paths;
    }

    /**
     * Every enum and date getter used here is dereferenced without a null check (status, mime
     * type, transfer status, failure cause, offline date, transcoding status, source), so each
     * must be set before saving.
     */
    public ContentValues toContentValues(com.orange.fr.cloudorange.common.dao.FileDao file) {
        ContentValues val = new ContentValues();
        val.put(FileColumn.PathToRoot.columnName, file.getPathToRoot());
        val.put(FileColumn.Name.columnName, file.getName());
        val.put(FileColumn.Url.columnName, file.getDownloadLink());
        val.put(FileColumn.Size.columnName, file.getFileSize());
        // DownloadState is stored by ordinal and read back with values()[int], so the enum order
        // is part of the stored format.
        val.put(FileColumn.IsDownloaded.columnName, file.getStatus().ordinal());
        val.put(FileColumn.LastModified.columnName, file.getLastModified());
        val.put(FileColumn.Id.columnName, file.getId());
        val.put(FileColumn.Width.columnName, file.getWidth());
        val.put(FileColumn.Height.columnName, file.getHeight());
        val.put(FileColumn.Length.columnName, file.getLength());
        val.put(FileColumn.RetryThumb.columnName, file.getRetryDownloadThumbnail());
        val.put(FileColumn.Artist.columnName, file.getArtist());
        val.put(FileColumn.Album.columnName, file.getAlbum());
        val.put(FileColumn.IdParent.columnName, file.getIdParent());
        val.put(FileColumn.ExternalIdParent.columnName, file.getExternalIdParent());
        val.put(FileColumn.LocalFile.columnName, file.getLocalFile());
        val.put(FileColumn.LocalThumb.columnName, file.getLocalThumb());
        // Mime type and the offline and transcoding enums are stored by name(); cursorToFile
        // rebuilds them by name, so renaming a constant breaks rows already saved.
        val.put(FileColumn.MimeType.columnName, file.getMimeType().name());
        val.put(FileColumn.LocalfileTs.columnName, file.getFileTimestamp());
        val.put(FileColumn.ThumbTs.columnName, file.getThumbTimestamp());
        val.put(FileColumn.ThumbSize.columnName, file.getThumbSize());
        val.put(FileColumn.DateCreated.columnName, file.getDateCreated());
        val.put(FileColumn.Orientation.columnName, file.getOrientation());
        // Booleans are stored as 1 or 0, and cursorToFile treats only 1 as true.
        val.put(FileColumn.IsInfected.columnName,file.isInfected()?1:0);
        val.put(FileColumn.ShootingDate.columnName, file.getShootingDate());
        val.put(FileColumn.ExternalId.columnName, file.getExternalId());
        val.put(FileColumn.OriginDevice.columnName, file.getOriginDevice());
        val.put(FileColumn.AvailablePreviews.columnName, file.getAvailablePreviews());
        val.put(FileColumn.CacheFileSize.columnName, file.getCacheFileSize());
        val.put(FileColumn.OfflineMode.columnName, file.isOfflineMode() ? 1 : 0);
        val.put(FileColumn.OfflineTransferStatus.columnName, file.getOfflineTransferStatus().name());
        val.put(FileColumn.OfflineTransferFailureCause.columnName, file.getOfflineTransferFailureCause().name());
        // Stored as milliseconds since the epoch and rebuilt with new Date(long) on read.
        val.put(FileColumn.OfflineDate.columnName, file.getOfflineDate().getTime());
        val.put(FileColumn.TranscodingStatus.columnName, file.getTranscodingStatus().name());
        val.put(FileColumn.CHubId.columnName, file.getCHubId());
        val.put(FileColumn.Bitrate.columnName, file.getBitrate());
        val.put(FileColumn.Source.columnName, file.getSource().ordinal());
        return val;
    }

    /**
     * Sums the cached file bytes of rows with a local file that are not offline; size stays 0 when
     * the cursor has no first row.
     */
    public long getCacheFileSize() {
        String sql="SELECT SUM(file_cache_file_size) FROM file_info where file_local_file<>\"\" and file_offline_mode=0";
        Cursor cursor = queryRoot(sql, null);
        long size=0;
        if (cursor.moveToFirst()) {
            size=cursor.getLong(0);
            cursor.close();
        }
        return size;
    }

    /**
     * Sums cached file bytes only for offline files whose transfer status is Success, the
     * complement of the offline rows that getCachedFiles returns.
     */
    public long getOfflineCacheFileSize() {
        String sql="SELECT SUM(file_cache_file_size) FROM file_info where file_local_file<>\"\" and file_offline_mode=1 and file_offline_transfert_status=?";
        Cursor cursor = queryRoot(sql, new String[]{SyncStatus.Success.name()});
        long size=0;
        if (cursor.moveToFirst()) {
            size=cursor.getLong(0);
            cursor.close();
        }
        return size;
    }

    /**
     * Thumbnail counterpart of getCacheFileSize, summing file_thumb_size for rows with a local
     * thumbnail that are not offline.
     */
    public long getThumbFileSize() {
        String sql="SELECT SUM(file_thumb_size) FROM file_info where file_local_thumb<>\"\" and file_offline_mode=0";
        Cursor cursor = queryRoot(sql, null);
        long size=0;
        if (cursor.moveToFirst()) {
            size=cursor.getLong(0);
            cursor.close();
        }
        return size;
    }

    /**
     * Thumbnail counterpart of getOfflineCacheFileSize, counting only offline rows whose transfer
     * finished with Success.
     */
    public long getOfflineThumbFileSize() {
        String sql="SELECT SUM(file_thumb_size) FROM file_info where file_local_thumb<>\"\" and file_offline_mode=1 and file_offline_transfert_status=?";
        Cursor cursor = queryRoot(sql, new String[]{SyncStatus.Success.name()});
        long size=0;
        if (cursor.moveToFirst()) {
            size=cursor.getLong(0);
            cursor.close();
        }
        return size;
    }

    /**
     * Turns FileDto.extensions into an SQL IN list: extensions x and yz give "'x', 'yz'", with the
     * trailing ", " removed.
     */
    private String quotedExtensions(){
        String temp="";
        for (String extension:FileDto.extensions){
            temp+="'"+extension+"', ";
        }
        // An empty extension list leaves temp as "", and cutting two characters from it would
        // throw, so it is returned as is.
        if (temp.length()<2){
            return temp;
        }
        temp=temp.substring(0,temp.length()-2);
        return temp;
    }

    // Doubles single quotes so the value can sit inside an SQL string literal
    private static String escapeQuotes(String value) {
        return value.replace("'", "''");
    }

    /**
     * Puts every offline transfer that is neither Success nor Waiting back to Waiting and clears
     * its failure cause to None, so it is queued again.
     */
    public void resetOfflineTransferStatus() {
        logger.debug("razOfflineFilesTransferStatus", "Raz offline files with status != OK");
        // Rows already at Success or Waiting are left alone, so running this twice changes nothing
        // the second time.
        String sql="UPDATE file_info set file_offline_transfert_status='"+SyncStatus.Waiting.name()+"', file_offline_transfert_failure_cause='"+TransferError.None.name()+"' where file_offline_transfert_status<>'"+SyncStatus.Success.name()+"' AND file_offline_transfert_status<>'"+SyncStatus.Waiting.name()+"'";
        Cursor cursor =queryRoot(sql, null);
        if (cursor!=null) {
            cursor.close();
        }
    }

    /**
     * Runs two UPDATEs in order, both narrowed by the same universe, folder and exclusion filters.
     * The first marks matching files offline and Waiting. The second moves offline files that
     * already have both a local file and a local thumbnail to Success, so files already downloaded
     * are not queued again.
     */
    public void tagOfflineContent(Universe universe, String folderId, ArrayList<CloudItem> exceptedItems) {
        logger.debug("tagOfflineContent", "Tag offline content (universe=" + universe + ", idFolder=" + folderId + ", excludedItems=" + exceptedItems + ")");
        String exceptedIdsJoined = "";
        // Null items and null ids are skipped, and each id has its quotes doubled before quoting,
        // so ids A and B'C give "'A', 'B''C'" once the trailing ", " is cut.
        if (exceptedItems != null && exceptedItems.size() != 0) {
            for (CloudItem item : exceptedItems) {
                if (item != null && item.getId() != null) {
                    exceptedIdsJoined += "'" + escapeQuotes(item.getId()) + "', ";
                }
            }
            if (exceptedIdsJoined.length() >= 2) {
                exceptedIdsJoined = exceptedIdsJoined.substring(0, exceptedIdsJoined.length() - 2);
            }
        }
        logger.debug("tagOfflineContent", "Tag files");
        // Infected files are never tagged, and documents are tagged only when the last three or
        // four characters of their name, lower-cased, appear among the extensions. "a.DOCX" yields
        // "ocx" and "docx", so it passes if either is listed.
        String sql = "UPDATE file_info set file_offline_mode=1, file_offline_date=" + new Date().getTime() + ", file_offline_transfert_status='" + SyncStatus.Waiting.name() + "', file_offline_transfert_failure_cause='" + TransferError.None.name() + "' where file_is_infected=0 and (file_mime_type<>'" + MediaType.Document.name() + "' OR lower(substr(file_name, -3)) IN (" + quotedExtensions() + ")  OR lower(substr(file_name, -4)) IN (" + quotedExtensions() + ") )";
        // A universe with no fileCategory adds no mime filter, so every media type in scope is
        // tagged.
        if (universe.fileCategory!=null) {
            sql += " AND file_mime_type='" + universe.fileCategory.name() + "'";
        }
        // A null folderId tags matching files in every folder.
        if (folderId!=null) {
            sql += " AND file_id_parent='" + escapeQuotes(folderId) + "'";
        }
        if (!"".equalsIgnoreCase(exceptedIdsJoined)) {
            sql += " AND file_id not in (" + exceptedIdsJoined + ")";
        }
        Cursor cursorFile = queryRoot(sql, null);
        if (cursorFile!=null) {
            cursorFile.close();
        }
        logger.debug("tagOfflineContent", "Update Offline status for downloaded files");
        // The selection includes file_offline_mode=1, so this step has to follow the tagging
        // UPDATE for the rows just tagged to be promoted.
        sql = "UPDATE file_info set file_offline_transfert_status='" + SyncStatus.Success.name() + "' where file_offline_mode=1 and file_local_file is not null and file_local_file<>'' and file_local_thumb is not null and file_local_thumb<>''";
        if (universe.fileCategory!=null) {
            sql += " AND file_mime_type='" + universe.fileCategory.name() + "'";
        }
        if (folderId!=null) {
            sql += " AND file_id_parent='" + escapeQuotes(folderId) + "'";
        }
        if (!"".equalsIgnoreCase(exceptedIdsJoined)) {
            sql += " AND file_id not in (" + exceptedIdsJoined + ")";
        }
        Cursor cursorDownloaded = queryRoot(sql, null);
        if (cursorDownloaded!=null) {
            cursorDownloaded.close();
        }
        logger.debug("tagOfflineContent", "Tag offline content done");
    }

    /**
     * Closes the cursor on both paths, so callers must not touch it afterwards; only the first row
     * is mapped.
     */
    private com.orange.fr.cloudorange.common.dao.FileDao readFirstFile(Cursor cursor) {
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        com.orange.fr.cloudorange.common.dao.FileDao oFile = cursorToFile(cursor);
        cursor.close();
        return oFile;
    }

    /**
     * Expects columns in FileColumn order, either from getColumnNames or from a table whose column
     * order matches the enum.
     */
    public com.orange.fr.cloudorange.common.dao.FileDao cursorToFile(Cursor cursor) {
        com.orange.fr.cloudorange.common.dao.FileDao oFile = new com.orange.fr.cloudorange.common.dao.FileDao();
        oFile.setAlbum(cursor.getString(FileColumn.Album.ordinal()));
        oFile.setArtist(cursor.getString(FileColumn.Artist.ordinal()));
        oFile.setDateCreated(cursor.getLong(FileColumn.DateCreated.ordinal()));
        oFile.setDownloadLink(cursor.getString(FileColumn.Url.ordinal()));
        oFile.setExternalId(cursor.getString(FileColumn.ExternalId.ordinal()));
        oFile.setFileSize(cursor.getLong(FileColumn.Size.ordinal()));
        oFile.setCacheFileSize(cursor.getLong(FileColumn.CacheFileSize.ordinal()));
        oFile.setFileTimestamp(cursor.getLong(FileColumn.LocalfileTs.ordinal()));
        oFile.setHeight(cursor.getInt(FileColumn.Height.ordinal()));
        oFile.setId(cursor.getString(FileColumn.Id.ordinal()));
        oFile.setIdParent(cursor.getString(FileColumn.IdParent.ordinal()));
        oFile.setExternalIdParent(cursor.getString(FileColumn.ExternalIdParent.ordinal()));
        // Any stored value other than 1 reads as not infected.
        oFile.setInfected((cursor.getInt(FileColumn.IsInfected.ordinal()) == 1)? true : false);
        oFile.setLastModified(cursor.getLong(FileColumn.LastModified.ordinal()));
        oFile.setLength(cursor.getInt(FileColumn.Length.ordinal()));
        oFile.setLocalFile(cursor.getString(FileColumn.LocalFile.ordinal()));
        oFile.setLocalThumb(cursor.getString(FileColumn.LocalThumb.ordinal()));
        oFile.setMimeType(MediaType.fromName(cursor.getString(FileColumn.MimeType.ordinal())));
        oFile.setName(cursor.getString(FileColumn.Name.ordinal()));
        oFile.setOrientation(cursor.getInt(FileColumn.Orientation.ordinal()));
        oFile.setPathToRoot(cursor.getString(FileColumn.PathToRoot.ordinal()));
        oFile.setRetryDownloadThumbnail(cursor.getInt(FileColumn.RetryThumb.ordinal()));
        oFile.setShootingDate(cursor.getLong(FileColumn.ShootingDate.ordinal()));
        // A stored ordinal outside DownloadState's range throws ArrayIndexOutOfBoundsException and
        // fails the whole row.
        oFile.setStatus(DownloadState.values()[cursor.getInt(FileColumn.IsDownloaded.ordinal())]);
        oFile.setThumbSize(cursor.getLong(FileColumn.ThumbSize.ordinal()));
        oFile.setThumbTimestamp(cursor.getLong(FileColumn.ThumbTs.ordinal()));
        oFile.setWidth(cursor.getInt(FileColumn.Width.ordinal()));
        oFile.setOriginDevice(cursor.getString(FileColumn.OriginDevice.ordinal()));
        oFile.setAvailablePreviews(cursor.getString(FileColumn.AvailablePreviews.ordinal()));
        oFile.setOfflineMode(cursor.getInt(FileColumn.OfflineMode.ordinal()) == 1);
        // valueOf throws for a null or unrecognised name, so the transfer status and failure cause
        // columns must hold exact constant names, as toContentValues writes them.
        oFile.setOfflineTransferStatus(SyncStatus.valueOf(cursor.getString(FileColumn.OfflineTransferStatus.ordinal())));
        oFile.setOfflineTransferFailureCause(TransferError.valueOf(cursor.getString(FileColumn.OfflineTransferFailureCause.ordinal())));
        oFile.setOfflineDate(new Date(cursor.getLong(FileColumn.OfflineDate.ordinal())));
        // Source is read back by ordinal, matching how toContentValues stores it and how
        // getHubFiles filters on it.
        oFile.setSource(Backend.values()[cursor.getInt(FileColumn.Source.ordinal())]);
        oFile.setCHubId(cursor.getString(FileColumn.CHubId.ordinal()));
        oFile.setBitrate(cursor.getInt(FileColumn.Bitrate.ordinal()));

        // A null or unknown transcoding status is swallowed here. The field keeps the FileDao's
        // default instead of failing the whole row.
        try {
            oFile.setTranscodingStatus(TransferStatus.valueOf(cursor.getString(FileColumn.TranscodingStatus.ordinal())));
        } catch(Exception e) {}

        return oFile;
    }
}
