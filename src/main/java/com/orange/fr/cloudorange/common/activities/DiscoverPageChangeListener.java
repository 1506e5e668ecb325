package com.orange.fr.cloudorange.common.activities;

import android.support.v4.view.ViewPager;

import com.orange.fr.cloudorange.common.views.DiscoverView;

/**
 * Listener of pages for Viewpager in discover activity.
 */
class DiscoverPageChangeListener implements ViewPager.OnPageChangeListener {
    final private DiscoverActivity activity;

    DiscoverPageChangeListener(DiscoverActivity activity) {
        this.activity = activity;
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Only the selected page loads. Its neighbours are stopped first, and edge pages skip the
     * neighbour that does not exist.
     */
    public void onPageSelected(int position) {
        // 1. On stoppe le chargement de la page précédente
        if (position > 0) {
            // Page views are found by tag, e.g. page 2's left neighbour is "DISCOVER_VIEW_1".
            DiscoverView pageView = (DiscoverView) activity.pager.findViewWithTag("DISCOVER_VIEW_" + (position - 1));
            if (pageView != null) {
                pageView.stopLoading();
            }
        }
        // 2. On stoppe le chargement de la page suivante
        if (position < activity.pagerAdapter.getCount() - 1) {
            DiscoverView pageView = (DiscoverView) activity.pager.findViewWithTag("DISCOVER_VIEW_"  + (position + 1));
            if (pageView != null) {
                pageView.stopLoading();
            }
        }
        // 3. On charge la page en cours de visualisation
        final DiscoverView discoverView = (DiscoverView) activity.pager.findViewWithTag("DISCOVER_VIEW_" + position);
        // Unlike the neighbours, the selected view has no null check, so it must already be
        // attached with its tag.
        discoverView.loadOrReload();

        // Mise à jour des différents indicateurs
        activity.currentPage = position;
        activity.selectPage(activity.currentPage);
    }

    public void onPageScrollStateChanged(int state) {

    }
}
