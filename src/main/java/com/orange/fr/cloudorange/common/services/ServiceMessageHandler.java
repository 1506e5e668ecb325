/*
 * Base handler that intercepts code 101 for every service to switch logging into a file, and
 * passes all other codes to the subclass's handleServiceMessage. handleMessage is final, so
 * subclasses cannot bypass that split.
 */
package com.orange.fr.cloudorange.common.services;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.DebugUtils;

public abstract class ServiceMessageHandler extends Handler {

    //Loggers
    private static final AppLogger logger = AppLogger.forClass(ServiceMessageHandler.class);


    public ServiceMessageHandler() {
        super();
    }

    public ServiceMessageHandler(Looper loop) {
        super(loop);
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 101:
                // The logged value is the state before the switch is applied.
                logger.info("handleMessage", "Log into file activation = " +  DebugUtils.isLogIntoFileActive());
                DebugUtils.activateLogIntoFile((Boolean) msg.getData().getSerializable("logIntoFile"));
                break;
            default:
                handleServiceMessage(msg);
                break;
        }
    }

    protected abstract void handleServiceMessage(Message msg);
}
