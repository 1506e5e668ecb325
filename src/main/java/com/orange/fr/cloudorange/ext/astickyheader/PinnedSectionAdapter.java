package com.orange.fr.cloudorange.ext.astickyheader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.util.Arrays;

/**
 * Grid counterpart of SectionedListAdapter. Each header starts a new row and spans it: the cells
 * left over in the row before a header, and the cells after the header in its own row, are empty
 * fillers. The header layout's view headerLayoutResId is stretched to the grid's width.
 */
public class PinnedSectionAdapter extends StickyHeaderAdapter {

	static final AppLogger logger = AppLogger.forClass(PinnedSectionAdapter.class);

	private final int headerLayoutResId;
	private final int headerTextId;
	private GridView gridView;
	private int numColumns = 1;
	private Section[] sections;

	public PinnedSectionAdapter(Context context, BaseAdapter baseAdapter, int headerLayoutId, int headerLayoutResId,
			int headerTextId) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.headerLayoutId = headerLayoutId;
		this.headerLayoutResId = headerLayoutResId;
		this.headerTextId = headerTextId;
		wrappedAdapter = baseAdapter;
		wrappedAdapter.registerDataSetObserver(new StickyHeaderObserver(this));
	}

	/**
	 * The grid gives the column count that header rows are aligned on. An auto-fit grid knows it
	 * only once laid out, so the sections are laid out anew when its count changes.
	 */
	public void attachToView(GridView gridView) {
		if (this.gridView != gridView) {
			this.gridView = gridView;
			gridView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
						int oldRight, int oldBottom) {
					v.post(new Runnable() {
						@Override
						public void run() {
							followColumns();
						}
					});
				}
			});
		}
		followColumns();
	}

	private void followColumns() {
		int columns = Math.max(1, gridView.getNumColumns());
		if (columns != numColumns) {
			numColumns = columns;
			if (sections != null) {
				setSections(sections);
			}
		}
	}

	/**
	 * Sorts the given array in place. A header takes the first cell of a new row, so sections at
	 * wrapped 0 and 3 in a 2-column grid get list positions 0 and 6 (items at 2-4, a filler at 5).
	 */
	public void setSections(Section[] sections) {
		if (gridView != null && gridView.getNumColumns() > 0) {
			numColumns = gridView.getNumColumns();
		}
		this.sections = sections;
		headers.clear();
		Arrays.sort(sections, new SectionComparator(this));
		int offset = 0;
		for (Section section : sections) {
			int cells = section.wrappedPosition + offset;
			section.listPosition = cells + (numColumns - cells % numColumns) % numColumns;
			headers.append(section.listPosition, section);
			offset = section.listPosition + numColumns - section.wrappedPosition;
		}
		notifyDataSetChanged();
	}

	/** Cells taken by headers and fillers before the items of the given header's section. */
	private int offsetAfter(Section section) {
		return section.listPosition + numColumns - section.wrappedPosition;
	}

	@Override
	public int getCount() {
		if (!headersEnabled) {
			return 0;
		}
		int count = wrappedAdapter.getCount();
		return headers.size() == 0 ? count : count + offsetAfter(headers.valueAt(headers.size() - 1));
	}

	@Override
	public int getListPosition(int wrappedPosition) {
		int offset = 0;
		for (int i = 0; i < headers.size() && headers.valueAt(i).wrappedPosition <= wrappedPosition; ++i) {
			offset = offsetAfter(headers.valueAt(i));
		}
		return wrappedPosition + offset;
	}

	/**
	 * -1 for a header or a filler cell.
	 */
	@Override
	public int getWrappedPosition(int listPosition) {
		int offset = 0;
		int i = 0;
		for (; i < headers.size() && headers.valueAt(i).listPosition <= listPosition; ++i) {
			Section section = headers.valueAt(i);
			if (listPosition < section.listPosition + numColumns) {
				return -1;
			}
			offset = offsetAfter(section);
		}
		int wrapped = listPosition - offset;
		// Fillers that complete the row before the next header.
		if (i < headers.size() && wrapped >= headers.valueAt(i).wrappedPosition) {
			return -1;
		}
		return wrapped;
	}

	private boolean isFiller(int position) {
		return !isHeaderPosition(position) && getWrappedPosition(position) < 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return getWrappedPosition(position) >= 0 && wrappedAdapter.isEnabled(getWrappedPosition(position));
	}

	@Override
	public Object getItem(int position) {
		return isFiller(position) ? null : super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return isFiller(position) ? Integer.MIN_VALUE + position : super.getItemId(position);
	}

	@Override
	public int getViewTypeCount() {
		return wrappedAdapter.getViewTypeCount() + 2;
	}

	/**
	 * Headers use the last view type and fillers the one before it.
	 */
	@Override
	public int getItemViewType(int position) {
		return isFiller(position) ? getViewTypeCount() - 2 : super.getItemViewType(position);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (isHeaderPosition(position)) {
			if (!(view instanceof HeaderCell)) {
				view = new HeaderCell(parent.getContext(), inflater.inflate(headerLayoutId, parent, false));
			}
			((TextView) view.findViewById(headerTextId)).setText(headers.get(position).title);
		} else if (isFiller(position)) {
			if (view == null) {
				view = new View(parent.getContext());
				view.setLayoutParams(new AbsListView.LayoutParams(0, 0));
			}
		} else {
			view = wrappedAdapter.getView(getWrappedPosition(position), view, parent);
		}
		return view;
	}

	/**
	 * Header cell: one column wide in the grid, while its header layout is measured and drawn over
	 * the grid's whole width.
	 */
	private class HeaderCell extends FrameLayout {
		private final View header;

		HeaderCell(Context context, View header) {
			super(context);
			this.header = header;
			addView(header);
			setClipChildren(false);
		}

		private int rowWidth(int widthMeasureSpec) {
			ViewGroup grid = (ViewGroup) getParent();
			if (grid == null && gridView != null) {
				grid = gridView;
			}
			int width = grid != null ? grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight() : 0;
			return width > 0 ? width : MeasureSpec.getSize(widthMeasureSpec);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = rowWidth(widthMeasureSpec);
			View stretched = header.findViewById(headerLayoutResId);
			if (stretched != null && stretched != header && stretched.getLayoutParams() != null) {
				stretched.getLayoutParams().width = width;
			}
			header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
		}
	}
}
