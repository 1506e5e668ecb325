/*
 * Parameter names pairing item ids and types with one destination.
 */
package com.orange.fr.cloudorange.common.h.param;

public enum ContentDestinationParams {
	ids,
	types,
	destination
}
