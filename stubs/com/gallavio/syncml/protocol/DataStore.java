package com.gallavio.syncml.protocol;

import java.util.Vector;

/**
 * Stand-in for the SyncML client library's DevInf datastore: source reference, display name, GUID
 * size, received and sent content types, capabilities, memory and sync types.
 */
public final class DataStore {

    public SourceRef sourceRef;
    public String displayName;
    public long maxGuidSize;
    public ContentType rxPref;
    public Vector rx = new Vector();
    public ContentType txPref;
    public Vector tx = new Vector();
    public Vector ctCaps = new Vector();
    public DSMem dsMem;
    public SyncCap syncCap;

    public void setSourceRef(SourceRef reference) {
        this.sourceRef = reference;
    }

    /** Preferred received type. */
    public void setRxPref(ContentType type) {
        this.rxPref = type;
    }

    /** Preferred sent type. */
    public void setTxPref(ContentType type) {
        this.txPref = type;
    }

    /** Maximum GUID size. */
    public void setMaxGuidSize(long size) {
        this.maxGuidSize = size;
    }

    /** Content capabilities ({@link CTCap}). */
    public void setCtCaps(Vector capabilities) {
        this.ctCaps = capabilities;
    }
}
