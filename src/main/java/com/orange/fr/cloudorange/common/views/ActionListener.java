package com.orange.fr.cloudorange.common.views;

/** 
 * Interface qui définit la notification d'une action effectuée.
 */
public interface ActionListener {
	
	/**
	 * callback appelé lors de l'action.
	 */
	void onAction();
}
