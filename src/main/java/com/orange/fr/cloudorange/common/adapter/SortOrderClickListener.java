/*
 * Stores the sort order held by the clicked component as SortManager's current order choice. It
 * then has the popup adapter re-check every component it built, so only matching entries appear
 * active.
 */
package com.orange.fr.cloudorange.common.adapter;

import android.view.View;

import com.orange.fr.cloudorange.common.model.SortOrder;
import com.orange.fr.cloudorange.common.support.SortManager;
import com.orange.fr.cloudorange.common.views.SortChoiceComponent;

class SortOrderClickListener implements View.OnClickListener {
    final SortPopupAdapter adapter;
    final SortChoiceComponent component;

    SortOrderClickListener(SortPopupAdapter adapter, SortChoiceComponent component) {
        this.adapter = adapter;
        this.component = component;
    }

    @Override
    public void onClick(View v) {
        SortOrder sortCriteria = component.getSortCriteria();
        SortManager.getInstance().setSortOrderChoice(sortCriteria);
        adapter.updateView();
    }
}
