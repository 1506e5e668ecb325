/*
 * Reacts to the lock-code switch. Turning it on opens CodePinActivity in ACTIVATE mode, and
 * turning it off opens it in DEACTIVATE mode, each after its own tracking event. Changes are
 * ignored while the activity's resumeInProgress or updatingToggle flag is set, so a switch change
 * made while either flag is raised does not open the PIN screen.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.Intent;
import android.widget.CompoundButton;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.support.TrackingManager;

class CodePinSwitchListener implements CompoundButton.OnCheckedChangeListener {

    final private CodePinManagementActivity activity;

    CodePinSwitchListener(CodePinManagementActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // avoid to react during resume
        if (!activity.resumeInProgress && !activity.updatingToggle) {
            // No PIN setting changes here; CodePinTask saves or clears the code once the PIN
            // screen's entry has been checked.
            if (isChecked) {
                CodePinManagementActivity.logger.debug("onCheckedChanged", "set on");
                TrackingManager.getInstance().trackLockCodeOn();

                Intent intent = new Intent(MyCo.getAppContext(), CodePinActivity.class);
                intent.putExtra("mode", CodePinActivity.PinMode.ACTIVATE);
                activity.startActivity(intent);

            } else {
                CodePinManagementActivity.logger.debug("onCheckedChanged", "set off");
                TrackingManager.getInstance().trackLockCodeOff();

                Intent intent = new Intent(MyCo.getAppContext(), CodePinActivity.class);
                intent.putExtra("mode", CodePinActivity.PinMode.DEACTIVATE);
                activity.startActivity(intent);
            }
        }
    }
}
