/*
 * Sync states with a visibility flag and a package-private numeric code.
 */
package com.orange.fr.cloudorange.common.model;

public enum SyncStatus {

    /**
     * Unknown, Waiting and WaitingFirstSync all have code 0, so the code alone does not tell them
     * apart.
     */
    Unknown(true, 0), // Status unknown
    Waiting(false, 0),
    WaitingFirstSync(true, 0),
    Success(true, 200),
    Failed(true, 400),
    Pending(true, 300),
    InProgress(false, 100);

    public boolean visible;

    private SyncStatus(boolean visible, int code) {
        this.visible = visible;
        this.code = code;
    }

    public boolean isVisible() {
        return this.visible;
    }

    int code;
}
