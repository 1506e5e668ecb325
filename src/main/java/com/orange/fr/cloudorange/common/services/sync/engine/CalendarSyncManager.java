/*
 * Manages calendar sync settings and calendar change monitoring as a single shared instance built
 * on SyncController. The base class's hooks are filled by casting the generic Pref and Sync
 * objects to their calendar forms. readPrefs copies auto mode and network mode from a CalendarPref
 * into the inherited autoSync and networkMode fields, and writePrefs copies them back. Both then
 * recompute the stored Calendar_Sync_Status, which isSyncAllowed later reads. startMonitoring
 * registers content observers on the calendars and events tables, and the query helpers ask
 * getSync() and turn most failures into false or zero.
 */
package com.orange.fr.cloudorange.common.services.sync.engine;

import android.database.ContentObserver;
import android.os.Handler;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.model.ContentSource;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.services.sync.SyncChangeObserver;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.sync.fr.factory.CalendarPrefFactory;
import com.orange.sync.fr.factory.CalendarSyncFactory;
import com.orange.sync.fr.interfaces.CalendarSync;
import com.orange.sync.fr.interfaces.Sync;
import com.orange.sync.fr.prefs.CalendarPref;
import com.orange.sync.fr.prefs.Pref;

public class CalendarSyncManager extends SyncController
{

    private static final AppLogger logger = AppLogger.forClass(CalendarSyncManager.class);

    /**
     * Created by the first getInstance call and kept for the life of the process; the constructor
     * is private, so this is the only way to get a manager.
     */
    private static CalendarSyncManager instance;

    /**
     * Built once on the first startMonitoring and kept after stopMonitoring, so a later start
     * re-registers the same objects and stop can always unregister what was registered.
     */
    protected ContentObserver calendarObserver = null;
    protected ContentObserver eventsObserver = null;

    @Override
    protected int getItemCount(Sync sync)
    {
        // For calendars, this counts phone calendars. countCalendars ignores the argument and asks
        // getSync() instead.
        return countCalendars((CalendarSync) sync);
    }

    @Override
    protected void readFromPref(Pref pref) throws SyncException
    {
        // The cast assumes the CalendarPref kind of Pref that createPref returns; any other Pref
        // subtype fails here with a ClassCastException.
        readPrefs((CalendarPref) pref);
    }

    @Override
    protected void writeToPref(Pref pref) throws SyncException
    {
        writePrefs((CalendarPref) pref);
    }

    @Override
    public Pref createPref()
    {
        return getCalendarPref();
    }

    @Override
    public Sync createSync()
    {
        return getCalendarSync();
    }

    private CalendarSyncManager()
    {
        super(logger);
    }

    public static synchronized CalendarSyncManager getInstance()
    {
        // Because the method is synchronized, two threads cannot both see null here and build two
        // managers.
        if (instance == null)
        {
            instance = new CalendarSyncManager();
        }
        return instance;
    }

    // ------------------------- Getter and Setter -------------------------

    public CalendarSync getCalendarSync()
    {
        return CalendarSyncFactory.getInstance();
    }

    public CalendarPref getCalendarPref()
    {
        return CalendarPrefFactory.getInstance();
    }

    protected void writePrefs(CalendarPref calendarPref) throws SyncException
    {
        try
        {
            // The values are pushed before the status is recomputed; any exception from the
            // setters or from updateSyncStatus is logged and rethrown as SyncException, so callers
            // handle a single checked type.
            calendarPref.setAuto(autoSync);
            calendarPref.setNetworkMode(networkMode);
            updateSyncStatus();

            logger.info("savePrefSynchro", "Try to save contact synchronisation preferences : ");
            logger.trace("savePrefSynchro", "isAuto : " + autoSync);
            logger.trace("savePrefSynchro", "networkMode : " + networkMode);

        } catch (Exception e)
        {
            logger.error("", "", e);
            logger.info("savePrefSynchro", "Error while saving contact synchronisation preferences");
            throw new SyncException(e);
        }
    }

    protected void readPrefs(CalendarPref calendarPref) throws SyncException
    {
        try
        {
            // Overwrites the inherited fields from the stored preferences, then refreshes the sync
            // status so isSyncAllowed matches what was just loaded.
            autoSync = calendarPref.getAuto();
            networkMode = calendarPref.getNetworkMode();
            updateSyncStatus();

            logger.trace("loadPrefSynchro", "isAuto : " + autoSync);
            logger.trace("loadPrefSynchro", "networkMode : " + networkMode);

        } catch (Exception e)
        {
            logger.error("", "", e);
            logger.info("loadPrefSynchro", "Error while loading contact synchronisation preferences");
            throw new SyncException(e);
        }
    }

    // ------------------------- Monitoring methods ------------------------

    @Override
    protected SyncScope getDataType()
    {
        // Same scope that both observers are tagged with in startMonitoring.
        return SyncScope.Calendar;
    }

    /**
     * Start observing calendar data changes
     */
    @SuppressWarnings ("deprecation")
    public void startMonitoring()
    {
        // Unregistering first means a second startMonitoring call does not leave an observer
        // registered twice.
        stopMonitoring();
        logger.info("startMonitoring", "Start monitoring calendars");
        if (calendarObserver == null)
        {
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one, such as the main thread.
            calendarObserver = new SyncChangeObserver(new Handler(), SyncScope.Calendar, ContentSource.Calendars);
        }
        logger.debug("startMonitoring", "Register calendars observer");
        MyCo.getAppContext()
                .getContentResolver()
                .registerContentObserver(android.provider.CalendarContract.Calendars.CONTENT_URI, false, calendarObserver);

        logger.info("startMonitoring", "Start monitoring events");
        if (eventsObserver == null)
        {
            eventsObserver = new SyncChangeObserver(new Handler(), SyncScope.Calendar, ContentSource.Events);
        }
        logger.debug("startMonitoring", "Register events observer");
        MyCo.getAppContext()
                .getContentResolver()
                .registerContentObserver(android.provider.CalendarContract.Events.CONTENT_URI, false, eventsObserver);
    }

    /**
     * Stop observing calendar data changes
     */
    public void stopMonitoring()
    {
        // Each observer is unregistered but not cleared, so the next startMonitoring reuses it.
        if (calendarObserver != null)
        {
            MyCo.getAppContext()
                    .getContentResolver()
                    .unregisterContentObserver(calendarObserver);
        }
        if (eventsObserver != null)
        {
            MyCo.getAppContext()
                    .getContentResolver()
                    .unregisterContentObserver(eventsObserver);
        }

    }

    @Override
    protected void onPreSync()
    {
    }

    /**
     * Writes OTHER_PROFILE_DETECTED or OK. Because isOtherProfileDetected returns false when its
     * check throws, a failing check stores OK.
     */
    private void updateSyncStatus()
    {
        PreferencesManager.PreferencesEditor prefEditor = PreferencesManager.getInstance().edit();
        if (isOtherProfileDetected())
        {
            prefEditor.putSerializable(PreferenceKey.Calendar_Sync_Status, SyncState.OTHER_PROFILE_DETECTED);
            prefEditor.commit();
        } else
        {
            prefEditor.putSerializable(PreferenceKey.Calendar_Sync_Status, SyncState.OK);
            prefEditor.commit();
        }
    }

    // ------------------------- OTHER USEFUL METHODS ----------------------

    public int importPhoneCalendars()
    {
        int imported = 0;
        try
        {
            logger.debug("doPresSync", "Try to import calendar");
            // Any failure returns 0, so callers cannot tell an error apart from a run that found
            // nothing to import.
            imported = ((CalendarSync) getSync()).doPhoneCalendarsImport();
            logger.debug("doPresSync", imported + " calendars imported");
        } catch (Exception e)
        {
            logger.debug("doPresSync", "Error during import calendar");
            logger.error("", "", e);
            imported = 0;
        }
        return imported;
    }

    @Override
    public boolean isSyncAllowed()
    {
        boolean isSyncAllowed = true;
        try
        {
            // A key that was never written leaves sync allowed. Any stored value other than OK,
            // for example OTHER_PROFILE_DETECTED, blocks it. An exception is only logged, so the
            // result stays true.
            if (PreferencesManager.getInstance().contains(PreferenceKey.Calendar_Sync_Status))
            {
                if (PreferencesManager.getInstance().getObject(PreferenceKey.Calendar_Sync_Status) == SyncState.OK)
                {
                    isSyncAllowed = true;
                } else
                {
                    isSyncAllowed = false;
                }
            }
        } catch (Exception e)
        {
            logger.error("", "", e);
        }
        return isSyncAllowed;
    }

    public boolean isOtherProfileDetected()
    {
        boolean hasOtherProfileDetected = false;
        try
        {
            // Errors are logged and reported as no other profile.
            hasOtherProfileDetected = ((CalendarSync) getSync()).hasOtherProfile();
            logger.trace("hasOtherProfileDetected", "Has other profile : " + hasOtherProfileDetected);
        } catch (Exception e)
        {
            logger.error("hasOtherProfileDetected", "hasOtherProfileDetected", e);
            hasOtherProfileDetected = false;
        }
        return hasOtherProfileDetected;
    }

    public boolean hasNativeCalendarSource()
    {
        boolean hasPhoneCalendarSource = false;
        try
        {
            // Reports false when the query throws.
            hasPhoneCalendarSource = ((CalendarSync) getSync()).hasPhoneSource();
        } catch (Exception e)
        {
            logger.error("", "", e);
        }
        logger.debug("hasNativeCalendarSource", "hasPhoneSource : " + hasPhoneCalendarSource);

        return hasPhoneCalendarSource;
    }

    public boolean hasOrangePhoneSource()
    {
        boolean hasOrangePhoneSource = false;
        try
        {
            // Reports false when the query throws.
            hasOrangePhoneSource = ((CalendarSync) getSync()).hasOrangeSource();
        } catch (Exception e)
        {
            logger.error("", "", e);
        }
        logger.debug("hasOrangePhoneSource", "hasOrangeSource : " + hasOrangePhoneSource);

        return hasOrangePhoneSource;
    }

    public int getPhoneCalendarsCount()
    {
        int phoneCalendarsNb = 0;
        try
        {
            // Reports 0 when the query throws.
            phoneCalendarsNb = ((CalendarSync) getSync()).getPhoneCalendarsNb();
        } catch (Exception e)
        {
            logger.error("", "", e);
        }
        logger.debug("getPhoneCalendarsNb", "phoneCalendarsNb : " + phoneCalendarsNb);
        return phoneCalendarsNb;
    }

    protected int countCalendars(CalendarSync calendarSync)
    {

        // Unlike getPhoneCalendarsCount, exceptions from the query are not caught here and reach
        // the caller.
        return ((CalendarSync) getSync()).getPhoneCalendarsNb();
    }

}
