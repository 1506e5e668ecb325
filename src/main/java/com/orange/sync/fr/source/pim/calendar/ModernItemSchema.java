package com.orange.sync.fr.source.pim.calendar;

import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract.Attendees;

/**
 * The CalendarContract attendees table: rows filtered by their event and owned by the attendee's
 * address.
 */
public final class ModernItemSchema implements ItemSchema {

	private String authority;

	public ModernItemSchema(Context context, String authority) {
		this.authority = authority;
	}

	@Override
	public Uri getContentUri() {
		return Uri.parse("content://" + authority + "/attendees");
	}

	@Override
	public String getFilterColumn() {
		return Attendees.EVENT_ID;
	}

	@Override
	public String getOwnerColumn() {
		return Attendees.ATTENDEE_EMAIL;
	}
}
