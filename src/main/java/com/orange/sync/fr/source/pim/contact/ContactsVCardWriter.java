/*
 * Maps raw contacts of the contacts provider to vCard cards and back. getItem reads the raw
 * contact's account, then its data rows, turning each handled mime type into card properties, and
 * finally adds the account's server id from serverIds. addContact turns a parsed vCard into an
 * insert of one raw contact followed by one data insert per row, and deleteContact queues a
 * delete. Nothing reaches the provider until commit applies the queued operations as one batch;
 * commit and reset both empty the queue, so it carries state between calls.
 */
package com.orange.sync.fr.source.pim.contact;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.gallavio.common.pim.model.common.VCardProperty;
import com.orange.sync.fr.authenticator.AccountGeneral;

import java.util.ArrayList;

/**
 * The vCard writer of the contacts provider: a raw contact's data rows become vCard properties
 * (name, phones, e-mails, organisation, note, nickname, web site, birthday, addresses, and the
 * server id of its account as X-SYNCACCOUNT-ID), and back.
 */
public final class ContactsVCardWriter extends VCardWriter {

    /**
     * getItem reads these by index: 0 is the mime type and index n is the DATAn column, so the
     * order must not change.
     */
    private static final String[] DATA_COLUMNS = {Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4,
            Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10};

    private final Context context;
    /**
     * Operations wait here for the next commit; their positions matter because data rows point
     * back at their raw contact insert by index.
     */
    private final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

    public ContactsVCardWriter(Context context) {
        this.context = context;
    }

    @Override
    public Card getItem(String key) throws Exception {
        Card card = new Card();
        // Built as type, slash, name: an account of type T named N gives "T/N", the key that
        // serverIds is looked up by.
        String accountKey = null;
        // A key that is not a number fails in parseLong before any query runs.
        Cursor raw = context.getContentResolver().query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, Long.parseLong(key)),
                new String[] {RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE}, null, null, null);
        try {
            if (!raw.moveToFirst()) {
                throw new com.gallavio.common.pim.model.converter.ConversionException("No contact " + key);
            }
            accountKey = raw.getString(1) + "/" + raw.getString(0);
        } finally {
            raw.close();
        }
        Cursor c = context.getContentResolver().query(Data.CONTENT_URI, DATA_COLUMNS, Data.RAW_CONTACT_ID + " = ?", new String[] {key}, null);
        try {
            while (c.moveToNext()) {
                String mime = c.getString(0);
                // For a name row, 1 is the display name and 2 to 6 are given, family, prefix,
                // middle and suffix, reordered into N's order.
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                    // N is family;given;middle;prefix;suffix
                    card.add("N", "", join(c.getString(3), c.getString(2), c.getString(5), c.getString(4), c.getString(6)));
                    card.add("FN", "", c.getString(1));
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                    // Any phone type other than the five mapped ones, custom types included, goes
                    // out as plain VOICE.
                    card.add("TEL", phoneType(c.getInt(2)), c.getString(1));
                } else if (Email.CONTENT_ITEM_TYPE.equals(mime)) {
                    int type = c.getInt(2);
                    // E-mail types other than home and work lose their type and go out as plain
                    // INTERNET.
                    card.add("EMAIL", type == Email.TYPE_HOME ? "INTERNET;HOME" : type == Email.TYPE_WORK ? "INTERNET;WORK" : "INTERNET", c.getString(1));
                } else if (Organization.CONTENT_ITEM_TYPE.equals(mime)) {
                    // Company is data1 and title data4; each organisation row gives both ORG and
                    // TITLE.
                    card.add("ORG", "", c.getString(1));
                    card.add("TITLE", "", c.getString(4));
                } else if (Note.CONTENT_ITEM_TYPE.equals(mime)) {
                    card.add("NOTE", "", c.getString(1));
                } else if (Nickname.CONTENT_ITEM_TYPE.equals(mime)) {
                    card.add("NICKNAME", "", c.getString(1));
                } else if (Website.CONTENT_ITEM_TYPE.equals(mime)) {
                    card.add("URL", "", c.getString(1));
                } else if (Event.CONTENT_ITEM_TYPE.equals(mime) && c.getInt(2) == Event.TYPE_BIRTHDAY) {
                    card.add("BDAY", "", c.getString(1));
                } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mime)) {
                    // ADR is post box;extended;street;city;region;postal code;country
                    card.add("ADR", c.getInt(2) == StructuredPostal.TYPE_WORK ? "WORK" : "HOME",
                            join(c.getString(5), c.getString(6), c.getString(4), c.getString(7), c.getString(8), c.getString(9), c.getString(10)));
                }
            }
        } finally {
            c.close();
        }
        // When serverIds is null or lacks the account, the id goes out as "0".
        Object accountId = serverIds != null ? serverIds.get(accountKey) : null;
        card.add("X-SYNCACCOUNT-ID", "", accountId != null ? accountId.toString() : "0");
        return card;
    }

    private static String phoneType(int type) {
        switch (type) {
            case Phone.TYPE_HOME:
                return "VOICE;HOME";
            case Phone.TYPE_MOBILE:
                return "CELL";
            case Phone.TYPE_WORK:
                return "VOICE;WORK";
            case Phone.TYPE_FAX_WORK:
                return "FAX;WORK";
            case Phone.TYPE_FAX_HOME:
                return "FAX;HOME";
            default:
                return "VOICE";
        }
    }

    private static String join(String... parts) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            joined.append(i == 0 ? "" : ";").append(parts[i] == null ? "" : parts[i]);
        }
        // Null parts become empty; a result made only of separators, such as ";;;;" for a name row
        // whose parts are all null, becomes "" instead.
        return joined.toString().matches(";*") ? "" : joined.toString();
    }

    @Override
    public void addContact(VCardParser parser) {
        // rawIndex is the position the raw contact insert will take in operations, counting
        // contacts already queued in this batch; the data rows back-reference it so the provider
        // fills in the new raw contact id when the batch is applied.
        int rawIndex = operations.size();
        String accountId = null;
        ArrayList<ContentProviderOperation.Builder> rows = new ArrayList<ContentProviderOperation.Builder>();
        ContentProviderOperation.Builder name = null;
        ContentProviderOperation.Builder organization = null;
        for (Object item : parser.properties) {
            VCardProperty property = (VCardProperty) item;
            String value = property.value.toString();
            // Wrapping the uppercased parameters in semicolons lets ";HOME;" match one whole
            // parameter whether it is first, last or alone: "FAX;home" becomes ";FAX;HOME;".
            String params = ";" + property.params.toUpperCase() + ";";
            // Six padding separators and a limit of -1, which keeps trailing empty strings, give
            // at least seven parts: "Doe;John" yields Doe, John and five empty strings, so
            // parts[6] of an ADR always exists.
            String[] parts = (value + ";;;;;;").split(";", -1);
            if (property.name.equals("N") || property.name.equals("FN")) {
                // N and FN share one name row; whichever comes first creates it and the other
                // fills in its own columns.
                if (name == null) {
                    name = row(rows, StructuredName.CONTENT_ITEM_TYPE);
                }
                if (property.name.equals("FN")) {
                    name.withValue(StructuredName.DISPLAY_NAME, value);
                } else {
                    name.withValue(StructuredName.FAMILY_NAME, parts[0]).withValue(StructuredName.GIVEN_NAME, parts[1])
                            .withValue(StructuredName.MIDDLE_NAME, parts[2]).withValue(StructuredName.PREFIX, parts[3])
                            .withValue(StructuredName.SUFFIX, parts[4]);
                }
            } else if (property.name.equals("TEL")) {
                // FAX is tested before CELL, HOME and WORK, and a fax without HOME counts as a
                // work fax; "CELL;HOME" gives TYPE_MOBILE because CELL is tested before HOME.
                int type = params.contains(";FAX;") ? (params.contains(";HOME;") ? Phone.TYPE_FAX_HOME : Phone.TYPE_FAX_WORK)
                        : params.contains(";CELL;") ? Phone.TYPE_MOBILE : params.contains(";HOME;") ? Phone.TYPE_HOME
                        : params.contains(";WORK;") ? Phone.TYPE_WORK : Phone.TYPE_OTHER;
                row(rows, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, value).withValue(Phone.TYPE, type);
            } else if (property.name.equals("EMAIL")) {
                int type = params.contains(";HOME;") ? Email.TYPE_HOME : params.contains(";WORK;") ? Email.TYPE_WORK : Email.TYPE_OTHER;
                row(rows, Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, value).withValue(Email.TYPE, type);
            } else if (property.name.equals("ORG") || property.name.equals("TITLE")) {
                // ORG and TITLE share one organisation row, the same pairing getItem writes them
                // from.
                if (organization == null) {
                    organization = row(rows, Organization.CONTENT_ITEM_TYPE);
                }
                organization.withValue(property.name.equals("ORG") ? Organization.COMPANY : Organization.TITLE, value);
            } else if (property.name.equals("NOTE")) {
                row(rows, Note.CONTENT_ITEM_TYPE).withValue(Note.NOTE, value);
            } else if (property.name.equals("NICKNAME")) {
                row(rows, Nickname.CONTENT_ITEM_TYPE).withValue(Nickname.NAME, value);
            } else if (property.name.equals("URL")) {
                row(rows, Website.CONTENT_ITEM_TYPE).withValue(Website.URL, value);
            } else if (property.name.equals("BDAY")) {
                row(rows, Event.CONTENT_ITEM_TYPE).withValue(Event.START_DATE, value).withValue(Event.TYPE, Event.TYPE_BIRTHDAY);
            } else if (property.name.equals("ADR")) {
                row(rows, StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(StructuredPostal.TYPE, params.contains(";WORK;") ? StructuredPostal.TYPE_WORK : StructuredPostal.TYPE_HOME)
                        .withValue(StructuredPostal.POBOX, parts[0]).withValue(StructuredPostal.NEIGHBORHOOD, parts[1])
                        .withValue(StructuredPostal.STREET, parts[2]).withValue(StructuredPostal.CITY, parts[3])
                        .withValue(StructuredPostal.REGION, parts[4]).withValue(StructuredPostal.POSTCODE, parts[5])
                        .withValue(StructuredPostal.COUNTRY, parts[6]);
            } else if (property.name.equals("X-SYNCACCOUNT-ID")) {
                // When a card has several of these, the last one wins.
                accountId = value;
            }
        }
        // The raw contact is always stored under accountName with this app's account type, and
        // SYNC1 keeps the server's account id, which is null when the card had none. Queuing it
        // before its data rows is what makes rawIndex point at it.
        operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, accountName)
                .withValue(RawContacts.ACCOUNT_TYPE, AccountGeneral.ACCOUNT_TYPE)
                .withValue(RawContacts.SYNC1, accountId)
                .build());
        for (ContentProviderOperation.Builder row : rows) {
            operations.add(row.withValueBackReference(Data.RAW_CONTACT_ID, rawIndex).build());
        }
    }

    /**
     * The builder is both queued in rows and returned, so values the caller adds later still reach
     * the queued row.
     */
    private static ContentProviderOperation.Builder row(ArrayList<ContentProviderOperation.Builder> rows, String mimeType) {
        ContentProviderOperation.Builder row = ContentProviderOperation.newInsert(Data.CONTENT_URI).withValue(Data.MIMETYPE, mimeType);
        rows.add(row);
        return row;
    }

    @Override
    public void deleteContact(String key) {
        // Only queued here; the contact stays in the provider until commit runs.
        operations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, Long.parseLong(key))).build());
    }

    @Override
    public void commit() throws Exception {
        try {
            // A failing batch is cleared in the finally block, so its operations are dropped
            // rather than being sent again with the next commit.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
        } finally {
            operations.clear();
        }
    }

    @Override
    public void reset() {
        // Discards the queued operations without applying any of them.
        operations.clear();
    }
}
