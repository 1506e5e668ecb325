package com.gallavio.sync.client;

import com.gallavio.syncml.spds.n;
import com.gallavio.syncml.spds.p;
import com.gallavio.sync.q;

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

    protected d(n config, b tracker) {
        super(config);
        this.b = tracker;
    }

    /** @return the keys of all the items of the source */
    protected abstract Enumeration e() throws Exception;

    /** @return the item of this key, content filled */
    protected abstract q b(String key) throws Exception;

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
                q item = b((String) keys.nextElement());
                b.f.put(item.a, b.a(item));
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
        queue(added, q.NEW);
        queue(updated, q.UPDATED);
        for (Enumeration keys = deleted.keys(); keys.hasMoreElements();) {
            q item = new q((String) keys.nextElement());
            item.b = q.DELETED;
            outgoing.addElement(item);
        }
    }

    private void queue(Hashtable items, char state) throws Exception {
        for (Enumeration keys = items.keys(); keys.hasMoreElements();) {
            q item = b((String) keys.nextElement());
            item.b = state;
            outgoing.addElement(item);
        }
    }

    @Override
    public q b() {
        return next < outgoing.size() ? (q) outgoing.elementAt(next++) : null;
    }

    @Override
    public void a(String key, int status) {
        b.a(key, status);
    }
}
