/*
 * SMS flavour of the generic sync controller: a lazily created singleton that takes the SMS sync
 * and preference objects from their factories and copies the auto-sync flag and network mode to
 * and from SmsPref. It also schedules SMS sync requests, either with a repeating wake-up alarm
 * that broadcasts a sync request or with a content observer on the SMS provider. startMonitoring
 * picks one of these from a stored interval, after stopMonitoring has cleared both. Item count is
 * reported as -1, so progress reaches listeners only as percentages.
 */
package com.orange.fr.cloudorange.common.services.sync.engine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.SmsObserver;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.sync.fr.factory.SmsPrefFactory;
import com.orange.sync.fr.factory.SmsSyncFactory;
import com.orange.sync.fr.interfaces.SmsSync;
import com.orange.sync.fr.prefs.SmsPref;

public class SmsSyncController extends SyncController<SmsSync, SmsPref>
{
    // ===========================================================
    // Variables
    // ===========================================================

    private static SmsSyncController instance;

    /**
     * Static, so it exists before the constructor passes it to the superclass.
     */
    private static final AppLogger log = AppLogger.forClass(SmsSyncController.class);

    private SmsObserver observer;

    /**
     * Instance field initialisers like this one run after the superclass constructor returns, so
     * createSync and createPref, which that constructor calls, must not rely on them.
     */
    private AlarmManager alarmManager = (AlarmManager) MyCo.getAppContext().getSystemService(Context.ALARM_SERVICE);

    /**
     * Built once, so that startAlarm and cancelAlarm work with the same PendingIntent and cancel
     * matches the scheduled alarm.
     */
    private PendingIntent pendingIntent;

    // ===========================================================
    // Singleton
    // ===========================================================

    public static synchronized SmsSyncController getInstance() 
    {
        if (instance == null) {
            instance = new SmsSyncController();
        }
        
        return instance;
    }

    // ===========================================================
    // Constructor
    // ===========================================================

    private SmsSyncController() 
    {
       super(log);

       Intent intent = new Intent("myco.orange.REQUEST_SYNCHRO");
       pendingIntent = PendingIntent.getBroadcast(MyCo.getAppContext(), 45, intent, 0);
   }

    // ===========================================================
    // To override
    // ===========================================================

    @Override
    public SmsPref createPref() {
        // Called from the superclass constructor before this class's instance fields are set; it
        // uses only the static preference factory.
        return createSmsPref();
    }

    @Override
    public SmsSync createSync() {
        return createSmsSync();
    }

    @Override
    protected int getItemCount(SmsSync sync) {
        return getSmsCount(sync);
    }

    @Override
    protected void writeToPref(SmsPref pref) throws SyncException {
        writeToPrefSms(pref);
    }

    @Override
    protected void readFromPref(SmsPref pref) throws SyncException {
        readFromPrefSms(pref);
    }

    @Override
    protected SyncScope getDataType() {
        return SyncScope.Sms;
    }

    // ===========================================================
    // Factory
    // ===========================================================

    public SmsSync createSmsSync() {
        return SmsSyncFactory.getInstance();
    }

    public SmsPref createSmsPref() {
        return SmsPrefFactory.getInstance();
    }

    // ===========================================================
    // Set and get pref
    // ===========================================================

    protected void writeToPrefSms(SmsPref pref) throws SyncException {
        // Copies the in-memory flag and mode into the preference object only; the base class sends
        // them with pref.save after this returns. Any exception is wrapped in a SyncException with
        // no result type.
        try {
            // Inject sms preferences in pim prefs
            pref.setAuto(autoSync);
            pref.setNetworkMode(networkMode);

            log.info("savePrefSynchro", "Try to save sms synchronisation preferences : ");
            log.trace("savePrefSynchro", "isAuto : " + autoSync);
            log.trace("savePrefSynchro", "networkMode : " + networkMode);
        }
        catch (Exception e) {

            log.error("", "", e);
            log.info("savePrefSynchro", "Error while saving contact synchronisation preferences");

            // Public exception with result type
            throw new SyncException(e);
        }
    }

    /**
     * Reverse of writeToPrefSms, called by the base class after a load returns OK or PUSH_ERROR;
     * it overwrites the in-memory autoSync and networkMode.
     */
    protected void readFromPrefSms(SmsPref pref) throws SyncException {
        try {
            // Put preferences back to sms preferences
            autoSync        = pref.getAuto();
            networkMode     = pref.getNetworkMode();

            log.trace("loadPrefSynchro", "isAuto : " + autoSync);
            log.trace("loadPrefSynchro", "networkMode : " + networkMode);
        }
        catch (Exception e) {
            log.error("", "", e);
            log.info("loadPrefSynchro", "Error while loading sms synchronisation preferences");

            // Public exception with result type
            throw new SyncException(e);
        }
    }

    // ===========================================================
    // Alarm
    // ===========================================================

    public void startAlarm(long interval) {
        // The first trigger comes one interval from now and then repeats every interval, on
        // wall-clock time and waking the device. For 3600000 ms, the log reads 3600 seconds.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pendingIntent);

        log.info("startAlarm", "Start alarm every " + (interval / 1000) + " seconds");
    }

    public void cancelAlarm() {
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);

            log.info("cancelAlarm", "Cancel current alarm for sms synchronisation");
        }
    }

    // ===========================================================
    // Monitoring
    // ===========================================================

    public void startMonitoring() {

        // Cancel previous alarm
        stopMonitoring();

        // Get period, -1 means monitoring with an observer
        long period = PreferencesManager.getInstance().getLong(PreferenceKey.Interval_Sms_Synchronisation, 3600000L);

        // The interval comes from preferences and defaults to 3600000 ms (one hour). -1 selects
        // the observer; any other value sets an alarm with that period in milliseconds. Calling
        // stopMonitoring first means that restarting or switching modes never leaves both running.
        if (period == -1) {
            log.info("startMonitoring", "Start monitoring sms with observer");

            // Create observer
            if (observer == null) {
                // Created once and kept, so stopMonitoring can later unregister the same instance.
                observer = new SmsObserver(new Handler());
            }

            // Registration includes descendants, so changes under child URIs of SmsObserver.smsUri
            // also notify the observer.
            log.debug("startMonitoring", "Register sms observer");

            // Register observer
            MyCo.getAppContext().getContentResolver().registerContentObserver(SmsObserver.smsUri, true, observer);
        }
        else {
            log.info("startMonitoring", "Start monitoring sms every '" + period + "' ms");

            startAlarm(period);
        }
    }

    /**
     * Undoes both monitoring modes whichever is active; the observer object is kept for reuse.
     */
    public void stopMonitoring() {
        log.info("stopMonitoring", "Stop monitoring sms");

        // Unregister sms observer
        if (observer != null) {
            MyCo.getAppContext().getContentResolver().unregisterContentObserver(observer);
        }

        // Cancel alarm
        cancelAlarm();
    }

    // ===================================================
    // Sms Sync
    // ===================================================

    protected int getSmsCount(SmsSync smsSync) {
        // -1 makes SyncController.update skip its item-count branch, so progress arrives only when
        // the sync object passes a percentage.
        return -1;
    }

}
