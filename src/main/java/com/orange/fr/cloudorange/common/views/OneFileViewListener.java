package com.orange.fr.cloudorange.common.views;

/** 
 * Classe qui sert de callback pour l'Image ou la Vidéo.
 */
public interface OneFileViewListener {
	
	/**
	 * Notifier un erreur de lecture de l'image ou la vidéo.
	 */
	void onDecodingError();
	
	/**
	 * Notifier le chargement de l'image ou la vidéo en première fois et l'affichage de l'image ou la vidéo.
	 */
	void onImageLoaded();
	
	/**
	 * Notifier le début de chargement.
	 */
	void onImageLoadStarted();
	
}
