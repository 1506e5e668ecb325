// Stand-in for the AppsFlyer install tracking library (com.appsflyer.AppsFlyerLib; the served
// com.appsflyer:af-android-sdk 4.x+ has no static setAppsFlyerKey/sendTracking): it sends nothing and keeps the
// key and the trackings it was asked to send.
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class AppsFlyerLib {

    private static String appsFlyerKey;
    private static final List<String> trackings = new ArrayList<String>();

    private AppsFlyerLib() {
    }

    public static synchronized void setAppsFlyerKey(String key) {
        appsFlyerKey = key;
    }

    /** Records one tracking of the context's package under the current key; none without a key. */
    public static synchronized void sendTracking(Context context) {
        if (appsFlyerKey != null) {
            trackings.add(appsFlyerKey + " " + context.getPackageName());
        }
    }

    public static synchronized String getAppsFlyerKey() {
        return appsFlyerKey;
    }

    /** The trackings recorded, each as "key package". */
    public static synchronized List<String> getTrackings() {
        return new ArrayList<String>(trackings);
    }
}
