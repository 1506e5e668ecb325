/*
 * Listens to the trash list fragment and acts only on selection changes. On each change it
 * re-reads the checked items from the list view into the activity's trashItems. While an action
 * mode is open, it also updates the select button in the mode's custom view with that count. The
 * other callbacks do nothing, except onSortChanged, which only writes a log line.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.MenuItem;
import android.widget.Button;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.dto.CloudItem;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.fragments.UniversFragment;
import com.orange.fr.cloudorange.common.fragments.UniversFragmentCallbacks;
import com.orange.fr.cloudorange.common.model.ListEvent;
import com.orange.fr.cloudorange.common.model.NodeKind;
import com.orange.fr.cloudorange.common.utilities.ListViewCheckHelper;

class TrashActivityFragmentListener implements UniversFragmentCallbacks {
    final TrashActivity activity;

    TrashActivityFragmentListener(final TrashActivity activity) {
        this.activity = activity;
    }

    @Override
        public void onFileAction(final int action, final FileDto fileDto) {

        }

        @Override
        public void onFolderSelected(final FolderDto folderDto) {

        }

        @Override
        public void onSectionChanged(final UniversFragment universFragment, final int nbSelection, final NodeKind nodeKind, final boolean inCurrentFolder) {

            // mémorisation des items sélectionnés
            activity.trashItems = ListViewCheckHelper.getCheckedItems(activity.trashFragment.getListView());

            // ajustement de l'affichage dans la barre d'action
            int selectedItems = activity.trashItems.size();

            // With no open action mode there is no custom view to update, so only trashItems is
            // refreshed.
            if (activity.actionMode != null) {

                Button selectionBtn = (Button) activity.actionMode.getCustomView().findViewById(R.id.select_btn);
                activity.setupSelectButton(selectionBtn, selectedItems);

                if (selectionBtn != null) {
                    // For example, 3 selected items pass 3 as both the plural quantity and the
                    // format argument; zero uses a separate string instead.
                    if (selectedItems != 0) {
                        selectionBtn.setText(activity.getResources().getQuantityString(R.plurals.universSelectedItems, selectedItems, selectedItems));
                    } else {
                        selectionBtn.setText(R.string.universSelectedItemsZero);
                    }
                }
            }
        }

        @Override
        public void onLoadingChanged(final boolean loading) {

        }

        @Override
        public void onMenuItemSelected(final MenuItem menuItem, final CloudItem cloudItem) {

        }

        @Override
        public void onSortChanged(final ListEvent listEvent) {
            TrashActivity.logger.info("onEmptyViewDisplayed", "Trash empty view displayed");
        }
    }
