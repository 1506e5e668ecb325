/*
 * Shows a local image file from a transfer row in a zoomable image view. The cursor constructor
 * also reads the orientation and inflates the image layout with a pending placeholder; after
 * re-creation, onCreateView does the inflating instead. onCreateView then loads the image from
 * filePath with fit-center scaling and a maximum zoom of 4, and any failure puts the general error
 * text in place of the image. Pagination stays visible until the image view reports its image
 * ready. The orientation is saved and restored along with the inherited fields.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.CursorColumn;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.views.OneFileViewBaseView;
import com.orange.fr.cloudorange.common.views.OneFileViewImageView;

import java.io.IOException;

/**
 * View to display photo wrapper
 *
 */
@SuppressLint("ValidFragment")
public class OneFileViewFileTransferPhotoFragment extends OneFileViewFileTransferFragment {

    private static final AppLogger logger = AppLogger.forClass(OneFileViewFileTransferPhotoFragment.class);

 
    protected int orientation;

    private static String bundleOrientationKey = "BundleOrientation";

    public OneFileViewFileTransferPhotoFragment() {

    }

    public OneFileViewFileTransferPhotoFragment(final Context context, final Cursor cursor) {
        super(context, cursor);

        orientation = cursor.getInt(CursorColumn.orientation.ordinal());
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = (OneFileViewBaseView) inflater.inflate(R.layout.view_gallery_image, null);
        ((OneFileViewImageView) view).setPendingScaleType(R.drawable.icon_ofv_photo);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The view is null only after re-creation through the no-argument constructor, because the
        // cursor constructor inflates it.
        if (view == null) {
            // create view
            view = (OneFileViewBaseView) inflater.inflate(R.layout.view_gallery_image, null);
            // Set the pending drawable
            ((OneFileViewImageView) view).setPendingScaleType(R.drawable.icon_ofv_photo);
        }

        // If an exception occurs, display it

        try {
            // Catches exceptions other than the IOException handled inside loadImage and shows the
            // same general error text.
            loadImage();
        } catch (final Exception e) {
            logger.error("onCreateView", "Error while creating view", e);
            setPendingPosition(R.string.erreur_general);
        }

        return view;
    }



    /**
     * True while the image view reports its image as not ready, so pagination shows while loading.
     */
    @Override
    public boolean isPaginated() {
        // display pagination if image is not ready
        return !((OneFileViewImageView) view).isImageReady();
    }

    /**
     * Load the image according to the given path.
     */
    private void loadImage() {
        // A null path, possible when neither the cursor nor the bundle supplied one, is only
        // logged.
        if (filePath != null) {

            // Use the physical path of the document.
            logger.trace("loadImage", "Display image : " + filePath);

            // An IOException is caught and logged here, and the general error text is shown in place
            // of the image.
            try {
                // Set the scaleType.
                ((OneFileViewImageView) view).setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Set the maximum zoom on image.
                ((OneFileViewImageView) view).setMaxZoom(4);


                    // Load the image from its path.
                    ((OneFileViewImageView) view).setImagePath(filePath);

            } catch (final IOException e) {
                logger.error("", "", e);
                setPendingPosition(R.string.erreur_general);
            }
        } else {
            logger.error("loadImage", "File path is null");
        }
    }

    @Override
    public ViewType getViewType() {
        return ViewType.Photo;
    }


    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Orientation is stored with the inherited id, path and name so onCreate can restore it
        // after re-creation.
        outState.putInt(bundleOrientationKey, orientation);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {

            if (savedInstanceState.containsKey(bundleOrientationKey)) {
                orientation = savedInstanceState.getInt(bundleOrientationKey);

            }
        }
    }

}
