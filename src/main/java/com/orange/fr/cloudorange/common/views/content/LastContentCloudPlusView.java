/*
 * Builds the dashboard's recent-content grid for the variant that also has a hub tile. It inflates
 * its own layout, collects five picture tiles in portrait or eight in landscape, and sets the hub
 * tile title from whether F-Secure info is present. The base class calls `applyTileCount` with the
 * cursor row count, and this class shows or hides the empty view, the first two tiles and the
 * third and fourth lines from that count. The first line and the empty view get a height of one
 * column width on each measure pass.
 */
package com.orange.fr.cloudorange.common.views.content;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.util.LinkedList;
import java.util.List;

/**
 * Last content view
 */
public class LastContentCloudPlusView extends LastContentView {
	/**
	 * The base constructor runs `initViews` before this initializer, so this logger is still null
	 * inside `initViews` and `createTiles` and must not be used there.
	 */
	private final AppLogger logger = AppLogger.forClass(LastContentCloudPlusView.class);
	
	/**
	 * This field has no initializer, so the value assigned during the base constructor's
	 * `initViews` call is not overwritten when this class's fields are initialized.
	 */
	private DashboardTileView myHubTile;
	
	/**
	 * @see com.orange.fr.cloudorange.common.views.content.LastContentView#LastContentView(android.content.Context)
	 */
	public LastContentCloudPlusView(Context context) {
		super(context);	
	}
	
	/**
	 * @see com.orange.fr.cloudorange.common.views.content.LastContentView#LastContentView(android.content.Context, android.util.AttributeSet)
	 */
	public LastContentCloudPlusView(Context context, AttributeSet attrs) {
		super(context, attrs);	
	}
	
	/**
	 * @see com.orange.fr.cloudorange.common.views.content.LastContentView#LastContentView(android.content.Context, android.util.AttributeSet, int)
	 */
	public LastContentCloudPlusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void initViews() {
		// The base method inflates the layout and fills the shared line and tile fields, so it
		// must run before `tileMyHub` can be found.
		super.initViews();
		
		// The cast needs the view to be built with an `Activity` context; any other context throws
		// `ClassCastException` while the view is being constructed.
		Activity context = (Activity) getContext();
		
		myHubTile = (DashboardTileView) findViewById(R.id.tileMyHub);
		
		TrackingManager.getInstance().trackHub(context);
		TrackingManager.getInstance().trackCloud(context);

		// With F-Secure info the hub tile shows the normal title; without it the tile shows the
		// not-activated title.
		if(UserJourneyManager.getInstance().hasFsecureInfo()) {
			myHubTile.setTitle(getResources().getString(R.string.tile_my_hub));
			
		} else {
			myHubTile.setTitle(getResources().getString(R.string.tile_my_hub_not_activated));
		}
		
		// The same presence flag is sent to tracking, so the title and the tracked state always
		// agree.
		TrackingManager.getInstance().trackHubActive(UserJourneyManager.getInstance().hasFsecureInfo(), context);
		
	}
	
	@Override
	protected void setTileHeight(int widthMeasureSpec, int heightMeasureSpec, int columnCount) {
		// Set first line layout height
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) firstLine.getLayoutParams();
		// Each row is square per column: a measured width of 1080 px with 3 columns gives a row
		// height of 360 px. `columnCount` must not be zero.
		layoutParams.height = MeasureSpec.getSize(widthMeasureSpec) / columnCount;
		firstLine.setLayoutParams(layoutParams);
				 
		LinearLayout.LayoutParams emptyViewLayoutParams = (LinearLayout.LayoutParams) emptyView.getLayoutParams();
		emptyViewLayoutParams.height = MeasureSpec.getSize(widthMeasureSpec) / columnCount;
		emptyView.setLayoutParams(emptyViewLayoutParams);
	}
	
	@Override
	protected int getLayoutResource() {
		return R.layout.view_last_content_plus;
	}

	@Override
	protected List<DashboardTileView> createTiles() {
		List<DashboardTileView> list = new LinkedList<DashboardTileView>();
		list.add((DashboardTileView) findViewById(R.id.picture1));
		list.add((DashboardTileView) findViewById(R.id.picture2));
		list.add((DashboardTileView) findViewById(R.id.picture3));
		list.add((DashboardTileView) findViewById(R.id.picture4));
		list.add((DashboardTileView) findViewById(R.id.picture5));
		// Portrait has five tiles and landscape has eight. `fillTiles` stops at this list's size,
		// so extra cursor rows are ignored.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			list.add((DashboardTileView) findViewById(R.id.picture6));
			list.add((DashboardTileView) findViewById(R.id.picture7));
			list.add((DashboardTileView) findViewById(R.id.picture8));
		}
		return list;
	}

	/**
	 * Set panel visibility
	 * 
	 * @param nbTilePicture
	 */
	@Override
	protected void applyTileCount(int nbTilePicture) {
		logger.trace("setStatus", "nbTilePicture = "+nbTilePicture);
		// Counts 0 and 1 hide the first two tiles and show the empty view. Counts 2 to 4 show
		// those tiles and keep lines three and four hidden.
		if(nbTilePicture < 2) {
			setFirstPictureVisible(false);
			emptyView.setVisibility(View.VISIBLE);
			// `fourthLine` is only looked up in landscape and is null in portrait, so each access
			// to it is null-checked.
			if (thirdLine != null) {
				thirdLine.setVisibility(View.GONE);
			}
			
			if (fourthLine != null) {
				fourthLine.setVisibility(View.GONE);
			}
		} 
		else if(nbTilePicture < 5) {
			setFirstPictureVisible(true);
			emptyView.setVisibility(View.GONE);
			
			if (thirdLine != null) {
				thirdLine.setVisibility(View.GONE);
			}
			
			if (fourthLine != null) {
				fourthLine.setVisibility(View.GONE);
			}
		}
		else {
			setFirstPictureVisible(true);
			emptyView.setVisibility(View.GONE);
			// With five or more items, landscape shows lines three and four only from eight items;
			// for example, 6 items in landscape keep both lines hidden.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if(nbTilePicture >= 8) {
					if (thirdLine != null) {
						thirdLine.setVisibility(View.VISIBLE);
					}
					
					if (fourthLine != null) {
						fourthLine.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (thirdLine != null) {
						thirdLine.setVisibility(View.GONE);
					}
					
					if (fourthLine != null) {
						fourthLine.setVisibility(View.GONE);
					}
				}
			}
			else {
				// In portrait, five or more items show line three. Line four stays hidden because
				// no fourth line is looked up in that orientation.
				if (thirdLine != null) {
					thirdLine.setVisibility(View.VISIBLE);
				}
				
				if (fourthLine != null) {
					fourthLine.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Toggles the first two picture tiles together. `pictureTiles` must hold at least two entries,
	 * which `createTiles` provides in both orientations.
	 */
	private void setFirstPictureVisible(boolean visible){
		logger.trace("setFirstPictureVisible", "First picture of last content displayed:"+visible);
		if (visible) {
			pictureTiles.get(0).setVisibility(View.VISIBLE);
			pictureTiles.get(1).setVisibility(View.VISIBLE);
		}
		else {
			pictureTiles.get(0).setVisibility(View.GONE);
			pictureTiles.get(1).setVisibility(View.GONE);
		}

		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) emptyView.getLayoutParams();
		// The empty view gets weight 1 whether the tiles are shown or hidden, so it keeps its
		// share of the first line in both cases.
		layoutParams.weight = 1;
		emptyView.setLayoutParams(layoutParams);
	}
}
