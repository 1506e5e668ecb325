/*
 * Parameter names for searching shares with paging, sorting and an onlyNumber flag.
 */
package com.orange.fr.cloudorange.common.h.param;

public enum ShareSearchParams {
	shareType,
	offset,
	limit,
	fceLimit,
	universe,
	sortField,
	sortOrder,
	onlyNumber,
	contentId
}
