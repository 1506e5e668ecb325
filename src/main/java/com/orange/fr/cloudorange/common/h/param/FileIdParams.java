/*
 * Single parameter name identifying a file by its id.
 */
package com.orange.fr.cloudorange.common.h.param;

public enum FileIdParams {
	fileId
}
