/*
 * Handles taps in a gallery view where folder rows carry a txtFolder label. A row with that label
 * opens a subfolder of the current one, and the list is reloaded by path alone. A row without the
 * label toggles the item's checked state through the activity.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.dto.item.FolderItem;
import com.orange.fr.cloudorange.common.dto.item.MediaItem;
import com.orange.fr.cloudorange.common.model.CheckState;

class GalleryFolderClickListener implements AdapterView.OnItemClickListener {

    final MSGalleryActivity activity;
    final AbsListView view;

    GalleryFolderClickListener(MSGalleryActivity activity, AbsListView view) {
        super();

        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        MediaItem item = (MediaItem) view.getAdapter().getItem(position);
        TextView folderName = (TextView) itemView.findViewById(R.id.txtFolder);
        // For example, a current path /DCIM/ and the label Camera give /DCIM/Camera/ with id -1.
        // The activity's media filter is carried over to the new folder.
        if (folderName != null) {
            // the user wants to go to the designated folder
            activity.currentFolder = new FolderItem(activity.currentFolder.getPath() + folderName.getText()
                    + "/", -1, activity.mediaFilter);
            // Passes a null id, since the new folder was built from its path only.
            activity.reloadList(activity.currentFolder.getPath(), null);
        } else if (item != null) {
            activity.setItemChecked(position, (item.getCheckState() != CheckState.CHECKED));
        }
    }

}
