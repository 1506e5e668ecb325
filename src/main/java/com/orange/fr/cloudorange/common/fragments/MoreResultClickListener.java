/*
 * Click handler for a more-results button. With no network it only shows a toast. Otherwise it
 * asks MoreResultManager to load more results for the fragment's universe, choosing the open-from
 * kind from the current stacked action. When that launch reports success, it asks the fragment's
 * listener to refresh.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.view.View;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.dto.ActionToStack;
import com.orange.fr.cloudorange.common.model.OpenFrom;
import com.orange.fr.cloudorange.common.model.ReturnSource;
import com.orange.fr.cloudorange.common.support.ActionStackManager;
import com.orange.fr.cloudorange.common.support.MoreResultManager;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

class MoreResultClickListener implements View.OnClickListener {
    final OneFileViewMoreResultButtonFragment fragment;

    MoreResultClickListener(OneFileViewMoreResultButtonFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        // The network is checked first, so an offline click never reaches MoreResultManager or the
        // refresh callback.
        if (!NetworkHelper.isNetworkAvailable()) {
            CloudUtils.showToastResource(R.string.unavailableFunctionMessage, Toast.LENGTH_LONG);
        } else {
            // The current action may be null, so each branch below tests it before reading its
            // type.
            ActionToStack currentAction = ActionStackManager.getInstance().getCurrentAction();
            boolean launched = false;
            // A SEARCH action launches with FromSearch. A PATH action uses FromFlatView when the
            // fragment's origin is fromFlatView, and FromFolderView for any other origin, null
            // included.
            if ((currentAction != null) && (currentAction.getType() == ActionToStack.ActionType.SEARCH)) {
                OneFileViewMoreResultButtonFragment.moreResultLogger.info("onMoreResultClick", "Launch more result for search");
                launched = MoreResultManager.getInstance().launchMoreResult(OpenFrom.FromSearch, this.fragment.universe);
            } else if ((currentAction != null) && (currentAction.getType() == ActionToStack.ActionType.PATH)) {
                if (this.fragment.origin == ReturnSource.fromFlatView) {
                    launched = MoreResultManager.getInstance().launchMoreResult(OpenFrom.FromFlatView, this.fragment.universe);
                } else {
                    launched = MoreResultManager.getInstance().launchMoreResult(OpenFrom.FromFolderView, this.fragment.universe);
                }
            }
            // With no current action, or another action type, launched stays false. The callback
            // refreshes only after a launch reports success.
            if ((launched) && (this.fragment.listener != null))
                this.fragment.listener.onRefresh();
        }
    }
}
