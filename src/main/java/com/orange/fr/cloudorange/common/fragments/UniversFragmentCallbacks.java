/*
 * Receiver of univers fragment events: menu choices and file actions on items, folder selection,
 * sort changes, section visibility changes with their more-results position, and loading start or
 * end.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.view.MenuItem;

import com.orange.fr.cloudorange.common.dto.CloudItem;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.model.ListEvent;
import com.orange.fr.cloudorange.common.model.NodeKind;

public interface UniversFragmentCallbacks {

    void onMenuItemSelected(MenuItem menuItem, CloudItem item);

	void onFolderSelected(FolderDto folder);

	void onSortChanged(ListEvent sortListener);

	void onSectionChanged(UniversFragment fragment, int moreResultPosition, NodeKind kind, boolean isVisible);

    void onLoadingChanged(boolean loading);

	void onFileAction(int menuItemId, FileDto item);

}
