package com.orange.sync.fr.source.pim.calendar;

import com.gallavio.common.pim.model.model.b;
import com.gallavio.util.SyncLog;
import com.gallavio.util.QuotedPrintable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Calendar description (name, color, UID) read and written as a vCalendar 1.0 X-VCALDESC block.
 */
public final class VCalendarItem extends CalendarItemFormat {

	long timestamp = -1;

	protected String charset = "UTF-8";

	b uidProperty;
	b versionProperty;
	b nameProperty;
	b colorProperty;

	public VCalendarItem() {
		uidProperty = new b("UID", null);
		versionProperty = new b("VERSION", null);
		nameProperty = new b("X-NAME", null);
		colorProperty = new b("X-COLOR", null);
	}

	@Override
	public void write(OutputStream out) throws IOException {
		
		StringBuffer vcal = new StringBuffer();
		vcal.append("BEGIN:VCALENDAR\n");
		vcal.append("VERSION:1.0\n");
		vcal.append("BEGIN:X-VCALDESC\n");
		vcal.append("X-NAME;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE"+":"+QuotedPrintable.encode(nameProperty.c,this.charset)+"\n");
		// X-COLOR must hold a decimal integer, or this throws NumberFormatException; formatColor
		// also needs an opaque color.
		int colorInt = Integer.parseInt(colorProperty.c);
		String colorStr = CalendarProviderHelper.formatColor(colorInt);
		SyncLog.info("color:"+colorInt+" colorStr:"+colorStr);
		vcal.append("X-COLOR"+":"+colorStr+"\n");
		vcal.append("UID"+":"+uidProperty.c+"\n");
		vcal.append("END:X-VCALDESC\n");
		vcal.append("END:VCALENDAR\n");
		// getBytes() uses the platform default charset, not this.charset.
		out.write(vcal.toString().getBytes());

	}

	@Override
	public void read(byte[] bitstream) {
		ByteArrayInputStream is = new ByteArrayInputStream(bitstream);
		
		com.gallavio.common.pim.model.model.g item = new com.gallavio.common.pim.model.model.g();
		com.gallavio.common.pim.model.xvcalendar.a xvh = new com.gallavio.common.pim.model.xvcalendar.a(item);
		com.gallavio.common.pim.xvcalendar.e parser = new com.gallavio.common.pim.xvcalendar.e(is);
		parser.a = xvh;
		parser.a();

		b attemptName = item.c("X-NAME");
		if (attemptName != null) {
			b NameConversion = new b("X-NAME",QuotedPrintable.decode(attemptName.c.getBytes(),charset));
			item.b(NameConversion);
		}
		// These fields are taken from item only after the X-NAME conversion above.
		uidProperty = item.c("UID");
		versionProperty = item.c("VERSION");
		nameProperty = item.c("X-NAME");
		colorProperty = item.c("X-COLOR");
		
	}

}
