/*
 * Shows file items as a grid with pinned section headers, inside a slider that swaps grid views.
 * onCreateView reads the column count and wires the click, scroll and inflate helpers.
 * populateAdapter then takes each new cursor and closes the previous one. It may append a
 * more-results footer and computes sections from the current sort. Finally it either builds a
 * fresh adapter or refreshes the current one while keeping checked items.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.adapter.FileGridAdapter;
import com.orange.fr.cloudorange.common.adapter.SelectableCursorAdapter;
import com.orange.fr.cloudorange.common.model.SortChoice;
import com.orange.fr.cloudorange.common.model.UniverseView;
import com.orange.fr.cloudorange.common.model.VisibilityState;
import com.orange.fr.cloudorange.common.providers.CacheProvider;
import com.orange.fr.cloudorange.common.support.MoreResultManager;
import com.orange.fr.cloudorange.common.support.SortManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.ListViewCheckHelper;
import com.orange.fr.cloudorange.common.utilities.OverScrollUtils;
import com.orange.fr.cloudorange.common.views.ListViewSlider;
import com.orange.fr.cloudorange.common.dto.BrowseSettings;
import com.orange.fr.cloudorange.ext.astickyheader.PinnedSectionAdapter;
import com.orange.fr.cloudorange.ext.astickyheader.StickyHeaderAdapter;

import java.util.List;

public class UniversGridFragment extends UniversFragment {

	/**
	 * Shared with GridViewSetup, which logs through it.
	 */
	static final AppLogger LOG = AppLogger.forClass(UniversGridFragment.class);

    /**
     * The default of 6 is replaced in onCreateView by the resource value. GridViewSetup reads this
     * field each time it configures a grid.
     */
    int columnCount = 6;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_univers_fragment, container, false);

        Resources res = getResources();
        columnCount = res.getInteger(R.integer.universGridFragmentColumnCount);
        LOG.debug("created view with "+columnCount+" columns");

        slider = (ListViewSlider) view.findViewById(R.id.listView);
		slider.setLayoutResId(R.layout.view_gridview);
		slider.setOnItemClickListener(new GridItemClickListener(this));
		slider.setOnScrollListener(new GridScrollListener(this));
		slider.setInflateListener(new GridViewSetup(this));
		// With this setting the slider takes focus only if none of its descendants want it.
		slider.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        OverScrollUtils.disableOverScroll(slider);

		return view;
	}

	@Override
	public void populateAdapter(Cursor newCursor, VisibilityState visibilityState, ListViewSlider.SlideDirection slideDirection, boolean showHeaders) {
		/// 1. Close old cursor
		if (cursor != null && !cursor.isClosed()) {
			// The previous cursor is closed before being replaced, unless it is already closed, so
			// it must not be used after this call.
			cursor.close();
		}

		// 2. Set new cursor
		cursor = newCursor;

		// 3. Add the more result entry when more results are available
		Cursor displayCursor = newCursor;
		// A footer is added only with a more-results button, a state other than Hide, and more
		// results reported for this origin and universe. Sections below are built from the raw
		// cursor, not the footer one.
		if ( haveMoreResultButton && visibilityState != VisibilityState.Hide && MoreResultManager.getInstance().hasMoreResult(getMoreResultOrigin(),universe) ) {
			displayCursor = CacheProvider.addFooterGetMoreResult(cursor, visibilityState);
		}

		final UniverseView universeView;
		// Maps the fragment type to the view kind passed to the sort manager. The three tree-based
		// types share UniverseTreeView, and any unlisted type gives null.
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

        List<StickyHeaderAdapter.Section> sections = SortManager.getInstance().toStickyHeaderItems(this.cursor, universe, universeView, showHeaders);

		SortChoice actualSort = SortManager.getInstance().getSortOptionChoice();

        // Name sorting uses the separator layout for headers; every other sort uses the section
        // layout.
        int sectionHeaderLayout = R.layout.view_dashboard_item_separator;
        if (actualSort != SortChoice.NAME) {
            sectionHeaderLayout = R.layout.view_univers_section;
        }

		// Handle slide of view pager only
		if (slideDirection != ListViewSlider.SlideDirection.None) {
			// Release old adapter if needed
			if (adapter != null && adapter instanceof SelectableCursorAdapter) {
				adapter.release();
			}
			// A slide always builds a fresh adapter. Its sections are set after slider.setAdapter, and
			// the wrapper is not attached to the grid in this branch.
			adapter = new FileGridAdapter(getActivity(), displayCursor, 0, getUniverse(), fragmentType);

            // The grid adapter is wrapped so headers can be pinned, and the slider receives the
            // wrapper rather than the grid adapter.
            baseAdapter = new PinnedSectionAdapter(MyCo.getAppContext(), adapter, sectionHeaderLayout, R.id.header_layout, R.id.text);

			// Slide to view
			this.slider.setAdapter(baseAdapter, slideDirection);

            ((PinnedSectionAdapter)baseAdapter).setSections(sections.toArray(new StickyHeaderAdapter.Section[0]));
		} else {

			// The existing adapter is refreshed in place only when keepSelection is false and the
			// adapter exists with at least one item. Otherwise, including an empty first load, a
			// new adapter is built.
			if (!keepSelection && adapter != null && adapter.getCount() != 0) {
				// Get selection and disabled selection
				String[] n = null;
				String[] m = null;
				// Checked values and checked-but-disabled values are captured before the cursor
				// swap, because choices are cleared after it.
				if (checkboxVisible) {
					n = ListViewCheckHelper.getCheckedValues(slider.getCurrentListView());
					m = ListViewCheckHelper.getCheckedAndDisabledValues(slider.getCurrentListView());
				}

				// Update adapter
				adapter.replaceCursor(displayCursor, visibilityState != VisibilityState.InProgress);

                // The wrapper is reattached and given the new sections after the swap. With no
                // current grid, its sections stay as they were.
                if (slider.getCurrentListView() != null) {
                    ((PinnedSectionAdapter)baseAdapter).attachToView((GridView) slider.getCurrentListView());
                    ((PinnedSectionAdapter)baseAdapter).setSections(sections.toArray(new StickyHeaderAdapter.Section[0]));
                }


				// Restore selection and disabled selection
				ListViewCheckHelper.clearChoices(slider.getCurrentListView());

				// With selection enabled, every enabled item is checked and the saved
				// checked-and-disabled values are unchecked again. Otherwise only the saved
				// checked values return. If checkboxes are hidden, choices stay cleared.
				if (checkboxVisible) {
					if (selectionEnabled) {
						ListViewCheckHelper.checkAllEnabled(slider.getCurrentListView());
						ListViewCheckHelper.setUncheckedValues(slider.getCurrentListView(),
								m);
					} else {
						ListViewCheckHelper.setCheckedValues(slider.getCurrentListView(), n);
					}
				}

			} else {

				// Release old adapter if needed
				if (adapter != null && adapter instanceof SelectableCursorAdapter) {
					adapter.release();
				}
				adapter = new FileGridAdapter(getActivity(), displayCursor, 0, getUniverse(), fragmentType);

                baseAdapter = new PinnedSectionAdapter(MyCo.getAppContext(), adapter, sectionHeaderLayout, R.id.header_layout, R.id.text);

                // Update view
				this.slider.setAdapterNoAnimation(baseAdapter);

                if (slider.getCurrentListView() != null) {
                    ((PinnedSectionAdapter)baseAdapter).attachToView((GridView) slider.getCurrentListView());
                    ((PinnedSectionAdapter)baseAdapter).setSections(sections.toArray(new StickyHeaderAdapter.Section[0]));
                } else {
                    LOG.warn("swapCursor", "AbslistView is null, no sections defined.");
                }

            }

		}

		// Handle context menu
		if (slider.getCurrentListView() != null) {
			// This runs after every branch. It redraws the current grid and registers it for the
			// context menu, since the slider may now show a different grid.
			slider.getCurrentListView().invalidateViews();
			slider.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			registerForContextMenu(slider.getCurrentListView());
		} else {
			LOG.warn("swapCursor", "AbslistView is null, no context menu...");
		}

	}


	@Override
	protected void applyQuery(BrowseSettings browseSettings) {
		// Nothing to do here
	}

}
