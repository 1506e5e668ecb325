/*
 * Adds the text typed in the contact field as a recipient when the field loses focus, but only if
 * the text fits the share type.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;

import com.orange.fr.cloudorange.common.utilities.TextUtilities;

class ShareFocusChangeListener implements View.OnFocusChangeListener {
    final ShareActivity activity;

    ShareFocusChangeListener(ShareActivity p_activity) {
        activity = p_activity;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // If losing focus, take the content as a contact address
        if (!hasFocus) {
            String value = activity.currentContactInput.getText().toString();
            if (value.length() > 0) {
                // Share type 2 accepts only valid email addresses and type 1 only valid phone
                // numbers. Any other type, or invalid text, leaves the text in the field.
                if ((activity.shareType == 2 && TextUtilities.isValidEmail(value)) ||
                        (activity.shareType == 1 && TextUtilities.isValidPhoneNumber(value))) {
                    activity.addRecipient(value, value);
                    activity.currentContactInput.setText("");
                }
            }
        }
    }
}
