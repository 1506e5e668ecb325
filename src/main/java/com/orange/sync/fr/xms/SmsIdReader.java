/*
 * Lists the _id of each message in one device SMS content-provider folder, oldest first by date.
 */
package com.orange.sync.fr.xms;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

public final class SmsIdReader {
    public static ArrayList queryIds(ContentResolver contentResolver, String box) {
        Cursor cursor = contentResolver.query(Uri.parse(new StringBuilder("content://sms/").append(box.equals("outbox") ? "sent" : box).toString()), null, null, null, "date ASC");
        ArrayList ids = new ArrayList();
        // A null cursor yields an empty list rather than an exception.
        if (cursor == null) {
            return ids;
        }
        try {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    ids.add(Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("_id"))));
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }
        return ids;
    }
}
