package com.orange.fr.cloudorange.common.views;

/** 
 * Interface qui définit les conditions que doivent être vraies.
 */
public interface ConditionCheck {
	
	/**
	 * Tester les conditions.
	 * @return {@code true} si les conditions sont vérifiées. 
	 */
	boolean check();
	
}
