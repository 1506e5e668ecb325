package com.orange.sync.fr.source.pim.contact;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;

import com.gallavio.storage.KeyValuePair;
import com.gallavio.sync.SyncItem;
import com.orange.sync.fr.authenticator.AccountGeneral;
import com.orange.sync.fr.conf.SyncConfig;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Tracks the raw contacts of the accounts selected for the sync. An item's key is its raw contact
 * id and its fingerprint the raw contact's version, which the provider raises on each change.
 */
public final class ContactStore extends com.gallavio.sync.client.ChangesTracker {

    /** The accounts whose contacts are synced, as the contact prefs select them. */
    public ArrayList selectedItems;

    private final Context context;
    private final VCardWriter writer;
    private Hashtable versions = new Hashtable();

    public ContactStore(com.gallavio.storage.StringKeyValueStore storage, Context context, VCardWriter writer) {
        super(storage);
        this.context = context;
        this.writer = writer;
    }

    /**
     * The account a selected account's contacts are stored under: the "PHONE" entry stands for
     * the phone's local account, and another user's read-only entry for that user's sync account.
     */
    public static Account providerAccount(Account selected) {
        if (selected.type.equals("PHONE")) {
            return new Account(SyncConfig.phoneAccountName, SyncConfig.phoneAccountType);
        }
        if (selected.type.equals(AccountGeneral.ACCOUNT_TYPE_READONLY)) {
            return new Account(selected.name, AccountGeneral.ACCOUNT_TYPE);
        }
        return selected;
    }

    /** @return the version of each raw contact of the selected accounts, by raw contact id */
    Hashtable versions() {
        Hashtable found = new Hashtable();
        StringBuilder where = new StringBuilder();
        ArrayList args = new ArrayList();
        for (Object selected : selectedItems) {
            Account account = providerAccount((Account) selected);
            where.append(where.length() == 0 ? "(" : " OR ").append(RawContacts.ACCOUNT_NAME + " = ? AND " + RawContacts.ACCOUNT_TYPE + " = ?");
            args.add(account.name);
            args.add(account.type);
        }
        if (args.isEmpty()) {
            versions = found;
            return found;
        }
        Cursor c = context.getContentResolver().query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID, RawContacts.VERSION},
                where.append(") AND " + RawContacts.DELETED + " = 0").toString(), (String[]) args.toArray(new String[0]), null);
        try {
            while (c.moveToNext()) {
                found.put(c.getString(0), c.getString(1));
            }
        } finally {
            c.close();
        }
        versions = found;
        return found;
    }

    @Override
    protected String computeFingerprint(SyncItem item) {
        return (String) versions.get(item.key);
    }

    @Override
    protected void computeChanges(Hashtable newItems, Hashtable updatedItems, Hashtable deletedItems) {
        Hashtable stored = new Hashtable();
        try {
            storage.load();
        } catch (Exception ex) {
            throw new com.gallavio.sync.client.TrackerException("Cannot load tracker status");
        }
        for (Enumeration entries = storage.getEntries(); entries.hasMoreElements();) {
            KeyValuePair entry = (KeyValuePair) entries.nextElement();
            stored.put(entry.key, entry.value);
        }
        Hashtable current = versions();
        for (Enumeration keys = current.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            Object version = stored.get(key);
            if (version == null) {
                newItems.put(key, current.get(key));
            } else if (!version.equals(current.get(key))) {
                updatedItems.put(key, current.get(key));
            }
        }
        for (Enumeration keys = stored.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            if (!current.containsKey(key)) {
                deletedItems.put(key, stored.get(key));
            }
        }
    }
}
