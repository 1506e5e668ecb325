/*
 * Parameter names for rotating a file by an angle.
 */
package com.orange.fr.cloudorange.common.h.param;

public enum FileRotateParams {
	fileId,
	angle
}
