/*
 * Toggles the checked state of a tapped grid item through the activity, reading the item from the
 * checkable grid's adapter by position. It has no folder branch, so every non-null item is treated
 * as selectable, and null items are skipped.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;
import android.widget.AdapterView;

import com.orange.fr.cloudorange.common.dto.item.MediaItem;
import com.orange.fr.cloudorange.common.model.CheckState;
import com.orange.fr.cloudorange.common.views.CheckableGridView;

/**
 * Handle clicking on an item in the gallery
 *
 */
class GalleryItemClickListener implements AdapterView.OnItemClickListener {

    final MSGalleryActivity activity;
    final CheckableGridView view;

    GalleryItemClickListener(MSGalleryActivity activity, CheckableGridView view) {
        super();

        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        MediaItem item = (MediaItem) view.getAdapter().getItem(position);

        if (item != null) {
            activity.setItemChecked(position, (item.getCheckState() != CheckState.CHECKED));
        }
    }
}
