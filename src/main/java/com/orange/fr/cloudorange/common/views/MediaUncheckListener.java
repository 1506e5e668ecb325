/*
 * Tracks each toggle with the selection view's media type, then undoes any check, so the button
 * ends up unchecked.
 */
package com.orange.fr.cloudorange.common.views;

import android.widget.CompoundButton;

import com.orange.fr.cloudorange.common.support.TrackingManager;

class MediaUncheckListener implements CompoundButton.OnCheckedChangeListener {
	final MediaSelectionView mediaView;

	MediaUncheckListener(MediaSelectionView selectionView) {
		mediaView = selectionView;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean synchronize) {
		TrackingManager.getInstance().trackExistingSync(synchronize, mediaView.mediaType);

		// Setting it back to false fires this listener again with false, which is tracked but not
		// reverted.
		if(synchronize) {
			// Revert action
			buttonView.setChecked(false);
		}
	}
}
