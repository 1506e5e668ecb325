/*
 * Stores the remember-me box of the login screen in preferences whenever it is toggled, putting
 * the new checked value under RememberMe and committing it. LoginButtonListener and
 * LoginEditorActionListener also write this key from the toggle before each login.
 */
package com.orange.fr.cloudorange.common.activities;

import android.widget.CompoundButton;

import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.support.PreferencesManager;

/**
 * To check the box "remember me" on the login screen
 *
 */
class RememberMeListener implements CompoundButton.OnCheckedChangeListener {
    final LoginActivity activity;

    RememberMeListener(LoginActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
        PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();

        editor.putBoolean(PreferenceKey.RememberMe, isChecked);

        editor.commit();
    }
}
