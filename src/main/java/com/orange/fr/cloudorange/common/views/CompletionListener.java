package com.orange.fr.cloudorange.common.views;

import android.media.MediaPlayer;

/**
 * Reports the end of playback to the player's state listener as load finished.
 */
class CompletionListener implements MediaPlayer.OnCompletionListener {
	
	final CloudVideoPlayer player;
	
	/**
	 * Le constructeur par un player {@link CloudVideoPlayer}.
	 * @param player Le lecteur vidéo.
	 */
	CompletionListener(final CloudVideoPlayer player) {
		this.player = player;
	}
	
	/*
	 * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
	 */
	@Override
	public void onCompletion(final MediaPlayer mp) {
		// playerCallback is dereferenced without a check, so it must be set before playback can
		// complete.
		player.playerCallback.onLoadFinished();
	}
	
}
