package com.orange.sync.fr.xms;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

public final class SmsIdReader {
    /**
     * Returns the _id of every message in the given box, oldest first. "outbox" reads the sent box
     * instead. An empty box gives an empty list.
     */
    public static ArrayList queryIds(ContentResolver contentResolver, String str) {
        Cursor query = contentResolver.query(Uri.parse(new StringBuilder("content://sms/").append(str.equals("outbox") ? "sent" : str).toString()), null, null, null, "date ASC");
        ArrayList arrayList = new ArrayList();
        if (query == null) {
            return arrayList;
        }
        try {
            if (query.moveToFirst()) {
                for (int i = 0; i < query.getCount(); i++) {
                    arrayList.add(Long.valueOf(query.getLong(query.getColumnIndexOrThrow("_id"))));
                    query.moveToNext();
                }
            }
        } finally {
            query.close();
        }
        return arrayList;
    }
}
