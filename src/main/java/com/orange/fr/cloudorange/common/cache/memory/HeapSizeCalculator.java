package com.orange.fr.cloudorange.common.cache.memory;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Heap budget of the application on this device, used to size the memory caches and the thumbnails.
 */
public class HeapSizeCalculator {

    /**
     * Returns the memory class of the device, in megabytes: the heap each application may use.
     */
    public static int getHeapSize(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.getMemoryClass();
    }
}
