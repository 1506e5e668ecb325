/*
 * Headless login screen reached from a wizard flow. On resume, until authentication has completed,
 * it shows a layout, marks the splash screen as launched, and starts a MobileConnectionTask that
 * reports back through onAuthFinished. The callback records the outcome in the LoginByWizard
 * preference and closes the activity. The loginDone flag keeps later resumes from starting the
 * login again.
 */
package com.orange.fr.cloudorange.common.activities;

import android.os.Bundle;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.login.AuthenticationTask;
import com.orange.fr.cloudorange.common.login.MobileConnectionTask;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager.PreferencesEditor;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;

public class FromWizardActivity extends BaseActivity implements AuthenticationTask.AuthCallback {

    public PreferencesManager preferences;
    private boolean loginDone = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Until the callback arrives, every resume repeats the setup and resubmits the task under
        // unique_keep_new uniqueness.
        if (!loginDone) {
            System.out.println("==> " +  getIntent());
            // Check that we are called through intent.
            if (getIntent() != null) {
                // Load the ui
                setContentView(R.layout.activity_from_wizard);
                // Mark the splash screen as launched
                preferences = PreferencesManager.getInstance();
                PreferencesEditor editor = preferences.edit();

                // The flag is saved before the task starts, so it is stored even when
                // authentication later fails.
                editor.putBoolean(PreferenceKey.SplashscreenWasLaunched, true);
                editor.save();
                // Continue by doing the login
                MobileConnectionTask task = new MobileConnectionTask(this, this);
                AsyncTaskManager.getInstance().execute(task, AsyncTaskManager.TaskUniqueness.unique_keep_new, (Void)null);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared after the base onCreate, so the base class's resume-time status check is skipped
        // for this screen.
        checkStatusOnResume = false;
    }

    @Override
    protected boolean canGoBack() {
        return false;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {

    }

    @Override
    public void handleTopicMessage(TopicMessage msg) {

    }

    @Override
    public void onAuthFinished(boolean success) {
        // Set first so that any resume after this point does not restart the login.
        loginDone = true;

        preferences = PreferencesManager.getInstance();
        PreferencesEditor editor = preferences.edit();
        // Stored as an int: 1 for success and 0 for failure.
        editor.putInt(PreferenceKey.LoginByWizard, success ? 1 : 0);
        editor.save();
        finish();
    }

}
