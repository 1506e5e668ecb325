/*
 * Single parameter name, id, identifying one resource.
 */
package com.orange.fr.cloudorange.common.h.param;

public enum ResourceIdParams {
	id
}
