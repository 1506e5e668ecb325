/*
 * Reports each compound-button toggle to the tracking manager as an existing-sync choice tagged
 * with the selection view's media type, leaving the new state in place.
 */
package com.orange.fr.cloudorange.common.views;

import android.widget.CompoundButton;

import com.orange.fr.cloudorange.common.support.TrackingManager;

class MediaCheckedListener implements CompoundButton.OnCheckedChangeListener {
	final MediaSelectionView mediaView;

	MediaCheckedListener(MediaSelectionView selectionView) {
		mediaView = selectionView;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean synchronize) {
		TrackingManager.getInstance().trackExistingSync(synchronize, mediaView.mediaType);
	}
}
