/*
 * Process and thread inspection helpers. The process name is read from the current pid's /proc
 * entry; the other checks build on that name, on the main looper or on the activity manager.
 */
package com.orange.fr.cloudorange.common.utilities;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.os.Looper;

import com.orange.fr.cloudorange.common.MyCo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class ProcessUtils {

    private final static AppLogger logger = AppLogger.forClass(ProcessUtils.class);

    /**
     * Reads /proc/<pid>/cmdline one byte at a time as ISO-8859-1, stopping at the first NUL (read
     * returns 0) or at end of file. Any failure is logged and yields an empty string, and the
     * reader is closed in finally either way.
     */
    public static String getProcessName(Context context) {
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(
                    new FileInputStream("/proc/" + android.os.Process.myPid() + "/cmdline"), "iso-8859-1"));
            int c;
            StringBuilder processName = new StringBuilder();
            while ((c = bufferedReader.read()) > 0) {
                processName.append((char) c);
            }
            return processName.toString();

        } catch (Throwable t) {
            logger.error("", "", t);
            return "";
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception e) {
                logger.error("", "", e);
            }
        }
    }

    /**
     * Android names secondary processes with a colon suffix, so a name without a colon is treated
     * as the main process. An empty name from a failed read has no colon either, so it also counts
     * as main.
     */
    public static boolean isMainProcess(Context context) {
        boolean isMainProcess = false;
        try {
            String processName = getProcessName(context);
            isMainProcess = !processName.contains(":");
        } catch (Exception e) {
            logger.error("", "", e);
        }
        return isMainProcess;
    }

    /**
     * A substring match, so any process name that merely contains pName also matches.
     */
    public static boolean isCurrentProcessNamed(Context context, String pName) {
        return getProcessName(context).contains(pName);
    }

    public static boolean isMainThread(){
        return Looper.getMainLooper().equals(Looper.myLooper());
    }

    public static boolean isServiceRunning(Class<? extends Service> serviceClass) {
        ActivityManager manager = (ActivityManager) MyCo.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Compares fully qualified class names against every running service the activity manager
        // reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(serviceClass.getName())) {
                return true;
            }
        }
        return false;
    }

}
