/*
 * When the keyboard's Done action fires, adds the contact field's raw text as a recipient, used
 * for both arguments without checks, and clears the field. Other actions return false so the
 * system handles them.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class ShareEditorActionListener implements TextView.OnEditorActionListener {
    final ShareActivity activity;

    ShareEditorActionListener(ShareActivity p_activity) {
        activity = p_activity;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String value = activity.currentContactInput.getText().toString();
            activity.addRecipient(value, value);
            activity.currentContactInput.setText("");
            handled = true;
        }
        return handled;
    }
}
