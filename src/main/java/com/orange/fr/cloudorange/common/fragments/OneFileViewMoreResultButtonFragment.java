/*
 * Shows a single button in the file pager and wires it to a MoreResultClickListener that is given
 * this fragment. createFragment builds it for a MoreResult row. isNavigable returns false, the
 * pagination label is always hidden, the options menu is cleared and no file infos are supplied.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.views.OneFileViewBaseView;

import java.util.List;

public class OneFileViewMoreResultButtonFragment extends OneFileViewFragment {
		
	static final AppLogger moreResultLogger = AppLogger.forClass(OneFileViewMoreResultButtonFragment.class);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated with no parent, so its root must be a OneFileViewBaseView or the
		// cast throws. The base class's pagination and start/stop methods all act on this field.
		view = (OneFileViewBaseView) inflater.inflate(R.layout.view_sfv_more_result_button, null);
		final ImageButton imageButton = (ImageButton) view.findViewById(R.id.buttonMoreResult);
		// If the layout has no such button, the fragment still shows but attaches no click
		// handler.
		if (imageButton != null) {
			imageButton.setOnClickListener(new MoreResultClickListener(this));
		}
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
		return null;
	}
}
