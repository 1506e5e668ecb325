package com.orange.fr.cloudorange.common.views;

/**
 * Interface de contrôle de la lecture.
 */
public interface PlayerControls {
	
	/**
	 * Montrer les contrôles de lecture.
	 */
	void show();
	
	/**
	 * Cacher les contrôles de lecture.
	 */
	void hide();
	
	/**
	 * Basculer l'affichage des contrôles de lecture.
	 */
	void toggle();

	/**
	 * Indiquer si les contrôles sont visibles.
	 * @return {@code true} si les contrôles sont visibles.
	 */
	boolean isVisible();
}
