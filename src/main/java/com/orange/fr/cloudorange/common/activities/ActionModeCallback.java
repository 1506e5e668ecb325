/*
 * Drives the activity's support-library action mode. It adds one cancel item with id 2, and it
 * finishes the mode when any item is tapped. On teardown it calls the activity's cancelActionMode
 * when a checkbox mode is active, and it always clears the activity's actionMode reference.
 */
package com.orange.fr.cloudorange.common.activities;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.CheckboxMode;

/**
 * The actionModeCallback
 */
class ActionModeCallback implements ActionMode.Callback
{
    final UniversFragmentActivity activity;

    /**
     * Constructor of the class
     * @param activity The Universfragmentactivity
     */
    ActionModeCallback(final UniversFragmentActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode actionmode, final MenuItem menuitem)
    {
        if(menuitem.getItemId() == 2)
        {
        }

        // Every item tap ends the mode, whatever its id. finish() leads to onDestroyActionMode,
        // where the activity-side cleanup happens.
        actionmode.finish();

        return true;
    }

    @Override
    public boolean onCreateActionMode(final ActionMode actionmode, final Menu menu)
    {
        // Item id 2 is the id that onActionItemClicked compares against. Group and order are both
        // 0.
        menu.add(0, 2, 0, R.string.cancelSelect).setIcon(R.drawable.selector_action_bar_cancel_button);

        return true;
    }

    @Override
    public void onDestroyActionMode(final ActionMode actionmode)
    {
        if ( activity.checkboxMode != CheckboxMode.NO_CHECKBOX )
        {
            activity.cancelActionMode();
        }
        // This is cleared in every case, so code that tests actionMode for null sees no mode once
        // it has ended. ActionModeCancelClickListener makes that test before it calls finish().
        activity.actionMode = null;

    }

    @Override
    public boolean onPrepareActionMode(final ActionMode actionmode, final Menu menu)
    {
        // Returning false tells the framework that the menu was not changed, so the item added in
        // onCreateActionMode stays as it is.
        return false;
    }
}
