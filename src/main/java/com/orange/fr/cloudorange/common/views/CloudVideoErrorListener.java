package com.orange.fr.cloudorange.common.views;

import android.media.MediaPlayer;

/** 
 * Classe qui sert de listener d'erreurs.
 */
class CloudVideoErrorListener implements MediaPlayer.OnErrorListener {
	
	/** Le player vidéo. */
	final CloudVideoPlayer player;
	
	/**
	 * Le constructeur du listener.
	 * @param player Le player vidéo.
	 */
	CloudVideoErrorListener(final CloudVideoPlayer player) {
		this.player = player;
	}
	
	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		player.playerCallback.onPageChanged(what, extra);
		// Returning true marks the error as handled, so MediaPlayer does not also call the
		// completion listener and onLoadFinished.
		return true;
	}
	
}
