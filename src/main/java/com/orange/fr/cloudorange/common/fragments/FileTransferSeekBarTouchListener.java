/*
 * Forwards every touch on its view straight to the owner's progress bar. The bar handles the
 * gesture, and its return value decides whether the event is consumed.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.view.MotionEvent;
import android.view.View;

class FileTransferSeekBarTouchListener implements View.OnTouchListener {

	final OneFileViewFileTransferVideoFragment owner;

	FileTransferSeekBarTouchListener(OneFileViewFileTransferVideoFragment owner) {
		this.owner = owner;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return this.owner.progressBar.onTouchEvent(event);
	}
}
