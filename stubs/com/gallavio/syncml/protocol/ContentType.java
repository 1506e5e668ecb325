package com.gallavio.syncml.protocol;

/**
 * Stand-in for the SyncML client library's DevInf content type: type, version and the sync-account
 * flag.
 */
public final class ContentType {

    public String type;
    public String version;
    public boolean supportSyncAccount;

    public ContentType() {
    }

    public ContentType(String type, String version) {
        this.type = type;
        this.version = version;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
