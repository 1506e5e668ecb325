package com.orange.sync.fr.proxy.sms;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;

import com.orange.sync.fr.xms.SmsCacheHelper;
import com.orange.sync.fr.xms.SmsIdRecord;

import java.util.ArrayList;
import java.util.Observer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Wrapper for SMS backup business logic.
 *
 */
public final class SmsBackupSync {

    // Maximum number of SMS per backup request
    private static final int SMS_SYNC_PAGE_SIZE = 30;


    /**
     * Synchronize device SMS collection with the server
     * 1) WebXMS Backup operation for device SMS collection of given folder:
     * 2) store pairs of <device_sms_id, server_sms_id> to CacheRecord table
     * <!> One WebXMS Backup operation might concern a maximum of 30 SMS,
     * thus multiple WebXMS Bockup operations might be executed.
     *
     * @param smsIds        IDs of SMS transferred from device cache for an unique Folder
     * @param c             Context used to pass to SmsBackupRequests
     * @param wassupCookie  Wassup cookie value
     * @param folder        SMS folder
     * @param backupFolder  Additional backup folder
     * @param progressObserver Observer to notify sync progress to app
     * @param totalProgress current progress for app
     * @return the number of SMS stored in the cache
     * @throws Exception
     */
    public static int syncSms(
            ArrayList smsIds, Context c,
            String wassupCookie, String folder, String backupFolder,
            Observer progressObserver, int totalProgress
    )
            throws Exception {
        int smsBackupTotalProgress = 0;
        int totalSmsSynced = 0;
        int backupTotalProgress = smsIds.size();
        SmsCacheHelper sqDbHelper = SmsCacheHelper.getInstance(c);
        // Pages are rounded up: 65 ids give ceil(65/30) = 3 requests. An empty list gives 0, so
        // nothing is sent and 0 is returned.
        double requestNb = Math.ceil(smsIds.size() / (double) SMS_SYNC_PAGE_SIZE);
        for (double backupStep = 1; backupStep <= requestNb; backupStep++) {
            HttpUriRequest backupRequest = SmsBackupRequests.buildBackupRequest(smsIds, c, folder, backupFolder, backupStep);
            HttpResponse response = new SmsHttpExecutor(backupRequest, wassupCookie).execute();
            // A null response or any non-200 status skips the page without an error. That page
            // writes no cache rows and updates no progress.
            boolean isSuccess = (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK);
            if (isSuccess) {
                ArrayList smsIdList = new ArrayList();
                SmsBackupRequests.parseBackupResponse(response, smsIdList);
                sqDbHelper.open();
                // Inserting SMSCache records
                for (int i = 0; i < smsIdList.size(); i++) {
                    SmsIdRecord smsIdRecord = (SmsIdRecord) smsIdList.get(i);
                    try {
                        ContentValues initialValues = new ContentValues();
                        initialValues.put("id_sms_phone", smsIdRecord.smsId);
                        initialValues.put("id_sms_webxms", smsIdRecord.webxmsId.toString());
                        initialValues.put("webxms_status", smsIdRecord.status);
                        initialValues.put("orange_account", smsIdRecord.account);
                        // Test if the row exists
                        if (SmsCacheHelper.findRecord(smsIdRecord.smsId, sqDbHelper.database) == null) {
                            sqDbHelper.database.insert("smsCacheList", null, initialValues);
                        } else {
                            String where;
                            where = "id_sms_phone= ? AND orange_account = ? ";
                            String[] whereArgs = {smsIdRecord.smsId.toString(), smsIdRecord.account};
                            sqDbHelper.database.update("smsCacheList", initialValues, where, whereArgs);
                        }
                        totalSmsSynced++;
                    } catch (Exception e) {
                        // Any failure while writing a row aborts the whole sync. Rows written
                        // before it stay in the table.
                        sqDbHelper.database.close();
                        throw new SQLException("Failed to insert SmsCache " + e.getMessage());
                    }
                }
                sqDbHelper.database.close();
                // Calculate sync progression
                // The total progress of backup is 50%
                if (backupStep == requestNb) {
                    // Last page
                    if (backupTotalProgress % SMS_SYNC_PAGE_SIZE != 0)
                        smsBackupTotalProgress += backupTotalProgress % SMS_SYNC_PAGE_SIZE;
                    else
                        smsBackupTotalProgress += SMS_SYNC_PAGE_SIZE;
                } else
                    smsBackupTotalProgress += SMS_SYNC_PAGE_SIZE;

                // Backup covers half of the overall progress, on top of totalProgress. With 65
                // ids, after page 2 this is 60*50/65 = 46 plus totalProgress.
                progressObserver.update(null, (smsBackupTotalProgress * 50 / backupTotalProgress) + totalProgress);
            }
        }
        // Counts rows written, not ids requested; failed pages and omitted entries are not
        // counted.
        return totalSmsSynced;
    }
}
