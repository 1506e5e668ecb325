package com.orange.fr.cloudorange.common.views;

import android.media.MediaPlayer;

/** 
 * Classe qui sert de listener de mise en mémoire tampon de la vidéo.
 */
class BufferingUpdateListener implements MediaPlayer.OnBufferingUpdateListener {
	
	/**
	 * Reaches the player through the preparation listener that registered this instance.
	 */
	final CloudVideoPreparedListener listener;
	
	/**
	 * Le constructeur par un listener de préparation.
	 * @param listener Le listener de préparation.
	 */
	BufferingUpdateListener(final CloudVideoPreparedListener listener) {
		this.listener = listener;
	}
	
	/*
	 * @see android.media.MediaPlayer.OnBufferingUpdateListener#onBufferingUpdate(android.media.MediaPlayer, int)
	 */
	@Override
	public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
		// The buffering listener is optional, and when it is null the update is dropped. The
		// MediaPlayer percentage (0 to 100) is passed through unchanged.
		if (listener.player.playerListener != null) {
			listener.player.playerListener.onBuffering(percent);
		}
	}
}
