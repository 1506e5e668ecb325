/*
 * Handles a tap on the clipboard banner's cancel button. It records a cancel tracking event that
 * matches the pending selection action, and then it clears the selection.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;

import com.orange.fr.cloudorange.common.support.SelectionManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;

/**
 * The clickListener called when the user tap on the cancel button of the clipboard
 */
class CancelClipboardClickListener implements View.OnClickListener
{
    final ClipboardChangeListener parent;

    CancelClipboardClickListener(final ClipboardChangeListener parent)
    {
        this.parent = parent;
    }

    @Override
    public void onClick(final View v)
    {
        // The action is read before clearSelection runs, so the tracking event matches what was
        // pending when the user tapped.
        this.cancelClipboardAction();
        SelectionManager.getInstance().clearSelection();
    }

    private void cancelClipboardAction()
    {
        final SelectionManager.SelectionAction action = SelectionManager.getInstance().getAction();
        // MOVE and RESTORE share the move-here cancel event, and COPY has its own. Any other
        // action, NONE included, records nothing.
        switch (action)
        {
            case MOVE:
            case RESTORE:
                TrackingManager.getInstance().trackMoveHereCancel();
                break;

            case COPY:
                TrackingManager.getInstance().trackPasteCancel();
                break;

            default:
                break;
        }
    }
}
