/*
 * Gives the view handed to it the fragment's background color. The view must be a ListView, or the
 * cast fails.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.view.View;
import android.widget.ListView;

import com.orange.fr.cloudorange.common.views.ViewSelectionListener;

class ListViewSetup implements ViewSelectionListener {

	final UniversListFragment fragment;

	ListViewSetup(UniversListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onViewSelected(View view) {
		ListView listView = (ListView) view;

		listView.setBackgroundColor(fragment.backgroundColor);
	}
}
