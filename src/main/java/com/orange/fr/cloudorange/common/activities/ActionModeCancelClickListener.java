package com.orange.fr.cloudorange.common.activities;

import android.view.View;

/**
 * Click listener that executes and closes the current action mode
 */
class ActionModeCancelClickListener implements View.OnClickListener
{
    final ActionModeStarter parent;

    /**
     * Constructor of the class
     * @param parent ActionModeStarter
     */
    ActionModeCancelClickListener(final ActionModeStarter parent)
    {
        this.parent = parent;
    }

    @Override
    public void onClick(View view)
    {
        // Runs the pending action before closing the mode. The mode is finished only if it is
        // still open.
        parent.activity.executeActionMode();

        if (parent.activity.actionMode != null)
        {
            //onDestroyActionMode is called
            parent.activity.actionMode.finish();
        }
    }
}
