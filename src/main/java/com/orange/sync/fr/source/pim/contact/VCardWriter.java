package com.orange.sync.fr.source.pim.contact;

import com.gallavio.common.pim.model.common.VCardProperty;
import com.gallavio.util.QuotedPrintable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Turns contacts into vCards and vCards back into contacts. Changes are queued and applied by
 * commit.
 */
public abstract class VCardWriter {

    /** The accounts selected for the sync. */
    public ArrayList selectedItems;
    /** The user's address. */
    public String userAddress;
    /** The sync account new contacts go to. */
    public String accountName;

    /** Server ids of the synced accounts, by "type/name", from the account sync. */
    protected HashMap serverIds;

    public void setServerIds(HashMap serverIds) {
        this.serverIds = serverIds;
    }

    /** The vCard version written. */
    public String getFormat() {
        return "2.1";
    }

    /** @return the contact of this key as a vCard */
    public abstract Card getItem(String key) throws Exception;

    /** Queues the creation of the contact the parser read, in the sync account. */
    public abstract void addContact(VCardParser parser);

    /** Queues the deletion of the contact of this key. */
    public abstract void deleteContact(String key);

    /** Applies the queued changes. */
    public abstract void commit() throws Exception;

    /** Drops the queued changes. */
    public abstract void reset();

    /**
     * A vCard's properties, written as "NAME;PARAMS:VALUE" lines; values outside ASCII go out
     * quoted-printable in UTF-8.
     */
    public static final class Card {

        final List<VCardProperty> properties = new ArrayList<VCardProperty>();

        void add(String name, String params, String value) {
            if (value != null && !value.isEmpty()) {
                properties.add(new VCardProperty(name, params, value));
            }
        }

        public void write(OutputStream out, String version) throws IOException {
            StringBuilder card = new StringBuilder("BEGIN:VCARD\r\nVERSION:").append(version).append("\r\n");
            for (VCardProperty property : properties) {
                String value = property.value.toString();
                card.append(property.name);
                if (!property.params.isEmpty()) {
                    card.append(';').append(property.params);
                }
                if (value.matches("[\\x20-\\x7e]*")) {
                    card.append(':').append(value);
                } else {
                    card.append(";CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:").append(QuotedPrintable.encode(value, "UTF-8"));
                }
                card.append("\r\n");
            }
            out.write(card.append("END:VCARD\r\n").toString().getBytes("UTF-8"));
        }
    }
}
