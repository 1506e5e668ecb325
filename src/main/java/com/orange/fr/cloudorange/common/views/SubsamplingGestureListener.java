package com.orange.fr.cloudorange.common.views;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

/** Custom class for handling gestures. */
class SubsamplingGestureListener extends GestureDetector.SimpleOnGestureListener {
	
	/** L'image en question. */
	final SubsamplingScaleImageView view;

	/**
	 * @param view L'image en question.
	 */
	SubsamplingGestureListener(final SubsamplingScaleImageView view) {
		super();
		this.view = view;
	}

	@Override
	public boolean onFling(final MotionEvent e1,
			final MotionEvent e2,
			final float velocityX,
			final float velocityY) {
		boolean consumed = false;
		// A fling is taken only when a translation is known, travel exceeds 50 px on one axis,
		// speed exceeds 500 px/s on one axis, and no pan is in progress. The velocity is halved,
		// so 1200 px/s becomes 600.
		if (view.translate != null && e1 != null && e2 != null
				&& (Math.abs(e1.getX() - e2.getX()) > 50 || Math.abs(e1.getY() - e2.getY()) > 50)
				&& (Math.abs(velocityX) > 500 || Math.abs(velocityY) > 500)
				&& !view.panning) {
			view.flingVelocity = new PointF(velocityX * 0.5f, velocityY * 0.5f);
			view.flingStart = new PointF(view.translate.x, view.translate.y);
			view.flingStartTime = System.currentTimeMillis();
			view.invalidate();
			consumed = true;
		}
		// Unconsumed flings fall back to the default handling.
		if (!consumed) {
			consumed = super.onFling(e1, e2, velocityX, velocityY);
		}
		return consumed;
	}
	
	@Override
	public boolean onDoubleTap(final MotionEvent event) {
		// Double-tap zoom applies only to non-resource sources with detailLevel 2 or more. When
		// zoomed in, the image zooms back out to its minimum scale.
		// Otherwise the scale is doubled around the tapped point, converted to source coordinates.
		if (view.imageSource != SubsamplingScaleImageView.ImageSource.Resource) {
			if (view.detailLevel >= 2) {
				if (view.isZoomedIn()) {
					view.setScaleAndCenter(view.getMinScale(), new PointF(0, 0));
				}
				else {
					view.setScaleAndCenter(view.getScale() * 2, view.viewToSourceCoord(
							new PointF(event.getX(), event.getY())));
				}
			}
		}
		return super.onDoubleTap(event);
	}

	@Override
	public boolean onDoubleTapEvent(final MotionEvent e) {
		// Consumes every event of the double-tap sequence.
		return true;
	}
}
