/*
 * Builds one row of a media sync choice: a button that opens the files through the given listener,
 * a checkbox, and a text showing how many items there are. In read-only mode, as reported by
 * UserJourneyManager.isReadOnly(false), the checkbox is unchecked and given a click listener plus
 * a checked-change listener that replaces the first one. setItemCount formats the text only for
 * Photo and Video scopes and leaves it unchanged for any other scope.
 */
package com.orange.fr.cloudorange.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

public class MediaSelectionView extends LinearLayout {
	
	private static final AppLogger logger = AppLogger.forClass(MediaSelectionView.class);
	
	private boolean retrieveExisting = false;
	/**
	 * -1 until setItemCount is called.
	 */
	private int itemCount = -1;

	SyncScope mediaType;
	public MediaSelectionView(Context context, SyncScope mediaType, View.OnClickListener seeFilesListener) {
		super(context);
		
		this.mediaType = mediaType;
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.sync_first_param_media_selection_view, this, true);
		
		Button seeFilesButton = (Button) findViewById(R.id.buttonMediaSelection);
		seeFilesButton.setOnClickListener(seeFilesListener);
		
		CheckBox checkbox = (CheckBox) findViewById(R.id.checkboxMediaSelection);
		checkbox.setOnCheckedChangeListener(new MediaCheckedListener(this));
		
		if(UserJourneyManager.getInstance().isReadOnly(false)){
			logger.trace("MediaSelectionView", "On read only -> uncheck existing media retrieving");
			// This runs while MediaCheckedListener is still attached, so if the box was checked,
			// that listener sees the change before it is replaced.
			checkbox.setChecked(false);
			checkbox.setOnClickListener(new MigrationLimitClickListener(this));
			checkbox.setOnCheckedChangeListener(new MediaUncheckListener(this));
		}
	}

	public void setRetrieveExisting(boolean retrieveExisting) {
		this.retrieveExisting = retrieveExisting;
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
		final TextView mediaSelectionText = (TextView) findViewById(R.id.textMediaSelection);
		if(mediaType == SyncScope.Photo){
			mediaSelectionText.setText(MyCo.getAppContext().getString(R.string.firstItemsSyncAddPhotos, itemCount));
		}
		else if(mediaType == SyncScope.Video){
			mediaSelectionText.setText(MyCo.getAppContext().getString(R.string.firstItemsSyncAddVideos, itemCount));
		}
	}

	public int getItemCount() {
		return itemCount;
	}

	public boolean isSelectionChecked() {
		return ((CheckBox) findViewById(R.id.checkboxMediaSelection)).isChecked();
	}
}
