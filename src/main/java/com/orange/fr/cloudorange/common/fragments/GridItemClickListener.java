/*
 * Routes a grid item click to the fragment's shared click handling. It passes the slider's current
 * view, cast to AbsListView, rather than the adapter view the event came from.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

class GridItemClickListener implements AdapterView.OnItemClickListener {

	final UniversGridFragment fragment;

	GridItemClickListener(UniversGridFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		fragment.handleItemClick((AbsListView)fragment.slider.getCurrentView(), view, position, id);
	}
}
