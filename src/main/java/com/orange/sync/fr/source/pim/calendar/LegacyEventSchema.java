/*
 * Maps event column names onto the raw strings of the older Android events table, with URIs built
 * from the authority passed in at construction. CalendarProviderHelper and CalendarChangesTracker
 * pick it below Ice Cream Sandwich. This table has no access level column, so getAccessLevelColumn
 * returns null and the projection leaves it out.
 */
package com.orange.sync.fr.source.pim.calendar;

import android.net.Uri;

public final class LegacyEventSchema implements EventSchema {
	/**
	 * This differs from the modern projection by _sync_version at index 4, so from calendar_id on
	 * each column sits one place later; reading a cursor by position would pick different columns
	 * on the two schemas.
	 */
	public static final String[] LEGACY_EVENT_PROJECTION = new String[] {
		"_id",
		"_sync_account",
		"_sync_account_type",
		"_sync_dirty",
		"_sync_version",
		"calendar_id",
		"title",
		"description",
		"eventLocation",
		"dtstart",
		"dtend",
		"allDay",
		"duration",
		"eventTimezone",
		"organizer",
		"hasAttendeeData",
		"visibility",
		"rrule",
		"exrule",
		"exdate",
		"rdate",
		"hasAlarm"
  };
  private String authority;

  public LegacyEventSchema(String authority) {
  	this.authority = authority;
  }

	@Override
	public Uri getContentUri() {
		return Uri.parse("content://"+authority+"/events");
	}

	@Override
	public String getIdColumn() {
		return "_id";
	}

	@Override
	public String getCalendarIdColumn() {
		return "calendar_id";
	}

	@Override
	public String getTitleColumn() {
		return "title";
	}

	@Override
	public String getDescriptionColumn() {
		return "description";
	}

	@Override
	public String getLocationColumn() {
		return "eventLocation";
	}

	@Override
	public String getStartColumn() {
		return "dtstart";
	}

	@Override
	public String getEndColumn() {
		return "dtend";
	}

	@Override
	public String getAllDayColumn() {
		return "allDay";
	}

	@Override
	public String getDurationColumn() {
		return "duration";
	}

	@Override
	public String getTimezoneColumn() {
		return "eventTimezone";
	}

	@Override
	public String getOrganizerColumn() {
		return "organizer";
	}

	@Override
	public String getHasAttendeeDataColumn() {
		return "hasAttendeeData";
	}

	@Override
	public String getRruleColumn() {
		return "rrule";
	}

	@Override
	public String getExruleColumn() {
		return "exrule";
	}

	@Override
	public String getExdateColumn() {
		return "exdate";
	}

	@Override
	public String getRdateColumn() {
		return "rdate";
	}

	@Override
	public String getHasAlarmColumn() {
		return "hasAlarm";
	}

	@Override
	public String getVisibleColumn() {
		return "visibility";
	}

	@Override
	public String getAccessLevelColumn() {
		// Callers must handle null, since this table is given no access level column.
		return null;
	}

	/**
	 * These dirty values match the modern schema's 1 and 0.
	 */
	@Override
	public int getLocalChangeValue() {
		return 1;
	}

	@Override
	public int getSyncedValue() {
		return 0;
	}

	@Override
	public String[] getProjection() {
		return LEGACY_EVENT_PROJECTION;
	}

	@Override
	public Uri getFilteredUri() {
		// No account parameters are added, so CalendarChangesTracker restricts events to the sync
		// account's calendars through calendar id terms in its selection.
		return getContentUri();
	}
	
	@Override
	public String getDirtyColumn() {
		return "_sync_dirty";
	}


}
