/*
 * Reacts to a tap on a gallery entry, reading the item from the list's adapter by position. A file
 * has its checked state toggled through the activity. Any other item is treated as a folder: it
 * becomes the current folder, and the list is reloaded from its path and id.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.orange.fr.cloudorange.common.dto.item.FileItem;
import com.orange.fr.cloudorange.common.dto.item.FolderItem;
import com.orange.fr.cloudorange.common.dto.item.MediaItem;
import com.orange.fr.cloudorange.common.model.CheckState;

/**
 * Handle clicking on an item in the gallery (entry)
 *
 */
class GalleryEntryClickListener implements AdapterView.OnItemClickListener {

    final MSGalleryActivity activity;
    final AbsListView view;

    GalleryEntryClickListener(MSGalleryActivity activity, AbsListView view) {
        super();

        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        MediaItem item = (MediaItem) view.getAdapter().getItem(position);

        if (item != null) {
            if (item instanceof FileItem) {
                // Passes the opposite of the current state; for example, an unchecked file
                // requests true.
                activity.setItemChecked(position, (item.getCheckState() != CheckState.CHECKED));
            } else {
                // Assumes every non-file MediaItem is a FolderItem, since the cast fails for any
                // other type.
                activity.currentFolder = (FolderItem) item;
                activity.reloadList(activity.currentFolder.getPath(), activity.currentFolder.getId());
            }
        }
    }
}
