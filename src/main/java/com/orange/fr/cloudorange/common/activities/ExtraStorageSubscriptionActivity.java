/*
 * Specializes the generic subscription screen for the extra-storage option by supplying its texts,
 * legal document type and tracking hooks to SubscriptionActivity. The subscription itself goes
 * through UserJourneyManager in getSubscriptionResult, and the outcome is routed in
 * handleSubscribeResult. On success it opens UserJourneySimpleActivity with an end-of-subscription
 * status and closes; when already subscribed or on error it shows an error dialog instead.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.Intent;
import android.text.Html;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.EligibilityState;
import com.orange.fr.cloudorange.common.model.LegalDocument;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.PurchaseType;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager.SubscribeResult;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class ExtraStorageSubscriptionActivity extends SubscriptionActivity{


    @Override
    protected void onResume() {
        // Records the screen view on every return to the foreground, before the base class
        // resumes.
        TrackingManager.getInstance().trackMoreStorage(this);
        super.onResume();
    }

    @Override
    protected void onShowControls(){
        // Closes this screen instead of showing controls, sliding with the left-push animation
        // pair.
        finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }



    @Override
    protected void handleSubscribeResult(SubscribeResult result) {


        // Only these three outcomes are handled; any other result value leaves the screen open
        // without feedback.
        if (result == SubscribeResult.Succeed) {

            Intent intent = new Intent(this, UserJourneySimpleActivity.class);
            // The status goes in as the enum name string, while the option goes in as a
            // Serializable enum, so the receiver has to read them with getStringExtra and
            // getSerializableExtra respectively.
            intent.putExtra("USER_STATUS", EligibilityState.END_SUBSCRIBE.name());
            intent.putExtra("OCC_OPTION", PurchaseType.MoreStorageOption);
            startActivity(intent);
            finish();

        } else if (result == SubscribeResult.AlreadySubscribed) {
            createErrorDialog(this,
                    null,
                    result).show();
        } else if (result == SubscribeResult.Error) {
            createErrorDialog(this,
                    null,
                    result).show();
        }
    }


    @Override
    protected SubscribeResult getSubscriptionResult() {
        // Only a non-error result refreshes the user status, so AlreadySubscribed also triggers a
        // fresh status fetch.
        SubscribeResult result = UserJourneyManager.getInstance().subscribeToOption();
        if (result == SubscribeResult.Error) {
            // Subscribing to option is not OK.
            logger.error("doInBackground", "Subscribing to the option failed !");
            result = SubscribeResult.Error;
        } else {
            UserJourneyManager.getInstance().fetchUserStatus();
        }
        return result;
    }

    @Override
    protected String getTitleText(){
        return getString(R.string.extraStorageDesc1);
    }

    @Override
    protected String getMessageText(){
        // Falls back to "?" when the login is unset, and a blank login is also replaced by "?".
        String login = PreferencesManager.getInstance().getString(PreferenceKey.UserLogin, "?");
        if(login.trim().equals("")){
            login = "?";
        } else {
            try {
                // A numeric login is reformatted as a grouped phone number, for example
                // "0612345678" parses to 612345678, and ten minimum digits in groups of two give
                // "06 12 34 56 78". A non-numeric login, or one beyond int range, throws here, and
                // the raw login is kept because the exception is swallowed.
                int num = Integer.valueOf(login);

                DecimalFormatSymbols d2 = new DecimalFormatSymbols();
                d2.setGroupingSeparator(' '); // Used to have a nice display to read the phone number
                DecimalFormat format = new DecimalFormat("0,0", d2);
                format.setMinimumIntegerDigits(10);
                format.setGroupingSize(2);
                String prettyNumber = format.format(num);

                login = Html.fromHtml(prettyNumber).toString();
            }catch (Exception ex){

            }
        }

        // The resulting login fills the placeholder of the extraStorageDesc2 string resource.
        return getString(R.string.extraStorageDesc2,  login == null ? "?" : login);
    }

    @Override
    protected String getLearnMoreText(){
        return getString(R.string.extraStorageLearMoreDesc);
    }

    @Override
    protected String getActionBarTitle(){
        return null;
    }

    @Override
    protected boolean onRefresh() {
        // Always reports true, whatever the screen state.
        return true;
    }

    @Override
    protected void onSubscriptionSuccess(){
        // Maps the base class's success hook to the subscribe-click tracking event.
        TrackingManager.getInstance().trackSubscribeClick();
    }

    @Override
    protected void onProceed(){
        // Maps the base class's proceed hook to the cancel-subscription tracking event.
        TrackingManager.getInstance().trackCancelSubscription();
    }

    @Override
    protected LegalDocument getDisplayType(){
        return  LegalDocument.MoreStorageLegalInformation;
    }

    @Override
    protected String getCancelText(){
        return getString(R.string.userJourneyEligibleSubscribeButonCnacel);
    }
}
