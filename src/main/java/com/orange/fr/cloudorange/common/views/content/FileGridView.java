/*
 * A square grid cell for one file, built on FileView, whose view holder, bound item, placeholder,
 * layout flag, universe, view mode and checked state it fills. The constructor inflates the cell
 * and fixes once whether the source corner picto is visible. bindItem may run many times on the
 * same cell, so it first cancels the pending thumbnail load and resets every indicator, then sets
 * title, thumbnail, video length and overlays by media type. Checking the cell toggles a selection
 * overlay.
 */
package com.orange.fr.cloudorange.common.views.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.model.ViewType;
import com.orange.fr.cloudorange.common.providers.CacheProvider;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.FileIconMapper;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;
import com.orange.fr.cloudorange.common.utilities.TimeFormatter;

public class FileGridView extends FileView {
	
	private static final AppLogger logger = AppLogger.forClass(FileGridView.class);

	private RelativeLayout overlayLayout;

	public FileGridView(Context context, Universe fileType, ViewType viewMode) {
		super(context, fileType, viewMode);
		
		
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.view_grid_item_file, this, true);
        overlayLayout = (RelativeLayout) findViewById(R.id.universOverlayThumb);
        
        // Used as the thumbnail of infected files in every branch of bindItem.
        placeholderIcon = R.drawable.virus_mosaic;
        views.secondaryIcon = (ImageView) findViewById(R.id.fileModePicto);
        // Corner picto visibility is fixed here by flatLayout; bindItem only changes its image.
        if(flatLayout) {
        	views.secondaryIcon.setVisibility(View.VISIBLE);
        } else {
        	views.secondaryIcon.setVisibility(View.GONE);
        }
	}

	/**
	 * Child views are looked up only while their holder field is still null, so a reused cell
	 * skips findViewById. Any NullPointerException during binding is logged and leaves the cell
	 * partly bound.
	 */
	@Override
	public void bindItem(FileDto item, CacheProvider.RowSource itemParam) {
		this.item = item;
		
		
		try {
			if(views.title == null) {
				views.title = (TextView) findViewById(R.id.textViewFile);
			}
			if(views.icon == null) {
				views.icon = (ImageView) findViewById(R.id.imageView);
			}
			if(views.videoIcon == null) {
				views.videoIcon = findViewById(R.id.iconeVideo);
			}
			if(views.timeLabel == null) {
				views.timeLabel = (TextView) findViewById(R.id.videoTime);
			}
			if(views.thumbOverlay == null) {
				views.thumbOverlay = (View) findViewById(R.id.overlayThumb);
			}
			if(views.secondaryIcon == null) {
	        	views.secondaryIcon = (ImageView) findViewById(R.id.fileModePicto);
	        }
			final TextView titleView = views.title;
			titleView.setVisibility(View.VISIBLE);
			final ImageView thumbView = views.icon;
			// A load started for the item this cell showed before must not paint over it.
			ImageLoader.getInstance().cancelDisplayTask(thumbView);
			final View videoIcon =  views.videoIcon;
			// Every per-item indicator is reset before the type switch: video icon and time
			// hidden, title shown, crop scaling, pending overlay hidden.
			videoIcon.setVisibility(View.GONE);
			thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			final TextView videoTimeView = views.timeLabel;
			videoTimeView.setVisibility(View.GONE);
			final ImageView picto = views.secondaryIcon;
			
			setImageFullSize(false, thumbView);
			views.thumbOverlay.setVisibility(View.GONE);
			
			// The pending overlay appears only in the offline view, for offline items whose sync
			// has not succeeded.
			if(item.isOffline() && viewMode == ViewType.OfflineView &&
					item.getOfflineStatus() != SyncStatus.Success) {
				views.thumbOverlay.setVisibility(View.VISIBLE);
			}
	        
	        if(item.getSource() == Backend.HUB){
	    		picto.setImageResource(R.drawable.ico_corner_livebox);
		    }else{
		    	picto.setImageResource(R.drawable.ico_corner_enligne);
		    }
			switch (item.type) {
			case Photo:
				// In photo, music and video universes the title drops the extension, e.g.
				// beach.jpg shows as beach; elsewhere the full name is kept.
				if(fileType.equals(Universe.PHOTO) || fileType.equals(Universe.MUSIC) || fileType.equals(Universe.VIDEO)) {
					titleView.setText(StorageUtils.removeFileExtension(item.getName()));
				}else {
					titleView.setText(item.getName());
				}
				if(item!=null){
					// An infected photo gets the virus mosaic and keeps its title; no thumbnail is
					// loaded.
					if(item.isInfected()){
						thumbView.setImageResource(placeholderIcon);
						break;
					}
				}
				// With a thumbnail the picture replaces the title.
				if( hasThumbnail()) {
					titleView.setVisibility(View.GONE);
				}
				loadThumbnail(thumbView, R.drawable.icon_photo_mosaic);
				break;
				
			case Music:
				if(fileType.equals(Universe.PHOTO) || fileType.equals(Universe.MUSIC) || fileType.equals(Universe.VIDEO)) {
					titleView.setText(StorageUtils.removeFileExtension(item.getName()));
				}else {
					titleView.setText(item.getName());
				}
	        	// Music with a thumbnail always drops the extension, whatever the universe.
	        	if( hasThumbnail()) {
					titleView.setText(StorageUtils.removeFileExtension(item.getName()));
				}
	        	if(item!=null){
					if(item.isInfected()){
						thumbView.setImageResource(placeholderIcon);
						break;
					}
				}
				loadThumbnail(thumbView, R.drawable.icon_audio_mosaic);
				setImageFullSize(true, thumbView);
				break;
			case Video:
				if(fileType.equals(Universe.PHOTO) || fileType.equals(Universe.MUSIC) || fileType.equals(Universe.VIDEO)) {
					titleView.setText(StorageUtils.removeFileExtension(item.getName()));
				}else {
					titleView.setText(item.getName());
				}			
				// A video with a thumbnail shows its length and play icon over the picture instead
				// of the title.
				if( hasThumbnail()) {
					// The length is in whole seconds.
					videoTimeView.setText(TimeFormatter.formatSecondsAsTime(Integer.valueOf(item.getLength())));
					videoTimeView.setVisibility(View.VISIBLE);
					titleView.setVisibility(View.GONE);
					videoIcon.setVisibility(View.VISIBLE);
				}
				if(item!=null){
					// An infected video undoes that: virus mosaic, title back, length and play
					// icon hidden.
					if(item.isInfected()){
						thumbView.setImageResource(placeholderIcon);
						videoTimeView.setVisibility(View.GONE);
						titleView.setVisibility(View.VISIBLE);
						videoIcon.setVisibility(View.GONE);
						break;
					}
				}
				loadThumbnail(thumbView, R.drawable.icon_video_mosaic);
				setImageFullSize(true, thumbView);
				break;

			default:
				titleView.setText(StorageUtils.removeFileExtension(item.getName()));
				// Holds the lowercased full name; getFileExtension extracts from it the extension
				// used to pick the icon.
				String fileExtension = item.getName().toLowerCase();
				
				if(item != null && item.isInfected()){
					thumbView.setImageResource(placeholderIcon);
				}
				else{
	                // Document / other
					int resource = FileIconMapper.getMosaicIconResource(CloudUtils.getFileExtension(fileExtension));
			        thumbView.setImageResource(resource);
			        // For an unrecognised extension the full name is shown, e.g. notes.xyz rather
			        // than notes.
			        if(resource == R.drawable.document_unknown_mosaic){
			        	titleView.setText(item.getName());
			        }
				}
				setImageFullSize(true, thumbView);
				break;
			}
		
		
		}catch (NullPointerException e) {
			logger.error("", "",  e);
		}
	}

	@Override
	public void setChecked(boolean isChecked) {
		// An unchanged state returns early, so the overlay and FileView's checked state only
		// update on a real change.
		if(checked == isChecked){
			return;
		}
		if(isChecked) {
			overlayLayout.setVisibility(View.VISIBLE);
		} else {
			overlayLayout.setVisibility(View.GONE);
		}
		super.setChecked(isChecked);
	}

	public void setImageFullSize(boolean full, ImageView view){
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT); 
		params.setMargins(0, 0, 0, 0);
		view.setLayoutParams(params);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // Measuring with the width spec twice keeps every cell square.
	    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
	
}
