package com.gallavio.syncml.spds;

/**
 * Stand-in for the SyncML client library's sync report: the status of a sync (128 done, 148
 * cancelled, other values failures) and its item counts.
 */
public final class SyncReport {

    public final String sourceName;
    public int status;
    private boolean cancelled;

    /**
     * SyncClient here fills only the server counts, so the local and error counts stay 0, unlike
     * the library's.
     */
    int localAdds;
    int localUpdates;
    int localDeletes;
    int serverAdds;
    int serverUpdates;
    int serverDeletes;
    int receivedInError;
    int sentInError;

    public SyncReport(String source) {
        this.sourceName = source;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getLocalAdds() {
        return localAdds;
    }

    public int getLocalUpdates() {
        return localUpdates;
    }

    public int getLocalDeletes() {
        return localDeletes;
    }

    public int getServerAdds() {
        return serverAdds;
    }

    public int getServerUpdates() {
        return serverUpdates;
    }

    public int getServerDeletes() {
        return serverDeletes;
    }

    public int getReceivedInError() {
        return receivedInError;
    }

    public int getSentInError() {
        return sentInError;
    }
}
