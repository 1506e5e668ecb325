/*
 * Parameter names for acting on content ids, with exclusions and a target folder.
 */
package com.orange.fr.cloudorange.common.h.param;

public enum ContentActionParams {
	contentIds,
    contentIdsToExclude,
	targetFolderId,
	action,
	universe,
	origin
}
