/*
 * Parameter names for rotating an item by an angle, with forceTransco.
 */
package com.orange.fr.cloudorange.common.h.param;

public enum RotateParams {
	id,
	angle,
	forceTransco
}
