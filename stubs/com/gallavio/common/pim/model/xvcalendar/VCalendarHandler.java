package com.gallavio.common.pim.model.xvcalendar;

import com.gallavio.common.pim.model.model.CalendarItem;
import com.gallavio.common.pim.model.model.CalendarProperty;

/**
 * Stand-in for the SyncML client library's vCalendar handler: puts each property the parser reads
 * into a calendar item.
 */
public final class VCalendarHandler {

    private final CalendarItem item;

    public VCalendarHandler(CalendarItem item) {
        this.item = item;
    }

    public void addProperty(String name, String value) {
        item.setProperty(new CalendarProperty(name, value));
    }
}
