package com.gallavio.common.pim.xvcalendar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Stand-in for the SyncML client library's vCalendar parser: reads "NAME;PARAMS:VALUE" lines
 * (folded lines joined) and hands each name and value to its handler; BEGIN and END lines are
 * skipped.
 */
public final class VCalendarParser {

    public com.gallavio.common.pim.model.xvcalendar.VCalendarHandler handler;

    private final InputStream in;

    public VCalendarParser(InputStream in) {
        this.in = in;
    }

    public void parse() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String pending = null;
            for (String line = reader.readLine(); ; line = reader.readLine()) {
                if (line != null && pending != null && (line.startsWith(" ") || line.startsWith("\t"))) {
                    pending += line.substring(1);
                    continue;
                }
                if (pending != null) {
                    property(pending);
                }
                if (line == null) {
                    return;
                }
                pending = line;
            }
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private void property(String line) {
        int colon = line.indexOf(':');
        if (colon < 0) {
            return;
        }
        String head = line.substring(0, colon);
        int semicolon = head.indexOf(';');
        String name = (semicolon < 0 ? head : head.substring(0, semicolon)).toUpperCase();
        if (!name.equals("BEGIN") && !name.equals("END")) {
            handler.addProperty(name, line.substring(colon + 1));
        }
    }
}
