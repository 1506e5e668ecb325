/*
 * Lists trash content through the shared universe list fragment. onCreate builds a fixed options
 * bundle: files and folders together, no pagination or more-results button, the trash view type,
 * the MY_DISK universe and a black background. It merges any saved state into that bundle and
 * passes it to the parent. onCreateView wires the list slider, populateAdapter swaps in each new
 * cursor, and applyQuery sorts by last modification.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.adapter.TrashAdapter;
import com.orange.fr.cloudorange.common.dto.BrowseSettings;
import com.orange.fr.cloudorange.common.model.FileAttribute;
import com.orange.fr.cloudorange.common.model.LoadState;
import com.orange.fr.cloudorange.common.model.NodeKind;
import com.orange.fr.cloudorange.common.model.OpenFrom;
import com.orange.fr.cloudorange.common.model.SortOrder;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.model.ViewMode;
import com.orange.fr.cloudorange.common.model.ViewType;
import com.orange.fr.cloudorange.common.model.VisibilityState;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.ListViewCheckHelper;
import com.orange.fr.cloudorange.common.views.ListViewSlider;
import com.orange.fr.cloudorange.ext.astickyheader.SectionedListAdapter;

public class TrashFragment extends UniversFragment {

	private static final AppLogger LOG = AppLogger
			.forClass(TrashFragment.class);

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		// The options are rebuilt on every creation; only saved state can change them.
		final Bundle initOptions = new Bundle();
		initOptions.putSerializable(
				"BundleSelectionType",
				NodeKind.Both);
		initOptions.putBoolean(
				"BundleHaveMoreResultButton", false);
		initOptions.putBoolean(
				"BundleHavePagination", false);
		initOptions.putSerializable(
				"BundleEmptyViewMode",
				LoadState.Full);
		initOptions.putSerializable(
				"BundleFragmentType",
				ViewType.TrashView);

		initOptions.putSerializable(
				"BundleCacheUpdateMode",
				ViewMode.LIST_FOLDER);
		initOptions.putSerializable("BundleUniverse", Universe.MY_DISK);
		initOptions.putSerializable("BundleMoreResultOrigin",
				OpenFrom.FromFolderView);
		initOptions.putBoolean("BundleDisplayStackActionOnCreate", false);
		initOptions.putInt("BundleBackgroundColor", getResources()
				.getColor(R.color.black));
		initOptions.putBoolean("BundleManageEmptyViewOnEnd", true);

		if (savedInstanceState != null) {
			// Applied after the defaults, so saved values replace them key by key. A saved
			// "BundleHavePagination" true, for example, overrides the false set above.
			initOptions.putAll(savedInstanceState);
		}
		super.onCreate(initOptions);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_univers_fragment,
				container, false);

		slider = (ListViewSlider) v.findViewById(R.id.listView);
		slider.setLayoutResId(R.layout.view_listview);
		// The item click listener receives this fragment to act on the clicked trash entry.
		slider.setOnItemClickListener(new TrashItemClickListener(this));

		slider.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		return v;
	}

	@Override
	public void populateAdapter(final Cursor cursor, VisibilityState state,
			final ListViewSlider.SlideDirection animation, final boolean changeViewModeToFull) {

		String[] oldSelectedItems = null;
		// The previous cursor is closed before the new one is stored, since the adapter will no
		// longer read it.
		if (this.cursor != null && !this.cursor.isClosed()) {
			this.cursor.close();
		}

		this.cursor = cursor;

		// An animated change always rebuilds both adapters; baseAdapter wraps the plain adapter
		// with section headers and the slider receives baseAdapter.
		if (animation != ListViewSlider.SlideDirection.None) {
			// The plain adapter is rebuilt whenever the change is animated.
			adapter = new TrashAdapter(getActivity(), cursor, 0);
			baseAdapter = new SectionedListAdapter(MyCo.getAppContext(),
					adapter, R.layout.view_dashboard_item_separator, R.id.text);
			slider.setAdapter(baseAdapter, animation);
		} else if (adapter == null || adapter.getCount() == 0) {
			adapter = new TrashAdapter(getActivity(), cursor, 0);
			baseAdapter = new SectionedListAdapter(MyCo.getAppContext(),
					adapter, R.layout.view_dashboard_item_separator, R.id.text);
			slider.setAdapterNoAnimation(baseAdapter);
		} else {
			// Checked values are read before changeCursor and clearChoices wipe them, then
			// applied again to the new rows.
			if (checkboxVisible) {
				oldSelectedItems = ListViewCheckHelper
						.getCheckedValues(slider.getCurrentListView());
			}
			adapter.changeCursor(cursor);
			if (slider.getCurrentListView() != null) {
				ListViewCheckHelper.clearChoices(slider.getCurrentListView());
				if (checkboxVisible) {
					ListViewCheckHelper.setCheckedValues(slider.getCurrentListView(),
							oldSelectedItems);
				}
			} else {
				// When the slider has no list view yet, the existing sectioned adapter is attached
				// instead of restoring checks.
				slider.setAdapterNoAnimation(baseAdapter);
			}
		}

		if (slider.getCurrentListView() != null) {
			// Forces rows to redraw with the new cursor and check state.
			slider.getCurrentListView().invalidateViews();
			slider.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		}

	}

	@Override
	protected void applyQuery(final BrowseSettings browseSettings) {
		// Files sort by last modification newest first and folders oldest first. Folders are not
		// forced ahead of files.
		browseSettings.setFileSortColumns(new FileAttribute[] { FileAttribute.last_modif });
		browseSettings.setFileSortOrder(new SortOrder[] { SortOrder.Desc });
		browseSettings.setFolderSortColumns(new FileAttribute[] { FileAttribute.last_modif });
		browseSettings.setFolderSortOrder(new SortOrder[] { SortOrder.Asc });
		browseSettings.setFoldersInFirst(false);
	}

}
