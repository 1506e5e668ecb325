/*
 * Five plain values for how a navigation step was triggered.
 */
package com.orange.fr.cloudorange.common.model;

public enum NavDirection {

	fromNextAutomatic, 
	fromNextManual, 
	fromPreviousAutomatic, 
	fromPreviousManual, 
	fromDefault;

}
