/*
 * Runs when the clipboard selection changes and keeps the clipboard banner in step with it. When a
 * selection action is pending and no file action mode is active, it gives the cancel and paste
 * buttons new listeners and labels the paste button with the action's wording and the item count.
 * In every case it ends by refreshing the current tab.
 */
package com.orange.fr.cloudorange.common.activities;

import android.widget.Button;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.FileAction;
import com.orange.fr.cloudorange.common.support.SelectionManager;

/**
 * The runnable which is called when the clipboard change
 */
class ClipboardChangeListener implements Runnable
{
    final UniversFragmentActivity activity;

    ClipboardChangeListener(final UniversFragmentActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        UniversFragmentActivity.LOG.debug("onClipboardChanged", "Clipboard has changed, updating views");
        SelectionManager.SelectionAction action = SelectionManager.getInstance().getAction();
        int itemCount = SelectionManager.getInstance().getSelectedItemCount();
        Button button;

        UniversFragmentActivity.LOG.info("onClipboardChanged", "There is " + itemCount + " items in the current selection");

        // The buttons are rewired only when something is on the clipboard and actionModeState is
        // FileAction.NONE. Otherwise the banner keeps its earlier listeners and text, and only the
        // tab is refreshed.
        if ((action != SelectionManager.SelectionAction.NONE) && (activity.actionModeState == FileAction.NONE))
        {
            button = (Button)activity.findViewById(R.id.cancelClipboardButton);
            button.setOnClickListener(new CancelClipboardClickListener(this));

            button = (Button)activity.findViewById(R.id.pasteClipboardButton);
            switch (action)
            {
                case MOVE:
                    // The resource string is used as a format string with the count as its
                    // argument. For example, with 3 items on the clipboard for a MOVE, 3 is
                    // formatted into moveWithCount.
                    button.setText(String.format(activity.getResources().getString(R.string.moveWithCount), itemCount));
                    break;

                case RESTORE:
                    button.setText(String.format(activity.getResources().getString(R.string.restoreWithCount), itemCount));
                    break;

                case COPY:
                    button.setText(String.format(activity.getResources().getString(R.string.pasteWithCount), itemCount));
                    break;

                // Any other action leaves the paste button's text unchanged.
                default:
                    break;
            }
            // Both listeners receive this runnable as their parent, and they reach the activity
            // through it.
            button.setOnClickListener(new PasteClipboardClickListener(this));

        }

        activity.refreshCurrentTab();
    }
}
