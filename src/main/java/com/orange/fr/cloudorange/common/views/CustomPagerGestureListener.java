package com.orange.fr.cloudorange.common.views;

import android.view.GestureDetector;
import android.view.MotionEvent;

/** 
 * Classe qui sert d'un listener Gesture Detector.
 */
class CustomPagerGestureListener extends GestureDetector.SimpleOnGestureListener {
	
	/** View qui contient le Pager Custom. */
	final CustomViewPager pager;
	
	/**
	 * Le constructeur du listener.
	 * @param pager Pager
	 */
	CustomPagerGestureListener(final CustomViewPager pager) {
		super();
		this.pager = pager;
	}

	/**
	 * Sur un tap confirmé, notifier le listener.
	 * @param e L'événement de tap.
	 * @see android.view.GestureDetector.SimpleOnGestureListener#onSingleTapConfirmed(android.view.MotionEvent)
	 */
	@Override
	public boolean onSingleTapConfirmed(final MotionEvent e) {
		// Only a confirmed single tap, not the first tap of a double tap, toggles the pager's
		// swipe listener. Without a swipe listener the tap is ignored.
		if (pager.swipeListener != null) {
			pager.swipeListener.toggleToolbar();
		}
		return super.onSingleTapConfirmed(e);
	}
}
