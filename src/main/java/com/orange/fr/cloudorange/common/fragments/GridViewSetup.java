/*
 * Applies the fragment's column count and background color to the view it is given, logging the
 * count first. The view must be a GridView, or the cast fails.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.view.View;
import android.widget.GridView;

import com.orange.fr.cloudorange.common.views.ViewSelectionListener;

class GridViewSetup implements ViewSelectionListener {

	final UniversGridFragment fragment;

	GridViewSetup(UniversGridFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onViewSelected(View view) {
		GridView gridView = (GridView)view;

		UniversGridFragment.LOG.debug("setting view with "+fragment.columnCount+" columns");

		gridView.setNumColumns(fragment.columnCount);
		gridView.setBackgroundColor(fragment.backgroundColor);
	}
}
