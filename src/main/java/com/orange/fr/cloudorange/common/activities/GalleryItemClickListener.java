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
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        MediaItem item = (MediaItem) view.getAdapter().getItem(arg2);

        if (item != null) {
            // Toggles the check: a checked item becomes unchecked, and any other state becomes
            // checked. Null items are ignored.
            activity.setItemChecked(arg2, (item.getCheckState() != CheckState.CHECKED));
        }
    }
}
