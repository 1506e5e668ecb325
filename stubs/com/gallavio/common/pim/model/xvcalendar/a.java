package com.gallavio.common.pim.model.xvcalendar;

import com.gallavio.common.pim.model.model.b;
import com.gallavio.common.pim.model.model.g;

/**
 * Stand-in for the SyncML client library's vCalendar handler (com.gallavio.common.pim.model.xvcalendar.a):
 * puts each property the parser reads into a calendar item.
 */
public final class a {

    private final g item;

    public a(g item) {
        this.item = item;
    }

    public void a(String name, String value) {
        item.b(new b(name, value));
    }
}
