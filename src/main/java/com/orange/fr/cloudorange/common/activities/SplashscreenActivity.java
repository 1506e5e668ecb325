/*
 * Runs first at launch: it registers install tracking with AppsFlyer, starts AppGarden when it is
 * activated, records launch flags in preferences and, when a PIN code is stored, opens
 * CodePinActivity in verify mode. onResume acts as the gate for going further. Under international
 * or unknown roaming it shows a popup; otherwise, once pinChecked is true, it starts InitTask when
 * the network is available and RememberMeTask when it is not. The platform delivers the PIN result
 * to onActivityResult before onResume runs again, so a successful check lets that next resume
 * continue. The SplashscreenStateListener added in onCreate is removed in onDestroy.
 */
package com.orange.fr.cloudorange.common.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.login.InitTask;
import com.orange.fr.cloudorange.common.login.RememberMeTask;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.RoamingType;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.RoamingDetector;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.dialog.DialogListener;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.DebugUtils;
import com.orange.fr.cloudorange.common.utilities.DeviceInfo;

import net.alremex.appgarden.sdk.AppGardenAgent;

public class SplashscreenActivity extends BaseActivity {
    private static final AppLogger logger = AppLogger.forClass(SplashscreenActivity.class);
    public PreferencesManager preferences;
    DialogListener listener;
    /**
     * Stays false until the PIN check returns RESULT_OK or no PIN is stored; until then onResume
     * only checks roaming.
     */
    boolean pinChecked = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.activity_splashscreen);
        TextView textView = (TextView) findViewById(R.id.splashscreen_title);
        textView.setTypeface(Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-Th.otf"));
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    final void onShowControls() {
        final InitTask task = new InitTask(this);
        // Every resume with network calls this, so the unique_keep_old setting decides what
        // happens when an InitTask is already running.
        AsyncTaskManager.getInstance().execute(task, AsyncTaskManager.TaskUniqueness.unique_keep_old, (Void[]) null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (DebugUtils.isAppGardenActivated()) {
            AppGardenAgent.onActivityResult(requestCode, resultCode, data);
        }
        // Request code 1 is the PIN verification. Only RESULT_OK sets pinChecked; any other result
        // leaves it false, and the screen does not move on.
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case RESULT_OK:
                        pinChecked = true;
                        break;
                    default:
                }
                break;
            default:
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DeviceInfo.isSmartphone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The result stays cancelled unless something later replaces it.
        setResult(RESULT_CANCELED);
        showSplashscreen = false;
        checkStatusOnResume = false;

        // AppsFlyer initialize
        String havasAppId = getResources().getString(R.string.havasAppId);
        logger.info("onCreate", "Havas app id loaded");
        AppsFlyerLib.setAppsFlyerKey(havasAppId);
        AppsFlyerLib.sendTracking(getApplicationContext());

        // Full screen, plus a hidden navigation bar on Ice Cream Sandwich and later, gives the
        // splash the whole display.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        // Hide action bar
        getSupportActionBar().hide();
        logger.info("[onCreate] Current environment : " + "prod".toString().toUpperCase());
        logger.info("[onCreate] Screen information : \n" + DeviceInfo.getDeviceInfo());

        if (DebugUtils.isAppGardenActivated()) {
            logger.info("onCreate", "AppGarden is activated");
            try {
                AppGardenAgent.startSchoolYear(this, getString(R.string.appGardenKey));
            } catch (Exception e) {
                logger.error("onCreate", "Unable to activate appGarden");
            }
        } else {
            logger.info("onCreate", "AppGarden is not activated");
        }

        TrackingManager.getInstance().trackSplash();
        TrackingManager.getInstance().updateCacheLabel();

        // Continue creating the view
        setContentView(R.layout.activity_splashscreen);
        preferences = PreferencesManager.getInstance();
        this.pinChecked = false;

        // A missing or empty stored PIN means no verification is needed, so pinChecked becomes
        // true at once.
        String code = preferences.getString(PreferenceKey.UserPinCode, "");
        if (code != null && !code.equalsIgnoreCase("")) {
            Intent intent = new Intent(MyCo.getAppContext(), CodePinActivity.class);
            intent.putExtra("mode", CodePinActivity.PinMode.VERIFY);
            startActivityForResult(intent, 1);
        } else {
            this.pinChecked = true;
        }

        PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();
        editor.putBoolean(PreferenceKey.SplashscreenWasLaunched, true);
        String libVlc = MyCo.getAppContext().getString(R.string.skipLibVlc);
        // Boolean.parseBoolean returns true only for "true", ignoring case; any other resource
        // text stores false.
        editor.putBoolean(PreferenceKey.SkipLibVlc, Boolean.parseBoolean(libVlc));
        editor.commit();

        TextView textView = (TextView) findViewById(R.id.splashscreen_title);
        Typeface type = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-Th.otf");
        textView.setTypeface(type);

        listener = new SplashscreenStateListener(this);
        this.addListener(listener);
    }

    @Override
    protected void onDestroy() {
        this.removeListener(listener);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        RoamingType roamingMode = RoamingDetector.getRoamingMode();
        // The roaming check comes before the PIN state, so a roaming user sees the popup and
        // neither task starts.
        if (roamingMode == RoamingType.International || roamingMode == RoamingType.Unknown) {
            PopupManager.getInstance().showPopup(this, PopupManager.PopupType.ROAMING);
        } else if (pinChecked) {
            if (NetworkHelper.isNetworkAvailable()) {
                this.onShowControls();
            } else {
                this.onRefresh();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void restoreState(Bundle pSavedState) {

    }

    @Override
    public void handleTopicMessage(TopicMessage message) {

    }

    @Override
    protected boolean canGoBack() {
        // Back is disabled on this screen.
        return false;
    }

    public void onRefresh() {
        // Used when there is no network: RememberMeTask runs in place of InitTask.
        RememberMeTask task = new RememberMeTask(this);
        AsyncTaskManager.getInstance().execute(task, AsyncTaskManager.TaskUniqueness.unique_keep_old);
    }
}
