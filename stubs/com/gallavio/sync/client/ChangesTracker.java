package com.gallavio.sync.client;

import com.gallavio.storage.StringKeyValueStore;
import com.gallavio.sync.SyncItem;

import java.util.Hashtable;

/**
 * Stand-in for the SyncML client library's changes tracker: keeps each synced item's key and
 * fingerprint in a store; subclasses compute the new, updated and deleted items against it. An
 * item's entry is written when the server accepts it.
 */
public abstract class ChangesTracker {

    protected final StringKeyValueStore storage;

    /** Fingerprints of the items being sent, until the server accepts them. */
    final Hashtable pendingFingerprints = new Hashtable();
    /** Keys of the deletions being sent. */
    final Hashtable pendingDeletions = new Hashtable();

    public ChangesTracker(StringKeyValueStore storage) {
        this.storage = storage;
    }

    /** @return the fingerprint stored for an item */
    protected abstract String computeFingerprint(SyncItem item);

    /** Fills the three tables, key to fingerprint, with the changes since the last sync. */
    protected abstract void computeChanges(Hashtable newItems, Hashtable updatedItems, Hashtable deletedItems);

    /** @return whether an item status means the server accepted the item */
    protected boolean isSuccess(int status) {
        return status >= 200 && status < 300;
    }

    /** Records the server's status for an item sent. */
    protected void setItemStatus(String key, int status) {
        if (!isSuccess(status)) {
            return;
        }
        if (pendingDeletions.remove(key) != null) {
            storage.remove(key);
        } else {
            Object fingerprint = pendingFingerprints.remove(key);
            if (fingerprint != null) {
                storage.put(key, (String) fingerprint);
            }
        }
    }
}
