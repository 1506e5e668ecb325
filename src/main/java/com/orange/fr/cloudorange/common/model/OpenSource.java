/*
 * Three plain values for the screen something was opened from.
 */
package com.orange.fr.cloudorange.common.model;

public enum OpenSource {

	fromOneFileView, 
	fromUniversFragment,
	fromSettings;

}
