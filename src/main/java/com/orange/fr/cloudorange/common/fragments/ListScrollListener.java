/*
 * Tracks the list's scroll state. On scroll callbacks while that state is not idle, it asks the
 * fragment to load more items.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.widget.AbsListView;

class ListScrollListener implements AbsListView.OnScrollListener {

	/**
	 * Starts at 0, the idle state, so callbacks before any user scroll trigger no load.
	 */
	int scrollState;
	final UniversListFragment fragment;

	ListScrollListener(UniversListFragment fragment) {
		this.fragment = fragment;
		this.scrollState = 0;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// only react while the view is not idle
		if (scrollState != 0) {
			fragment.loadMoreOnScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
