/*
 * Three check states, with a third beyond checked and unchecked.
 */
package com.orange.fr.cloudorange.common.model;

public enum CheckState {
	CHECKED,
	UNCHECKED,
	UNDETERMINATED
}
