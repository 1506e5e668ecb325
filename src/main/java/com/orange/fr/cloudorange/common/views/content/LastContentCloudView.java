/*
 * Builds the dashboard's recent-content grid in its plain variant, with up to ten picture tiles in
 * fixed order. The base class passes the cursor row count to `applyTileCount`, and this class
 * reveals rows step by step from that count: the empty view, the first picture, then lines two,
 * three and four. When the first picture is shown, the add-file tile gets a larger weight. The
 * first line and the empty view are sized to one column width on each measure.
 */
package com.orange.fr.cloudorange.common.views.content;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.util.LinkedList;
import java.util.List;

/**
 * Last content view
 */
public class LastContentCloudView extends LastContentView {
	private final AppLogger logger = AppLogger.forClass(LastContentCloudView.class);
	
	/**
	 * @see com.orange.fr.cloudorange.common.views.content.LastContentView#LastContentView(android.content.Context)
	 */
	public LastContentCloudView(Context context) {
		super(context);	
	}
	
	/**
	 * @see com.orange.fr.cloudorange.common.views.content.LastContentView#LastContentView(android.content.Context, android.util.AttributeSet)
	 */
	public LastContentCloudView(Context context, AttributeSet attrs) {
		super(context, attrs);	
	}
	
	/**
	 * @see com.orange.fr.cloudorange.common.views.content.LastContentView#LastContentView(android.content.Context, android.util.AttributeSet, int)
	 */
	public LastContentCloudView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void setTileHeight(int widthMeasureSpec, int heightMeasureSpec, int columnCount) {
		// Set first line layout height
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) firstLine.getLayoutParams();
		// For a 720 px measured width and 4 columns, each of the two heights becomes 180 px.
		// `columnCount` must not be zero.
		layoutParams.height = MeasureSpec.getSize(widthMeasureSpec) / columnCount;
		firstLine.setLayoutParams(layoutParams);
				 
		LinearLayout.LayoutParams emptyViewLayoutParams = (LinearLayout.LayoutParams) emptyView.getLayoutParams();
		emptyViewLayoutParams.height = MeasureSpec.getSize(widthMeasureSpec) / columnCount;
		emptyView.setLayoutParams(emptyViewLayoutParams);
	}
	
	@Override
	protected int getLayoutResource() {
		return R.layout.view_last_content;
	}

	@Override
	protected List<DashboardTileView> createTiles() {
		List<DashboardTileView> list = new LinkedList<DashboardTileView>();
		// All ten tiles are collected in both orientations, so up to ten cursor rows are shown.
		// IDs missing from the inflated layout add null entries, and `fillTiles` and `clearTiles`
		// skip those.
		list.add((DashboardTileView) findViewById(R.id.picture1));
		list.add((DashboardTileView) findViewById(R.id.picture2));
		list.add((DashboardTileView) findViewById(R.id.picture3));
		list.add((DashboardTileView) findViewById(R.id.picture4));
		list.add((DashboardTileView) findViewById(R.id.picture5));
		list.add((DashboardTileView) findViewById(R.id.picture6));
		list.add((DashboardTileView) findViewById(R.id.picture7));
		list.add((DashboardTileView) findViewById(R.id.picture8));
		list.add((DashboardTileView) findViewById(R.id.picture9));
		list.add((DashboardTileView) findViewById(R.id.picture10));
		return list;
	}

	/**
	 * Set panel visibility
	 * 
	 * @param nbTilePicture
	 */
	@Override
	protected void applyTileCount(int nbTilePicture) {
		// With no items only the empty view is shown, next to the add-file tile, which
		// `setFirstPictureVisible(false)` shrinks to weight 1.
		if(nbTilePicture == 0) {
			setFirstPictureVisible(false);
			emptyView.setVisibility(View.VISIBLE);
			
			// `secondLine` is used without a null check, so the layout must define `line2`.
			secondLine.setVisibility(View.GONE);
			
			if (thirdLine != null) {
				thirdLine.setVisibility(View.GONE);
			}
			
			if (fourthLine != null) {
				fourthLine.setVisibility(View.GONE);
			}
		} 
		else if(nbTilePicture < 4) {
			setFirstPictureVisible(true);
			emptyView.setVisibility(View.VISIBLE);
			
			secondLine.setVisibility(View.GONE);
			
			if (thirdLine != null) {
				thirdLine.setVisibility(View.GONE);
			}
			
			if (fourthLine != null) {
				fourthLine.setVisibility(View.GONE);
			}
		}
		else if(nbTilePicture < 7) {
			setFirstPictureVisible(true);
			emptyView.setVisibility(View.GONE);
			
			secondLine.setVisibility(View.VISIBLE);
			
			if (thirdLine != null) {
				thirdLine.setVisibility(View.GONE);
			}
			
			if(fourthLine != null) {
				fourthLine.setVisibility(View.GONE);
			}
		}
		else if(nbTilePicture < 10) {
			setFirstPictureVisible(true);
			emptyView.setVisibility(View.GONE);
			secondLine.setVisibility(View.VISIBLE);
			
			if (thirdLine != null) {
				thirdLine.setVisibility(View.VISIBLE);
			}
			
			if (fourthLine != null) {
				fourthLine.setVisibility(View.GONE);
			}
		}
		else {
			setFirstPictureVisible(true);
			emptyView.setVisibility(View.GONE);
			secondLine.setVisibility(View.VISIBLE);
			
			if (thirdLine != null) {
				thirdLine.setVisibility(View.VISIBLE);
			}
			
			if (fourthLine != null) {
				fourthLine.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Only the first picture tile is toggled. The add-file tile gets weight 2f when it is shown
	 * and 1f when it is hidden, passing the flag to `setWeight` as given.
	 */
	private void setFirstPictureVisible(boolean visible){
		logger.trace("setFirstPictureVisible", "First picture of last content displayed:"+visible);
		if (visible) {
			pictureTiles.get(0).setVisibility(View.VISIBLE);
			addFileTile.setWeight(2f, true);
		}
		else {
			pictureTiles.get(0).setVisibility(View.GONE);
			addFileTile.setWeight(1f, false);
		}
	}
}
