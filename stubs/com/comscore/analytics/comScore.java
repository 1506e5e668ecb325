// Stand-in for the comScore analytics agent (com.comscore.analytics.comScore; the served
// com.comscore:android-analytics 6.x has another API): it sends nothing and keeps the labels it was given, the
// transmission modes, the foreground state and each view/hidden event with the labels in force when it came.
package com.comscore.analytics;

import android.content.Context;

import com.comscore.utils.TransmissionMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class comScore {

    private static Context appContext;
    private static final Map<String, String> labels = new HashMap<String, String>();
    private static final List<Map<String, String>> events = new ArrayList<Map<String, String>>();
    private static TransmissionMode liveTransmission;
    private static TransmissionMode offlineTransmission;
    private static boolean foreground;

    private comScore() {
    }

    public static synchronized void setAppContext(Context context) {
        appContext = context;
    }

    /** A null value removes the label. */
    public static synchronized void setLabel(String name, String value) {
        if (value == null) {
            labels.remove(name);
        } else {
            labels.put(name, value);
        }
    }

    public static synchronized void allowLiveTransmission(TransmissionMode mode) {
        liveTransmission = mode;
    }

    public static synchronized void allowOfflineTransmission(TransmissionMode mode) {
        offlineTransmission = mode;
    }

    public static void view(HashMap<String, String> eventLabels) {
        record("view", eventLabels);
    }

    public static void hidden(HashMap<String, String> eventLabels) {
        record("hidden", eventLabels);
    }

    public static synchronized void onEnterForeground() {
        foreground = true;
    }

    public static synchronized void onExitForeground() {
        foreground = false;
    }

    private static synchronized void record(String type, Map<String, String> eventLabels) {
        Map<String, String> event = new HashMap<String, String>(labels);
        if (eventLabels != null) {
            event.putAll(eventLabels);
        }
        event.put("ns_type", type);
        events.add(event);
    }

    public static synchronized Context getAppContext() {
        return appContext;
    }

    public static synchronized Map<String, String> getLabels() {
        return new HashMap<String, String>(labels);
    }

    /** Each event recorded: the labels in force, the event's labels, and "ns_type" (view or hidden). */
    public static synchronized List<Map<String, String>> getEvents() {
        return new ArrayList<Map<String, String>>(events);
    }

    public static synchronized TransmissionMode getLiveTransmission() {
        return liveTransmission;
    }

    public static synchronized TransmissionMode getOfflineTransmission() {
        return offlineTransmission;
    }

    public static synchronized boolean isInForeground() {
        return foreground;
    }
}
