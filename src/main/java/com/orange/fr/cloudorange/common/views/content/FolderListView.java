/*
 * Shows a folder as a list row, adding a size line and a chevron to FolderView. The constructor
 * hides the size views and sets the size caption by universe: the playlist wording for MUSIC or
 * VIDEO, the album wording for PHOTO, and the layout's own text otherwise. bindItem sets the
 * title, shows the size only when it is known, and picks the icon by folder type. The chevron and
 * checkbox take turns: showing the checkbox hides the chevron, and hiding the checkbox brings the
 * chevron back.
 */
package com.orange.fr.cloudorange.common.views.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.model.FolderType;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.providers.CacheProvider;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;

public class FolderListView extends FolderView {

    private static final AppLogger log = AppLogger.forClass(FolderListView.class);

    private ImageView chevron;

    public FolderListView(Context context, Universe fileType) {
        super(context);
        final LayoutInflater inflater = (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_list_item_folder, this, true);

        // The chevron is the only child view kept in a field, so the checkbox methods can toggle
        // it without a lookup.
        chevron = (ImageView) findViewById(R.id.chevronImageView);

        // The size views start hidden; bindItem later toggles sizeLabel and size for each folder.
        View vueSizeL = findViewById(R.id.sizeLayout);
        vueSizeL.setVisibility(GONE);

        View vueSize = findViewById(R.id.size);
        vueSize.setVisibility(GONE);

        TextView sizeLabel = (TextView) findViewById(R.id.sizeLabel);

        // Universes other than these three keep the caption text from the layout.
        if (fileType == Universe.MUSIC || fileType == Universe.VIDEO) {
            sizeLabel.setText(R.string.folderSizeLabelPlaylist);
        } else if (fileType == Universe.PHOTO) {
            sizeLabel.setText(R.string.folderSizeLabelAlbum);
        }

    }

    @Override
    public void hideCheckBox() {
        // The chevron is made visible before the base class hides the checkbox, so the row gets
        // back its navigation mark.
        if (chevron != null) {
            chevron.setVisibility(VISIBLE);
        }
        super.hideCheckBox();
    }

    public void hideChevron() {
        if (chevron != null) {
            chevron.setVisibility(GONE);
        }
    }

    @Override
    public void showCheckBox() {
        hideChevron();
        super.showCheckBox();
    }

    public void bindItem(FolderDto folder, CacheProvider.RowSource itemParam) {

        this.item = folder;

        try {
            TextView title = (TextView) findViewById(R.id.textViewListItem);
            // A nameRes of -1 means no fixed label, so the folder's own name is used.
            if (folder.flags.nameRes != -1) {
                title.setText(this.getResources().getString(folder.flags.nameRes));
            } else {
                title.setText(folder.getName());
            }
            TextView sizeLabel = (TextView) findViewById(R.id.sizeLabel);
            TextView sizeText = (TextView) findViewById(R.id.size);
            // A size of -1 means unknown and hides both the caption and the value. Any other size
            // is shown formatted by StorageUtils.formatFileSize.
            if (folder.size != -1) {
                sizeLabel.setVisibility(VISIBLE);
                sizeText.setVisibility(VISIBLE);
                sizeText.setText(StorageUtils.formatFileSize(folder.size));
            } else {
                sizeLabel.setVisibility(GONE);
                sizeText.setVisibility(GONE);
            }

            ImageView imageView = (ImageView) findViewById(R.id.imageViewListItem);

            // This uses the same type-to-icon mapping as the grid cell, so a folder looks the same
            // in both layouts.
            if (folder.flags == FolderType.CloudATrier) {
                imageView.setImageResource(R.drawable.list_icon_fichiers_ajoutes);
            } else if (folder.flags == FolderType.Root) {
                imageView.setImageResource(R.drawable.icone_acces_cloud);
            } else if (folder.flags == FolderType.RootHub) {
                imageView.setImageResource(R.drawable.icone_acces_hub);
            } else {
                imageView.setImageResource(R.drawable.list_icon_dossier);
            }
        } catch (NullPointerException e) {
            log.error("","",e);
        }

    }

}
