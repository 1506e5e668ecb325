/*
 * Sends the Previous command to the owning video fragment's callback when one is set. Without a
 * callback the click does nothing.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.view.View;

class MyCoPreviousListener implements View.OnClickListener {

	final OneFileViewMyCoVideoFragment owner;

	MyCoPreviousListener(OneFileViewMyCoVideoFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		if (owner.callback != null) {
			owner.callback.onCommand(VideoControlListener.VideoCommand.Previous);
		}
	}
}
