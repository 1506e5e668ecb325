package com.orange.sync.fr.source.pim.calendar;

import android.net.Uri;

/**
 * Column names and URIs of the events table of the calendar provider, in its legacy (before API
 * 14) or CalendarContract form.
 */
public interface EventSchema {

	/** The content URI, restricted to the sync account where the provider needs it. */
	Uri getFilteredUri();

	Uri getContentUri();

	String getIdColumn();

	String getCalendarIdColumn();

	String getTitleColumn();

	String getDescriptionColumn();

	String getLocationColumn();

	String getStartColumn();

	String getEndColumn();

	String getAllDayColumn();

	String getDurationColumn();

	String getTimezoneColumn();

	String getOrganizerColumn();

	String getHasAttendeeDataColumn();

	String getRruleColumn();

	String getExruleColumn();

	String getExdateColumn();

	String getRdateColumn();

	String getHasAlarmColumn();

	String getVisibleColumn();

	/** The dirty flag value of a row changed on the phone. */
	int getLocalChangeValue();

	/** The dirty flag value of a row in step with the server. */
	int getSyncedValue();

	String[] getProjection();

	String getDirtyColumn();

	/** null where the provider has no such column. */
	String getAccessLevelColumn();
}
