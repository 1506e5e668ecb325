package com.orange.fr.cloudorange.common.activities;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.dao.SynchroStatus;
import com.orange.fr.cloudorange.common.login.OccLoginTask;
import com.orange.fr.cloudorange.common.model.LoginOrigin;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.RedirectError;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.services.CacheUpdaterService;
import com.orange.fr.cloudorange.common.services.FileTransferService;
import com.orange.fr.cloudorange.common.services.SyncService;
import com.orange.fr.cloudorange.common.services.manager.CacheUpdaterServiceManager;
import com.orange.fr.cloudorange.common.services.manager.FileTransferServiceManager;
import com.orange.fr.cloudorange.common.services.manager.SyncServiceManager;
import com.orange.fr.cloudorange.common.services.sync.engine.SynchroParamsManager;
import com.orange.fr.cloudorange.common.support.ActionStackManager;
import com.orange.fr.cloudorange.common.support.FileTransferManager;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.SelectionManager;
import com.orange.fr.cloudorange.common.support.SortManager;
import com.orange.fr.cloudorange.common.support.SynchroStatusManager;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.dialog.DialogHolder;
import com.orange.fr.cloudorange.common.dialog.DialogListener;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager.ButtonType;
import com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicObserver;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.DebugUtils;
import com.orange.fr.cloudorange.common.utilities.ProcessUtils;
import com.orange.fr.cloudorange.common.utilities.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

/**
 * Base class for the app's activities. It keeps a process-wide count of live activities and closes
 * every activity on the close-all broadcast. On return from background it handles PIN, sync and
 * user status checks, and it delays finish() until a transition animation ends.
 */
public abstract class BaseActivity extends ActionBarActivity implements TopicObserver, DialogListener {

    /** Log tag */
    static final AppLogger LOG = AppLogger.forClass(BaseActivity.class);

    /** Intent filter action : FINISH_ALL_ACTIVITIES_ACTIVITY */
    public static final IntentFilter finishFilter = createFinishFilter();
    /** How many activities are running currently */
    protected static int activitiesCount = 0;
    /** Sync object for the activities running */
    private static Object activitiesLock = new Object();
    /** Handler for the progressbar */
    ProgressThread progressThread;
    /** Application preferences */
    private PreferencesManager settings;
    /** Receiver finishing the activity on FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION */
    private KillActivityReceiver killReceiver = new KillActivityReceiver();
    /** True if we need to kill the process on activity exit (most of the time
     * after account disabling / removing */
    private boolean killProcess = false;
    /** True if we can kill activity on intent received. By default, activities
     *  are killable. For specific activity, like connected home activity, we
     *  have to call setKillable(false) to ignore the "CloseAllActivity" intent. */
    private boolean killable = true;
    /** Information about the cause of the logout */
    private RedirectError closeCause = RedirectError.None;
    /** True when the splashscreen was launched instead of this activity */
    private boolean splashscreenLaunched = false;
    /** If the activity is on top */
    protected boolean isOnTop = true;
    /** Check status on resume */
    protected boolean checkStatusOnResume = true;
    /** List of the dialog listeners */
    private List<DialogListener> listeners = new ArrayList<DialogListener>();
    /** The resource of the theme used by this activity */
    protected int themeResId = R.style.Myco_HomeAsUp;
    /** true if we start a new activity from this activity */
    protected boolean startingActivity = false;
    /** True if the activities count was already decremented by a manual finish */
    private boolean manuallyFinished = false;
    /** Display the splashscreen at the application launch */
    protected boolean showSplashscreen = true;
    /** Progress indicator, or its scaled size */
    int progress = 1;
    /** True while the back presses must be ignored */
    private boolean finishing = true;
    /** True if a transition animation was set. To wait the end of the animation to finish the activity */
    private boolean delayedFinish = false;
    /** Handler to finish the activity after a time defined dy the animation */
    private Handler handler = new Handler();

    /** Timestamp creation */
    private long createTime;

    /** Duration of the animation */
    private int animationDuration;

    /** Base constructor */
    public BaseActivity() {
        // Construction time, compared in onBackPressed to ignore back presses during the opening
        // animation.
        this.createTime = new Date().getTime();

        try {
            // Resources may not be reachable yet while the constructor runs. In that case 500 ms
            // is used.
            animationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        } catch (Exception e) {
            animationDuration = 500;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Update the intent value with the last one
        if (intent != null && intent.hasExtra("wasInBackground")) {
            // The newest intent's value replaces the shared preference flag.
            this.setWasInBackground(intent.getExtras().getBoolean("wasInBackground"));
        }

    }

    /**
     * Set the startingActivity value
     * @param value
     */
    public void setStartingActivity(boolean value) {
        startingActivity = value;
    }

    /**
     * Create the finishFilter
     * @return the IntentFilter to add to the FinishReceiver
     */
    private static IntentFilter createFinishFilter() {
        IntentFilter filter = new IntentFilter();
        // The same action string is sent by closeAllActivities and checked in
        // KillActivityReceiver. All three must match.
        filter.addAction("com.orange.fr.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION");
        return filter;
    }

    /**
     * <br/><br/>
     * Add a DialogListener
     * @param listener the DialogListener to add
     */
    public void addListener(final DialogListener listener) {
        // Guarded by the same lock the dispatch methods use when copying the list. null is
        // ignored.
        synchronized (listeners) {
            if (listener != null) {
                listeners.add(listener);
            }
        }
    }

    /**
     * <br/><br/>
     * Remove a DialogListener
     * @param listener the DialogListener to remove
     */
    public void removeListener(final DialogListener listener) {
        synchronized (listeners) {
            if (listener != null) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Receiver finishing the activity when all activities must be closed
     *
     */
    public class KillActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            if (intent.getAction().equals("com.orange.fr.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION")) {
                // Stored on the instance so onDestroy can decide to exit the process when the last
                // activity goes.
                killProcess = intent.getBooleanExtra("killProcess", false);

                // Don't close this activity if it not killable and we don't want kill all activities
                if (killable || killProcess) {
                    LOG.info("onReceive", "Receive FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION => finish activity (killProcess = "+killProcess+")");

                    // Marks the shared flag so the next resumed activity treats the return as
                    // coming from background.
                    setWasInBackground(true);
                    // true forces an immediate finish, bypassing the transition delay.
                    finishActivity(true);
                } else {
                    LOG.info("onReceive", "Receive FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION but activity is no killable");
                }
            }
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Clears the flag so the started activity's onResume does not ask for the PIN.
        // startingActivity keeps this activity's onPause from setting the flag again.
        setWasInBackground(false);
        setStartingActivity(true);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        setWasInBackground(false);
        setStartingActivity(true);
        super.startActivityForResult(intent, requestCode);
    }

    public void finishActivity(boolean saveInstanceState) {
        startingActivity = true;

        // The finish is immediate when forced or when no transition animation was set. Otherwise
        // finishDelayed runs after animationDuration so the animation can play out.
        if(saveInstanceState || !delayedFinish) {
            // manuallyFinished makes sure the counter is decremented only once per instance.
            // onDestroy skips its own decrement when it is set.
            if(!manuallyFinished) {
                manuallyFinished = true;
                activitiesCount--;
            }
            super.finish();
        } else {
            handler.postDelayed(new BaseActivityRefreshRunnable(BaseActivity.this), animationDuration);
        }
    }

    @Override
    public void finish() {
        // Setting finishing only blocks back presses while still inside the creation window
        // checked in onBackPressed.
        finishing = true;
        finishActivity(false);
    }

    void finishDelayed() {
            delayedFinish = false;
            LOG.debug("finishDelayed", this + " isOnTop:" + isOnTop);

            // If the activity came back on top during the delay, the pending finish is dropped and
            // the activity stays.
            if (!isOnTop) {
                if(!manuallyFinished) {
                    manuallyFinished = true;
                    activitiesCount--;
                }
                super.finish();
            }
        }

    /**
     * Called when we add animation to start an activity.
     */
    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        // Any transition makes the next finish() wait for animationDuration instead of finishing
        // at once.
        delayedFinish = true;
        super.overridePendingTransition(enterAnim, exitAnim);
    }

    /**
     * Ignore the back press shortly after the creation, else let canGoBack() decide.
     */
    @Override
    public void onBackPressed() {
        // Back presses are ignored only within animationDuration + 100 ms after construction. With
        // the 500 ms fallback, presses in the first 600 ms are ignored, and the first later press
        // clears the flag for good.
        if (finishing && ((new Date().getTime()) - createTime) > animationDuration+100)
        {
            finishing = false;
        }

        if (finishing) {
            LOG.trace("onBackPressed", "onBackPressed is ignored !");
        } else {
            // Dismiss the popups of this activity
            LOG.trace("onBackPressed", this + " isOnTop:" + isOnTop);
            PopupManager.getInstance().dismissActivityPopups(this);

            try {
                if (canGoBack()) {
                    super.onBackPressed();
                }
            } catch (Exception e) {
                LOG.error("onBackPressed", "Error when calling onBackPressed", e);
            }
        }
    }

    /**
     * Return true if we can use the back. Could be overridden methods
     * @return boolean to indicate if we can use back.
     */
    protected abstract boolean canGoBack();

    /**
     * Set if this activity is killable on receiving FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION intent
     * @param killable true if this activity is killable
     */
    protected void setKillable(boolean killable) {
        this.killable = killable;
    }

    /**
     * Called on first activity creation => Initialize theme here
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window decor.
        setTheme(themeResId);
        super.onCreate(savedInstanceState);
        DebugUtils.randomizeOrientation(this);

        //Close this activity if it was killed by Android after the last closeAllActivities
        if (savedInstanceState != null) {
            // The calendar is written in onSaveInstanceState. If it is older than the last
            // closeAllActivities timestamp, this instance was saved before that broadcast and
            // recreated after it, so it never received the broadcast.
            Calendar cal = (Calendar) savedInstanceState.getSerializable("onSaveInstanceStateCal");
            boolean wasKilled =
                cal != null && cal.getTimeInMillis() < PreferencesManager.getInstance().getLong(PreferenceKey.LastCloseAllActivitiesDate, 0l);
            if (wasKilled) {
                LOG.warn("onCreate","This activity was killed by Android when the last closeAllActivities was called.");
                if (killable || killProcess) {
                    LOG.warn("onCreate","This activity is killable : close it !");
                    // finish() here decrements activitiesCount and sets manuallyFinished before
                    // the increment further down. The count ends up balanced, and onDestroy then
                    // skips its own decrement.
                    finish();
                } else {
                    LOG.info("onCreate","This activity is not killable : do nothing !");
                }
            }
        }

        LOG.info("onCreate", "Activity created : "+this);

        // Check if the application is launched from the history
        boolean isFromHistory = ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        if (isFromHistory) {
            LOG.trace("onCreate", "application is launched from history");

            boolean splashscreenWasLaunched
                = PreferencesManager.getInstance().getBoolean(PreferenceKey.SplashscreenWasLaunched,
                    false);

            // SplashscreenWasLaunched is reset to false just before System.exit. A relaunch from
            // recents after such an exit therefore goes through the splashscreen first.
            if(showSplashscreen && (!splashscreenWasLaunched)) {
                LOG.warn("onCreate", "Application is launched but splashscreen was not launched => Close activity and launch splashscreen");
                Intent intent = new Intent(MyCo.getAppContext(), SplashscreenActivity.class);
                startActivity(intent);
                splashscreenLaunched = true;
                manuallyFinished = true;
                // Returning here skips registering killReceiver and incrementing activitiesCount.
                // onDestroy checks splashscreenLaunched and skips both the unregister and the
                // decrement.
                finishActivity(true);
                return;
            }
        }

        // Register and prepare to receive intent for stopping activities
        registerReceiver(killReceiver, finishFilter);

        // Increment the number of activities running
        synchronized (activitiesLock) {
            activitiesCount++;
        }

        // If the activity is launched with some data
        if (getIntent().getExtras() != null) {
            try {
                // update the intent value with the last one
                if(getIntent().hasExtra("wasInBackground")) {
                    this.setWasInBackground(getIntent().getExtras().getBoolean("wasInBackground"));
                }

                // Get the cause of the redirection
                if (getIntent().getExtras().containsKey("cause")) {
                    // valueOf throws on an unknown or missing name. The catch below logs it and
                    // closeCause stays None.
                    closeCause = RedirectError.valueOf(getIntent().getExtras().getString("cause"));
                    if ((closeCause == RedirectError.AccountMerging)
                            || (closeCause == RedirectError.AccountUnmerging)
                            || (closeCause == RedirectError.AccountDowngrading)) {
                        // Display a non-cancelable popup
                        MessageDialog alert = new MessageDialog(this);
                        if (closeCause == RedirectError.AccountMerging) {
                            alert.setMessage(getString(R.string.errorAccountMerging));
                        } else if (closeCause == RedirectError.AccountUnmerging) {
                            alert.setMessage(getString(R.string.errorAccountUnmerging));
                        } else if (closeCause == RedirectError.AccountDowngrading) {
                            alert.setMessage(getString(R.string.errorAccountDowngrading));
                        }
                        // The user cannot cancel the popup. The button's listener does nothing on
                        // any event.
                        alert.setCancelable(false);
                        alert.setPositiveButton(R.string.ok, new BaseActivityNoOpDialogListener(this));
                        alert.show();
                    } else if ((closeCause == RedirectError.WassupCookieExpired) 
                             || (closeCause == RedirectError.WassupCookieExpiredOnRememberMe)) {
                        Toast.makeText(getApplicationContext(), R.string.logoutTokenError, Toast.LENGTH_LONG).show();
                    } else if ((closeCause == RedirectError.BackendCguAcceptingError)
                            || (closeCause == RedirectError.BackendCguAcceptingErrorWithRedirect)) {
                        // Display an error toast
                        Toast.makeText(getApplicationContext(), R.string.errorWhenAcceptingCGU, Toast.LENGTH_LONG).show();
                    } else if (closeCause == RedirectError.PinCode) {
                        // Display an error toast
                        Toast.makeText(getApplicationContext(), R.string.pinCodeVerifyError, Toast.LENGTH_LONG).show();
                    } else if (closeCause == RedirectError.LoginLost) {
                        // Display an error toast
                        Toast.makeText(getApplicationContext(), R.string.logoutLoginLost, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                LOG.error("[onCreate] Error when getting extra", e);
            }
        }

        // A saved state takes precedence over intent extras. Manager state is restored only from a
        // saved state.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
            restoreManagers(savedInstanceState);
        } else if (getIntent().getExtras() != null) {
            restoreState(getIntent().getExtras());
        }
    }

    /**
     * Called when the activity must restore its state
     * @param savedInstanceState
     */
    protected abstract void restoreState(Bundle savedInstanceState);

    /**
     * Called on activity destruction => unregister from receivers here
     */
    @Override
    protected void onDestroy() {
        PopupManager.getInstance().destroyPopups(this);
        LOG.info("onDestroy", "Stop progress on destroy for activity '" + this + "'");
        stopProgress();
        super.onDestroy();

        AsyncTaskManager.getInstance().cancelActivityTasks(this);

        LOG.trace("onDestroy", "Activity destroyed (manuallyFinished=" + manuallyFinished + ") : "+this);

        // When the splashscreen was launched instead, the receiver was never registered and the
        // count never incremented.
        if (!splashscreenLaunched) {
            // Clean intent receiver
            unregisterReceiver(killReceiver);

            // Decrement the number of activity running
            synchronized (activitiesLock) {
                if(!manuallyFinished) {
                    activitiesCount--;
                }
                LOG.debug("onDestroy", "activitiesCount="+activitiesCount);

                // When the last counted activity is destroyed after a close-all with killProcess,
                // the splashscreen flag is reset before the process exits.
                if ((activitiesCount == 0) )  {
                    if(killProcess) {
                        // All activities are closed => stop application
                        LOG.info("onDestroy", "No more activities => exit application");
                        settings = PreferencesManager.getInstance();
                        PreferencesManager.PreferencesEditor editor = settings.edit();
                        editor.putBoolean(PreferenceKey.SplashscreenWasLaunched, false);
                        // Written before System.exit(0) so the reset survives the exit.
                        editor.commit();

                        System.exit(0);
                    } else {
                        LOG.info("onDestroy", "No more activities but don't exit application");
                    }
                }
            }
        }
    }

    /**
     * @param killProcess true if we need to kill the application
     * Sends the FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION intent to kill all remaining
     * activities
     */
    public static void closeAllActivities(boolean killProcess) {
        LOG.info("closeAllActivities", "Send FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION intent (killProcess = "+killProcess+")");

        // Saved before broadcasting, so instances recreated later can compare their saved-state
        // time against it in onCreate.
        Calendar cal = new GregorianCalendar();
        PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();
        editor.putLong(PreferenceKey.LastCloseAllActivitiesDate, cal.getTimeInMillis());
        editor.commit();

        Intent intent = new Intent("com.orange.fr.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION");
        intent.putExtra("killProcess", killProcess);

        // Stop all background services before stopping all activities
        if (ProcessUtils.isServiceRunning(CacheUpdaterService.class)) {
            CacheUpdaterServiceManager.clearConnection().stopService();
        }

        // FileTransferService keeps running when its manager reports that a start is still needed.
        if (ProcessUtils.isServiceRunning(FileTransferService.class)
                && !FileTransferServiceManager.clearConnection().isStartNeeded()) {
            FileTransferServiceManager.clearConnection().stopService();
        }

        if (ProcessUtils.isServiceRunning(SyncService.class)) {
            SynchroStatus globalSyncStatus
                = SynchroStatusManager.getInstance().getStatus(SyncScope.Global);
            Set enabledSyncTypes
                = SynchroParamsManager.getInstance().getSynchronizableTypes(true);

            // The sync service stops only when no type is enabled and the global state is Failed,
            // Success or Unknown. A Pending state keeps it running.
            if ((enabledSyncTypes.size() == 0) && ((globalSyncStatus.getSynchroState() == SyncStatus.Failed)
                    || (globalSyncStatus.getSynchroState() == SyncStatus.Success) || globalSyncStatus.getSynchroState() == SyncStatus.Unknown)) {
                // If all types are disabled and the last global synchro was succeeded, in error or unknown => Stop synchro service !
                SyncServiceManager.clearConnection().stopService();
            }
        }

        PopupManager.getInstance().hideAllPopups();

        // Sent through the application context, so every BaseActivity with killReceiver registered
        // receives it.
        MyCo.getAppContext().sendBroadcast(intent);
    }

    @Override
    protected void onResume() {
        isOnTop = true;
        LOG.debug("onResume", this + " isOnTop set true");
        super.onResume();
        PopupManager.setCurrentActivity(this);

        TrackingManager.getInstance().onEnterForeground();

        // Rebind to notification center
        TopicBroadcaster.getInstance().addObserver("notification", this);

        // Back in front: cancel the background timer
        MyCo.cancelBackgroundTimeout();

        // Ask for the PIN code when coming back from background
        boolean wasInBackground = wasInBackground();
        LOG.debug("Was in background : "+wasInBackground);
        // MyCo.debugMode is set just before launching CodePinActivity and cleared by the next
        // resume that is not from background. While it is set, a background resume launches no
        // second PIN screen.
        if (wasInBackground && !MyCo.debugMode) {
            settings = PreferencesManager.getInstance();
            if (settings != null) {
                String userPin = settings.getString(PreferenceKey.UserPinCode, "");
                // An empty stored PIN means no PIN is set, so the screen is not locked.
                if ((userPin != null) && (!userPin.equalsIgnoreCase(""))) {
                    // Launch a CodePinActivity with Verify mode
                    Intent intent = new Intent(MyCo.getAppContext(), CodePinActivity.class);
                    intent.putExtra("mode", CodePinActivity.PinMode.VERIFY);
                    MyCo.debugMode = true;
                    startActivity(intent);
                }
            }
        } else {
            MyCo.debugMode = false;
        }

        // Start synchro if:
        //  - we come from background
        //  - global synchro is activated
        //  - latest synchro has failed or is in pending
        //  - latest synchro failure is retryable
        if (wasInBackground && SynchroParamsManager.getInstance().isGlobalActivated()) {
            SynchroStatus latestGlobalSyncStatus
                = SynchroStatusManager.getInstance().getStatus(SyncScope.Global);
            // A Pending sync always retries. A Failed sync retries only if its failure cause is
            // retryable.
            boolean shouldTryNewSynchro
                = (latestGlobalSyncStatus.getSynchroState() == SyncStatus.Pending)
                    || ((latestGlobalSyncStatus.getSynchroState() == SyncStatus.Failed)
                            && latestGlobalSyncStatus.getFailureCause().isRetryable());
            if (shouldTryNewSynchro) {
                Set pendingSyncTypes
                    = SynchroStatusManager.getInstance().getPendingSynchros(false);
                // An empty set of pending types launches nothing.
                if (pendingSyncTypes.size() != 0) {
                    if(latestGlobalSyncStatus.getSynchroState() == SyncStatus.Pending) {
                        LOG.info("[onResume] Last synchro state is "+latestGlobalSyncStatus.getSynchroState()+" => Launch synchro for "+pendingSyncTypes);
                    } else {
                        LOG.info("[onResume] Last synchro state is ERROR and failureCause ("+latestGlobalSyncStatus.getFailureCause()+") can be retried => Launch synchro for "+pendingSyncTypes);
                    }
                    SyncServiceManager.clearConnection().startSynchro(pendingSyncTypes);
                }
            }
        }

        // The user status check is skipped when the activity was opened with a redirect cause, or
        // when a subclass turns it off through checkStatusOnResume or shouldCheckUserStatus().
        if (checkStatusOnResume && wasInBackground && (closeCause == RedirectError.None) && shouldCheckUserStatus()) {
            LOG.info("onResume", "Was in background, check user status");
            OccLoginTask task = new OccLoginTask(this, LoginOrigin.fromBackground);
            AsyncTaskManager.getInstance().execute(task, AsyncTaskManager.TaskUniqueness.unique_keep_new);
        }

        // Reset the variable to default value
        startingActivity = false;
        setWasInBackground(false);
    }

    protected boolean shouldCheckUserStatus() {
        return true;
    }

    public void setWasInBackground(boolean wasInBackground) {
        // The flag lives in preferences, not in this instance, so it is shared by all activities
        // and read by whichever one resumes next.
        settings = PreferencesManager.getInstance();
        PreferencesManager.PreferencesEditor editor = settings.edit();   

        editor.putBoolean(PreferenceKey.WasInBackground, wasInBackground);

        editor.commit();
    }

    public boolean wasInBackground() {
        settings = PreferencesManager.getInstance();
        // Defaults to true, so with nothing stored the resume counts as a return from background.
        // That triggers the PIN, sync and status checks.
        return settings.getBoolean(PreferenceKey.WasInBackground, true);
    }

    @Override
    protected void onPause() {
        isOnTop = false;
        LOG.debug("onPause", this + " isOnTop set false");

        // Set wasInBackground to true by default. It is always set in lifecycle
        // except when an activity is launched from another activity
        if (!startingActivity) {
            setWasInBackground(true);
        }

        super.onPause();
        PopupManager.clearCurrentActivity(this);

        TrackingManager.getInstance().onExitForeground();

        // Unbind from notification center
        TopicBroadcaster.getInstance().removeObserver("notification", this);

        // Schedule the background timer
        MyCo.scheduleBackgroundTimeout();

    }

    // To test if the back key or the back button is pressed
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // A back key press marks the following pause as in-app navigation, so returning to the
            // previous activity is not treated as a return from background.
            startingActivity = true; 
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * <br/><br/>
     * Unbind the associated drawable of a view to release memory
     * @param view the view to unbind the drawables of
     */
    public static void unbindDrawables(final View view) {
        // Holds the last step reached, so the error log shows where the unbinding failed.
        String line = ""; 
        if (view == null) {
            LOG.warn("[unbindDrawables] View is null");
        } else {
            LOG.debug("unbindDrawables", "Unbind drawables for id '"+view.getId()+"'");
            try {

                line = "view.getBackground().setCallback(null)";
                if (view.getBackground() != null) {
                    view.getBackground().setCallback(null); 
                }
                view.setOnKeyListener(null);
                view.setOnFocusChangeListener(null);
                line = "setOnItemClickListener(null)";

                // AdapterView rejects setOnClickListener with a RuntimeException, so it only gets
                // its item click listener cleared.
                if (view instanceof AdapterView<?>) {
                    ((AdapterView<?>) view).setOnItemClickListener(null);

                } else {
                    view.setOnClickListener(null);
                }

                //look for drawable as child of current view
                if (view instanceof ViewGroup) {
                    // Children are visited before removeAllViews. Removing them first would leave
                    // nothing to recurse into.
                    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                        BaseActivity.unbindDrawables(((ViewGroup) view).getChildAt(i));
                    }
                    ((ViewGroup) view).removeAllViews();
                }
            } catch (Exception e) {
                LOG.error(e.getMessage());
                LOG.error("[unbindDrawables] : " + line);
            }
        }
    }

    /* TopicObserver */
    /**
     * <br/><br/>
     * Action to take on a broadcasted message topic
     * must call BaseActivity.handleTopicMessage() to process the message
     * @param message a TopicMessage message
     */
    @Override
    public void onTopicMessage(final TopicMessage message) {
        // Messages may arrive on any thread. handleTopicMessage always runs on the UI thread.
        runOnUiThread(new com.orange.fr.cloudorange.common.activities.BaseActivityMessageRunnable(this, message));
    }

    /**
     * <br/><br/>
     * Handle a message emitted by a TopicBroadcaster
     * @param message a TopicMessage message
     */
    public abstract void handleTopicMessage(final TopicMessage message) ;

    // Android 2.3 action bar fix
    @TargetApi(11) 
        @Override
        public void invalidateOptionsMenu() {
            // Below API 11 the framework has no invalidateOptionsMenu, so the support library
            // version is used.
            if (Build.VERSION.SDK_INT >= 11) {
                super.invalidateOptionsMenu();
            } else {
                supportInvalidateOptionsMenu();
            }
        }

    @Override
        public void setContentView(int layoutResID) {
            setTheme(themeResId);
            super.setContentView(layoutResID);
        }

    @Override
        public void setContentView(View view) {
            setTheme(themeResId);
            super.setContentView(view);
        }

    @Override
        public void setContentView(View view, ViewGroup.LayoutParams params) {
            // This overload applies Theme_AppCompat rather than themeResId.
            setTheme(R.style.Theme_AppCompat);
            super.setContentView(view, params);
        }

    // Build the debug menu for all activities
    @Override
        public boolean onPrepareOptionsMenu(Menu menu) {
            super.onPrepareOptionsMenu(menu);

            // The menu is cleared and refilled with debug items only. A subclass must add its own
            // items after calling super.
            menu.clear();
            return DebugUtils.buildDebugMenu(menu);
        }

    /**
     * Method called on menu option selection
     *
     * @param item item selected in the menu
     */
    @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean handled = false;
            switch (item.getItemId()) {
                // Home behaves exactly like back, including the ignore window right after creation
                // and the canGoBack() check.
                case android.R.id.home:
                    LOG.debug("onOptionsItemSelected", "ActionBar Home pressed : launch onBackPressed");
                    onBackPressed();
                    handled = true;
                    break;
                default:
                    handled = DebugUtils.onDebugMenuItemSelected(item, this);
                    break;
            }
            return handled;
        }

    /**
     * Configure the properties of the action bar
     */
    protected void configureActionBar(boolean removeExtraParameter) {

        if (getSupportActionBar() != null) {
            
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (!removeExtraParameter) {
                getSupportActionBar().setDisplayOptions(
                        ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            }
        }
    }

    /**
     * Configure the properties of the action bar
     */
    protected void configureActionBarDefault() {
        configureActionBar(false);
    }

    /**
     * Hide a menu item
     * @param menu the menu from which you want to hide the item
     * @param id the id of the menu item you want to hide
     */
    protected void hideMenuItem(Menu menu, int id) {
        if(menu != null) {
            MenuItem item = menu.findItem(id);
            if (item != null) {
                item.setEnabled(false);
                item.setVisible(false);
            }
        }
    }

    /**
     * Hide a menu which has a empty submenu in shown menu items
     * @param menu the menu from which you want to hide the item
     * @param id the id of the menu item you want to hide
     */
    protected void hideEmptySubMenu(Menu menu, int id) {
        MenuItem item = menu.findItem(id);
        // Hidden only when the item has a submenu and that submenu has no visible item.
        if (item != null && item.hasSubMenu() && item.getSubMenu()!= null &&
                !item.getSubMenu().hasVisibleItems()) {
            item.setEnabled(false);
            item.setVisible(false);
        }
    }

    /**
     * Show a menu item
     * @param menu the menu from which you want to show the item
     * @param id the id of the menu item you want to show
     */
    protected void showMenuItem(Menu menu, int id) {
        if(menu != null) {
            MenuItem item = menu.findItem(id);
            if (item != null) {

                item.setEnabled(true);
                item.setVisible(true);
            }
        }
    }

    /**
     * Method to call to set default title
     */
    protected void setDefaultTitle() {
        setTitle(getString(R.string.titlebar_text));
        getSupportActionBar().setHomeButtonEnabled(false);
    }

    /**
     * Set validate action mode cancel listener
     * This method allows to change the strange "close" button to a button with
     * the "checkbox" icon in ActionBar
     * @param listener is the click listener to set
     */
    protected void setActionModeCloseListener(final View.OnClickListener listener) {
        View v = findViewById(R.id.action_mode_close_button);
        // Falls back to the framework id when the AppCompat close button is not in the layout.
        if (v == null) {
            v = findViewById(Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android"));
        }
        if (v != null) {
            // set the listener
            v.setOnClickListener(listener);
            // change the design
            LinearLayout btn = (LinearLayout) v;
            TextView txt = null;
            ImageView img = null;
            // If there are several TextView or ImageView children, the last of each is kept.
            for (int i = 0; i < btn.getChildCount(); i++) {
                txt = (btn.getChildAt(i) instanceof TextView) ? (TextView) btn.getChildAt(i) : txt;
                img = (btn.getChildAt(i) instanceof ImageView) ? (ImageView) btn.getChildAt(i) : img;
            }

            // set the image
            if (img != null) {
                img.setImageResource(R.drawable.selector_action_bar_validate_button);
            }
            // Hide the text view
            if (txt != null) {
                txt.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Restore state of all managers
     * @param state the Bundle to restore managers from
     */
    private void restoreManagers(Bundle state) {
        LOG.debug("restoreManagerState", "Restore manager state from bundle : " + state);
        if (state != null) {
            SelectionManager.getInstance().restoreState(this, state);
            FileTransferManager.getInstance().restoreState(this, state, true);
            UserJourneyManager.getInstance().restoreState(this, state, true);
            ActionStackManager.getInstance().restoreState(this, state);
            PopupManager.getInstance().restoreState(this, state);
            TrackingManager.getInstance().restoreState(this, state);
            
        }
    }

    /**
     * Called when savingState, for lifecycle behaviour
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // This timestamp is compared in onCreate against the last close-all date.
            GregorianCalendar calendar = new GregorianCalendar();
            outState.putSerializable("onSaveInstanceStateCal", calendar);
            SelectionManager.getInstance().saveState(this, outState);
            FileTransferManager.getInstance().saveState(this, outState);
            UserJourneyManager.getInstance().saveState(this, outState);
            // Sort settings are cleared on every state save, not saved.
            SortManager.getInstance().clearSortSettings();
            ActionStackManager.getInstance().saveState(this, outState);
            PopupManager.getInstance().saveState(this, outState);
            TrackingManager.getInstance().saveState(this, outState);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Shows the sync indicator.
     */
    public void showUpdateNotice() {
        // The indicator is not started while the network is unavailable.
        if (NetworkHelper.isNetworkAvailable()) {
            runOnUiThread(new BaseActivityStartProgressRunnable(this));
        }
    }

    /**
     * Hides the sync indicator.
     */
    public void stopProgress() {
        runOnUiThread(new BaseActivityStopProgressRunnable(this));
    }

    /**
     * @see com.orange.fr.cloudorange.common.dialog.DialogListener#onDialogCreated(android.app.Dialog, com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType)
     */
    @Override
    public void onDialogCreated(final Dialog dialog, final PopupType popupType) {
        // Listeners are copied under the lock and notified outside it. A listener can add or
        // remove listeners during its callback without a ConcurrentModificationException and
        // without holding the lock.
        List<DialogListener> copyOfListeners = new ArrayList<DialogListener>();
        synchronized (listeners) {
            for (final DialogListener dialogListener: listeners) {
                copyOfListeners.add(dialogListener);
            }
        }
        for (final DialogListener dialogListener: copyOfListeners) {
            dialogListener.onDialogCreated(dialog, popupType);
        }
    }

    /**
     * @see com.orange.fr.cloudorange.common.dialog.DialogListener#onDialogShow(com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType)
     */
    @Override
    public void onDialogShow(final PopupType popupType) {
        List<DialogListener> copyOfListeners = new ArrayList<DialogListener>();
        synchronized (listeners) {
            for (final DialogListener dialogListener: listeners) {
                copyOfListeners.add(dialogListener);
            }
        }
        for (final DialogListener dialogListener: copyOfListeners) {
            dialogListener.onDialogShow(popupType);
        }
    }

    /**
     * @see com.orange.fr.cloudorange.common.dialog.DialogListener#onDialogDismiss(com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType)
     */
    @Override
    public void onDialogDismiss(final PopupType popupType) {
        List<DialogListener> copyOfListeners = new ArrayList<DialogListener>();
        synchronized (listeners) {
            for (final DialogListener dialogListener: listeners) {
                copyOfListeners.add(dialogListener);
            }
        }
        for (final DialogListener dialogListener: copyOfListeners) {
            dialogListener.onDialogDismiss(popupType);
        }
    }

    /**
     * @see com.orange.fr.cloudorange.common.dialog.DialogListener#onDialogButton(com.orange.fr.cloudorange.common.dialog.DialogHolder, com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType, com.orange.fr.cloudorange.common.dialog.PopupManager.ButtonType)
     */
    @Override
    public void onDialogButton(final DialogHolder dialogHolder, final PopupType popupType, final ButtonType buttonType) {
        List<DialogListener> copyOfListeners = new ArrayList<DialogListener>();
        synchronized (listeners) {
            for (final DialogListener dialogListener: listeners) {
                copyOfListeners.add(dialogListener);
            }
        }
        for (final DialogListener dialogListener: copyOfListeners) {
            dialogListener.onDialogButton(dialogHolder, popupType, buttonType);
        }
    }

    /**
     * @see com.orange.fr.cloudorange.common.dialog.DialogListener#onDialogCancel(com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType)
     */
    @Override
    public void onDialogCancel(final PopupType popupType) {
        List<DialogListener> copyOfListeners = new ArrayList<DialogListener>();
        synchronized (listeners) {
            for (final DialogListener dialogListener: listeners) {
                copyOfListeners.add(dialogListener);
            }
        }
        for (final DialogListener dialogListener: copyOfListeners) {
            dialogListener.onDialogCancel(popupType);
        }
    }

    /**
     * Runnable finishing the activity once the transition animation is over
     *
     */
    class BaseActivityRefreshRunnable implements Runnable {

        BaseActivity activity;

        BaseActivityRefreshRunnable(BaseActivity activity) {
            this.activity = activity;
        }
        @Override
        public void run() {
            // Runs after animationDuration and finishes only if the activity is no longer on top.
            activity.finishDelayed();
        }
    }

    /**
     * Runnable to process a message
     *
     */
    class BaseActivityMessageRunnable implements Runnable {

        BaseActivity activity;
        TopicMessage message;

        BaseActivityMessageRunnable(BaseActivity activity, TopicMessage message) {
            this.activity = activity;
            this.message = message;
        }

        @Override
        public void run() {
            activity.handleTopicMessage(message);
        }
    }

    class BaseActivityNoOpDialogListener implements DialogListener, android.content.DialogInterface.OnClickListener {

        BaseActivity activity;

        BaseActivityNoOpDialogListener(BaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onDialogCreated(Dialog dialog, PopupType popupType) {}

        @Override
        public void onDialogShow(PopupType popupType) {}

        @Override
        public void onDialogDismiss(PopupType popupType) {}

        @Override
        public void onDialogButton(DialogHolder dialogHolder, PopupType popupType, ButtonType buttonType) {
            // Ignore all dialog button events
        }

        @Override
        public void onDialogCancel(PopupType popupType) {}

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {}
    }

    class BaseActivityStartProgressRunnable implements Runnable {

        BaseActivity activity;

        BaseActivityStartProgressRunnable(BaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {

            // A single ProgressThread is created once per activity and reused by every later
            // showUpdateNotice().
            if (progressThread == null) {
                progressThread = new ProgressThread();
            }
            progressThread.start();

        }
    }

    /**
     * Runnable stopping the progress thread
     */
    class BaseActivityStopProgressRunnable implements Runnable {

        BaseActivity activity;

        BaseActivityStopProgressRunnable(BaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            if (progressThread != null) {
                progressThread.stop();
            }
        }
    }

    /**
     * Inner class to update the progress bar
     * 
     *
     */
    class ProgressThread implements Runnable {

        /** True if it is in course */
        private boolean running = false;

        final void stop() {
            running = false;
            LOG.trace("ProgressThread", "[" + BaseActivity.this.toString() + "-" + this.toString() + "] Stop the progress thread");
        }

        final void start() {
            running = true;
            LOG.trace("ProgressThread", "[" + BaseActivity.this.toString() + "-" + this.toString() + "] Start the progress thread");
            // The first tick runs synchronously on the calling thread, which is the UI thread via
            // BaseActivityStartProgressRunnable.
            handler.removeCallbacks(this);
            run();
        }

        @Override
        public void run() {
            if (!running) {
                // This branch runs on the last posted tick after stop(). progress becomes 100,
                // which scales to 10000 and fills the bar, and nothing is reposted.
                progress = 100;
            } else {
                // While running, progress steps by 2 through 1, 3, …, 97; the step that would give
                // 99 wraps back to 1. A full cycle is 49 ticks of 20 ms, so about 980 ms.
                progress += 2;
                if (progress > 98) {
                    progress = 1;
                }
            }

            // Normalize our progress along the progress bar's scale
            int progressbarProgress = progress * 100;
            setSupportProgress(progressbarProgress);

            if (running) {
                // Reposts itself every 20 ms until stop() clears running. stop() itself never
                // touches the bar; the next tick does.
                handler.postDelayed(this, 20);
            }
        }
    }

}
