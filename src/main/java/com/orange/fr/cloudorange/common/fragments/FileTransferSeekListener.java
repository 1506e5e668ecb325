/*
 * Turns touches on a progress bar into seeks on the file transfer video fragment's view. Each
 * event moves the bar to the touched position. While the finger is down or moving, it refreshes
 * the view's live state and passes false to the visibility listener. On release it seeks to that
 * position and passes true.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.orange.fr.cloudorange.common.views.OneFileViewVideoView;

class FileTransferSeekListener implements View.OnTouchListener {

	final OneFileViewFileTransferVideoFragment owner;

	FileTransferSeekListener(OneFileViewFileTransferVideoFragment owner) {
		this.owner = owner;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int progress = getSeekProgress(v, event);
		owner.progressBar.setProgress(progress);

		// Progress is applied to the bar before this switch, so the bar follows the finger even
		// for actions that fall through to default and do nothing else.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_SCROLL:
				((OneFileViewVideoView) owner.view).refreshLiveState();
				if (owner.listener != null) {
					owner.listener.onVisibilityChanged(false);
				}
				break;
			case MotionEvent.ACTION_UP:
				((OneFileViewVideoView) owner.view).seekTo(progress);
				if (owner.listener != null) {
					owner.listener.onVisibilityChanged(true);
				}

				break;
			default:
				break;

		}
		// Returning true consumes the event, so later events of the same gesture keep arriving
		// here.
		return true;
	}

	protected int getSeekProgress(View view, MotionEvent event) {
		ProgressBar progressBar = (ProgressBar) view;
		// Rounds to whole percents: width 400, x 150 gives 37, and with max 1000 the result is
		// 370. The value is clamped to the range 0..max.
		int percent = (int) (100 * event.getX() / progressBar.getWidth());
		int progress = (int) ((float) (percent / 100.0) * progressBar.getMax());
		return Math.max(0, Math.min(progress, progressBar.getMax()));
	}
}
