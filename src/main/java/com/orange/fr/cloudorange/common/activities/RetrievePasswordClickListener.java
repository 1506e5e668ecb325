/*
 * Leaves the login screen for password retrieval. The click is tracked, the layout is shown as
 * pressed, and the keyboard is hidden for both fields. RetrievePasswordActivity is then started
 * with the callback class, after which the login activity finishes.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.support.TrackingManager;

/**
 * On click launches the password retrieval screen
 *
 */
class RetrievePasswordClickListener implements View.OnClickListener {

    final LoginActivity activity;
    final RelativeLayout layout;

    RetrievePasswordClickListener(LoginActivity activity, RelativeLayout layout) {
        super();

        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public void onClick(View arg0) {
        TrackingManager.getInstance().trackLostPassword();

        layout.setPressed(true);

        // hide keyboard
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Called with both fields' window tokens, since either field may hold the keyboard; the
        // flag 0 requests no special hide behaviour.
        imm.hideSoftInputFromWindow(activity.passwordField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(activity.loginField.getWindowToken(), 0);

        Intent intent = new Intent(activity, RetrievePasswordActivity.class);
        intent.putExtra("intentCallBackId", activity.callbackClass);
        activity.startActivity(intent);

        // Slide animation
        activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        // Finished after the transition is set, so going back does not return to this login
        // screen.
        activity.finish();
    }
}
