/*
 * Base class for the app's messenger-bound services. onCreate registers with AppGardenAgent under
 * the subclass's process name and wraps the subclass's handler in a Messenger, whose binder onBind
 * hands to clients. onDestroy clears the messenger and exits the process, so a subclass must
 * release its state before calling super.onDestroy.
 */
package com.orange.fr.cloudorange.common.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import net.alremex.appgarden.sdk.AppGardenAgent;

public abstract class BaseService<E extends Handler> extends Service {
    // loggers
    private static final AppLogger logger = AppLogger.forClass(BaseService.class);

    // messenger allowing the service to handle messages sent from their activities
    protected Messenger messenger = null;


    public abstract String getProcessName();

    /**
     * Called once in onCreate; the returned handler receives every message that clients send
     * through the binder.
     */
    public abstract E createHandler();

    /**
     * When binding to the service, we return an interface to our messenger for sending
     * messages to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        logger.debug("onBind", "[BaseService] Service " + getProcessName() + " was bounded");
        // Before onCreate has built the messenger, a bind gets no binder.
        return messenger != null ? messenger.getBinder() : null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky by default; the audio and cache updater services override this with
        // START_NOT_STICKY.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // A registration failure is only logged, so the service still starts.
            AppGardenAgent.registerService(this, getString(R.string.appGardenKey), getProcessName());
        } catch (Exception e) {
            logger.error("onCreate", "Unable to activate AppGarden", e);
        }

        logger.debug("onCreate", "[BaseService] Service " + getProcessName() + " was created");

        // create the message handler which handles messages from activities.
        messenger = new Messenger(createHandler());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.debug("onDestroy", "[BaseService] Service " + getProcessName() + " was destroyed");

        messenger = null;

        // Ends the whole process once cleanup is done, so nothing held in it outlives the service.
        System.exit(0);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logger.debug("onUnbind", "[BaseService] Service " + getProcessName() + " was unbinded");
        return super.onUnbind(intent);
    }
}
