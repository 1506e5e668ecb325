/*
 * Gives the content URI and filter and owner column names.
 */
package com.orange.sync.fr.source.pim.calendar;

import android.net.Uri;

public interface ItemSchema {
	
	Uri getContentUri();

	String getFilterColumn();

	String getOwnerColumn();

	
}
