package com.orange.fr.cloudorange.common.model;

/**
 * From where we come to open one file view
 */
public enum ViewOrigin {
	/**
	 * Constant names start lowercase; valueOf needs exactly this casing.
	 */
	fromFlatView, fromTreeViewHub, fromTreeViewCloud, fromOneFileView, fromTrash
}
