package com.orange.fr.cloudorange.common.activities;

/**
 * The runnable called when setting the actionMode
 */
class ActionModeStarter implements Runnable
{
    final UniversFragmentActivity activity;

    /**
     * Constructor of the class
     * @param activity UniversFragmentActivity
     */
    ActionModeStarter(final UniversFragmentActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        // The close listener is installed only when an action mode state exists. Otherwise this
        // does nothing.
        if (activity.actionModeState != null)
        {
            activity.setActionModeCloseListener(new ActionModeCancelClickListener(this));
        }
    }
}
