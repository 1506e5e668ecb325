/*
 * Receives requests to move to the next or previous item.
 */
package com.orange.fr.cloudorange.common.views;

public interface NavigationListener {
	
	void onNext();
	
	void onPrevious();
}
