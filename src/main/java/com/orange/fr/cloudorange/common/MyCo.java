package com.orange.fr.cloudorange.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDexApplication;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.cache.memory.HeapSizeCalculator;
import com.orange.fr.cloudorange.common.model.BuildEnvironment;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.services.manager.AudioServiceManager;
import com.orange.fr.cloudorange.common.services.manager.FileTransferServiceManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.DebugUtils;
import com.orange.fr.cloudorange.common.utilities.ProcessUtils;
import com.orange.fr.cloudorange.ext.imagedecoder.ThumbnailImageDecoder;
import com.ubikod.capptain.android.sdk.CapptainAgentUtils;

/**
 * The application context which permit to access to global variables and initialize the application.
 * This context is used for all the application, in background or not.
 *
 */
public class MyCo extends MultiDexApplication {

    /** Trace logger */
    static final AppLogger logger = AppLogger.forClass(MyCo.class);

    /** Debug mode flag */
    public static boolean debugMode;

    /** Is enable the application exception handler */
    protected static boolean exceptionHandlerEnabled = false;

    /** Application context */
    static Context appContext;

    /**
     * Maximum duration (in millis) to wait before automatic stopping of the Application when on background
     */
    public static long backgroundTimeoutMillis;

    /** Name of process */
    public static String processName;

    /** The maximum memory for the cache (in Byte)*/
    public static int memoryCacheSizeBytes;

    /** Configuration for universal image loader */
    private static ImageLoaderConfiguration imageLoaderConfig;

    private static boolean initialized = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        appContext = this.getApplicationContext();

        if ("prod".equals("prod")) {
            DebugUtils.activateLogIntoFile(false);
        } else {
            DebugUtils.activateLogIntoFile(PreferencesManager.getInstance().getBoolean(PreferenceKey.DebugLogIntoFile, true));
        }

        // Get Process name
        processName = ProcessUtils.getProcessName(MyCo.appContext);

        // Depending on the heap size of the current device, get an adequate memory cache size (/5 will be used by ImageLoader)
        memoryCacheSizeBytes = HeapSizeCalculator.getHeapSize(getAppContext()) * 1024 * 1024;

        imageLoaderConfig = new ImageLoaderConfiguration.Builder(appContext)
            .tasksProcessingOrder(QueueProcessingType.LIFO)
            .threadPoolSize(10)
            .threadPriority(Thread.MAX_PRIORITY)
            .memoryCache(new LruMemoryCache(memoryCacheSizeBytes/5)) // ImageLoader uses 1/5 of the memory cache size
                    .imageDecoder(new ThumbnailImageDecoder())
            .build();
        ImageLoader.getInstance().init(imageLoaderConfig);

        // !!!! WARNING : do nothing in Capptain process!!!
        if (!CapptainAgentUtils.isInDedicatedCapptainProcess(this)) {
            // Register the Wifi receiver
            WifiReceiverRegistrar wifiReceiverRegistrar = new WifiReceiverRegistrar(this);
            wifiReceiverRegistrar.start();

            // Run only in main process
            if (ProcessUtils.isMainProcess(getAppContext())) {

                // Migrate preference file
                try {
                    PreferencesManager.getInstance().migrate();
                } catch (Exception e) {
                    logger.error("onCreate", "Error when migrate sharedPreferences", e);
                }

                // DEBUG : Display current environment
                DebugUtils.showDebugToast("Current environment : " + DebugUtils.getApiEnvironment(), Toast.LENGTH_SHORT, BuildEnvironment.Debug);
            }

            // Print separator in the logs file
            logger.info("onCreate", "***************************************************************************");
            logger.info("onCreate", "************ Starting process '" + ProcessUtils.getProcessName(getApplicationContext()) + "' ************");
            logger.info("onCreate", "***************************************************************************");

            // DEBUG : Display toast
            DebugUtils.showDebugToast("Starting process '" + ProcessUtils.getProcessName(getApplicationContext()) + "'",
                    Toast.LENGTH_SHORT, BuildEnvironment.Debug);

            // Get the maximum background timeout
            try {

                // Load from settings the maximum background timeout
                MyCo.backgroundTimeoutMillis = Long.valueOf(MyCo.appContext.getResources().getString(R.string.timeoutMaximunInBackgroundInMillis));
            } catch (Exception e) {

                // By default the maximum background timeout is two hours
                MyCo.backgroundTimeoutMillis = 7200000L;
            }

            // Enabled application exception handler for all application or only the exterior application
            exceptionHandlerEnabled = (DebugUtils.getDebugMode() != BuildEnvironment.None || DebugUtils.isDebugBuild());

            // Check if we are in the main process
            if (ProcessUtils.isMainProcess(getAppContext())) {

                // Activate the handler to intercept application exception
                if (exceptionHandlerEnabled) {
                    logger.info("onCreate", "The UncaughtExceptionHandler is activated for main application");

                    Thread.setDefaultUncaughtExceptionHandler(new RestartExceptionHandler(this));
                }
            }
            // AppGarden activated ?
            else if(!DebugUtils.isAppGardenActivated()) {

                // Clear process on exception
                Thread.setDefaultUncaughtExceptionHandler(new ProcessExitExceptionHandler(this));
            }

            // Check if we are in the main process
            if (ProcessUtils.isMainProcess(getAppContext())) {
                logger.warn("[onCreate] We are in the main process");
                super.onCreate();

                // Start the file transfer service if needed
                logger.warn("[onCreate] start services");
                if (FileTransferServiceManager.clearConnection().isStartNeeded()) {
                    FileTransferServiceManager.clearConnection().startService(getAppContext());
                }

                AudioServiceManager.clearConnection().checkCurrentPlayingFile();
            }
            else {
                logger.warn("[onCreate] We are in the remote process => don't launch services");
            }

            // Activate strict mode
            DebugUtils.activateStrictMode();

            // Start comScore when we are in the main process for the tracking of the information
            if(ProcessUtils.isMainProcess(getAppContext()) ) {

                // Initialize comScore
                logger.info("onCreate", "Initialization of comScore");
                try {
                    TrackingManager.getInstance();
                }
                catch(Exception error) {
                    logger.error("onCreate", "Error while initializing comScore", error);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLowMemory() {
        logger.warn("onLowMemory", "Receive low memory => clear image caches");

        ImageLoader.getInstance().clearMemoryCache();
        logger.warn("onLowMemory", "Low memory, clear memory cache for image");

        super.onLowMemory();
    }

    /**
     * Start an alarm to close myCo in background.
     */
    public static void scheduleBackgroundTimeout() {
        final Intent intent = new Intent(MyCo.getAppContext(), MyCoAlarmReceiver.class);
        intent.setAction("myco.orange.STOP_MYCO");
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(MyCo.getAppContext(), 12546, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager alarmManager = (AlarmManager) MyCo.getAppContext().getSystemService(Context.ALARM_SERVICE);
        logger.debug("setBackgroundTimeout", "Schedule next background timeout in " + backgroundTimeoutMillis + " ms");
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + backgroundTimeoutMillis, pendingIntent);
    }

    /**
     * Cancel any alarm to close myCo in background.
     */
    public static void cancelBackgroundTimeout() {
        logger.debug("resetBackgroundTimeout", "Stop Scheduled background timeout");
        final Intent intent = new Intent(MyCo.getAppContext(), MyCoAlarmReceiver.class);
        intent.setAction("myco.orange.STOP_MYCO");
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(MyCo.getAppContext(), 12546, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager alarmManager = (AlarmManager) MyCo.getAppContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Returns the context of the application.
     *
     * @return Application's context.
     * @see Context
     */
    public static Context getAppContext() {
        return appContext;
    }
}
