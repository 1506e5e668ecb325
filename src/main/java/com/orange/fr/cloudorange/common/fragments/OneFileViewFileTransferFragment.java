/*
 * Base for one-file-view pages built from a file-transfer cursor row. The cursor constructor
 * copies the row's id, name and path. The name becomes the title and the id the subtitle, and
 * pagination is always hidden. The three strings are written to the saved-instance bundle and read
 * back in onCreate, which is how a fragment re-created through the no-argument constructor gets
 * them. Subclasses build the view and call super first in both of those callbacks.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.dto.infoview.FileInfoView;
import com.orange.fr.cloudorange.common.model.CursorColumn;

import java.util.List;

/**
 * Root class for fragments displayed on OneFileView coming from a FileTransfer.
 * It has the file Transfer information 
 */
public abstract class OneFileViewFileTransferFragment extends OneFileViewFragment {

    protected String fileId;
    protected String filePath;
    protected String fileName;


    private static String bundleFilePathKey = "BundleFilePath";
    private static String bundleFileIdKey = "BundleFileId";
    private static String bundleFileNameKey = "BundleFileName";

    /**
     * Used when the framework re-creates the fragment; the fields then come only from the bundle
     * in onCreate.
     */
    public OneFileViewFileTransferFragment() {

    }

    public OneFileViewFileTransferFragment(final Context context, final Cursor cursor) {

    	// Columns are read by CursorColumn ordinal, so the cursor's column order must match the
    	// order in which that enum declares them.
    	fileId = cursor.getString(CursorColumn._id.ordinal());
        fileName = cursor.getString(CursorColumn.name.ordinal());
        filePath = cursor.getString(CursorColumn.filePath.ordinal());

    }

    @Override
    protected List<FileInfoView> fetchFileInfos() {
        return null;
    }

    @Override
    public String getSubtitle() {
        return  fileId;
    }

    @Override
    public String getTitle() {
        return fileName;
    }


    @Override
    public void setPaginationVisible(final boolean visible) {
        // Whatever visibility is requested is replaced with false.
        super.setPaginationVisible(false);
    }
    
    @Override
    public void showPagination() {
    //	Hide the origin icon
        ImageView downloadButton = (ImageView) view.findViewById(R.id.origin);
        // Dereferences view, so the subclass must already have inflated it.
        downloadButton.setVisibility(View.GONE);
        super.showPagination();

    }


    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(bundleFilePathKey, filePath);
        outState.putString(bundleFileIdKey, fileId);
        outState.putString(bundleFileNameKey, fileName);
		
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {

            // Each key is checked first, so a missing entry keeps the value already held instead
            // of overwriting it with null.
            if (savedInstanceState.containsKey(bundleFilePathKey)) {
                filePath = savedInstanceState.getString(bundleFilePathKey);
            }

            if (savedInstanceState.containsKey(bundleFileIdKey)) {
                fileId = savedInstanceState.getString(bundleFileIdKey);
            }

            if (savedInstanceState.containsKey(bundleFileNameKey)) {
                fileName = savedInstanceState.getString(bundleFileNameKey);
            }
        }
    }
 
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // No menu for onefileviewFragment.
        return false;
    }
}
