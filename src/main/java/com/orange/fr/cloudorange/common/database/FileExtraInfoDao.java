/*
 * Stores extra key/value information about files in the file_extra_info table, one row per file id
 * and info type, through ContentDao. updateOrCreateFileInfo works as an upsert: it first updates
 * the row matching id and type, and inserts a new row only when nothing matched. Reads go through
 * readAllFromCursor, which returns null rather than an empty list when no row matches. fromCursor
 * reads columns at FileInfoColumn ordinals, which match the order of the getColumnNames()
 * projection. getInstance hands out one lazily created instance.
 */
package com.orange.fr.cloudorange.common.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.orange.fr.cloudorange.common.dao.FileInfoDao;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("nls")
public class FileExtraInfoDao extends ContentDao {
    private final static AppLogger logger = AppLogger.forClass(FileExtraInfoDao.class);

    // Singleton
    private static FileExtraInfoDao instance;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static FileExtraInfoDao getInstance() {
        if (instance == null) {
            instance = new FileExtraInfoDao();
        }
        return instance;
    }

    /**
     * Remove all extra info.
     */
    public int countFileInfos() {
        // The result is the number of rows deleted, not a count of remaining rows.
        return this.delete(FileInfoColumn.tableName, null, null);
    }

    public boolean insertFileInfo(FileInfoDao file) {
        return (this.insert(FileInfoColumn.tableName, null, toContentValues(file)) != -1);
    }

    /**
     * Removes only the row of that type for the file, leaving its other info types in place.
     */
    public int deleteFileInfoByIdAndType(String idFile, String type) {
        logger.debug("deleteFileInfo", "Remove file ID " + idFile);
        return this.delete(FileInfoColumn.tableName, FileInfoColumn.fileId.columnName + " = ? AND " + FileInfoColumn.type.columnName + " = ?", new String[] {idFile, type});
    }

    /**
     * Removes every info type stored for the file.
     */
    public int deleteFileInfo(String idFile) {
        logger.debug("deleteFileInfo", "Remove file ID " + idFile);
        return this.delete(FileInfoColumn.tableName, FileInfoColumn.fileId.columnName + " = ?", new String[] {idFile});
    }

    public boolean updateOrCreateFileInfo(FileInfoDao file) {
        boolean result = true;
        try {
            // The type is matched by its toString() form, which is the same form toContentValues
            // writes.
            int rowToUpdate = this.update(FileInfoColumn.tableName,
                    toContentValues(file),
                    FileInfoColumn.fileId.columnName + " = ? AND " + FileInfoColumn.type.columnName + " = ?",
                    new String[] { file.getIdFile(), file.getType().toString() });

            // Zero updated rows means no row exists for this id and type, so the result becomes
            // the outcome of the insert.
            if (rowToUpdate == 0) {
                logger.info("updateOrCreateFile", "Meta for file info with id '" + file.getIdFile() + "' doesn't exist, create it");
                result = insertFileInfo(file);
            }

        } catch (Exception e) {
            logger.error("", "", e);
            // Any failure, for example a null type in toString(), is logged and reported as false
            // instead of being thrown.
            result = false;
        }
        return result;
    }

    /**
     * Returns null either for a null id or when nothing matches; otherwise the list is never
     * empty.
     */
    public List<FileInfoDao> getFileInfoById(String idLocFile, String fileInfoType) {

        List<FileInfoDao> fileInfoList = null;
        if (idLocFile == null) {
            logger.warn("getFileInfoById", "Get File info for file a null file id");
        } else {
            Cursor cursor = queryWithSort(FileInfoColumn.tableName,
                    FileInfoColumn.getColumnNames(),
                    FileInfoColumn.fileId.columnName + " = ? AND " + FileInfoColumn.type.columnName + " = ?",
                    new String[] { idLocFile, fileInfoType },
                    null,
                    null,
                    null);

            fileInfoList = readAllFromCursor(cursor);
            if (fileInfoList == null) {
                logger.info("[getFileInfoById] No meta found for id '" + idLocFile + "' => " + FileInfoColumn.fileId.columnName + " = " + idLocFile
                        + " AND " + FileInfoColumn.type.columnName + " = " + fileInfoType);
            }
        }

        return fileInfoList;
    }

    public ContentValues toContentValues(FileInfoDao file) {
        ContentValues fileInfoVal = new ContentValues();
        fileInfoVal.put(FileInfoColumn.fileId.columnName, file.getIdFile());
        fileInfoVal.put(FileInfoColumn.type.columnName, file.getType().toString());
        fileInfoVal.put(FileInfoColumn.value.columnName, file.getValue());
        return fileInfoVal;
    }

    private List<FileInfoDao> readAllFromCursor(Cursor cursor) {
        // An empty result yields null, not an empty list, so callers must check for null; the
        // cursor is closed on both paths.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        List<FileInfoDao> files = new LinkedList<FileInfoDao>();

        // A fresh cursor sits before the first row, so moveToNext alone visits every row starting
        // from the first.
        while (cursor.moveToNext()) {
            FileInfoDao file = fromCursor(cursor);
            files.add(file);
        }
        cursor.close();

        return files;
    }

    public FileInfoDao fromCursor(Cursor cursor) {
        FileInfoDao fileInfo = new FileInfoDao();

        fileInfo.setId(cursor.getString(FileInfoColumn.id.ordinal()));
        fileInfo.setIdFile(cursor.getString(FileInfoColumn.fileId.ordinal()));
        // valueOf throws IllegalArgumentException when the stored text is not a FileInfoType
        // constant name.
        fileInfo.setType(FileInfoDao.FileInfoType.valueOf(cursor.getString(FileInfoColumn.type.ordinal())));
        fileInfo.setValue(cursor.getString(FileInfoColumn.value.ordinal()));

        return fileInfo;
    }

    /**
     * The declaration order defines both the projection and the ordinal indexes used by
     * fromCursor. The id column is read back but never written by toContentValues.
     */
    private enum FileInfoColumn {

        id("file_info_id"),
        fileId("file_info_id_file"),
        type("file_info_type"),
        value("file_info_value");

        protected static String tableName = "file_extra_info";

        public String columnName = null;

        FileInfoColumn(String columnName) {
            this.columnName = columnName;
        }

        private static volatile String[] cachedColumnNames = null;

        /**
         * Built once and shared by all callers, like the column cache in ChunkUploadFileDao.
         */
        public static String[] getColumnNames() {
            if (cachedColumnNames == null) {
                String[] names = new String[FileInfoColumn.values().length];
                int count = 0;
                for (FileInfoColumn column : FileInfoColumn.values()) {
                    names[count++] = column.columnName;
                }
                cachedColumnNames = names;
            }
            return cachedColumnNames;
        }
    }

}
