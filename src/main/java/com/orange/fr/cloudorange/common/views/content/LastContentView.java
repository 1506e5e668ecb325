/*
 * Holds the layout and filling logic shared by the recent-content dashboard views. Subclasses
 * choose the layout, the tile list, how rows appear for a given item count and how rows are sized.
 * Each constructor inflates the subclass layout through `initViews`. `bindCursor` then counts the
 * cursor rows, lets the subclass set visibility, puts one `FileDto` per row into the tiles in
 * order and closes the cursor. The view also shows the account storage line, built from stored
 * quota preferences.
 */
package com.orange.fr.cloudorange.common.views.content;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Last content view
 */
public abstract class LastContentView extends RelativeLayout {
	private final AppLogger logger = AppLogger.forClass(LastContentView.class);
	
	/** line1 of last view **/
	protected View firstLine;
	
	/** line2 of last view **/
	protected View secondLine;
	
	/** line3 of last view **/
	protected View thirdLine;
	
	/** line4 of last view **/
	protected View fourthLine;
	
	/** Empty view **/
	protected RelativeLayout emptyView;
	
	/** Add file tile **/
	protected DashboardTileView addFileTile;
	
	/** Tile list **/
	protected List<DashboardTileView> pictureTiles;
	
	private boolean optionButtonVisible = false;
	
	/**
	 * Creates the view.
	 */
	public LastContentView(Context context) {
		super(context);
		// `initViews` and the abstract methods it calls run inside the constructor, before
		// subclass field initializers have run, so overrides must not rely on subclass fields with
		// initializers.
		initViews();
	}
	
	public LastContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public LastContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}
	
	/**
	 * Initialize components
	 */
	protected void initViews() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is attached to this view, so the `findViewById` lookups below search the
		// inflated children.
		inflater.inflate(getLayoutResource(), this, true);
		addFileTile = (DashboardTileView) findViewById(R.id.addFileTile);
		emptyView = (RelativeLayout) findViewById(R.id.emptyView);
		firstLine = findViewById(R.id.line1);
		secondLine = findViewById(R.id.line2);
		thirdLine = findViewById(R.id.line3);
		
		// `fourthLine` stays null in portrait, and every subclass checks it for null before use.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			fourthLine = findViewById(R.id.line4);
		}
		
		// The tiles are collected after inflation because `createTiles` looks them up by ID.
		pictureTiles = createTiles();
	}
	
	/**
	 * Set last content cursor
	 * 
	 * @param cursor
	 */
	public void bindCursor(Cursor cursor) {
		// Value is read but not used
		getContext().getResources().getBoolean(R.bool.onTabLand);
		// Set tiles visibility
		// Empty cursor
		int nbTilePicture = 0;
		// Cursor not empty
		if (cursor != null && cursor.getCount() > 0) {
			// A null or empty cursor gives a count of 0, so `applyTileCount` always gets zero or
			// more.
			nbTilePicture = cursor.getCount();		
		}
		// Visibility is set before the tiles are filled; both steps use the same cursor.
		applyTileCount(nbTilePicture);
		// Fill tiles with cursor
		fillTiles(cursor);	
		// This method takes ownership of the cursor and closes it, so callers must not reuse it
		// after `bindCursor`.
		if (cursor != null) {
			cursor.close();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Resources resources = getContext().getResources();
		int columnCount = resources.getInteger(R.integer.last_content_column_count);
		// Row heights are set before `super.onMeasure` so that children are measured with the new
		// heights in the same pass.
		setTileHeight(widthMeasureSpec, heightMeasureSpec, columnCount);
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Set last content cursor
	 * 
	 * @param cursor
	 */
	protected void fillTiles(Cursor cursor) {
		// Cursor is empty or null
		if (cursor == null || cursor.getCount() == 0) {
			logger.debug("setLastContentCursor", "cursor null or empty -> do nothing");
		}
		// Cursor is not empty
		else {
			// The do-while fills tile 0 from the first row and stops when the cursor runs out or
			// every tile is filled. For example, 12 rows with 10 tiles fill 10 tiles.
			// `pictureTiles` must not be empty.
			cursor.moveToFirst();
			int tile = 0;
			do {
				if (pictureTiles.get(tile) != null) {
					pictureTiles.get(tile).setFileDto(new FileDto(cursor));
				}
				tile++;
			}
			while (cursor.moveToNext() && tile < pictureTiles.size());
		}
	}
	
	/**
	 * Refresh tile pictures
	 */
	public void clearTiles() {
		// Null entries from IDs missing in a layout are skipped.
		for (DashboardTileView tile : pictureTiles) {
			if (tile != null) {
				tile.refreshPicture();
			}
		}
	}
	
	protected abstract void applyTileCount(int nbTilePicture);
	
	protected abstract void setTileHeight(int widthMeasureSpec, int heightMeasureSpec, int columnCount);
	
	protected abstract int getLayoutResource();
	
	protected abstract List<DashboardTileView> createTiles();
	
	public void setOptionButtonVisible(boolean visible) {		
		logger.info("setOptionButtonVisible", "setOptionButtonVisible(" + visible+")");
		
		optionButtonVisible = visible;
		
		View txtAccountInfo = findViewById(R.id.layoutSpaceInfo);
		if(visible){
			txtAccountInfo.setVisibility(View.VISIBLE); 
			
		}else {	
 			txtAccountInfo.setVisibility(View.GONE);
 		}
    }
	
	public void updateSpaceUsed(){
		try {
			
			TextView txtAccountInfo = (TextView) findViewById(R.id.txtAccountInfo);
			
			// When a hub folder exists, the storage text is cleared and no quota is shown.
			if(UserJourneyManager.getInstance().hasHubFolder()) {
				((TextView) findViewById(R.id.txtAccountInfo)).setText("");
				
			} else {
			
				PreferencesManager prefs = PreferencesManager.getInstance();
				
				// If either quota preference was never stored, the error header is shown instead
				// of figures.
				if(!prefs.contains(PreferenceKey.AccountSpaceMax) || !prefs.contains(PreferenceKey.AccountSpaceUsed)) {
					txtAccountInfo.setText(R.string.errorQuotaDashBoardHeader);
					
				} else {
					long bytesUsedFromCloud = prefs.getLong(PreferenceKey.AccountSpaceUsed, 0l);
					long bytesTotalFromCloud = prefs.getLong(PreferenceKey.AccountSpaceMax, 0l);
					
					boolean usedIs0 = (bytesUsedFromCloud == 0);
					
					
					float giga = (1024f * 1024f * 1024f);
					float fOctetsInGiga = (bytesUsedFromCloud / giga);
					// Integer division truncates the total: 5 GiB (5368709120 bytes) gives 5, and
					// 5.9 GiB also gives 5.
					long gigaByteTotal = (bytesTotalFromCloud / 1024 / 1024 / 1024);
					
					// Si elle n'est pas restricted et que le QUOTA est à 0	    
					if( (bytesTotalFromCloud == 0) && !UserJourneyManager.getInstance().isUserRestricted()){
						txtAccountInfo.setText(R.string.errorQuotaDashBoardHeader);  
						
					}else
					// Si l'espace utilisé est à 0 et que l'utilisateur N'EST PAS restricted
					if(usedIs0 && !UserJourneyManager.getInstance().isUserRestricted()) {
						String temp = getContext().getString(R.string.quotaEmptyInformation, gigaByteTotal);
						txtAccountInfo.setText(temp);
					}
			        else
			        // Si l'espace utilisé est supérieur au quota et que l'utilisateur N'EST PAS restricted
			        if(bytesUsedFromCloud >= bytesTotalFromCloud && !UserJourneyManager.getInstance().isUserRestricted()){
			        	txtAccountInfo.setText(R.string.fullQuotaDashBoardHeader);
			        }else
			        // Si on a des données cohérentes on affiche une phrase par défaut	   	    
			        {
			        
			        	// Texte avec l'espace utilisé  	    
			        	int colorOrange = getResources().getColor(R.color.orange);
						StringBuilder sb = new StringBuilder();
						// Usage is rounded up to two decimals: 1.5 GiB gives 1.50, and 0.001 GiB
						// gives 0.01.
						double dQuotaUsed = Math.ceil((fOctetsInGiga * 100.0)) / 100.0;
						// `DecimalFormat` follows the default locale's decimal separator, so a
						// comma is changed to a dot.
						String sCharacter = new DecimalFormat("0.00").format(dQuotaUsed).replace(',', '.');
						
						StringBuilder sbHeader = new StringBuilder();
						sbHeader.append("<font color = \"");
						// The colour resource's int value is written into the `font` tag as a
						// decimal number.
						sbHeader.append(colorOrange);
						sbHeader.append("\">");
						sbHeader.append("<b>");
						sbHeader.append(getContext().getString(R.string.gigaoctetUnit, sCharacter));
						sbHeader.append("</b>");
						sbHeader.append("</font>");
						
						sb.append(sbHeader.toString());
						sb.append(" ");
						// Si UserRestricted
						if(UserJourneyManager.getInstance().isUserRestricted()) {
							sb.append(getContext().getString(R.string.quotaInformationForRestricted));
						}else {// Sinon
							sb.append(getContext().getString(R.string.quotaInformation, gigaByteTotal));
						}
							
						// The built string is parsed as HTML so that the bold, coloured amount is
						// rendered.
						txtAccountInfo.setText(Html.fromHtml(sb.toString()));
			        }
				}
			}
		}catch (Exception e) {
			// Any exception is logged and the text is left as it was.
			logger.warn("[updateSpaceUsed] error while update space used", e);
		}
	}
}
