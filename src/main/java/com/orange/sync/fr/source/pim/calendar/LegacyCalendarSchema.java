/*
 * Maps calendar column names onto the raw strings of the older Android calendar provider.
 * CalendarProviderHelper and CalendarChangesTracker pick it when the SDK is below Ice Cream
 * Sandwich. Each method returns a literal or the static projection, except the URIs, which are
 * built from the authority given at construction.
 */
package com.orange.sync.fr.source.pim.calendar;

import android.net.Uri;

public final class LegacyCalendarSchema implements CalendarSchema {
	/**
	 * The index comments give each column's cursor position when this array is the projection;
	 * inserting a column shifts every later index, and owner account sits at 6 here but at 7 in
	 * the modern projection.
	 */
	public static final String[] LEGACY_CALENDAR_PROJECTION = new String[] {
	    "_id",                           // 0
	    "_sync_id",                      // 1
	    "_sync_account",                 // 2
	    "_sync_account_type",            // 3
	    "name",                          // 4
	    "displayName",                   // 5
	    "ownerAccount"                   // 6
	};
	private String authority;

	public LegacyCalendarSchema(String authority) {
		this.authority = authority;
	}
	
	@Override
	public Uri getFilteredUri() {
		// No account query parameters are appended, so the filtered URI equals the content URI;
		// findCalendarIds still limits rows to the sync account through its account name and type
		// selection.
		return Uri.parse("content://"+authority+"/calendars");
	}

	@Override
	public Uri getContentUri() {
		return getFilteredUri();
	}

	@Override
	public String getIdColumn() {
		return "_id";
	}

	@Override
	public String getAccountNameColumn() {
		return "_sync_account";
	}

	@Override
	public String getAccountTypeColumn() {
		return "_sync_account_type";
	}

	@Override
	public String getNameColumn() {
		return "name";
	}
	
	@Override
	public String getDisplayNameColumn() {
		return "displayName";
	}
	
	@Override
	public String getOwnerAccountColumn() {
		return "ownerAccount";
	}

	@Override
	public String[] getProjection() {
		return LEGACY_CALENDAR_PROJECTION;
	}

	@Override
	public String getColorColumn() {
		return "color";
	}

	@Override
	public String getAccessLevelColumn() {
		return "access_level";
	}

	@Override
	public String getSyncIdColumn() {
		return "_sync_id";
	}

	@Override
	public String getSyncEventsColumn() {
		return "sync_events";
	}

	@Override
	public String getVisibleColumn() {
		return "selected";
	}

	@Override
	public String getDirtyColumn() {
		// "_sync_dirty" here, as in the legacy event schema.
		return "_sync_dirty";
	}

	@Override
	public String getLocalAccountType() {
		// countCalendars matches this account type in its selection to count device-only
		// calendars.
		return "LOCAL";
	}
	
  
	
  
  
  
}
