package com.orange.fr.cloudorange.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Debug;
import android.os.Environment;

import com.orange.fr.cloudorange.common.activities.RestartActivity;
import com.orange.fr.cloudorange.common.activities.SplashscreenActivity;
import com.orange.fr.cloudorange.common.model.BuildEnvironment;
import com.orange.fr.cloudorange.common.model.ErrorType;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.DebugUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Service handling exceptions to restart the application.
 *
 */
class RestartExceptionHandler implements Thread.UncaughtExceptionHandler {

    /** Application. */
    final MyCo app;

    /**
     * Constructor.
     *
     * @param co Application.
     */
    RestartExceptionHandler(final MyCo co) {
        app = co;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable throwable) {

        // Default type of error
        ErrorType errorType = ErrorType.Unknown;

        // Logger information
        MyCo.logger.error("onCreate", "An uncaught exception is occurred => Stop restart application", throwable);

        // Check if we are in debug mode
        if (DebugUtils.getDebugMode() == BuildEnvironment.Debug) {

            // we are in debug mode and it is an OutOfMemoryError ?
            if (DebugUtils.isDebugBuild() || DebugUtils.isOutOfMemoryError(throwable)) {

                // Write the error type
                errorType = ErrorType.OutOfMemory;

                // Dump memory to a file
                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_H_m_s");
                final String filePath = Environment.getExternalStorageDirectory() + "/dump_" + dateFormat.format(new Date()) + ".hprof";

                MyCo.logger.error("onCreate", "OutOfMemory & debug => write memory in " + filePath);
                try {
                    Debug.dumpHprofData(filePath);
                } catch (final IOException exception) {
                    MyCo.logger.error("", "", exception);

                    // DEBUG : Write the current error into the monkeyCrash.txt
                    if (DebugUtils.isDebugBuild()) {
                        final SimpleDateFormat logDateFormat = new SimpleDateFormat("dd/MM/yyyy H:m:s");
                        CloudUtils.appendToFile(Environment.getExternalStorageDirectory() + "/" + "monkeyCrash.txt",
                                "[" + logDateFormat.format(new Date()) + "] " + "Unable to write hprof file", exception);
                    }
                }
            }
        }

        // Define a variable to know if splash screen was launched
        final PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();
        editor.putBoolean(PreferenceKey.SplashscreenWasLaunched, false);
        editor.commit();

        final Intent intent;
        // DEBUG: If we are in MonkeyTest, we would like restart directly in the splashscreen and write the crash into a file
        if (DebugUtils.isDebugBuild()) {

            // Add error into the crash file
            final SimpleDateFormat logDateFormat = new SimpleDateFormat("dd/MM/yyyy H:m:s");
            CloudUtils.appendToFile(Environment.getExternalStorageDirectory() + "/" + "monkeyCrash.txt",
                    "[" + logDateFormat.format(new Date()) + "] " + "MonkeyTest crash", throwable);

            // Create intent to redirect to splashscreen activity
            intent = new Intent(this.app.getBaseContext(), SplashscreenActivity.class);
        } else {

            // Create restart intent
            intent = new Intent(this.app.getBaseContext(), RestartActivity.class);

            // Information about the crash
            intent.putExtra("crashError", errorType.name());
            intent.putExtra("throwable", throwable);
        }

        // Start our own activity immediately after the current one exits by using the AlarmManager
        final int pendingId = 0;
        final int pendingIntentFlags = 0;
        final PendingIntent pendingIntent = PendingIntent.getActivity(this.app.getBaseContext(), pendingId, intent, pendingIntentFlags);
        final AlarmManager mgr = (AlarmManager) this.app.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000L, pendingIntent);
        System.exit(2);
    }
}
