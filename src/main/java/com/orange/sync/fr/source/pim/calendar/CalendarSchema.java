package com.orange.sync.fr.source.pim.calendar;

import android.net.Uri;

/**
 * Column names and URIs of the calendars table of the calendar provider, in its legacy (before API
 * 14) or CalendarContract form.
 */
public interface CalendarSchema {

	/** The content URI, restricted to the sync account where the provider needs it. */
	Uri getFilteredUri();

	Uri getContentUri();

	String getIdColumn();

	String getAccountNameColumn();

	String getAccountTypeColumn();

	String getNameColumn();

	String getDisplayNameColumn();

	String getOwnerAccountColumn();

	String[] getProjection();

	String getColorColumn();

	String getAccessLevelColumn();

	String getSyncIdColumn();

	String getSyncEventsColumn();

	String getVisibleColumn();

	String getDirtyColumn();

	/** The account type of calendars kept on the phone only. */
	String getLocalAccountType();
}
