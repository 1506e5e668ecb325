/*
 * Reacts to the gallery settling on a page in the single-file viewer. For a new position, or when
 * the activity asks for a resync, it makes that page's fragment current: stops the previous one
 * loading, updates title, pagination and toolbar, wires callbacks, starts loading, and updates the
 * tracked file id, the more-result trigger and the bars. Swipe progress is ignored.
 */
package com.orange.fr.cloudorange.common.activities;

import com.orange.fr.cloudorange.common.model.OpenFrom;
import com.orange.fr.cloudorange.common.fragments.OneFileViewFragment;
import com.orange.fr.cloudorange.common.support.MoreResultManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.views.PageSwipeListener;

class OneFileViewPageListener extends PageSwipeListener {
    private final OneFileViewActivity activity;

    public OneFileViewPageListener(OneFileViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        // positionSyncNeeded forces this work even for an unchanged position, and is cleared at
        // once so it applies to one call only.
        if (activity.positionSyncNeeded || position != activity.currentPosition) {
            activity.positionSyncNeeded = false;
            activity.currentPosition = position;
            OneFileViewFragment fragment = activity.getCurrentFragment();
            TrackingManager.getInstance().trackOneFileNavigation(activity.currentPosition);
            if (fragment != null) {
                // OneFileView
                String id = fragment.getSubtitle();
                fragment.setUniverse(activity.universe);
                if (activity.currentFragment != null && activity.currentFragment != fragment) {
                    activity.currentFragment.stopLoading(true);
                }
                activity.setActionBarTitle(fragment.getTitle());
                // The total is the larger of the data source and adapter counts; with 20 and 21
                // and current item 4, the text gets 5 out of 21.
                int preferredCount = Math.max(activity.dataSource.count(), activity.gallery.getAdapter().getCount());
                fragment.setPaginationText(activity.gallery.getCurrentItem() + 1, preferredCount);
                if (activity.getSupportActionBar().isShowing()) {
                    fragment.showPagination();
                } else {
                    fragment.hidePagination();
                }
                activity.attachEventOnToolBar(fragment.getOrCreateView(activity.gallery.getCurrentItem(), activity.gallery.getAdapter().getCount()));
                fragment.setCallback(activity);
                fragment.setListener(activity);
                fragment.startLoading();
                // On a real file page, arriving from a more-result page shows the bars again, and
                // that flag is reset.
                if (fragment.getViewType() != OneFileViewFragment.ViewType.MoreResult) {
                    if (activity.movedAfterMoreResult) {
                        activity.showBars(true);
                    }
                    activity.movedAfterMoreResult = false;
                    if (activity.isMoreResultTriggered(activity.currentPosition)) {
                        OpenFrom origin = activity.getFileOrigin();
                        // More results are launched only when this page's id differs from the last
                        // one; the cursor is shown only if the launch reports success.
                        if (id == null || id.equals(activity.currentFileId)) {
                            OneFileViewActivity.LOG.debug("gallery.onItemSelected",
                                    "Last and current files are same => don't launch more result");
                        } else if (MoreResultManager.getInstance().launchMoreResult(origin, activity.universe)) {
                            activity.showCursor(activity.cursor);
                        }
                    }
                    // File info is allowed only after moving to a different file; the new id is
                    // stored either way, even null.
                    if (id == null || id.equals(activity.currentFileId)) {
                        // If same file : no FileInfo displayed
                    } else {
                        activity.fileInfoAllowed = true;
                    }
                    activity.currentFileId = id;
                    OneFileViewActivity.LOG.debug("onItemSelected", "current file ID is " + activity.currentFileId);
                } else {
                    // more result view
                    activity.movedAfterMoreResult = true;
                    // Clearing the id means the next file page counts as a different file unless
                    // its own id is empty.
                    activity.currentFileId = "";
                }
                activity.supportInvalidateOptionsMenu();
                // Bars follow the fragment's navigability only when the view type changes, e.g.
                // from a file page to the more-result page.
                if (activity.currentFragment == null ||
                        activity.currentFragment.getViewType() != fragment.getViewType()) {
                    activity.showBars(fragment.isNavigable());
                }
                // Set last, so the checks above compare with the previous page's fragment.
                activity.currentFragment = fragment;
            }
        } else {
            OneFileViewActivity.LOG.debug("onPageSelected", "Page " + position + " already selected");
        }
    }

    @Override
    public void onPageSwiped(int position, int offset) {
        //nothing to do here
    }
}
