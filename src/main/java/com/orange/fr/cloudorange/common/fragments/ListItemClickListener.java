/*
 * Passes a list item click to the fragment's handleItemClick. It uses the slider's current view,
 * cast to ListView, rather than the adapter view that raised the event.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

class ListItemClickListener implements AdapterView.OnItemClickListener {

	final UniversListFragment fragment;

	ListItemClickListener(UniversListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		fragment.handleItemClick((ListView)fragment.slider.getCurrentView(), view, position, id);
	}
}
