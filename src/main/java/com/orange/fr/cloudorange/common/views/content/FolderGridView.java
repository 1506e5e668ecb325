/*
 * Shows a folder as a square grid cell. The constructor inflates the cell layout. bindItem sets
 * the title from the folder type's string resource when it has one, and from the folder name
 * otherwise. It then picks the icon by folder type. Views are looked up again on every bind rather
 * than cached.
 */
package com.orange.fr.cloudorange.common.views.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.model.FolderType;
import com.orange.fr.cloudorange.common.providers.CacheProvider;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

public class FolderGridView extends FolderView {

    private static final AppLogger log = AppLogger.forClass(FolderGridView.class);

    public FolderGridView(Context context) {
        super(context);
        final LayoutInflater inflater = (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_grid_item_folder, this, true);
    }

    public void bindItem(FolderDto folder, CacheProvider.RowSource itemParam) {
        this.item = folder;
        try {
            TextView title = (TextView) findViewById(R.id.txtFolder);
            // A nameRes of -1 means the folder type has no fixed label, so the folder's own name
            // is shown.
            if (folder.flags.nameRes != -1) {
                title.setText(this.getResources().getString(folder.flags.nameRes));
            } else {
                title.setText(folder.getName());
            }

            ImageView imageView = (ImageView) findViewById(R.id.imageView);

            // Three special folder types have their own icons, and every other type gets the plain
            // folder icon.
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

    // square cell: height follows the width
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The incoming height spec is ignored. For example, an exact width of 300 px measures the
        // cell as 300 by 300.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
