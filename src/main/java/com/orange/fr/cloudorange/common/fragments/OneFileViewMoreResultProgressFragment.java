/*
 * Shows a progress layout in the file pager; createFragment builds it for a MoreResultInProgress
 * row. It uses the same MoreResult view type, title and restrictions as the button fragment: not
 * navigable, no pagination label, a cleared menu and no file infos. It attaches no listener to
 * anything in its layout.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.views.OneFileViewBaseView;

import java.util.List;

public class OneFileViewMoreResultProgressFragment extends OneFileViewFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = (OneFileViewBaseView) inflater.inflate(R.layout.view_sfv_more_result_progress, null);
		return view;
	}

	@Override
	public String getSubtitle() {
		return null;
	}

	@Override
	public String getTitle() {
		return MyCo.getAppContext().getString(R.string.singleFileView_more_result_title);
	}
	
	@Override
	public void setPaginationVisible(boolean visible) {
		// No pagination in this view
		super.setPaginationVisible(false);
	}

	@Override
	public boolean isNavigable() {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public ViewType getViewType() {
		return OneFileViewFragment.ViewType.MoreResult;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.clear();
	}

	@Override
	protected List<com.orange.fr.cloudorange.common.dto.infoview.FileInfoView> fetchFileInfos() {
		// Returning null means fillFileInfos with force set leaves the caller's list emptied, and
		// without force it leaves that list untouched.
		return null;
	}
}
