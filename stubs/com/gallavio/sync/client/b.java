package com.gallavio.sync.client;

import com.gallavio.storage.StringKeyValueStore;
import com.gallavio.sync.SyncItem;

import java.util.Hashtable;

/**
 * Stand-in for the SyncML client library's changes tracker (com.gallavio.sync.client.b): keeps
 * each synced item's key and fingerprint in a store; subclasses compute the new, updated and
 * deleted items against it. An item's entry is written when the server accepts it.
 */
public abstract class b {

    protected final StringKeyValueStore e;

    /** Fingerprints of the items being sent, until the server accepts them. */
    final Hashtable f = new Hashtable();
    /** Keys of the deletions being sent. */
    final Hashtable g = new Hashtable();

    public b(StringKeyValueStore storage) {
        this.e = storage;
    }

    /** @return the fingerprint stored for an item */
    protected abstract String a(SyncItem item);

    /** Fills the three tables, key to fingerprint, with the changes since the last sync. */
    protected abstract void a(Hashtable newItems, Hashtable updatedItems, Hashtable deletedItems);

    /** @return whether an item status means the server accepted the item */
    protected boolean a(int status) {
        return status >= 200 && status < 300;
    }

    /** Records the server's status for an item sent. */
    protected void a(String key, int status) {
        if (!a(status)) {
            return;
        }
        if (g.remove(key) != null) {
            e.remove(key);
        } else {
            Object fingerprint = f.remove(key);
            if (fingerprint != null) {
                e.put(key, (String) fingerprint);
            }
        }
    }
}
