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
}
