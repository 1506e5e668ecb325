package com.orange.fr.cloudorange.common.fragments;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Text field that ignores Enter presses.
 */
class EnterKeyEditText extends EditText {
    final OneFileViewMyCoFragment fragment;

    EnterKeyEditText(OneFileViewMyCoFragment paramOneFileViewMyCoFragment, Context paramContext) {
        super(paramContext);
        this.fragment = paramOneFileViewMyCoFragment;
    }

    public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
        // Swallow the Enter key (66) so it does not insert a new line
        if (paramInt == 66)
            return true;
        // Every key other than Enter keeps the default EditText handling.
        return super.onKeyDown(paramInt, paramKeyEvent);
    }
}
