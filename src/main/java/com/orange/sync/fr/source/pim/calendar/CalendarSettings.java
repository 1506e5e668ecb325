package com.orange.sync.fr.source.pim.calendar;

import android.content.Context;

/**
 * The calendar provider a calendar source reads: its calendar and event schemas for this release.
 */
public final class CalendarSettings {

	final CalendarSchema calendarSchema;
	final EventSchema eventSchema;

	public CalendarSettings(Context context) {
		CalendarProviderHelper provider = new CalendarProviderHelper(context);
		calendarSchema = provider.calendarSchema;
		eventSchema = provider.eventSchema;
	}
}
