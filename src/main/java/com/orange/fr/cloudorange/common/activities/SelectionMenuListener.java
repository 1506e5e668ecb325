/*
 * Opens the gallery's select and unselect popup, anchored on the clicked view, and offers only the
 * actions that would change something. The selection manager is asked whether the current folder
 * has selected and unselected items, using the activity's flat selection flag. Each option with
 * nothing to act on is removed before the popup is shown.
 */
package com.orange.fr.cloudorange.common.activities;

import android.support.v7.widget.PopupMenu;
import android.view.View;

import com.orange.fr.cloudorange.R;

/**
 * Shows the selection menu (select all / unselect all)
 *
 */
class SelectionMenuListener implements View.OnClickListener {

    final MSGalleryActivity activity;

    SelectionMenuListener(MSGalleryActivity parent) {
        super();

        activity = parent;
    }

    @Override
    public void onClick(View v) {

        // Creating the instance of PopupMenu
        PopupMenu popup;

        // If creating or inflating the popup fails, the error is logged and the click is dropped.
        try {
            popup = new PopupMenu(activity, v);
            // Inflating the Popup using xml file
            popup.inflate(R.menu.msgallery_menu_select);
        } catch (Exception e) {
            MSGalleryActivity.logger.error("refreshSelectionMenu.onClick", "PopupMenu instantiation failed", e);
            return;
        }

        // flatSelection is unboxed here, so it must not be null.
        if (!activity.selectionManager.hasSelected(activity.currentFolder, activity.flatSelection.booleanValue())) {
            popup.getMenu().removeItem(R.id.menu_unselect_all);
        }
        if (!activity.selectionManager.hasUnselected(activity.currentFolder, activity.flatSelection.booleanValue())) {
            popup.getMenu().removeItem(R.id.menu_select_all);
        }

        // registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new SelectionMenuItemListener(this));

        popup.show();// showing popup menu
    }
}
