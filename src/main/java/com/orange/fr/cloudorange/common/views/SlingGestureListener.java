package com.orange.fr.cloudorange.common.views;

import android.view.GestureDetector;
import android.view.MotionEvent;

class SlingGestureListener extends GestureDetector.SimpleOnGestureListener {
	
	/** La WebView associée. */
	final SlingWebview webview;

	/**
	 * Initialiser le listener de gestures.
	 * @param webview La WebView associée.
	 */
	SlingGestureListener(final SlingWebview webview) {
		super();
		this.webview = webview;
	}

	/**
	 * Event triggered on touch down.
	 * 
	 * @see GestureDetector.SimpleOnGestureListener#onDown(MotionEvent)
	 */
	@Override
	public boolean onDown(final MotionEvent e) {
		// Returning true from onDown is required for GestureDetector to go on and report onFling
		// for this gesture.
		return true;
	}
	
	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2,
			final float velocityX, final float velocityY) {
		// When the finger ends left of where it started, the listener goes to next. Any other
		// fling, including a purely vertical one, goes to previous.
		if (e1.getRawX() > e2.getRawX()) {
			webview.navigationListener.onNext();
		}
		else {
			webview.navigationListener.onPrevious();
		}
		return true;
	}
	
}
