/*
 * Parameter names for moving folder content into a target folder, optionally asynchronously.
 */
package com.orange.fr.cloudorange.common.h.param;

public enum FolderMoveParams {
	type,
	keyword,
	contentIdsToExclude,
	universe,
	targetFolderId,
	action,
	useAsync,
	folderId,
	origin
}
