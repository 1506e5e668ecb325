/*
 * Maps event column names to CalendarContract.Events constants for Ice Cream Sandwich and later,
 * building the events URI from the authority given at construction. getFilteredUri reads
 * SyncConfig.accountName on each call to attach the sync account. CalendarChangesTracker queries
 * that URI to list events by calendar and read their dirty flag. With the sync adapter flag added,
 * it also writes 0 to that flag. getLocalChangeValue and getSyncedValue return 1 and 0, the same
 * values the tracker compares against as the string "1" and writes as the integer 0.
 */
package com.orange.sync.fr.source.pim.calendar;

import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract.Events;

import com.orange.sync.fr.conf.SyncConfig;

public final class ModernEventSchema implements EventSchema {
	/**
	 * Twenty-two columns at indexes 0 to 21; unlike the legacy array this one has ACCESS_LEVEL at
	 * 21 and no _sync_version, so positions differ between the schemas from CALENDAR_ID on.
	 */
	public static final String[] EVENT_PROJECTION = new String[] {
      Events._ID,                     // 0
      Events.ACCOUNT_NAME,            // 1
      Events.ACCOUNT_TYPE,            // 2
      Events.DIRTY,                   // 3
      Events.CALENDAR_ID,             // 4 
      Events.TITLE,                   // 5
      Events.DESCRIPTION,             // 6
      Events.EVENT_LOCATION,          // 7
      Events.DTSTART,                 // 8
      Events.DTEND,                   // 9
      Events.ALL_DAY,                 // 10
      Events.DURATION,                // 11
      Events.EVENT_TIMEZONE,          // 12
  	  Events.ORGANIZER,				  // 13 
      Events.HAS_ATTENDEE_DATA,       // 14
      Events.VISIBLE,                 // 15
      Events.RRULE,                   // 16
      Events.EXRULE,                  // 17    
      Events.EXDATE,                  // 18
      Events.RDATE,                   // 19 
      Events.HAS_ALARM,               // 20
      Events.ACCESS_LEVEL 			  // 21
  };
	
  private String authority;
  private Context context;

  public ModernEventSchema(Context context, String authority) {
  	this.authority = authority;	
  	this.context = context;
  }

	@Override
	public Uri getFilteredUri() {
		Uri root = getContentUri();
		Uri.Builder builder = root.buildUpon();
		// Same rule as the calendar schema: account parameters only when an account name is set,
		// since the provider requires them alongside the sync adapter flag.
		if (SyncConfig.accountName!=null) {
			builder.appendQueryParameter(Events.ACCOUNT_NAME, SyncConfig.accountName);
			builder.appendQueryParameter(Events.ACCOUNT_TYPE, "com.orange.sync.fr");
		}
		return builder.build();
	}

	@Override
	public Uri getContentUri() {
		return Uri.parse("content://"+authority+"/events"); 
	}

	@Override
	public String getIdColumn() {
		return Events._ID;
	}

	@Override
	public String getCalendarIdColumn() {
		return Events.CALENDAR_ID;
	}

	@Override
	public String getTitleColumn() {
		return Events.TITLE;
	}

	@Override
	public String getDescriptionColumn() {
		return Events.DESCRIPTION;
	}

	@Override
	public String getLocationColumn() {
		return Events.EVENT_LOCATION;
	}

	@Override
	public String getStartColumn() {
		return Events.DTSTART;
	}

	@Override
	public String getEndColumn() {
		return Events.DTEND;
	}

	@Override
	public String getAllDayColumn() {
		return Events.ALL_DAY;
	}

	@Override
	public String getDurationColumn() {
		return Events.DURATION;
	}

	@Override
	public String getTimezoneColumn() {
		return Events.EVENT_TIMEZONE;
	}

	@Override
	public String getOrganizerColumn() {
		return Events.ORGANIZER;
	}

	@Override
	public String getHasAttendeeDataColumn() {
		return Events.HAS_ATTENDEE_DATA;
	}

	@Override
	public String getRruleColumn() {
		return Events.RRULE;
	}

	@Override
	public String getExruleColumn() {
		return Events.EXRULE;
	}

	@Override
	public String getExdateColumn() {
		return Events.EXDATE;
	}

	@Override
	public String getRdateColumn() {
		return Events.RDATE;
	}

	@Override
	public String getHasAlarmColumn() {
		return Events.HAS_ALARM;
	}

	@Override
	public String getVisibleColumn() {
		return Events.VISIBLE;
	}

	@Override
	public int getLocalChangeValue() {
		// DIRTY value of a row changed locally since it was last synced.
		return 1;
	}

	@Override
	public int getSyncedValue() {
		// DIRTY value once a change is synced; CalendarChangesTracker writes a literal 0 rather
		// than calling this method.
		return 0;
	}

	@Override
	public String[] getProjection() {
		return EVENT_PROJECTION;
	}

	@Override
	public String getDirtyColumn() {
		return Events.DIRTY;
	}

	@Override
	public String getAccessLevelColumn() {
		// Non-null here, while the legacy event schema returns null for this column.
		return Events.ACCESS_LEVEL;
	}
	
}
