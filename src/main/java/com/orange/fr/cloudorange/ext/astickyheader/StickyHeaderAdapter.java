/*
 * Base adapter that merges header rows into a wrapped ListAdapter. Headers live in a SparseArray
 * keyed by list position. Each per-position method first checks for a header at that position;
 * otherwise it maps the position through the subclass's getWrappedPosition and delegates to the
 * wrapped adapter.
 */
package com.orange.fr.cloudorange.ext.astickyheader;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public abstract class StickyHeaderAdapter extends BaseAdapter {

	protected ListAdapter wrappedAdapter;
	/**
	 * Cleared by the observer when the wrapped adapter is empty or invalidated, which makes
	 * getCount report 0.
	 */
	protected boolean headersEnabled = true;
	protected SparseArray<Section> headers = new SparseArray<Section>();
	protected int headerLayoutId;
	protected int headerViewType;
	protected LayoutInflater inflater;


	public boolean isHeaderPosition(int position) {
		return headers.get(position) != null;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isHeaderPosition(position) && wrappedAdapter.isEnabled(getWrappedPosition(position));
	}
	@Override
	public long getItemId(int position) {
		// Header ids count down from Integer.MAX_VALUE by the header's index, so the second header
		// gets MAX_VALUE - 1.
		return !isHeaderPosition(position) ? wrappedAdapter.getItemId(getWrappedPosition(position)) : Integer.MAX_VALUE - headers.indexOfKey(position);
	}

	@Override
	public int getItemViewType(int position) {
		// Headers use the extra view type that getViewTypeCount adds, one past the wrapped
		// adapter's last type.
		return isHeaderPosition(position) ? getViewTypeCount() - 1 : wrappedAdapter.getItemViewType(getWrappedPosition(position));
	}

	@Override
	public int getCount() {
		return headersEnabled ? wrappedAdapter.getCount() + headers.size() : 0;
	}

	@Override
	public int getViewTypeCount() {
		return wrappedAdapter.getViewTypeCount() + 1;
	}

	@Override
	public Object getItem(int position) {
		return isHeaderPosition(position) ? headers.get(position) : wrappedAdapter.getItem(getWrappedPosition(position));
	}

	@Override
	public boolean areAllItemsEnabled () {
		return wrappedAdapter.areAllItemsEnabled();
	}

	@Override
	public boolean hasStableIds() {
		return wrappedAdapter.hasStableIds();
	}

	@Override
	public boolean isEmpty() {
		return wrappedAdapter.isEmpty();
	}


	public ListAdapter getWrappedAdapter() {
		return this.wrappedAdapter;
	}
	
	public static class Section {
        int wrappedPosition;
        /**
         * This is the list position of the header row itself, filled in by setSections.
         * wrappedPosition is the wrapped item that the header directly precedes.
         */
        int listPosition;
        int type = 0;
        CharSequence title;

        public Section(int wrappedAdapterPosition, CharSequence sectionTitle) {
            this.wrappedPosition = wrappedAdapterPosition;
            this.title  = sectionTitle;
        }
    }
	
	
	/**
	 * return the position of a wrapped element given the correspondant position
	 * in the list header index included
	 *
	 * @param position position in list
	 * @return position of element in wrapped list
	 */
	abstract public int getWrappedPosition(int position);

	abstract public int getListPosition(int wrappedPosition);

}
