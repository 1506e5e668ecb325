/*
 * Abstract calendar item format: subclasses serialize themselves with write and fill their fields
 * from raw bytes with read.
 */
package com.orange.sync.fr.source.pim.calendar;

import java.io.IOException;
import java.io.OutputStream;

public abstract class CalendarItemFormat {

	public abstract void write(OutputStream stream) throws com.gallavio.common.pim.model.converter.ConversionException, IOException;

	public abstract void read(byte[] is) throws com.gallavio.common.pim.model.converter.ConversionException;


}
