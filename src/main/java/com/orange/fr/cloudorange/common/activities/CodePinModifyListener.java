/*
 * Click handler that records a modify-lock-code tracking event and then opens CodePinActivity in
 * MODIFY mode.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.Intent;
import android.view.View;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.support.TrackingManager;

class CodePinModifyListener implements View.OnClickListener {

    final private CodePinManagementActivity activity;

    CodePinModifyListener(CodePinManagementActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TrackingManager.getInstance().trackModifyLockCode();

        Intent intent = new Intent(MyCo.getAppContext(), CodePinActivity.class);
        // The enum is passed as a Serializable extra under the key "mode"; the other lock-code
        // listener uses the same key.
        intent.putExtra("mode", CodePinActivity.PinMode.MODIFY);
        activity.startActivity(intent);
    }
}
