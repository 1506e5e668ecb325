/*
 * Starts playback from the play button of the file transfer video fragment. It re-arms error
 * dialogs, toggles playback on the owner's video view, hides the overlay icon when present, and
 * reports Play to any callback.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.view.View;

import com.orange.fr.cloudorange.common.views.OneFileViewVideoView;

class FileTransferPlayListener implements View.OnClickListener {

	final OneFileViewFileTransferVideoFragment owner;

	FileTransferPlayListener(OneFileViewFileTransferVideoFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		owner.errorDialogEnabled = true;
		((OneFileViewVideoView) owner.view).togglePlayback();
		if (owner.playIcon != null) {
			owner.playIcon.setVisibility(View.GONE);
		}
		if (owner.callback != null) {
			owner.callback.onCommand(VideoControlListener.VideoCommand.Play);
		}
	}
}
