package com.orange.sync.fr.source.pim.calendar;

import android.net.Uri;

/**
 * The attendees table of the calendar provider before API 14: rows filtered by their event and
 * owned by the attendee's address.
 */
public final class LegacyItemSchema implements ItemSchema {

	private String authority;

	public LegacyItemSchema(String authority) {
		this.authority = authority;
	}

	@Override
	public Uri getContentUri() {
		return Uri.parse("content://" + authority + "/attendees");
	}

	@Override
	public String getFilterColumn() {
		return "event_id";
	}

	@Override
	public String getOwnerColumn() {
		return "attendeeEmail";
	}
}
