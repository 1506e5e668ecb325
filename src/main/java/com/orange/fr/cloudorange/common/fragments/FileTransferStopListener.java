/*
 * Stops playback in the file transfer video fragment and resets its controls. The button shows the
 * play image, both time labels read zero, the bar returns to 0, the overlay icon reappears and any
 * callback gets Stop.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.view.View;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.utilities.TimeFormatter;
import com.orange.fr.cloudorange.common.views.OneFileViewVideoView;

class FileTransferStopListener implements View.OnClickListener {

	final OneFileViewFileTransferVideoFragment owner;

	FileTransferStopListener(OneFileViewFileTransferVideoFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		((OneFileViewVideoView) owner.view).stopPlayback(false);
		owner.playButton.setImageResource(R.drawable.selector_play);
		// The time labels and the overlay icon are null checked because they may be absent.
		// playButton and progressBar are used without a check.
		if (owner.timeTextView != null) {
			owner.timeTextView.setText(TimeFormatter.formatMillisAsTime(Integer.valueOf(0)));
		}
		if (owner.totalTimeTextView != null) {
			owner.totalTimeTextView.setText(TimeFormatter.formatSecondsAsTime(Integer.valueOf(0)));
		}
		owner.progressBar.setProgress(0);

		if (owner.playIcon != null) {
			owner.playIcon.setVisibility(View.VISIBLE);
		}

		if (owner.callback != null) {
			owner.callback.onCommand(VideoControlListener.VideoCommand.Stop);
		}
	}
}
