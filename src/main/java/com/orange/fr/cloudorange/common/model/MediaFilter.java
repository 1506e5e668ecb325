/*
 * Content filters, each marked by whether it covers media; Document and All do not.
 */
package com.orange.fr.cloudorange.common.model;

public enum MediaFilter {

    Photo(true),
    Video(true),
    PhotoAndVideo(true),
    Document(false),
    Music(true),
    All(false);

    public boolean includesMedia;

    private MediaFilter(boolean includesMedia) {
        this.includesMedia = includesMedia;
    }
}
