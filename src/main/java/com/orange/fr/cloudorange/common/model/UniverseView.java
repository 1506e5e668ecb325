/*
 * Views within a universe, each flagged visible or not; only Trash and LastContent are not
 * visible.
 */
package com.orange.fr.cloudorange.common.model;

/**
 * Different views in a universe.
 */
public enum UniverseView {

    UniverseFlatView(true),
    UniverseTreeView(true),

    Offline(true),

    Trash(false),
    LastContent(false);

    public boolean visible;

    private UniverseView(boolean visible) {
        this.visible = visible;
    }
}
