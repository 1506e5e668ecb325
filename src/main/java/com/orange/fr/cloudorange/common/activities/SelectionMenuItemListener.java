/*
 * Applies the choice made in the gallery's selection popup. Select all asks the activity to select
 * everything, unselect all asks it to clear the selection, and any other id is ignored.
 */
package com.orange.fr.cloudorange.common.activities;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.orange.fr.cloudorange.R;

/**
 * To handle when the "select all" or "unselect all" option is clicked
 *
 */
class SelectionMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    final SelectionMenuListener parent;

    SelectionMenuItemListener(SelectionMenuListener parent) {
        this.parent = parent;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {
        case R.id.menu_select_all:
            parent.activity.updateSelection(true);
            break;

        case R.id.menu_unselect_all:
            parent.activity.updateSelection(false);
            break;

        default:
            break;
        }
        // Returns false in every case, so the popup reports the click as not consumed.
        return false;
    }
}
