/*
 * Keeps the tracking opt-in switch in step with storage and the tracking service. Each check
 * change writes the new value under PreferenceKey.SendTraking, saves it, then turns
 * TrackingManager on or off to match.
 */
package com.orange.fr.cloudorange.common.activities;

import android.widget.CompoundButton;

import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;

class SendTrackingCheckListener implements CompoundButton.OnCheckedChangeListener {

    final GlobalSettingActivity settingActivity;
    final PreferencesManager settings;

    SendTrackingCheckListener(GlobalSettingActivity settingActivity, PreferencesManager settings) {
        this.settingActivity = settingActivity;
        this.settings = settings;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The two branches differ only in the boolean that is written and passed on.
        if (isChecked) {
            GlobalSettingActivity.logger.debug("onCheckedChanged", "set on");
            // The preference is saved before tracking is switched, so the stored value and the
            // live flag agree once the callback returns.
            PreferencesManager.PreferencesEditor editor = settings.edit();
            editor.putBoolean(PreferenceKey.SendTraking, true);
            editor.save();
            TrackingManager.getInstance().setTrackingActive(true);
        } else {
            GlobalSettingActivity.logger.debug("onCheckedChanged", "set off");
            PreferencesManager.PreferencesEditor editor = settings.edit();
            editor.putBoolean(PreferenceKey.SendTraking, false);
            editor.save();
            TrackingManager.getInstance().setTrackingActive(false);
        }
    }
}
