/*
 * Action mode for the offline list: creation adds one cancel item with id 2, any item click
 * finishes the mode, and destruction resets the activity's selection state.
 */
package com.orange.fr.cloudorange.common.activities;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.orange.fr.cloudorange.common.model.FileAction;
import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.CheckboxMode;

/**
 * {@link android.support.v7.view.ActionMode.Callback} for {@link OfflineActivity}
 *
 * @see OfflineActivity
 */
class OfflineActionModeCallback implements ActionMode.Callback {

    final OfflineActivity activity;

    OfflineActionModeCallback(OfflineActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Every id, including the cancel item 2, reaches mode.finish(), which then leads to
        // onDestroyActionMode.
        switch (item.getItemId()) {
            case 2:
                break;
            default:
                break;
        }
        mode.finish();
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        menu.add(0, 2, 0, R.string.cancelSelect).setIcon(R.drawable.selector_action_bar_cancel_button);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Checkbox mode is left only when one is active; actionMode is cleared so null checks such
        // as the cancel listener's see no live mode.
        if (activity.checkboxMode != CheckboxMode.NO_CHECKBOX) {
            activity.changeActionMode(FileAction.NONE);
        }
        activity.actionMode = null;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed.
        return false;
    }

}
