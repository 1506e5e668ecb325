/*
 * Keeps one row per upload chunk, keyed by file id and part number, in the chunkUploadFile table,
 * using the provider calls inherited from ContentDao. toContentValues and fromCursor convert
 * between ChunkUploadDao objects and rows. The status is stored as a TaskState ordinal and read
 * back by indexing TaskState.values(). Every query projects
 * ChunkUploadFileColumn.getColumnNames(), whose order follows the enum declaration, and fromCursor
 * depends on that by reading each column at its enum ordinal.
 */
package com.orange.fr.cloudorange.common.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.orange.fr.cloudorange.common.dao.ChunkUploadDao;
import com.orange.fr.cloudorange.common.model.TaskState;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.util.LinkedList;
import java.util.List;

public class ChunkUploadFileDao extends ContentDao {
    private final static AppLogger logger = AppLogger.forClass(ChunkUploadFileDao.class);

    /**
     * ContentDao.insert returns -1 when the provider gives back no row Uri, so that case yields
     * false.
     */
    public boolean insertChunk(ChunkUploadDao chunk) {
        return (this.insert(ChunkUploadFileColumn.tableName, null, toContentValues(chunk)) != -1);
    }

    /**
     * Removes every part of the given file, whatever its status, and returns the number of rows
     * deleted.
     */
    public int deleteChunksById(String chunkUploadFileId) {
        return this.delete(ChunkUploadFileColumn.tableName, ChunkUploadFileColumn.ChunkUploadFileId.columnName + " = ?",
                new String[] { chunkUploadFileId });
    }

    /**
     * Matches on both file id and part number, so only that one part changes; when no such row
     * exists this returns 0 and inserts nothing.
     */
    public int updateChunk(ChunkUploadDao chunk) {
        return this.update(ChunkUploadFileColumn.tableName,
                toContentValues(chunk),
                ChunkUploadFileColumn.ChunkUploadFileId.columnName + " = ? AND " + ChunkUploadFileColumn.ChunkUploadFilePartNumber.columnName + " = ?",
                new String[] { chunk.getFileId(), String.valueOf(chunk.getPartNumber()) });
    }

    /**
     * Returns only this file's chunks whose status is WAITING; sortOrder is null, so the order is
     * whatever the provider returns.
     */
    public List<ChunkUploadDao> getWaitingChunks(String fileId) {
        List<ChunkUploadDao> chunks = new LinkedList<ChunkUploadDao>();
        Cursor cursor = queryWithSort(ChunkUploadFileColumn.tableName,
                ChunkUploadFileColumn.getColumnNames(),
                ChunkUploadFileColumn.ChunkUploadFileStatus.columnName + " = ? AND " + ChunkUploadFileColumn.ChunkUploadFileId.columnName + "= ?",
                new String[] { String.valueOf(TaskState.WAITING.ordinal()), fileId },
                null,
                null,
                null);

        // moveToFirst is false on an empty cursor, including the empty MatrixCursor ContentDao
        // substitutes for a null result, so the method then returns an empty list.
        if (cursor.moveToFirst()) {
            do {
                chunks.add(fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return chunks;
    }

    /**
     * Returns null when no row matches; if several rows match, only the first is read.
     */
    public ChunkUploadDao getChunk(String fileId, int partNumber) {
        ChunkUploadDao chunk = null;
        Cursor cursor = queryWithSort(ChunkUploadFileColumn.tableName, ChunkUploadFileColumn.getColumnNames(),
                ChunkUploadFileColumn.ChunkUploadFilePartNumber.columnName + " = ? AND " + ChunkUploadFileColumn.ChunkUploadFileId.columnName + "= ?",
                new String[] { String.valueOf(partNumber), fileId }, null, null, null);

        if (cursor.moveToFirst()) {
            chunk = fromCursor(cursor);
        }
        cursor.close();
        return chunk;
    }

    /**
     * Sorted ascending by part number, so parts stored as 3, 1, 2 come back as 1, 2, 3.
     */
    public List<ChunkUploadDao> getChunksById(String idLocalFile) {
        List<ChunkUploadDao> chunks = new LinkedList<ChunkUploadDao>();
        Cursor cursor = queryWithSort(ChunkUploadFileColumn.tableName, ChunkUploadFileColumn.getColumnNames(),
                ChunkUploadFileColumn.ChunkUploadFileId.columnName + "= ?", new String[] { idLocalFile }, null, null,
                ChunkUploadFileColumn.ChunkUploadFilePartNumber.columnName + " ASC");

        if (cursor.moveToFirst()) {
            do {
                chunks.add(fromCursor(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return chunks;
    }

    public ContentValues toContentValues(ChunkUploadDao chunk) {
        ContentValues chunkContent = new ContentValues();
        chunkContent.put(ChunkUploadFileColumn.ChunkUploadFileId.columnName, chunk.getFileId());
        chunkContent.put(ChunkUploadFileColumn.ChunkUploadFilePartNumber.columnName, chunk.getPartNumber());
        chunkContent.put(ChunkUploadFileColumn.ChunkUploadFileSeek.columnName, chunk.getSeekBegin());
        chunkContent.put(ChunkUploadFileColumn.ChunkUploadFileSize.columnName, chunk.getSize());
        // Storing the ordinal ties saved rows to the declaration order of TaskState; reordering
        // its constants would change what stored values mean.
        chunkContent.put(ChunkUploadFileColumn.ChunkUploadFileStatus.columnName, chunk.getStatus().ordinal());
        chunkContent.put(ChunkUploadFileColumn.ChunkUploadFileEpart.columnName, chunk.getEpart());
        return chunkContent;
    }

    /**
     * Column indexes are enum ordinals, so this is only valid for cursors projected with
     * getColumnNames(). For example, ChunkUploadFileSize has ordinal 2 and so reads cursor column
     * 2, which is chunkUploadFileSize.
     */
    public ChunkUploadDao fromCursor(Cursor cursor) {
        ChunkUploadDao chunk = new ChunkUploadDao();
        chunk.setFileId(cursor.getString(ChunkUploadFileColumn.ChunkUploadFileId.ordinal()));
        chunk.setPartNumber(cursor.getInt(ChunkUploadFileColumn.ChunkUploadFilePartNumber.ordinal()));
        chunk.setSeekBegin(cursor.getLong(ChunkUploadFileColumn.ChunkUploadFileSeek.ordinal()));
        chunk.setSize(cursor.getInt(ChunkUploadFileColumn.ChunkUploadFileSize.ordinal()));
        // A stored ordinal outside the range of TaskState.values() throws
        // ArrayIndexOutOfBoundsException.
        chunk.setStatus(TaskState.values()[cursor.getInt(ChunkUploadFileColumn.ChunkUploadFileStatus.ordinal())]);
        chunk.setEpart(cursor.getString(ChunkUploadFileColumn.ChunkUploadFileEpart.ordinal()));
        return chunk;
    }

    /**
     * The declaration order of these constants sets both the projection order and the indexes used
     * by fromCursor.
     */
    private enum ChunkUploadFileColumn {

        ChunkUploadFileId("chunkUploadFileId"),
        ChunkUploadFileSeek("chunkUploadFileSeek"),
        ChunkUploadFileSize("chunkUploadFileSize"),
        ChunkUploadFilePartNumber("chunkUploadFilePartNumber"),
        ChunkUploadFileStatus("chunkUploadFileStatus"),
        ChunkUploadFileEpart("chunkUploadFileEpart");

        protected static String tableName = "chunkUploadFile";

        public String columnName = null;

        ChunkUploadFileColumn(String columnName) {
            this.columnName = columnName;
        }

        /**
         * Built lazily on first use. The volatile modifier lets other threads see the finished
         * array; a race can only rebuild it with identical contents.
         */
        private static volatile String[] cachedColumnNames = null;

        /**
         * Every caller receives the same array instance, so changing its elements would alter
         * later projections.
         */
        public static String[] getColumnNames() {
            if (cachedColumnNames == null) {
                String[] names = new String[ChunkUploadFileColumn.values().length];
                int count = 0;
                for (ChunkUploadFileColumn column : ChunkUploadFileColumn.values()) {
                    names[count++] = column.columnName;
                }
                cachedColumnNames = names;
            }
            return cachedColumnNames;
        }
    }

}
