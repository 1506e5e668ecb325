/*
 * Turns the calendars of the sync account and their events into items for the SyncML client.
 * getAllItemKeys lists one key per calendar and one per event of those calendars. getItem splits a
 * key back into its kind and row id, and writeCalendar or writeEvent then query the provider
 * through the schemas taken from the settings and write the item's bytes. Each event carries the
 * UID of its calendar, which calendarUid looks up again for each event. endSync stores the source
 * config under a name built from the static suffix, which setSourceSuffix sets for every instance
 * at once.
 */
package com.orange.sync.fr.source.pim.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;

import com.gallavio.common.pim.model.model.CalendarProperty;
import com.gallavio.sync.SyncItem;
import com.gallavio.util.QuotedPrintable;
import com.orange.sync.fr.SyncHelper;
import com.orange.sync.fr.authenticator.AccountGeneral;
import com.orange.sync.fr.conf.SyncConfig;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Sync source of the calendars of the sync account and their events. Keys are "calendar_<id>",
 * sent as a calendar description (VCalendarItem), and "event_<id>", sent as a vCalendar 1.0
 * VEVENT; the tracker finds what changed since the last sync.
 */
public final class CalendarSource extends com.gallavio.sync.client.TrackableSyncSource {

	/**
	 * Shared by all instances and empty until setSourceSuffix is called, so the config is then
	 * saved as plain "source_config".
	 */
	private static String sourceSuffix = "";

	private final Context context;
	private final ContentResolver resolver;
	private final CalendarSchema calendarSchema;
	private final EventSchema eventSchema;

	/**
	 * The schemas are read from the settings once, so a source keeps the provider form that was
	 * chosen when it was built.
	 */
	public CalendarSource(com.gallavio.syncml.spds.SourceConfig config, CalendarChangesTracker tracker, Context context, CalendarSettings settings) {
		super(config, tracker);
		this.context = context;
		this.resolver = context.getContentResolver();
		this.calendarSchema = settings.calendarSchema;
		this.eventSchema = settings.eventSchema;
	}

	/** The suffix of the stored source config of the current user. */
	public static void setSourceSuffix(String suffix) {
		sourceSuffix = suffix;
	}

	@Override
	protected Enumeration getAllItemKeys() {
		// Events are queried per calendar by calendar id, so only events of the account's
		// calendars are listed, each calendar's key just before its events' keys; this makes one
		// events query per calendar.
		Vector keys = new Vector();
		// Only calendars whose account name and type both match the sync account are listed; the
		// two arguments bind to the placeholders in that order.
		Cursor calendars = resolver.query(calendarSchema.getContentUri(), new String[] {calendarSchema.getIdColumn()},
				calendarSchema.getAccountNameColumn() + " = ? AND " + calendarSchema.getAccountTypeColumn() + " = ?",
				new String[] {SyncConfig.accountName, AccountGeneral.ACCOUNT_TYPE}, null);
		try {
			while (calendars.moveToNext()) {
				long calendarId = calendars.getLong(0);
				keys.addElement("calendar_" + calendarId);
				Cursor events = resolver.query(eventSchema.getContentUri(), new String[] {eventSchema.getIdColumn()},
						eventSchema.getCalendarIdColumn() + " = ?", new String[] {String.valueOf(calendarId)}, null);
				try {
					while (events.moveToNext()) {
						keys.addElement("event_" + events.getLong(0));
					}
				} finally {
					events.close();
				}
			}
		} finally {
			calendars.close();
		}
		return keys.elements();
	}

	@Override
	protected SyncItem getItem(String key) throws Exception {
		SyncItem item = new SyncItem(key);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A key that doesn't start with "calendar_" is taken as an event. 9 is the length of
		// "calendar_" and 6 that of "event_", so "event_42" gives row 42; a key of any other form
		// fails in parseLong.
		if (key.startsWith("calendar_")) {
			writeCalendar(Long.parseLong(key.substring(9)), out);
		} else {
			writeEvent(Long.parseLong(key.substring(6)), out);
		}
		item.content = out.toByteArray();
		return item;
	}

	private void writeCalendar(long id, ByteArrayOutputStream out) throws Exception {
		Cursor c = resolver.query(ContentUris.withAppendedId(calendarSchema.getContentUri(), id),
				new String[] {calendarSchema.getSyncIdColumn(), calendarSchema.getDisplayNameColumn(), calendarSchema.getColorColumn()},
				null, null, null);
		try {
			// A row removed after its key was listed gives an empty cursor, which is reported as a
			// conversion error.
			if (!c.moveToFirst()) {
				throw new com.gallavio.common.pim.model.converter.ConversionException("No calendar " + id);
			}
			VCalendarItem calendar = new VCalendarItem();
			// A calendar with no sync id uses its row id, the same fallback calendarUid uses, so
			// an event's X-VCAL-UID matches its calendar's UID.
			calendar.uidProperty = new CalendarProperty("UID", c.isNull(0) ? String.valueOf(id) : c.getString(0));
			calendar.nameProperty = new CalendarProperty("X-NAME", c.isNull(1) ? "" : c.getString(1));
			// An unset color is written as opaque black.
			calendar.colorProperty = new CalendarProperty("X-COLOR", String.valueOf(c.isNull(2) ? 0xFF000000 : c.getInt(2)));
			calendar.write(out);
		} finally {
			c.close();
		}
	}

	private void writeEvent(long id, ByteArrayOutputStream out) throws Exception {
		Cursor c = resolver.query(ContentUris.withAppendedId(eventSchema.getContentUri(), id),
				new String[] {eventSchema.getCalendarIdColumn(), eventSchema.getTitleColumn(), eventSchema.getDescriptionColumn(),
						eventSchema.getLocationColumn(), eventSchema.getStartColumn(), eventSchema.getEndColumn(),
						eventSchema.getAllDayColumn(), eventSchema.getRruleColumn(), eventSchema.getExdateColumn()},
				null, null, null);
		// The text is built in memory and written to out only after the cursor is closed, so a
		// missing row throws before anything is written.
		StringBuilder vcal = new StringBuilder();
		try {
			if (!c.moveToFirst()) {
				throw new com.gallavio.common.pim.model.converter.ConversionException("No event " + id);
			}
			// Column 6 is the all-day flag; it picks the date-only time form below and sets the
			// X-GALLAVIO-ALLDAY value.
			boolean allDay = c.getInt(6) == 1;
			vcal.append("BEGIN:VCALENDAR\nVERSION:1.0\nBEGIN:VEVENT\n");
			vcal.append("UID:").append(id).append('\n');
			// This opens a second query while the event cursor is still open.
			vcal.append("X-VCAL-UID:").append(calendarUid(c.getLong(0))).append('\n');
			text(vcal, "SUMMARY", c.getString(1));
			text(vcal, "DESCRIPTION", c.getString(2));
			text(vcal, "LOCATION", c.getString(3));
			// A null start or end leaves the property out rather than writing it empty.
			if (!c.isNull(4)) {
				vcal.append("DTSTART:").append(formatTime(c.getLong(4), allDay)).append('\n');
			}
			if (!c.isNull(5)) {
				vcal.append("DTEND:").append(formatTime(c.getLong(5), allDay)).append('\n');
			}
			vcal.append("X-GALLAVIO-ALLDAY:").append(allDay ? 1 : 0).append('\n');
			// The recurrence rule and excluded dates are copied as the provider holds them,
			// without conversion.
			if (!c.isNull(7)) {
				vcal.append("RRULE:").append(c.getString(7)).append('\n');
			}
			if (!c.isNull(8)) {
				vcal.append("EXDATE:").append(c.getString(8)).append('\n');
			}
			vcal.append("END:VEVENT\nEND:VCALENDAR\n");
		} finally {
			c.close();
		}
		// Encoded as UTF-8 to match the CHARSET that the text properties declare.
		out.write(vcal.toString().getBytes("UTF-8"));
	}

	/** The UID its calendar is sent under, so the server files the event in that calendar. */
	private String calendarUid(long calendarId) {
		Cursor c = resolver.query(ContentUris.withAppendedId(calendarSchema.getContentUri(), calendarId),
				new String[] {calendarSchema.getSyncIdColumn()}, null, null, null);
		try {
			// A missing calendar row and a null sync id both fall back to the row id.
			return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : String.valueOf(calendarId);
		} finally {
			c.close();
		}
	}

	private static void text(StringBuilder vcal, String name, String value) throws Exception {
		// A null or empty value writes no line at all.
		if (value != null && !value.isEmpty()) {
			vcal.append(name).append(";CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:").append(QuotedPrintable.encode(value, "UTF-8")).append('\n');
		}
	}

	/** UTC time, or the date alone for an all-day event (which the provider keeps at UTC midnight). */
	private static String formatTime(long millis, boolean allDay) {
		// Example: 0 millis gives 19700101T000000Z, or 19700101 for an all-day event; setting UTC
		// keeps the result independent of the device's zone.
		SimpleDateFormat format = new SimpleDateFormat(allDay ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	/** Saves the source config, with its new anchor, where the next session loads it from. */
	@Override
	public void endSync() throws Exception {
		// The name uses the static suffix, so setSourceSuffix must be called for the current user
		// before the session ends.
		SyncHelper.saveSourceConfig(context, "source_config" + sourceSuffix, config);
	}
}
