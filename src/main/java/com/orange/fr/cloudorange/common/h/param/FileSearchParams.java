/*
 * Parameter names for keyword searches with date bounds, paging, sorting and folder filters.
 */
package com.orange.fr.cloudorange.common.h.param;

public enum FileSearchParams {
	type,
	keyword,
	fileUniverse,
	afterSearch,
	beforeSearch,
	offset,
	limit,
	random,
	filterEmptyFolders,
	sortByDate,
	folderId,
	pathFilter,
	sortField,
	sortOrder,
	origin
}
