/*
 * Switches the login password field between plain and masked text as its box is checked or
 * unchecked. The transformation method and the input type are always changed together. The cursor
 * position is read beforehand and put back afterwards.
 */
package com.orange.fr.cloudorange.common.activities;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.widget.CompoundButton;

/**
 * Shows or hides the password when the box is checked
 *
 */
class PasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener {
    final LoginActivity activity;

    PasswordVisibilityListener(LoginActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Captured first because changing the input type and the transformation can move the
        // cursor away from where the user left it.
        int cursorPosition = activity.passwordField.getSelectionStart();

        TransformationMethod tm;

        if (isChecked) {
            // show password
            tm = new SingleLineTransformationMethod();
            activity.passwordField.setTransformationMethod(tm);
            activity.passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            // hide password
            tm = new PasswordTransformationMethod();
            activity.passwordField.setTransformationMethod(tm);
            // Combines the text class with the password variation, so the field is flagged as a
            // password again.
            activity.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        activity.passwordField.setSelection(cursorPosition);
    }
}
