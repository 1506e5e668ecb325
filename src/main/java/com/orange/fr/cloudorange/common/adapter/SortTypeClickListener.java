package com.orange.fr.cloudorange.common.adapter;

import android.view.View;

import com.orange.fr.cloudorange.common.model.SortChoice;
import com.orange.fr.cloudorange.common.support.SortManager;
import com.orange.fr.cloudorange.common.views.SortChoiceComponent;

/**
 * Called when a sort choice component is clicked to check its sort option
 */
class SortTypeClickListener implements View.OnClickListener {
    final SortPopupAdapter adapter;
    final int position;
    final SortChoiceComponent component;

    SortTypeClickListener(SortPopupAdapter adapter, int position, SortChoiceComponent component) {
        this.adapter = adapter;
        this.position = position;
        this.component = component;
    }

    /**
     * The section is worked out again from the position stored at bind time. updateView then
     * deactivates whichever choice of that section was active before.
     */
    @Override
    public void onClick(View v) {

        // get section title (key from map)
        String section = ((String[]) adapter.getSections())[adapter.getSectionForPosition(position)];

        // get section selected sort option
        SortChoice sortChoice = component.getSortOrder();

        // store option in manager
        SortManager.getInstance().putSortOption(section, sortChoice);

        adapter.updateView();
    }
}
