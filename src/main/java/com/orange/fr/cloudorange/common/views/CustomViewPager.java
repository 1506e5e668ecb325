package com.orange.fr.cloudorange.common.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.orange.fr.cloudorange.common.utilities.AppLogger;

/**
 * CustomViewPager is custom ViewPager with onTouch event handling.
 * 
 */
public class CustomViewPager extends ViewPager {

	private static final AppLogger logger = AppLogger
			.forClass(CustomViewPager.class);

	private GestureDetector gestureDetector;
	private float startX = -1;

	private OnPageChangeListener pageChangeListener;

	private boolean swiping = false;

	GalleryControlListener swipeListener;

	public CustomViewPager(Context context) {
		super(context);
		initGestureDetector(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGestureDetector(context);
	}

	private void initGestureDetector(Context context) {
		gestureDetector = new GestureDetector(context,
				new CustomPagerGestureListener(this));
	}

	public void setSwipeListener(GalleryControlListener l) {
		this.swipeListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The gesture detector sees every event, including those the pager itself never gets.
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(event);
		}

		boolean onTouch = false;

		if (event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_UP) {
			onTouch = true;
		}

		// DOWN and UP always reach the pager, even with swiping disabled. That keeps startX and
		// the swipe state in step, so the swipe end (onNext) can still fire. Other events are dropped and
		// reported as unhandled while swiping is off.
		if (swipeListener == null || swipeListener.canHandleBack() || onTouch) {
			try {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startX = event.getX();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					startX = -1;
					if (swiping) {
						swiping = false;
						startX = -1;
						if (swipeListener != null) {
							swipeListener.onNext();
						}
					}
				} else {
					// A swipe starts once the pointer has moved more than 30 px along X from the
					// DOWN point. The swiping flag makes the swipe start (onPrevious) fire once per gesture
					// until the next UP.
					float offsetX = Math.abs(startX - event.getX());
					if (swipeListener != null && offsetX > 30 && !swiping) {
						swiping = true;
						swipeListener.onPrevious();
					}
				}
				return super.onTouchEvent(event);
			} catch (Exception e) {
				// Errors from the pager are logged, and the event is then reported as unhandled.
				logger.error("", "", e);
			}
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(event);
		}

		boolean onTouch = false;

		if (event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_UP) {
			onTouch = true;
		}

		if (swipeListener == null || swipeListener.canHandleBack() || onTouch) {
			try { 
				return super.onInterceptTouchEvent(event);
			} catch (Exception e) {
				logger.error("", "", e);
			}
		}
		return false;
	}

	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		// The listener is kept here so that setCurrentItem can notify it of the selected page
		// directly.
		this.pageChangeListener = listener;
		super.setOnPageChangeListener(listener);
	}

	@Override
	public void setCurrentItem(int item) {
		super.setCurrentItem(item);
		// The stored listener is called right after the switch, so setOnPageChangeListener must
		// have been called first.
		pageChangeListener.onPageSelected(item);
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		// Unlike the one-argument version, any failure here, including a missing listener, is
		// logged and swallowed.
		try {
			super.setCurrentItem(item, smoothScroll);
			pageChangeListener.onPageSelected(item);
		} catch (Exception e) {
			logger.error("", "", e);
		}
	}
}
