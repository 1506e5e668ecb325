/*
 * Handles the sort popup's positive button: it saves the chosen sort, and only when the saved
 * settings differ from the previous ones does it notify the callback and the audio service.
 */
package com.orange.fr.cloudorange.common.support;

import android.content.DialogInterface;

import com.orange.fr.cloudorange.common.model.UniverseView;
import com.orange.fr.cloudorange.common.services.manager.AudioServiceManager;

class ValidClickListener implements DialogInterface.OnClickListener {

    final SortManager manager;
    final SortManager.SortCallback callback;
    final UniverseView origin;

    ValidClickListener(final SortManager manager,
                       final SortManager.SortCallback sortManagerCallback,
                       final UniverseView origin) {
        this.manager = manager;
        this.callback = sortManagerCallback;
        this.origin = origin;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (manager.saveNewSettings()) {
            callback.onShowControls();

            AudioServiceManager.getInstance().onSortChanged(manager.universe, origin);
        }
        // Must run after saveNewSettings, which reads the origin and choices that this call
        // clears; it runs whether or not anything changed.
        manager.clearSortSettings();
    }
}
