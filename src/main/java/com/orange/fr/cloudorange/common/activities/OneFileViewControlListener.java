/*
 * Gallery control callbacks for the single-file viewer: back handling, toolbar toggling, and
 * previous and next forwarded to the current page fragment. Each method reads the activity's state
 * at call time; previous and next do nothing when there is no current fragment.
 */
package com.orange.fr.cloudorange.common.activities;

import com.orange.fr.cloudorange.common.fragments.OneFileViewFragment;
import com.orange.fr.cloudorange.common.views.GalleryControlListener;

/**
 * {@link com.orange.fr.cloudorange.common.views.GalleryControlListener} listener specific for {@link
 * OneFileViewActivity}
 *
 * @see OneFileViewActivity
 */
class OneFileViewControlListener implements GalleryControlListener {
    private final OneFileViewActivity activity;

    public OneFileViewControlListener(OneFileViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean canHandleBack() {
        if (!activity.canSwipe) {
            return false;
        }
        OneFileViewFragment fragment = activity.getCurrentFragment();
        // Back can be handled only when swiping is allowed and the current fragment is absent or
        // paginated.
        return fragment == null || fragment.isPaginated();
    }

    @Override
    public void toggleToolbar() {
        // A tap toggles the bars only while an auto-hide is scheduled and file info is hidden;
        // otherwise it changes nothing.
        if (activity.barsHideScheduled && !activity.isFileInfoVisible()) {
            if (activity.barsVisible) {
                activity.hideBars();
            } else {
                activity.showBars(true);
            }
        }
    }

    @Override
    public void onPrevious() {
        OneFileViewFragment fragment = activity.getCurrentFragment();
        if (fragment != null) {
            // Previous maps to beginSwipe and next to endSwipe.
            fragment.beginSwipe();
        }
    }

    @Override
    public void onNext() {
        OneFileViewFragment fragment = activity.getCurrentFragment();
        if (fragment != null) {
            fragment.endSwipe();
        }
    }
}
