package com.orange.fr.cloudorange.ext.astickyheader.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List view that keeps the section header of the top row pinned above the rows, for adapters
 * that mark their header rows (PinnedSectionListAdapter).
 */
public class PinnedSectionListView extends ListView {

	/**
	 * An adapter whose header rows are pinned while their section is on top.
	 */
	public interface PinnedSectionListAdapter extends ListAdapter {
		boolean isPinnedPosition(int position);
	}

	private final PinnedHeader pinnedHeader = new PinnedHeader(this);

	public PinnedSectionListView(Context context) {
		super(context);
	}

	public PinnedSectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setShadowVisible(boolean visible) {
		pinnedHeader.setShadowVisible(visible);
	}

	/**
	 * The list position of the header drawn pinned, or -1 when none is.
	 */
	int getPinnedPosition() {
		pinnedHeader.update();
		return pinnedHeader.getPosition();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		pinnedHeader.draw(canvas);
	}
}
