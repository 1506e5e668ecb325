/*
 * Handles each incoming cloud message passed on by the wakeful receiver. When it is a regular data
 * message, it turns the "sync" extra into a set of sync scopes. It starts a synchronization only
 * if the message's "accountid" matches the login stored in preferences. Messages run one at a time
 * on the IntentService worker thread, and the wake lock taken by the receiver is released at the
 * end of each handled intent.
 */
package com.orange.fr.cloudorange.common.services.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.services.manager.SyncServiceManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.DebugUtils;

import java.util.HashSet;
import java.util.Set;

import net.alremex.appgarden.sdk.AppGardenAgent;

/**
 * IntentService responsible for handling GCM messages.
 */
public class SyncGcmIntentService extends IntentService {

    private AppLogger log = AppLogger.forClass(SyncGcmIntentService.class);

    /**
     * The name passed to the superclass names the worker thread that runs onHandleIntent.
     */
    public SyncGcmIntentService() {
        super("SyncGcmIntentService");
    }

    @Override
    public void onCreate() {
        log.trace("onCreate", "service created");

        // Registration with the agent library happens only when the debug flag allows it, and
        // before the superclass sets up the service.
        if (DebugUtils.isAppGardenActivated()) {
            AppGardenAgent.registerService(this, getString(R.string.appGardenKey), "SyncGcmIntentService");
        }

        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent received
        // by the BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        log.trace("onHandleIntent", "messageType:" + messageType + " extras:" + extras);

        if (!extras.isEmpty()) {
            log.trace("onHandleIntent", "extras not empty");
            // Only regular GCM messages are handled
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                log.trace("onHandleIntent", "MESSAGE_TYPE_MESSAGE");

                // Starts empty and stays empty when "sync" is missing or holds an unrecognised
                // value, which blocks the synchronization below.
                Set<SyncScope> syncType = new HashSet<SyncScope>();
                String loggedUser = PreferencesManager.getInstance().getString(PreferenceKey.UserLogin, null);
                String userTargeted = null;

                if (extras.containsKey("accountid")) {
                    userTargeted = extras.getString("accountid");
                }
                log.trace("onHandleIntent", "userTargeted:" + userTargeted);

                if (extras.containsKey("sync")) {
                    String syncTypeValue = extras.getString("sync");

                    log.trace("onHandleIntent", "syncTypeValue:" + syncTypeValue);

                    // Each value is matched exactly after trimming: ["AB","AGENDA"] gives Calendar
                    // and Contact, ["AGENDA"] gives Calendar and ["AB"] gives Contact; any other
                    // text, including the same items in another order or with inner spaces, adds
                    // nothing.
                    if (syncTypeValue.trim().equals("[\"AB\",\"AGENDA\"]")) {
                        syncType.add(SyncScope.Calendar);
                        syncType.add(SyncScope.Contact);
                    } else if (syncTypeValue.trim().equals("[\"AGENDA\"]")) {
                        syncType.add(SyncScope.Calendar);
                    } else if (syncTypeValue.trim().equals("[\"AB\"]")) {
                        syncType.add(SyncScope.Contact);
                    }
                }
                log.trace("onHandleIntent", "syncType:" + syncType);


                // Both conditions must hold: sync=["AB"] with accountid equal to the stored login
                // starts a Contact sync, while a missing accountid or no stored login (null) skips
                // it.
                if (syncType.size() > 0 && (userTargeted != null && userTargeted.equals(loggedUser))) {
                    log.trace("onHandleIntent", "startSynchro");
                    SyncServiceManager.getInstance().startSynchro(syncType, true);
                }
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
