package com.gallavio.syncml.spds;

/**
 * Stand-in for the SyncML client library's sync report (com.gallavio.syncml.spds.q): the status
 * of a sync (128 done, 148 cancelled, other values failures) and its item counts.
 */
public final class q {

    public final String a;
    public int g_2;
    private boolean cancelled;

    int localAdds;
    int localUpdates;
    int localDeletes;
    int serverAdds;
    int serverUpdates;
    int serverDeletes;
    int receivedInError;
    int sentInError;

    public q(String source) {
        this.a = source;
    }

    public void a(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void b(int status) {
        this.g_2 = status;
    }

    public int k() {
        return localAdds;
    }

    public int m() {
        return localUpdates;
    }

    public int o() {
        return localDeletes;
    }

    public int q() {
        return serverAdds;
    }

    public int s() {
        return serverUpdates;
    }

    public int u() {
        return serverDeletes;
    }

    public int v() {
        return receivedInError;
    }

    public int w() {
        return sentInError;
    }
}
