/*
 * Offline thumbnail states with a ready flag, which is true only for Ok and NeedThumbnail.
 */
package com.orange.fr.cloudorange.common.model;

public enum ThumbnailState {

    NotOffline(false),
    Ok(true),
    NeedFile(false),
    NeedThumbnail(true),
    NeedBoth(false);

    private ThumbnailState(boolean ready) {
        this.ready = ready;
    }

    private boolean ready;

    public boolean isReady() {
        return ready;
    }

}
