/*
 * Sends the Next command to the owning video fragment's callback when one is set. Without a
 * callback the click does nothing.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.view.View;

class MyCoNextListener implements View.OnClickListener {

	final OneFileViewMyCoVideoFragment owner;

	MyCoNextListener(OneFileViewMyCoVideoFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		if (owner.callback != null) {
			owner.callback.onCommand(VideoControlListener.VideoCommand.Next);
		}
	}
}
