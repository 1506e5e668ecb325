/*
 * Saves the remember-me box of the implicit login screen to preferences each time it changes. The
 * new checked value is written under the RememberMe key and committed at once. The handler uses
 * only that value, not the activity it holds.
 */
package com.orange.fr.cloudorange.common.activities;

import android.widget.CompoundButton;

import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.support.PreferencesManager;

/**
 * To check the box "remember me" on the login screen
 *
 */
class ImplicitRememberMeListener implements CompoundButton.OnCheckedChangeListener {
    final LoginImplicitActivity activity;

    ImplicitRememberMeListener(LoginImplicitActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();

        editor.putBoolean(PreferenceKey.RememberMe, isChecked);

        editor.commit();
    }
}
