/*
 * Reacts to the search menu item expanding and collapsing. Expanding is refused while offline.
 * Otherwise it sets the activity's search flag, refreshes the tab and hides the sort item.
 * Collapsing always resets the search state, shows the sort item again and rebuilds the menu. If
 * the activity did not request the collapse itself, it also cancels the search. Then, when the top
 * stack action was a search, it drops the search actions and returns to the action underneath.
 */
package com.orange.fr.cloudorange.common.activities;

import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.dto.ActionToStack;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.services.manager.AudioServiceManager;
import com.orange.fr.cloudorange.common.support.ActionStackManager;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.SearchManager;
import com.orange.fr.cloudorange.common.views.ListViewSlider;

/**
 * Expand/collapse listener of the search menu item
 */

class SearchExpandListener implements MenuItemCompat.OnActionExpandListener
{
    final UniversFragmentActivity activity;
    final Menu menu;

    SearchExpandListener(final UniversFragmentActivity activity, final Menu menu)
    {
        this.activity = activity;
        this.menu = menu;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item)
    {
        boolean value = true;

        if (! NetworkHelper.isNetworkAvailable())
        {
            // Returning false keeps the search item collapsed, so nothing else changes.
            value =  false;
        }
        else
        {
            activity.searchExpanded = true;
            activity.refreshCurrentTab();
            activity.hideMenuItem(menu, R.id.sortMenuItemId);

        }
        return value;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item)
    {
        // The top action is taken before cancelSearch and removeSearchActions run, so the test
        // below sees the action that was current while search was open.
        ActionToStack lastAction = ActionStackManager.getInstance().getCurrentAction();

        activity.searchExpanded = false;
        activity.lastSearchQuery = null;
        activity.refreshCurrentTab();
        activity.showMenuItem(menu, R.id.sortMenuItemId);
        activity.supportInvalidateOptionsMenu();

        // When collapseRequested is set, the search is not cancelled and the action stack is left
        // as it is; only the view state above is reset.
        if (!activity.collapseRequested)
        {
            SearchManager.getInstance().cancelSearch(true);

            if (lastAction != null && lastAction.getType() == ActionToStack.ActionType.SEARCH)
            {
                ActionStackManager.getInstance().removeSearchActions();

                // After the search entries are removed, the activity switches to the action now on
                // top, sliding left.
                activity.switchToAction(ActionStackManager.getInstance().getCurrentAction(), ListViewSlider.SlideDirection.Left);

                // Only the music universe also has its audio search closed.
                if (ActionStackManager.getInstance().getCurrentUniverse() == Universe.MUSIC)
                {
                    AudioServiceManager.getInstance().closeSearch();
                }

                // The tab tag is taken from the folder id of the search action that was on top
                // before the removal.
                activity.setTabTag(lastAction != null ? lastAction.getIdFolder() : "-1");
            }
        }

		return true;
    }

}
