package com.orange.fr.cloudorange.ext.astickyheader.ui;

import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.orange.fr.cloudorange.ext.astickyheader.StickyHeaderAdapter;

/**
 * Draws, on top of a list or grid, the section header that the first visible row belongs to. The
 * next header pushes it up as it scrolls in. Shared by PinnedSectionListView and
 * PinnedSectionGridView.
 */
class PinnedHeader {

	private final AbsListView list;
	private final GradientDrawable shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
			new int[] { 0x66000000, 0x00000000 });
	private boolean shadowVisible = true;
	private View view;
	private int position = -1;
	private int viewType;
	private int translateY;

	PinnedHeader(AbsListView list) {
		this.list = list;
	}

	void setShadowVisible(boolean visible) {
		shadowVisible = visible;
		list.invalidate();
	}

	int getPosition() {
		return position;
	}

	/**
	 * A row is pinned when the adapter marks it: isPinnedPosition for a PinnedSectionListAdapter,
	 * a header position for any other StickyHeaderAdapter.
	 */
	static boolean isPinned(ListAdapter adapter, int position) {
		if (adapter instanceof HeaderViewListAdapter) {
			HeaderViewListAdapter wrapper = (HeaderViewListAdapter) adapter;
			position -= wrapper.getHeadersCount();
			adapter = wrapper.getWrappedAdapter();
			if (position < 0 || adapter == null || position >= adapter.getCount()) {
				return false;
			}
		}
		if (adapter instanceof PinnedSectionListView.PinnedSectionListAdapter) {
			return ((PinnedSectionListView.PinnedSectionListAdapter) adapter).isPinnedPosition(position);
		}
		return adapter instanceof StickyHeaderAdapter && ((StickyHeaderAdapter) adapter).isHeaderPosition(position);
	}

	/**
	 * The header at or above the first visible position, or -1 when none is.
	 */
	static int findPinnedPosition(ListAdapter adapter, int firstVisible) {
		if (adapter == null) {
			return -1;
		}
		for (int p = Math.min(firstVisible, adapter.getCount() - 1); p >= 0; --p) {
			if (isPinned(adapter, p)) {
				return p;
			}
		}
		return -1;
	}

	/**
	 * Picks the header of the section the first visible row belongs to.
	 */
	void update() {
		ListAdapter adapter = list.getAdapter();
		int first = list.getFirstVisiblePosition();
		int pinned = findPinnedPosition(adapter, first);
		if (pinned < 0 || list.getChildCount() == 0) {
			position = -1;
			view = null;
			return;
		}
		// Bound again on each pass, so the pinned header follows changes of the adapter's data.
		int type = adapter.getItemViewType(pinned);
		View recycled = view != null && type == viewType ? view : null;
		view = adapter.getView(pinned, recycled, list);
		viewType = type;
		position = pinned;
		int width = list.getWidth() - list.getPaddingLeft() - list.getPaddingRight();
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, width, view.getMeasuredHeight());

		// The next visible header pushes the pinned one up.
		translateY = 0;
		int top = list.getPaddingTop();
		for (int i = 1; i < list.getChildCount(); i++) {
			int p = first + i;
			if (p > pinned && isPinned(adapter, p)) {
				int nextTop = list.getChildAt(i).getTop();
				if (nextTop < top + view.getMeasuredHeight()) {
					translateY = nextTop - top - view.getMeasuredHeight();
				}
				break;
			}
		}
	}

	void draw(Canvas canvas) {
		update();
		if (view == null) {
			return;
		}
		int save = canvas.save();
		canvas.translate(list.getPaddingLeft(), list.getPaddingTop() + translateY);
		view.draw(canvas);
		if (shadowVisible) {
			int h = view.getMeasuredHeight();
			shadow.setBounds(0, h, view.getMeasuredWidth(), h + h / 4);
			shadow.draw(canvas);
		}
		canvas.restoreToCount(save);
	}
}
