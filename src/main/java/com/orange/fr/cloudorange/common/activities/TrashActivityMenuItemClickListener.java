/*
 * Handles the trash selection popup's entries. Select-all switches the activity into deselect mode
 * and checks every list item, and unselect-all does the reverse. Other ids are ignored, and
 * returning false leaves the click unconsumed.
 */
package com.orange.fr.cloudorange.common.activities;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.orange.fr.cloudorange.R;

class TrashActivityMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

    final TrashActivitySelectionMenuClickListener parent;

    TrashActivityMenuItemClickListener(final TrashActivitySelectionMenuClickListener parent) {
        this.parent = parent;
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_select_all: // sélection de tous les éléments
                // The mode flag is set before the list changes, so the popup built on the next
                // click reflects the new mode.
                parent.activity.setDeselectMode(true);
                parent.activity.trashFragment.selectAll();
                break;
            case R.id.menu_unselect_all: // déselection de tous les éléments
                parent.activity.setDeselectMode(false);
                parent.activity.trashFragment.deselectAll();
                break;
        }
        return false;
    }
}
