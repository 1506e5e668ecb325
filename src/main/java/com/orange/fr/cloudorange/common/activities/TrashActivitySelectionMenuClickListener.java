/*
 * Opens the trash selection popup anchored on the clicked view and trims its two entries to fit
 * the current state. It then hands item taps to TrashActivityMenuItemClickListener. The position
 * fixed at construction is compared with 0 and with the activity's totalCount to decide which
 * entry to hide.
 */
package com.orange.fr.cloudorange.common.activities;

import android.support.v7.widget.PopupMenu;
import android.view.View;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.utilities.ListViewCheckHelper;

class TrashActivitySelectionMenuClickListener implements View.OnClickListener {
    final TrashActivity activity;
    final int position;

    TrashActivitySelectionMenuClickListener(final TrashActivity activity, final int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onClick(final View v) {

        PopupMenu popup;
        // If the popup cannot be built or inflated, the failure is logged and the click does
        // nothing.
        try {
            // crée le menu contextuel offrant l'option de déselectioner tout
            popup = new PopupMenu(activity, v);
            popup.inflate(R.menu.msgallery_menu_select);
        } catch (Exception ex) {
            TrashActivity.logger.error("refreshSelectionMenu.onClick", "PopupMenu instantiation failed", ex);
            return;
        }

        // The branches are exclusive. Position 0 hides unselect-all. Otherwise, deselect mode
        // hides select-all when the re-read checked items are empty. Otherwise, a position equal
        // to totalCount hides select-all, so with totalCount 5 and position 5 only unselect-all
        // remains.
        if (position == 0) {
            popup.getMenu().removeItem(R.id.menu_unselect_all);
        } else if (activity.deselectMode) { // affichage de "Tout déselectioner" si au moins une sélection

            activity.selectedItems = ListViewCheckHelper.getCheckedItemsFiltered(activity.trashFragment.getListView(), false);
            if (activity.selectedItems.size() == 0) {
                popup.getMenu().removeItem(R.id.menu_select_all);
            }
        } else if (position == activity.totalCount) {
            // sinon pas de "Tout sélectioner" si tous sélectionnés
            popup.getMenu().removeItem(R.id.menu_select_all);
        }

        popup.setOnMenuItemClickListener(new TrashActivityMenuItemClickListener(this));
        popup.show();
    }
}
