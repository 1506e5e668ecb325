/*
 * Base class for file rows. It holds the bound FileDto, the list universe and view mode, the
 * checked flag, and an ItemViews holder that caches each child view after its first successful
 * lookup. Subclasses inflate a layout and implement bindItem, which uses the holder. The checkbox
 * and music-overlay methods use the same holder, so they also work before any bind. loadThumbnail
 * starts an asynchronous image load with this view as listener. onLoadingFailed reacts only to
 * decoding errors for which no local thumbnail file exists. The checked state lives in a field and
 * is copied onto the checkbox whenever the layout has one.
 */
package com.orange.fr.cloudorange.common.views.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.model.ViewType;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.providers.CacheProvider;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;
import com.orange.fr.cloudorange.common.views.ItemProvider;

import java.io.File;

public abstract class FileView extends LinearLayout implements Checkable, ImageLoadingListener, ItemProvider {

    protected ViewType viewMode;

    protected ItemViews views;
    protected boolean checked;
    protected FileDto item;
    protected Universe fileType;
    protected int placeholderIcon;
    protected boolean flatLayout;

    public FileView(Context context, Universe fileType, ViewType viewMode) {
        super(context);
        this.fileType = fileType;
        this.viewMode = viewMode;
        this.views = new ItemViews();
        // This is computed once at construction: true only for FlatView when UserJourneyManager
        // reports a hub folder, and later changes are not followed.
        flatLayout = viewMode == ViewType.FlatView && UserJourneyManager.getInstance().hasHubFolder();
    }

    public void hideCheckBox() {
        CheckBox checkbox = views.checkBox;
        // The lookup is lazy and its result is cached. A layout without this id leaves the call as
        // a no-op.
        if (checkbox == null) {
            checkbox = views.checkBox = (CheckBox) this.findViewById(R.id.checkboxListItem);
        }
        if (checkbox != null) {
            checkbox.setVisibility(GONE);
        }
    }

    public void showCheckBox() {
        CheckBox checkbox = views.checkBox;
        if (checkbox == null) {
            checkbox = views.checkBox = (CheckBox) this.findViewById(R.id.checkboxListItem);
        }
        if (checkbox != null) {
            checkbox.setVisibility(VISIBLE);
            // Keeps the box square by copying its current width. Before the first layout pass the
            // width is still 0, so the height is left alone then.
            if (checkbox.getWidth() > 0) {
                checkbox.setHeight(checkbox.getWidth());
            }
        }
    }

    /**
     * True only for a non-null, non-empty local thumbnail path. It reads item, so a row must be
     * bound first.
     */
    protected boolean hasThumbnail() {
        return item.getLocalThumb() != null && !"".equals(item.getLocalThumb());
    }

    @Override
    public FileDto getItem() {
        return item;
    }

    /*
     * Methods/Classes for Checkable implementation
     */

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // The field is set even when the layout has no checkbox, so isChecked stays correct either
        // way.
        this.checked = checked;
        CheckBox checkbox = views.checkBox;
        if (checkbox == null) {
            checkbox = views.checkBox = (CheckBox) this.findViewById(R.id.checkboxListItem);
        }
        if (checkbox != null) {
            checkbox.setChecked(checked);
        }
    }

    @Override
    public void toggle() {
        this.checked = !checked;
        CheckBox checkbox = views.checkBox;
        if (checkbox == null) {
            checkbox = views.checkBox = (CheckBox) this.findViewById(R.id.checkboxListItem);
        }
        if (checkbox != null) {
            checkbox.setChecked(checked);
        }
    }

    @Override
    public void setPlaying(boolean visible) {
        ImageView musicOverlay = views.musicOverlay;
        if (musicOverlay == null) {
            musicOverlay = views.musicOverlay = (ImageView) findViewById(R.id.musicoverlay);
        }
        if (musicOverlay != null) {
            // INVISIBLE rather than GONE keeps the overlay's space in the layout when it is
            // hidden.
            musicOverlay.setVisibility(visible ? VISIBLE : INVISIBLE);
        }
    }

    /*
     * Methods/Classes for Thumbnails
     */

    protected void loadThumbnail(ImageView imageView, int placeholder) {
        // The placeholder is set first, so a recycled row never keeps the previous item's image.
        // It stays if there is no thumbnail path.
        imageView.setImageResource(placeholder);
        if (item.getLocalThumb() != null && !"".equals(item.getLocalThumb())) {
            // Options: show the placeholder while loading, keep decoded images in the memory
            // cache, and wait 200 ms before loading starts.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(placeholder)
                    .cacheInMemory(true)
                    .delayBeforeLoading(200).build();

            ImageLoader.getInstance().displayImage("thumb://" + item.getLocalThumb(), imageView, options, this);
        }
    }

    @Override
    public void onLoadingStarted(String s, View view) {
    }

    @Override
    public void onLoadingFailed(String s, View view, FailReason failReason) {
        // Only decoding errors are handled. If no file exists at the base path plus "/" plus the
        // local thumb, a FileViewCacheRunnable for this view runs on a new thread. Other failure
        // types are ignored.
        if (FailReason.FailType.DECODING_ERROR == failReason.getType()) {
            File thumbnailFile = new File(StorageUtils.getBasePath(MyCo.getAppContext()) + "/" + item.getLocalThumb());
            if (!thumbnailFile.exists()) {
                new Thread(new FileViewCacheRunnable(this)).start();
            }
        }
    }

    @Override
    public void onLoadingCancelled(String s, View view) {
    }

    @Override
    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
    }

    /**
     * One holder per row. Each field stays null until its view is first found.
     */
    static class ItemViews {

        CheckBox checkBox;
        ImageView icon;
        ImageView secondaryIcon;

        ImageView musicOverlay;
        TextView timeLabel;
        public TextView titleResult3;
        View thumbOverlay;

        View videoIcon;
        View timeLayout;

        TextView title;
        TextView title2;
        TextView title3;
        TextView result2;
        TextView result3;

        ImageView offlineIcon;

    }

    public abstract void bindItem(FileDto item, CacheProvider.RowSource cacheItem);

}
