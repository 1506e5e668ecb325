/*
 * Builds and shows the selection popup when its anchor view is clicked. It fits the menu to the
 * current selection. It works out how many items can be selected, either from the current search
 * action or from the activity's cached result count. It then compares that with the selection
 * count and removes "select all", "unselect all" or neither. Its activity field is shared with the
 * item listener it installs, which acts on the same activity.
 */
package com.orange.fr.cloudorange.common.activities;

import android.support.v7.widget.PopupMenu;
import android.view.View;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.dto.ActionToStack;
import com.orange.fr.cloudorange.common.support.ActionStackManager;
import com.orange.fr.cloudorange.common.support.TabHostManager;

class SelectionMenuOnClickListener implements View.OnClickListener
{

    final UniversFragmentActivity activity;
    final TabHostManager.TabFragments countProvider;
    final int offset;
    final int selectionCount;

    SelectionMenuOnClickListener(final UniversFragmentActivity activity, final TabHostManager.TabFragments countProvider, final int offset, final int selectionCount)
    {
        this.activity = activity;
        this.countProvider = countProvider;
        this.offset = offset;
        this.selectionCount = selectionCount;
    }

    @Override
    public void onClick(final View v)
    {
        final PopupMenu popupMenu;
        // If the popup cannot be built or inflated, the error is logged and the click does
        // nothing, so no menu is shown.
        try
        {
            popupMenu = new PopupMenu(activity, v);
            popupMenu.inflate(R.menu.msgallery_menu_select);
        }
        catch (Exception e)
        {
            UniversFragmentActivity.LOG.error("refreshSelectionMenu.onClick", "PopupMenu instantiation failed", e);
            return;
        }
        final int totalCount;
        final ActionToStack stackAction = ActionStackManager.getInstance().getCurrentAction();

        if (stackAction != null && stackAction.getType() == ActionToStack.ActionType.SEARCH)
        {
            // In a search, the total is the search result count
            totalCount = stackAction.getTotalSearchCount();
        }
        else
        {
            // A value of -1 means the count is unknown. The fragments are counted once and the
            // result is stored on the activity, so later clicks reuse it.
            if (activity.searchResultCount == -1)
            {
                // Count not known yet: take it from the fragments
                activity.searchResultCount = countProvider.countItems();
            }
            // The offset is subtracted from the total. For example, 50 results with an offset of 5
            // give a total of 45.
            totalCount = activity.searchResultCount - offset;
        }


        // With nothing selected, only "unselect all" is removed. "Select all" stays available.
        if (selectionCount == 0)
        {
            popupMenu.getMenu().removeItem(R.id.menu_unselect_all);
        }
        else
        {
            // In deselect mode the selection is counted by exclusion. "Select all" disappears only
            // when getItems(false) returns an empty list.
            if (activity.deselectMode)
            {
                if (activity.getItems(false).size() == 0)
                {
                    popupMenu.getMenu().removeItem(R.id.menu_select_all);
                }
            }
            else
            {
                // In normal mode "select all" is hidden once everything is selected. For example,
                // a selectionCount of 45 against the total of 45 hides it.
                if (selectionCount == totalCount)
                {
                    popupMenu.getMenu().removeItem(R.id.menu_select_all);
                }
            }
        }

        popupMenu.setOnMenuItemClickListener(
                new SelectionMenuItemClickListener(this));
        popupMenu.show();
    }
}
