/*
 * A background thread that asks the share screen's root view to redraw; postInvalidate is the View
 * method that may be called off the UI thread.
 */
package com.orange.fr.cloudorange.common.activities;

import com.orange.fr.cloudorange.R;

class InvalidateThread extends Thread {
    final RecipientRemoveClickListener parent;

    InvalidateThread(RecipientRemoveClickListener p_parent) {
        parent = p_parent;
    }
    @Override
    public void run() {
        parent.activity.findViewById(R.id.rootView).postInvalidate();
    }
}
