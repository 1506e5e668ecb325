/*
 * Six view kinds as plain values with no data.
 */
package com.orange.fr.cloudorange.common.model;

public enum ViewType {

    FlatView,
    FolderView,
    FolderFileView,
    FileView,
    TrashView,
	OfflineView;

}
