/*
 * Inserts titled header rows into a wrapped BaseAdapter's list and reports those rows as pinned to
 * PinnedSectionListView. setSections turns section start positions into list positions. The two
 * mapping methods convert between list and wrapped positions by counting the headers that come
 * before a position.
 */
package com.orange.fr.cloudorange.ext.astickyheader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.orange.fr.cloudorange.ext.astickyheader.ui.PinnedSectionListView;

import java.util.Arrays;

public class SectionedListAdapter extends StickyHeaderAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

	private int headerTextId;
	public SectionedListAdapter(Context context, BaseAdapter baseAdapter, int headerLayoutId, int headerTextId) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.headerLayoutId = headerLayoutId;
		this.headerTextId = headerTextId;
		wrappedAdapter = baseAdapter;
		wrappedAdapter.registerDataSetObserver(new StickyHeaderObserver(this));
	}
	
	public void setSections(Section[] sections) {
		headers.clear();
		notifyDataSetChanged();
		// Sorts the caller's array in place. A section's list position is its wrapped position
		// plus the headers already placed, so sections at 0 and 3 land at list positions 0 and 4.
		Arrays.sort(sections, new SectionComparator(this));
		int offset = 0;
		for (Section section : sections) {
			section.listPosition = section.wrappedPosition + offset;
			headers.append(section.listPosition, section);
			++offset;
		}
		notifyDataSetChanged();
	}

	@Override
	public int getListPosition(int wrappedAdapterPosition) {
		int offset = 0;

		for (int i = 0; i < headers.size(); ++i) {
			// SparseArray values come back in key order, so the loop stops at the first header
			// past the item. With headers before wrapped 0 and 3, wrapped 3 maps to 3 + 2 = 5.
			if (headers.valueAt(i).wrappedPosition > wrappedAdapterPosition) break;
			++offset;
		}

		return wrappedAdapterPosition + offset;
	}

	@Override
	public int getWrappedPosition(int listPosition) {
		return isHeaderPosition(listPosition) ? -1 : listPosition + getPositionOffset(listPosition);
	}

	private int getPositionOffset(int listPosition) {
		int offset = 0;

		for (int i = 0; i < headers.size(); ++i) {
			if (headers.valueAt(i).listPosition > listPosition) break;
			--offset;
		}

		return offset;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (isHeaderPosition(position)) {
            // A recycled view that lacks the header text view is not a header layout, so a new one
            // is inflated in its place.
            if(view == null) {
                view = inflater.inflate(headerLayoutId, parent, false);
            }
			else {
				TextView tv = (TextView) view.findViewById(headerTextId);

				if(tv == null) {
					view = inflater.inflate(headerLayoutId, parent, false);
				}
			}

            TextView tv = (TextView) view.findViewById(headerTextId);
            tv.setText(headers.get(position).title);

		} else {
			view = wrappedAdapter.getView(getWrappedPosition(position), view, parent);
		}

		return view;
	}
	@Override
	public boolean isPinnedPosition(int listPosition) {
		return isHeaderPosition(listPosition);
	}

}
