/*
 * Stores and reads file transfer records in a single SQLite table, converting between the model
 * objects of the common.dao package (same simple name as this class, hence the fully qualified
 * names) and table rows through the inherited ContentDao helpers. Every write of a full record
 * goes through toContentValues and every read through fromCursor, which finds each column by its
 * Column ordinal, so queries that return records must project Column.getColumnNames(). Most
 * queries build a selection that ORs one placeholder per transfer action, then add status, failure
 * or size conditions, appending each argument in the same loop as its placeholder. Bulk updates
 * reset or close out every row of an action.
 */
package com.orange.fr.cloudorange.common.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.model.TransferError;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.model.UploadStatus;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileTransferDao extends ContentDao {
    private static final AppLogger logger = AppLogger.forClass(FileTransferDao.class);
    /**
     * Table every query, update and delete in this class targets.
     */
    private static final String TABLE_NAME = "fileTransfert";

    /**
     * Equality test with a bound argument, appended after a column name; every selection argument
     * fills one of these placeholders in order.
     */
    private static final String NOT = " = ?";
    private static final String OR = " OR ";
    /**
     * Used to cut the trailing OR that each action loop leaves at the end of its selection.
     */
    private static final int OR_LENGTH = OR.length();
    /**
     * Carries the closing parenthesis of the group opened before the OR chain of actions, so a
     * selection must open that group before appending this.
     */
    private static final String AND = ") AND ";

    /**
     * Declaration order matters: fromCursor reads each value at its constant's ordinal, which only
     * matches because getColumnNames lists the names in that same order. Adding, removing or
     * reordering constants shifts both together, but any projection built another way would break
     * fromCursor.
     */
    private enum Column {
        Id("fileTransfert_id"),
        Action("fileTransfert_action"),
        Name("fileTransfert_name"),
        Uri("fileTransfert_uri"),
        RemoteFileId("fileTransfert_file_id"),
        Universe("fileTransfert_universe"),
        Destination("fileTransfert_destination"),
        Status("fileTransfert_status"),
        ExtraStatus("fileTransfert_extra_status"),
        FailureCause("fileTransfert_failure_cause"),
        Size("fileTransfert_size"),
        SizeToTransfer("fileTransfert_size_to_transfer"),
        EndDate("fileTransfert_end_date"),
        MimeType("fileTransfert_mime_type"),
        ThumbUri("fileTransfert_thumb_uri"),
        IsRestarted("fileTransfert_is_restarted"),
        ThreadId("fileTransfert_thread_id"),
        AddDate("fileTransfert_add_date"),
        Orientation("fileTransfert_orientation"),

        ChunkObjectKey("fileTransfertChunkObjectKey"),
        ChunkUploadId("fileTransfertChunkUploadId"),
        DownloadTemporaryPath("fileTransfertDownloadTemporaryPath"),

        DownloadSource ("fileTransfertDownloadSource"),

        CHubId("fileTransfertCHubId");

        /**
         * Lazily built cache of all column names in ordinal order; volatile so a thread that sees
         * it set also sees the filled array.
         */
        static volatile String[] columnNames = null;

        public String columnName;

        Column(String name) {
            this.columnName = name;
        }

        /**
         * Builds the array only on first call; two threads racing here may each build one, but
         * both hold the same names, so whichever is kept gives the same result.
         */
        public static String[] getColumnNames() {
            if (columnNames == null) {
                String[] names = new String[Column.values().length];
                Column[] enumValues = Column.values();
                for (Column enumValue : enumValues) {
                    names[enumValue.ordinal()] = enumValue.columnName;
                }
                columnNames = names;
            }
            return columnNames;
        }
    }

    /**
     * Converts each record in list order into one array slot and hands them all to bulkInsert,
     * returning what bulkInsert returns; the models' ids are not updated here, unlike insert.
     */
    public int insertAll(List<com.orange.fr.cloudorange.common.dao.FileTransferDao> fileTransfers) {
        ContentValues[] contentValues = new ContentValues[fileTransfers.size()];
        int index = 0;
        for (com.orange.fr.cloudorange.common.dao.FileTransferDao item : fileTransfers) {
            contentValues[index++] = toContentValues(item);
        }
        return bulkInsert(TABLE_NAME, null, contentValues);
    }

    /**
     * Writes the record and, when the insert reports a row id other than -1, copies that id back
     * into the model so later updateFile and deleteById calls can find the row.
     */
    public long insert(com.orange.fr.cloudorange.common.dao.FileTransferDao dao) {
        ContentValues contentValues = toContentValues(dao);
        long newRowId = insert(TABLE_NAME, null, contentValues);
        if (newRowId != -1) {
            dao.setId(newRowId);
        }
        return newRowId;
    }

    /**
     * The id is a long concatenated straight into the selection, so only digits and a minus sign
     * can appear in it; returns null when no row has that id.
     */
    public com.orange.fr.cloudorange.common.dao.FileTransferDao getById(long id) {
        String selection = Column.Id.columnName + " = " + id;
        Cursor cursor = queryWithSort(TABLE_NAME, Column.getColumnNames(),
                selection, null, null, null, Column.Id.columnName);

        com.orange.fr.cloudorange.common.dao.FileTransferDao fileTransferDao = null;
        if (cursor.moveToFirst()) {
            fileTransferDao = fromCursor(cursor);
        }
        cursor.close();
        return fileTransferDao;
    }

    /**
     * When several rows share the URI, ordering by id makes this return the one with the lowest
     * id; null when none match.
     */
    public com.orange.fr.cloudorange.common.dao.FileTransferDao getByUri(String uri) {
        String selection = Column.Uri.columnName + NOT;
        String[] selectionArgs = new String[] {uri};
        Cursor cursor = queryWithSort(TABLE_NAME, Column.getColumnNames(),
                selection, selectionArgs, null, null, Column.Id.columnName);

        com.orange.fr.cloudorange.common.dao.FileTransferDao fileTransferDao = null;
        if (cursor.moveToFirst()) {
            fileTransferDao = fromCursor(cursor);
        }
        cursor.close();
        return fileTransferDao;
    }

    /**
     * True as soon as one row of the action has any status other than Success, including Waiting
     * or Failed; the cursor is only used to test that a first row exists.
     */
    public boolean hasNotSuccessfulAction(TransferCategory action) {
        String selection = Column.Action.columnName + NOT
                         + " AND " + Column.Status.columnName + " <> ?";
        String[] selectionArgs = new String[] {action.name(), SyncStatus.Success.name()};
        Cursor cursor = queryWithSort(TABLE_NAME, Column.getColumnNames(),
                selection, selectionArgs, null, null, Column.Id.columnName);

        boolean entryExists = cursor.moveToFirst();
        cursor.close();
        return entryExists;
    }

    /**
     * Same existence test as hasNotSuccessfulAction, but only rows whose status is exactly Failed
     * count.
     */
    public boolean hasFailedAction(TransferCategory action) {
        String selection = Column.Action.columnName + NOT
                         + " AND " + Column.Status.columnName + NOT;
        String[] selectionArgs = new String[] {action.name(), SyncStatus.Failed.name()};
        Cursor cursor = queryWithSort(TABLE_NAME, Column.getColumnNames(),
                selection, selectionArgs, null, null, Column.Id.columnName);

        boolean entryExists = cursor.moveToFirst();
        cursor.close();
        return entryExists;
    }

    /**
     * Returns every row whose action is in the set, ordered by id, or an empty list when none
     * match.
     */
    public List<com.orange.fr.cloudorange.common.dao.FileTransferDao> getAllByActions(Set<TransferCategory> actions) {
        List<com.orange.fr.cloudorange.common.dao.FileTransferDao> fileTransfers = new ArrayList<>();
        List<String> selectionArgsList = new ArrayList<>();

        String selection = "";
        // Placeholders and arguments are added in the same pass, so their order matches even
        // though a HashSet gives no fixed order; for two actions the selection becomes "action = ?
        // OR action = ? OR " before trimming.
        for (TransferCategory action : actions) {
            selection += Column.Action.columnName + NOT + OR;
            selectionArgsList.add(action.name());
        }
        // With an empty set the selection is still empty here, so it is left as it is and no
        // arguments are passed.
        if (selection.length() >= OR_LENGTH) {
            selection = selection.substring(0, selection.length() - OR_LENGTH);
        }
        String[] selectionArgs = selectionArgsList.toArray(new String[] {});

        Cursor cursor = queryWithSort(TABLE_NAME, Column.getColumnNames(), selection
                , selectionArgs, null, null, Column.Id.columnName);

        // A failure while reading rows is logged and the rows read so far are still returned; the
        // cursor is closed afterwards in both cases.
        try {
            if (cursor.moveToFirst()) {
                do {
                    com.orange.fr.cloudorange.common.dao.FileTransferDao fileTransferDao = fromCursor(cursor);
                    fileTransfers.add(fileTransferDao);
                }  while(cursor.moveToNext());
            }
        } catch (Exception e) {
            logger.error("readAllByActions", "Error when getting all files by action", e);
        }

        cursor.close();
        return fileTransfers;
    }

    /**
     * Wraps the single action in a set so the OR-building query of getAllByActions is reused.
     */
    public List<com.orange.fr.cloudorange.common.dao.FileTransferDao> getAllByAction(TransferCategory action) {
        Set<TransferCategory> actions = new HashSet<>();
        actions.add(action);
        return getAllByActions(actions);
    }

    /**
     * Unfiltered form: only rows whose status equals the given one are returned.
     */
    public List<com.orange.fr.cloudorange.common.dao.FileTransferDao> getAllByActionsAndStatus(Set<TransferCategory> actions, SyncStatus status, boolean startWithThreadId) {
        return getAllByActionsAndStatusFiltered(actions, status, startWithThreadId, false);
    }


    /**
     * Returns rows of the given actions in the given status; when filterPausedFiles is true, rows
     * whose thread id is 0 are also returned whatever their status.
     */
    public List<com.orange.fr.cloudorange.common.dao.FileTransferDao> getAllByActionsAndStatusFiltered(Set<TransferCategory> actions, SyncStatus status, boolean startWithThreadId, boolean filterPausedFiles) {
        List<com.orange.fr.cloudorange.common.dao.FileTransferDao> fileTransfers = new ArrayList<>();
        List<String> selectionArgsList = new ArrayList<>();

        // With startWithThreadId false, rows with IsRestarted 0 come before those with 1, each
        // group ordered by id; resetUnfinishedByAction sets that flag, so reset rows fall to the
        // back.
        String orderBy = startWithThreadId ?
                Column.Id.columnName :
                Column.IsRestarted.columnName + "," + Column.Id.columnName;

        String selection = "";
        for (TransferCategory action : actions) {
            selection += Column.Action.columnName + NOT + OR;
            selectionArgsList.add(action.name());
        }
        if (selection.length() >= OR_LENGTH) {
            selection = selection.substring(0, selection.length() - OR_LENGTH);
        }

        // Example with one action and filtering on: "(action = ?) AND ( status = ? OR thread = ?
        // )" with arguments [action, status, "0"]; the thread id is compared to the text "0".
        if(filterPausedFiles) {
            selection = "(" + selection + ") AND ( " + Column.Status.columnName + NOT + " OR " + Column.ThreadId.columnName + " = ? )";
            selectionArgsList.add(status.name());
            selectionArgsList.add("0");
        }
        else {
            // The parentheses keep the OR chain of actions from binding to the status test;
            // without them "a OR b AND status" would apply the status only to the last action.
            selection = "(" + selection + ") AND " + Column.Status.columnName + NOT;
            selectionArgsList.add(status.name());
        }

        String[] selectionArgs = selectionArgsList.toArray(new String[] {});
        logger.debug("readAllByActionsAndStatus", "Query where built = '" + selection + "' with value '" + selectionArgsList + "'");

        Cursor cursor = queryWithSort(TABLE_NAME, Column.getColumnNames(), selection
                , selectionArgs, null, null, orderBy);

        try {
            if (cursor.moveToFirst()) {
                do {
                    com.orange.fr.cloudorange.common.dao.FileTransferDao fileTransferDao = fromCursor(cursor);
                    fileTransfers.add(fileTransferDao);
                }  while(cursor.moveToNext());
            }
        } catch (Exception e) {
            logger.error("readAllByActionsAndStatus", "Error when getting files", e);
        }

        cursor.close();
        return fileTransfers;
    }

    public List<com.orange.fr.cloudorange.common.dao.FileTransferDao> getAllByActionAndStatus(TransferCategory action, SyncStatus status, boolean startWithThreadId) {
        return getAllByActionAndStatusFiltered(action, status, startWithThreadId, false);
    }

    /**
     * Wraps the single action in a set and delegates, keeping the same ordering and paused-file
     * rules.
     */
    public List<com.orange.fr.cloudorange.common.dao.FileTransferDao> getAllByActionAndStatusFiltered(TransferCategory action, SyncStatus status, boolean startWithThreadId, boolean filterPausedFiles) {
        Set<TransferCategory> actions = new HashSet<>();
        actions.add(action);
        return getAllByActionsAndStatusFiltered(actions, status, startWithThreadId, filterPausedFiles);
    }

    /**
     * The i-th entry of maxSizeArray applies to the i-th action the set yields during iteration,
     * so the caller must know that order; a zero entry means no size limit for that action.
     */
    public List<com.orange.fr.cloudorange.common.dao.FileTransferDao> getAllByActionsAndMaxSizeToTransfer(Set<TransferCategory> actions, Long[] maxSizeArray, SyncStatus status, TransferError failureCause) {
        List<com.orange.fr.cloudorange.common.dao.FileTransferDao> fileTransfers = null;

        // A length mismatch is logged and null is returned rather than an empty list, so callers
        // must handle null.
        if (maxSizeArray.length != actions.size()) {
            logger.error("readAllByActionsAndMaxSizeToTransfer", "Sets (maxSizeArray and actions) haven't the same size");
        } else {
            fileTransfers = new ArrayList<>();
            String orderBy = Column.Id.columnName;

            String selection = "";
            List<String> selectionArgsList = new ArrayList<>();
            int actionPosition = 0;
            // Example with limits {100, 0}: "(action = ? AND size = ? ) OR (action = ? ) OR " with
            // arguments [first action, "100", second action]; the size argument is only added when
            // a placeholder for it was written.
            for (TransferCategory action : actions) {
                if (maxSizeArray[actionPosition] != 0) {
                    selection += "(" + Column.Action.columnName + NOT + " AND "
                            + Column.SizeToTransfer.columnName + " <= ? ) OR ";

                } else {
                    // No filter on the file size
                    selection += "(" + Column.Action.columnName + NOT + " ) OR ";
                }
                selectionArgsList.add(action.name());
                if (maxSizeArray[actionPosition] != 0) {
                    selectionArgsList.add(String.valueOf(maxSizeArray[actionPosition]));
                }
                ++actionPosition;
            }
            if (selection.length() >= OR_LENGTH) {
                selection = selection.substring(0, selection.length() - OR_LENGTH);
            }
            // After trimming, the OR chain is wrapped as "(" + chain + ") AND status = ? AND
            // failure = ?", with AND supplying the closing parenthesis; status and failure cause
            // apply to every action.
            selection = "(" + selection + AND + Column.Status.columnName + NOT + " AND "
                    + Column.FailureCause.columnName + NOT;
            selectionArgsList.add(status.name());
            selectionArgsList.add(failureCause.name());

            String[] selectionArgs = selectionArgsList.toArray(new String[] {});

            Cursor cursor = queryWithSort(TABLE_NAME, Column.getColumnNames(), selection
                    , selectionArgs, null, null, orderBy);

            // Read errors are logged and the partial list is returned, as in the other list
            // queries.
            try {
                if (cursor.moveToFirst()) {
                    do {
                        com.orange.fr.cloudorange.common.dao.FileTransferDao fileTransferDao = fromCursor(cursor);
                        fileTransfers.add(fileTransferDao);
                    }  while(cursor.moveToNext());
                }
            } catch (Exception e) {
                logger.error("readAllByActionsAndMaxSizeToTransfer", "Error when getting files", e);
            }

            cursor.close();
        }
        return fileTransfers;
    }

    /**
     * Returns every row in id order, or an empty list on an empty table; rows read before a
     * failure are kept.
     */
    public List<com.orange.fr.cloudorange.common.dao.FileTransferDao> getAll() {
        List<com.orange.fr.cloudorange.common.dao.FileTransferDao> fileTransfers = new ArrayList<>();

        Cursor cursor = queryWithSort(TABLE_NAME, Column.getColumnNames(), null
                , null, null, null, Column.Id.columnName);

        try {
            if (cursor.moveToFirst()) {
                do {
                    com.orange.fr.cloudorange.common.dao.FileTransferDao fileTransferDao = fromCursor(cursor);
                    fileTransfers.add(fileTransferDao);
                }  while(cursor.moveToNext());
            }
        } catch (Exception e) {
            logger.error("readAll", "Error when getting all files", e);
        }

        cursor.close();
        return fileTransfers;
    }

    /**
     * Counts rows through the cursor's row count, which still projects all columns.
     */
    public int count() {
        Cursor cursor = queryWithSort(TABLE_NAME, Column.getColumnNames(), null
                , null, null, null, null);
        int size = cursor.getCount();
        cursor.close();
        return size;
    }

    /**
     * Number of rows in the given status across all actions.
     */
    public int countByStatus(SyncStatus status) {
        String selection = Column.Status.columnName + NOT;
        String[] selectionArgs = new String[] {status.name()};
        Cursor cursor = queryWithSort(TABLE_NAME, Column.getColumnNames(), selection
                , selectionArgs, null, null, null);
        int size = cursor.getCount();
        cursor.close();
        return size;
    }

    /**
     * Number of rows whose action is in the set, built with the same OR chain as getAllByActions.
     */
    public int countByActions(Set<TransferCategory> actions) {
        List<String> selectionArgsList = new ArrayList<>();
        String selection = "";
        for (TransferCategory action : actions) {
            selection += Column.Action.columnName + NOT + OR;
            selectionArgsList.add(action.name());
        }
        if (selection.length() >= OR_LENGTH) {
            selection = selection.substring(0, selection.length() - OR_LENGTH);
        }
        String[] selectionArgs = selectionArgsList.toArray(new String[] {});
        Cursor cursor = queryWithSort(TABLE_NAME, Column.getColumnNames(), selection
                , selectionArgs, null, null, null);
        int size = cursor.getCount();
        cursor.close();
        return size;
    }

    /**
     * Example with two actions: "(action = ? OR action = ?) AND status = ?" with the status
     * appended as the last argument.
     */
    public int countByActionsAndStatus(Set<TransferCategory> actions, SyncStatus status) {
        List<String> selectionArgsList = new ArrayList<>();
        String selection = "";
        for (TransferCategory action : actions) {
            selection += Column.Action.columnName + NOT + OR;
            selectionArgsList.add(action.name());
        }
        if (selection.length() >= OR_LENGTH) {
            selection = selection.substring(0, selection.length() - OR_LENGTH);
        }
        selection = "(" + selection + ") AND " + Column.Status.columnName + NOT;
        selectionArgsList.add(status.name());

        String[] selectionArgs = selectionArgsList.toArray(new String[] {});
        Cursor cursor = queryWithSort(TABLE_NAME, Column.getColumnNames(), selection
                , selectionArgs, null, null, null);
        int size = cursor.getCount();
        cursor.close();
        return size;
    }

    /**
     * Grouping by status returns each distinct status once, so the list holds one entry per status
     * found, in no set order.
     */
    public List<SyncStatus> getStatusesByActions(Set<TransferCategory> actions) {
        List<SyncStatus> syncStatuses = new ArrayList<>();
        List<String> selectionArgsList = new ArrayList<>();
        String selection = "";
        for (TransferCategory action : actions) {
            selection += Column.Action.columnName + NOT + OR;
            selectionArgsList.add(action.name());
        }
        if (selection.length() >= OR_LENGTH) {
            selection = selection.substring(0, selection.length() - OR_LENGTH);
        }
        String[] selectionArgs = selectionArgsList.toArray(new String[] {});
        Cursor cursor = queryWithSort(TABLE_NAME, new String[] { Column.Status.columnName }, selection
                , selectionArgs, Column.Status.columnName, null, null);

        if (cursor.moveToFirst()) {
            do {
                // valueOf throws for a stored name that is not a SyncStatus constant, and that
                // exception reaches the caller since nothing here catches it.
                SyncStatus syncStatus = SyncStatus.valueOf(cursor.getString(0));
                syncStatuses.add(syncStatus);
            }  while(cursor.moveToNext());
        }

        cursor.close();
        return syncStatuses;
    }

    /**
     * Same grouping as getStatusesByActions, giving each distinct failure cause once; an unknown
     * stored name makes valueOf throw to the caller.
     */
    public List<TransferError> getFailureCausesByActions(Set<TransferCategory> actions) {
        List<TransferError> transferErrors = new ArrayList<>();
        List<String> selectionArgsList = new ArrayList<>();
        String selection = "";
        for (TransferCategory action : actions) {
            selection += Column.Action.columnName + NOT + OR;
            selectionArgsList.add(action.name());
        }
        if (selection.length() >= OR_LENGTH) {
            selection = selection.substring(0, selection.length() - OR_LENGTH);
        }
        String[] selectionArgs = selectionArgsList.toArray(new String[] {});
        Cursor cursor = queryWithSort(TABLE_NAME, new String[] { Column.FailureCause.columnName }, selection
                , selectionArgs, Column.FailureCause.columnName, null, null);

        if (cursor.moveToFirst()) {
            do {
                TransferError failureCause = TransferError.valueOf(cursor.getString(0));
                transferErrors.add(failureCause);
            }  while(cursor.moveToNext());
        }

        cursor.close();
        return transferErrors;
    }

    /**
     * Sorting end dates descending puts the largest millisecond value first, so the first row
     * gives the latest end date.
     */
    public Date getLastEndDate(Set<TransferCategory> actions) {
        List<String> selectionArgsList = new ArrayList<>();
        String selection = "";
        for (TransferCategory action : actions) {
            selection += Column.Action.columnName + NOT + OR;
            selectionArgsList.add(action.name());
        }
        if (selection.length() >= OR_LENGTH) {
            selection = selection.substring(0, selection.length() - OR_LENGTH);
        }
        String[] selectionArgs = selectionArgsList.toArray(new String[] {});
        Cursor cursor = queryWithSort(TABLE_NAME, new String[] { Column.EndDate.columnName }, selection
                , selectionArgs, null, null, Column.EndDate.columnName + " DESC");

        // With no matching rows the result is the current time; rows reset to end date 0 sort
        // last, and if every row is 0 the result is the epoch.
        Date endDate = new Date();
        if (cursor.moveToFirst()) {
            endDate = new Date(cursor.getLong(0));
        }

        cursor.close();
        return endDate;
    }

    /**
     * Rewrites every column from the model for the row with the model's id and returns the number
     * of rows changed; the id column itself is never written.
     */
    public int updateFile(com.orange.fr.cloudorange.common.dao.FileTransferDao dao) {
        ContentValues contentValues = toContentValues(dao);
        return update(TABLE_NAME, contentValues, Column.Id.columnName + " = " + dao.getId(), null);
    }

    /**
     * Running resetWaitingByAction first matters: resetUnfinishedByAction turns rows into Waiting,
     * so the other order would match those rows again and count them twice in the returned sum.
     */
    public int resetByAction(TransferCategory action) {
        // Rows that are in Waiting are cleared first. The second update then resets unfinished rows.
        return resetWaitingByAction(action) + resetUnfinishedByAction(action);
    }

    /**
     * Update all table lines of the given action where status is not success
     */
    public int markFinished(TransferCategory action, SyncStatus status, TransferError failureCause, long thread) {
        // End date is stamped with the current time in milliseconds, the unit fromCursor and
        // getLastEndDate read back.
        ContentValues contentValues = new ContentValues();
        contentValues.put(Column.Status.columnName, status.name());
        contentValues.put(Column.EndDate.columnName, new Date().getTime());
        contentValues.put(Column.FailureCause.columnName, failureCause.name());
        contentValues.put(Column.ThreadId.columnName, thread);

        // Rows of the action already in Success keep their values; every other row gets the given
        // status, failure cause and thread id.
        return updateWithFlag(TABLE_NAME, contentValues, Column.Action.columnName + NOT
                + " AND " + Column.Status.columnName + " != ?"
                , new String[] {action.name(), SyncStatus.Success.name()}, true);
    }

    /**
     * Returns to Waiting every row of the action that is neither Waiting nor Success, clearing end
     * date, failure cause, extra status and thread id, and marks each as restarted so the ordering
     * in getAllByActionsAndStatusFiltered moves it behind rows never restarted.
     */
    private int resetUnfinishedByAction(TransferCategory action) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(Column.IsRestarted.columnName, true);
        contentValues.put(Column.EndDate.columnName, 0);
        contentValues.put(Column.FailureCause.columnName, TransferError.None.name());
        contentValues.put(Column.Status.columnName, SyncStatus.Waiting.name());
        contentValues.put(Column.ExtraStatus.columnName, UploadStatus.None.name());
        contentValues.put(Column.ThreadId.columnName, 0);

        return update(TABLE_NAME, contentValues, Column.Action.columnName + NOT
                + " AND " + Column.Status.columnName + " != ?" + " AND " + Column.Status.columnName + " != ?"
                , new String[] {action.name(), SyncStatus.Waiting.name(), SyncStatus.Success.name()});
    }

    /**
     * Clears the same fields as resetUnfinishedByAction on rows already in Waiting but leaves
     * their IsRestarted flag as it was; "==" is an equality test in SQLite.
     */
    private int resetWaitingByAction(TransferCategory action) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(Column.EndDate.columnName, 0);
        contentValues.put(Column.FailureCause.columnName, TransferError.None.name());
        contentValues.put(Column.Status.columnName, SyncStatus.Waiting.name());
        contentValues.put(Column.ExtraStatus.columnName, UploadStatus.None.name());
        contentValues.put(Column.ThreadId.columnName, 0);

        return update(TABLE_NAME, contentValues, Column.Action.columnName + NOT
                + " AND " + Column.Status.columnName + " == ?"
                , new String[] {action.name(), SyncStatus.Waiting.name()});
    }

    /**
     * The id is a long concatenated into the selection; returns the number of rows removed.
     */
    public int deleteById(long id) {
        return delete(TABLE_NAME, Column.Id.columnName + " = " + id, (String []) null);
    }

    /**
     * Passes no selection and no arguments, so no row filter is given.
     */
    public int deleteAll() {
        return delete(TABLE_NAME, (String) null, (String []) null);
    }

    /**
     * Removes every row of the action whatever its status.
     */
    public int deleteByAction(TransferCategory action) {
        return delete(TABLE_NAME, Column.Action.columnName + NOT, new String[] {action.name()});
    }

    /**
     * The id is left out, so updateFile cannot change it. Each enum getter except getFileType is
     * dereferenced without a null check, so those must be set before a write.
     */
    private ContentValues toContentValues(com.orange.fr.cloudorange.common.dao.FileTransferDao dao) {
        ContentValues contentValues = new ContentValues();

        contentValues.put(Column.Action.columnName, dao.getAction().name());
        contentValues.put(Column.Name.columnName, dao.getName());
        contentValues.put(Column.Uri.columnName, dao.getUri());
        contentValues.put(Column.RemoteFileId.columnName, dao.getFileId());
        contentValues.put(Column.Universe.columnName, dao.getUniverse().name());
        contentValues.put(Column.Destination.columnName, dao.getDestination());
        contentValues.put(Column.Status.columnName, dao.getStatus().name());
        contentValues.put(Column.ExtraStatus.columnName, dao.getStage().name());
        contentValues.put(Column.FailureCause.columnName, dao.getFailureCause().name());
        contentValues.put(Column.Size.columnName, dao.getSize());
        contentValues.put(Column.SizeToTransfer.columnName, dao.getSizeToTransfer());
        contentValues.put(Column.EndDate.columnName, dao.getEndDate().getTime());
        // With no file type the column is left out: an update keeps the stored value.
        if (dao.getFileType() != null) {
            contentValues.put(Column.MimeType.columnName, dao.getFileType().name());
        }
        contentValues.put(Column.ThumbUri.columnName, dao.getThumbUri());
        // The started flag is stored as 1 or 0 in the IsRestarted column, and fromCursor treats
        // only 1 as started.
        contentValues.put(Column.IsRestarted.columnName, dao.isStarted() ? 1 : 0);
        contentValues.put(Column.ThreadId.columnName, dao.getThreadId());
        contentValues.put(Column.AddDate.columnName, dao.getAddDate().getTime());
        // The Orientation column holds the retry count, read back with setRetryCount.
        contentValues.put(Column.Orientation.columnName, dao.getRetryCount());

        contentValues.put(Column.ChunkObjectKey.columnName, dao.getObjectKey());
        contentValues.put(Column.ChunkUploadId.columnName, dao.getUploadId());
        contentValues.put(Column.DownloadTemporaryPath.columnName, dao.getLocalPath());
        contentValues.put(Column.DownloadSource.columnName, dao.getSource().name());
        contentValues.put(Column.CHubId.columnName, dao.getRemotePath());

        return contentValues;
    }

    /**
     * Reads each value at its Column ordinal, which matches only for cursors projected with
     * Column.getColumnNames().
     */
    private com.orange.fr.cloudorange.common.dao.FileTransferDao fromCursor(Cursor cursor) {
        com.orange.fr.cloudorange.common.dao.FileTransferDao dao = new com.orange.fr.cloudorange.common.dao.FileTransferDao();
        dao.setId(cursor.getLong(Column.Id.ordinal()));
        // valueOf on the action, universe, status and failure cause throws when the stored name is
        // not a constant of its enum, and that exception escapes this method.
        dao.setAction(TransferCategory.valueOf(cursor.getString(Column.Action.ordinal())));
        dao.setName(cursor.getString(Column.Name.ordinal()));
        dao.setUri(cursor.getString(Column.Uri.ordinal()));
        dao.setFileId(cursor.getString(Column.RemoteFileId.ordinal()));
        dao.setUniverse(Universe.valueOf(cursor.getString(Column.Universe.ordinal())));
        dao.setDestination(cursor.getString(Column.Destination.ordinal()));
        dao.setStatus(SyncStatus.valueOf(cursor.getString(Column.Status.ordinal())));

        // An extra status that is null or not an UploadStatus name falls back to None instead of
        // failing the whole read.
        try {
            dao.setStage(UploadStatus.valueOf(cursor.getString(Column.ExtraStatus.ordinal())));
        } catch (Exception e) {
            dao.setStage(UploadStatus.None);
        }

        dao.setFailureCause(TransferError.valueOf(cursor.getString(Column.FailureCause.ordinal())));
        dao.setSize(cursor.getLong(Column.Size.ordinal()));
        dao.setSizeToTransfer(cursor.getLong(Column.SizeToTransfer.ordinal()));
        // Dates are stored as milliseconds since the epoch, so an end date reset to 0 reads back
        // as the epoch.
        dao.setEndDate(new Date(cursor.getLong(Column.EndDate.ordinal())));
        dao.setFileType(MediaType.fromName(cursor.getString(Column.MimeType.ordinal())));
        dao.setThumbUri(cursor.getString(Column.ThumbUri.ordinal()));
        // Only the value 1 counts as started; 0 or any other number reads as not started.
        dao.setStarted(cursor.getInt(Column.IsRestarted.ordinal()) == 1);
        dao.setThreadId(cursor.getLong(Column.ThreadId.ordinal()));
        dao.setAddDate(new Date(cursor.getLong(Column.AddDate.ordinal())));
        dao.setRetryCount(cursor.getInt(Column.Orientation.ordinal()));

        dao.setObjectKey(cursor.getString(Column.ChunkObjectKey.ordinal()));
        dao.setUploadId(cursor.getString(Column.ChunkUploadId.ordinal()));
        dao.setLocalPath(cursor.getString(Column.DownloadTemporaryPath.ordinal()));

        // An unknown or null source leaves the source as a freshly constructed FileTransferDao holds
        // it.
        try {
            dao.setSource(Backend.valueOf(cursor.getString(Column.DownloadSource.ordinal())));
        } catch (Exception e) {
            // Ignored
        }

        // The remote path is kept in the CHubId column, written from getRemotePath in
        // toContentValues.
        dao.setRemotePath(cursor.getString(Column.CHubId.ordinal()));

        return dao;
    }
}
