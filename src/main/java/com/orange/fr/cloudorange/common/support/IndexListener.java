package com.orange.fr.cloudorange.common.support;

/**
 * Callback for the entry the user picked, passed as an int index.
 */
public interface IndexListener {

	/**
	 * Notify the value on which the user has clicked
	 * 
	 * @param which
	 */
	public void onIndexSelected(int which);
}
