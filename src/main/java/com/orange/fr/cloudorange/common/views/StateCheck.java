package com.orange.fr.cloudorange.common.views;

/** 
 * Interface pour tester un état.
 */
public interface StateCheck {
	
	/**
	 * Tester un état.
	 * @return {@code true} si l'état est vérifié. 
	 */
	boolean isSatisfied();
	
}
