/*
 * Parameter names for listing files: paging, path filters, sorting and random order.
 */
package com.orange.fr.cloudorange.common.h.param;

public enum FileListParams {
	id,
	type,
	fileUniverse,
	flatMode,
	offset,
	limit,
	random,
	pathFilters,
	sortFileName,
    sortFileOrder,
    sortFolderName,
    sortFolderOrder,
	origin
}
