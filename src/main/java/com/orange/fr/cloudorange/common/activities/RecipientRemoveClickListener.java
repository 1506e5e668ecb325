/*
 * Removes one recipient from the share screen when its remove button is clicked, taking the chip
 * out of the contacts layout and its value out of the recipient collection. Before the click, the
 * button's tag must hold the chip layout, and that layout's tag must hold the recipient value.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;
import android.widget.LinearLayout;

class RecipientRemoveClickListener implements View.OnClickListener {
    final ShareActivity activity;

    RecipientRemoveClickListener(ShareActivity p_activity) {
        activity = p_activity;
    }

    @Override
    public void onClick(View view) {
        LinearLayout container = LinearLayout.class.cast(view.getTag());
        String value = String.class.cast(container.getTag());

        activity.contactsLayout.removeView(container);

        activity.recipients.remove(value);
        container.setTag(null);
        view.setTag(null);

        // Once the last chip is gone, the empty container is hidden.
        if (activity.contactsLayout.getChildCount() == 0) {
            activity.contactsLayout.setVisibility(View.GONE);
        }

        InvalidateThread invalidate = new InvalidateThread(this);
        invalidate.start();
    }
}
