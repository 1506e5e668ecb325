package com.orange.fr.cloudorange.common.views;

import java.io.IOException;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Zoomable image: a file is decoded subsampled to what the view can show at its largest zoom
 * (detailLevel times the fitted size), a resource is shown as is. Pinch zooms, a drag pans, a
 * fling glides and a double tap zooms (SubsamplingGestureListener). translate is where the
 * source's top-left corner sits in the view; scale is view pixels per source pixel.
 */
public class SubsamplingScaleImageView extends View {

	enum ImageSource {
		Resource, File
	}

	ImageSource imageSource;
	/** Largest zoom, as a multiple of the fitted scale. */
	int detailLevel = 1;
	PointF translate;
	boolean panning;
	PointF flingVelocity;
	PointF flingStart;
	long flingStartTime;

	private Bitmap bitmap;
	/** Source size in pixels; the bitmap may be subsampled from it. */
	private int sourceWidth;
	private int sourceHeight;
	private float scale;
	private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_INSIDE;
	private OneFileViewListener listener;
	private String path;
	private DecodeTask decodeTask;
	private PointF lastTouch;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Matrix matrix = new Matrix();
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;

	public SubsamplingScaleImageView(Context context) {
		this(context, null);
	}

	public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new SubsamplingGestureListener(this));
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				if (bitmap != null) {
					PointF focus = viewToSourceCoord(new PointF(detector.getFocusX(), detector.getFocusY()));
					scale = clampScale(scale * detector.getScaleFactor());
					translate.set(detector.getFocusX() - focus.x * scale, detector.getFocusY() - focus.y * scale);
					clampTranslate();
					invalidate();
				}
				return true;
			}
		});
	}

	public void setListener(OneFileViewListener listener) {
		this.listener = listener;
	}

	public void setScaleType(ImageView.ScaleType scaleType) {
		this.scaleType = scaleType;
		reset();
	}

	public void setMaxZoom(int maxZoom) {
		this.detailLevel = Math.max(1, maxZoom);
	}

	/**
	 * Shows a resource (a placeholder) in place of the image.
	 */
	public void setImageResource(int resId) {
		cancelDecode();
		imageSource = ImageSource.Resource;
		path = null;
		show(BitmapFactory.decodeResource(getResources(), resId), 0, 0);
	}

	/**
	 * Decodes the file off the UI thread, reporting to the listener. A file that holds no decodable
	 * image throws at once.
	 */
	public void setImagePath(String path) throws IOException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			throw new IOException("No image in " + path);
		}
		cancelDecode();
		this.path = path;
		imageSource = ImageSource.File;
		if (listener != null) {
			listener.onImageLoadStarted();
		}
		if (getWidth() > 0 && getHeight() > 0) {
			decodeTask = new DecodeTask(path);
			decodeTask.execute();
		} else {
			show(null, 0, 0);
		}
	}

	/**
	 * True once a file's image is shown.
	 */
	public boolean isImageReady() {
		return bitmap != null && imageSource == ImageSource.File && decodeTask == null;
	}

	public float getScale() {
		return scale;
	}

	public float getMinScale() {
		if (sourceWidth <= 0 || sourceHeight <= 0 || getWidth() <= 0 || getHeight() <= 0) {
			return 1;
		}
		float fitX = (float) getWidth() / sourceWidth;
		float fitY = (float) getHeight() / sourceHeight;
		if (scaleType == ImageView.ScaleType.CENTER_CROP) {
			return Math.max(fitX, fitY);
		}
		float fit = Math.min(fitX, fitY);
		// CENTER never enlarges a small image.
		return scaleType == ImageView.ScaleType.CENTER ? Math.min(1, fit) : fit;
	}

	boolean isZoomedIn() {
		return scale > getMinScale() * 1.01f;
	}

	/**
	 * Zooms to the given scale with the given source point at the view's center, as far as the
	 * image edges allow.
	 */
	public void setScaleAndCenter(float newScale, PointF sourceCenter) {
		if (bitmap == null) {
			return;
		}
		flingVelocity = null;
		scale = clampScale(newScale);
		translate = new PointF(getWidth() / 2f - sourceCenter.x * scale, getHeight() / 2f - sourceCenter.y * scale);
		clampTranslate();
		invalidate();
	}

	PointF viewToSourceCoord(PointF point) {
		if (translate == null || scale == 0) {
			return new PointF(0, 0);
		}
		return new PointF((point.x - translate.x) / scale, (point.y - translate.y) / scale);
	}

	private float clampScale(float value) {
		float min = getMinScale();
		return Math.max(min, Math.min(min * detailLevel, value));
	}

	/** An image smaller than the view is centered; a larger one keeps its edges outside. */
	private void clampTranslate() {
		float w = sourceWidth * scale;
		float h = sourceHeight * scale;
		translate.x = w <= getWidth() ? (getWidth() - w) / 2 : Math.max(getWidth() - w, Math.min(0, translate.x));
		translate.y = h <= getHeight() ? (getHeight() - h) / 2 : Math.max(getHeight() - h, Math.min(0, translate.y));
	}

	private void show(Bitmap shown, int width, int height) {
		bitmap = shown;
		sourceWidth = shown != null ? (width > 0 ? width : shown.getWidth()) : 0;
		sourceHeight = shown != null ? (height > 0 ? height : shown.getHeight()) : 0;
		reset();
	}

	private void reset() {
		flingVelocity = null;
		if (bitmap != null) {
			scale = getMinScale();
			translate = new PointF();
			clampTranslate();
		}
		invalidate();
	}

	private void cancelDecode() {
		if (decodeTask != null) {
			decodeTask.cancel(true);
			decodeTask = null;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (imageSource == ImageSource.File && path != null && bitmap == null && decodeTask == null) {
			decodeTask = new DecodeTask(path);
			decodeTask.execute();
		} else {
			reset();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmap == null) {
			return false;
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			flingVelocity = null;
			lastTouch = new PointF(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && lastTouch != null) {
				float dx = event.getX() - lastTouch.x;
				float dy = event.getY() - lastTouch.y;
				panning = panning || Math.abs(dx) > 5 || Math.abs(dy) > 5;
				if (panning) {
					translate.offset(dx, dy);
					clampTranslate();
					lastTouch.set(event.getX(), event.getY());
					invalidate();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			panning = false;
			lastTouch = null;
			break;
		default:
			break;
		}
		// A zoomed image keeps the gesture from the pager around it.
		getParent().requestDisallowInterceptTouchEvent(isZoomedIn());
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap == null || translate == null) {
			return;
		}
		// A fling glides for half a second, slowing down.
		if (flingVelocity != null) {
			float t = Math.min(500, System.currentTimeMillis() - flingStartTime) / 1000f;
			float travel = t - t * t;
			translate.set(flingStart.x + flingVelocity.x * travel, flingStart.y + flingVelocity.y * travel);
			clampTranslate();
			if (t >= 0.5f) {
				flingVelocity = null;
			} else {
				invalidate();
			}
		}
		float bitmapScale = scale * sourceWidth / bitmap.getWidth();
		matrix.setScale(bitmapScale, bitmapScale);
		matrix.postTranslate(translate.x, translate.y);
		canvas.drawBitmap(bitmap, matrix, paint);
	}

	private class DecodeTask extends AsyncTask<Void, Void, Bitmap> {
		private final String file;
		private final int maxWidth;
		private final int maxHeight;
		private int width;
		private int height;

		DecodeTask(String file) {
			this.file = file;
			this.maxWidth = getWidth() * detailLevel;
			this.maxHeight = getHeight() * detailLevel;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file, options);
			width = options.outWidth;
			height = options.outHeight;
			if (width <= 0 || height <= 0) {
				return null;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			while (width / (options.inSampleSize * 2) >= maxWidth || height / (options.inSampleSize * 2) >= maxHeight) {
				options.inSampleSize *= 2;
			}
			return BitmapFactory.decodeFile(file, options);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (decodeTask != this) {
				return;
			}
			if (result == null) {
				decodeTask = null;
				if (listener != null) {
					listener.onDecodingError();
				}
				return;
			}
			decodeTask = null;
			show(result, width, height);
			if (listener != null) {
				listener.onImageLoaded();
			}
		}
	}
}
