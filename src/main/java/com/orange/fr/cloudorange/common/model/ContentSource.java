/*
 * Links each Android provider used here (contacts, calendars, calendar events) to that provider's
 * content URI, held in a public field for queries.
 */
package com.orange.fr.cloudorange.common.model;

import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

public enum ContentSource {

    Contacts(ContactsContract.Contacts.CONTENT_URI),
    Calendars(CalendarContract.Calendars.CONTENT_URI),
    Events(CalendarContract.Events.CONTENT_URI);

    public Uri contentUri;

    private ContentSource(Uri contentUri) {
        this.contentUri = contentUri;
    }
}
