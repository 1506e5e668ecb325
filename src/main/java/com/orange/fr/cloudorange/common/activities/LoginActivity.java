/*
 * Credential login form with a login field and a dropdown of saved logins, a password field with a
 * visibility toggle, remember-me, forgotten-password and validate actions, each wired to a
 * listener that receives this activity. doLogin validates the trimmed inputs, checks connectivity,
 * hides the keyboard, and submits a CredentialsAuthTask with the stored remember-me choice and an
 * optional callback class from the launching intent. The activity also receives
 * authentication-manager state changes and shuts the manager down with a toast on failure.
 */
package com.orange.fr.cloudorange.common.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.orange.authentication.manager.OLAuthenticationListener;
import com.orange.authentication.manager.OLAuthenticationManager;
import com.orange.authentication.manager.OLAuthenticationState;
import com.orange.authentication.manager.OLStateChangedException;
import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.login.CredentialsAuthTask;
import com.orange.fr.cloudorange.common.model.BuildEnvironment;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.dialog.DialogHolder;
import com.orange.fr.cloudorange.common.dialog.DialogListener;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.DebugUtils;
import com.orange.fr.cloudorange.common.utilities.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that display login activity.
 */
@Deprecated
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LoginActivity extends BaseActivity implements OLAuthenticationListener,
                                                           DialogListener {

    private static final AppLogger logger = AppLogger.forClass(LoginActivity.class);

    public PreferencesManager preferences;
    private ToggleButton showPasswordToggle;
    ToggleButton rememberMeToggle;
    AutoCompleteTextView loginField;
    EditText passwordField;
    ImageButton forgottenPasswordButton;
    Button validateButton;
    /**
     * Optional class taken from the "intentCallBackId" extra and passed to the auth task; it stays
     * null when the extra is absent.
     */
    Class<?> callbackClass = null;
    /**
     * Holds the last trimmed login read by doLogin; the field is package-private, so listeners in
     * the package can reach it.
     */
    String login = "";

    final void doLogin() {
        // Both inputs are trimmed, so a whitespace-only value counts as empty.
        login = loginField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();

        // In a debug build the typed values are replaced by the resource defaults before
        // validation.
        if (DebugUtils.isDebugBuild()) {
            logger.info("doLogin", "User is a monkey : set default login & password");
            login  = getResources().getString(R.string.debugDefaultLogin);
            password = getResources().getString(R.string.debugDefaultPassword);
        }

        // The checks run in order: empty fields show a toast, then missing connectivity shows a
        // popup, and only then is the task submitted.
        if (login.equals("") || password.equals("")) {
            CloudUtils.showToastMessage(getApplicationContext().getString(R.string.error_msg_login), Toast.LENGTH_LONG);
        } else if (!NetworkHelper.isNetworkAvailable()) {
            PopupManager.getInstance().showPopup(this, PopupManager.PopupType.NO_CONNECTION_DIALOG);
        } else {
            final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
            // Reads the stored RememberMe preference rather than the toggle state; it defaults to
            // false when unset.
            boolean remember = preferences.getBoolean(PreferenceKey.RememberMe, false);
            // The task is submitted with unique_keep_old uniqueness and carries the callback class
            // so the task can act on it after authentication.
            AsyncTaskManager.getInstance().execute(new CredentialsAuthTask(this, login, password, remember, callbackClass), AsyncTaskManager.TaskUniqueness.unique_keep_old);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, the first point where the base class can read it.
        themeResId = R.style.Myco;
        super.onCreate(savedInstanceState);
        checkStatusOnResume = false;
        setKillable(false);
        setContentView(R.layout.activity_explicit_login);

        if (DeviceInfo.isSmartphone()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        final Intent activityIntent = getIntent();
        if ((activityIntent != null) && (activityIntent.getExtras() != null)
                && (activityIntent.getExtras().get("intentCallBackId") != null)) {
            callbackClass = (Class<?>)activityIntent.getExtras().getSerializable("intentCallBackId");
        }

        preferences = PreferencesManager.getInstance();

        showPasswordToggle = (ToggleButton)findViewById(R.id.showPassword);
        showPasswordToggle.setOnCheckedChangeListener(new PasswordVisibilityListener(this));

        rememberMeToggle = (ToggleButton) findViewById(R.id.rememberMe);
        // Remember-me starts checked on every creation; the listener is attached afterwards, so
        // this does not fire it.
        rememberMeToggle.setChecked(true);
        rememberMeToggle.setOnCheckedChangeListener(new RememberMeListener(this));
        loginField = (AutoCompleteTextView)findViewById(R.id.autocompleteLogin);

        // LoginSaveIdx holds the number of saved logins; zero hides the dropdown button and uses
        // the plain text-field background.
        final int size = preferences.getInt(PreferenceKey.LoginSaveIdx, 0);
        final ImageButton accountListButton = (ImageButton) findViewById(R.id.autoCompleteButton);
        if (size == 0) {
            loginField.setBackgroundResource(R.drawable.textfield_activated_holo_light);
            accountListButton.setVisibility(View.GONE);
        } else {
            loginField.setBackgroundResource(R.drawable.spinner_default_holo_light);
            accountListButton.setVisibility(View.VISIBLE);
        }
        List<String> Array = new ArrayList<String>();
        // Each saved login is read under LoginSave with the index as a sub-key, and a missing
        // entry becomes an empty string.
        for (int i = 0;i<size;i++)
            Array.add(preferences.getString(PreferenceKey.LoginSave, String.valueOf(i),""));

        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, Array);

        loginField.setAdapter(adapter);
        accountListButton.setOnClickListener(new AccountDropdownListener(this));

        loginField.setOnFocusChangeListener(new EmailFocusListener(this));
        passwordField = (EditText)findViewById(R.id.editTextPassword);

        // This prefill checks the debug mode setting, which is a separate check from the
        // isDebugBuild override in doLogin.
        if (DebugUtils.getDebugMode() == BuildEnvironment.Debug) {
            loginField.setText(getResources().getString(R.string.debugDefaultLogin));
            passwordField.setText(getResources().getString(R.string.debugDefaultPassword));
        }

        loginField.setOnKeyListener(new EnterKeyListener(this));
        passwordField.setOnEditorActionListener(new LoginEditorActionListener(this));

        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.layoutLogin);
        forgottenPasswordButton = (ImageButton) findViewById(R.id.forgottenPasswordButton);
        forgottenPasswordButton.setOnClickListener(new RetrievePasswordClickListener(this, layout));
        // Validate
        validateButton = (Button)findViewById(R.id.validate);
        validateButton.setOnClickListener(new LoginButtonListener(this));
        // The login field takes focus so typing can start without a tap.
        loginField.requestFocus();

        final TextView forward = (TextView)findViewById(R.id.textViewImageLogin);
        forward.setOnClickListener(new ForwardClickListener(this));
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
    }

    @Override
    public void handleTopicMessage(TopicMessage msg) {

    }

    @Override
    protected void onResume() {
        TrackingManager.getInstance().trackExplicitConnect(this);
        super.onResume();
    }

    @Override
    protected void configureActionBarDefault() {
        // Replaces the base action-bar setup with the default title only.
        setDefaultTitle();
    }

    @Override
    public boolean canGoBack() {
        // Back always closes the form and reports the event as handled.
        finish();
        return true;
    }

    @Override
    public void onDialogButton(DialogHolder dialogHolder, PopupManager.PopupType dialogType, PopupManager.ButtonType button) {

    }

    @Override
    public void onDialogShow(PopupManager.PopupType popupType) {

    }

    @Override
    public void onDialogDismiss(PopupManager.PopupType popupType) {

    }

    @Override
    public void stateChanged(OLAuthenticationState oldState, OLAuthenticationState newState,
            OLStateChangedException exception) {
        // READY is acknowledged with no action, only FAILURE reacts, and every other state is
        // ignored.
        if (newState.equals(OLAuthenticationState.READY)) {
        } else if (newState == OLAuthenticationState.FAILURE) {
            // The manager is shut down before the error toast is shown.
            OLAuthenticationManager.getInstance().shutdown();
            CloudUtils.showToastMessage(getApplicationContext().getString(R.string.ERROR_AUTHENTICATION), Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
