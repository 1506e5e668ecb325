package com.orange.sync.fr.source.pim.contact;

import com.gallavio.common.pim.model.common.VCardProperty;
import com.gallavio.util.QuotedPrintable;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a vCard 2.1 into its properties: folded lines joined, quoted-printable values decoded
 * (their CHARSET and ENCODING parameters dropped); BEGIN, END and VERSION are not kept.
 */
public final class VCardParser {

    /** The properties read, as {@link VCardProperty}. */
    public List properties = new ArrayList();

    public void parse(byte[] vcard) throws UnsupportedEncodingException {
        properties = new ArrayList();
        String[] lines = new String(vcard, "UTF-8").split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String[] head = line.substring(0, colon).split(";");
            String value = line.substring(colon + 1);
            StringBuilder params = new StringBuilder();
            boolean quotedPrintable = false;
            for (int n = 1; n < head.length; n++) {
                String param = head[n].toUpperCase();
                if (param.equals("ENCODING=QUOTED-PRINTABLE") || param.equals("QUOTED-PRINTABLE")) {
                    quotedPrintable = true;
                } else if (!param.startsWith("CHARSET=")) {
                    params.append(params.length() == 0 ? "" : ";").append(head[n]);
                }
            }
            // Folded lines: a soft break ends a quoted-printable line, white space starts the next.
            while (i + 1 < lines.length && (quotedPrintable && value.endsWith("=")
                    || lines[i + 1].startsWith(" ") || lines[i + 1].startsWith("\t"))) {
                value = quotedPrintable && value.endsWith("=") ? value.substring(0, value.length() - 1) + lines[++i]
                        : value + lines[++i].substring(1);
            }
            if (quotedPrintable) {
                value = QuotedPrintable.decode(value.getBytes("US-ASCII"), "UTF-8");
            }
            String name = head[0].toUpperCase();
            if (!name.equals("BEGIN") && !name.equals("END") && !name.equals("VERSION")) {
                properties.add(new VCardProperty(name, params.toString(), value));
            }
        }
    }
}
