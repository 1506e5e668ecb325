package com.gallavio.sync.client;

import com.gallavio.syncml.spds.SourceConfig;
import com.gallavio.syncml.spds.p;
import com.gallavio.sync.SyncItem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the SyncML client library's trackable sync source (com.gallavio.sync.client.d):
 * a slow sync (201) sends every item the subclass lists; another mode sends the changes its
 * tracker finds. Subclasses list the keys and read each item.
 */
public abstract class d extends p {

    protected final b b;

    private final Vector outgoing = new Vector();
    private int next;

    protected d(SourceConfig config, b tracker) {
        super(config);
        this.b = tracker;
    }

    /** @return the keys of all the items of the source */
    protected abstract Enumeration e() throws Exception;

    /** @return the item of this key, content filled */
    protected abstract SyncItem b(String key) throws Exception;

    @Override
    public void a(int syncMode) throws Exception {
        outgoing.removeAllElements();
        next = 0;
        b.f.clear();
        b.g.clear();
        if (syncMode == 201) {
            b.e.load();
            b.e.clear();
            for (Enumeration keys = e(); keys.hasMoreElements();) {
                SyncItem item = b((String) keys.nextElement());
                b.f.put(item.key, b.a(item));
                outgoing.addElement(item);
            }
            return;
        }
        Hashtable added = new Hashtable();
        Hashtable updated = new Hashtable();
        Hashtable deleted = new Hashtable();
        b.a(added, updated, deleted);
        b.f.putAll(added);
        b.f.putAll(updated);
        b.g.putAll(deleted);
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
            SyncItem item = b((String) keys.nextElement());
            item.state = state;
            outgoing.addElement(item);
        }
    }

    @Override
    public SyncItem b() {
        return next < outgoing.size() ? (SyncItem) outgoing.elementAt(next++) : null;
    }

    @Override
    public void a(String key, int status) {
        b.a(key, status);
    }
}
