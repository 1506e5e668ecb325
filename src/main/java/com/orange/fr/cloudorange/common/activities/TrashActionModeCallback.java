/*
 * Drives the trash screen's contextual action bar. Creating the mode adds a single cancel entry
 * with id 2, and a tap on any item, that one included, ends the mode. When the mode is destroyed,
 * an active checkbox selection is cancelled and the activity's actionMode reference is cleared.
 */
package com.orange.fr.cloudorange.common.activities;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.CheckboxMode;

class TrashActionModeCallback implements ActionMode.Callback {

    final TrashActivity activity;

    TrashActionModeCallback(final TrashActivity activity) {
        this.activity = activity;
    }

    @Override
            public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {

                // ajout de l'option d'annulation
                menu.add(Menu.NONE, 2, 0, R.string.cancelSelect)
                        .setIcon(R.drawable.selector_action_bar_cancel_button);

                return true;
            }

            @Override
            public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
                // Returning false tells the framework the menu was not changed, so the entry added
                // at creation stays as it is.
                return false;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {

                switch (item.getItemId()) {

                    // Cancel
                    case 2:
                        break;
                }
                mode.finish();
                return true;
            }

            @Override
            public void onDestroyActionMode(final ActionMode mode) {

                // on annule le mode de sélection lorsque le mode "action" se termine
                if (activity.selectionCheckbox != CheckboxMode.NO_CHECKBOX) {
                    activity.cancelSelection();
                }
                // Cleared so that code checking actionMode for null, such as the cancel button
                // listener, does not finish a mode that has already ended.
                activity.actionMode = null;
            }
        }
