/*
 * Single parameter name, id, for requests keyed by one identifier.
 */
package com.orange.fr.cloudorange.common.h.param;

public enum IdParams {
	id
}
