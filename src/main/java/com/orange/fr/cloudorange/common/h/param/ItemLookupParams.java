/*
 * Parameter names locating an item by id, type or name.
 */
package com.orange.fr.cloudorange.common.h.param;

public enum ItemLookupParams {
	id,
	type,
	name
}
