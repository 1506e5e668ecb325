package com.orange.fr.cloudorange.common.fragments;

import android.database.Cursor;

/**
 * Events that a one-file view fragment reports to its host: closing, cursor loads, file, position,
 * play-state, control and visibility changes.
 */
public abstract interface OneFileViewCallback {
    public abstract void onClose();

    public abstract void onCursorLoaded(Cursor paramCursor);

    public abstract void onFileIdChanged(String paramString);

    public abstract boolean onFullScreenChanged(boolean paramBoolean);

    public abstract void onHideControls();

    public abstract void onPositionChanged(int paramInt);

    public abstract boolean onPlayStateChanged(boolean paramBoolean);

    public abstract void onRefresh();

    public abstract void onShowControls();

    public abstract void onVisibilityChanged(boolean paramBoolean);

    /** The title of the file shown, e.g. the track playing. */
    public abstract void setTitle2(String title);

    public abstract void setTitleVisible(boolean visible);
}
