/*
 * Places children one after another along a primary axis (horizontal for orientation 0, vertical
 * for any other value), starting a new line when the next child would pass the available size or
 * asks for a break. onMeasure does all the placement work: it measures each visible child, works
 * out its position and stores it in the child's FlowLayout.LayoutParams. onLayout then only reads
 * those stored positions, so it depends on a measure pass having run first. Spacing comes from
 * each child's params when set, otherwise from the layout-wide attributes. When debug drawing is
 * on, drawChild adds spacing and line-break markers over each child.
 */
package com.orange.fr.cloudorange.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.orange.fr.cloudorange.R;

/**
 * A flow layout arranges its children in a flow along its orientation,
 * wrapping to a new line when needed.
 */
public class FlowLayout extends ViewGroup {

	/**
	 * The only orientation value tested; every other value gives vertical flow.
	 */
	private static final int HORIZONTAL = 0;

	/**
	 * Layout-wide defaults in pixels, read once at construction; a child's own spacing replaces
	 * these for that child.
	 */
	private int horizontalSpacing;
	private int verticalSpacing;
	private int orientation;
	private boolean debugDraw;

	public FlowLayout(Context context) {
		super(context);
		readAttributes(context, null);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	/**
	 * Returns a set of layout parameters with a width of
	 * {@link android.view.ViewGroup.LayoutParams#WRAP_CONTENT}, a height of
	 * {@link android.view.ViewGroup.LayoutParams#WRAP_CONTENT}
	 */
	protected FlowLayout.LayoutParams createDefaultLayoutParams() {
		return new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
	}

	/**
	 * ViewGroup uses this when a child is added without params, so the child gets wrap_content in
	 * both directions with no spacing and no line break.
	 */
	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return createDefaultLayoutParams();
	}

	/**
	 * Builds params from XML for children in an inflated layout, so per-child spacing and
	 * lineBreak can be read from there.
	 */
	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return createLayoutParams(attrs);
	}

	/**
	 * ViewGroup calls this when checkLayoutParams rejects a child's params; the copy keeps only
	 * width and height, with spacing unset and lineBreak false.
	 */
	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(
			ViewGroup.LayoutParams p) {
		return createLayoutParams(p);
	}

	public FlowLayout.LayoutParams createLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	protected FlowLayout.LayoutParams createLayoutParams(
			android.view.ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	/**
	 * Anything but FlowLayout.LayoutParams is rejected so the casts in onMeasure, onLayout and
	 * drawDebugMarkers always succeed.
	 */
	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	/**
	 * Indices follow R.styleable.FlowLayout: 0 horizontal spacing, 1 vertical spacing, 2
	 * orientation, 3 debug drawing. Both spacings default to 0.
	 */
	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.FlowLayout);
		// The finally recycles the TypedArray even if a read throws.
		try {
			horizontalSpacing = a.getDimensionPixelSize(0, 0);
			verticalSpacing = a.getDimensionPixelSize(1, 0);
			orientation = a.getInteger(2, HORIZONTAL);
			debugDraw = a.getBoolean(3, false);
		} finally {
			a.recycle();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both sizes have padding taken off, so sizePrimary below is the room for children only.
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec)
				- getPaddingRight() - getPaddingLeft();

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec)
				- getPaddingTop() - getPaddingBottom();

		// Primary is the flow direction and secondary is the direction in which new lines are
		// stacked; the same loop handles both orientations by swapping these.
		int sizePrimary;
		int modePrimary;
		if (orientation == HORIZONTAL) {
			sizePrimary = widthSize;
			modePrimary = widthMode;
		} else {
			sizePrimary = heightSize;
			modePrimary = heightMode;
		}
		// Running state: maxSizePrimary is the longest line end, linePosition is the secondary
		// offset of the current line, lineSecondary is the thickest child on it, and
		// lineSecondaryWithSpacing is that thickness plus the largest secondary spacing, which is
		// how far the next line moves down.
		int maxSizePrimary = 0;
		int lineSecondaryWithSpacing = 0;
		int lineSecondary = 0;
		int sizePrimaryCurrent = 0;
		int linePosition = 0;
		int sizeSecondaryMax = 0;

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// GONE children take up no space and keep no new position.
			if (child.getVisibility() == GONE)
				continue;

			FlowLayout.LayoutParams params = (LayoutParams) child
					.getLayoutParams();
			// Children are measured against the parent spec minus padding, so a match_parent child
			// fills the padded width.
			child.measure(
					getChildMeasureSpec(widthMeasureSpec,
							getPaddingLeft() + getPaddingRight(), params.width),
					getChildMeasureSpec(heightMeasureSpec, getPaddingTop()
							+ getPaddingBottom(), params.height));

			int horizontalSpacing = getHorizontalSpacing(params);
			int verticalSpacing = getVerticalSpacing(params);

			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();

			int sizePrimaryNew;
			int childSizePrimary;
			int childSizeSecondary;
			int spacingPrimary;
			int spacingSecondary;

			if (orientation == HORIZONTAL) {
				childSizePrimary = childWidth;
				childSizeSecondary = childHeight;
				spacingPrimary = horizontalSpacing;
				spacingSecondary = verticalSpacing;
			} else {
				childSizePrimary = childHeight;
				childSizeSecondary = childWidth;
				spacingPrimary = verticalSpacing;
				spacingSecondary = horizontalSpacing;
			}

			// sizePrimaryNew is where this child would end on the current line; sizePrimaryCurrent
			// also adds this child's spacing, giving where the next child starts.
			sizePrimaryNew = sizePrimaryCurrent + childSizePrimary;
			sizePrimaryCurrent = sizePrimaryNew + spacingPrimary;

			// Only do this wrapping logic if we're on the constrained axis.
			boolean wrap = params.lineBreak
					|| (modePrimary != MeasureSpec.UNSPECIFIED && sizePrimaryNew > sizePrimary);
			int newLineSecondaryWithSpacing;
			// With an available width of 100, spacing 10 and three children 40 wide and 20 tall,
			// the first two end at 40 and 90 and fit; the third would end at 140, so it wraps.
			// linePosition moves down by the previous line's 20 plus its vertical spacing, the
			// child restarts at offset 0, and the next child starts at 50. A lineBreak on the very
			// first child adds 0 to linePosition, so it leaves no blank line.
			if (wrap) {
				lineSecondary = childSizeSecondary;
				newLineSecondaryWithSpacing = childSizeSecondary
						+ spacingSecondary;
				sizePrimaryCurrent = spacingPrimary + childSizePrimary;
				linePosition += lineSecondaryWithSpacing;
				sizePrimaryNew = childSizePrimary;
			} else {
				newLineSecondaryWithSpacing = lineSecondaryWithSpacing;
			}
			// The line advance uses the largest child-plus-spacing on the line, so the tallest
			// child with its own spacing decides where the next line begins.
			lineSecondaryWithSpacing = Math.max(newLineSecondaryWithSpacing,
					spacingSecondary + childSizeSecondary);
			lineSecondary = Math.max(lineSecondary, childSizeSecondary);
			int childLeft;
			int childTop;
			if (orientation == HORIZONTAL) {
				// sizePrimaryNew minus the child's size gives its leading edge; in the example the
				// children sit at 0, 50 and then 0 on the next line.
				childLeft = getPaddingLeft() + sizePrimaryNew - childSizePrimary;
				childTop = getPaddingTop() + linePosition;
			} else {
				childLeft = getPaddingLeft() + linePosition;
				childTop = getPaddingTop() + sizePrimaryNew - childHeight;
			}
			params.setPosition(childLeft, childTop);
			
			// Trailing spacing is not counted, so in the example the widest line measures 90, not
			// 100, and the height is the last line's offset plus its tallest child, 25 + 20 = 45.
			maxSizePrimary = Math.max(maxSizePrimary, sizePrimaryNew);
			sizeSecondaryMax = linePosition + lineSecondary;
		}

		// Padding is added back here because every offset above was measured inside it.
		int totalPrimary;
		int totalSecondary;
		if (orientation == HORIZONTAL) {
			totalPrimary = getPaddingLeft() + getPaddingRight() + maxSizePrimary;
			totalSecondary = sizeSecondaryMax + getPaddingBottom() + getPaddingTop();
		} else {
			totalPrimary = getPaddingBottom() + getPaddingTop() + maxSizePrimary;
			totalSecondary = sizeSecondaryMax + getPaddingLeft() + getPaddingRight();
		}

		// resolveSize keeps the content size unless the spec is EXACTLY or an AT_MOST limit
		// smaller than it; the axes go back to width and height by orientation.
		if (orientation == HORIZONTAL)
			setMeasuredDimension(resolveSize(totalPrimary, widthMeasureSpec),
					resolveSize(totalSecondary, heightMeasureSpec));
		else
			setMeasuredDimension(resolveSize(totalSecondary, widthMeasureSpec),
					resolveSize(totalPrimary, heightMeasureSpec));
	}

	/**
	 * A child's spacing wins whenever it was set in XML; otherwise the layout-wide value applies.
	 */
	private int getVerticalSpacing(FlowLayout.LayoutParams params) {
		return params.hasVerticalSpacing() ? params.verticalSpacing
				: verticalSpacing;
	}

	private int getHorizontalSpacing(FlowLayout.LayoutParams params) {
		return params.hasHorizontalSpacing() ? params.horizontalSpacing
				: horizontalSpacing;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Uses the positions stored by onMeasure and ignores the bounds passed in, because those
		// positions are already relative to this view and include padding.
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View view = getChildAt(i);
			FlowLayout.LayoutParams params = (LayoutParams) view
					.getLayoutParams();
			view.layout(params.positionX, params.positionY, params.positionX
					+ view.getMeasuredWidth(), params.positionY
					+ view.getMeasuredHeight());
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// Markers are drawn after the child so they show on top of it.
		boolean more = super.drawChild(canvas, child, drawingTime);
		drawDebugMarkers(canvas, child);
		return more;
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {

		/**
		 * -1 marks spacing as not given, which sends getHorizontalSpacing and getVerticalSpacing
		 * to the layout-wide value.
		 */
		private static int UNSET = -1;
		private int horizontalSpacing = UNSET;
		private int verticalSpacing = UNSET;
		private boolean lineBreak = false;
		private int positionX;
		private int positionY;

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			readAttributes(context, attrs);
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		/**
		 * A copy keeps only width and height; spacing stays unset, lineBreak stays false and the
		 * position is set by the next measure.
		 */
		public LayoutParams(android.view.ViewGroup.LayoutParams p) {
			super(p);
		}

		public boolean hasHorizontalSpacing() {
			return horizontalSpacing != UNSET;
		}

		public boolean hasVerticalSpacing() {
			return verticalSpacing != UNSET;
		}

		/**
		 * Sets the position of this element, relative to the view which this
		 * LayoutParams is associated.
		 */
		public void setPosition(int left, int top) {
			positionX = left;
			positionY = top;
		}

		/**
		 * Indices follow R.styleable.FlowLayout_LayoutParams: 0 line break, 1 horizontal spacing, 2
		 * vertical spacing.
		 */
		private void readAttributes(Context context, AttributeSet attrs) {
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.FlowLayout_LayoutParams);
			try {
				horizontalSpacing = a.getDimensionPixelSize(1, UNSET);
				verticalSpacing = a.getDimensionPixelSize(2, UNSET);
				lineBreak = a.getBoolean(0, false);
			} finally {
				a.recycle();
			}
		}
	}

	/**
	 * Draws a short arrow for the spacing after and below the child, using horizontalPaint when
	 * the child sets its own spacing and verticalPaint for the layout default, plus a small tick
	 * at the leading edge for a line break.
	 */
	private void drawDebugMarkers(Canvas canvas, View child) {
		if (!debugDraw)
			return;

		Paint horizontalPaint = createDebugPaint(0xffffff00);
		Paint verticalPaint = createDebugPaint(0xff00ff00);
		Paint newLinePaint = createDebugPaint(0xffff0000);

		LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();

		// Horizontal position
		if (layoutParams.horizontalSpacing > 0) {
			float startX = child.getRight();
			float startY = child.getTop() + child.getHeight() / 2.0f;
			canvas.drawLine(startX, startY, startX
					+ layoutParams.horizontalSpacing, startY, horizontalPaint);
			canvas.drawLine(startX + layoutParams.horizontalSpacing - 4, startY
					- 4, startX + layoutParams.horizontalSpacing, startY,
					horizontalPaint);
			canvas.drawLine(startX + layoutParams.horizontalSpacing - 4, startY
					+ 4, startX + layoutParams.horizontalSpacing, startY,
					horizontalPaint);
		} else if (horizontalSpacing > 0) {
			float startX = child.getRight();
			float startY = child.getTop() + child.getHeight() / 2.0f;
			canvas.drawLine(startX, startY, startX + horizontalSpacing, startY,
					verticalPaint);
			canvas.drawLine(startX + horizontalSpacing - 4, startY - 4, startX
					+ horizontalSpacing, startY, verticalPaint);
			canvas.drawLine(startX + horizontalSpacing - 4, startY + 4, startX
					+ horizontalSpacing, startY, verticalPaint);
		}

		// Vertical position
		if (layoutParams.verticalSpacing > 0) {
			float startX = child.getLeft() + child.getWidth() / 2.0f;
			float startY = child.getBottom();
			canvas.drawLine(startX, startY, startX, startY
					+ layoutParams.verticalSpacing, horizontalPaint);
			canvas.drawLine(startX - 4, startY + layoutParams.verticalSpacing
					- 4, startX, startY + layoutParams.verticalSpacing,
					horizontalPaint);
			canvas.drawLine(startX + 4, startY + layoutParams.verticalSpacing
					- 4, startX, startY + layoutParams.verticalSpacing,
					horizontalPaint);
		} else if (verticalSpacing > 0) {
			float startX = child.getLeft() + child.getWidth() / 2.0f;
			float startY = child.getBottom();
			canvas.drawLine(startX, startY, startX, startY + verticalSpacing,
					verticalPaint);
			canvas.drawLine(startX - 4, startY + verticalSpacing - 4, startX,
					startY + verticalSpacing, verticalPaint);
			canvas.drawLine(startX + 4, startY + verticalSpacing - 4, startX,
					startY + verticalSpacing, verticalPaint);
		}

		// New line marker
		if (layoutParams.lineBreak) {
			// The tick runs across the flow direction at the child's start edge: 12 px tall in
			// horizontal flow and 12 px wide in vertical flow.
			if (orientation == HORIZONTAL) {
				float startX = child.getLeft();
				float startY = child.getTop() + child.getHeight() / 2.0f;
				canvas.drawLine(startX, startY - 6, startX, startY + 6,
						newLinePaint);
			} else {
				float startX = child.getLeft() + child.getWidth() / 2.0f;
				float startY = child.getTop();
				canvas.drawLine(startX - 6, startY, startX + 6, startY,
						newLinePaint);
			}
		}
	}

	/**
	 * Anti-aliased 2 px strokes; a new Paint is built on each call.
	 */
	private Paint createDebugPaint(int color) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStrokeWidth(2);
		return paint;
	}
}
