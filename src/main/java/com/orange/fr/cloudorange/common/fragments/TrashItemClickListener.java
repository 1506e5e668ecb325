/*
 * Forwards a trash list click to the fragment's handleItemClick. It passes the slider's current
 * view, cast to AbsListView, in place of the view that raised the click.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

class TrashItemClickListener implements AdapterView.OnItemClickListener {

	final TrashFragment fragment;

	TrashItemClickListener(TrashFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		fragment.handleItemClick((AbsListView)fragment.slider.getCurrentView(), view, position, id);
	}
}
