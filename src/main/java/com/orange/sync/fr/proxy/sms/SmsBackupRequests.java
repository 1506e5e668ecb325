package com.orange.sync.fr.proxy.sms;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.orange.sync.fr.conf.SyncConfig;
import com.orange.sync.fr.extra.DeviceInfo;
import com.orange.sync.fr.xms.IsoDateFormatter;
import com.orange.sync.fr.xms.SmsIdRecord;
import com.orange.sync.fr.xms.SmsRecord;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wrapper for SMS backup queries.
 *
 */
public final class SmsBackupRequests {

    // Maximum number of SMS per page
    private static final int SMS_SYNC_PAGE_SIZE = 30;


    /**
     * Create a part of final request.
     *
     * Retrieve SMS contents from device content provider using Uri
     * Build {xmsOperations} from SMS contents and the device line number.
     *
     * @param smsIds the list of SMS id to be requested
     * @param offsetPage given page
     * @param folder sender inbox
     * @param c the context
     * @return the xmsOperations JSON
     */
    private static String buildXmsOperations(ArrayList smsIds, double offsetPage, String folder, Context c) {
        // The page window is 1-based and inclusive: page 2 covers indexes 30 to 59.
        int positionStart = (int) (SMS_SYNC_PAGE_SIZE * (offsetPage - 1));
        int positionEnd = (int) (SMS_SYNC_PAGE_SIZE * offsetPage - 1);
        DeviceInfo deviceInfo = new DeviceInfo(c);
        // All necessary information of a SMS: content, date received, smsId, read and sender
        ArrayList smsList = new ArrayList();
        int arrayOffset;
        // Gives the number of ids on this page: a full 30, or the remainder on the last page. 65
        // ids give 30, 30, then 5; 60 ids give 30 and 30.
        int idsOnPage = (int) ((smsIds.size() - SMS_SYNC_PAGE_SIZE * offsetPage) >= 0 ? SMS_SYNC_PAGE_SIZE : smsIds.size() % SMS_SYNC_PAGE_SIZE);
        String[] selectionArgs = new String[idsOnPage];
        arrayOffset = 0;
        // Stops at the end of smsIds, so exactly idsOnPage entries of selectionArgs are filled.
        for (int i = positionStart; i <= positionEnd; i++) {
            if (i < smsIds.size()) {
                selectionArgs[arrayOffset] = ((Long) smsIds.get(i)).toString();
                arrayOffset++;
            } else break;
        }

        // One placeholder per id keeps the ids out of the SQL text. The outbox folder is read from
        // the provider's "sent" URI.
        Cursor cursor;
        // Using parameter "IN" of function "query" to make an unique SQL query
        cursor = c.getContentResolver().query(
                Uri.parse("content://sms/" + (folder.equals("outbox") ? "sent" : folder)),
                null,
                "_id IN ("
                        + TextUtils.join(",", Collections.nCopies(selectionArgs.length, "?"))
                        + ")",
                selectionArgs,
                "_id ASC"
        );


        // A null cursor leaves smsList empty, and the request then carries an empty xmsHeader
        // array.
        if (cursor != null) {
            // Read data one by one
            while (cursor.moveToNext()) {
                SmsRecord smsRecord = new SmsRecord();
                smsRecord.content = cursor.getString(cursor.getColumnIndexOrThrow("body"));
                smsRecord.receivedAt = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
                // The id is sent as clientRef and parsed back as the phone id for the cache.
                smsRecord.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                smsRecord.read = cursor.getLong(cursor.getColumnIndexOrThrow("read"));
                smsRecord.sender = cursor.getString(cursor.getColumnIndexOrThrow("address"));
                smsList.add(smsRecord);
            }

            //We need to close cursor
            cursor.close();
        }

        // ####################### Creating JSON Object #######################
        // Fill one SMS event per loop
        String requestJSON = "{\"xmsHeaders\":{\"xmsHeader\":[";
        for (int i = 0; i < smsList.size(); i++) {
            SmsRecord smsRecord = (SmsRecord) smsList.get(i);
            // Common parameters
            requestJSON = requestJSON + "{"
                    + "\"xmsId\": \"\","
                    + "\"clientRef\": \"" + smsRecord.id + "\","
                    + "\"type\": \"sms\","
                    + "\"date\": \"" + IsoDateFormatter.formatDate(smsRecord.receivedAt) + "\",";
            // Add sender & recipient
            // If the folder is the inbox
            if (folder.equals("inbox")) {
                // Inbox messages were received, so the other party is the sender and the device
                // line is the recipient; other folders swap them. A null line number is written as
                // the text null.
                requestJSON = requestJSON + "\"sender\": {\"contact\": \"" + smsRecord.sender + "\"},"
                        + "\"recipient\": {\"contact\": \"" + deviceInfo.telephonyManager.getLine1Number() + "\"},";
            }
            // Any other folder
            else {
                requestJSON = requestJSON + "\"sender\": {\"contact\": \"" + deviceInfo.telephonyManager.getLine1Number() + "\"},"
                        + "\"recipient\": {\"contact\": \"" + smsRecord.sender + "\"},";
            }
            // Encode SMS Text, then add a part of SMS content
            String encodedText = Base64.encodeToString(smsRecord.content.getBytes(), Base64.NO_WRAP);
            // encodedText is Base64 with NO_WRAP, so it adds no line breaks or quotes inside the
            // JSON string.
            requestJSON = requestJSON
                    + "\"content\": {\"text\": \"" + encodedText + "\"},"
                    + "\"read\" : \"" + (smsRecord.read != 0 ? "true" : "false") + "\","
                    + "\"operation\": \"new\","
                    + "\"folder\": \"" + folder + "\""
                    + "}";
            // after each SMS we add a comma except the last SMS
            if (i != (smsList.size() - 1)) {
                requestJSON = requestJSON + ",";
            }
        }
        // JSON - Close tags
        requestJSON = requestJSON + "]}}";
        // Only the xmsHeaders object is returned here; buildBackupRequest sends it as the
        // xmsOperations form field.
        return requestJSON;
    }


    /**
     * Create request for WebXMS Backup operation.
     *
     * @param smsIds the list of SMS id to be requetsed
     * @param c the context
     * @param folder sender inbox
     * @param backupFolder additional backup folder
     * @param offsetPage page number, starting at 1
     * @return the built request
     */
    public static HttpUriRequest buildBackupRequest(
            ArrayList smsIds, Context c,
            String folder, String backupFolder, double offsetPage) {
        ArrayList mHttpRequests = new ArrayList();

        HttpPost xmsBackupRequest = new HttpPost(SyncConfig.baseUrl + "/webxms/M/Xms/Service/api.php?setXmsListBackup");
        // JSON Building of {xmsOperations} part
        String requestJSON;
        // Making POST with HTTP protocol
        // Add parameters of HTTP request
        List params = new ArrayList(6);
        params.add(new BasicNameValuePair("method", "setXmsListBackup"));
        // JSON format for the request
        params.add(new BasicNameValuePair("format", "json"));
        // Static service ID
        params.add(new BasicNameValuePair("serviceId", "200"));
        params.add(new BasicNameValuePair("userType", ""));
        params.add(new BasicNameValuePair("wassupId", "cookie"));
        //Add Backup folder for original folder
        params.add(new BasicNameValuePair("folderBackup", backupFolder));
        // Each call queries the content provider again, but only for this page's ids.
        requestJSON = buildXmsOperations(smsIds, offsetPage, folder, c);
        params.add(new BasicNameValuePair("xmsOperations", requestJSON));
        HttpEntity entity;
        try {
            // The form body is URL-encoded as UTF-8. If that encoding is rejected, the request is
            // returned without a body.
            entity = new UrlEncodedFormEntity(params, "UTF-8");
            xmsBackupRequest.addHeader(entity.getContentType());
            xmsBackupRequest.setEntity(entity);
            mHttpRequests.add(xmsBackupRequest);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return xmsBackupRequest;
    }


    /**
     * Parse response of WebXMS Backup operation.
     * Export ID correspondance between local SMS and remote ones.
     *
     * @param response the HTTP response to process
     * @param smsList the list of SMS to be filled with good correspondance
     * @throws Exception
     */
    public static void parseBackupResponse(HttpResponse response, ArrayList smsList) throws Exception {
        // Starts as a backend error, so a parse failure before any specific code is seen is
        // reported as WEBXMS_BACKEND_ERROR.
        String exceptionType = "WEBXMS_BACKEND_ERROR";

        try {
            // The entity is read fully into a string, then released.
            String responseJSON = EntityUtils.toString(response.getEntity()).trim();
            response.getEntity().consumeContent();
            JSONObject json = new JSONObject(responseJSON);

            // METHODS JSON
            JSONObject jsonMethods = json.optJSONObject("methods");
            // A missing methods, method or response object throws a NullPointerException. The
            // catch below turns it into the current exceptionType.
            JSONObject jsonMethod = jsonMethods.optJSONObject("method");
            JSONObject jsonStatus = jsonMethod.optJSONObject("status");
            // Method status 100 or 101 means the headers are read. Status 400 is an authentication
            // error; anything else, including no status, is a backend error.
            if ((null != jsonStatus) && (jsonStatus.getString("code").equals("100") || jsonStatus.getString("code").equals("101"))) {
                // Read response
                JSONObject jsonXmsResponse = jsonMethod.optJSONObject("response");
                JSONArray jsonXmsHeaders = jsonXmsResponse.optJSONObject("xmsHeaders").optJSONArray("xmsHeader");

                if (jsonXmsHeaders != null)
                    // Creating the list of sms with the results
                    for (int index = 0; index < jsonXmsHeaders.length(); index++) {
                        JSONObject headersJSON = jsonXmsHeaders.optJSONObject(index);
                        // Per-message status 1 or 12 yields an id mapping, and 30 or "false" stops
                        // parsing with an over-quota error. Other codes are skipped.
                        if (headersJSON != null && (headersJSON.optJSONObject("status").getString("code").equals("1")
                                || headersJSON.optJSONObject("status").getString("code").equals("12"))) {
                            // A non-numeric clientRef or xmsId fails the whole parse with the
                            // current exceptionType. The status is always 0 and the account is
                            // SyncConfig.accountName.
                            SmsIdRecord smsIdRecord = new SmsIdRecord(
                                    Long.parseLong(headersJSON.getString("clientRef")),
                                    Long.parseLong(headersJSON.getString("xmsId")),
                                    0l,
                                    SyncConfig.accountName
                            );
                            smsList.add(smsIdRecord);
                        } else if (headersJSON != null && headersJSON.optJSONObject("status").getString("code").equals("30")) {
                            exceptionType = "WEBXMS_OVERQUOTA_ERROR";
                            throw new Exception();
                        } else if (null != headersJSON && headersJSON.optJSONObject("status").getString("code").equals("false")) {
                            exceptionType = "WEBXMS_OVERQUOTA_ERROR";
                            throw new Exception();
                        }
                    }
            } else if (null != jsonStatus && jsonStatus.getString("code").equals("400")) {
                exceptionType = "WEBXMS_AUTHENTICATION_ERROR";
                throw new Exception();
            } else {
                exceptionType = "WEBXMS_BACKEND_ERROR";
                throw new Exception();
            }
        } catch (Exception e) {
            // Every failure is rethrown as a plain Exception whose message is only the error type.
            // The cause and the original message are dropped.
            throw new Exception(exceptionType);
        }

    }

}
