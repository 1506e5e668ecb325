/*
 * Subscription screen for the premium option, run in one of two modes chosen by the FROM_SETTINGS
 * extra. The flag is saved and restored, and it shapes the title, message, cancel label, action
 * bar and what happens when the screen is left. getSubscriptionResult subscribes and, when needed,
 * checks that the legal terms were accepted. handleSubscribeResult then moves to a confirmation
 * screen on success, or shows an error dialog or logs out on failure. Outside settings mode, the
 * user status is read once in onCreate and used for the texts.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.Intent;
import android.os.Bundle;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.EligibilityState;
import com.orange.fr.cloudorange.common.model.LegalDocument;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.PurchaseType;
import com.orange.fr.cloudorange.common.model.RedirectError;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager.PreferencesEditor;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager.SubscribeResult;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.dialog.MessageDialog;

public class PremiumOptionSubscriptionActivity extends SubscriptionActivity {

    /**
     * True when opened from settings; read from the launching intent, then from saved state after
     * recreation.
     */
    private boolean fromSettings = false;
    /**
     * User status read in onCreate, only when not opened from settings; stays null otherwise.
     */
    protected EligibilityState subscriptionState;
    /**
     * Set once a non-success result has been handled, and used to decide whether to track the
     * confirmation.
     */
    private boolean hasHandledResult = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both the theme and the user status are set before super.onCreate runs, so they already
        // hold their values while the base class builds the screen.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromSettings = extras.getBoolean("FROM_SETTINGS", false);
        }
        if (!fromSettings) {
            themeResId = R.style.Myco;
            subscriptionState = UserJourneyManager.getInstance().getUserStatus();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        TrackingManager.getInstance().trackSubscriptionPage(this);
        super.onResume();
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        // Reads back the flag that onSaveInstanceState writes, defaulting to false when it is
        // absent.
        fromSettings = savedInstanceState.getBoolean("FROM_SETTINGS", false);
    }


    @Override
    protected void onShowControls() {
        // Three exits. From settings, the screen just closes with a slide animation. A restricted
        // user continues into the app. Anyone else is logged out with a manual reason.
        if (fromSettings) {
            this.finish();
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        } else if (UserJourneyManager.getInstance().isUserRestricted()) {

            // clear the first elected message flag
            PreferencesEditor preferencesEditor = PreferencesManager.getInstance().edit();
            // Resets the first-elected-message preference before leaving.
            preferencesEditor.putBoolean(PreferenceKey.FirstElectedMessage, false);
            preferencesEditor.commit();


            Intent intent;
            // Until the opt-in screen has been shown, the user goes to the first sync setup. After
            // that, the user goes to the dashboard with flags asking it to start a sync and
            // marking that the user has logged in.
            if(!PreferencesManager.getInstance().getBoolean(PreferenceKey.OptinShowed, false)) {
                intent = new Intent(this, SyncFirstParamActivity.class);
            } else {
                intent = new Intent(this, DashboardActivity.class);
                intent.putExtra("DO_LAUNCH_SYNC", true);
                intent.putExtra("USER_HAS_LOGGED", true);
            }
            startActivity(intent);
            this.finish();
        } else {
            SessionManager.getInstance().logout(RedirectError.Manual);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("FROM_SETTINGS", fromSettings);
    }

    @Override
    protected void handleSubscribeResult(SubscribeResult subscribeResult ){
        // On success, the confirmation screen gets the END_SUBSCRIBE status. It gets PremiumOption
        // when the user was restricted before and Subscription otherwise.
        if(subscribeResult == SubscribeResult.Succeed){
            Intent intent = new Intent(this, UserJourneySimpleActivity.class);
            intent.putExtra("USER_STATUS",EligibilityState.END_SUBSCRIBE.name());
            if (UserJourneyManager.getInstance().wasPreviouslyRestricted()){
                intent.putExtra("OCC_OPTION",PurchaseType.PremiumOption);
            } else {
                intent.putExtra("OCC_OPTION", PurchaseType.Subscription);
            }
            startActivity(intent);
            this.finish();
        } else if (subscribeResult == SubscribeResult.AlreadySubscribed) {
            hasHandledResult = true;
            createErrorDialog(this,null,subscribeResult ).show();
        } else if (subscribeResult == SubscribeResult.Error){
            hasHandledResult = true;
            if (fromSettings) {
                createErrorDialog(this, null, subscribeResult).show();
            } else {
                MessageDialog dialog = createErrorDialog(this, null, subscribeResult);
                // Outside settings, the error dialog gets an extra button that only dismisses it.
                dialog.addButton(getString(R.string.errorWhenSubscribingButton), new DismissDialogClickListener(this, dialog));
                dialog.show();
            }
        } else if( subscribeResult == SubscribeResult.AcceptingCGUError){
            hasHandledResult = true;
            // A subscription that went through while term acceptance failed ends the session with
            // a redirect reason specific to that failure.
            SessionManager.getInstance().logout(RedirectError.BackendCguAcceptingErrorWithRedirect);
        }
        // Confirmation tracking is sent only outside settings mode, and only once a failure branch
        // has set the flag.
        if(!fromSettings && hasHandledResult) {
            TrackingManager.getInstance().trackSubscribeConfirm(true, this);
        }
    }

    @Override
    protected SubscribeResult getSubscriptionResult() {
        // A successful subscription is turned into AcceptingCGUError when the shown legal document
        // is dismissible and the session still has no accepted terms. Only a clean success
        // refreshes the user status. The log tags name doInBackground because this runs from the
        // base class's background step.
        SubscribeResult result =  UserJourneyManager.getInstance().subscribeToOption();
        if (result == SubscribeResult.Error) {
            logger.error("doInBackground", "Subscribing to the option failed !");
        } else if (getDisplayType().dismissible && !SessionManager.getInstance().isCguAccepted()){
            logger.error("doInBackground", "Subscribing to the option succeed but accepting CGU failed !");
            result = SubscribeResult.AcceptingCGUError;
        } else {
            UserJourneyManager.getInstance().fetchUserStatus();
        }
        return result;
    }


    @Override
    protected String getTitleText() {
        // From settings, the title is a fixed description. Otherwise it is the access text of the
        // user status, or a refusal text when no status was read.
        return fromSettings ? getString(R.string.userJourneyEligibleSubscribeDesc1) :
                (subscriptionState != null ? getString(subscriptionState.getAccessRes()) : getString(R.string.accesDashboardRefused));
    }

    @Override
    protected String getMessageText() {
        if (fromSettings) {
            return getString(R.string.userJourneyEligibleSubscribeDesc2);
        } else if(subscriptionState != null) {
            // The stored login is formatted as a number and inserted into the status description;
            // "?" is used when no login is stored.
            String userLogin = PreferencesManager.getInstance().getString(PreferenceKey.UserLogin, "?");
            return getString(subscriptionState.getDescriptionRes(), CloudUtils.formatNumber(userLogin));
        } else {
            return getString(R.string.userJourneyEligibleSubscribeDesc2);
        }
    }

    @Override
    protected String getLearnMoreText() {
        return getString(R.string.extraStorageLearMoreDesc);
    }

    @Override
    protected boolean onRefresh() {
        return true;
    }

    @Override
    protected void onSubscriptionSuccess() {
        TrackingManager.getInstance().trackSubscribeClick();
    }

    @Override
    protected void onProceed() {
        TrackingManager.getInstance().trackCancelSubscription();
    }

    @Override
    protected LegalDocument getDisplayType(){
        // Restricted users see the extra-storage legal information, and everyone else sees the
        // general terms. This choice also decides the term-acceptance check in
        // getSubscriptionResult.
        return UserJourneyManager.getInstance().isUserRestricted() ? LegalDocument.MoreStorageLegalInformation : LegalDocument.CGU;
    }

    @Override
    protected String getCancelText() {
        // Shows "ignore" only for a restricted user outside settings; every other case shows the
        // cancel label.
        return fromSettings ? getString(R.string.userJourneyEligibleSubscribeButonCnacel) : (UserJourneyManager.getInstance().isUserRestricted() ? getString(R.string.ignore) : getString(R.string.userJourneyEligibleSubscribeButonCnacel));
    }

    @Override
    protected void configureActionBarDefault() {
        // Only the settings mode configures the default action bar; otherwise the base
        // configuration is skipped.
        if(fromSettings) {
            this.configureActionBar(false);
        }
    }

    @Override
    protected String getActionBarTitle() {
        // Only a restricted user outside settings gets a title; null is returned in every other
        // case.
        if (!fromSettings && UserJourneyManager.getInstance().isUserRestricted()) {
            return getString(R.string.userJourneyRestricted);
        }
        return null;
    }
}
