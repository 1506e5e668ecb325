/*
 * Classifies the running device from the app context's resource configuration, which is fetched
 * anew on every call instead of being cached. The smallest-width checks and the screen-layout size
 * bucket are independent tests, so they can disagree. getDeviceInfo gathers all of them, with the
 * pixel metrics, into one readable report.
 */
package com.orange.fr.cloudorange.common.utilities;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.orange.fr.cloudorange.common.MyCo;

/**
 * Device class from the screen configuration: below 600dp of smallest width a smartphone, from
 * 600dp a large device (tablet), from 720dp a 10-inch tablet.
 */
public class DeviceInfo {

    private static Configuration getConfiguration() {
        return MyCo.getAppContext().getResources().getConfiguration();
    }

    public static boolean isSmartphone() {
        return getConfiguration().smallestScreenWidthDp < 600;
    }

    public static boolean isLargeDevice() {
        // Exact complement of isSmartphone: a 600dp device is large but not a 10-inch tablet, and
        // a 720dp device is both.
        return !isSmartphone();
    }

    public static boolean isTablet10() {
        return getConfiguration().smallestScreenWidthDp >= 720;
    }

    public static boolean isLargeScreen() {
        // The mask keeps only the size bits, and Android orders the size constants small, normal,
        // large, xlarge, so the >= test accepts both large and xlarge.
        return (getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getDeviceInfo() {
        Configuration configuration = getConfiguration();
        DisplayMetrics metrics = MyCo.getAppContext().getResources().getDisplayMetrics();
        return " - Size : " + metrics.widthPixels + "x" + metrics.heightPixels + " px, density " + metrics.densityDpi + " dpi\n"
                + " - Smallest width : " + configuration.smallestScreenWidthDp + " dp\n"
                + " - Smartphone : " + isSmartphone() + ", large screen : " + isLargeScreen() + ", 10-inch tablet : " + isTablet10();
    }
}
