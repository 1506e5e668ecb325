package com.gallavio.syncml.protocol;

/**
 * Stand-in for the SyncML client library's DevInf source reference.
 */
public final class SourceRef {

    public String value;
    public Source source;

    public static SourceRef newInstance() {
        return new SourceRef();
    }

    public void setValue(String reference) {
        this.value = reference;
    }
}
