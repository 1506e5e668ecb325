/*
 * Base for activities that need the user's journey state. onCreate fills journey from
 * UserJourneyManager when nothing has set it. journeySource defaults to fromBackground, is saved
 * under "FROM_AUTHENT" with the instance state, and is read back from that key by restoreState.
 */
package com.orange.fr.cloudorange.common.activities;

import android.os.Bundle;

import com.orange.fr.cloudorange.common.model.EligibilityState;
import com.orange.fr.cloudorange.common.model.LoginOrigin;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;

public abstract class BaseUserJourneyActivity extends BaseActivity {


    protected EligibilityState journey;
    protected LoginOrigin journeySource = LoginOrigin.fromBackground;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A journey value that is already set is kept.
        if (journey == null) {
            journey = UserJourneyManager.getInstance().getUserStatus();
        }

    }


    @Override
    protected void restoreState(Bundle state) {
        // A state without the key leaves journeySource unchanged.
        if (state != null && state.containsKey("FROM_AUTHENT")) {
            journeySource = (LoginOrigin) state.getSerializable("FROM_AUTHENT");
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putSerializable("FROM_AUTHENT", journeySource);
    }

}
