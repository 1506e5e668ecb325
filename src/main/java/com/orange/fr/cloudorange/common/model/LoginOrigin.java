/*
 * Three login starting points as plain values with no data.
 */
package com.orange.fr.cloudorange.common.model;

public enum LoginOrigin {

	fromAuthentification,
	fromRemember,
	fromBackground;

}
