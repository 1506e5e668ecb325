package com.orange.fr.cloudorange.common.fragments;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Text field that ignores Enter presses.
 */
class EnterKeyEditText extends EditText {
    final OneFileViewMyCoFragment fragment;

    EnterKeyEditText(OneFileViewMyCoFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallow the Enter key so it does not insert a new line
        if (keyCode == KeyEvent.KEYCODE_ENTER)
            return true;
        // Every key other than Enter keeps the default EditText handling.
        return super.onKeyDown(keyCode, event);
    }
}
