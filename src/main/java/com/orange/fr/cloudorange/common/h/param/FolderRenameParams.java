/*
 * Parameter names for renaming a folder, with renameIfExist and forceTransco flags.
 */
package com.orange.fr.cloudorange.common.h.param;

public enum FolderRenameParams {
	folderId,
	name,
	forceTransco,
	renameIfExist
}
