/*
 * Feeds the action bar list navigation with one row per universe, labelled from the universe's
 * labelRes. Positions map to universes through Universe.fromId, and the count is the first id for
 * which fromId gives INVALID, so valid ids must run from zero without gaps. The drop-down checks
 * the row of the universe last given to setSelectedUniverse.
 */
package com.orange.fr.cloudorange.common.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.orange.fr.cloudorange.common.model.Universe;

/**
 * Action bar list navigation over the universes. A position is the universe id (see
 * Universe.fromId); the drop-down marks the selected universe.
 */
public class UniverseNavAdapter extends BaseAdapter implements SpinnerAdapter {

	private Universe selectedUniverse;

	public void setSelectedUniverse(Universe universe) {
		// Redraws the rows so the drop-down check moves to the new universe.
		this.selectedUniverse = universe;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int count = 0;
		// Counts ids from zero up: if ids 0, 1 and 2 are valid and 3 gives INVALID, the count is
		// 3.
		while (Universe.fromId(count) != Universe.INVALID) {
			count++;
		}
		return count;
	}

	@Override
	public Universe getItem(int position) {
		return Universe.fromId(position);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bind(position, convertView, parent, android.R.layout.simple_spinner_item);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
		// Only a checkable row shows the mark; any other TextView is left unchecked.
		if (view instanceof CheckedTextView) {
			((CheckedTextView) view).setChecked(getItem(position) == selectedUniverse);
		}
		return view;
	}

	private View bind(int position, View convertView, ViewGroup parent, int layout) {
		// Reuses the recycled view or inflates the given layout, and the cast needs a TextView at
		// the layout's root.
		TextView view = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
		view.setText(getItem(position).labelRes);
		return view;
	}
}
