/*
 * Converts one calendar's name, color and UID between four CalendarProperty fields and a vCalendar
 * 1.0 document holding an X-VCALDESC block. write builds that text from the fields,
 * quoted-printable encoding the name. read parses bytes and reassigns all four fields from the
 * parsed item.
 */
package com.orange.sync.fr.source.pim.calendar;

import com.gallavio.common.pim.model.model.CalendarProperty;
import com.gallavio.util.QuotedPrintable;
import com.gallavio.util.SyncLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class VCalendarItem extends CalendarItemFormat {

	long timestamp = -1;

	protected String charset = "UTF-8";

	CalendarProperty uidProperty;
	CalendarProperty versionProperty;
	CalendarProperty nameProperty;
	CalendarProperty colorProperty;

	public VCalendarItem() {
		uidProperty = new CalendarProperty("UID", null);
		versionProperty = new CalendarProperty("VERSION", null);
		nameProperty = new CalendarProperty("X-NAME", null);
		colorProperty = new CalendarProperty("X-COLOR", null);
	}

	@Override
	public void write(OutputStream out) throws IOException {
		
		StringBuffer vcal = new StringBuffer();
		vcal.append("BEGIN:VCALENDAR\n");
		vcal.append("VERSION:1.0\n");
		vcal.append("BEGIN:X-VCALDESC\n");
		// The name is encoded in charset, which agrees with the CHARSET=UTF-8 written on this line
		// only while charset keeps its default.
		vcal.append("X-NAME;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE"+":"+QuotedPrintable.encode(nameProperty.value,this.charset)+"\n");
		// The color value must be a decimal int: -13408615, which is 0xFF336699, minus 0xFF000000
		// in formatColor gives 3368601 and prints as "336699". A null or non-numeric value makes
		// parseInt throw NumberFormatException.
		int colorInt = Integer.parseInt(colorProperty.value);
		String colorStr = CalendarProviderHelper.formatColor(colorInt);
		SyncLog.info("color:"+colorInt+" colorStr:"+colorStr);
		vcal.append("X-COLOR"+":"+colorStr+"\n");
		vcal.append("UID"+":"+uidProperty.value+"\n");
		vcal.append("END:X-VCALDESC\n");
		vcal.append("END:VCALENDAR\n");
		out.write(vcal.toString().getBytes());

	}

	@Override
	public void read(byte[] bitstream) {
		ByteArrayInputStream is = new ByteArrayInputStream(bitstream);
		
		com.gallavio.common.pim.model.model.CalendarItem item = new com.gallavio.common.pim.model.model.CalendarItem();
		com.gallavio.common.pim.model.xvcalendar.VCalendarHandler xvh = new com.gallavio.common.pim.model.xvcalendar.VCalendarHandler(item);
		com.gallavio.common.pim.xvcalendar.VCalendarParser parser = new com.gallavio.common.pim.xvcalendar.VCalendarParser(is);
		parser.handler = xvh;
		parser.parse();

		CalendarProperty attemptName = item.getProperty("X-NAME");
		if (attemptName != null) {
			// X-NAME comes in quoted-printable form, as write produces it, so it is decoded in
			// charset and stored back before the fields are taken; otherwise nameProperty would
			// hold the encoded text.
			CalendarProperty NameConversion = new CalendarProperty("X-NAME",QuotedPrintable.decode(attemptName.value.getBytes(),charset));
			item.setProperty(NameConversion);
		}
		// Each field takes whatever getProperty returns, null included, as the check above allows;
		// a missing X-COLOR then makes a later write throw in parseInt.
		uidProperty = item.getProperty("UID");
		versionProperty = item.getProperty("VERSION");
		nameProperty = item.getProperty("X-NAME");
		colorProperty = item.getProperty("X-COLOR");
		
	}

}
