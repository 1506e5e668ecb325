/*
 * Saves transfer status snapshots in the fileTransfertStatus table, one row per action name.
 * Updates match on the action, inserts add a row, and clearTransfertStatus empties the table.
 * toContentValues stores the enums by name() and the end date as epoch milliseconds from
 * Date.getTime().
 */
package com.orange.fr.cloudorange.common.database;

import android.content.ContentValues;

import com.orange.fr.cloudorange.common.dao.FileTransferStatusDao;

@SuppressWarnings("nls")
public class FileTransfertStatusDao extends ContentDao {

    private static String[] transfertStatusColumns = new String[] {
            // FileTransfertStatus Action 
            "fileTransfertStatus_action",
            // FileTransfertStatus State 
            "fileTransfertStatus_state",
            // FileTransfertStatus endDate
            "fileTransfertStatus_end_date", 
            // FileTransfertStatus Item Position
            "fileTransfertStatus_item_position",
            // FileTransfertStatus Item Count
            "fileTransfertStatus_item_count", 
            // FileTransfertStatus Failure Cause
            "fileTransfertStatus_failure_cause" 
    };
    
    public void insertTransfertStatus(FileTransferStatusDao status) {
        // The row id returned by insert is discarded, so a failed insert goes unreported.
        this.insert("fileTransfertStatus", null, toContentValues(status));
    }
    
    public int updateTransfertStatus(FileTransferStatusDao status) {
        // Returns 0 when no row exists for this action; nothing is inserted in that case.
        return this.update("fileTransfertStatus", toContentValues(status), "fileTransfertStatus_action = ?", new String[] { status.getAction().name() });
    }
    
    public int clearTransfertStatus() {
        return this.delete("fileTransfertStatus", null, null);
    }
    
    public ContentValues toContentValues(FileTransferStatusDao status) {
        ContentValues statusContentValues = new ContentValues();
        statusContentValues.put("fileTransfertStatus_action", status.getAction().name());
        statusContentValues.put("fileTransfertStatus_state", status.getState().name());
        // A null end date, action, state or failure cause makes this conversion throw
        // NullPointerException.
        statusContentValues.put("fileTransfertStatus_end_date", status.getEndDate().getTime());
        statusContentValues.put("fileTransfertStatus_item_position", status.getPosition());
        statusContentValues.put("fileTransfertStatus_item_count", status.getTotal());
        statusContentValues.put("fileTransfertStatus_failure_cause", status.getFailureCause().name());
        return statusContentValues;
    }
    
}
