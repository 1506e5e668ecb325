package com.orange.fr.cloudorange.common.views;

import android.support.v4.view.ViewPager;

public abstract class PageSwipeListener implements ViewPager.OnPageChangeListener {
	/**
	 * -1 means no offset has been recorded yet for the current drag. It is reset to -1 when the
	 * pager goes idle.
	 */
	private float lastOffset = -1;

	private boolean scrolling = false;

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// The first callback of a drag only records the offset, and the second one decides the
		// direction. Later callbacks are ignored until the pager is idle, so onPageSwiped fires at
		// most once per drag. If the first two offsets are equal, nothing fires for that drag.
		if (lastOffset == -1) {
			lastOffset = positionOffset;
		}else if(!scrolling){
			float difference = positionOffset - lastOffset;
			scrolling = true;
			if (difference != 0) {
				if (difference > 0 ) {
					onPageSwiped(position, 1);
				}else{
					onPageSwiped(position, -1);
				}
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (state == ViewPager.SCROLL_STATE_IDLE){
			lastOffset = -1;
			scrolling = false;
		}
	}

	/**
	 * Event trigered when a page is scrolled (and swiped)
	 * @param oldPosition : position of the old page
	 * @param swipeDirection : 1 if next, -1 if previous
	 */
	public abstract void onPageSwiped(int oldPosition, int swipeDirection);
}
