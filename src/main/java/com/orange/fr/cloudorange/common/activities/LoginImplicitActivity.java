/*
 * Shows an implicit login screen that displays the session's phone number in a formatted message,
 * with a remember-me checkbox, a continue button and a button to switch to explicit login.
 * onCreate reads the user status and an optional callback class from the launching intent, then
 * builds the message. If the number cannot be formatted, it opens LoginActivity instead. The user
 * status is saved to the instance state bundle and read back in restoreState under the same key.
 * Back navigation cancels file transfers and returns to PresentationActivity, unless the screen
 * runs as an explicit login, where it reports a cancelled result.
 */
package com.orange.fr.cloudorange.common.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.EligibilityState;
import com.orange.fr.cloudorange.common.support.FileTransferManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.DeviceInfo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Implicit Authentication Activity
 *
 */
@Deprecated
public class LoginImplicitActivity extends BaseActivity {

    static final AppLogger logger = AppLogger.forClass(LoginImplicitActivity.class);

    CheckBox rememberMe;
    private Button continueButton;
    private Button changeButton;
    private PreferencesManager preferences;
    /**
     * Decides both the fallback in onCreate and the back behaviour in canGoBack: false means the
     * screen is the normal entry point, true means it returns a result to its caller.
     */
    boolean explicitLogin = false;

    EligibilityState userStatus = null;
    Class<?> callbackClass = null;

    /**
     * Starts managed Activity
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme must be assigned before super.onCreate so the base activity builds the window
        // with it.
        themeResId = R.style.Myco;
        super.onCreate(savedInstanceState);

        this.checkStatusOnResume = false;


        // The status is fetched from UserJourneyManager only when restoreState has not already
        // filled it from a saved bundle.
        if (userStatus == null) {
            userStatus = UserJourneyManager.getInstance().getUserStatus();
        }

        logger.info("onCreate", "User status = " + userStatus);

        setContentView(R.layout.activity_implicit_login);

        preferences = PreferencesManager.getInstance();

        // Each level of the chain is checked because the activity can be started without extras;
        // callbackClass then stays null.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().get("intentCallBackId")!= null) {

            callbackClass = (Class)getIntent().getExtras().getSerializable("intentCallBackId");
        }

        if (DeviceInfo.isSmartphone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        rememberMe = (CheckBox)findViewById(R.id.rememberMe);
        // Remember-me starts checked; later changes are handled by ImplicitRememberMeListener.
        rememberMe.setChecked(true);
        rememberMe.setOnCheckedChangeListener(new ImplicitRememberMeListener(this));

        // "Continue" button variables
        continueButton = (Button)this.findViewById(R.id.continu);
        continueButton.setText(this.getString(R.string.continueButton).toLowerCase());

        continueButton.setOnClickListener(new ContinueButtonListener(this));

        changeButton = (Button)this.findViewById(R.id.change);
        changeButton.setOnClickListener(new SwitchToLoginListener(this));

        // getting top message view and set its text content
        TextView topMessage = (TextView)this.findViewById(R.id.topMessage);

        // The format pads the number to 10 digits and groups them in pairs with spaces, so the
        // leading zero that int parsing drops comes back.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setGroupingSeparator(' ');

        DecimalFormat df = new DecimalFormat("0,0",dfs);
        df.setMinimumIntegerDigits(10);
        df.setGroupingSize(2);


        String msisdn = SessionManager.msisdn;
        // National numbers stored with the 33 prefix get a leading 0 instead; for example
        // 33612345678 becomes 0612345678, which parses to 612345678 and formats as "06 12 34 56
        // 78".
        if (msisdn != null && msisdn.startsWith("33")) {
            msisdn = msisdn.replaceFirst("33","0");
        }
        try {
            // A null or non-numeric number makes Integer.valueOf throw, which the catch below
            // turns into a switch to the explicit login screen.
            topMessage.setText(Html.fromHtml(getString(R.string.topMessageExplicitAuth,df.format(Integer.valueOf(msisdn).intValue()))));

        } catch (Exception e) {
            if(explicitLogin == false){
                // fallback if we can't get user's phone number to display
                logger.error("onCreate", "Error while getting phone number, go to explicit", e);
                Intent loginIntent = new Intent(this, LoginActivity.class);
                this.startActivity(loginIntent);
                overridePendingTransition(R.anim.push_up_in, R.anim.none);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        // The implicit-connect screen view is tracked on every resume, before the base class
        // resumes.
        TrackingManager.getInstance().trackImplicitConnect(this);
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void configureActionBarDefault() {
        setDefaultTitle();
    }

    /**
     * Handles back button usage
     */
    @Override
    public boolean canGoBack() {
        // return to PresentationActivity
        if (!explicitLogin){

            // Leaving implicit login toward the presentation screen cancels pending transfers
            // first.
            FileTransferManager.getInstance().cancel();

            Intent presentationIntent = new Intent(this, PresentationActivity.class);
            startActivity(presentationIntent);
            finish();
            overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
        }
        else{
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        // True tells the caller that the back press was handled here.
        return true;
    }

    @Override
    public void handleTopicMessage(TopicMessage message) {}

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The status is stored only when present; restoreState checks for the key before reading
        // it.
        if (outState != null && userStatus != null) {
            outState.putSerializable("BundleUserStatus", userStatus);
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {

        if (savedInstanceState != null && savedInstanceState.containsKey("BundleUserStatus")) {
            userStatus = (EligibilityState) savedInstanceState.getSerializable("BundleUserStatus");
        }
    }
}
