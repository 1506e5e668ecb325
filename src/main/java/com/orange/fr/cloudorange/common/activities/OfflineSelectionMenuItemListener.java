/*
 * Handles a pick in the selection popup, reaching the OfflineActivity through the
 * OfflineSelectionMenuListener that built it. Select all turns deselect mode on before checking
 * every row in the fragment; unselect all turns it off before unchecking them. Returning false
 * reports the click as not consumed.
 */
package com.orange.fr.cloudorange.common.activities;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.support.TrackingManager;

class OfflineSelectionMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    final OfflineSelectionMenuListener listener;

    OfflineSelectionMenuItemListener(OfflineSelectionMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_select_all:
                TrackingManager.getInstance().trackSelectAll();
                // deselectMode is read by the popup next time to decide which entries to offer.
                listener.activity.setDeselectMode(true);
                listener.activity.universFragment.selectAll();
                break;
            case R.id.menu_unselect_all:
                TrackingManager.getInstance().trackUnselectAll();
                listener.activity.setDeselectMode(false);
                listener.activity.universFragment.deselectAll();
                break;
            default:
                break;
        }
        return false;
    }
}
