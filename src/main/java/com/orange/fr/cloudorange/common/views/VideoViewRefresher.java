/*
 * Runnable that reports the video view's playback state, then asks it to schedule the next update.
 */
package com.orange.fr.cloudorange.common.views;

class VideoViewRefresher implements Runnable {
	
	final OneFileViewVideoView view;
	
	VideoViewRefresher(final OneFileViewVideoView view) {
		this.view = view;
	}
	
	@Override
	public void run() {
		view.reportPlaybackState();
		view.scheduleUpdate();
	}
}
