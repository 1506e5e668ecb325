/*
 * Handles a tap in the selection popup menu. "Select all" switches the activity to deselect mode
 * and refreshes its fragments. "Unselect all" leaves deselect mode and reloads the fragments. Each
 * choice is tracked first.
 */
package com.orange.fr.cloudorange.common.activities;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.support.TrackingManager;

class SelectionMenuItemClickListener implements PopupMenu.OnMenuItemClickListener
{

    final SelectionMenuOnClickListener parent;

    SelectionMenuItemClickListener(final SelectionMenuOnClickListener parent)
    {
        this.parent = parent;
    }

    @Override
    public boolean onMenuItemClick(final MenuItem menuItem)
    {
        switch (menuItem.getItemId())
        {
            case R.id.menu_unselect_all:
                TrackingManager.getInstance().trackUnselectAll();
                parent.activity.setDeselectMode(false);
                parent.activity.reloadFragments();
                break;

            case R.id.menu_select_all:
                TrackingManager.getInstance().trackSelectAll();
                parent.activity.setDeselectMode(true);
                parent.activity.refreshFragments();
                break;

            default:
                break;
        }

        // False is returned for every item, including the two handled ones, so the click is
        // reported as not consumed.
        return false;
    }

}
