/*
 * Distinguishes folders from files, with Both covering either kind.
 */
package com.orange.fr.cloudorange.common.model;

public enum NodeKind {
	Folder, File, Both;

}
