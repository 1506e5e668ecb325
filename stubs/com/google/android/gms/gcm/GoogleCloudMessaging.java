// Stand-in for Google Cloud Messaging (com.google.android.gms:play-services-gcm, not served by Maven Central):
// registration reaches no server; it records the sender ids and answers a registration id of its own for the
// package and senders. Received intents give their "message_type" extra, a plain message when there is none.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging instance;

    private final Context context;
    private final List<String> senderIds = new ArrayList<String>();

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized String register(String... senders) throws IOException {
        if (senders == null || senders.length == 0 || senders[0] == null) {
            throw new IOException("INVALID_SENDER");
        }
        senderIds.addAll(Arrays.asList(senders));
        String key = context.getPackageName() + ":" + String.join(",", senders);
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /** The sender ids registered so far. */
    public synchronized List<String> getSenderIds() {
        return new ArrayList<String>(senderIds);
    }
}
