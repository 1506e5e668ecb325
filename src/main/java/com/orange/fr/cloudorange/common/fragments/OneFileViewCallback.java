/*
 * Callbacks through which a single-file viewer reports to its host: closing, a loaded cursor, file
 * id and position changes, refresh requests, and display state such as full screen, controls,
 * title and play state. Two of the calls return a boolean to the caller.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.database.Cursor;

public abstract interface OneFileViewCallback {
    public abstract void onClose();

    public abstract void onCursorLoaded(Cursor cursor);

    public abstract void onFileIdChanged(String fileId);

    public abstract boolean onFullScreenChanged(boolean manual);

    public abstract void onHideControls();

    public abstract void onPositionChanged(int newPosition);

    public abstract boolean onPlayStateChanged(boolean manual);

    public abstract void onRefresh();

    public abstract void onShowControls();

    public abstract void onVisibilityChanged(boolean visible);

    /** The title of the file shown, e.g. the track playing. */
    public abstract void setActionBarTitle(String title);

    public abstract void setTitleVisible(boolean visible);
}
