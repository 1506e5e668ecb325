package com.orange.fr.cloudorange.ext.astickyheader.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid view that keeps the section header of the top row pinned above the cells. Its adapter
 * (PinnedSectionAdapter) lays each header over a whole row, so the header cells may draw past
 * their column.
 */
public class PinnedSectionGridView extends GridView {

	private final PinnedHeader pinnedHeader = new PinnedHeader(this);

	public PinnedSectionGridView(Context context) {
		super(context);
		setClipChildren(false);
	}

	public PinnedSectionGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClipChildren(false);
	}

	public PinnedSectionGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClipChildren(false);
	}

	public void setShadowVisible(boolean visible) {
		pinnedHeader.setShadowVisible(visible);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		pinnedHeader.draw(canvas);
	}
}
