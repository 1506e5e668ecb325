/*
 * Parameter names for addressing something either by name or by id.
 */
package com.orange.fr.cloudorange.common.h.param;

public enum NameOrIdParams {
	name,
	id
}
