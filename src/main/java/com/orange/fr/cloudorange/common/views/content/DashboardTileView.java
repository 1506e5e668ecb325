/*
 * A dashboard tile that inflates its layout into itself, takes title, badge count, top and bottom
 * icons, background and squareness from XML attributes, and can later show a file. Binding a file
 * draws its picture into the background image: a virus image if infected, a type icon for
 * documents, otherwise a cached thumbnail loaded asynchronously by Universal Image Loader, or a
 * placeholder while a thumbnail download is requested. The tile is the loader's listener and, on a
 * decoding failure, starts a DashboardTileCacheRunnable on a new thread. By default it measures as
 * a square.
 */
package com.orange.fr.cloudorange.common.views.content;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dto.DownloadThumbnailDto;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.services.manager.CacheUpdaterServiceManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.FileIconMapper;

public class DashboardTileView extends RelativeLayout implements ImageLoadingListener {

	private final AppLogger logger = AppLogger.forClass(DashboardTileView.class);
	FileDto fileDto;
	private View playIcon;
	/**
	 * -1 means no badge count attribute was given; otherwise it holds the parsed attribute value.
	 */
	private int badgeCount = -1;
	/**
	 * Read from styled attribute index 4 (default true) and overwritten by setWeight; onMeasure
	 * reads it on every pass.
	 */
	private boolean squareTiles = true;
	/**
	 * When false, updateFileModePicto never makes the file-mode corner picto visible.
	 */
	private boolean showFileMode = true;
	private ImageView fileModeIcon;
	
	/**
	 * With no attribute set, readAttrs logs a warning and reads the styled attributes with no XML
	 * values behind them.
	 */
	public DashboardTileView(Context context) {
        super(context);
        initView(null);
    }

    public DashboardTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public DashboardTileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs);
    }

    @TargetApi(21)
    public DashboardTileView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec as the height spec makes the tile as tall as it is wide, e.g. 240
        // px wide gives 240 px high.
        if (squareTiles) {
            // square layout
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        } else {
            // free layout
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
    
	/**
	 * Inflation must come before readAttrs, because the setters it calls find child views by id;
	 * the play icon starts hidden until refreshPicture decides.
	 */
	private void initView(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_dashboard_tile, this, true);
        readAttrs(attrs);
        playIcon = findViewById(R.id.playIconId);
        playIcon.setVisibility(GONE);
	}
    
    private void readAttrs(AttributeSet attrs) {
    	if(attrs == null){
    		logger.warn("saveAttrs", "attrs null");
    	}
		// The numeric indices must follow the entry order of R.styleable.DashboardTileView;
		// reordering that array changes which attribute each call reads.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DashboardTileView);
		// A missing title hides the title view.
		setTitle(a.getString(2));
		String badgeCountStr = a.getString(5);
		if(badgeCountStr != null){
			// A badge value that is not a whole number makes Integer.valueOf throw
			// NumberFormatException here.
			this.badgeCount = Integer.valueOf(badgeCountStr);
		}
		// Missing ids arrive as -1, which the icon setters treat as hide and setBackgroundTile as
		// leave unchanged.
		setBottomIcon(a.getResourceId(0, -1));
		setTopIcon(a.getResourceId(1, -1));
		setBackgroundTile(a.getResourceId(3, -1));
		squareTiles = a.getBoolean(4, true);
		a.recycle();
	}
    
    /**
     * -1 leaves the background image untouched; any other id shows it with that resource as its
     * background drawable.
     */
    public void setBackgroundTile(int resId){
    	if(resId != -1){
    		ImageView backgroundTile = (ImageView) findViewById(R.id.backgroundTile);
    		backgroundTile.setVisibility(View.VISIBLE);
    		backgroundTile.setBackgroundResource(resId);
    	}
    }

    public void setTitle(String text){
    	if(text == null){
    		findViewById(R.id.title).setVisibility(GONE);;
    	}else{
    		TextView title = (TextView) findViewById(R.id.title);
    		title.setText(text);
    	}
    }
    
    /**
     * The title size follows the bottom icon: without one it uses dashboard_tile_title, with one
     * dashboard_tile_title_with_bottom_icon, both applied in pixels.
     */
    public void setBottomIcon(int resId){
    	ImageView icon = (ImageView) findViewById(R.id.iconBottom);
    	if(resId == -1){
    		icon.setVisibility(GONE);
    		TextView title = (TextView) findViewById(R.id.title);
    		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dashboard_tile_title));
    		
    	}else{
    		icon.setVisibility(VISIBLE);
    		icon.setImageResource(resId);
    		TextView title = (TextView) findViewById(R.id.title);
    		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dashboard_tile_title_with_bottom_icon));
    		
    	}
    }
    
    public void setTopIcon(int resId){
    	ImageView icon = (ImageView) findViewById(R.id.iconTop);
    	if(resId == -1){
    		icon.setVisibility(GONE);
    	}else{
    		icon.setVisibility(VISIBLE);
    		icon.setImageResource(resId);
    	}
    }

    public void setGradientFilter(boolean displayGradient){
    	if(displayGradient){
    		findViewById(R.id.gradientFilterTile).setVisibility(View.VISIBLE);
    	}else{
    		findViewById(R.id.gradientFilterTile).setVisibility(View.GONE);
    	}
    }
    
    /**
     * Weights below 1 are raised to 1, e.g. 0.4 becomes 1.0. The tile must already carry
     * LinearLayout.LayoutParams or the cast fails; setLayoutParams then requests a new layout,
     * which applies the new squareness.
     */
    public void setWeight(float weight, boolean isSquareTiles) {
        // Adjust weight lower limit
        if (weight < 1.0f) {
            weight = 1.0f;
        }

        squareTiles = isSquareTiles;

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)getLayoutParams();

        params.weight = weight;
        setLayoutParams(params);
    }

	public int getBadgeCount() {
		return badgeCount;
	}

    /**
     * A null file is only logged; the tile keeps any file and picture it already had.
     */
    public void setFileDto(FileDto fileDto){
    	if(fileDto == null){
    		logger.warn("setFileDto", "fileDto is null");
    	}
    	else{
    		this.fileDto = fileDto;
    		refreshPicture();
    	}
    	
    }
    
    public void setFileModeVisible(boolean fileModeVisible) {
    	showFileMode = fileModeVisible;
    }
    
    /**
     * Shown only when file mode is enabled and the user journey has a hub folder; HUB files get
     * ico_corner_livebox, all others ico_corner_enligne. If the condition fails, the picto keeps
     * whatever visibility it had.
     */
    private void updateFileModePicto() {
    	if (showFileMode && UserJourneyManager.getInstance().hasHubFolder()) {
        	fileModeIcon = (ImageView) findViewById(R.id.fileModePicto);
        	if (fileDto.getSource() == Backend.HUB) {
        		fileModeIcon.setImageResource(R.drawable.ico_corner_livebox);
        	} else {
        		fileModeIcon.setImageResource(R.drawable.ico_corner_enligne);
        	}

        	fileModeIcon.setVisibility(View.VISIBLE);
    	}
    }
    
    public void refreshPicture(){
    	if(fileDto == null){
    		logger.warn("refreshPicture", "No fileDto set");
    	}else{
    		ImageView iconBackground = (ImageView) findViewById(R.id.backgroundTile);
    		iconBackground.setVisibility(View.VISIBLE);
    		
    		updateFileModePicto();
	    	
	    	// Music and video show the play icon; every other type, including null, hides it.
	    	if(fileDto.type == MediaType.Music || fileDto.type == MediaType.Video){
	    		playIcon.setVisibility(VISIBLE);
	    	}
	    	else{
	    		playIcon.setVisibility(GONE);
	    	}
	    	
	    	// Infected files get the virus image and skip both thumbnail loading and downloading.
	    	if(fileDto.isInfected()){
				iconBackground.setImageResource(R.drawable.virus_list);
			}
	    	else{
				// Stays -1 for any type outside photo, music and video.
				int placeholder = -1;
		    	if(fileDto.type == null || fileDto.type == MediaType.Document) {
		            // Documents and untyped files use an icon picked from the lowercased name's
		            // extension, with no thumbnail.
		            iconBackground.setImageResource(FileIconMapper.getHeaderIconResource(CloudUtils.getFileExtension(fileDto.getName().toLowerCase())));
		    	}else {
		    		
		    		switch (fileDto.type) {
					case Photo:
						placeholder = R.drawable.icone_headerphoto_1;
						break;
					case Music:
						placeholder = R.drawable.icone_headermusic_1;
						break;
					case Video:
						placeholder = R.drawable.icone_headervideo_1;
						break;
					default:
						break;
					}
		    		
		    		String uriThumb = CacheManager.getInstance().getThumbnailUri(fileDto.getId());
		    		
		    		// No cached thumbnail: the placeholder is shown and a thumbnail download is
		    		// queued for this file id; this method does not wait for it.
		    		if(uriThumb == null){
		    			iconBackground.setImageResource(placeholder);
		    			
	    				DownloadThumbnailDto download = new DownloadThumbnailDto();
	    				download.setIdFile(fileDto.getId());
	    				CacheUpdaterServiceManager.getInstance().downloadThumbnail(download);
	    				
		    		}else{
		    			// Load and display image
                        DisplayImageOptions options =  new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .showImageOnLoading(placeholder)
                        .build();
                        
                        ImageLoader.getInstance().displayImage("file://" + uriThumb,iconBackground, options, this);
		    		}
		    	}
	    	}
    	}
    }

	public FileDto getFileDto(){
		return fileDto;
	}

  @Override
  public void onLoadingCancelled(String arg0, View arg1) { }

  @Override
  public void onLoadingComplete(String arg0, View arg1, Bitmap bitmap) { }

  @Override
  public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	  // Only decoding failures start a DashboardTileCacheRunnable for this tile on a new thread;
	  // other failure types are ignored here.
	  if(failReason.getType().equals(FailReason.FailType.DECODING_ERROR)) {
		    Thread thread = new Thread(new DashboardTileCacheRunnable(this));
		    thread.start();
	  }
  }

  @Override
  public void onLoadingStarted(String arg0, View arg1) { }
	
  
  public void setProgressVisible(boolean progressVisible){
	  if(progressVisible){
		  findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
	  }else{
		  findViewById(R.id.progressBar).setVisibility(View.GONE);
	  }
  }
}
