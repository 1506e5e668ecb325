package com.orange.fr.cloudorange.common.views;

import android.net.Uri;

/** 
 * Callbacks de lecture vidéo.
 */
public interface VideoPlaybackListener {

	/**
	 * Notifies buffering progress of the current video.
	 */
	void onBuffering(final int progress);

	/**
	 * Notifier la progression de la lecture.
	 * @param isPlaying S'il s'agit de lecture ou non.
	 * @param position L'avancement.
	 * @param duration La durée.
	 * @param visible Si la lecture est visible.
	 */
	void onProgress(final boolean isPlaying, final int position, final int duration, final boolean visible);
	
	/**
	 * Notifier une erreur de lecture.
	 * @param what Le type d'erreur.
	 * @param extra Le code complémentaire.
	 */
	void onError(final int what, final int extra);
	
	/**
	 * Notifier que la lecture a commencé.
	 */
	void onPlaying();
	
	/**
	 * Notifier que la lecture a été arrêtée.
	 */
	void onStopped();

	/**
	 * Returns the current playback position.
	 */
	int getPosition();

	/**
	 * Notifier que la lecture est fini.
	 */
	void onCompleted();
	
	/**
	 * Récupérer l'identifiant de la vidéo lue.
	 * @return L'identifiant de la vidéo lue.
	 */
	Uri getUri();
	
}
