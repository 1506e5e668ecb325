/*
 * Handles a tap on the overlay play icon. It hides the icon, re-arms the owner's error dialog
 * flag, then toggles playback on the owner's video view.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.view.View;

import com.orange.fr.cloudorange.common.views.OneFileViewVideoView;

class FileTransferOverlayPlayListener implements View.OnClickListener {

	final OneFileViewFileTransferVideoFragment owner;

	FileTransferOverlayPlayListener(OneFileViewFileTransferVideoFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		owner.playIcon.setVisibility(View.GONE);
		owner.errorDialogEnabled = true;
		((OneFileViewVideoView) owner.view).togglePlayback();
	}
}
