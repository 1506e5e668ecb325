/*
 * Parameter names for deleting content by ids, keyword or folder, optionally definitively.
 */
package com.orange.fr.cloudorange.common.h.param;

public enum ContentDeleteParams {
	contentIds,
	contentIdsToExclude,
	definitively,
	universe,
	keyword,
	folderId,
    type
}
