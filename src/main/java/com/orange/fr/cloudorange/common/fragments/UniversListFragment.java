/*
 * Shows file items as a sectioned list inside a slider that swaps list views. onCreateView wires
 * the click, scroll and inflate helpers. populateAdapter closes the previous cursor, may add a
 * more-results footer and builds sticky sections from the sort. It then either builds a new
 * adapter, for slides and fresh loads, or swaps the cursor into the current one while saving and
 * restoring checked items.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.adapter.ListCursorAdapter;
import com.orange.fr.cloudorange.common.adapter.SelectableCursorAdapter;
import com.orange.fr.cloudorange.common.dto.BrowseSettings;
import com.orange.fr.cloudorange.common.model.SortChoice;
import com.orange.fr.cloudorange.common.model.UniverseView;
import com.orange.fr.cloudorange.common.model.VisibilityState;
import com.orange.fr.cloudorange.common.providers.CacheProvider;
import com.orange.fr.cloudorange.common.support.MoreResultManager;
import com.orange.fr.cloudorange.common.support.SortManager;
import com.orange.fr.cloudorange.common.utilities.ListViewCheckHelper;
import com.orange.fr.cloudorange.common.views.ListViewSlider;
import com.orange.fr.cloudorange.ext.astickyheader.SectionedListAdapter;
import com.orange.fr.cloudorange.ext.astickyheader.StickyHeaderAdapter;

import java.util.List;

public class UniversListFragment extends UniversFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_univers_fragment, container, false);

		slider = (ListViewSlider) view.findViewById(R.id.listView);
		slider.setLayoutResId(R.layout.view_listview);
		slider.setOnItemClickListener(new ListItemClickListener(this));
		slider.setOnScrollListener(new ListScrollListener(this));
		slider.setInflateListener(new ListViewSetup(this));
		// The slider takes focus only when no descendant wants it.
		slider.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

		return view;
	}

	@Override
	public void populateAdapter(Cursor newCursor, VisibilityState visibilityState, ListViewSlider.SlideDirection slideDirection, boolean showHeaders) {
		/// 1. Close old cursor
		if (cursor != null && !cursor.isClosed()) {
			// Closing first means the old cursor is never used after this call; an already closed
			// one is skipped.
			cursor.close();
		}

		// 2. Set new cursor
		cursor = newCursor;

		// 3. Add the more result entry when more results are available
		Cursor displayCursor = newCursor;
		// Footer rows are added only with a more-results button, a state other than Hide, and more
		// results pending for this origin and universe.
		if ( haveMoreResultButton && visibilityState != VisibilityState.Hide && MoreResultManager.getInstance().hasMoreResult(getMoreResultOrigin(),universe) ) {
			displayCursor = CacheProvider.addFooterGetMoreResult(cursor, visibilityState);
		}

		final UniverseView universeView;
		switch (fragmentType) {
			case FileView:
			case FolderFileView:
			case FolderView:
				universeView = UniverseView.UniverseTreeView;
				break;
			case FlatView:
				universeView = UniverseView.UniverseFlatView;
				break;
			case OfflineView:
				universeView = UniverseView.Offline;
				break;
			case TrashView:
				universeView = UniverseView.Trash;
				break;
			default:
				universeView = null;
				break;
		}

		// Sections are built from the raw cursor, not from the one carrying the footer.
		List<StickyHeaderAdapter.Section> sections = SortManager.getInstance().toStickyHeaderList(this.cursor, universe, universeView, showHeaders);

		SortChoice actualSort = SortManager.getInstance().getSortOptionChoice();

		// NAME sorting uses the separator layout for headers, and any other sort uses the section
		// layout.
		int sectionHeaderLayout = R.layout.view_dashboard_item_separator;
		if (actualSort != SortChoice.NAME) {
			sectionHeaderLayout = R.layout.view_univers_section;
		}

		// Handle slide of view pager only.
		if (slideDirection != ListViewSlider.SlideDirection.None) {
			// release old adapter
			if (adapter != null && adapter instanceof SelectableCursorAdapter) {
				adapter.release();
			}

			// then set it new.
			adapter = new ListCursorAdapter(getActivity(), displayCursor, 0, getUniverse(), fragmentType);

			// Unlike the grid, sections are set here before the slider receives the wrapper.
			baseAdapter = new SectionedListAdapter(MyCo.getAppContext(), adapter, sectionHeaderLayout, R.id.text);
			((SectionedListAdapter) baseAdapter).setSections(sections.toArray(new StickyHeaderAdapter.Section[0]));

			// Slide to view
			this.slider.setAdapter(baseAdapter, slideDirection);

		} else { // Else, handle not only slide but content.

			// An in-place refresh runs only when keepSelection is false and the adapter holds at
			// least one item. A missing or empty adapter falls to the rebuild branch.
			if (!keepSelection && adapter != null && adapter.getCount() != 0) {
				// Get selection
				String[] n = null;
				String[] m = null;
				if (checkboxVisible) {
					n = ListViewCheckHelper.getCheckedValues(slider.getCurrentListView());
					m = ListViewCheckHelper.getCheckedAndDisabledValues(slider.getCurrentListView());
					// in case of all enabled selection
					if (selectionEnabled && m.length == 0) {
						// If select-all mode left nothing checked-and-disabled, the unchecked
						// values are saved instead. They can then be unchecked again after every
						// enabled item is re-checked.
						m = ListViewCheckHelper.getUncheckedValues(slider.getCurrentListView());
					}
				}

				// Update adapter
				adapter.replaceCursor(displayCursor, visibilityState != VisibilityState.InProgress);


				((SectionedListAdapter) baseAdapter).setSections(sections.toArray(new StickyHeaderAdapter.Section[0]));

				// Refresh view
				adapter.notifyDataSetChanged();

				// Restore selection
				if (slider.getCurrentListView() != null) {
					// Choices are cleared first, so only what is restored below stays checked.
					ListViewCheckHelper.clearChoices(slider.getCurrentListView());

					// Restore selection and disabled selection
					if (checkboxVisible) {
						// Select-all mode re-checks every enabled item and then unchecks the saved
						// values; otherwise only the saved checked values come back.
						if (selectionEnabled) {
							ListViewCheckHelper.checkAllEnabled(slider.getCurrentListView());
							ListViewCheckHelper.setUncheckedValues(slider.getCurrentListView(),
									m);
						} else {
							ListViewCheckHelper.setCheckedValues(slider.getCurrentListView(), n);
						}
					}
				} else {
					// With no current list view, the wrapper is rebuilt around the updated adapter
					// and set without animation, so the slider gets an adapter to show.
					baseAdapter = new SectionedListAdapter(MyCo.getAppContext(),
							adapter,
							sectionHeaderLayout,
							R.id.text);
					((SectionedListAdapter) baseAdapter).setSections(sections.toArray(new StickyHeaderAdapter.Section[0]));
					slider.setAdapterNoAnimation(baseAdapter);
				}

			} else {

				// release old adapter
				if (adapter != null && adapter instanceof SelectableCursorAdapter) {
					adapter.release();
				}

				//then set it new.
				adapter = new ListCursorAdapter(getActivity(), displayCursor, 0, getUniverse(), fragmentType);

				baseAdapter = new SectionedListAdapter(MyCo.getAppContext(), adapter, sectionHeaderLayout, R.id.text);
				((SectionedListAdapter) baseAdapter).setSections(sections.toArray(new StickyHeaderAdapter.Section[0]));

				// Update view
				this.slider.setAdapterNoAnimation(baseAdapter);
			}
		}

		// Handle context menu
		if (slider.getCurrentListView() != null) {
			// This runs after every branch, so the list now shown is redrawn and registered for
			// the context menu.
			slider.getCurrentListView().invalidateViews();
			slider.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			registerForContextMenu(slider.getCurrentListView());
		}
	}


	@Override
	protected void applyQuery(BrowseSettings browseSettings) {
		// Nothing to do here
	}
}
