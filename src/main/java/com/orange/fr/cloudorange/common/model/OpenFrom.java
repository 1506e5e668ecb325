/*
 * Three plain values for the view an item was opened from.
 */
package com.orange.fr.cloudorange.common.model;

public enum OpenFrom{
	FromFlatView, 
	FromFolderView, 
	FromSearch
}
