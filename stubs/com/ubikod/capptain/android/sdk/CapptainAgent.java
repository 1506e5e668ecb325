// Stand-in for the Capptain analytics agent (com.ubikod.capptain.android.sdk, not served by Maven Central):
// it sends nothing and keeps what it was told (session events, the current activity, the enabled flag).
package com.ubikod.capptain.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class CapptainAgent {

    private static CapptainAgent instance;

    private boolean enabled = true;
    private String currentActivity;
    private final List<String> sessionEvents = new ArrayList<String>();

    private CapptainAgent() {
    }

    public static synchronized CapptainAgent getInstance(Context context) {
        if (instance == null) {
            instance = new CapptainAgent();
        }
        return instance;
    }

    /** A disabled agent records nothing. */
    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void sendSessionEvent(String name, Bundle extras) {
        if (enabled) {
            sessionEvents.add(extras == null ? name : name + " " + extras);
        }
    }

    public synchronized void startActivity(Activity activity, String name, Bundle extras) {
        if (enabled) {
            currentActivity = name;
        }
    }

    public synchronized void endActivity() {
        currentActivity = null;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    /** The activity name given to the last startActivity not yet ended, or null. */
    public synchronized String getCurrentActivity() {
        return currentActivity;
    }

    /** The session events recorded, each as "name extras". */
    public synchronized List<String> getSessionEvents() {
        return new ArrayList<String>(sessionEvents);
    }
}
