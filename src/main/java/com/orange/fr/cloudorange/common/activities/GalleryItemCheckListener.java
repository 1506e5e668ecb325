/*
 * Handles taps in the gallery list by toggling files in and out of the shared selection, or by
 * opening folders. For a file, the item's own state flips and the activity is marked not ready.
 * The selection manager is then told to check or uncheck the item and to recompute the selected
 * items for the activity. Finally the adapter and the list view are refreshed to show the new
 * state.
 */
package com.orange.fr.cloudorange.common.activities;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.orange.fr.cloudorange.common.adapter.MediaAdapter;
import com.orange.fr.cloudorange.common.dto.item.FileItem;
import com.orange.fr.cloudorange.common.dto.item.FolderItem;
import com.orange.fr.cloudorange.common.dto.item.MediaItem;
import com.orange.fr.cloudorange.common.model.CheckState;

class GalleryItemCheckListener implements AdapterView.OnItemClickListener {

    final MSGalleryActivity activity;
    final AbsListView view;

    GalleryItemCheckListener(MSGalleryActivity activity, AbsListView view) {
        super();

        this.activity = activity;
        this.view = view;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        // The adapter must be a MediaAdapter here, and an ArrayAdapter for the refresh below.
        MediaItem item = ((MediaAdapter) view.getAdapter()).getItem(position);

        if (item != null) {

            if (item instanceof FileItem) {
                item.toggleCheckState();

                // Cleared before the selection manager is touched and before the recomputation is
                // started.
                activity.setReady(false);

                // Branches on the state after the toggle: a file that was unchecked is now CHECKED
                // and is added to the selection; otherwise it is removed.
                if (item.getCheckState() == CheckState.CHECKED) {
                    activity.selectionManager.checkItem(item);
                } else {
                    activity.selectionManager.uncheckItem(item);
                }
                activity.selectionManager.startGetSelectedItems(activity);

                ((ArrayAdapter) view.getAdapter()).notifyDataSetChanged();

                // mark the item as checked
                view.setItemChecked(position, item.getCheckState() == CheckState.CHECKED);
            } else {
                activity.currentFolder = (FolderItem) view.getAdapter().getItem(position);
                activity.reloadList(activity.currentFolder.getPath(), activity.currentFolder.getId());
            }
        }
    }
}
