/*
 * Opens the selection popup anchored on the clicked view and prunes its entries using the stored
 * mode and the activity's state; picks go to OfflineSelectionMenuItemListener. If the popup cannot
 * be built, the error is logged and nothing is shown.
 */
package com.orange.fr.cloudorange.common.activities;

import android.support.v7.widget.PopupMenu;
import android.view.View;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.utilities.ListViewCheckHelper;

/**
 * OnClickListener for "Selection" menu
 *
 * @see OfflineActivity
 */
class OfflineSelectionMenuListener implements View.OnClickListener {
    final OfflineActivity activity;
    /**
     * Compared with 0 and with activity.itemCount to decide which entries stay.
     */
    final int mode;

    OfflineSelectionMenuListener(OfflineActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        PopupMenu popupMenu;
        try {
            popupMenu = new PopupMenu(activity, v);
            popupMenu.inflate(R.menu.msgallery_menu_select);
        } catch (Exception e) {
            OfflineActivity.logger.error("refreshSelectionMenu.onClick", "PopupMenu instantiation failed", e);
            return;
        }

        // With mode 0 only select all is offered.
        if (mode == 0) {
            popupMenu.getMenu().removeItem(R.id.menu_unselect_all);
        } else {
            // In deselect mode, checkedItems is overwritten by getCheckedItemsFiltered with false;
            // when that list is empty, select all is removed.
            if (activity.deselectMode) {
                activity.checkedItems = ListViewCheckHelper.getCheckedItemsFiltered(activity.universFragment.getListView(), false);
                if (activity.checkedItems.size() == 0) {
                    popupMenu.getMenu().removeItem(R.id.menu_select_all);
                }
            } else if (mode == activity.itemCount) {
                popupMenu.getMenu().removeItem(R.id.menu_select_all);
            }
        }

        popupMenu.setOnMenuItemClickListener(new OfflineSelectionMenuItemListener(this));
        popupMenu.show();
    }


}
