package com.orange.fr.cloudorange.common.services.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * WakefulBroadcastReceiver that receives GCM messages and delivers them to
 * {@link SyncGcmIntentService}, holding a wake lock while the service works.
 */
public class GcmBroadcastReceiver
        extends WakefulBroadcastReceiver {

    /**
     * Called when a message is received.
     *
     * @param context Context of this broadcast receiver.
     * @param intent  Intent that was received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Points the received intent at SyncGcmIntentService in this package. startWakefulService
        // holds a wake lock until the service calls completeWakefulIntent with this same intent.
        startWakefulService(context,
                (intent.setComponent(new ComponentName(context.getPackageName(),
                        SyncGcmIntentService.class.getName()))));
        setResultCode(Activity.RESULT_OK);
    }
}
