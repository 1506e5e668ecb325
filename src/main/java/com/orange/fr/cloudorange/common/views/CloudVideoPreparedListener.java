package com.orange.fr.cloudorange.common.views;

import android.media.MediaPlayer;

/** 
 * Classe qui sert de listener de préparation de vidéo.
 */
class CloudVideoPreparedListener implements MediaPlayer.OnPreparedListener {
	
	/** Le player vidéo utilisé. */
	final CloudVideoPlayer player;

	/**
	 * Le constructeur de listener.
	 * @param player Le player vidéo utilisé.
	 */
	CloudVideoPreparedListener(final CloudVideoPlayer player) {
		this.player = player;
	}

	/*
	 * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer)
	 */
	@Override
	public void onPrepared(final MediaPlayer m) {
		player.prepared = true;
		// The buffering listener is registered only once preparation is done, so buffering updates
		// never precede onLoadStarted.
		player.playerCallback.onLoadStarted();
		m.setOnBufferingUpdateListener(new BufferingUpdateListener(this));
	}
}
