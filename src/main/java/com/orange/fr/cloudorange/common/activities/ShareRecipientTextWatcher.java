package com.orange.fr.cloudorange.common.activities;

import android.text.Editable;
import android.text.TextWatcher;

class ShareRecipientTextWatcher implements TextWatcher {
    final ShareActivity activity;

    ShareRecipientTextWatcher(ShareActivity p_activity) {
        activity = p_activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String text = s.toString();
        // Browse the entry and add the complete values
        String[] items = text.split("[ ,;\n]", -1);
        for (int i = 0; i < items.length - 1; i++) {
            // If this is not the last item (which may be incomplete), store it in the contact list
            if (items[i].length() > 0) {
                // At this time can't guess if this contact is a phone number of an email
                activity.addRecipient(items[i], items[i]);
            }
        }
        // If a new element was found, save the incomplete value to the input field
        if (items.length > 1) {
            // This setText fires the watcher again. The remaining token holds no separator, so the
            // next pass splits into one item and stops.
            activity.currentContactInput.setText(items[items.length - 1]);
            // Keeps the cursor at the end of the leftover text.
            activity.currentContactInput.setSelection(activity.currentContactInput.length());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
