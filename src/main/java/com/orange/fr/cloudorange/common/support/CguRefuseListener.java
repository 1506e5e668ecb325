/*
 * When the user refuses the terms, logs the user out with a redirect error chosen by fromAuthent.
 * Outside the authentication flow it also opens PresentationActivity.
 */
package com.orange.fr.cloudorange.common.support;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.orange.fr.cloudorange.common.activities.PresentationActivity;
import com.orange.fr.cloudorange.common.model.RedirectError;

final class CguRefuseListener implements DialogInterface.OnClickListener {
    final boolean fromAuthent;
    final Activity activity;

    CguRefuseListener(boolean fromAuthent, Activity activity) {
        this.fromAuthent = fromAuthent;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        // During authentication the plain refusal error is used. Otherwise the with-redirect
        // variant is used, and the presentation screen is opened below.
        if (fromAuthent) {
            SessionManager.getInstance().logout(RedirectError.CguRefused);
        } else {
            SessionManager.getInstance().logout(RedirectError.CguRefusedWithRedirect);
        }
        if (!fromAuthent) {
			//On redirect to presentation activity
            Intent i = new Intent(activity, PresentationActivity.class);
			// The cause extra carries the name of BackendCguAcceptingError, not the error passed
			// to logout.
			i.putExtra("cause", RedirectError.BackendCguAcceptingError.name());
			activity.startActivity(i);
			activity.finish();
        }
    }
}
