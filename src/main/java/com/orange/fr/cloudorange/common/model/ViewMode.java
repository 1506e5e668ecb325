/*
 * Four ways a file listing can be presented, chosen one at a time.
 */
package com.orange.fr.cloudorange.common.model;

public enum ViewMode {
	LIST_FOLDER, LAST_UPLOAD, FLAT_VIEW, LIST_OFFLINE
}
