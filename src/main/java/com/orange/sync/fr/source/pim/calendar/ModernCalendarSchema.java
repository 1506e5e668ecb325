/*
 * Maps calendar column names to CalendarContract.Calendars constants for Ice Cream Sandwich and
 * later, building the calendars URI from the given authority. getFilteredUri reads
 * SyncConfig.accountName on every call, so an instance follows changes to the configured account.
 * CalendarChangesTracker queries the filtered URI to list the account's calendars and, with the
 * sync adapter flag added, to clear their dirty flag. CalendarProviderHelper.countCalendars uses
 * the plain content URI instead.
 */
package com.orange.sync.fr.source.pim.calendar;

import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;

import com.orange.sync.fr.conf.SyncConfig;

public final class ModernCalendarSchema implements CalendarSchema {
	/**
	 * Color sits at index 6 and owner account at 7, whereas the legacy projection puts owner
	 * account at 6 and has no color.
	 */
	private static final String[] CALENDAR_PROJECTION = new String[] {
      Calendars._ID,                           // 0
      Calendars._SYNC_ID,                      // 1
      Calendars.ACCOUNT_NAME,                  // 2
      Calendars.ACCOUNT_TYPE,                  // 3
      Calendars.NAME,                          // 4
      Calendars.CALENDAR_DISPLAY_NAME,         // 5
      Calendars.CALENDAR_COLOR,                // 6
      Calendars.OWNER_ACCOUNT                  // 7
  };
  private Context context;
  private String authority;

  public ModernCalendarSchema(Context context, String authority) {
  	this.authority = authority;
  	this.context = context;
  }

	@Override
	public Uri getFilteredUri() {
		Uri root = getContentUri();
		Uri.Builder builder = root.buildUpon();
		// The provider requires ACCOUNT_NAME and ACCOUNT_TYPE as query parameters on sync adapter
		// writes; without an account name the URI is left equal to the content URI.
		if (SyncConfig.accountName!=null) {
			builder.appendQueryParameter(Calendars.ACCOUNT_NAME, SyncConfig.accountName);
			builder.appendQueryParameter(Calendars.ACCOUNT_TYPE, "com.orange.sync.fr");
		}
		return builder.build();
	}

	@Override
	public Uri getContentUri() {
		// countCalendars queries this URI and filters by account type in its selection rather than
		// through query parameters.
		return Uri.parse("content://"+authority+"/calendars");
	}

	@Override
	public String getIdColumn() {
		return Calendars._ID;
	}

	@Override
	public String getAccountNameColumn() {
		return Calendars.ACCOUNT_NAME;
	}

	@Override
	public String getAccountTypeColumn() {
		return Calendars.ACCOUNT_TYPE;
	}

	@Override
	public String getNameColumn() {
		return Calendars.NAME;
	}
	
	@Override
	public String getDisplayNameColumn() {
		return Calendars.CALENDAR_DISPLAY_NAME;
	}
	
	@Override
	public String getOwnerAccountColumn() {
		return Calendars.OWNER_ACCOUNT;
	}

	@Override
	public String[] getProjection() {
		return CALENDAR_PROJECTION;
	}

	@Override
	public String getColorColumn() {
		return Calendars.CALENDAR_COLOR;
	}

	@Override
	public String getAccessLevelColumn() {
		return Calendars.CALENDAR_ACCESS_LEVEL;
	}


	@Override
	public String getSyncIdColumn() {
		return Calendars._SYNC_ID;
	}

	@Override
	public String getSyncEventsColumn() {
		return Calendars.SYNC_EVENTS;
	}

	@Override
	public String getVisibleColumn() {
		return Calendars.VISIBLE;
	}

	@Override
	public String getDirtyColumn() {
		return Calendars.DIRTY;
	}

	@Override
	public String getLocalAccountType() {
		// The local account type of device-only calendars, which countCalendars counts.
		return CalendarContract.ACCOUNT_TYPE_LOCAL;
	}
	
}
