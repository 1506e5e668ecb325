/*
 * Shows one trash entry as a checkable list row. setItem fills the title, size, deletion date and
 * icon from a CloudItem, and the Checkable methods keep a private flag and the row's checkbox in
 * step. setItem sets the visibility of each optional part on every call, so the same view can be
 * filled again with another item. Folders get a fixed icon, while files get a thumbnail loaded
 * through ImageLoader or an icon chosen from their extension.
 */
package com.orange.fr.cloudorange.common.views.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dto.CloudItem;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.FileIconMapper;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;
import com.orange.fr.cloudorange.common.utilities.TimeFormatter;

import java.text.SimpleDateFormat;

public class TrashItemView extends LinearLayout implements Checkable {

    private CloudItem item;
    private CheckBox checkBox;
    /**
     * Selection state is kept apart from the checkbox, and setChecked and toggle change both
     * together.
     */
    private boolean checked;

    public TrashItemView(Context context) {
        super(context);
        ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_trash_item, this, true);
        checkBox = (CheckBox)findViewById(R.id.checkboxListItem);
    }

    public CloudItem getItem() {
        return item;
    }

    public void setItem(final CloudItem item) {

    	this.item = item;
        TextView textViewTitle = (TextView) findViewById(R.id.title);

        TextView textViewSize = null;

        FileDto fileDto;

        // The size row is shown only for FileDto items. A size of zero leaves the text blank
        // rather than printing a formatted zero.
        if(item instanceof FileDto) {
            findViewById(R.id.sizeLayout).setVisibility(VISIBLE);
            textViewSize = (TextView) findViewById(R.id.size);
            fileDto = (FileDto) item;
            if (fileDto.size != 0) {
                textViewSize.setText(StorageUtils.formatFileSize(fileDto.size));
            }
            else {
                textViewSize.setText("");
            }
        }
        else {
            findViewById(R.id.sizeLayout).setVisibility(GONE);
        }

        TextView textViewDate = (TextView) findViewById(R.id.deleteDate);
        String sDate = "";
        SimpleDateFormat simpleFormat = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss");
        // A lastModif of 0 counts as no date and leaves the field empty. Any other value is read
        // as milliseconds and printed with the day/month/year - hour:minute:second pattern above.
        if (item.lastModif != 0L) {
            sDate = simpleFormat.format(Long.valueOf(item.lastModif));
        }
        textViewDate.setText(sDate);

        ImageView imageView = (ImageView) findViewById(R.id.imageView1);
        View layoutTime = findViewById(R.id.layoutTime);

        // Folders show a fixed icon and no duration row, and their name still goes through
        // removeFileExtension.
        if (item instanceof FolderDto) {
            imageView.setImageResource(R.drawable.list_icon_dossier);
            textViewTitle.setText(StorageUtils.removeFileExtension(item.getName()));
            layoutTime.setVisibility(GONE);
        }
        else {
            TextView textViewTimer = (TextView) findViewById(R.id.time);

            // Every item that is not a FolderDto is cast to FileDto below, so callers must pass
            // only those two kinds. The video badge is hidden first so it stays visible only when
            // the Video case turns it back on.
            findViewById(R.id.iconeVideo).setVisibility(GONE);
            String name = item.getName();
            textViewTitle.setText(name);
            DisplayImageOptions imageOption;

            fileDto = (FileDto) item;
            switch (fileDto.type) {

                // Music, video and photo rows load the cached thumbnail path asynchronously and
                // show a placeholder for their type while loading. Music keeps the full name with
                // its extension while the other two strip it, and only music and video show the
                // length, formatted from seconds.
                case Music:
                    imageOption = new DisplayImageOptions.Builder().cacheInMemory(true).showImageOnLoading(R.drawable.icon_audio_list).build();
                    ImageLoader.getInstance().displayImage("file://" + CacheManager.getInstance().getThumbnailUri(item.path), imageView, imageOption);
                    textViewTitle.setText(item.getName());
                    layoutTime.setVisibility(VISIBLE);
                    textViewTimer.setVisibility(VISIBLE);
                    textViewTimer.setText(TimeFormatter.formatSecondsAsTime(fileDto.getLength()));
                    break;
                case Video:
                    imageOption = new DisplayImageOptions.Builder().cacheInMemory(true).showImageOnLoading(R.drawable.icon_video_list).build();
                    ImageLoader.getInstance().displayImage("file://" + CacheManager.getInstance().getThumbnailUri(item.path), imageView, imageOption);
                    textViewTitle.setText(StorageUtils.removeFileExtension(item.getName()));
                    layoutTime.setVisibility(VISIBLE);
                    findViewById(R.id.iconeVideo).setVisibility(VISIBLE);
                    textViewTimer.setVisibility(VISIBLE);
                    textViewTimer.setText(TimeFormatter.formatSecondsAsTime(fileDto.getLength()));
                    break;
                case Photo:
                    imageOption = new DisplayImageOptions.Builder().cacheInMemory(true).showImageOnLoading(R.drawable.icon_photo_list).build();
                    ImageLoader.getInstance().displayImage("file://" + CacheManager.getInstance().getThumbnailUri(item.path), imageView, imageOption);
                    textViewTitle.setText(StorageUtils.removeFileExtension(item.getName()));
                    layoutTime.setVisibility(GONE);
                    break;
                default:
                    // Any other type gets a static icon chosen by the lowercased extension of its
                    // name.
                    imageView.setImageResource(FileIconMapper.getListIconResource(CloudUtils.getFileExtension(item.getName().toLowerCase())));
                    layoutTime.setVisibility(GONE);
                    break;
            }
            // This check comes after the switch so the infection icon replaces whatever type icon
            // was set.
            if (fileDto.isInfected()) {
                imageView.setImageResource(R.drawable.virus_list);
            }
        }
    }

    public void showCheckBox(){
        checkBox.setVisibility(View.VISIBLE);
    }

    public void hideCheckBox(){
        checkBox.setVisibility(View.GONE);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        checkBox.setChecked(checked);
    }

    /**
     * Flips the flag and the checkbox separately, so they stay equal only if they already were.
     */
    @Override
    public void toggle() {
        checked = !checked;
        checkBox.toggle();
    }
}
