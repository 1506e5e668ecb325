package com.orange.fr.cloudorange.common.views;

import android.media.MediaPlayer;

class VideoErrorListener implements MediaPlayer.OnErrorListener {
	
	/** La vue liée au player. */
	final OneFileViewVideoView view;
	
	/**
	 * Le constructeur par la vue {@link OneFileViewVideoView}.
	 * @param view La vue liée au player.
	 */
	VideoErrorListener(final OneFileViewVideoView view) {
		this.view = view;
	}
	
	/*
	 * @see android.media.MediaPlayer.OnErrorListener#onError(android.media.MediaPlayer, int, int)
	 */
	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		// The view is marked uninitialized before anything else. The error is forwarded only when
		// a player with a URI is attached.
		view.initialized = false;
		if (view.player != null && view.player.getUri() != null) {
			view.player.onError(what, extra);
		}
		// Returning true tells MediaPlayer the error is handled, so the completion listener is not
		// called afterwards.
		return true;
	}
}
