package com.gallavio.sync.client;

import com.gallavio.syncml.spds.SourceConfig;
import com.gallavio.syncml.spds.SyncSource;
import com.gallavio.sync.SyncItem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the SyncML client library's trackable sync source: a slow sync (201) sends every
 * item the subclass lists; another mode sends the changes its tracker finds. Subclasses list the
 * keys and read each item.
 */
public abstract class TrackableSyncSource extends SyncSource {

    protected final ChangesTracker tracker;

    private final Vector outgoing = new Vector();
    private int next;

    protected TrackableSyncSource(SourceConfig config, ChangesTracker tracker) {
        super(config);
        this.tracker = tracker;
    }

    /** @return the keys of all the items of the source */
    protected abstract Enumeration getAllItemKeys() throws Exception;

    /** @return the item of this key, content filled */
    protected abstract SyncItem getItem(String key) throws Exception;

    @Override
    public void beginSync(int syncMode) throws Exception {
        outgoing.removeAllElements();
        next = 0;
        tracker.pendingFingerprints.clear();
        tracker.pendingDeletions.clear();
        if (syncMode == 201) {
            tracker.storage.load();
            tracker.storage.clear();
            for (Enumeration keys = getAllItemKeys(); keys.hasMoreElements();) {
                SyncItem item = getItem((String) keys.nextElement());
                tracker.pendingFingerprints.put(item.key, tracker.computeFingerprint(item));
                outgoing.addElement(item);
            }
            return;
        }
        Hashtable added = new Hashtable();
        Hashtable updated = new Hashtable();
        Hashtable deleted = new Hashtable();
        tracker.computeChanges(added, updated, deleted);
        tracker.pendingFingerprints.putAll(added);
        tracker.pendingFingerprints.putAll(updated);
        tracker.pendingDeletions.putAll(deleted);
        queue(added, SyncItem.NEW);
        queue(updated, SyncItem.UPDATED);
        for (Enumeration keys = deleted.keys(); keys.hasMoreElements();) {
            SyncItem item = new SyncItem((String) keys.nextElement());
            item.state = SyncItem.DELETED;
            outgoing.addElement(item);
        }
    }

    private void queue(Hashtable items, char state) throws Exception {
        for (Enumeration keys = items.keys(); keys.hasMoreElements();) {
            SyncItem item = getItem((String) keys.nextElement());
            item.state = state;
            outgoing.addElement(item);
        }
    }

    @Override
    public SyncItem getNextItem() {
        return next < outgoing.size() ? (SyncItem) outgoing.elementAt(next++) : null;
    }

    @Override
    public void setItemStatus(String key, int status) {
        tracker.setItemStatus(key, status);
    }
}
